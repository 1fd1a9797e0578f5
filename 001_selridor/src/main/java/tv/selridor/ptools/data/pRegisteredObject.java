package tv.selridor.ptools.data;

import java.util.HashMap;
import java.util.Objects;

import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pHasTrace_Access;
import tv.selridor.ptools.trace.pTrace;
import tv.selridor.ptools.trace.pTraceImpl;
import tv.selridor.ptools.util.pHasFullName;
import tv.selridor.ptools.util.pHasLastModified;

/**
 * pRegisteredObject represents a simple object that can be associated with a
 * (read-only) manager.
 *
 */
public class pRegisteredObject extends pComplexObject implements pHasLastModified, pHasFullName {

  /**
   * A shared zero-length array, so callers need not allocate one.
   */
  public static final pRegisteredObject[] OBJECT_EMPTY_ARRAY = new pRegisteredObject[0];

  /**
   * ${ID} is resolved per object, giving each object its own name and display name entries. The
   * manager resolves these same two entries when it deletes an object.
   */
  public static final pConfigProperty PROP_NAME = new pConfigProperty("object.(${ID}).name", null, true, true, true, false);
  public static final pConfigProperty PROP_FULLNAME = new pConfigProperty("object.(${ID}).display.name", null, true, true, true, false);

  /**
   * Fullname string.
   */
  private String m_data_fullname;

  /**
   * Last modified timestamp.
   */
  private long m_data_lastmodified = System.currentTimeMillis();

  /**
   * Manager that this object is registered with.
   */
  private Object m_data_manager;

  /**
   * Constructor for a pRegisteredObject.
   *
   * @param p_manager manager this object is registered with.
   * @param p_id unique object ID.
   */
  public pRegisteredObject(Object p_manager, String p_id) {
    // Component and user properties come from the manager only when it is a pComplexObject.
    // Otherwise both start as null.
    super(p_id, null, (p_manager instanceof pComplexObject) ? ((pComplexObject) p_manager).getComponentProperties() : null, (p_manager instanceof pComplexObject) ? ((pComplexObject) p_manager).getUserProperties() : null);
    m_data_manager = p_manager;
  }

  /**
   * Constructor for a pRegisteredObject.
   *
   * @param p_manager manager this object is registered with.
   * @param p_id unique object ID.
   * @param p_name object name.
   * @param p_fullname object fullname.
   */
  public pRegisteredObject(Object p_manager, String p_id, String p_name, String p_fullname) {
    this(p_manager, p_id);
    // Both values are written to configuration only after this(...) has attached the manager's
    // properties.
    setName(p_name);
    setFullname(p_fullname);
  }

  /**
   * Get the manager that this object is registered with.
   *
   * @return manager.
   */
  public Object getManager() {
    return m_data_manager;
  }

  /**
   * Gets the object name.
   *
   * @return name.
   * @see tv.selridor.ptools.util.pObject#getName
   * @see #PROP_NAME
   */
  @Override
  public String getName() {
    String i_name = super.getName();
    // A missing in-memory name is loaded from configuration. If configuration has none, the lookup
    // is repeated on every call.
    if (i_name == null) {
      super.setName(getConfigHandler().getString(PROP_NAME));
    }
    return super.getName();
  }

  /**
   * Gets the full object name.
   *
   * @return full name. Returns simple name if full name is not defined.
   * @see #PROP_FULLNAME
   * @see #getName
   */
  @Override
  public String getFullName() {
    // A configured display name is cached once found. Without one, this falls back to getName() on
    // every call.
    if (m_data_fullname == null) {
      m_data_fullname = getConfigHandler().getString(PROP_FULLNAME);
    }
    return m_data_fullname == null ? getName() : m_data_fullname;
  }

