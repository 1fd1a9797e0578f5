/*
 * Keeps key-to-value entries in memory, each wrapped in a node that records creation, update and
 * last-hit times, a lock count with per-owner counts, a byte size and an optional per-node age
 * limit. One read-write lock guards the map, the lazily built node and value lists, and the
 * running byte total. Each put runs eviction: by entry count, then by age, then by total bytes, in
 * the order the nodes sort by last hit. Each get first checks whether the entry is stale against
 * its File, URL, URI or timestamped key, or against an age limit, and drops it if so. Small helper
 * classes use the cache to load text files, text resources, property resources and parsed data
 * files once and reuse them.
 */
package tv.selridor.ptools.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.selridor.ptools.io.pFileReadWriteLock;
import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pString.pHasLongString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;

/**
 * Cache whose limits (entry count, total bytes, maximum age) and removal policies are read from a
 * properties object. That object is shared until the first setter gives this cache its own
 * instance. Listeners registered through the host superclass are told about added and removed
 * values and about clears.
 */
@SuppressWarnings({ "unchecked", "FieldCanBeLocal", "CanBeFinal", "ManualArrayToCollectionCopy" })
public class pObjectCache
                            extends pSimpleListListenerHost
                            implements pSimpleList,
                                       pHasName,
                                       pHasLastModified,
                                       pString.pHasJSONString
{
    // Entry of the cache holding key, value and bookkeeping. The node keeps a back-reference to
    // its cache so that lock, unlock and setSize can reach the cache's lists, lock and byte total.
    public static class pObjectCacheNode
                                implements pObjectContainer,
                                           pObject.pCanLock,
                                           pHasName,
                                           pHasLastModified,
                                           pHasObjectValue,
                                           pString.pHasLongString,
                                           pString.pHasJSONString
    {
        public static final pObjectCacheNode[] OBJECTS_EMPTY_ARRAY = new pObjectCacheNode[0];
        /**
         * date of last update/put.
         */
        private long m_date_lastUpdate = 0;

        /**
         * key for value.
         */
        private Object m_data_key;

        /**
         * the value.
         */
        private Object m_data_value;

        /**
         * count of locks if any.
         */
        private int m_data_lock;
        /**
         * Maps each non-null lock owner to how many locks it holds. The map is created on the
         * first owned lock. m_data_lock counts locks from all owners plus the anonymous ones.
         */
        private pSmallHashMap_IntValues<Object> m_data_lock_owners;
        /**
         * date of last hit/read/access.
         */
        private long m_date_lastHit;
        /**
         * Set once in the constructor and never changed by setValue. Age limits are therefore
         * measured from the first put of a key, not from its latest update.
         */
        private long m_date_creation;
        /**
         * Back-reference set by the constructor and cleared by dispose. Once the node has been
         * removed from its cache, methods that go through this field can no longer reach that
         * cache.
         */
        private pObjectCache m_data_cache;
        /**
         * Per-node age limit in milliseconds. Zero means no per-node limit. A negative value makes
         * get skip every staleness check for this node, including the cache-wide ones.
         */
        private long m_data_max_age_ms;
        /**
         * Byte size of this entry as set by setSize. It is always 0 or more, and the cache keeps
         * the sum of all node sizes in its own m_data_size.
         */
        private long m_data_size;
        /**
         * Creation date of the key when the key is an existing File, otherwise 0. isObsolete
         * compares it with the file's current creation date to spot a file that has been
         * recreated.
         */
        private long m_data_key_creation_date;

        /**
         * Constructor.
         */
        @SuppressWarnings({ "unchecked" })
        public pObjectCacheNode(pObjectCache p_data_cache, Object p_key, Object p_value)
        {
            super();

            // Both timestamps come from separate clock reads, so creation and last hit can differ
            // by a millisecond. setValue below sets the update time.
            m_data_value = null;
            m_data_lock = 0;
            m_date_lastHit = System.currentTimeMillis();
            m_date_creation = System.currentTimeMillis();
            m_data_max_age_ms = 0;
            m_data_size = 0;
            m_data_key_creation_date = 0;

            m_data_cache = p_data_cache;
            m_data_key = p_key;
            // setValue turns a null value into pObject.NULL, so a stored node never holds a Java
            // null as its value.
            setValue(p_value);

            // Only a File key that exists now gets a creation date. For a missing file the date
            // stays 0, so a file created later differs from it and makes the entry stale on the
            // next get.
            if(p_key instanceof File)
            {
                if(((File) p_key).exists())
                {
                    m_data_key_creation_date = pFileUtil.getCreationDate((File) p_key);
                }
            }
            // The node subscribes to the key's "object.dispose" property change. When the key
            // reports disposal, the cache's listener removes the entry for that key.
            pChangeSupportUtil.addPropertyChangeListener(m_data_key, "object.dispose", m_data_cache.m_listener_dispose);
        }

        /**
         * Called by the cache after the entry has left the map. It undoes the listener
         * registration from the constructor and drops every reference, so it must not run before
         * the caller has read the value it needs.
         */
        public void dispose()
        {
            // Must run before m_data_key and m_data_cache are cleared, because it needs both to
            // find the listener and the object it was added to.
            pChangeSupportUtil.removePropertyChangeListener(m_data_key, "object.dispose", m_data_cache.m_listener_dispose);
            m_data_key = null;
            m_data_cache = null;
            m_data_value = null;
            if(m_data_lock_owners != null)
            {
                m_data_lock_owners.clear();
            }
            m_data_lock_owners = null;
        }

        /**
         * Getter of the key.
         */
        public Object getKey()
        {
            return m_data_key;
        }

        public long getKeyCreationDate()
        {
            return m_data_key_creation_date;
        }

        /**
         * Getter of the value.
         */
        @Override
        public Object getValue()
        {
            return m_data_value;
        }

        /**
         * Setter of the value.
         * <p>
         * This method is intended to be used by
         * {@link tv.selridor.ptools.util.pObjectCache#put(Object,Object)}.
         */
        public void setValue(Object p_value)
        {
            // Refreshes the update time that lastModified returns. isObsolete compares it against
            // file and key timestamps, so a put after the source changed makes the entry current
            // again.
            m_date_lastUpdate = System.currentTimeMillis();
            m_data_value = p_value == null ? pObject.NULL : p_value;
        }

        public void setSize(long p_size)
        {
            // Takes the cache write lock so that the node size and the cache total change
            // together. For example, with old size 100 and new size 250 the cache total rises by
            // 150.
            pObjectCache i_cache = m_data_cache;

            i_cache.m_cache_lock.writeLock().lock();
            try
            {
                long i_size_old = m_data_size;
                // A negative size is stored as 0, which keeps the cache total from going below the
                // sum of real sizes.
                if(p_size < 0) p_size = 0;
                if(i_size_old != p_size)
                {
                    m_data_size = p_size;
                    i_cache.m_data_size-= i_size_old;
                    i_cache.m_data_size+= p_size;
                }
            }
            finally
            {
                i_cache.m_cache_lock.writeLock().unlock();
            }
        }
        /**
         * @return get time of the last put for the key
         */
        @Override
        public long lastModified()
        {
            return m_date_lastUpdate;
        }

        @Override
        public void updated()
        {
            m_date_lastUpdate = System.currentTimeMillis();
        }

        /**
         * Increments the lock count for the key entry.
         * 
         * @return    lock count
         */
        @Override
        public synchronized int lock(Object p_lock_owner)
        {
            // The count stops rising at Integer.MAX_VALUE. At that point the call changes nothing
            // and returns the current count.
            if(m_data_lock < Integer.MAX_VALUE)
            {
                m_data_lock++;
                // A null owner raises only the total count. An owned lock also adds one to that
                // owner's entry, so the owner must unlock the same number of times.
                if(p_lock_owner != null)
                {
                    if(m_data_lock_owners == null)
                    {
                        m_data_lock_owners = new pSmallHashMap_IntValues<>();
                    }
                    Integer i_lock = m_data_lock_owners.get(p_lock_owner);
                    m_data_lock_owners.put(p_lock_owner, i_lock != null ? (i_lock + 1) : 1);
                }
                // When the node list exists it is given the node again, because the lock count
                // decides which nodes eviction may remove.
                if(m_data_cache.m_list_nodes != null)
                {
                    m_data_cache.m_list_nodes.updateElement(this);
                }
            }
            return m_data_lock;
        }

        /**
         * Decrements the lock count for the key entry.
         */
        @Override
        public int unlock(Object p_lock_owner)
        {
            Integer i_lock;
            pObjectCache i_cache = null;
            int i_result;

            synchronized(this)
            {
                // Unlocking at zero changes nothing and leaves i_cache null, so no list update
                // follows.
                if(m_data_lock > 0)
                {
                    if(p_lock_owner != null)
                    {
                        i_lock = m_data_lock_owners != null ? m_data_lock_owners.get(p_lock_owner) : null;
                        // An owner that holds no lock on this node only causes a warning. The
                        // total count stays the same, so one owner cannot release another owner's
                        // locks.
                        if(i_lock == null)
                        {
                            if(pStaticTraceImpl.isWarningEnabled())
                            {
                                pStaticTraceImpl.warn(TRACE_PREFIX, "Lock owner trying to unlock not own object: key: ", m_data_key.toString(), "; value: ", m_data_value.toString(), "; lock owner: ", p_lock_owner.toString());
                            }
                        }
                        else
                        {
                            m_data_lock--;
                            if(i_lock > 1)
                            {
                                m_data_lock_owners.put(p_lock_owner, i_lock - 1);
                            }
                            else
                            {
                                m_data_lock_owners.remove(p_lock_owner);
                            }
                        }
                    }
                    else
                    {
                        // A null owner lowers the total without touching any owner's count.
                        m_data_lock--;
                    }
                    i_cache = m_data_cache;
                }
                i_result = m_data_lock;
            }
            // The list update takes the cache write lock, so it runs after the node monitor is
            // released.
            if(i_cache != null)
            {
                i_cache.update(this);
            }

            return i_result;
        }

        public synchronized int getLockCount()
        {
            return m_data_lock;
        }

        public synchronized long getLastHit()
        {
            return m_date_lastHit;
        }

        public synchronized void setLastHit(long p_time)
        {
            // Keeps the largest time seen, so a late call with an older timestamp cannot move the
            // node earlier in the last-hit order.
            m_date_lastHit = Math.max(m_date_lastHit, p_time);
        }

        public long getCreationDate()
        {
            return m_date_creation;
        }

        @Override
        public String getName()
        {
            String i_result = null;

            // Only a value that implements pHasName yields a name. Any other value gives null.
            if(m_data_value instanceof pHasName)
            {
                i_result = ((pHasName)m_data_value).getName();
            }
            return i_result;
        }

        @Override
        public String toLongString()
        {
            StringBuilder   i_result;

            // Same layout as toString, but the value is rendered with its own long form when it
            // has one, and no size line is written.
            i_result = new StringBuilder();
            i_result.append("key: ");
            i_result.append(getObject());
            i_result.append(':');
            i_result.append("\n\tlock: ");
            i_result.append(getLockCount());
            i_result.append("\n\tlock owners:");
            if(m_data_lock_owners != null)
            {
                for(Object i_obj : m_data_lock_owners.keyList())
                {
                    i_result.append("\n\t\t");
                    i_result.append(m_data_lock_owners.get(i_obj));
                    i_result.append(": ");
                    i_result.append(i_obj);
                }
            }
            i_result.append("\n\tcreated: ");
            i_result.append(pDateUtil.getThreadLocalDate(getCreationDate()));
            i_result.append("\n\tupdated: ");
            i_result.append(pDateUtil.getThreadLocalDate(lastModified()));
            i_result.append("\n\tlast hit: ");
            i_result.append(pDateUtil.getThreadLocalDate(getLastHit()));
            i_result.append("\n\tvalue: \n");
            // A failure while rendering the value is logged and shown as "<failed>", so a faulty
            // value does not stop the rest of the dump.
            try
            {
                if(getValue() instanceof pHasLongString) pString.addPrefix(i_result, ((pString.pHasLongString)getValue()).toLongString(), "\t\t");
                else pString.addPrefix(i_result, Objects.toString(getValue(), null), "\t\t");
            }
            catch(Throwable ex)
            {
                if(pStaticTraceImpl.isErrorEnabled())
                {
                    pStaticTraceImpl.error(TRACE_PREFIX, "Failed to render cached value", ex);
                }
                i_result.append("<failed>");
            }

            return i_result.toString();
        }
        @Override
        public String toString()
        {
            StringBuilder   i_result;

            i_result = new StringBuilder();
            i_result.append("key: ");
            i_result.append(getObject());
            i_result.append(':');
            i_result.append("\n\tlock: ");
            i_result.append(getLockCount());
            i_result.append("\n\tlock owners:");
            if(m_data_lock_owners != null)
            {
                for(Object i_obj : m_data_lock_owners.keyList())
                {
                    i_result.append("\n\t\t");
                    i_result.append(m_data_lock_owners.get(i_obj));
                    i_result.append(": ");
                    i_result.append(i_obj);
                }
            }
            i_result.append("\n\tcreated: ");
            i_result.append(pDateUtil.getThreadLocalDate(getCreationDate()));
            i_result.append("\n\tupdated: ");
            i_result.append(pDateUtil.getThreadLocalDate(lastModified()));
            i_result.append("\n\tlast hit: ");
            i_result.append(pDateUtil.getThreadLocalDate(getLastHit()));
            i_result.append("\n\tsize: ");
            i_result.append(m_data_size);
            i_result.append("\n\tvalue: \n");
            // A null value renders as null text via Objects.toString, before the tab prefix is
            // added to each line.
            pString.addPrefix(i_result, Objects.toString(getValue(), null), "\t\t");

            return i_result.toString();
        }

        @Override
        public String toJSONString()
        {
            pJSONObjectBuilder i_result = new pJSONObjectBuilder();
            append(i_result);
            return i_result.toJSONString();
        }

        /**
         * Writes the key, the three timestamps as dates, the byte size and the value. Lock counts
         * are not included.
         */
        @Override
        public void append(pJSONObjectBuilder p_builder)
        {
            p_builder.addMember("key", getObject());
            p_builder.addDateMember("created", getCreationDate());
            p_builder.addDateMember("updated", lastModified());
            p_builder.addDateMember("last_hit", getLastHit());
            p_builder.addMember("size", m_data_size);
            p_builder.addMember("value", getValue());
        }

        /**
         * Returns the key, not the value, so container-style callers identify the node by its key.
         */
        @Override
        public Object getObject()
        {
            return m_data_key;
        }

        /**
         * Synchronized together with setMaxAge, so that get reads a consistent per-node age limit.
         */
        public synchronized long getMaxAge()
        {
            return m_data_max_age_ms;
        }

        public synchronized void setMaxAge(long p_age_ms)
        {
            m_data_max_age_ms = p_age_ms;
        }
    }

    public static final String TRACE_PREFIX = "ObjectCache";
    // Defaults to true. When it is false, get returns whatever is stored without any staleness or
    // age check.
    public static final pBooleanProperty PROP_REMOVE_OBSOLETE_OBJECTS =
                                                new pBooleanProperty(
                                                                        "objects.obsolete.remove",
                                                                        true
                                                                    );

    // Defaults to false. When true, an entry is removed as soon as an unlock through the cache
    // leaves its lock count at zero.
    public static final pBooleanProperty PROP_REMOVE_UNLOCKED_OBJECTS =
                                                new pBooleanProperty(
                                                                        "objects.unlocked.remove",
                                                                        false
                                                                    );
    // Defaults to false. When true, clear removes entries one at a time, so each removal fires its
    // own removed event before the cleared event.
    public static final pBooleanProperty PROP_CLEAR_NOTIFY_REMOVE_ALL_OBJECTS =
                                                new pBooleanProperty(
                                                                        "clear.notify.remove.all.objects",
                                                                        false
                                                                    );
    // Entry-count limit. The default of 0, like 1, leaves the count unlimited, because
    // enforceMaxSize acts only on values above 1.
    public static final pIntegerProperty    PROP_MAX_SIZE =
                                                new pIntegerProperty(
                                                                        "size.max",
                                                                        0,
                                                                        0,
                                                                        Integer.MAX_VALUE
                                                                    );
    // Limit on the sum of node sizes. As with the count limit, only values above 1 trigger
    // eviction.
    public static final pLongProperty    PROP_MAX_SIZE_BYTES =
                                                new pLongProperty(
                                                                        "size.max.bytes",
                                                                        0,
                                                                        0,
                                                                        Long.MAX_VALUE
                                                                 );
    // Cache-wide age limit in milliseconds, checked by get and by enforceMaxAge on put. Values of
    // 0 and 1 turn off eviction on put.
    public static final pLongProperty PROP_MAX_AGE_MS =
                                                new pLongProperty(
                                                                        "max.age.ms",
                                                                        0,
                                                                        0,
                                                                        Long.MAX_VALUE
                                                                 );
    // Lazily created by getDefaultInstance under the class lock.
    private static pObjectCache DEFAULT;
    // Loads a text file once and serves later calls from its own cache. Because the key is the
    // File itself, an edited or recreated file is detected by get and read again.
    public static class pObjectCache_TextFiles
    {
        private pObjectCache    m_data_cache;
        private String          m_data_trace_prefix;

        public pObjectCache_TextFiles(String p_trace_prefix)
        {
            super();

            m_data_cache = new pObjectCache();
            m_data_trace_prefix = p_trace_prefix;
        }

        /**
         * A miss reads the file and caches the text. On a read error nothing is stored and null is
         * returned, so the next call tries the read again.
         */
        public String getText(File p_file)
        {
            Object i_content = m_data_cache.get(p_file);

            if(i_content == null)
            {
                try
                {
                    m_data_cache.put(p_file, i_content = pUnix.readTextFile(p_file));
                }
                catch(Exception ex)
                {
                    if(pStaticTraceImpl.isErrorEnabled())
                    {
                        pStaticTraceImpl.error(
                                    m_data_trace_prefix,
                                    "Failed to read text file: ",
                                    p_file.getAbsolutePath(),
                                    ex
                                );
                    }
                }
            }
            // The value is a String when loaded, so this returns it unchanged. It returns null
            // only when the read failed.
            return Objects.toString(i_content, null);
        }
    }

    // Same load-once pattern as the text-file helper, for classpath resources found relative to
    // the given class. Resource keys carry no timestamp, so cached text stays until removed or
    // evicted.
    public static class pObjectCache_TextResources
    {
        private pObjectCache    m_data_cache;
        private String          m_data_trace_prefix;
        private Class<?>          m_data_class;

        public pObjectCache_TextResources(String p_trace_prefix, Class<?> p_class)
        {
            super();

            m_data_cache = new pObjectCache();
            m_data_trace_prefix = p_trace_prefix;
            m_data_class = p_class;
        }

        /**
         * The lookup uses the caller's CharSequence, while the put below uses its String form as
         * the key.
         */
        public String getText(CharSequence p_path)
        {
            Object i_content = m_data_cache.get(p_path);

            if(i_content == null)
            {
                String i_path = p_path.toString();

                try
                {
                    // If the read fails, the exception is logged and nothing is stored, so the
                    // caller gets null and a later call retries.
                    m_data_cache.put(i_path, i_content = pResourceUtil.readTextResource(m_data_class, i_path));
                }
                catch(Exception ex)
                {
                    if(pStaticTraceImpl.isErrorEnabled())
                    {
                        pStaticTraceImpl.error(
                                m_data_trace_prefix,
                                "Failed to read text resource: ",
                                i_path,
                                " (class: ", m_data_class.getCanonicalName(), ")",
                                ex
                        );
                    }
                }
            }
            return Objects.toString(i_content, null);
        }
    }

    // Caches property resources per path. The subclass hook create lets callers supply their own
    // pProperties type.
    public static class pObjectCache_PropertyResources
    {
        private pObjectCache    m_data_cache;
        private String          m_data_trace_prefix;
        private Class<?>          m_data_class;

        public pObjectCache_PropertyResources(String p_trace_prefix, Class<?> p_class)
        {
            super();

            m_data_cache = new pObjectCache();
            m_data_trace_prefix = p_trace_prefix;
            m_data_class = p_class;
        }

        /**
         * loadProperties returns null on failure, and put stores that as pObject.NULL. The next
         * call therefore gets the marker back, does not reload, and returns null because the
         * marker is not Properties.
         */
        public Properties getProperties(String p_path)
        {
            Object i_content = m_data_cache.get(p_path);

            if(i_content == null)
            {
                try
                {
                    m_data_cache.put(p_path, i_content = loadProperties(m_data_class, p_path));
                }
                catch(Exception ex)
                {
                    if(pStaticTraceImpl.isErrorEnabled())
                    {
                        pStaticTraceImpl.error(
                                m_data_trace_prefix,
                                "Failed to read property file resource: ",
                                p_path,
                                " (class: ", m_data_class.getCanonicalName(), ")",
                                ex
                        );
                    }
                }
            }
            return i_content instanceof Properties ? (Properties)i_content : null;
        }

        /**
         * Factory for the properties object. It receives the resource URL string as the id.
         */
        protected pProperties create(final String p_id)
        {
            return new pProperties(p_id);
        }

        /**
         * Resolves the resource URL first and then opens the stream, so the returned properties
         * carry the URL as both id and source. Every failure path logs and returns null.
         */
        public pProperties loadProperties(Class<?> p_class, String p_path)
        {
            InputStream i_is = null;

            try
            {
                // A null URL means the resource does not exist. Only the "not found" error is
                // logged in that case, and no stream is opened.
                URL i_url = p_class.getResource(p_path);

                if(i_url != null)
                {
                    i_is = p_class.getResourceAsStream(p_path);
                    if(i_is != null)
                    {
                        pProperties i_props = create(i_url.toString());

                        pPropertiesUtil.load(i_props, i_is);
                        // The stream is closed and nulled on success, so the close in finally does
                        // nothing then. On any failure after opening, finally closes it.
                        i_is.close();
                        i_is = null;
                        i_props.setURL(i_url);
                        if(pStaticTraceImpl.isDebugEnabled())
                        {
                            pStaticTraceImpl.debug(
                                        m_data_trace_prefix,
                                        "Sucessfully loaded property resource file: ",
                                        p_path
                                    );
                        }
                        return i_props;
                    }
                    // Reached when the URL resolved but the stream could not be opened. This is
                    // logged at info level, although the guard checks the error level.
                    if(pStaticTraceImpl.isErrorEnabled())
                    {
                        pStaticTraceImpl.info(
                                                m_data_trace_prefix,
                                                "Failed to open resource file: ",
                                                p_path
                                            );
                    }
                }
                else if(pStaticTraceImpl.isErrorEnabled())
                {
                    pStaticTraceImpl.error(
                                            m_data_trace_prefix,
                                            "Failed to find resource file: ",
                                            p_path
                                        );
                }
            }
            catch(IOException ex)
            {
                if(pStaticTraceImpl.isErrorEnabled())
                {
                    pStaticTraceImpl.error(
                                            m_data_trace_prefix,
                                            "Failed to load resource file: ",
                                            p_path,
                                            ex
                                        );
                }
            }
            finally
            {
                // Runs on every path, including early return and exceptions, so an opened stream
                // is always passed to close.
                pCloseableUtil.close(i_is, m_data_trace_prefix, "resource file", p_path);
            }
            return null;
        }
    }

    // Base for caches of data parsed from files. Subclasses supply parseData. getData handles the
    // existence, readability and filter checks, the file read lock and the caching, keyed by File
    // so that changed files are parsed again.
    public static abstract class pObjectCache_DataFile<T>
    {
        private pObjectCache    m_data_cache = new pObjectCache();
        private String          m_data_trace_prefix;
        private FileFilter      m_data_filter;

        public pObjectCache_DataFile(String p_trace_prefix, String p_cache_id, String p_cache_description)
        {
            this(p_trace_prefix, p_cache_id, p_cache_description, null);
        }

        public pObjectCache_DataFile(String p_trace_prefix, String p_cache_id, String p_cache_description, FileFilter p_filter)
        {
            super();

            m_data_cache = new pObjectCache(p_cache_id, p_cache_description);
            m_data_trace_prefix = p_trace_prefix;
            m_data_filter = p_filter;
        }

        public pObjectCache getCache()
        {
            return m_data_cache;
        }

        public FileFilter getFilter()
        {
            return m_data_filter;
        }

        public boolean accept(File p_file)
        {
            FileFilter i_filter = getFilter();

            return i_filter != null ? i_filter.accept(p_file) : true;
        }

        /**
         * Parses one file. A null result or a thrown exception both leave the pObject.NULL marker
         * cached for that file.
         */
        public abstract T parseData(File p_file, boolean p_parse_siblings);

        public final T getData(File p_file)
        {
            return getData(p_file, false);
        }

        /**
         * Returns null without touching the cache when the file is missing, unreadable or rejected
         * by the filter.
         */
        public T getData(File p_file, boolean p_parse_siblings)
        {
            if(!p_file.exists())
                return null;
            if(!p_file.canRead())
                return null;
            if(accept(p_file))
            {
                pFileReadWriteLock.pReadLock    i_lock;

                // Holds the shared file read lock for the whole lookup and parse, and releases it
                // in finally even when parsing throws.
                i_lock = pFileReadWriteLock.getReadLock(p_file);
                try
                {
                    Object i_result = null;

                    // Synchronizing on the cache object runs lookups and parses one at a time
                    // across all files of this helper.
                    synchronized(m_data_cache)
                    {
                        i_result = m_data_cache.get(p_file);
                        if(i_result == null)
                        {
                            // A placeholder is stored before parsing. A nested getData for the
                            // same file on this thread, for example while parsing siblings, then
                            // finds the marker and returns null instead of parsing again.
                            m_data_cache.put(p_file, pObject.NULL);
                            try
                            {
                                // On success the placeholder is replaced with the data. On failure
                                // it stays, so later calls return null until the file changes and
                                // get drops the entry.
                                T i_data = parseData(p_file, p_parse_siblings);
                                if(i_data != null)
                                {
                                    m_data_cache.put(p_file, i_result = i_data);
                                }
                            }
                            catch(Throwable ex)
                            {
                                if(pStaticTraceImpl.isErrorEnabled())
                                {
                                    pStaticTraceImpl.error(
                                                            m_data_trace_prefix,
                                                            "Failed to read data from file: ",
                                                            p_file.getAbsolutePath(),
                                                            ex
                                                          );
                                }
                            }
                        }
                        else if(pStaticTraceImpl.isDebugEnabled())
                        {
                            pStaticTraceImpl.debug(
                                                    m_data_trace_prefix,
                                                    "Reading file: ", p_file.getAbsolutePath(), ": retrieved from cache"
                                                );
                        }
                    }
                    // Both a miss and the cached NULL marker become null for the caller.
                    if((i_result == null) || (i_result == pObject.NULL))
                        return null;
                    return (T)i_result;
                }
                finally
                {
                    i_lock.unlock();
                }
            }
            return null;
        }

        public Object remove(Object p_key)
        {
            return m_data_cache.remove(p_key, null);
        }
    }

    // Key to node map. Each access goes through m_cache_lock.
    private HashMap<Object, pObjectCacheNode> m_cache;
    // Guards m_cache, both lazy lists and m_data_size. The lock is reentrant, so eviction and
    // removal can run inside put while put holds the write lock.
    private ReentrantReadWriteLock          m_cache_lock;
    private pProperties                     m_properties;
    // Built on demand by getCacheNodes. Once built, put, remove, clear, sort and the lock calls
    // keep it in step with the map. Eviction walks it in last-hit order.
    private pDefaultSimpleList              m_list_nodes;
    // Built on demand by getCacheValues. Once built, put and remove add and remove values to match
    // the map.
    private pDefaultSimpleList              m_list_values;
    private String                          m_data_name;
    // One listener shared by all nodes and registered on each key. A key that fires
    // "object.dispose" has its entry removed, with the key taken from the event source.
    private PropertyChangeListener          m_listener_dispose =
            new PropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent p_event)
                {
                    remove(p_event.getSource());
                }
            };
    // Sorts nodes from least to most recently hit, with larger nodes first on equal hit times. For
    // example, C (hit 90, size 0), B (hit 100, size 50) and A (hit 100, size 10) sort as C, B, A,
    // so eviction tries C first.
    private final Comparator<Object> COMPARATOR_LASTHIT_ASCENDING =
            new Comparator<Object>()
            {
                @Override
                public int compare(Object o1, Object o2)
                {
                    long i_lh1, i_lh2;

                    i_lh1 = ((pObjectCacheNode)o1).getLastHit();
                    i_lh2 = ((pObjectCacheNode)o2).getLastHit();
                    if(i_lh1 < i_lh2)
                    {
                        return -1;
                    }
                    else if(i_lh1 == i_lh2)
                    {
                        // same last hit: bigger node first
                        if(((pObjectCacheNode)o1).m_data_size < ((pObjectCacheNode)o2).m_data_size)
                        {
                            return 1;
                        }
                        else if(((pObjectCacheNode)o1).m_data_size > ((pObjectCacheNode)o2).m_data_size)
                        {
                            return -1;
                        }
                        else
                        {
                            return 0;
                        }
                    }
                    else
                    {
                        return 1;
                    }
                }
            };
    // Time of the last add, remove or clear, returned by lastModified.
    private long                        m_data_last_modified;
    // Sum of node sizes. It is raised and lowered by setSize and lowered by remove, and compared
    // with the byte limit during eviction.
    private double                      m_data_size;

    /**
     * Constructor.
     */
    public pObjectCache()
    {
        // The no-argument form calls the superclass without an id, and leaves the name null.
        super();

        m_cache = new HashMap<>();
        m_cache_lock = new ReentrantReadWriteLock();
        m_properties = pProperties.DEFAULT;
        m_data_last_modified = System.currentTimeMillis();
        m_data_size = 0;
    }

    /**
     * Constructor.
     */
    public pObjectCache(String p_id, String p_name)
    {
        super(p_id);

        m_cache = new HashMap<Object, pObjectCacheNode>();
        m_cache_lock = new ReentrantReadWriteLock();
        m_properties = pProperties.DEFAULT;
        m_data_last_modified = System.currentTimeMillis();
        m_data_name = p_name;
        m_data_size = 0;
    }

    public synchronized pProperties getReadOnlyProperties()
    {
        return m_properties;
    }

    // The shared DEFAULT properties are swapped for a fresh instance on the first call. Setters
    // therefore change only this cache and never the shared defaults.
    public synchronized pProperties getReadWriteProperties()
    {
        if(m_properties == pProperties.DEFAULT)
        {
            m_properties = new pProperties();
        }
        return m_properties;
    }

    /**
     * Getter of the property.
     */
    public pSimpleList getCacheNodes()
    {
        // Double-checked lazy build. The unlocked first test avoids the write lock once the list
        // exists, and the second test under the lock stops two threads from both building it.
        if(m_list_nodes == null)
        {
            m_cache_lock.writeLock().lock();
            try
            {
                if(m_list_nodes == null)
                {
                    pDefaultSimpleList i_list = new pDefaultSimpleList();
                    for(Object i_key : m_cache.keySet())
                    {
                        // getImpl takes the read lock while this thread holds the write lock,
                        // which the reentrant lock allows.
                        i_list.addElement(getImpl(i_key));
                    }
                    m_list_nodes = i_list;
                }
            }
            finally
            {
                m_cache_lock.writeLock().unlock();
            }
        }
        return m_list_nodes;
    }

    public pSimpleList getCacheValues()
    {
        // Built the same way as the node list. Each value is fetched through get, so staleness
        // checks, last-hit updates and possible removals run for every key during the build.
        if(m_list_values == null)
        {
            m_cache_lock.writeLock().lock();
            try
            {
                if(m_list_values == null)
                {
                    pDefaultSimpleList i_list = new pDefaultSimpleList();
                    for(Object i_key : m_cache.keySet())
                    {
                        i_list.addElement(get(i_key));
                    }
                    m_list_values = i_list;
                }
            }
            finally
            {
                m_cache_lock.writeLock().unlock();
            }
        }
        return m_list_values;
    }

    /**
     * Getter of the property.
     */
    public boolean removeObsoleteObjects()
    {
        return PROP_REMOVE_OBSOLETE_OBJECTS.getBoolean(getReadOnlyProperties());
    }

    /**
     * Setter of the property.
     */
    public void setRemoveObsoleteObjects(boolean p_set)
    {
        PROP_REMOVE_OBSOLETE_OBJECTS.setValue(getReadWriteProperties(), null, Boolean.toString(p_set));
    }

    /**
     * Getter of the property.
     */
    public boolean removeUnlockedObjects()
    {
        return PROP_REMOVE_UNLOCKED_OBJECTS.getBoolean(getReadOnlyProperties());
    }

    /**
     * Setter of the property.
     */
    public void setRemoveUnlockedObjects(boolean p_set)
    {
        PROP_REMOVE_UNLOCKED_OBJECTS.setValue(getReadWriteProperties(), null, Boolean.toString(p_set));
    }

    public long getMaxAge()
    {
        return PROP_MAX_AGE_MS.getLong(getReadOnlyProperties());
    }
    /**
     *
     * @param p_age_ms 0 disables the age limit
     */
    public void setMaxAge(long p_age_ms)
    {
        PROP_MAX_AGE_MS.setValue(getReadWriteProperties(), null, pString.toString(p_age_ms));
    }

    public int getMaxSize()
    {
        return PROP_MAX_SIZE.getInteger(getReadOnlyProperties());
    }

    public long getMaxSizeBytes()
    {
        return PROP_MAX_SIZE_BYTES.getLong(getReadOnlyProperties());
    }

    /**
     * Setter of the size property.
     * @param p_max could be zero if you don't want to change properties,
     *              then only limitation is Java heap memory
     */
    public void setMaxSize(int p_max)
    {
        PROP_MAX_SIZE.setValue(getReadWriteProperties(), null, pString.toString(p_max));
    }

    /**
     * Setter of the size property.
     * @param p_max could be zero if you don't want to change properties,
     *              then only limitation is Java heap memory
     */
    public void setMaxSizeBytes(long p_max)
    {
        PROP_MAX_SIZE_BYTES.setValue(getReadWriteProperties(), null, pString.toString(p_max));
    }

    /**
     * Getter of the values of the cache.
     * <p>
     * Lock on the cache entries is used.
     */
    public synchronized Object[]  values()
    {
        // Synchronized, and it also holds the read lock while copying, so the snapshot reflects
        // one state of the map. Later changes to the cache do not affect the returned array.
        Object[]    i_nodes = null;

        m_cache_lock.readLock().lock();
        try
        {
            i_nodes = m_cache.values().toArray();
        }
        finally
        {
            m_cache_lock.readLock().unlock();
        }
        // it is safe to change the content because only this method access to i_nodes
        for(int i = 0; i < i_nodes.length; i++)
        {
            // Stored nulls appear as pObject.NULL here, because nodes never hold a Java null
            // value.
            i_nodes[i] = ((pObjectCacheNode)i_nodes[i]).getValue();
        }
        return i_nodes;
    }

    // Returns the key unchanged. Map lookups, inserts and removals pass keys through it.
    private Object toKey(Object p_key)
    {
        return p_key;
    }

    // Plain map lookup under the read lock. Unlike get, it changes no timestamps and runs no
    // staleness checks.
    private pObjectCacheNode getImpl(Object p_key)
    {
        m_cache_lock.readLock().lock();
        try
        {
            return m_cache.get(toKey(p_key));
        }
        finally
        {
            m_cache_lock.readLock().unlock();
        }
    }

    /**
     * Getter of a cache entry.
     * <br>Last access/hit date is updated also.
     * @param p_key     retrieve value associated with this key
     * @return      null or value for the key
     */
    public Object get(Object p_key)
    {
        return get(p_key, (Object[])null);
    }

    /**
     * Getter of a cache entry.
     * <br>Last access/hit date is updated also.
     * @param p_key     retrieve value associated with this key
     * @return      null or value for the key
     */
    public Object get(Object p_key, Object[] p_obsolete_recipient)
    {
        // Each check below that finds the entry stale removes it, fills the recipient slot and
        // returns null. Otherwise the last hit is set to now and the stored value, possibly
        // pObject.NULL, is returned.
        pObjectCacheNode    i_node = getImpl(p_key);

        if(i_node != null)
        {
            // A negative per-node max age bypasses all the checks below, including the cache-wide
            // age limit.
            long i_max_age_ms = i_node.getMaxAge();

            if(removeObsoleteObjects() && i_max_age_ms >= 0)
            {
                // Source-based checks by key type. A URL or URI is turned into a File, and a File
                // or timestamped key counts as stale when it changed after the node's last update.
                if(p_key instanceof URL && isObsolete(i_node, (URL)p_key, p_obsolete_recipient))
                    return null;
                if(p_key instanceof URI && isObsolete(i_node, (URI)p_key, p_obsolete_recipient))
                    return null;
                if(p_key instanceof File && isObsolete(i_node, (File)p_key, p_obsolete_recipient))
                    return null;
                if(p_key instanceof pHasLastModified && isObsolete(i_node, (pHasLastModified)p_key, p_obsolete_recipient))
                    return null;
                // Worked example: per-node limit 60000 ms, created at 1000, now 61000. Then 1000
                // <= 61000 - 60000 holds, so the entry is removed and null returned.
                if(i_max_age_ms > 0 && i_node.getCreationDate() <= (System.currentTimeMillis() - i_max_age_ms))
                {
                    remove(p_key, p_obsolete_recipient);
                    return null;
                }
                else if(isObsolete(i_node, p_key))
                {
                    remove(p_key, p_obsolete_recipient);
                    return null;
                }
                // The cache-wide limit applies after the per-node one, so with both set the
                // smaller limit decides.
                i_max_age_ms = getMaxAge();
                if(i_max_age_ms > 0 && i_node.getCreationDate() <= (System.currentTimeMillis() - i_max_age_ms))
                {
                    remove(p_key, p_obsolete_recipient);
                    return null;
                }
            }
            // Records the hit and passes the node to the node list's updateElement, if that list
            // exists.
            i_node.setLastHit(System.currentTimeMillis());
            update(i_node);
            return i_node.getValue();
        }
        return null;
    }

    // Same as get, except that the caller supplies the source's modification time instead of
    // deriving it from the key type.
    public Object get(Object p_key, long p_lastModified, Object[] p_obsolete_recipient)
    {
        pObjectCacheNode    i_node = getImpl(p_key);

        if(i_node != null)
        {
            long i_max_age_ms = i_node.getMaxAge();

            if(removeObsoleteObjects() && i_max_age_ms >= 0)
            {
                // Stale when the given time is later than the node's last update.
                if(isObsolete(i_node, p_lastModified, p_obsolete_recipient))
                    return null;
                if(i_max_age_ms > 0 && i_node.getCreationDate() <= (System.currentTimeMillis() - i_max_age_ms))
                {
                    remove(p_key, p_obsolete_recipient);
                    return null;
                }
                else if(isObsolete(i_node, p_key))
                {
                    remove(p_key, p_obsolete_recipient);
                    return null;
                }
                i_max_age_ms = getMaxAge();
                if(i_max_age_ms > 0 && i_node.getCreationDate() <= (System.currentTimeMillis() - i_max_age_ms))
                {
                    remove(p_key, p_obsolete_recipient);
                    return null;
                }
            }
            i_node.setLastHit(System.currentTimeMillis());
            update(i_node);
            return i_node.getValue();
        }
        return null;
    }

    // A missing key is ignored. The limit set here is read on the next get of this key, not during
    // eviction on put.
    public void setObjectMaxAge(Object p_key, long p_age_ms)
    {
        pObjectCacheNode i_node = getImpl(p_key);
        if(i_node != null)
        {
            i_node.setMaxAge(p_age_ms);
        }
    }

    /** To update a cache entry.
     *<br/>If no node exits, it will be silently ignored.
     * @param p_key     key of the entry to update
     */
    public void update(Object p_key)
    {
        update(getImpl(p_key));
    }

    // Does nothing when no node exists or when the node list has not been built.
    private void update(pObjectCacheNode i_node)
    {
        if(i_node != null)
        {
            m_cache_lock.writeLock().lock();
            try
            {
                if(m_list_nodes != null)
                {
                    m_list_nodes.updateElement(i_node);
                }
            }
            finally
            {
                m_cache_lock.writeLock().unlock();
            }
        }
    }

    /**
     * @return          key list; WARNING not a copy
     */
    public Set<Object>    keySet()
    {
        // The read lock covers only fetching the view. The returned set is the live map key set,
        // and reading it later is not guarded by the lock.
        m_cache_lock.readLock().lock();
        try
        {
            return m_cache.keySet();
        }
        finally
        {
            m_cache_lock.readLock().unlock();
        }
    }

    private boolean isObsolete(pObjectCacheNode p_node, pHasLastModified p_key, Object[] p_obsolete_recipient)
    {
        // A null key or a non-positive timestamp means there is no time to compare, so the entry
        // counts as current.
        if(p_key == null) return false;
        long i_time = p_key.lastModified();
        // Equal times count as current. Only a source that is strictly newer than the last put
        // makes the entry stale.
        if(i_time <= 0 || i_time <= p_node.lastModified())
            return false;
        remove(p_key, p_obsolete_recipient);
        return true;
    }

    private boolean isObsolete(pObjectCacheNode i_node, File p_file, Object[] p_obsolete_recipient)
    {
        if(p_file == null)
            return false;
        // A missing file reports lastModified 0, which is never newer, so deletion alone does not
        // make an entry stale here.
        if(p_file.lastModified() > i_node.lastModified())
        {
            remove(i_node.getKey(), p_obsolete_recipient);
            return true;
        }
        // The creation date was recorded only if the file existed when the node was made;
        // otherwise it is 0. A file recreated since then is removed and reported obsolete, so get
        // returns null.
        if(pFileUtil.getCreationDate(p_file) != i_node.getKeyCreationDate())
        {
            remove(i_node.getKey(), p_obsolete_recipient);
            return true;
        }
        return false;
    }

    // Removes by the node's own key, so the entry goes even when the caller passed a different but
    // equal key.
    private boolean isObsolete(pObjectCacheNode i_node, long p_lastModified, Object[] p_obsolete_recipient)
    {
        if(p_lastModified > i_node.lastModified())
        {
            remove(i_node.getKey(), p_obsolete_recipient);
            return true;
        }
        return false;
    }

    // If the URL cannot be converted to a File, the entry is treated as current.
    private boolean isObsolete(pObjectCacheNode i_node, URL p_file, Object[] p_obsolete_recipient)
    {
        try
        {
            return isObsolete(i_node, pURLUtil.getFile(p_file), p_obsolete_recipient);
        }
        catch(pUnsupportedEncodingException e)
        {
            return false;
        }
    }

    // Any exception while converting the URI means the entry is treated as current.
    private boolean isObsolete(pObjectCacheNode i_node, URI p_file, Object[] p_obsolete_recipient)
    {
        try
        {
            return isObsolete(i_node, pURIUtil.getFile(p_file), p_obsolete_recipient);
        }
        catch(Exception e)
        {
            return false;
        }
    }

    // Per-key staleness hook called by both get forms. Here it always returns false.
    private boolean isObsolete(pObjectCacheNode i_node, Object p_key)
    {
        return false;
    }

    /**
     * Put value into cache.
     * <br>Date is updated also.
     * @param p_key     key
     * @param p_value   value, if null, then pObject.NULL is used
     * @return          the cache node of the key
     */
    public pObjectCacheNode put(Object p_key, Object p_value)
    {
        // The whole put, including eviction and the added event, runs under the write lock.
        m_cache_lock.writeLock().lock();
        try
        {
            pObjectCacheNode i_node = m_cache.get(p_key);

            // An existing key keeps its node, creation date, locks and size. Only the value and
            // update time change, no added event fires, and no eviction runs.
            if(i_node != null)
            {
                // The old value leaves the value list before it is replaced, so the list keeps one
                // entry per key.
                if(m_list_values != null)
                {
                    m_list_values.removeElement(i_node.getValue());
                }
                i_node.setValue(p_value);
                if(m_list_values != null)
                {
                    m_list_values.addElement(i_node.getValue());
                }
            }
            else
            {
                // The node is created before it is inserted. Its constructor registers the dispose
                // listener on the key right away.
                i_node = new pObjectCacheNode(this, p_key, p_value);
                m_cache.put(toKey(p_key), i_node);
                if(m_list_nodes != null)
                {
                    m_list_nodes.addElement(i_node);
                }
                if(m_list_values != null)
                {
                    // The value list receives the value as passed, so a null put adds null here,
                    // while the node stores pObject.NULL.
                    m_list_values.addElement(p_value);
                }
                updated();
                fireObjectAddedEvent(p_value);
                // Eviction runs after the new node is in the map and lists. Each enforce method
                // skips the new node, so a put never evicts its own entry.
                enforceMaxSize(i_node);
                enforceMaxAge(i_node);
                enforceMaxSizeBytes(i_node);
            }
            return i_node;
        }
        finally
        {
            m_cache_lock.writeLock().unlock();
        }
    }

    public pObjectCacheNode put(Object p_key, Object p_value, long p_size)
    {
        // The size is applied after put has already run the byte limit. The new node's bytes
        // therefore only count toward the limit at a later insertion.
        pObjectCacheNode i_node = put(p_key, p_value);
        i_node.setSize(p_size);
        return i_node;
    }

    private void enforceMaxSize(pObjectCacheNode i_node)
    {
        // Worked example: limit 3 with four entries after a put. The list is sorted, and the first
        // unlocked node that is not the new one is removed, leaving 3.
        int i_max = getMaxSize();

        if(i_max > 1)
        {
            // Ensures the node list exists before sorting, since eviction walks it by index.
            getCacheNodes();
            sort();
            // Each pass removes at most one node and then rescans from the start of the list.
            while(m_list_nodes.size() > i_max)
            {
                boolean i_done = false;

                for(int i = 0; i<m_list_nodes.size(); i++)
                {
                    pObjectCacheNode i_node2 = (pObjectCacheNode) m_list_nodes.elementAt(i);

                    // Locked nodes and the node just put are never chosen, which can leave the
                    // cache above its limit.
                    if((i_node != i_node2) && (i_node2.getLockCount() <= 0))
                    {
                        remove(i_node2.m_data_key);
                        i_done = true;
                        break;
                    }
                }
                // Stops when every remaining node is locked or is the new node, rather than
                // looping forever.
                if(!i_done)
                    return;
            }
        }
    }

    // Same scheme as the count limit, but it loops while the byte total exceeds the limit.
    // Removing a node lowers the total by that node's size, so zero-size nodes are removed without
    // making progress.
    private void enforceMaxSizeBytes(pObjectCacheNode i_node)
    {
        long i_max = getMaxSizeBytes();

        if(i_max > 1)
        {
            getCacheNodes();
            sort();
            while(m_data_size > i_max)
            {
                boolean i_done = false;

                for(int i = 0; i<m_list_nodes.size(); i++)
                {
                    pObjectCacheNode i_node2 = (pObjectCacheNode) m_list_nodes.elementAt(i);

                    if((i_node != i_node2) && (i_node2.getLockCount() <= 0))
                    {
                        remove(i_node2.m_data_key);
                        i_done = true;
                        break;
                    }
                }
                if(!i_done)
                    return;
            }
        }
    }

    // Reorders the node list in place by last hit. Callers that list nodes, such as eviction and
    // JSON output, see them in this order.
    public void sort()
    {
        m_cache_lock.writeLock().lock();
        try
        {
            getCacheNodes();
            if(m_list_nodes != null)
            {
                m_list_nodes.sort(COMPARATOR_LASTHIT_ASCENDING);
            }
        }
        finally
        {
            m_cache_lock.writeLock().unlock();
        }
    }

    // Removes every unlocked node, other than the one just put, whose creation date is at least
    // the cache-wide limit old. It goes by creation date, not last hit.
    private void enforceMaxAge(pObjectCacheNode i_node)
    {
        long i_max_age_ms = getMaxAge();

        // Limits of 0 or 1 skip this scan. On get, the same limit is checked whenever it is above
        // 0.
        if(i_max_age_ms > 1)
        {
            getCacheNodes();
            sort();
            int i_len = m_list_nodes.size();
            for(int i = 0; i < i_len; i++)
            {
                pObjectCacheNode i_node2 = (pObjectCacheNode) m_list_nodes.elementAt(i);

                if((i_node != i_node2) && (i_node2.getLockCount() <= 0))
                {
                    // Worked example: limit 5000, created at 2000, now 7000. Then 2000 <= 2000
                    // holds, so the node is evicted.
                    if(i_node2.getCreationDate() <= (System.currentTimeMillis() - i_max_age_ms))
                    {
                        remove(i_node2.m_data_key);
                        // The index and bound are stepped back after each removal, to account for
                        // the node leaving the list during the walk.
                        i--;
                        i_len--;
                    }
                }
            }
        }

    }

    /**
     * Delete a cache entry.
     * @param p_key     the key of the entry to delete
     * @return          value or null
     */
    public Object remove(Object p_key)
    {
        return remove(p_key, (Object[])null);
    }

    /**
     * Delete a cache entry.
     * @param p_key     the key of the entry to delete
     * @return          value or null
     */
    private Object remove(Object p_key, Object[] p_obsolete_recipient)
    {
        // The map entry, list entries and byte total change under the write lock. Event, recipient
        // and dispose follow after the lock is released, unless the caller, such as put or clear,
        // still holds it.
        pObjectCacheNode i_node = null;
        m_cache_lock.writeLock().lock();
        try
        {
            // Removing an absent key changes nothing, fires no event and returns null.
            i_node = m_cache.remove(toKey(p_key));
            if(i_node != null)
            {
                if(m_list_nodes != null)
                {
                    m_list_nodes.removeElement(i_node);
                }
                if(m_list_values != null)
                {
                    m_list_values.removeElement(i_node.getValue());
                }
                // Sizes are never negative, so this test only skips the subtraction for zero-size
                // nodes.
                if(i_node.m_data_size > 0)
                {
                    m_data_size-= i_node.m_data_size;
                }
                updated();
            }
        }
        finally
        {
            m_cache_lock.writeLock().unlock();
        }
        // The removed event carries the stored value, which is pObject.NULL if null was put.
        if(i_node != null)
        {
            fireObjectRemovedEvent(i_node.getValue());
            if(p_obsolete_recipient != null)
            {
                // Only slot 0 of the recipient is written, so callers pass an array of length at
                // least one to receive the dropped value.
                p_obsolete_recipient[0] = i_node.getValue();
            }

            Object i_value;

            // The value is read before dispose, because dispose clears it.
            i_value = i_node.getValue();
            i_node.dispose();

            return i_value;
        }
        return null;
    }

    /**
     * Clear cache.
     */
    public void clear()
    {
        m_cache_lock.writeLock().lock();
        try
        {
            // With notification on, each entry goes through remove, so each fires a removed event
            // and its node is disposed. Otherwise the map is emptied in one step and only the
            // cleared event fires.
            if(PROP_CLEAR_NOTIFY_REMOVE_ALL_OBJECTS.getBoolean(getReadOnlyProperties()))
            {
                while(m_cache.size() > 0)
                {
                    remove(m_cache.keySet().iterator().next());
                }
            }
            m_cache.clear();
            // Resetting the total directly keeps it at 0 even when the nodes were not removed one
            // by one.
            m_data_size = 0;
            if(m_list_nodes != null)
            {
                m_list_nodes.clear();
            }
            if(m_list_values != null)
            {
                m_list_values.clear();
            }
            updated();
            fireClearedEvent();
        }
        finally
        {
            m_cache_lock.writeLock().unlock();
        }
    }

    /**
     * Increments the lock count for the key entry.
     * 
     * @param p_key     increment lock count for this entry
     * @return          lock count
     */
    public int lock(Object p_key)
    {
        return lock(p_key, null);
    }
    // A missing key is not created and returns 0, so only existing entries can be locked.
    public int lock(Object p_key, Object p_lock_owner)
    {
        pObjectCacheNode    i_node = getImpl(p_key);

        if(i_node != null)
        {
            return i_node.lock(p_lock_owner);
        }
        return 0;
    }

    /**
     * Decrements the lock count for the key entry.
     * @param p_key     decrement lock count for this entry
     */
    public int unlock(Object p_key)
    {
        return unlock(p_key, null);
    }
    // A missing key returns 0. The returned count is the one from the node's unlock, taken before
    // the optional removal.
    public int unlock(Object p_key, Object p_lock_owner)
    {
        pObjectCacheNode    i_node = getImpl(p_key);

        if(i_node != null)
        {
            int i_lockCount = i_node.unlock(p_lock_owner);

            // Also true when the count was already zero before this call, so with removal of
            // unlocked objects on, any unlock of an unlocked entry removes it.
            if(i_node.getLockCount() == 0)
            {
                if(removeUnlockedObjects())
                {
                    remove(p_key);
                }
            }
            return i_lockCount;
        }
        return 0;
    }

    // Missing keys report 0, the same as an existing entry without locks.
    public int getLockCount(Object p_key)
    {
        pObjectCacheNode    i_node = getImpl(p_key);

        return i_node != null ? i_node.getLockCount() : 0;
    }

    public long getLastHit(Object p_key)
    {
        pObjectCacheNode    i_node = getImpl(p_key);

        return i_node != null ? i_node.getLastHit() : 0;
    }

    /**
     * @return  time the object was stored (or updated) into the cache
     */
    public long getLastUpdate(Object p_key)
    {
        pObjectCacheNode    i_node = getImpl(p_key);

        return i_node != null ? i_node.lastModified() : 0;
    }

    public long getCreationDate(Object p_key)
    {
        pObjectCacheNode    i_node = getImpl(p_key);

        return i_node != null ? i_node.getCreationDate() : 0;
    }

    /**
     * Getter of the collection.
     */
    @Override
    public Collection<Object> getCollection()
    {
        // Returns the live key set of the map, the same as keySet. The lock covers only obtaining
        // it.
        m_cache_lock.readLock().lock();
        try
        {
            return m_cache.keySet();
        }
        finally
        {
            m_cache_lock.readLock().unlock();
        }
    }

    /**
     * Getter of the property.
     */
    @Override
    public Object[] getObjectList()
    {
        // A copy of the keys taken under the read lock, so it does not change when the cache
        // changes.
        m_cache_lock.readLock().lock();
        try
        {
            return m_cache.keySet().toArray(pObject.OBJECTS_EMPTY_ARRAY);
        }
        finally
        {
            m_cache_lock.readLock().unlock();
        }
    }

    @Override
    public String toString()
    {
        // A non-empty name is returned on its own. The full dump is produced only for unnamed
        // caches.
        if(pString.isValid(m_data_name))
            return m_data_name;

        StringBuilder   i_result = new StringBuilder("pObjectCache: {\n");

        i_result.append("\tcount: ");
        i_result.append(size());
        i_result.append("\n\tsize: ");
        i_result.append(m_data_size);
        i_result.append('\n');
        // The values view is fetched under the read lock and then iterated after the lock is
        // released, so concurrent puts and removes are not blocked during rendering.
        Collection<pObjectCacheNode> i_values = null;
        m_cache_lock.readLock().lock();
        try
        {
            i_values = m_cache.values();
        }
        finally
        {
            m_cache_lock.readLock().unlock();
        }
        for(tv.selridor.ptools.util.pObjectCache.pObjectCacheNode i_node : i_values)
        {
            // Each node is rendered through toString(Object), which renders null as the text
            // "null".
            pString.addPrefix(i_result, toString(i_node), '\t');
            i_result.append('\n');
        }
        i_result.append('}');
        return i_result.toString();
    }

    public String toString(Object p_obj)
    {
        return pString.valueOf(p_obj, "null");
    }

    @Override
    public String getName()
    {
        return m_data_name;
    }

    @Override
    public long lastModified()
    {
        return m_data_last_modified;
    }

    @Override
    public void updated()
    {
        m_data_last_modified = System.currentTimeMillis();
    }

    @Override
    public String toJSONString()
    {
        pJSONObjectBuilder i_result = new pJSONObjectBuilder();
        append(i_result);
        return i_result.toJSONString();
    }

    @Override
    public void append(pJSONObjectBuilder p_builder)
    {
        // Limits, count, byte total and update time come first, then the nodes in last-hit order.
        p_builder.addMember("id", getID());
        p_builder.addMember("maxage_ms", getMaxAge());
        p_builder.addMember("maxsize", getMaxSize());
        p_builder.addMember("maxsize_bytes", getMaxSizeBytes());
        p_builder.addMember("count", m_cache.size());
        p_builder.addMember("size", Double.valueOf(m_data_size));
        if(lastModified() > 0)
        {
            p_builder.addDateMember("updated", lastModified());
        }
        Object[] i_nodes = null;
        // The write lock is needed because sort reorders the node list in place. The node array is
        // copied out before the lock is released.
        m_cache_lock.writeLock().lock();
        try
        {
            getCacheNodes();
            sort();
            i_nodes = m_list_nodes.getObjectList();
        }
        finally
        {
            m_cache_lock.writeLock().unlock();
        }
        p_builder.addArray("nodes");
        for(Object i_node : i_nodes)
        {
            // Every cache node implements pHasJSONString, so each node in the list becomes one
            // JSON object in the array.
            if(i_node instanceof pString.pHasJSONString)
            {
                p_builder.addArrayObject();
                ((pString.pHasJSONString)i_node).append(p_builder);
                p_builder.closeObject();
            }
        }
        p_builder.closeArray();
    }

    // Synchronized on the class, so concurrent first calls create only one default cache.
    public synchronized static pObjectCache getDefaultInstance()
    {
        if(DEFAULT == null)
        {
            DEFAULT = new pObjectCache("cache.default", "Default Cache");
        }
        return DEFAULT;
    }
    // Objects that do not implement pHasCache, including null, are ignored.
    public static void clearCache(Object p_object)
    {
        if(p_object instanceof pHasCache)
        {
            ((pHasCache)p_object).clearCache();
        }
    }
}
