package tv.selridor.ptools.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.selridor.ptools.data.pCanRegister;
import tv.selridor.ptools.data.pClassHashMap;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Static utility methods on {@link pObjectProvider provider objects}.
 */
public class pObjectProviders {

    /**
     * Std trace prefix.
     */
    public static final String TRACE_PREFIX = "ObjectUtil";
    /**
     * Default id ({@value}).
     */
    public static final String DEFAULT_ID = "default";

    /**
     * Default implementation of an Object Provider.
     * <p>Instead of implementing {@link pObjectProvider}, create a sub-class
     * of this class and implement {@link pDefaultObjectProvider#toObject(pMainObjectProvider, Object)}.
     * To alter the default behavior, override {@link pDefaultObjectProvider#register()} and/or
     * {@link pDefaultObjectProvider#unregister()}.</p>
     * @param <T> target type.
     */
    public static abstract class pDefaultObjectProvider<T> implements pObjectProvider<T>, pCanRegister {

        /**
         * The main provider is looked up by m_parent_id when registering, not held. It is created
         * on first use if missing.
         */
        private final String m_parent_id;
        private final Class<T> m_class;
        private boolean m_flag_registered = false;

        public pDefaultObjectProvider(Class<T> p_class) {
            this(pObjectProviders.DEFAULT_ID, p_class);
        }

        public pDefaultObjectProvider(String p_parent_id, Class<T> p_class) {
            m_parent_id = p_parent_id;
            m_class = p_class;
        }

        /**
         * The flag makes repeated calls add this provider only once. Synchronization keeps
         * register and unregister from interleaving on the same instance.
         */
        @Override
        public synchronized void register() {
            if (!m_flag_registered) {
                pObjectProviders.getDefaultInstance(m_parent_id).addObjectProvider(m_class, this);
                m_flag_registered = true;
            }
        }

        /**
         * Calling this on an unregistered instance does nothing.
         */
        @Override
        public synchronized void unregister() {
            if (m_flag_registered) {
                pObjectProviders.getDefaultInstance(m_parent_id).removeObjectProvider(m_class, this);
                m_flag_registered = false;
            }
        }

        public synchronized boolean isRegistered() {
            return m_flag_registered;
        }

        @Override
        public abstract Object toObject(pMainObjectProvider<Object> p_parent, T p_object);

    }
    
    /**
     * Default implementation of a Main Object Provider.
     * @see pDefaultObjectProvider for mapping providers.
     */
    public static class pDefaultMainObjectProvider extends pChangeSupportHost implements pMainObjectProvider<Object> {

        private final pClassHashMap<ArrayList<pObjectProvider<?>>> m_providers;
        /**
         * Set once a lookup has returned a provider list that callers iterate after releasing the
         * read lock. While it is set, writers replace a list with a changed clone instead of
         * editing it in place, so a list already handed out stays stable during iteration.
         */
        private boolean m_flag_read = false;
        private final pMainObjectProvider<Object> m_parent;
        private final ReentrantReadWriteLock m_data_lock = new ReentrantReadWriteLock();

        public pDefaultMainObjectProvider(String p_id, pMainObjectProvider<Object> p_parent) {
            super(p_id);
            m_providers = new pClassHashMap<ArrayList<pObjectProvider<?>>>();
            m_parent = p_parent;
        }

        @Override
        public void addObjectProvider(Class<?> p_class, pObjectProvider<?> p_provider) {
            if (p_class == null) {
                return;
            }
            if (p_provider == null) {
                return;
            }
            m_data_lock.writeLock().lock();
            try {
                ArrayList<pObjectProvider<?>> i_providers = m_providers.get(p_class, false);
                if (i_providers == null) {
                    // A brand-new list has not been handed to any reader yet, so it can be filled
                    // in place.
                    m_providers.put(p_class, i_providers = new ArrayList<pObjectProvider<?>>(1));
                    i_providers.add(p_provider);
                } else if (!i_providers.contains(p_provider)) {
                    // A reader may still be walking the current list, so the clone gets the new
                    // provider and is stored under the class. The old list is left unchanged.
                    if (m_flag_read) {
                        i_providers = (ArrayList<pObjectProvider<?>>) i_providers.clone();
                        m_providers.put(p_class, i_providers);
                    }
                    // Inserting at index 0 means the most recently added provider is tried first
                    // and can shadow earlier ones for the same class.
                    i_providers.add(0, p_provider);
                }
            } finally {
                m_data_lock.writeLock().unlock();
            }
        }

