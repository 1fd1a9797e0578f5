package tv.selridor.fwrk.plugin;

import java.beans.PropertyChangeEvent;
import java.lang.reflect.Field;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import tv.selridor.beans.pAbstractPropertyChangeListener;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.data.pCanRegister;
import tv.selridor.ptools.data.util.pCanRegisterUtil;
import tv.selridor.ptools.runtime.pCanStart;
import tv.selridor.ptools.runtime.pUsageArg;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.swing.pChangeListenerHost;

/**
 * The base implementation of the plugin interface.
 */

public class pBasePlugin extends pFrameworkObject implements Comparable<pPlugin>, pPlugin, pString.pHasJSONString {
    /**
     * Empty array of plug-ins.
     */
    public static final pPlugin[] PLUGINS_EMPTY_ARRAY = new pPlugin[0];
    /**
     * Configuration key for temporary files deletion.
     */
    public static final pConfigBooleanProperty PROP_BOOL_DELETE_TEMP_FILES = new pConfigBooleanProperty("plugin.${ID}.file.temp.delete", true, true, true, true, true);
    /**
     * The configuration key which specifies the product name for this plugin.
     */
    public static final pConfigProperty PROP_PRODUCT_NAME = new pConfigProperty("plugin.${ID}.product.name", null, true, false, false, false);
    /**
     * The configuration key which specifies the version for this plugin.
     */
    public static final pConfigProperty PROP_VERSION = new pConfigProperty("plugin.${ID}.version", null, true, false, false, false);
    /**
     * Configuration key for maximum number of registered objects.
     */
    public static final pConfigIntegerProperty PROP_CACHE_MAX_SIZE = new pConfigIntegerProperty("cache.(${ID}).size.max", 32, 0, Integer.MAX_VALUE, true, true, true, false);
    /**
     * Configuration key - the maximum age of a cached object in milliseconds, zero ({@code 0}) for unlimited age.
     */
    public static final pConfigLongProperty PROP_CACHE_MAX_AGE = new pConfigLongProperty("cache.(${ID}).age.max", 0L, 0L, Long.MAX_VALUE, true, true, true, false);
    /**
     * Configuration key - enable plugin instances caching ({@code true} - cache, {@code false} - don't put to cache).
     */
    public static final pConfigBooleanProperty PROP_PLUGIN_CACHE_PUT_ENABLED = new pConfigBooleanProperty("object.(${ID}).cache.put.enabled", true, true, true, true, true);
    /**
     * Virtual configuration key - product name.
     * Storage name ({@code &quot;plugin.product&quot;}).
     */
    public static final String VNAME_PRODUCT = "plugin.product";
    /**
     * Virtual configuration key - version.
     * Storage name ({@code &quot;plugin.version&quot;}).
     */
    public static final String VNAME_VERSION = "plugin.version";
// data section:
    private Class<?> m_mainClass;
    /**
     * Set only after all resources registered successfully, and cleared only after they all
     * unregistered.
     */
    private boolean m_started = false;
    private pChangeListenerHost m_data_change_listeners = new pChangeListenerHost();
    private pCanRegisterUtil.pResourceList m_data_resources = new pCanRegisterUtil.pResourceList();
    private pObjectCache m_resource_cache;
    private pAbstractPropertyChangeListener m_listener_prop_cache_max_size;
    private pAbstractPropertyChangeListener m_listener_prop_cache_max_age;


    /**
     * Creates instance of this class without main class, product name and version (take default values).
     */

    public pBasePlugin() {
        this("(plugin)", null, null, null);  // NON-NLS
    }   // constructor pBasePlugin


    /**
     * Creates instance of this class with specified product name and specified version (used by subclasses).
     *
     * @param   p_productName   name of the product.
     * @param   p_version   version of the product.
     */

    public pBasePlugin(String p_productName, String p_version) {
        this("(plugin)", null, p_productName, p_version);   // NON-NLS
    }   // constructor pBasePlugin


    /**
     * Creates instance of this class with specified main class and specified product name and specified version (used by subclasses).
     *
     * @param   p_class Main class of this plugin.
     * @param   p_productName   name of the product.
     * @param   p_version   version of the product.
     */

