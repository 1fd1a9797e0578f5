package tv.selridor.ptools.util;

import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.ptools.data.pDefaultHasFlags;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.string.pString;

/**
 * Property: Describes a property in a hierarchical way.
 */
public class pProperty extends pDefaultHasFlags implements pHasName {

  /**
   * A pattern for replacing ${1}.
   */
  private static final Pattern PATTERN_1 = Pattern.compile("\\$\\{1\\}");

  /**
   * A pattern for replacing ${2}.
   */
  private static final Pattern PATTERN_2 = Pattern.compile("\\$\\{2\\}");

  /**
   * A pattern for replacing ${3}.
   */
  private static final Pattern PATTERN_3 = Pattern.compile("\\$\\{3\\}");

  /**
   * A pattern for replacing ${4}.
   */
  private static final Pattern PATTERN_4 = Pattern.compile("\\$\\{4\\}");

  /**
   * A pattern for replacing ${5}.
   */
  private static final Pattern PATTERN_5 = Pattern.compile("\\$\\{5\\}");

  /**
   * A pattern for replacing ${6}.
   */
  private static final Pattern PATTERN_6 = Pattern.compile("\\$\\{6\\}");

  /**
   * A pattern for replacing ${7}.
   */
  private static final Pattern PATTERN_7 = Pattern.compile("\\$\\{7\\}");

  /**
   * A pattern for replacing ${8}.
   */
  private static final Pattern PATTERN_8 = Pattern.compile("\\$\\{8\\}");

  /**
   * A pattern for replacing ${9}.
   */
  private static final Pattern PATTERN_9 = Pattern.compile("\\$\\{9\\}");

  /**
   * The patterns for replacing ${1} .. ${9}; index 0 holds the pattern for ${1}.
   */
  private static final Pattern[] PATTERN_NUMBERS =
      {PATTERN_1, PATTERN_2, PATTERN_3, PATTERN_4, PATTERN_5, PATTERN_6, PATTERN_7, PATTERN_8, PATTERN_9};

  /**
   * The placeholder strings ${0} .. ${9}; index n holds ${n}.
   */
  private static final String[] STRINGS = {"${0}", "${1}", "${2}", "${3}", "${4}", "${5}", "${6}", "${7}", "${8}", "${9}"};

  /**
   * A field for the name of the property.
   */
  private String m_data_name;

  /**
   * A field for the default value of the property.
   */
  private String m_data_default;

  /**
   * A pattern for replacing ${ID}.
   */
  public static final Pattern PATTERN_ID = Pattern.compile("\\$\\{ID\\}");

  /**
   * A field for the name with ${ID} replaced by '*'.
   */
  private String m_data_resolved_star_name;

  /**
   * A pattern for replacing ${ID2}.
   */
  public static final Pattern PATTERN_ID2 = Pattern.compile("\\$\\{ID2\\}");

  /**
   * A pattern for replacing '$'.
   */
  public static final Pattern PATTERN_DOLLAR = Pattern.compile("\\$");

  /**
   * A field for property removal if default value is set.
   */
  private boolean m_flag_remove_default_values = false;

  /**
   * A field for the source to use for getValue() and setValue().
   */
  private Properties m_data_source;

  /**
   * A field for the class that owns the instance of the property.
   */
  private Class<?> m_data_owner_class;

  /**
   * C-tor.
   *
   * @param p_name The name of the property.
   */
  public pProperty(String p_name) {
    this(p_name, null);
  }

  /**
   * C-tor.
   *
   * @param p_name         The name of the property.
   * @param p_defaultValue The default value for the property.
   */
  public pProperty(String p_name, String p_defaultValue) {
    setName(p_name);
    setDefaultValue(p_defaultValue);
  }

  @Override
  public String getName() {
    return m_data_name;
  }

  /**
   * This method returns the name of this property and replacing ${?} with the
   * appropriate value of the value array.<br>
   * <br>
   * Implementation notes: All possible ${?} values are accepted.
   *
   * @param p_expr The values to use for replacing ${1}, ${2}, ...
   *
   * @return The name of this property with appropriate replacement of ${?}.
   */
  public String getName(String[] p_expr) {
    return getName(m_data_name, p_expr);
  }

