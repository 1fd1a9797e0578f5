/*
 * A java.util.Properties subclass that adds typed reads (boolean and int) with defaults and
 * ordered fallback names, and change events through a PropertyChangeSupport created only when the
 * first listener registers. It also keeps a last-modified timestamp that writes, removals, loads
 * and clear move forward, and it records the file or URL the values came from. That origin is used
 * when saving and when resolving values written as file(...), url(...), id(...), regex(...) or
 * jll(...). Lookups whose key is assembled from several character sequences reuse a per-thread
 * builder instead of allocating a new String. Nested classes give a do-nothing shared instance, a
 * prefixed view onto another Properties object, a variant that stores String keys as pSubString,
 * and a plain Properties carrying an updated flag.
 */
package tv.selridor.ptools.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.script.jll.pJLLScriptEngine;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Provides a wrapper to {@link java.util.Properties}
 */

public class pProperties extends
        java.util.Properties implements
        pHasID, pHasChangeSupport, pHasName, pString.pHasLongString, pHasLastModified, pReadWriteProperties {
    /**
     * Tag passed to the trace calls in resolvePropertyValue when a URL cannot be decoded or a jll
     * script fails.
     */
    public static final String TRACE_PREFIX = "Properties";

    private static final long serialVersionUID = -9101106361901576361L;

    /**
     * The updated flag is not touched by put or setProperty here; it changes only when a caller
     * calls setUpdated.
     */
    public static class pTempProperties extends Properties {
        private static final long serialVersionUID = -8192332068578391000L;

        private boolean m_flag_updated = false;

        public void setUpdated(boolean p_set) {
            m_flag_updated = p_set;
        }

        public boolean updated() {
            return m_flag_updated;
        }
    }

    /**
     * Shared zero-length array, so callers can return "no properties" without allocating.
     */
    public static final pProperties[] OBJECT_EMPTY_ARRAY = new pProperties[0];

    /**
     * Shared instance whose modifying operations are ignored.
     */
    public static final pProperties DEFAULT = new pProperties("default") {
        private static final long serialVersionUID = -8751401749126898783L;

        @Override
        public void load(InputStream inStream) {}

        @Override
        public Object setProperty(String key, String value) {
            // Returns the current value and stores nothing, so a caller sees the "old" value as
            // still in place.
            return getProperty(key);
        }

        @Override
        public void clear() {}

        @Override
        public Object put(Object key, Object value) {
            // Because Properties.setProperty delegates to put, this override also keeps
            // setDefaultProperty's call to super.setProperty from storing anything in DEFAULT.
            return null;
        }

        @Override
        public void putAll(Map<? extends Object, ? extends Object> t) {}

        @Override
        public Object remove(Object key) {
            return null;
        }

        @Override
        public void setURL(URL p_url) {}

        @Override
        public void setFile(File p_file) {}

        @Override
        public void load(File p_file) throws pFileNotFoundException, IOException {}
    };

    /**
     * View on a target properties object where every name is prefixed.
     */
    private static class pProxyProperties extends pProperties {
        private static final long serialVersionUID = -5299269065679814836L;

        /**
         * Every read and write goes to this object; the proxy's own inherited table is not used by
         * the overridden getters and setters.
         */
        private final Properties m_target;
        private final String m_prefix;
        /**
         * When true, a name missing under the prefix is looked up again without the prefix.
         */
        private final boolean m_flag_noprefix_as_default;

        public pProxyProperties(Properties p_target, String p_prefix, URL p_url, boolean p_flag_noprefix_as_default) {
            m_target = p_target;
            m_prefix = p_prefix;
            m_flag_noprefix_as_default = p_flag_noprefix_as_default;
            // The URL is kept so that url(...) values read through the proxy resolve against the
            // same origin as the target.
            setURL(p_url);
        }

        @Override
        public String getProperty(String p_name) {
            // With prefix "db." and name "host", this reads "db.host" from the target.
            String i_result = m_target.getProperty(m_prefix.concat(p_name));
            if(i_result == null && m_flag_noprefix_as_default) {
                return m_target.getProperty(p_name);
            }
            return i_result;
        }

        @Override
        public String getProperty(String p_name, String p_default) {
            String i_result = m_target.getProperty(m_prefix.concat(p_name));
            if(i_result == null && m_flag_noprefix_as_default) {
                // With the fallback enabled, p_default applies only when both "db.host" and "host"
                // are missing.
                return m_target.getProperty(p_name, p_default);
            }
            if(i_result == null) {
                return p_default;
            }
            return i_result;
        }

        @Override
        public Object setProperty(String p_name, String p_value) {
            String i_name = m_prefix.concat(p_name);
            // Writes straight to the target and always fires, without the base class's equal-value
            // check and without moving the timestamp.
            Object i_old = m_target.setProperty(i_name, p_value);
            // The event is fired with the prefixed name; the overrides below strip the prefix
            // again, so listeners see "host" rather than "db.host".
            firePropertyChange(i_name, i_old, p_value);
            return i_old;
        }

        @Override
        public boolean setProperty(String p_name, boolean p_value) {
            String i_name = m_prefix.concat(p_name);
            // getBoolean goes through this proxy's getProperty, so the old value is read under the
            // prefix (with the fallback if enabled). An absent name reads as p_value itself.
            boolean i_old = getBoolean(p_name, p_value);
            m_target.setProperty(i_name, Boolean.toString(p_value));
            firePropertyChange(i_name, i_old, p_value);
            return i_old;
        }

        @Override
        public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
            // Drops the first m_prefix.length() characters, so every name fired through a proxy
            // must start with the prefix. A name shorter than the prefix makes substring throw.
            super.firePropertyChange(propertyName.substring(m_prefix.length()), oldValue, newValue);
        }

        @Override
        public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
            super.firePropertyChange(propertyName.substring(m_prefix.length()), oldValue, newValue);
        }

        @Override
        public void firePropertyChange(String propertyName, int oldValue, int newValue) {
            super.firePropertyChange(propertyName.substring(m_prefix.length()), oldValue, newValue);
        }
    }

    public static class pSubStringProperties extends pProperties {
        private static final long serialVersionUID = 1192628483363375509L;

        public pSubStringProperties(String p_id) {
            super(p_id);
        }

        @Override
        public Object put(Object p_key, Object p_value) {
            if(p_key instanceof String) {
                // A String key is stored as a pSubString spanning the whole string, from 0 to its
                // length; other key types are stored unchanged.
                return super.put(new pSubString((String)p_key, 0, ((String)p_key).length()), p_value);
            }
            return super.put(p_key, p_value);
        }
    }

    /**
     * Starts at construction time and is reset to the current time by updated().
     */
    private long m_lastModified = System.currentTimeMillis();
    /**
     * Stays null until a listener is added; while it is null every firePropertyChange overload
     * returns without doing anything.
     */
    private PropertyChangeSupport m_changeSupport;
    /**
     * Origin used to resolve url(...) values and as the second place file(...) values are resolved
     * against.
     */
    private URL m_url;
    /**
     * Target of save(String), and the first place file(...) values are resolved against.
     */
    private File m_file;
    private String m_id;
    private String m_data_name;

    public pProperties() {
        super();
    }

    public pProperties(String p_id) {
        super();
        m_id = p_id;
    }

    public pProperties(Properties p_defaults) {
        super(p_defaults);
    }

    public pProperties(File p_file) throws pFileNotFoundException, IOException {
        // The values are loaded before the file is recorded; load(File) itself does not record the
        // file.
        load(p_file);
        setFile(p_file);
    }

    public pProperties(Reader p_reader) throws IOException {
        // Uses Properties.load(Reader), so no file or URL is recorded and the timestamp stays at
        // construction time.
        load(p_reader);
    }

    @Override
    public long lastModified() {
        return m_lastModified;
    }

    @Override
    public void updated() {
        m_lastModified = System.currentTimeMillis();
    }

    public boolean getBoolean(String p_name) {
        return getBoolean(p_name, false);
    }

    /**
     * Only "true" in any letter case gives true. Any other stored value, such as "yes" or "1",
     * gives false, and only an absent name gives p_default.
     */
    public boolean getBoolean(String p_name, boolean p_default) {
        String i_value = getProperty(p_name);
        if(i_value != null) {
            return i_value.equalsIgnoreCase("true");
        }
        return p_default;
    }

    public boolean getBoolean(String[] p_names, boolean p_default) {
        // The first name that is present decides the result, even when its value is not "true";
        // later names are not consulted.
        for(int i = 0; i < p_names.length; i++) {
            String i_value = getProperty(p_names[i]);
            if(i_value != null) {
                return i_value.equalsIgnoreCase("true");
            }
        }
        return p_default;
    }

    public int getInteger(String p_name) {
        // An absent or invalid value reads as -1.
        return getInteger(p_name, -1);
    }

    public int getInteger(String p_name, int p_default) {
        String i_value = getProperty(p_name);
        if(pString.isValid(i_value)) {
            // Parses the whole value in base 10, passing p_default through to the parser as its
            // fallback.
            return pIntegerUtil.parseInt(i_value, 0, i_value.length(), 10, p_default);
        }
        return p_default;
    }

    public int getInteger(String[] p_names, int p_default) {
        for(int i = 0; i < p_names.length; i++) {
            String i_value = getProperty(p_names[i]);
            // Unlike the boolean version, a name whose value fails pString.isValid is skipped and
            // the next name is tried.
            if(pString.isValid(i_value)) {
                return pIntegerUtil.parseInt(i_value, 0, i_value.length(), 10, p_default);
            }
        }
        return p_default;
    }

    public String getPropertyIgnoreCase(String p_name) {
        return getPropertyIgnoreCase(p_name, null);
    }

    /**
     * Scans every key linearly, so the cost grows with the table size. If several keys differ only
     * in case, whichever the enumeration yields first wins.
     */
    public String getPropertyIgnoreCase(String p_name, String p_default) {
        if(p_name == null) {
            return p_default;
        }

        String i_name;
        Enumeration<Object> e = keys();
        while(e.hasMoreElements()) {
            // The cast requires every key to be a String; a table holding pSubString keys, as
            // pSubStringProperties does, would fail here.
            i_name = (String)e.nextElement();
            if(p_name.equalsIgnoreCase(i_name)) {
                return getProperty(i_name, p_default);
            }
        }
        return p_default;
    }

    public String getProperty(String[] p_names, String p_default) {
        // The first name with a non-null value wins, even if that value is empty.
        for(int i = 0; i < p_names.length; i++) {
            String i_value = getProperty(p_names[i]);
            if(i_value != null) {
                return i_value;
            }
        }
        return p_default;
    }

    /**
     * Provides a getter for Map<String, String> with CharSequence key.
     * 
     * @see java.util.Map#get(java.lang.Object)
     */
    public String getProperty(CharSequence p_name, String p_default) {
        // Reads through super.get with a String copy of the key, so the defaults table passed to
        // the Properties(Properties) constructor is not consulted here.
        return pString.valueOf(super.get(p_name.toString()), p_default);
    }

    /**
     * Reused by remove() to wrap non-String CharSequence keys without allocating. Its contents are
     * only valid until the next call on the same thread.
     */
    private static final ThreadLocal<pSubString> m_data_substring = new ThreadLocal<pSubString>() {
        @Override
        protected pSubString initialValue() {
            return new pSubString("", 0, 0);
        }
    };

    /**
     * One builder per thread, starting at capacity 32. Each composite-key lookup below clears it
     * first, so the key from a previous call is never reused.
     */
    private static final ThreadLocal<pBaseStringBuilder> m_data_stringbuilder = new ThreadLocal<pBaseStringBuilder>() {
        @Override
        protected pBaseStringBuilder initialValue() {
            return new pBaseStringBuilder(32);
        }
    };

    /**
     * Builds the key from p_s1, then p_s2 from p_s2start up to p_s2end, then p_s3. For example
     * "color." plus "xredx" with 1..4 plus ".rgb" gives "color.red.rgb". The builder itself is
     * passed to getOrDefault, without a String copy.
     */
    public static String getProperty(Map<String, String> p_props, CharSequence p_s1, CharSequence p_s2, int p_s2start,
            int p_s2end, CharSequence p_s3, String p_default) {
        pBaseStringBuilder i_builder = m_data_stringbuilder.get();
        i_builder.setLength(0);
        // Reserves room for the whole key up front, so the three appends do not grow the buffer in
        // steps.
        i_builder.ensureCapacity((p_s1.length() + (p_s2end - p_s2start)) + p_s3.length());
        i_builder.append(p_s1);
        i_builder.append(p_s2, p_s2start, p_s2end);
        i_builder.append(p_s3);
        return p_props.getOrDefault(i_builder, p_default);
    }

    public static String getProperty(Map<String, String> p_props, CharSequence p_s2, int p_s2start, int p_s2end,
            String p_default) {
        pBaseStringBuilder i_builder = m_data_stringbuilder.get();
        i_builder.setLength(0);
        i_builder.ensureCapacity(p_s2end - p_s2start);
        i_builder.append(p_s2, p_s2start, p_s2end);
        return p_props.getOrDefault(i_builder, p_default);
    }

    public String getProperty(CharSequence p_s2, int p_s2start, int p_s2end, String p_default) {
        pBaseStringBuilder i_builder = m_data_stringbuilder.get();
        i_builder.setLength(0);
        i_builder.ensureCapacity(p_s2end - p_s2start);
        i_builder.append(p_s2, p_s2start, p_s2end);
        // Routed through getProperty(CharSequence, String), which converts the builder to a String
        // before the lookup.
        return getProperty(i_builder, p_default);
    }

    public String getProperty(CharSequence p_s1, CharSequence p_s2, String p_default) {
        pBaseStringBuilder i_builder = m_data_stringbuilder.get();
        i_builder.setLength(0);
        // Appends both sequences in order; for example "db." and "host" give the key "db.host".
        i_builder.append(p_s1, p_s2);
        return getProperty(i_builder, p_default);
    }

    public String getProperty(CharSequence p_s1, CharSequence p_s2, CharSequence p_s3, String p_default) {
        pBaseStringBuilder i_builder = m_data_stringbuilder.get();
        i_builder.setLength(0);
        i_builder.append(p_s1, p_s2, p_s3);
        return getProperty(i_builder, p_default);
    }

    public String getProperty(CharSequence p_s1, CharSequence p_s2, int p_s2start, int p_s2end, CharSequence p_s3,
            String p_default) {
        pBaseStringBuilder i_builder = m_data_stringbuilder.get();
        i_builder.setLength(0);
        i_builder.ensureCapacity((p_s1.length() + (p_s2end - p_s2start)) + p_s3.length());
        i_builder.append(p_s1);
        i_builder.append(p_s2, p_s2start, p_s2end);
        i_builder.append(p_s3);
        return getProperty(i_builder, p_default);
    }

    public String getProperty(CharSequence p_s1, CharSequence p_s2, int p_s2start, int p_s2end, CharSequence p_s3,
            CharSequence p_s4, String p_default) {
        pBaseStringBuilder i_builder = m_data_stringbuilder.get();
        i_builder.setLength(0);
        // For "a." + "xbx"[1..2) + ".c" + ".d", this reserves 2 + 1 + 2 + 2 = 7 characters for
        // "a.b.c.d".
        i_builder.ensureCapacity(((p_s1.length() + (p_s2end - p_s2start)) + p_s3.length()) + p_s4.length());
        i_builder.append(p_s1);
        i_builder.append(p_s2, p_s2start, p_s2end);
        i_builder.append(p_s3);
        i_builder.append(p_s4);
        return getProperty(i_builder, p_default);
    }

    @Override
    public Object setProperty(String p_name, String p_value) {
        // Properties.setProperty rejects a null name or value with a NullPointerException, so
        // neither reaches the check below.
        Object i_old = super.setProperty(p_name, p_value);
        // A new name always counts as a change. An existing name counts only when its text
        // differs: writing "8080" over "8080" neither moves the timestamp nor fires an event.
        if(i_old == null || !pString.equals(p_value, i_old.toString())) {
            updated();
            firePropertyChange(p_name, i_old, p_value);
        }
        return i_old;
    }

    /**
     * Sets the property; the flags are for subclasses that persist their values (see
     * pFilePersistentProperties), and are not used here.
     */
    public Object setProperty(String p_name, String p_value, Properties p_flags) {
        return setProperty(p_name, p_value);
    }

    /**
     * Plain properties keep no cache, so there is nothing to clear; subclasses that load lazily
     * drop what they loaded.
     */
    public void clearCache() {
    }

    /**
     * The flags are ignored; only the name of p_name is used.
     */
    public Object setProperty(pProperty p_name, String p_value, Properties p_flags) {
        return setProperty(p_name.getName(), p_value);
    }

    public Object setProperty(pProperty p_name, String p_value) {
        return setProperty(p_name.getName(), p_value);
    }

    public boolean setProperty(String p_name, boolean p_value) {
        // Reading with p_value as the default makes an absent name look as if it already holds
        // p_value, so nothing is stored for it. A stored "yes" reads as false, so writing false
        // leaves it unchanged.
        boolean i_old = getBoolean(p_name, p_value);
        if(i_old != p_value) {
            setProperty(p_name, Boolean.toString(p_value));
        }
        return i_old;
    }

    public boolean setProperty(pProperty p_name, boolean p_value) {
        return setProperty(p_name.getName(), p_value);
    }

    public int setProperty(String p_name, int p_value) {
        // As with booleans, an absent or invalid value reads as p_value, so no write happens.
        // Otherwise the number is stored as text only when it differs from the value read.
        int i_old = getInteger(p_name, p_value);
        if(i_old != p_value) {
            setProperty(p_name, pString.toString(p_value));
        }
        return i_old;
    }

    public int setProperty(pProperty p_name, int p_value) {
        return setProperty(p_name.getName(), p_value);
    }

    public void setDefaultProperty(String p_name, String p_value) {
        // getProperty also looks in the defaults table, so a name present only there counts as
        // set.
        String i_value = getProperty(p_name);
        if(i_value == null) {
            // Calls super.setProperty directly, so seeding a default neither moves the timestamp
            // nor fires a change event.
            super.setProperty(p_name, p_value);
        }
    }

    @Override
    public Object remove(Object p_name) {
        Object i_old = null;
        if(p_name instanceof String) {
            i_old = super.remove(p_name);
        }
        else if(p_name instanceof CharSequence) {
            pSubString i_sstring = m_data_substring.get();
            // Non-String character sequences are wrapped in this thread's reusable pSubString,
            // starting at 0, before the removal.
            i_sstring.init(p_name, 0);
            i_old = super.remove(i_sstring);
        }
        else {
            i_old = super.remove(p_name);
        }
        // The timestamp moves and an event fires only when something was actually removed. The
        // event's new value is null and its name is the key's toString().
        if(i_old != null) {
            updated();
            firePropertyChange(p_name.toString(), i_old, null);
        }
        return i_old;
    }

    public void setDefaultProperty(String p_name, boolean p_value) {
        setDefaultProperty(p_name, Boolean.toString(p_value));
    }

    @Override
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        if(listener == null) {
            return;
        }
        if(m_changeSupport == null) {
            // The support uses this object as the source of its events.
            m_changeSupport = new PropertyChangeSupport(this);
        }
        m_changeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if(listener == null || m_changeSupport == null) {
            return;
        }
        m_changeSupport.removePropertyChangeListener(listener);
    }

    @Override
    public synchronized PropertyChangeListener[] getPropertyChangeListeners() {
        // Returns a shared empty array when no listener has ever been added.
        return m_changeSupport == null ? pPropertiesUtil.OBJECT_EMPTY_ARRAY : m_changeSupport
                .getPropertyChangeListeners();
    }

    @Override
    public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if(listener == null) {
            return;
        }
        if(m_changeSupport == null) {
            m_changeSupport = new PropertyChangeSupport(this);
        }
        m_changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public synchronized void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if(listener == null || m_changeSupport == null) {
            return;
        }
        m_changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    @Override
    public synchronized PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
        return m_changeSupport == null ? pPropertiesUtil.OBJECT_EMPTY_ARRAY : m_changeSupport
                .getPropertyChangeListeners(propertyName);
    }

    public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // Reads the field once into a local, so the null check and the call use the same reference
        // even though this method is not synchronized. PropertyChangeSupport itself skips the
        // event when the old and new values are equal and non-null.
        PropertyChangeSupport changeSupport = m_changeSupport;
        if(changeSupport == null) {
            return;
        }
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
        PropertyChangeSupport changeSupport = m_changeSupport;
        if(changeSupport == null) {
            return;
        }
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    public void firePropertyChange(String propertyName, int oldValue, int newValue) {
        PropertyChangeSupport changeSupport = m_changeSupport;
        if(changeSupport == null) {
            return;
        }
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    public pReadOnlyProperties createProxyProperties(String p_prefix) {
        // The proxy inherits this object's URL, and its prefix fallback is disabled.
        return new pProxyProperties(this, p_prefix, getURL(), false);
    }

    public pReadOnlyProperties createProxyProperties(String p_prefix, boolean p_flag_noprefix_as_default) {
        return new pProxyProperties(this, p_prefix, getURL(), p_flag_noprefix_as_default);
    }

    public static pReadOnlyProperties createProxyProperties(Properties p_properties, String p_prefix) {
        // No URL is passed, so url(...) values read through this proxy are resolved without a
        // context URL.
        return new pProxyProperties(p_properties, p_prefix, null, false);
    }

    public static pReadOnlyProperties createProxyProperties(Properties p_properties, String p_prefix,
            boolean p_flag_noprefix_as_default) {
        return new pProxyProperties(p_properties, p_prefix, null, p_flag_noprefix_as_default);
    }

    public URL getURL() {
        return m_url;
    }

    public void setURL(URL p_url) {
        m_url = p_url;
    }

    public File getFile() {
        return m_file;
    }

    public void setFile(File p_file) {
        m_file = p_file;
    }

    public Object resolvePropertyValue(String p_value, Object p_parent) throws PatternSyntaxException,
            MalformedURLException {
        // Passes no variables, so jll(...) scripts run without any variable map.
        return resolvePropertyValue(p_value, p_parent, null);
    }

    public Object resolvePropertyValue(String p_value, Object p_parent, Map<String, Object> p_variables)
            throws PatternSyntaxException, MalformedURLException {
        if(p_value == null) {
            return null;
        }
        // The value is trimmed first, and the prefixes are tested in order; a value matching none
        // of them is returned as the trimmed string.
        p_value = p_value.trim();
        // Starting with "file(" guarantees at least five characters, so reading the last character
        // here cannot fail.
        if(p_value.startsWith("file(") && p_value.charAt(p_value.length() - 1) == ')') {
            File i_file = getFile();
            if(i_file != null) {
                String i_parent = i_file.getParent();
                if(i_parent != null) {
                    // With a recorded file of /cfg/app.properties, the value "file(data/x.txt)"
                    // resolves to /cfg/data/x.txt.
                    return new File(i_parent, p_value.substring("file(".length(), p_value.length() - 1));
                }
            }
            URL i_url = getURL();
            if(i_url != null) {
                try {
                    // A URL that cannot be decoded is traced, and resolution then falls through to
                    // the plain path below.
                    i_file = pURLUtil.getFile(i_url);
                }
                catch(pUnsupportedEncodingException ex) {
                    pUnsupportedEncodingException.trace(pProperties.TRACE_PREFIX, ex);
                }
                if(i_file != null) {
                    String i_parent = i_file.getParent();
                    if(i_parent != null) {
                        return new File(i_parent, p_value.substring("file(".length(), p_value.length() - 1));
                    }
                }
            }
            // With neither origin usable, the path is returned as written, so a relative path
            // resolves against the working directory.
            return new File(p_value.substring("file(".length(), p_value.length() - 1));
        }
        else if(p_value.startsWith("id(") && p_value.endsWith(")")) {
            // Applies only when the text inside the parentheses trims to nothing, as in "id()" or
            // "id( )". Any other id(...) text, or a parent that is neither pHasID nor String, is
            // returned as the trimmed string.
            if(pCharSequenceUtil_NoRangeCheck.trimEnd(p_value, "id(".length(), p_value.length() - 1)
                    - pCharSequenceUtil_NoRangeCheck.trimStart(p_value, "id(".length(), p_value.length() - 1) <= 0) {

                if(p_parent instanceof pHasID) {
                    return ((pHasID)p_parent).getID();
                }
                if(p_parent instanceof String) {
                    return p_parent;
                }
            }
        }
        else if(p_value.startsWith("regex(") && p_value.endsWith(")")) {
            // An invalid expression throws PatternSyntaxException to the caller.
            return Pattern.compile(p_value.substring("regex(".length(), p_value.length() - 1));
        }
        else if(p_value.startsWith("url(") && p_value.endsWith(")")) {
            // Resolved against getURL(). When there is no origin URL, the text must be an absolute
            // URL or MalformedURLException is thrown.
            return new URL(getURL(), p_value.substring("url(".length(), p_value.length() - 1));
        }
        else if(p_value.startsWith("jll(") && p_value.endsWith(")")) {
            // A new engine is created for each value, so no script state carries over between
            // resolutions.
            pJLLScriptEngine i_engine = new pJLLScriptEngine();
            i_engine.setVariable(p_variables);
            String i_script = p_value.substring("jll(".length(), p_value.length() - 1);
            try {
                return i_engine.execute(i_script);
            }
            catch(Throwable ex) {
                if(pStaticTraceImpl.isDebugEnabled()) {
                    pStaticTraceImpl.error(pProperties.TRACE_PREFIX, "Failed to execute JLL script: ", i_script, ex);
                    pStaticTraceImpl.error(pProperties.TRACE_PREFIX, "Variables: ", String.valueOf(p_variables));
                    ex.printStackTrace();
                }
                else if(pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.error(pProperties.TRACE_PREFIX, "Failed to execute JLL script: ", i_script, ex);
                    ex.printStackTrace();
                }
                return null;
            }
        }
        return p_value;
    }

    public void load(File p_file) throws pFileNotFoundException, IOException {
        // Only the contents are loaded and the timestamp is moved; the file is not recorded, which
        // is why the File constructor calls setFile afterwards.
        pPropertiesUtil.load(this, p_file);
        updated();
    }

    @Override
    public String getID() {
        return m_id;
    }

    @Override
    public String getName() {
        return m_data_name;
    }

    public void setName(String p_name) {
        m_data_name = p_name;
    }

    @Override
    public String toString() {
        // Falls back to Hashtable's listing of the contents when no valid name has been set.
        if(pString.isValid(m_data_name)) {
            return m_data_name;
        }
        return super.toString();
    }

    @Override
    public String toLongString() {
        // Produces id, file, URL and content sections, with each line of the content indented by a
        // tab.
        pBaseStringBuilder i_result = new pBaseStringBuilder();
        i_result.append("id: ");
        i_result.append(m_id);
        i_result.append("\nfile: ");
        if(m_file != null) {
            i_result.append(m_file.getAbsolutePath());
        }
        i_result.append("\nurl: ");
        i_result.append(m_url);
        i_result.append("\ncontent:\n");
        pString.addPrefix(i_result, pPrintProperties.toString(this), "\t");
        return i_result.toString();
    }

    @Override
    public boolean equals(Object p_object) {
        // Equality is identity only, so two instances holding the same entries are never equal.
        if(this == p_object) {
            return true;
        }
        return false;
    }

    public void save(String p_comments) throws IOException {
        // Saves to the recorded file.
        save(m_file, p_comments);
    }

    public void save(File p_file, String p_comments) throws IOException {
        pPropertiesUtil.save(this, p_file, p_comments);
    }

    @Override
    public void clear() {
        // Bumps the timestamp but fires no change events for the removed entries.
        super.clear();
        updated();
    }
}