        @Override
        public void removeObjectProvider(Class<?> p_class, pObjectProvider<?> p_provider) {
            if (p_class == null) {
                return;
            }
            if (p_provider == null) {
                return;
            }
            m_data_lock.writeLock().lock();
            try {
                ArrayList<pObjectProvider<?>> i_providers = m_providers.get(p_class, false);
                if (i_providers == null) {
                    return;
                }
                if (i_providers.contains(p_provider)) {
                    // This follows the same copy-on-write rule as addObjectProvider. Removing from
                    // a list that a reader holds would shift its indices during iteration.
                    if (m_flag_read) {
                        i_providers = (ArrayList<pObjectProvider<?>>) i_providers.clone();
                        m_providers.put(p_class, i_providers);
                    }
                    i_providers.remove(p_provider);
                }
            } finally {
                m_data_lock.writeLock().unlock();
            }
        }

        /**
         * Any Throwable from a provider, Errors included, is logged and turned into null. A
         * failing provider therefore counts as "no result" and the next one is tried.
         */
        private Object toObject(pObjectProvider i_provider, Object p_object) {
            try {
                return i_provider.toObject(this, p_object);
            } catch (Throwable ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error(pObjectProviders.TRACE_PREFIX, "Failed to execute provider: ", i_provider.toString(), ex); //$NON-NLS-1$
                }
            }
            return null;
        }

        /**
         * This looks up the class's own providers first, then those of the interfaces it declares
         * directly, in declaration order. The first non-null result wins. The loop body always
         * returns on its first pass.
         */
        private Object toObject(Object p_object, Class<?> p_class) {
            Object i_object;
            ArrayList<pObjectProvider<?>> i_list = null;
            /* first main class and interfaces */
            int i_len;
            //noinspection LoopStatementThatDoesntLoop
            while (true) {
                /* main class */
                m_data_lock.readLock().lock();
                try {
                    i_list = m_providers.get(p_class, false);
                    if (i_list != null) {
                        m_flag_read = true;
                    }
                } finally {
                    m_data_lock.readLock().unlock();
                }
                if (i_list != null) {
                    int i;
                    for (i = 0, i_len = i_list.size(); i < i_len; i++) {
                        pObjectProvider i_iprovider = i_list.get(i);
                        if ((i_object = toObject(i_iprovider, p_object)) != null) {
                            return i_object;
                        }
                    }
                }
                // getInterfaces() returns only the directly declared interfaces. Super-interfaces
                // are reached only if some superclass declares them in turn.
                Class[] i_interfaces = p_class.getInterfaces();
                if (i_interfaces == null) {
                    return null;
                }
                for (Class<?> i_interface : i_interfaces) {
                    m_data_lock.readLock().lock();
                    try {
                        i_list = m_providers.get(i_interface, false);
                        if (i_list != null) {
                            m_flag_read = true;
                        }
                    } finally {
                        m_data_lock.readLock().unlock();
                    }
                    if (i_list != null) {
                        int i;
                        for (i = 0, i_len = i_list.size(); i < i_len; i++) {
                            pObjectProvider i_iprovider = i_list.get(i);
                            if ((i_object = toObject(i_iprovider, p_object)) != null) {
                                return i_object;
                            }
                        }
                    }
                }
                return null;
            }
        }