    public pBasePlugin(Class<?> p_class, String p_productName, String p_version) {
        this("(plugin)", p_class, p_productName, p_version);   // NON-NLS
    }   // constructor pBasePlugin


    /**
     * Creates instance of this class with specified legacy ID, specified main class and specified product name and specified version (used by subclasses).
     *
     * @param   p_id    legacy ID (if legacy ID is not recognized by the constructor, then it is ignored and a newly generated ID is used).
     * @param   p_class Main class of this plugin.
     * @param   p_productName   name of the product.
     * @param   p_version   version of the product.
     */

    public pBasePlugin(String p_id, Class<?> p_class, String p_productName, String p_version) {
        super(p_id, "(plugin)");    // NON-NLS
        if (pStaticTraceImpl.isDebugEnabled()) {
            pStaticTraceImpl.debug("Object", "This class: ", getClass().toString(), ", loader: ", getClass().getClassLoader().toString());  // NON-NLS
        }   // if
        m_mainClass = p_class;
        // Fallbacks only fill missing values: the product defaults to the runtime class name and
        // the version to the framework version. Any value already stored is kept.
        if (getProductName() == null) {
            putValue(VNAME_PRODUCT, getClass().getName());
        }   // if
        if (getVersion() == null) {
            putValue(VNAME_VERSION, pFramework.getDefaultInstance().getVersion());
        }   // if
        // The product name must be set before this line, because concat on a null name would
        // throw; the class name is the fallback, so it is never null here.
        setName(getProductName().concat(" (plugin)"));    // NON-NLS
        if (this.getClass() != pFramework.class) {
            // getFields() returns public fields only, including inherited ones. Each field whose
            // declared type is a pUsageArg is added to the framework usage under this plugin's
            // name.
            Field[] i_fields = this.getClass().getFields();
            if (i_fields != null) {
                for (Field i_field : i_fields) {
                    if (pUsageArg.class.isAssignableFrom(i_field.getType())) {
                        try {
                            pFramework.getDefaultInstance().getUsage().add(this.getName(), (pUsageArg) i_field.get(this));
                        }
                        catch (Exception ex) {
                            if (pStaticTraceImpl.isWarningEnabled()) {
                                pStaticTraceImpl.warn("Object", "Failed to get object member: ", i_field.getName(), ": ", ex.getMessage());  // NON-NLS
                            }   // if
                        }   // catch
                    }   // if
                }   // for
            }   // if
        }   // if
        // This runs last, so a cached instance already has its name, product, version and usage
        // arguments.
        if (getConfigHandler().getBoolean(PROP_PLUGIN_CACHE_PUT_ENABLED)) {
            addToCache(this);
        }   // if
    }   // constructor pBasePlugin


    /**
     * Clean-up.
     */

    @Override
    public void dispose() {
        // Clearing these references means a later addResource(pObjectCache) creates and registers
        // fresh listeners.
        m_listener_prop_cache_max_size = null;
        m_listener_prop_cache_max_age = null;
        super.dispose();
    }   // method dispose


    /**
     * Returns hash-code for main class.
     *
     * @return  hash-code for main class.
     */

    @Override
    public int hashCode() {
        // Hash code and equality both depend only on getMainClass(), so two plugins with the same
        // main class collide and compare equal.
        return getMainClass().hashCode();
    }   // method hashCode


