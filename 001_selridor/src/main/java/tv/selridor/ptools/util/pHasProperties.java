/*
 * Declares string property storage with boolean and default-value accessors, plus access to the
 * underlying Properties.
 */
package tv.selridor.ptools.util;

import java.util.Properties;

public interface pHasProperties {

    void setProperty(String key, String value);

    boolean getBooleanProperty(String key);

    boolean getBooleanProperty(String key, boolean defaultValue);

    void setBooleanProperty(String key, boolean value);

    String getProperty(String key);

    String getProperty(String key, String defaultValue);

    Properties getProperties();
}