  /**
   * Overrides the default to ensure latest change is stored.
   *
   * @param p_name name.
   *        @see tv.selridor.ptools.util.pObject#setName
   */
  @Override
  public void setName(String p_name) {
    super.setName(p_name);
    // A null name only clears the in-memory value. The stored entry stays, so the next getName()
    // reloads it.
    if (p_name != null) {
      getConfigHandler().setString(PROP_NAME, p_name);
    }
  }

  /**
   * Sets the full object name.
   *
   * @param p_name full name.
   * @see #getFullName
   */
  public void setFullname(String p_name) {
    m_data_fullname = p_name;
    // Unlike setName, a null full name is passed to configuration as well.
    getConfigHandler().setString(PROP_FULLNAME, p_name);
  }

  /**
   * Cache of value properties keyed by property ID.
   */
  private HashMap<String, pConfigProperty> m_cache_properties = new HashMap<>();

  /**
   * Gets a registered object value.
   *
   * @param p_key value key.
   * @return value or null if not found.
   * @see #PROP_ENABLED
   */
  @Override
  public Object getValue(CharSequence p_key) {
    // "name" and "display.name" always come from the name accessors, never from stored values. A
    // key matches here only if its own equals() accepts the String.
    if (p_key.equals("name")) {
      return getName();
    } else if (p_key.equals("display.name")) {
      return getFullName();
    } else {
      // In-memory values from the superclass take precedence over configuration.
      Object i_value = super.getValue(p_key);
      if (i_value != null) {
        return i_value;
      }
    }
    // "enabled" falls back to the configured boolean when it has no in-memory value.
    if (p_key.equals("enabled")) {
      return getConfigHandler().getBoolean(PROP_ENABLED);
    }
    // For example, ID "a1" and key "color" read "object.(a1).value.color".
    String i_pid = "object.(" + getID() + ").value." + p_key;
    pConfigProperty i_prop = null;
    // Guarded so that concurrent callers share one property object per key. The cache gains an
    // entry for each distinct key and is never pruned.
    synchronized (m_cache_properties) {
      i_prop = m_cache_properties.get(i_pid);
      if (i_prop == null) {
        m_cache_properties.put(i_pid, (i_prop = new pConfigProperty(i_pid, null, true, true, true, true)));
      }
    }
    return getConfigHandler().getString(i_prop);
  }

  /**
   * Gets a registered object value.
   *
   * @param p_key value key.
   * @param p_component_only whether a newly cached property reads component properties only.
   * @return value or null if not found.
   * @see #PROP_ENABLED
   */
  public Object getValue(CharSequence p_key, boolean p_component_only) {
    if (p_key.equals("name")) {
      return getName();
    } else if (p_key.equals("display.name")) {
      return getFullName();
    } else {
      Object i_value = super.getValue(p_key);
      if (i_value != null) {
        return i_value;
      }
    }
    if (p_key.equals("enabled")) {
      return getConfigHandler().getBoolean(PROP_ENABLED);
    }
    String i_pid = "object.(" + getID() + ").value." + p_key;
    pConfigProperty i_prop = null;
    synchronized (m_cache_properties) {
      i_prop = m_cache_properties.get(i_pid);
      if (i_prop == null) {
        // The flags apply only when the property is created here. If another call cached the key
        // first, p_component_only has no effect.
        m_cache_properties.put(i_pid, (i_prop = new pConfigProperty(i_pid, null, true, !p_component_only, !p_component_only, true)));
      }
    }
    return getConfigHandler().getString(i_prop);
  }

  /**
   * Gets a registered object value as a boolean.
   *
   * @param p_prop property.
   * @return value or p_prop's default if not found.
   */
  public boolean getValue(pConfigBooleanProperty p_prop) {
    // Names that already carry the prefix are used unchanged. For example, "timeout" becomes
    // "object.(${ID}).value.timeout", keeping its default and source flags.
    if (p_prop.getName().startsWith("object.(${ID}).value.")) {
      return getConfigHandler().getBoolean(p_prop);
    }
    return getConfigHandler().getBoolean(new pConfigBooleanProperty("object.(${ID}).value." + p_prop.getName(), p_prop.getDefaultBoolean(), p_prop.inComponentProperties(), p_prop.inCustomProperties(), p_prop.inUserProperties(), p_prop.cache()));
  }

