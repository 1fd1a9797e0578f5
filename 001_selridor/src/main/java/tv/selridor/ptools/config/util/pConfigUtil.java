package tv.selridor.ptools.config.util;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pLoadProperties;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pProperties;

/**
 * Facilities that can be used to configure framework components.
 */
public class pConfigUtil {
	/* The constant defining the prefix used for writing trace messages. */
    public static final String TRACE_PREFIX = "Config";

    /* The constant defining the property to be used when getting temporary folder's name. */
    public static final pConfigProperty PROP_FOLDER_TEMP = new pConfigProperty("framework.(${ID}).folder.temp", 
		pString.selectValid(System.getenv("PFWRK_TEMP_HOME"), System.getProperty("java.io.tmpdir") + "/pFramework/" + System.getProperty("user.name")));

    /* The constant defining the property to be used when getting properties folder's name. */
    public static final pConfigProperty PROP_FOLDER_CONF = new pConfigProperty("framework.(${ID}).folder.config", 
		pString.selectValid(System.getenv("PFWRK_CONFIG_HOME"), pString.appendIsValid(System.getenv(isWindows() ? "LOCALAPPDATA" : "XDG_CONFIG_HOME"), "/pFramework"), System.getProperty("user.home") + "/.pFramework"));

    /* The constant defining the property that can be used when getting properties of the framework, a component or a module - local properties. */
    public static final pConfigProperty PROP_FOLDER_LOCAL = new pConfigProperty("framework.(${ID}).folder.local", 
		pString.selectValid(System.getenv("PFWRK_LOCAL_HOME"), System.getProperty("user.home", ".") + "/pFramework/" + System.getProperty("user.name") + "/local"));

    /** 
     * The temporary folder for Java programs, resolved from {@link #PROP_FOLDER_TEMP}.
     */
    private static final File m_file_folder_temp = new File(PROP_FOLDER_TEMP.getValue(System.getProperties(), (pHasID) null));

    /** 
     * The configuration folder for Java programs, resolved from {@link #PROP_FOLDER_CONF}.
     */
    private static final File m_file_folder_conf = new File(PROP_FOLDER_CONF.getValue(System.getProperties(), (pHasID) null));
    /**
     * Resolved once at class load, so the absolute path depends on the working directory at that
     * moment; later changes to system properties or the working directory are not reflected.
     */
    private static final String m_file_folder_conf_path = m_file_folder_conf.getAbsolutePath();

    /**
     * Resolved from system properties when the class loads; PFWRK_LOCAL_HOME takes precedence over
     * the default under user.home.
     */
    private static final File m_file_folder_local = new File(PROP_FOLDER_LOCAL.getValue(System.getProperties(), (pHasID) null));
    private static final String m_file_folder_local_path = m_file_folder_local.getAbsolutePath();

    /** The working folder and name of the system user (system properties user.dir and user.name). */
    public static final String SYSTEM_USER_DIR = System.getProperty("user.dir");
    public static final String SYSTEM_USER_NAME = System.getProperty("user.name");
    /** The framework's folder: system property pfwrk.user.dir, else the working folder. */
    public static final String SYSTEM_FWRK_DIR = System.getProperty("pfwrk.user.dir", SYSTEM_USER_DIR);

    /**
     * The properties of a component (class), loaded from the class's .properties resource.
     */
    public static class pComponentProperties extends pProperties {
        private static final long serialVersionUID = 1L;

        public pComponentProperties() {
            super();
        }

        /** Takes the entries, ID, URL and file of the given properties. */
        public pComponentProperties(pProperties p_props) {
            super(p_props.getID());
            putAll(p_props);
            setURL(p_props.getURL());
            setFile(p_props.getFile());
        }
    }

    /** This instance is returned by getDefaultComponentProperties() if there are no properties registered for a component or any one of its ancestors. */
    private static final pComponentProperties DEFAULT_COMPONENT = new pComponentProperties();
    static {
        // Shared fallback instance; the name marks that no class in the hierarchy had its own
        // properties.
        DEFAULT_COMPONENT.setName("Component Properties (default)");
    }

    /**
     * Created lazily by getDefaultComponentPropertiesImpl while holding the write lock.
     */
    private static pObjectCache m_cache_properties_component; /* Caches properties of components. */
    /**
     * Only the write lock is used, because any lookup may add entries to the cache.
     */
    private static ReentrantReadWriteLock m_lock_properties_component = new ReentrantReadWriteLock(); /* Protects access to the cache. */
    
    private pConfigUtil() {
        // prevents instantiation.
    }
    
    /**
     * Gets the temporary folder for Java programs, according to the current platform and user name.
     * @return The temporary folder for Java programs.
     * @see #PROP_FOLDER_TEMP
     */
    public static File getTempFolder() {
        // The same File instance is returned on every call.
        return m_file_folder_temp;
    }
    
    /**
     * Returns the configuration folder for the current user.
     * @return The configuration folder for the current user.
     * @see #PROP_FOLDER_CONF
     */
    public static File getConfFolder() {
        return m_file_folder_conf;
    }
    
    /**
     * Returns the absolute path of configuration home folder for the current user.
     * @return The absolute path of configuration home folder for the current user.
     * @see #PROP_FOLDER_CONF
     */
    public static String getConfFolderPath() {
        return m_file_folder_conf_path;
    }
    
    /**
     * Returns the local folder for the current user.
     * @return The local folder for the current user.
     * @see #PROP_FOLDER_LOCAL
     */
    public static File getLocalFolder() {
        return m_file_folder_local;
    }
    