        /**
         * This walks up the superclass chain, checking each level's class and direct interfaces.
         * For an ArrayList that means ArrayList with List, RandomAccess, Cloneable and
         * Serializable, then AbstractList, AbstractCollection and Object. getSuperclass() returns
         * null after Object, and for an interface.
         */
        private Object toObjectImpl(Object p_object, Class<?> p_class) {
            Object i_result = toObject(p_object, p_class);
            if (i_result != null) {
                return i_result;
            }
            while (true) {
                /* parent class */
                p_class = p_class.getSuperclass();
                if (p_class == null) {
                    return null;
                } else {
                    i_result = toObject(p_object, p_class);
                    if (i_result != null) {
                        return i_result;
                    }
                }
            }
        }

        /**
         * Lookup order is this instance's class hierarchy, then the unwrapped container content,
         * then the parent chain. A null input returns null without consulting any provider.
         */
        @Override
        public Object toObject(Object p_object) {
            if (p_object == null) {
                return null;
            }
            /* object's class */
            Object i_result = toObjectImpl(p_object, p_object.getClass());
            if (i_result != null) {
                return i_result;
            /* container */
            } else if (p_object instanceof pObjectContainer) {
                // The recursion applies the full lookup, parent fallback included, to the wrapped
                // object. A container is never itself passed to the parent.
                return toObject(((pObjectContainer) p_object).getObject());
            /* parent's */
            } else if (m_parent != null) {
                return m_parent.toObject(p_object);
            }
            return null;
        }

        /**
         * p_parent is ignored. This lets a main provider be registered as a plain provider inside
         * another one.
         */
        @Override
        public Object toObject(pMainObjectProvider<Object> p_parent, Object p_object) {
            return toObject(p_object);
        }