  /**
   * Gets a registered object value as an integer.
   *
   * @param p_prop property.
   * @return value or p_prop's default if not found, non-integer, or outside
   *         min-max range.
   */
  public int getValue(pConfigIntegerProperty p_prop) {
    // Same prefixing as the boolean variant. The default, minimum and maximum are copied, so range
    // checks still apply.
    if (p_prop.getName().startsWith("object.(${ID}).value.")) {
      return getConfigHandler().getInteger(p_prop);
    }
    return getConfigHandler().getInteger(new pConfigIntegerProperty("object.(${ID}).value." + p_prop.getName(), p_prop.getDefaultInteger(), p_prop.getMinimumInteger(), p_prop.getMaximumInteger(), p_prop.inComponentProperties(), p_prop.inCustomProperties(), p_prop.inUserProperties(), p_prop.cache()));
  }

  /**
   * Gets a registered object value as a long integer.
   *
   * @param p_prop property.
   * @return value or p_prop's default if not found, non-integer, or outside
   *         min-max range.
   */
  public long getValue(pConfigLongProperty p_prop) {
    if (p_prop.getName().startsWith("object.(${ID}).value.")) {
      return getConfigHandler().getLong(p_prop);
    }
    return getConfigHandler().getLong(new pConfigLongProperty("object.(${ID}).value." + p_prop.getName(), p_prop.getDefaultLong(), p_prop.getMinimumLong(), p_prop.getMaximumLong(), p_prop.inComponentProperties(), p_prop.inCustomProperties(), p_prop.inUserProperties(), p_prop.cache()));
  }

  /**
   * Sets a registered object value. The case sensitive reserved name "name"
   * is ignored, "enabled" sets the registered object's enabled status.
   *
   * @param p_key value key.
   * @param p_value value.
   * @see #PROP_ENABLED
   */
  @Override
  public void putValue(String p_key, Object p_value) {
    putValue(p_key, p_value, "Object");
  }

  /**
   * Sets a registered object value. The case sensitive reserved name "name"
   * is ignored, "enabled" sets the registered object's enabled status.
   *
   * @param p_key value key.
   * @param p_value value.
   * @param p_trace_prefix trace entry prefix.
   * @see #PROP_ENABLED
   */
  public void putValue(String p_key, Object p_value, String p_trace_prefix) {
    // A null key or "name" returns without storing, tracing or updating the timestamp.
    if (p_key == null) {
      return;
    } else if (p_key.equals("name")) {
      return;
    } else if (p_key.equals("enabled")) {
      // A missing or unconvertible value defaults to enabled. This then falls through, so the
      // value is also kept in memory, traced and marks an update.
      getConfigHandler().setBoolean(PROP_ENABLED, pBooleanUtil.convert(p_value, true));
    } else if (p_key.equals("display.name")) {
      // The new value is compared with the effective full name, which may be the name fallback.
      // Only a real change is stored, traced and updated, and it never goes into the in-memory
      // values.
      String i_old = getFullName();
      String i_new = (p_value == null) ? null : p_value.toString();
      if (!pString.equals(i_old, i_new)) {
        setFullname(i_new);
        trace(p_key, i_new, p_trace_prefix);
        updated();
      }
      return;
    } else {
      String i_pid = "object.(" + getID() + ")." + "value." + p_key;
      pConfigProperty i_prop = null;
      synchronized (m_cache_properties) {
        i_prop = m_cache_properties.get(i_pid);
        if (i_prop == null) {
          m_cache_properties.put(i_pid, (i_prop = new pConfigProperty(i_pid, null, true, true, true, true)));
        }
      }
      // A null value is stored in configuration as an empty string, while the superclass receives
      // the raw null.
      getConfigHandler().setString(i_prop, Objects.toString(p_value, ""));
    }
    super.putValue(p_key, p_value);
    trace(p_key, Objects.toString(p_value, ""), p_trace_prefix);
    updated();
  }