  /**
   * This method returns the name of this property and replacing ${1} with the
   * appropriate value.<br>
   * <br>
   * Implementation notes: Only ${1} is replaced. For all other values
   * {@link #getName(String[])} must be used!
   *
   * @param p_expr The value to use for replacing ${1}.
   *
   * @return The name of this property with appropriate replacement of ${1}.
   */
  public String getName(String p_expr) {
    String i_name = m_data_name;
    if (p_expr != null) {
      if (p_expr.indexOf('$') >= 0) {
        // A value containing '$' goes through the regex with an escaped replacement, so every ${1}
        // receives the value literally.
        return PATTERN_NUMBERS[0].matcher(i_name).replaceAll(replacement(p_expr));
      } else {
        // Only ${1} is replaced; ${2} and higher stay as written.
        return i_name.replace(STRINGS[1], p_expr);
      }
    }
    return i_name;
  }

  /**
   * This method sets the name of the property. It also computes the name with
   * ${ID} replaced by '*'.
   *
   * @param p_name The new name of this property.
   */
  public void setName(String p_name) {
    m_data_name             = p_name;
    // The star name is computed only here and cached, so resolveStarID stays in step with the name
    // only through this setter. For example, "app.${ID}.port" gives "app.*.port". A null name
    // throws NullPointerException here, so a constructed property always has a non-null name.
    m_data_resolved_star_name = m_data_name.replace("${ID}", "*");
  }

  /**
   * This method returns the default value for this property.
   *
   * @return The default value for this property.
   */
  public String getDefaultValue() {
    return m_data_default;
  }

  /**
   * This method sets the default value for this property.
   *
   * @param p_defaultValue The new default value for this property.
   */
  public void setDefaultValue(String p_defaultValue) {
    m_data_default = p_defaultValue;
  }

  /**
   * This method returns whether the property should be removed if default value
   * set.
   *
   * @return The removal result.
   */
  public boolean removeDefaultValues() {
    return m_flag_remove_default_values;
  }

  /**
   * This method sets it for property removal if default value set.
   *
   * @param p_set The new value for remove defaults.
   */
  public void setRemoveDefaultValues(boolean p_set) {
    m_flag_remove_default_values = p_set;
  }

  /**
   * This method returns the base properties of the property.
   *
   * @return The base properties used as default source in getValue() and
   *         setValue().
   */
  public Properties getSourceProperties() {
    return m_data_source;
  }

  /**
   * This method sets the base properties of the property.
   *
   * @param p_props The new base properties used as default source in getValue()
   *                and setValue().
   */
  public void setSourceProperties(Properties p_props) {
    m_data_source = p_props;
  }

  /**
   * This method returns the value corresponding to the specified name using the
   * passed properties (or the source properties if set), returning the
   * specified default value if no property with this name.
   *
   * @param p_properties The properties holding the value.
   * @param p_name       The name of the value to return.
   * @param p_default    The default value to use if the property has no value.
   *
   * @return The value for the name or the specified default value, with
   *         {@link #transformValue(String)} applied.
   */
  protected String getValueImpl(Properties p_properties, String p_name, String p_default) {
    if (getSourceProperties() != null) {
      // Source properties, when set, always replace the passed properties. Callers still return
      // their default when the passed properties are null, even if source properties are set.
      p_properties = getSourceProperties();
    }
    // transformValue is applied to the passed default too. getProperty also consults the defaults
    // chain of the Properties object.
    return transformValue(p_properties.getProperty(p_name, p_default));
  }

  /**
   * This method returns the value corresponding to this property using the
   * passed properties, returning the default value if no property with this name.
   *
   * @param p_properties The properties holding the value.
   *
   * @return The value (or default if no value available) for this property
   *         {@link #transformValue(String)} (if) applied.
   */
  public String getValue(Properties p_properties) {
    return getValue(p_properties, getDefaultValue());
  }