        /**
         * Unlike toObject, this collects every non-null result. It matches any registered class or
         * interface the object is an instance of, at any depth. Results from this instance come
         * before the parent's. A null input yields an empty array.
         */
        @Override
        public Object[] toObjects(Object p_object) {
            if (p_object == null) {
                return pObject.OBJECTS_EMPTY_ARRAY;
            }
            Object i_object;
            ArrayList<Object> i_result = new ArrayList<Object>(1);
            /* all compatible classes (array) */
            m_data_lock.readLock().lock();
            try {
                m_flag_read = true;
                for (Class<?> i_class : m_providers.keySet()) {
                    if (i_class.isInstance(p_object)) {
                        ArrayList<pObjectProvider<?>> i_list = m_providers.get(i_class, true);
                        int i, i_len;
                        for (i = 0, i_len = i_list.size(); i < i_len; i++) {
                            pObjectProvider i_provider = i_list.get(i);
                            try {
                                // Providers run while the read lock is held. A provider that adds
                                // or removes providers on this same instance would block, because
                                // a ReentrantReadWriteLock read lock cannot be upgraded to the
                                // write lock.
                                if ((i_object = i_provider.toObject(this, p_object)) != null) {
                                    i_result.add(i_object);
                                }
                            } catch (Throwable ex) {
                                if (pStaticTraceImpl.isErrorEnabled()) {
                                    pStaticTraceImpl.error(pObjectProviders.TRACE_PREFIX, "Failed to execute provider: ", i_provider.toString(), ex); //$NON-NLS-1$
                                }
                            }
                        }
                    }
                }
            } finally {
                m_data_lock.readLock().unlock();
            }
            /* parent's */
            if (m_parent != null) {
                for (Object i_parent_object : m_parent.toObjects(p_object)) {
                    i_result.add(i_parent_object);
                }
            }
            return i_result.toArray();
        }

    } /* end of pDefaultMainObjectProvider class */

    public static interface pHasObjectProvider {

        /**
         * Property name for "notify property change" ({@value}).
         * <p>Value should be {@link pMainObjectProvider}.</p>
         */
        public final static String PNAME_NOTIFY_OBJECT_PROVIDER = "swing.objectProvider"; //$NON-NLS-1$

        /**
         * Returns the provider.
         * @return :pMainObjectProvider
         */
        public pMainObjectProvider<Object> getObjectProvider();

        /**
         * Sets the provider.
         * @param p_provider
         */
        public void setObjectProvider(pMainObjectProvider<Object> p_provider);

    } /* end of pHasObjectProvider interface */

    /**
     * Main provider.
     * @see pObjectProvider
     */
    public static interface pMainObjectProvider<T> extends pObjectProvider<T>, pHasChangeSupport, pHasID {

        /**
         * Adds the given <code>p_provider</code> as a the provider for the given <code>p_class</code>.
         * @param p_class
         * @param p_provider
         */
        void addObjectProvider(Class<?> p_class, pObjectProvider<?> p_provider);
        
        /**
         * Removes the <code>p_provider</code> as a provider for the given <code>p_class</code>.
         * @param p_class
         * @param p_provider
         */
        void removeObjectProvider(Class<?> p_class, pObjectProvider<?> p_provider);
        
        /**
         * Returns an object for the <code>p_object</code> or null if none.
         * @param p_object
         * @return 
         */
        Object toObject(T p_object);
        
        /**
         * Returns all objects for the <code>p_object</code>.
         * @param p_object
         * @return 
         */
        Object[] toObjects(T p_object);
        
    }; /* end of pMainObjectProvider interface */

    /* providers */
    /**
     * Returns an object representing the given object.
     * <p>A provider provides an object representation for a main Object.</p>
     * @see pMainObjectProvider
     *
     * @param <T> type
     */
    public static interface pObjectProvider<T> {

        /**
         * Returns an object for the given object or null if none.
         * @param p_parent main provider that called
         * @param p_object object to convert
         * @return an object for the given object or null if none.
         */
        Object toObject(pMainObjectProvider<Object> p_parent, T p_object);

    }; /* end of pObjectProvider interface */

    /**
     * Guards every access to DEFAULT.
     */
    private static final ReentrantReadWriteLock m_default_lock = new ReentrantReadWriteLock();
    private static HashMap<CharSequence, pDefaultMainObjectProvider> DEFAULT;

    static {
        // The root instance has no parent. Every id created without an explicit parent chains to
        // it, so parent fallback ends here.
        DEFAULT = new HashMap<CharSequence, pDefaultMainObjectProvider>();
        DEFAULT.put(DEFAULT_ID, new pDefaultMainObjectProvider(DEFAULT_ID, null));
    }

    /**
     * Forbidden constructor.
     */
    private pObjectProviders() {
    }

    /**
     * Returns the default instance for objects.
     * @return :pMainObjectProvider
     */
    public static pMainObjectProvider<Object> getDefaultInstance() {
        return getDefaultInstance(DEFAULT_ID);
    }

    /**
     * Returns the default instance with the given <code>p_id</code>.
     * @param p_id id for the instance
     * @return :pMainObjectProvider
     */
    public static pMainObjectProvider<Object> getDefaultInstance(CharSequence p_id) {
        return getDefaultInstance(p_id, DEFAULT_ID);
    }

    /**
     * Returns the default instance with the given <code>p_id</code>.
     * @param p_id id for the instance
     * @param p_parent id for the parent instance
     * @return :pMainObjectProvider
     */
    public static pMainObjectProvider<Object> getDefaultInstance(CharSequence p_id, CharSequence p_parent) {
        /* search */
        pDefaultMainObjectProvider i_provider;
        m_default_lock.readLock().lock();
        try {
            i_provider = DEFAULT.get(p_id.toString());
        } finally {
            m_default_lock.readLock().unlock();
        }
        if (i_provider == null) {
            m_default_lock.writeLock().lock();
            try {
                // Re-checked under the write lock because another thread may have created the
                // entry between the read unlock and the write lock.
                if ((i_provider = DEFAULT.get(p_id.toString())) == null) {
                    // The key is stored as the String form of p_id. A null p_id fails at the first
                    // lookup with NullPointerException, since the map holds no null key.
                    String i_id = p_id.toString().intern();
                    // The parent is resolved, and created if missing, while the write lock is
                    // held. This works because the lock is reentrant for its writer, who may also
                    // take the read lock.
                    DEFAULT.put(i_id, i_provider = new pDefaultMainObjectProvider(i_id, getDefaultInstance(p_parent)));
                }
            } finally {
                m_default_lock.writeLock().unlock();
            }
        }
        return i_provider;
    }

}; /* end of pObjectProviders class */
