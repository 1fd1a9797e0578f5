/*
 * Reads the config-property fields declared on a given class by reflection and writes each
 * property's underscored name and its current value from a config handler into a JSON builder. The
 * array method appends names and values as consecutive array entries, and the object method adds
 * them as name/value members. Both scan fields the same way: a field typed as a config-handler
 * property is read statically, and its value is fetched with the getter matching its property
 * subtype. Names containing "${1}" are written once per supplied id, using the id-taking name and
 * getter calls; with null ids they take the plain path.
 */
package tv.selridor.ptools.string.util;

import java.lang.reflect.Field;

import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pProperty;

public class pJSONBuilderUtil {

    /**
     * Entries go in as a name followed by its value, e.g. a boolean property named "a.b" holding
     * true appends "a_b" then "true".
     */
    public static void appendConfigValuesToArray(pJSONObjectBuilder p_result, Class<?> p_class, pConfigHandler p_config, String[] p_ids) throws IllegalArgumentException, IllegalAccessException {
        Field[] i_fields = p_class.getDeclaredFields();
        if (i_fields != null) {
            for (Field i_field : i_fields) {
                if (pConfigHandler.pConfigHandlerProperty.class.isAssignableFrom(i_field.getType())) {
                    // Passing null as the instance only works for static fields. Declared fields
                    // that are not public can make this throw IllegalAccessException, since
                    // accessibility is never changed.
                    Object i_value = i_field.get(null);
                    // A templated name with null ids falls to the else branch and is written
                    // unexpanded with the id-less getters.
                    if (((pProperty)i_value).getName().indexOf("${1}", 0) >= 0 && p_ids != null) {
                        if (p_ids != null) {
                            for (String i_id : p_ids) {
                                // Dots become underscores so the name is a single key segment.
                                p_result.addArrayValue(((pProperty)i_value).getName(i_id).replace('.', '_'));
                                if (i_value instanceof pConfigBooleanProperty) {
                                    // Specific property types are tested before pConfigProperty,
                                    // which is the fallback read through getString.
                                    p_result.addArrayValue(Boolean.toString(p_config.getBoolean((pConfigBooleanProperty)i_value, i_id)));
                                }
                                else if (i_value instanceof pConfigIntegerProperty) {
                                    p_result.addArrayValue(pString.toString(p_config.getInteger((pConfigIntegerProperty)i_value, i_id)));
                                }
                                else if (i_value instanceof pConfigProperty) {
                                    p_result.addArrayValue(p_config.getString((pConfigProperty)i_value, i_id));
                                }
                            }
                        }
                    }
                    else {
                        // Non-templated properties yield exactly one name entry, read without an
                        // id.
                        p_result.addArrayValue(((pProperty)i_value).getName().replace('.', '_'));
                        if (i_value instanceof pConfigBooleanProperty) {
                            p_result.addArrayValue(Boolean.toString(p_config.getBoolean((pConfigBooleanProperty)i_value)));
                        }
                        else if (i_value instanceof pConfigIntegerProperty) {
                            p_result.addArrayValue(pString.toString(p_config.getInteger((pConfigIntegerProperty)i_value)));
                        }
                        else if (i_value instanceof pConfigLongProperty) {
                            // Long values are handled only on this id-less path.
                            p_result.addArrayValue(pString.toString(p_config.getLong((pConfigLongProperty)i_value)));
                        }
                        else if (i_value instanceof pConfigProperty) {
                            p_result.addArrayValue(p_config.getString((pConfigProperty)i_value));
                        }
                    }
                }
            }
        }
    }

    /**
     * Same field scan as the array method, but each name/value becomes an object member keyed by
     * the underscored name.
     */
    public static void appendConfig(pJSONObjectBuilder p_result, Class<?> p_class, pConfigHandler p_config, String[] p_ids) throws IllegalArgumentException, IllegalAccessException {
        Field[] i_fields = p_class.getDeclaredFields();
        if (i_fields != null) {
            for (Field i_field : i_fields) {
                if (pConfigHandler.pConfigHandlerProperty.class.isAssignableFrom(i_field.getType())) {
                    Object i_value = i_field.get(null);
                    if (((pProperty)i_value).getName().indexOf("${1}", 0) >= 0 && p_ids != null) {
                        for (String i_id : p_ids) {
                            // Computed per id, so a templated property with ids "x" and "y"
                            // produces two members.
                            String i_name = ((pProperty)i_value).getName(i_id).replace('.', '_');
                            if (i_value instanceof pConfigBooleanProperty) {
                                p_result.addMember(i_name, Boolean.toString(p_config.getBoolean((pConfigBooleanProperty)i_value, i_id)));
                            }
                            else if (i_value instanceof pConfigIntegerProperty) {
                                p_result.addMember(i_name, pString.toString(p_config.getInteger((pConfigIntegerProperty)i_value, i_id)));
                            }
                            else if (i_value instanceof pConfigProperty) {
                                p_result.addMember(i_name, p_config.getString((pConfigProperty)i_value, i_id));
                            }
                        }
                    }
                    else {
                        // Without a placeholder, or with null ids, one member is added per
                        // property.
                        String i_name = ((pProperty)i_value).getName().replace('.', '_');
                        if (i_value instanceof pConfigBooleanProperty) {
                            p_result.addMember(i_name, Boolean.toString(p_config.getBoolean((pConfigBooleanProperty)i_value)));
                        }
                        else if (i_value instanceof pConfigIntegerProperty) {
                            p_result.addMember(i_name, pString.toString(p_config.getInteger((pConfigIntegerProperty)i_value)));
                        }
                        else if (i_value instanceof pConfigProperty) {
                            p_result.addMember(i_name, p_config.getString((pConfigProperty)i_value));
                        }
                    }
                }
            }
        }
    }
}
