/*
 * Adds removal and assignment of named properties to the read-only lookup interface.
 */
package tv.selridor.ptools.util;

public interface pReadWriteProperties extends pReadOnlyProperties {

    public Object remove(Object p_name);

    public Object setProperty(String p_name, String p_value);

}