  /**
   * This method returns the value corresponding to the this property using the
   * passed properties, returning the default value if no property with this name.
   *
   * @param p_properties The properties holding the value.
   * @param p_default    The default value to use if the property has no value.
   *
   * @return The value (or default if no value available) for this property
   *         {@link #transformValue(String)} (if) applied.
   */
  public String getValue(Properties p_properties, String p_default) {
    if (p_properties == null) {
      return p_default;
    }
    // The name is used without resolving ${ID}, so a name containing ${ID} is looked up literally.
    return getValueImpl(p_properties, getName(), p_default);
  }

  /**
   * This method returns the value corresponding to this property using the
   * passed read-only properties (or the source properties if set), returning the
   * default value if no property with this name.
   *
   * @param p_properties The properties holding the value.
   *
   * @return The value (or default if no value available) for this property
   *         {@link #transformValue(String)} (if) applied.
   */
  public String getValue(pReadOnlyProperties p_properties) {
    if (p_properties == null) {
      return getDefaultValue();
    }
    if (getSourceProperties() != null) {
      return getValueImpl(getSourceProperties(), getName(), getDefaultValue());
    }
    return transformValue(p_properties.getProperty(getName(), getDefaultValue()));
  }

  /**
   * Same as {@link #getValue(Properties)}: pProperties are both Properties and
   * pReadOnlyProperties.
   */
  public String getValue(pProperties p_properties) {
    return getValue((Properties) p_properties);
  }

  /**
   * This method returns the value corresponding to this name using the passed
   * options mapping, returning the default value if no option with this name.
   *
   * @param p_options   The options mapping holding the value.
   *
   * @return The value (or default if no value available) for this property.
   */
  public String getValue(Map<String, Object> p_options) {
    // This variant bypasses both the source properties and transformValue. A non-String value is
    // converted with toString, and a missing or null entry yields the default value.
    return p_options != null? Objects.toString(p_options.get(getName()), getDefaultValue()) : getDefaultValue();
  }

  /**
   * This method resolves the ${ID} in name of this property with the ID of the
   * passed host.<br>
   * Shortcut for: {@link #resolveID(String, pHasID)} with {@link #getName()} and
   * host. An ID of '*' yields {@link #resolveStarID()}.
   *
   * @param p_host The host for ID parameter.
   *
   * @return The resolved string or this property name if no host is given.
   */
  public String resolveID(pHasID p_host) {
    if (p_host == null) {
      return getName();
    }
    String i_id = p_host.getID();
    // An ID of "*" returns the cached star name directly.
    if (pString.equals(i_id, "*")) {
      return resolveStarID();
    }
    return resolveID(getName(), p_host);
  }

  /**
   * This method returns the resolved '*' name of this property. It serves as
   * default ID if real ID of host can not resolved.
   *
   * @return The resolved '*' name of this property.
   */
  public String resolveStarID() {
    return m_data_resolved_star_name;
  }

  /**
   * This method returns the value corresponding to the this property using the
   * passed properties and the passed host ID for resolving ${ID}, returning the
   * {@link #getDefaultValue()} if no property with this name available.<br>
   * <br>
   * Implementation note: First the name resolved by
   * {@link #resolveID(pHasID)} is used to query for the value. If not found the
   * name with ID replaced by '*' is used to query for the value!
   *
   * @param p_properties The properties holding the value.
   * @param p_host       The host holding the ID.
   *
   * @return The value for the specified ones or the default value.
   */
  public String getValue(Properties p_properties, pHasID p_host) {
    return getValue(p_properties, p_host, getDefaultValue());
  }

  /**
   * This method returns the value corresponding to the this property using the
   * passed properties and the passed host ID for resolving ${ID}, returning the
   * specified default value if no property with this name available.<br>
   * <br>
   * Implementation note: First the name resolved by
   * {@link #resolveID(pHasID)} is used to query for the value. If not found the
   * name with ID replaced by '*' is used to query for the value!
   * 
   * @param p_properties The properties holding the value.
   * @param p_host       The host holding the ID.
   * 
   * @param p_default    The default value to use if the property has no value.
   *
   * @return The value for the specified ones.
   * 
   * @see #getValue(Properties, pHasID)
   */
  public String getValue(Properties p_properties, pHasID p_host, String p_default) {
    if (p_properties == null) {
      return p_default;
    }
    String i_value = null;
    // Lookups pass a null default, so a value found under either key is transformed, but p_default
    // is returned untransformed. If the host is null, the first key still contains ${ID}
    // literally.
    i_value = getValueImpl(p_properties, resolveID(p_host), null);
    if (i_value != null) {
      return i_value;
    }
    // The wildcard key is tried only after the host-specific key is missing.
    i_value = getValueImpl(p_properties, m_data_resolved_star_name, null);
    if (i_value != null) {
      return i_value;
    }
    return p_default;
  }

