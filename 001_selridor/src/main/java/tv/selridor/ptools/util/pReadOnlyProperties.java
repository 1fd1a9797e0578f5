/*
 * Declares string property lookup by name, plus an overload that also takes a default value.
 */
package tv.selridor.ptools.util;

public interface pReadOnlyProperties {

    public String getProperty(String p_name);

    public String getProperty(String p_name, String p_default);
}
