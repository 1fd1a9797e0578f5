/*
 * Base object that ties an ID-bearing config host to its component, custom and user properties, a
 * lazily built event handler that records errors and warnings, a name-keyed value map and an
 * optional manager view. The constructor installs properties in order and then copies PROP_ENABLED
 * into the enabled flag through a config listener, which keeps the flag in step afterwards. Each
 * property setter fires a property change, runs the matching apply hook (every apply hook ends in
 * applyAnyProperties) and swaps the runtime list shown in the manager view. dispose tears these
 * pieces down in reverse and takes the object out of the static cache.
 */
package tv.selridor.ptools.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigData;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigHost;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.pHasComponentProperties;
import tv.selridor.ptools.config.pHasConfigHandler;
import tv.selridor.ptools.config.pHasCustomProperties;
import tv.selridor.ptools.config.pHasUserProperties;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.event.pDefaultEventHandler;
import tv.selridor.ptools.event.pErrorEventHandler;
import tv.selridor.ptools.event.pEventHandler;
import tv.selridor.ptools.event.pHasErrorEventHandler;
import tv.selridor.ptools.event.pHasEventHandler;
import tv.selridor.ptools.event.pHasWarningEventHandler;
import tv.selridor.ptools.event.pWarningEventHandler;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pErrorString;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pCanEnable;
import tv.selridor.ptools.util.pDefaultManagerView;
import tv.selridor.ptools.util.pHasExceptions;
import tv.selridor.ptools.util.pHasManagerView;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pManagerView;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pProperties;

/**
 * Complex object that supports components or user properties,
 * last error/warning exception, and associated value keyed
 * by name.
 * <p>
 * <b>Config Data:</b><br>
 * {@link #PROP_ENABLED object.(${ID}).enabled}
 * {@link #PROP_NAME object.(${ID}).name}
 * {@link #PROP_CACHE_PUT_ENABLED} <br>
 * <p>
 * <b>Managed:</b><br>
 * <code>
 *   {@link #LISTID_CONFIG_PROPERTIES listid.config.properties}
 *   {@link #LISTID_EVENTS listid.events}
 * </code>
 * @see #PROP_MANAGEMENT_ENABLED
 * @see #createManagerView()
 * @see #getManagerView()
 *
 */