    /**
     * Returns the absolute path of local folder for the current user.
     * @return The absolute path of local folder for the current user.
     * @see #PROP_FOLDER_LOCAL
     */
    public static String getLocalFolderPath() {
        return m_file_folder_local_path;
    }
    
    /**
     * Resolves a class's properties and caches the result under every class visited. For example,
     * if B extends A and only A has properties, a lookup of B caches A's instance under both A and
     * B, so later lookups return the same object.
     */
    private static pComponentProperties getDefaultComponentPropertiesImpl(Class<?> class_) {
    	// The write lock is reentrant, so the recursive call for the superclass reacquires it
    	// without deadlocking.
    	m_lock_properties_component.writeLock().lock();
    	try {
	        if (m_cache_properties_component == null) {
	            m_cache_properties_component = new pObjectCache("cache." + pConfigUtil.class.getName(), "Component Property Cache");
	            // Registers the cache with the default cache under pConfigUtil.class, once per
	            // class load.
	            pObjectCache.getDefaultInstance().put(pConfigUtil.class, m_cache_properties_component);
	        }
	
	        pComponentProperties result = (pComponentProperties) m_cache_properties_component.get(class_);
	        pProperties i_loaded;
	        if (result != null)
	            return result;
	
	        // The name is set after the put, but it applies to the cached instance because it is
	        // the same object.
	        if ((i_loaded = pLoadProperties.loadProperties(class_)) != null) {
	            m_cache_properties_component.put(class_, result = new pComponentProperties(i_loaded));
	            result.setName("Component Properties (" + class_ + ')');
	        }
	        else {
	            // Object, interfaces and primitive types have no superclass, so the chain ends
	            // with DEFAULT_COMPONENT.
	            if (class_.getSuperclass() != null)
	                m_cache_properties_component.put(class_, result = getDefaultComponentPropertiesImpl(class_.getSuperclass()));
	            else
	                m_cache_properties_component.put(class_, result = DEFAULT_COMPONENT);
	        }
	        
	        return result;
    	}
    	finally {
    		m_lock_properties_component.writeLock().unlock();
    	}
    }

    /**
     * Returns the <i>default</i> component properties for the given object. 
     * If the object is a <i>Class</i> instance, it is used to locate the component properties. Otherwise,
     * the object's class will be used to locate the component properties.
     * @param object Any instance (<i>Class</i> or <i>Object</i>) whose associated properties must be returned.
     * @return The default component properties for the given object.
     */
    public static pComponentProperties getDefaultComponentProperties(Object object) {
        // Passing Foo.class or an instance of Foo yields the same properties. A null object throws
        // NullPointerException.
        return getDefaultComponentPropertiesImpl(object instanceof Class<?> ? (Class<?>) object : object.getClass());
    }
    
    /**
     * Returns the <i>default</i> user properties for the given class. 
     * If a user properties has not been opened for the given class, a new instance is registered,
     * opened and returned.
     * @param class_ Class to be used for locating user properties.
     * @param locker Locker passed on when opening the properties.
     * @return default user properties for the given class. 
     */
    public static pProperties getDefaultUserProperties(Class<?> class_, Object locker) {
        pFilePersistentProperties result = pFilePersistentProperties.open(class_, locker);
        // The name is rewritten on every call, even when the properties were already open.
        result.setName("User Properties (" + result.getFile().getAbsolutePath() + ")");
        return result;
    }

    /**
     * Returns the <i>default</i> user properties for the given object. 
     * If a user properties has not been opened for the given object, a new instance is registered,
     * opened and returned.
     * @param object Can be a <i>String</i> instance or any other instance whose associated properties must be returned.
     * @param locker Locker passed on when opening the properties.
     * @return default user properties for the given object.
     * @see #getDefaultUserProperties(Class, Object)
     */
    public static pProperties getDefaultUserProperties(Object object, Object locker) {
        pFilePersistentProperties result = null;
        // A String is used directly as the properties name.
        if (object instanceof String)
            result = pFilePersistentProperties.open((String) object, locker);
        else {
            try {
                // getDeclaredField sees only fields declared by the object's own class, not
                // inherited ones. A field that cannot be read raises an exception, which is logged
                // before falling back to the class.
                Field ref_field = object.getClass().getDeclaredField("USER_PROPERTIES_NAME");
                // A field of any other type falls through to the class-based lookup.
                if (ref_field.getType().equals(String.class)) {
                    result = pFilePersistentProperties.open((String) ref_field.get(object), locker);
                    result.setName("User Properties (" + result.getFile().getAbsolutePath() + ")");
                    return result;
                }
            }
            catch (NoSuchFieldException x) {
                // ignore.
            }
            catch (Exception x) {
                if (pStaticTraceImpl.isErrorEnabled())
                    pStaticTraceImpl.error(TRACE_PREFIX, "Failed to get default user properties", x);
            }

            // Fallback when the field is absent, not a String, or unreadable.
            result = pFilePersistentProperties.open(object.getClass(), locker);
        }
        
        result.setName("User Properties (" + result.getFile().getAbsolutePath() + ")");
        
        return result;
    }
    
    public static boolean isWindows() {
    	// Case-insensitive prefix match, so "Windows 10" matches. This runs during static
    	// initialisation of PROP_FOLDER_CONF, so it must not read static fields declared later.
    	return pString.startsWithIgnoreCase(System.getProperty("os.name"), "win");
    }
}