  /**
   * This method applies the value for this property to the specified host.<br>
   * <br>
   * Implementation notes: Also uses {@link #transformValue(String)}!
   *
   * @param p_properties The properties holding the value.
   * @param p_host       The host receiving the value.
   */
  public void applyValue(Properties p_properties, pHasID p_host) {
    String i_value = getValue(p_properties, p_host);
    // The default value counts as a value, so a non-null default is applied when no key is found.
    if (i_value != null) {
      applyValueImpl(p_host, i_value);
    }
  }

  /**
   * This method applies the value of this property to the specified host. The
   * default implementation does nothing.
   */
  protected void applyValueImpl(pHasID p_host, String p_value) {
  }

  /**
   * This method returns the value corresponding to the this property with
   * replacement of IDs in ${ID} and ${ID2} and using the passed properties and
   * the passed host and passed ID2, returning the specified default value if
   * no property with this name available.<br>
   * <br>
   * Implementation note: More or less all possibilities are tried for querying the
   * properties until a property is found.
   *
   * @param p_properties The properties holding the value.
   * @param p_host       The host holding the ID.
   * @param p_id2        The 2nd ID for resolving ${ID2} in the name.
   * @param p_default    The default value to use if the property has no value.
   *
   * @return The value for the specified ones.
   */
  public String getValue(Properties p_properties, pHasID p_host, String p_id2, String p_default) {
    if (p_properties == null) {
      return p_default;
    }
    String i_value  = null;
    String i_host = resolveID(p_host);
    // 1. Property with explicit IDs.
    i_value = getValueImpl(p_properties, resolveID2(i_host, p_id2), null);
    if (i_value != null) {
      return i_value;
    }
    // 2. Property with explicit ID and wildcard ID.
    i_value = getValueImpl(p_properties, resolveID2(i_host, "*"), null);
    if (i_value != null) {
      return i_value;
    }
    // 3. Property with wildcard ID and explicit IDs.
    i_value = getValueImpl(p_properties, resolveID2(resolveStarID(), p_id2), null);
    if (i_value != null) {
      return i_value;
    }
    // 4. Property with wildcard ID and wildcard ID.
    i_value = getValueImpl(p_properties, resolveID2(resolveStarID(), "*"), null);
    if (i_value != null) {
      return i_value;
    }
    return p_default;
  }

  /**
   * This method returns the value corresponding to the this property with
   * replacement of the parameters ${1}, ${2}, ... and ${ID} using the passed
   * properties, returning the specified default value if no property with this
   * name.
   *
   * @param p_properties The properties holding the value.
   * @param p_host       The host holding the ID.
   * @param p_default    The default value to use if the property has no value.
   * @param p_expr       The values to use for replacing ${1}, ${2}, ...
   *
   * @return The value for the specified ones.
   */
  public String getValue(Properties p_properties, pHasID p_host, String p_default, String[] p_expr) {
    if (p_properties == null) {
      return p_default;
    }
    String i_value = null;
    // The ${n} parameters are replaced before ${ID}. The fallback key is the star name, in which
    // ${1} .. ${9} remain as written.
    i_value = getValueImpl(p_properties, resolveID(getName(p_expr), p_host), null);
    if (i_value != null) {
      return i_value;
    }
    i_value = getValueImpl(p_properties, m_data_resolved_star_name, null);
    if (i_value != null) {
      return i_value;
    }
    return p_default;
  }

  /**
   * This method set the value to this name using the passed properties.
   *
   * @param p_properties The properties where to receive the value.
   * @param p_value      The value to set for this property.
   *
   * @return Previous set value or null.
   */
  public Object setValue(Properties p_properties, String p_value) {
    if (p_properties == null) {
      // The method returns null without writing, even when source properties are set.
      return null;
    }
    return setValueImpl(p_properties, getName(), p_value);
  }