public class pComplexObject extends pConfigHost
    implements
    pHasComponentProperties, pHasCustomProperties, pHasUserProperties, pHasExceptions,
    pHasName, pHasConfigHandler, pObject.pCanDisposeOthers, pCanEnable, pHasEventHandler,
    pHasErrorEventHandler, pHasWarningEventHandler,
    pHasManagerView, pHasValues
    {
    public static final String TRACE_PREFIX = "Object";

    public static final pConfigBooleanProperty PROP_ENABLED
        = new pConfigBooleanProperty("object.(${ID}).enabled", true, true, true, true, true);
    public static final pConfigProperty PROP_NAME
        = new pConfigProperty("object.(${ID}).name", (String)null, true, false, false, false);
    /**
     * If false, object cannot be managed. If true, the object MAY be managed depending on the
     * management code that determines management capabilities
     */
    public static final pConfigBooleanProperty PROP_MANAGEMENT_ENABLED
        = new pConfigBooleanProperty("object.(${ID}).manage.enabled", true, true, true, true, true);
    /**
     * If true, the object is added to the cache when constructed.
     * @see #addToCache(pComplexObject)
     */
    public static final pConfigBooleanProperty PROP_CACHE_PUT_ENABLED
        = new pConfigBooleanProperty("object.(${ID}).cache.put.enabled", false, true, true, true, true);

    /**
     * Used as the ID of the class-properties list built in createDefaultLists_ConfigProperties;
     * LISTID_EVENTS below is the list name under which createManagerView publishes the event
     * handler.
     */
    public static final String LISTID_CONFIG_PROPERTIES = "listid.config.properties";
    public static final String LISTID_EVENTS = "listid.events";

    /**
     * Static initializers run in textual order, so this block assigns m_cache_data and the three
     * final flag indexes before any instance exists; giving the m_cache_data declaration below an
     * initializer would overwrite the cache registered here.
     */
    static
        {
        pObjectCache.getDefaultInstance().put(pComplexObject.class, m_cache_data = new pObjectCache("0", "Framework Objects"));
        // reserveInternalFlagIndex is inherited; the indexes are taken once when the class loads
        // and every instance uses the same three.
        FLAGS_PROPERTIES_CUSTOM_SET_INTERNALLY_INDEX = reserveInternalFlagIndex();
        FLAG_LOADING_INDEX = reserveInternalFlagIndex();
        FLAGS_ENABLED_INDEX = reserveInternalFlagIndex();
        }

    /**
     * Cache, uses "0" id.
     */
    private static pObjectCache m_cache_data;

    /**
     * data config data object
     */
    private pConfigData m_data_config = new pConfigData(this);

    /**
     * Created lazily as an empty pProperties by getCustomProperties; the internally-set flag
     * records whether this object must close it.
     */
    private pProperties m_properties_custom;
    private static final int FLAGS_PROPERTIES_CUSTOM_SET_INTERNALLY_INDEX;
    /**
     * Falls back to pProperties.DEFAULT in getComponentProperties when still null.
     */
    private pProperties m_properties_component;
    /**
     * Computed during field initialization, after super(p_id) returns, and used by the constructor
     * when no component properties are passed.
     */
    private pProperties m_properties_component_default = pConfigUtil.getDefaultComponentProperties(this);

    /**
     * Config handler
     */
    private pConfigHandler m_handler_config = new pConfigHandler(this);
    /**
     * Guards only the lazy creation in getEventHandler; the synchronized exception methods lock on
     * this instead.
     */
    private Object m_data_event_handler_lock = new Object();
    private pDefaultEventHandler m_data_event_handler;

    /**
     * Index of flag that indicates this object is loading
     */
    private static final int FLAG_LOADING_INDEX;

    private Object m_lock_values = new Object();
    /**
     * Stays null until the first non-null putValue, so getValue must handle a missing map.
     */
    private Hashtable<CharSequence, Object> m_values;

    private String m_name;
    private Object m_status;
    /**
     * Objects that dispose() also disposes; filled through addDisposable.
     */
    private ArrayList<pObject.pCanDispose> m_data_disposables;
    private pDefaultManagerView m_data_manager_view;
    /**
     * Built once by createDefaultLists_ConfigProperties and its disposable entries are disposed in
     * dispose().
     */
    private pConfigHandler.pList_ConfigHandlerProperty_Value m_data_list_config;

    /**
     * Index of flag that indicates if object is enabled
     */
    private static final int FLAGS_ENABLED_INDEX;
    /**
     * Ignores its event and rereads PROP_ENABLED, so it can be called directly with null to sync
     * the flag.
     */
    private PropertyChangeListener m_listener_enabled = new PropertyChangeListener()
        {
        public void propertyChange(PropertyChangeEvent evt)
            {
            setEnabled(getConfigHandler().getBoolean(PROP_ENABLED));
            }
        };

    public pComplexObject()
        {
        this(null, null);
        }
    public pComplexObject(String p_id)
        {
        this(p_id, null);
        }
    /**
     * Constructor
     * @param p_id data object id
     * @param p_name object name
     */
    public pComplexObject(String p_id, String p_name)
        {
        this(p_id, p_name, null, null);
        }

    /**
     * Constructor
     * @param p_id data object id
     * @param p_name object name
     * @param p_comp_properties
     * @param p_user_properties
     */
    public pComplexObject(String p_id, String p_name, pProperties p_comp_properties, pProperties p_user_properties)
        {
        // By the time the body below runs, the field initializers have created the config data,
        // config handler and listener, which the calls below rely on.
        super(p_id);

        if (pString.isValid(p_name))
            {
            setName(p_name);
            }
        // Component properties are always set, either the caller's or the defaults, so
        // applyComponentProperties and its init.value copying run during construction.
        if (p_comp_properties != null)
            {
            setComponentProperties(p_comp_properties);
            }
        else
            {
            setComponentProperties(getDefaultComponentProperties());
            }
        if (p_user_properties != null)
            {
            setUserProperties(p_user_properties);
            }

        // Registering first and then calling the listener by hand sets the enabled flag now and
        // keeps it updated on later config changes.
        getConfigHandler().addPropertyChangeListener(PROP_ENABLED, m_listener_enabled);
        m_listener_enabled.propertyChange(null);

        // Cache registration is read after the properties above are installed, so component or
        // user properties can switch it on.
        if (getConfigHandler().getBoolean(PROP_CACHE_PUT_ENABLED))
            {
            addToCache(this);
            }
        }

    public void setEnabled(boolean p_set)
        {
        // Reading the old state first lets the change event fire only on a real change, for
        // example true to false, and not when setEnabled(true) is called while already enabled.
        boolean i_old = isEnabled();
        setInternalFlag(FLAGS_ENABLED_INDEX, p_set);

        if (i_old != p_set)
            {
            firePropertyChange("enabled", i_old, p_set);
            }
        }
    public boolean isEnabled()
        {
        return getInternalFlag(FLAGS_ENABLED_INDEX);
        }

    /**
     * True if object is loading
     * @return True if object is loading
     */
    public boolean isLoading()
        {
        return getInternalFlag(FLAG_LOADING_INDEX);
        }

    public void setLoading(boolean p_set)
        {
        setInternalFlag(FLAG_LOADING_INDEX, p_set);
        }

    /**
     * @see tv.selridor.ptools.config.pHasConfigHandler#getConfigHandler()
     */
    public pConfigHandler getConfigHandler()
        {
        return m_handler_config;
        }

    public void readConfigHandler()
        {
        }


    /**
     * @see tv.selridor.ptools.config.pHasUserProperties#getUserProperties()
     */
    public pProperties getUserProperties()
        {
        return m_data_config.getUserProperties();
        }

    /**
     * @see tv.selridor.ptools.config.pHasUserProperties#setUserProperties(pProperties)
     */
    public void setUserProperties(pProperties p_properties)
        {
        // Swaps the runtime list under "properties.user" only when the instance changes, so
        // setting the same properties again leaves the manager view alone; unlike the other
        // setters it fires no property change.
        pProperties i_properties_old = getUserProperties();

        m_data_config.setUserProperties(p_properties, false);

        if (i_properties_old != p_properties)
            {
            pDefaultManagerView.removeRuntimeList(getManagerView(), "properties.user", i_properties_old);
            pDefaultManagerView.addRuntimeList(getManagerView(), "properties.user", p_properties);
            }
        }

    /**
     * Sets the user properties for the given class.
     * @see pComplexObject#defaultUserProperties(Class)
     * @param p_class
     */
    public void setUserProperties(Class<?> p_class)
        {
        m_data_config.setUserProperties(p_class);
        }

    @Override
    protected void applyUserProperties()
        {
        applyAnyProperties();
        }

    /**
     * Get the Custom Properties.
     * @return The Custom Properties
     */
    public pProperties getCustomProperties()
        {
        // Lazy creation means this never returns null, even before any custom properties were set.
        if (m_properties_custom == null)
            {
            m_properties_custom = new pProperties();
            }

        return m_properties_custom;
        }

    /**
     * Set the Custom Properties.
     * @param p_properties the new Custom Properties.
     */
    public void setCustomProperties(pProperties p_properties)
        {
        setCustomProperties(p_properties, false);
        }

    /**
     * Sets the custom properties and assigns internal flag indicating set internally. If the old
     * properties were set internally, they are closed when new properties are set. Properties that
     * were not set internally are never closed here.
     *
     * @param p_properties custom properties
     * @param p_internally true if internal
     */
    public void setCustomProperties(pProperties p_properties, boolean p_internally)
        {
        // Null is rejected because the getters and apply hooks expect a usable properties object.
        if (p_properties == null)
            throw (new IllegalArgumentException("Custom properties cannot be null"));

        pProperties i_properties_old = m_properties_custom;

        // The old properties are closed only when this object opened them itself and they are
        // being replaced; for example, file properties set with p_internally true and then
        // replaced by another object are closed, while ones passed in by a caller stay open.
        if (getInternalFlag(FLAGS_PROPERTIES_CUSTOM_SET_INTERNALLY_INDEX) && i_properties_old != p_properties)
            {
            if (i_properties_old instanceof pFilePersistentProperties)
                {
                pFilePersistentProperties.close((pFilePersistentProperties)i_properties_old, this);
                }
            }

        m_properties_custom = p_properties;
        // The flag always follows the latest call, so whoever set the current properties decides
        // whether dispose() closes them.
        setInternalFlag(FLAGS_PROPERTIES_CUSTOM_SET_INTERNALLY_INDEX, p_internally);

        if (i_properties_old != p_properties)
            {
            // getCustomProperties returns the just-stored non-null value here, so no lazy empty
            // set is created.
            firePropertyChange("properties.custom", i_properties_old, getCustomProperties());
            applyCustomProperties();

            pDefaultManagerView.removeRuntimeList(getManagerView(), "properties.custom", i_properties_old);
            pDefaultManagerView.addRuntimeList(getManagerView(), "properties.custom", p_properties);
            }
        }

    /**
     * Applies the custom properties
     */
    protected void applyCustomProperties()
        {
        applyAnyProperties();
        }

    /**
     * Get the Component Properties.
     * @return The Component Properties
     */
    public pProperties getComponentProperties()
        {
        // Never returns null; before any set it yields the shared DEFAULT instance, which is then
        // also the old value reported by the first setComponentProperties.
        if (m_properties_component == null)
            {
            m_properties_component = pProperties.DEFAULT;
            }

        return m_properties_component;
        }
    /**
     * Gets the default component properties
     * @return Properties
     */
    public pProperties getDefaultComponentProperties()
        {
        return m_properties_component_default;
        }

    /**
     * Set the Component Properties.
     * @param p_properties the new Component Properties.
     */
    public void setComponentProperties(pProperties p_properties)
        {
        if (p_properties == null)
            {
            throw (new IllegalArgumentException("Component properties cannot be null"));
            }

        // The field is written before the change event so listeners calling getComponentProperties
        // see the new set.
        pProperties i_properties_old = getComponentProperties();
        m_properties_component = p_properties;

        if (i_properties_old != p_properties)
            {
            firePropertyChange("properties.component", i_properties_old, getComponentProperties());

            applyComponentProperties();
            pDefaultManagerView.removeRuntimeList(getManagerView(), "properties.component", i_properties_old);
            pDefaultManagerView.addRuntimeList(getManagerView(), "properties.component", p_properties);
            }
        }

    /**
     * Applies the component properties
     */
    protected void applyComponentProperties()
        {
        applyAnyProperties();

        String i_name;
        // Reads the field just stored by setComponentProperties; each key with the init.value.
        // prefix is copied into the value map with the prefix cut off, e.g. init.value.color=red
        // becomes putValue("color", "red"), and a null property value removes that key.
        pProperties i_props = m_properties_component;

        for (Enumeration<?> e = i_props.propertyNames(); e.hasMoreElements();)
            {
            i_name = e.nextElement().toString();
            if (i_name.startsWith("init.value."))
                {
                putValue(i_name.substring("init.value.".length()), i_props.getProperty(i_name));
                }
            }
        }

    /**
     * Hook called whenever user, custom or component properties are applied
     */
    protected void applyAnyProperties()
        {
        }

    /**
     * Indicates that this object has exceptions
     * @return True if this object has exceptions
     */
    public synchronized boolean hasExceptions()
        {
        // getErrorEventHandler creates the event handler if absent, so this call can allocate it,
        // while getExceptions and clearExceptions check for null first and avoid creating one.
        return (getErrorEventHandler().hasExceptions());
        }

    /**
     * Get the exceptions that were logged
     * @return the exceptions
     */
    public synchronized Throwable[] getExceptions()
        {
        // Returns the shared empty array rather than creating a handler only to read it.
        if (m_data_event_handler == null)
            {
            return pHasExceptions.THROWABLE_EMPTY_ARRAY;
            }

        return (getErrorEventHandler().getExceptions());
        }

    public void addException(Throwable p_ex)
        {
        if (p_ex == null)
            {
            return;
            }

        getErrorEventHandler().addError(p_ex, null, null);
        }

    /**
     * Add the given error to the exceptions list. Each Throwable within the error is added to the list
     *
     * @param p_ex error to add
     */
    public void addException(pErrorString p_ex)
        {
        if (p_ex == null)
            {
            return;
            }

        boolean i_added = false;

        // Each nested throwable is recorded separately; when the error carries none, its text is
        // wrapped in a plain Exception so the error is still recorded once.
        Throwable[] exceptions = p_ex.getExceptions();
        for (Throwable i_ex : exceptions)
            {
            addException(i_ex);
            i_added = true;
            }

        if (!i_added)
            {
            addException(new Exception(p_ex.toString()));
            }
        }

    public synchronized void clearExceptions()
        {
        if (m_data_event_handler == null)
            {
            return;
            }

        getErrorEventHandler().clear();
        }

    /**
     * Gets the value stored for the given key.
     *
     * @return value for the key, or null if none
     */
    public Object getValue(CharSequence p_key)
        {
        synchronized (m_lock_values)
            {
            // Map keys are the String keys given to putValue, so a lookup matches only by String
            // equality; a StringBuilder with the same characters finds nothing.
            return (m_values != null ? m_values.get(p_key) : null);
            }
        }

    public void putValue(String p_key, Object p_value)
        {
        synchronized (m_lock_values)
            {
            // Hashtable rejects null values, so null is treated as a request to delete the key,
            // and an absent map means there is nothing to remove.
            if (p_value == null)
                {
                if (m_values != null)
                    {
                    m_values.remove(p_key);
                    }
                return;
                }
            // The map is created only when a first real value arrives.
            if (m_values == null)
                {
                m_values = new Hashtable<CharSequence, Object>();
                }
            m_values.put(p_key, p_value);
            }
        }


    public String getName()
        {
        return (m_name);
        }

    public void setName(String p_name)
        {
        String i_old_name = m_name;

        m_name = p_name;
        firePropertyChange("name", i_old_name, m_name);
        }

    protected void setStatus(String p_trace_prefix, Object p_status)
        {
        // Tracing is skipped for null status, but the field is still cleared and the change event
        // still fires.
        if (p_status != null && pStaticTraceImpl.isInfoEnabled())
            {
            pStaticTraceImpl.info(p_trace_prefix, "Status: ", p_status.toString());
            }
        Object i_old = m_status;
        m_status = p_status;
        firePropertyChange("notify.status", i_old, m_status);
        }

    public void dispose()
        {
        // The enabled listener is removed before the handler is disposed and dropped; afterwards
        // getConfigHandler returns null, so methods that read config, such as clearCache or the
        // manager view's canManage, must not be called after dispose.
        if (m_handler_config != null)
            {
            if (m_listener_enabled != null)
                {
                m_handler_config.removePropertyChangeListener(PROP_ENABLED, m_listener_enabled);
                }
            m_listener_enabled = null;
            m_handler_config.dispose();
            }
        m_handler_config = null;
        // Detaches the config data from this host.
        m_data_config.setHost(null);


        // Registered disposables are disposed in the order they were added, then forgotten.
        if (m_data_disposables != null)
            {
            for (pObject.pCanDispose i_dispose : m_data_disposables)
                {
                i_dispose.dispose();
                }
            m_data_disposables.clear();
            }

        // Entries in the class-properties list that can be disposed are disposed before the list
        // is emptied and dropped from the manager view.
        if (m_data_list_config != null)
            {
            for (Object i_value : m_data_list_config.getObjectList())
                {
                if (i_value instanceof pObject.pCanDispose)
                    {
                    ((pObject.pCanDispose)i_value).dispose();
                    }
                }
            m_data_list_config.clear();
            }
        pDefaultManagerView.removeRuntimeList(getManagerView(), m_data_list_config); m_data_list_config = null;

        // Only custom properties this object opened itself are closed, matching the rule in
        // setCustomProperties; the flag is cleared so they are not closed twice.
        if (getInternalFlag(FLAGS_PROPERTIES_CUSTOM_SET_INTERNALLY_INDEX) && m_properties_custom instanceof pFilePersistentProperties)
            {
            pFilePersistentProperties.close((pFilePersistentProperties)m_properties_custom, this);
            setInternalFlag(FLAGS_PROPERTIES_CUSTOM_SET_INTERNALLY_INDEX, false);
            }

        // Taken out of the static cache whether or not PROP_CACHE_PUT_ENABLED put it there.
        removeFromCache(this);

        super.dispose();
        }

    public void addDisposable(pObject.pCanDispose p_object)
        {
        if (p_object == null)
            {
            return;
            }
        // Null objects are ignored and the list is created on first use.
        if (m_data_disposables == null)
            {
            m_data_disposables = new ArrayList<pObject.pCanDispose>();
            }
        // contains uses equals, so adding the same object twice registers it once and dispose()
        // disposes it once.
        if (!m_data_disposables.contains(p_object))
            {
            m_data_disposables.add(p_object);
            }
        }

    /**
     * @see tv.selridor.ptools.event.pHasEventHandler#getEventHandler()
     */
    public pEventHandler getEventHandler()
        {
        // Creates the handler at most once under its own lock, so concurrent first callers share
        // one instance.
        synchronized (m_data_event_handler_lock)
            {
            if (m_data_event_handler == null)
                {
                m_data_event_handler = new pDefaultEventHandler();
                }
            return m_data_event_handler;
            }
        }

    /**
     * @see tv.selridor.ptools.event.pHasErrorEventHandler#getErrorEventHandler()
     */
    public pErrorEventHandler getErrorEventHandler()
        {
        // The error and warning handlers are the same default event handler object, cast to each
        // interface.
        return (pDefaultEventHandler)getEventHandler();
        }

    /**
     * @see tv.selridor.ptools.event.pHasWarningEventHandler#getWarningEventHandler()
     */
    public pWarningEventHandler getWarningEventHandler()
        {
        return (pDefaultEventHandler)getEventHandler();
        }

    private void createDefaultLists_ConfigProperties()
        {
        if (m_data_list_config != null)
            {
            return;
            }
        m_data_list_config = new pConfigHandler.pList_ConfigHandlerProperty_Value(LISTID_CONFIG_PROPERTIES, "Class Properties");

        // Walks from the runtime class up through every superclass, so property constants declared
        // by subclasses and by this class are all listed.
        for (Class<?> i_class = getClass(); i_class != null; i_class = i_class.getSuperclass())
            {
            for (Field i_field : i_class.getDeclaredFields())
                {
                // Only fields whose declared type is a config handler property are considered;
                // their values are read from the class, not from this instance.
                if (pConfigHandler.pConfigHandlerProperty.class.isAssignableFrom(i_field.getType()))
                    {
                    try
                        {
                        // get(null) reads a static field; a non-static or inaccessible field
                        // throws, and the catch below traces and skips it so one bad field does
                        // not stop the list.
                        m_data_list_config.addElement(new pConfigHandler.pConfigHandlerProperty_Value(i_field.getName(), (pConfigHandler.pConfigHandlerProperty)i_field.get(null), this));
                        }
                    catch (Throwable ex)
                        {
                        if (pStaticTraceImpl.isErrorEnabled())
                            {
                            pStaticTraceImpl.error(TRACE_PREFIX, "Failed to get property definition: ", i_class.getName(), ".", i_field.getName(), ex);
                            }
                        }
                    }
                }
            }

        pDefaultManagerView.addRuntimeList(getManagerView(), m_data_list_config);
        }

    /**
     * @see tv.selridor.ptools.util.pHasManagerView#createManagerView()
     */
    public boolean createManagerView()
        {
        // The view is built only on the first call, which returns true; later calls return false
        // and leave the existing view unchanged.
        if (m_data_manager_view == null)
            {
            m_data_manager_view = new pDefaultManagerView()
                {
                // PROP_MANAGEMENT_ENABLED is read on every call, so changing that config value
                // takes effect without rebuilding the view.
                public boolean canManage()
                    {
                    return (getConfigHandler().getBoolean(PROP_MANAGEMENT_ENABLED));
                    }
                };

            // The view field is already assigned here, so the helper's addRuntimeList call reaches
            // the new view.
            createDefaultLists_ConfigProperties();

            pDefaultManagerView.addRuntimeList(getManagerView(), LISTID_EVENTS, getEventHandler());
            return (true);
            }

        return (false);
        }

    /**
     * @see tv.selridor.ptools.util.pHasManagerView#getManagerView()
     */
    public pManagerView getManagerView()
        {
        return m_data_manager_view;
        }

    /**
     * String name, if valid, otherwise the inherited string
     */
    @Override
    public String toString()
        {
        // Falls back to the inherited string when the name is null or pString.isValid rejects it.
        if (pString.isValid(getName()))
            {
            return (getName());
            }

        return (super.toString());
        }

    /**
     * Clear the cache.
     */
    public void clearCache()
        {
        // Clears the cached data of both the config data object and the config handler.
        m_data_config.clearCache();
        getConfigHandler().clearCache();
        }

    /**
     * Get the default user properties for the given class.
     * @param p_class The calss
     * @return The user properties to use
     */
    public static pProperties defaultUserProperties(Class<?> p_class)
        {
        return (defaultUserProperties(p_class, null));
        }

    /**
     * Get the default user properties for the given class.
     * @param p_class The calss
     * @return The user properties to use
     */
    public static pProperties defaultUserProperties(Class<?> p_class, String p_append)
        {
        // The file name is the fully qualified class name plus the optional suffix and .cfg, e.g.
        // tv.selridor.ptools.data.pComplexObject with suffix _x gives
        // tv.selridor.ptools.data.pComplexObject_x.cfg.
        return pFilePersistentProperties.open(p_class.getName() + (p_append != null ? p_append : "") + ".cfg");
        }

    /**
     * Adds an object to the global cache.
     *
     * @param p_object data object to add
     */
    public static void addToCache(pComplexObject p_object)
        {
        // The object is both key and value, so adding it again keeps a single entry.
        m_cache_data.put(p_object, p_object);
        }

    public static void removeFromCache(pComplexObject p_object)
        {
        m_cache_data.remove(p_object);
        }
    }