  /**
   * Internal trace method.
   *
   * @param p_key key/parameter name.
   * @param p_value parameter value.
   * @param p_trace_prefix trace entry prefix.
   */
  private void trace(String p_key, String p_value, String p_trace_prefix) {
    // Tracing happens only when the manager gives a pTraceImpl. The manager is also cast to
    // pHasID, so a manager offering trace access must implement pHasID.
    if (getManager() instanceof pHasTrace_Access) {
      Object i_mgr = getManager();
      pTrace i_trace = ((pHasTrace_Access) i_mgr).getTrace_Access();
      if (i_trace instanceof pTraceImpl) {
        ((pTraceImpl) i_trace).info(((pHasID) i_mgr).getID(), p_trace_prefix, " updated ", getFullName(), " (", getName(), ") ", p_key, ": ", p_value);
      }
    }
  }

  /**
   * Sets a registered object value as an integer.
   *
   * @param p_prop property.
   * @param p_value value.
   * @param p_trace_prefix trace entry prefix.
   */
  public void putValue(pConfigIntegerProperty p_prop, int p_value, String p_trace_prefix) {
    if (p_prop == null) {
      return;
    }
    // The in-memory key is the name without the prefix. For example, "object.(${ID}).value.port"
    // is kept as "port", so getValue("port") finds it either way.
    if (p_prop.getName().startsWith("object.(${ID}).value.")) {
      getConfigHandler().setInteger(p_prop, p_value);
      String i_key = p_prop.getName().substring("object.(${ID}).value.".length());
      super.putValue(i_key, p_value);
      trace(i_key, pString.toString(p_value), p_trace_prefix);
    } else {
      getConfigHandler().setInteger(new pConfigIntegerProperty("object.(${ID}).value." + p_prop.getName(), p_prop.getDefaultInteger(), p_prop.getMinimumInteger(), p_prop.getMaximumInteger(), p_prop.inComponentProperties(), p_prop.inCustomProperties(), p_prop.inUserProperties(), p_prop.cache()), p_value);
      String i_key = p_prop.getName();
      super.putValue(i_key, p_value);
      trace(i_key, pString.toString(p_value), p_trace_prefix);
    }
    updated();
  }

  /**
   * Sets a registered object value as a long integer.
   *
   * @param p_prop property.
   * @param p_value value.
   * @param p_trace_prefix trace entry prefix.
   */
  public void putValue(pConfigLongProperty p_prop, long p_value, String p_trace_prefix) {
    if (p_prop == null) {
      return;
    }
    if (p_prop.getName().startsWith("object.(${ID}).value.")) {
      getConfigHandler().setLong(p_prop, p_value);
      String i_key = p_prop.getName().substring("object.(${ID}).value.".length());
      super.putValue(i_key, p_value);
      trace(i_key, pString.toString(p_value), p_trace_prefix);
    } else {
      getConfigHandler().setLong(new pConfigLongProperty("object.(${ID}).value." + p_prop.getName(), p_prop.getDefaultLong(), p_prop.getMinimumLong(), p_prop.getMaximumLong(), p_prop.inComponentProperties(), p_prop.inCustomProperties(), p_prop.inUserProperties(), p_prop.cache()), p_value);
      String i_key = p_prop.getName();
      super.putValue(p_prop.getName(), p_value);
      trace(i_key, pString.toString(p_value), p_trace_prefix);
    }
    updated();
  }

  @Override
  public long lastModified() {
    return m_data_lastmodified;
  }

  @Override
  public void updated() {
    // Also advances the manager's timestamp, so a change to one object shows in the manager's
    // lastModified().
    m_data_lastmodified = System.currentTimeMillis();
    if (m_data_manager instanceof pHasLastModified) {
      ((pHasLastModified) m_data_manager).updated();
    }
  }
}