  /**
   * This method set the value for this of a host using the passed properties.
   *
   * @param p_properties The properties where to receive the value.
   * @param p_host       The host providing the ID for resolving ${ID}.
   * @param p_value      The value to set for this property.
   *
   * @return Previous set value or null.
   */
  public Object setValue(Properties p_properties, pHasID p_host, String p_value) {
    if (p_properties == null) {
      return null;
    }
    return setValueImpl(p_properties, resolveID(p_host), p_value);
  }

  /**
   * This method set the value for this of a host using the passed properties.
   *
   * @param p_properties The properties where to receive the value.
   * @param p_host       The host providing the ID for resolving ${ID}.
   * @param p_id2        The 2nd ID for resolving ${ID2}.
   * @param p_value      The value to set for this property.
   *
   * @return Previous set value or null.
   */
  public Object setValue(Properties p_properties, pHasID p_host, String p_id2, String p_value) {
    if (p_properties == null) {
      return null;
    }
    return setValueImpl(p_properties, resolveID2(resolveID(p_host), p_id2), p_value);
  }

  /**
   * This method set the value to the name using the passed properties.
   *
   * @param p_properties The properties where to receive the value.
   * @param p_name       The name to receive the value.
   * @param p_value      The value to set for this name.
   *
   * @return Previous set value or null.
   */
  protected Object setValueImpl(Properties p_properties, String p_name, String p_value) {
    if (getSourceProperties() != null) {
      p_properties = getSourceProperties();
    }
    if (removeDefaultValues()) {
      String i_default = getDefaultValue();
      if (i_default != null && p_value != null && p_value.equals(i_default)) {
        // With removal enabled, setting the default value deletes the key instead of storing it,
        // and the previous value is returned.
        return p_properties.remove(p_name);
      }
    }
    // Properties rejects a null value here with NullPointerException.
    return p_properties.setProperty(p_name, p_value);
  }

  @Override
  public int hashCode() {
    // Equality and hash are based on the name only; default value, source and owner class are
    // ignored. Two properties with the same name are equal even when their other fields differ.
    return getName().hashCode();
  }

  @Override
  public boolean equals(Object p_object) {
    if (p_object instanceof pProperty) {
      return this.getName().equals(((pProperty) p_object).getName());
    }
    // An object that is not a pProperty can never equal this one.
    return super.equals(p_object);
  }

  /**
   * This method performs the transformation of the passed value.
   *
   * @param p_value The original value.
   *
   * @return The transformed value.
   */
  public String transformValue(String p_value) {
    return p_value;
  }

  /**
   * This method returns the class owning the property (type).
   *
   * @return The owner class of the property.
   */
  public Class<?> getOwnerClass() {
    return m_data_owner_class;
  }

  /**
   * This method sets the class owning the property (type).
   *
   * @param p_class The owner class of the property.
   */
  public void setOwnerClass(Class<?> p_class) {
    m_data_owner_class = p_class;
  }

  /**
   * This method escapes the passed ID for using as replacement in
   * {@link Matcher#appendReplacement(StringBuffer, String)}.<br>
   * <br>
   * Implementation note: The implementation is hardwired to escape '$'
   * characters.
   *
   * @param p_id The ID to use for appendReplacement to create the escaped value.
   *
   * @return The escaped string, or "null" if no ID is given.
   */
  private static String replacement(String p_id) {
    if (p_id != null) {
      Matcher i_matcher = PATTERN_DOLLAR.matcher(p_id);
      // The replacement string is backslash-dollar, so every '$' in the ID gets a backslash in
      // front, and a later replaceAll then inserts it as a literal '$' instead of reading it as a
      // group reference. For example, "a$1" becomes "a\$1", which is inserted as "a$1".
      return i_matcher.replaceAll("\\\\\\$");
    }
    // A null ID becomes the text "null", the same as the null branches of resolveID and
    // resolveID2.
    return "null";
  }