    /**
     * Compares the specified object with this plug-in for equality.
     *
     * @param   obj the object to be checked against this plug-in.
     * @return  {@code true}, if (and only if) the specified object is also a plug-in and its main class is equal to main class of this plug-in; {@code false} otherwise.
     */

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof pPlugin) {
            return getMainClass().equals(((pPlugin) obj).getMainClass());
        }   // if
        // Objects that are not plugins fall back to the inherited equality.
        return super.equals(obj);
    }   // method equals


    /**
     * Returns product name.
     *
     * @return  product name.
     */

    @Override
    public String getProductName() {
        return pString.valueOf(getValue(VNAME_PRODUCT), null);
    }   // method getProductName


    /**
     * Returns version.
     *
     * @return  version.
     */

    @Override
    public String getVersion() {
        return pString.valueOf(getValue(VNAME_VERSION), null);
    }   // method getVersion


    /**
     * Returns main class of this plug-in.
     *
     * @return  main class of this plug-in.
     */

    @Override
    public Class<?> getMainClass() {
        // Without an explicit main class, the runtime class is used, so each subclass is its own
        // identity.
        if (m_mainClass != null) {
            return m_mainClass;
        }   // if
        return getClass();
    }   // method getMainClass


    /**
     * Starts this plugin.
     */

    @Override
    public void start() {
        // A failed start is recorded and traced but never rethrown. If register throws, m_started
        // stays false and no change event is fired. The loading flag is always cleared in the
        // finally block.
        try {
            setLoading(true);
            m_data_resources.register();
            m_started = true;
            fireChangeEvent(new ChangeEvent(this));
        }   // try
        catch (Throwable ex) {
            addException(ex);
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error(this.getClass().getSimpleName(), "Failed to start", ex);  // NON-NLS
            }   // if
        }   // catch
        finally {
            setLoading(false);
        }   // finally
    }   // method start


    /**
     * Stops this plugin.
     */

    @Override
    public void stop() {
        // Unlike start(), failures propagate to the caller. If unregister throws, m_started stays
        // true and no event is fired, but the loading flag is still cleared.
        try {
            setLoading(true);
            m_data_resources.unregister();
            m_started = false;
            fireChangeEvent(new ChangeEvent(this));
        }   // try
        finally {
            setLoading(false);
        }   // finally
    }   // method stop


    /**
     * Checks if this plugin is started.
     *
     * @return  {@code true}, if this plugin is started; {@code false} otherwise.
     */

    @Override
    public boolean isStarted() {
        return m_started;
    }   // method isStarted


    /**
     * Checks if this plugin can be started.
     *
     * @return  {@code true} (if this plugin is not started); {@code false} otherwise.
     */

    @Override
    public boolean canStart() {
        // canStart and canStop are derived from isStarted, so a subclass that overrides isStarted
        // changes both.
        return !isStarted();
    }   // method canStart


    /**
     * Checks if this plugin can be stopped.
     *
     * @return  {@code true} (if this plugin is started); {@code false} otherwise.
     */

    @Override
    public boolean canStop() {
        return isStarted();
    }   // method canStop


    /**
     * Adds the specified change listener.
     *
     * @param   p_listener  change listener.
     */

    @Override
    public void addChangeListener(ChangeListener p_listener) {
        m_data_change_listeners.addChangeListener(p_listener);
    }   // method addChangeListener


    /**
     * Removes the specified change listener.
     *
     * @param   p_listener  change listener.
     */

    public void removeChangeListener(ChangeListener p_listener) {
        m_data_change_listeners.removeChangeListener(p_listener);
    }   // method removeChangeListener


    /**
     * Fires a specified change event to all registered listeners.
     *
     * @param   p_event change event.
     */

    private void fireChangeEvent(ChangeEvent p_event) {
        m_data_change_listeners.fireChangeEvent("Object", p_event);
    }   // method fireChangeEvent


    /**
     * Applies any properties to this object member fields.
     */

    @Override
    protected void applyAnyProperties() {
        super.applyAnyProperties();
        // Configuration only fills a product name or version that is still unset; stored values
        // take precedence.
        if (getProductName() == null) {
            putValue(VNAME_PRODUCT, getConfigHandler().getString(PROP_PRODUCT_NAME));
        }   // if
        if (getVersion() == null) {
            putValue(VNAME_VERSION, getConfigHandler().getString(PROP_VERSION));
        }   // if
    }   // method applyAnyProperties


    /**
     * Adds the specified resource (all resources will be registered by {@link #start()} and unregistered by {@link #stop()}).
     *
     * @param   p_resource  resource to add.
     */

    public void addResource(pCanRegister p_resource) {
        m_data_resources.addResource(p_resource);
    }   // method addResource


    /**
     * Adds the specified resource (all resources will be started by {@link #start()} and stopped by {@link #stop()}).
     *
     * @param   p_resource  resource to add.
     */

    public void addResource(pCanStart p_resource) {
        m_data_resources.addResource(p_resource);
    }   // method addResource


    /**
     * Sets the specified cache as this plug-in's cache, puts it to the default cache under this class and
     * keeps its maximum size and age in line with the configuration.
     *
     * @param   p_cache cache to add.
     */

    public void addResource(pObjectCache p_cache) {
        // A null cache is ignored; the previous cache and listeners stay as they were.
        if (p_cache == null) {
            return;
        }   // if
        // The listeners read m_resource_cache each time they fire. Passing a new cache redirects
        // the existing listeners to it, without registering them a second time.
        m_resource_cache = p_cache;
        // The default cache is keyed by the runtime class, not by getMainClass().
        pObjectCache.getDefaultInstance().put(this.getClass(), m_resource_cache);
        if (m_listener_prop_cache_max_size == null) {
            m_listener_prop_cache_max_size = new pAbstractPropertyChangeListener() {
                private static final long serialVersionUID = -496547584719151297L;

                @Override
                public void propertyChange(PropertyChangeEvent p_event) {
                    // Sizes are bounded to 0..Integer.MAX_VALUE, with 32 as the default.
                    m_resource_cache.setMaxSize(getConfigHandler().getInteger(PROP_CACHE_MAX_SIZE));
                }   // method propertyChange
            };
            m_listener_prop_cache_max_size.register(getConfigHandler(), PROP_CACHE_MAX_SIZE.getName());
            addDisposable(m_listener_prop_cache_max_size);
        }   // if
        // Applies the current configured size at once rather than waiting for a change. The
        // listener ignores its event argument, so null is acceptable.
        m_listener_prop_cache_max_size.propertyChange(null);
        if (m_listener_prop_cache_max_age == null) {
            m_listener_prop_cache_max_age = new pAbstractPropertyChangeListener() {
                private static final long serialVersionUID = -2039666482295519079L;

                @Override
                public void propertyChange(PropertyChangeEvent p_event) {
                    m_resource_cache.setMaxAge(getConfigHandler().getLong(PROP_CACHE_MAX_AGE));
                }   // method propertyChange
            };
            m_listener_prop_cache_max_age.register(getConfigHandler(), PROP_CACHE_MAX_AGE.getName());
            addDisposable(m_listener_prop_cache_max_age);
        }   // if
        // Applies the current configured age at once; a value of 0 means unlimited age.
        m_listener_prop_cache_max_age.propertyChange(null);
    }   // method addResource


    /**
     * Returns registered resources.
     *
     * @return  array of registered resources.
     */

    public Object[] getResources() {
        return m_data_resources.getResources();
    }   // method getResources


    /**
     * Compares plug-ins by product name (in reverse order).
     *
     * @param   p_o the plug-in to be compared.
     * @return  result of comparing the product name of the specified plug-in to the product name of this plug-in.
     */

    @Override
    public int compareTo(pPlugin p_o) {
        // The arguments are swapped, so the order is reversed. For example, a plugin named "A"
        // compared with one named "B" gives "B".compareTo("A") > 0, so "A" sorts after "B". Both
        // product names must be non-null.
        return p_o.getProductName().compareTo(this.getProductName());
    }   // method compareTo


    /**
     * Returns a JSON string representing this object.
     *
     * @return  JSON string representing this object.
     */

    @Override
    public String toJSONString() {
        pJSONObjectBuilder result = new pJSONObjectBuilder();
        this.append(result);
        return result.toJSONString();
    }   // method toJSONString


    /**
     * Appends JSON string representing this object to the specified JSON object builder.
     *
     * @param   p_builder   JSON object builder to append to.
     */

    @Override
    public void append(pJSONObjectBuilder p_builder) {
        // The members are written in a fixed order. The started, canStart and canStop members go
        // through the overridable methods, not the field.
        p_builder.addMember("product", this.getProductName());   // NON-NLS
        p_builder.addMember("version", this.getVersion());   // NON-NLS
        p_builder.addMember("started", this.isStarted());   // NON-NLS
        p_builder.addMember("canStart", this.canStart());   // NON-NLS
        p_builder.addMember("canStop", this.canStop());   // NON-NLS
    }   // method append


}   // class pBasePlugin