  /**
   * This method replaces ${ID} in the passed name by the ID of the given host.
   *
   * @param p_name The name to use ${ID} replacement for.
   * @param p_host The host that provides the ID for replacement.
   *
   * @return The transformed string, or the name if no host is given.
   */
  public static String resolveID(String p_name, pHasID p_host) {
    if (p_host == null) {
      return p_name;
    }
    return resolveID(p_name, p_host.getID());
  }

  /**
   * This method replaces ${ID} in the passed name by the given ID.<br>
   * <br>
   * Implementation note: A plain string replacement is used unless the ID
   * contains '$'; then {@link #PATTERN_ID} is used with an escaped replacement.
   *
   * @param p_name The name to use ${ID} replacement for.
   * @param p_id   The ID to use for replacement.
   *
   * @return The transformed string.
   */
  public static String resolveID(String p_name, String p_id) {
    if (p_id == null) {
      // A null ID inserts the literal text "null".
      return p_name.replace("${ID}", "null");
    } else if (p_id.indexOf('$') < 0) {
      // String.replace substitutes literally, so no escaping is needed for IDs without '$'.
      return p_name.replace("${ID}", p_id);
    } else {
      Matcher i_matcher = PATTERN_ID.matcher(p_name);
      return i_matcher.replaceAll(replacement(p_id));
    }
  }

  /**
   * This method replaces ${ID2} in the passed name by the given ID.<br>
   * <br>
   * Implementation note: A plain string replacement is used unless the ID
   * contains '$'; then {@link #PATTERN_ID2} is used with an escaped replacement.
   *
   * @param p_name The name to use ${ID2} replacement for.
   * @param p_id   The ID to use for replacement.
   *
   * @return The transformed string.
   */
  public static String resolveID2(String p_name, String p_id) {
    if (p_id == null) {
      return p_name.replace("${ID2}", "null");
    } else if (p_id.indexOf('$') < 0) {
      return p_name.replace("${ID2}", p_id);
    } else {
      Matcher i_matcher = PATTERN_ID2.matcher(p_name);
      return i_matcher.replaceAll(replacement(p_id));
    }
  }

  /**
   * This method sets the owner class of the property (type) and returns the
   * property itself.
   *
   * @param p_prop  The property to set the owner class in.
   * @param p_class The owner class to set.
   *
   * @return The property itself to support chained calls.
   */
  public static pProperty setOwnerClass(pProperty p_prop, Class<?> p_class) {
    p_prop.setOwnerClass(p_class);
    // The same instance is returned, so the call can be used inside a field initializer.
    return p_prop;
  }

  /**
   * This method replaces ${1} .. ${n} with the parameters given in the string
   * array.
   *
   * @param i_name The name to use for replacing parameter.
   * @param p_expr The strings to use for replacing.
   *
   * @return The resulting name.
   */
  public static String getName(String i_name, String[] p_expr) {
    if (p_expr != null) {
      // The index i is 1-based, so p_expr[0] replaces ${1}. Placeholders are replaced in order,
      // and a value that itself contains a later placeholder is expanded again. For example,
      // "x.${1}" with {"${2}", "y"} gives "x.${2}" and then "x.y". A null entry leaves its
      // placeholder unchanged.
      for (int i = 1; i <= p_expr.length; i++) {
        if (p_expr[i - 1] != null) {
          if (p_expr[i - 1].indexOf('$') >= 0) {
            // Precompiled patterns cover only ${1} .. ${9}; from ${10} on, a pattern is built on
            // each call.
            if (i <= PATTERN_NUMBERS.length) {
              i_name = PATTERN_NUMBERS[i - 1].matcher(i_name).replaceAll(replacement(p_expr[i - 1]));
            } else {
              i_name = i_name.replaceAll("\\$\\{" + i + "\\}", replacement(p_expr[i - 1]));
            }
          } else {
            // STRINGS also holds ${0} at index 0, so the table lookup works for i up to 9 and
            // longer arrays build the placeholder text.
            if (i < STRINGS.length) {
              i_name = i_name.replace(STRINGS[i], p_expr[i - 1]);
            } else {
              i_name = i_name.replace("${" + i + '}', p_expr[i - 1]);
            }
          }
        }
      }
    }
    return i_name;
  }

}
