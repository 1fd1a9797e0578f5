/*
 * Keeps arbitrary keyed values in an insertion-ordered map guarded by a read-write lock, wrapping
 * each value in a node that records when it was last updated. Reads move a hit to the newest end
 * of the map, so when a maximum size above one is configured the map drops the least recently used
 * entry. When obsolete removal is on, which is the default, a hit whose File, URL, URI or
 * timestamped key is newer than its node is removed and reported as a miss. Per-key dispose
 * listeners let a key evict itself. Nested helpers wrap a private cache around loading text files,
 * text resources, property resources and parsed data files, and they log failures instead of
 * throwing.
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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.selridor.ptools.io.pFileReadWriteLock;
import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;

public class pSmallObjectCache implements pString.pHasJSONString
  {
	public static final String TRACE_PREFIX = "ObjectCache"; 
	
  /**
   * Wraps one cached value with its update time. A null value is stored as pObject.NULL, so
   * getValue on a present node never returns null.
   */
  private static class pObjectCacheNode implements pHasName,  pHasLastModified, pHasObjectValue, pString.pHasLongString, pString.pHasJSONString
    {
    /**
     * Milliseconds since the epoch, compared against key timestamps in the isObsolete checks.
     */
    private long m_date_lastUpdate = 0; 
    private Object m_data_value;

    public pObjectCacheNode(pSmallObjectCache p_data_cache, Object p_key, Object p_value)
      {
      setValue(p_value);
      }

    public void dispose()
      {
      m_data_value = null;
      }

    public Object getValue()
      {
      return m_data_value;
      }

    private void setValue(Object p_value)
      {
      // A File value takes its own modification time rather than the moment of caching. For
      // example, a file modified at 1500 and cached at 2000 is stamped 1500.
      m_date_lastUpdate = p_value instanceof File ? 
        ((File) p_value).lastModified() : System.currentTimeMillis();
      m_data_value = (p_value == null) ? pObject.NULL : p_value; 
      }

    public long lastModified()
      {
      return m_date_lastUpdate;
      }

    public void updated()
      {
      m_date_lastUpdate = System.currentTimeMillis();
      }

    public String getName()
      {
      if (m_data_value instanceof pHasName)
        {
        return ((pHasName) m_data_value).getName();
        }
      return null;
      }

    /**
     * Uses the value's own long form when it offers one and indents each line by two tabs. A
     * failure while rendering is logged and replaced by <failed>, so a dump of the whole cache
     * still completes.
     */
    public String toLongString()
      {
      final pBaseStringBuilder i_result = new pBaseStringBuilder();
      i_result.append(':');
      i_result.append("\n\tupdated: ");
      i_result.append(pDateUtil.getThreadLocal(lastModified()));
      i_result.append("\n\tvalue: \n");
      try
        {
        if (getValue() instanceof pString.pHasLongString)
          {
          pString.addPrefix(i_result,
              ((pString.pHasLongString) getValue()).toLongString(), "\t\t");
          }
        else
          {
          pString.addPrefix(i_result, Objects.toString(getValue(), null), "\t\t");
          }
        }
      catch (Throwable ex)
        {
        if (pStaticTraceImpl.isErrorEnabled())
          {
          pStaticTraceImpl.error(TRACE_PREFIX, "Failed to render cached value", ex);
          }
        i_result.append("<failed>");
        }
      return i_result.toString();
      }

    /**
     * Same layout as toLongString, but it always uses the value's plain toString and does not
     * catch failures.
     */
    public String toString()
      {
      final pBaseStringBuilder i_result = new pBaseStringBuilder();
      i_result.append(':');
      i_result.append("\n\tupdated: ");
      i_result.append(pDateUtil.getThreadLocal(lastModified()));
      i_result.append("\n\tvalue: \n");
      pString.addPrefix(i_result, Objects.toString(getValue(), null), "\t\t");
      return i_result.toString();
      }

    public String toJSONString()
      {
      final pJSONObjectBuilder i_result = new pJSONObjectBuilder();
      append(i_result);
      return i_result.toJSONString();
      }

    /**
     * Adds the update time and the value as members of whatever object the builder has open; the
     * cache's append opens and closes that object around this call.
     */
    public void append(pJSONObjectBuilder p_builder)
      {
      p_builder.addDateMember("updated", lastModified());
      p_builder.addMember("value", getValue());
      }
    }

	/**
	 * When true, get checks timestamped keys against the node time and drops stale entries.
	 */
	public static final pBooleanProperty PROP_REMOVE_OBSOLETE_OBJECTS = new pBooleanProperty("objects.obsolete.remove", true);
	/**
	 * When true, clear removes entries one at a time through remove, so each key's dispose
	 * listener is detached and each node disposed before the map is emptied.
	 */
	public static final pBooleanProperty PROP_CLEAR_NOTIFY_REMOVE_ALL_OBJECTS = new pBooleanProperty("clear.notify.remove.all.objects", false);
  /**
   * Maximum entry count. The default of 0, like a value of 1, turns eviction off, because
   * removeEldestEntry only evicts when the value is above one.
   */
  public static final pIntegerProperty PROP_MAX_SIZE = new pIntegerProperty("size.max", 0, 0,  Integer.MAX_VALUE);	

/**
 * Cache helper that caches text files; throws no checked exceptions. Exceptions are logged.
 */
  public static class pObjectCache_TextFiles
    {
    private final pSmallObjectCache m_data_cache = new pSmallObjectCache();
    private final String m_data_trace_prefix;

    public pObjectCache_TextFiles(String p_trace_prefix)
      { 
      this.m_data_trace_prefix = p_trace_prefix;
      }
    
    /**
     * On a miss, reads and caches the file's text. If reading throws, nothing is cached, the error
     * is logged and null is returned, so the next call tries again.
     */
    public String getText(File p_file)
      {
      Object i_content = m_data_cache.get(p_file);
      if (i_content == null)
        {
        try
          {
          m_data_cache.put(p_file, i_content = pUnix.readTextFile(p_file));
          }
        catch (Exception ex)
          {
          if (pStaticTraceImpl.isErrorEnabled())
            {
            pStaticTraceImpl.error(m_data_trace_prefix, "Failed to read text file: ",
                p_file.getAbsolutePath(), ex);
            }
          }
        }
      return Objects.toString(i_content, null);
      }
    }	
/**
 * Cache helper that caches text resources; throws no checked exceptions. Exceptions are logged.
 */
  public static class pObjectCache_TextResources
    {
    private final pSmallObjectCache m_data_cache = new pSmallObjectCache();
    private final String m_data_trace_prefix;
    private final Class<?> m_data_class;

    public pObjectCache_TextResources(String p_trace_prefix, Class<?> p_class)
      { 
      this.m_data_trace_prefix = p_trace_prefix;
      this.m_data_class = p_class;
      }
    
    /**
     * Looks up with the caller's sequence but stores under its String form. A non-String
     * CharSequence still hits through toKey, while the stored key stays a stable String.
     */
    public String getText(CharSequence p_path)
      {
      Object i_content = m_data_cache.get(p_path);
      if (i_content == null)
        {
        final String i_path = p_path.toString();
        try
          {
          m_data_cache.put(i_path, i_content = 
            pResourceUtil.readTextResource(m_data_class, i_path));
          }
        catch (Exception ex)
          {
          if (pStaticTraceImpl.isErrorEnabled())
            {
            pStaticTraceImpl.error(m_data_trace_prefix, "Failed to read text resource: ",
                i_path, " (class: ", m_data_class.getCanonicalName(), ")", ex);
            }
          }
        }
      return Objects.toString(i_content, null);
      }
    }
/**
 * Cache helper that caches property resources; throws no checked exceptions. Exceptions are logged.
 */
  public static class pObjectCache_PropertyResources
    {
    private final pSmallObjectCache m_data_cache = new pSmallObjectCache();
    private final String m_data_trace_prefix;
    private final Class<?> m_data_class;

    public pObjectCache_PropertyResources(String p_trace_prefix, Class<?> p_class)
      { 
      this.m_data_trace_prefix = p_trace_prefix;
      this.m_data_class = p_class;
      }
    
    /**
     * A load that returns null is still put, which stores pObject.NULL. Later calls then get a
     * non-null hit and skip the reload, and the instanceof check decides what is returned.
     */
    public Properties getProperties(String p_path)
      {
      Object i_content = m_data_cache.get(p_path);
      if (i_content == null)
        {
        try
          {
          m_data_cache.put(p_path, i_content = loadProperties(m_data_class, p_path));
          }
        catch (Exception ex)
          {
          if (pStaticTraceImpl.isErrorEnabled())
            {
            pStaticTraceImpl.error(m_data_trace_prefix, "Failed to read property file resource: ",
                p_path, " (class: ", m_data_class.getCanonicalName(), ")", ex);
            }
          }
        }
      return (i_content instanceof Properties) ? (Properties) i_content : null;
      }
    
    protected pProperties create(String p_id)
      {
      return new pProperties(p_id);
      }
    
    /**
     * Resolves the URL first, which lets it report a missing resource apart from one that cannot
     * be opened, and gives the properties their name and source URL. Returns null when the
     * resource is missing, cannot be opened or fails to load.
     */
    public pProperties loadProperties(Class<?> p_class, String p_path)
      {
      InputStream i_is = null;
      try
        {
        URL i_url = p_class.getResource(p_path);
        if (i_url != null)
          {
          i_is = p_class.getResourceAsStream(p_path);
          if (i_is != null)
            {
            pProperties i_props = create(i_url.toString());
            pPropertiesUtil.load(i_props, i_is, null);
            // Closing here and clearing the variable means the finally block only has a stream to
            // close when loading threw.
            i_is.close();
            i_is = null;
            i_props.setURL(i_url);
            if (pStaticTraceImpl.isDebugEnabled())
              {
              pStaticTraceImpl.debug(m_data_trace_prefix, "Sucessfully loaded property resource file: ", p_path);
              }
            return i_props;
            }
          else
            {
            if (pStaticTraceImpl.isErrorEnabled())
              {
              pStaticTraceImpl.info(m_data_trace_prefix, "Failed to open resource file: ", p_path);
              }
            }
          }
        else
          {
          if (pStaticTraceImpl.isErrorEnabled())
            {
            pStaticTraceImpl.error(m_data_trace_prefix, "Failed to find resource file: ", p_path);
            }
          }
        }
      catch (IOException ex)
        {
        if (pStaticTraceImpl.isErrorEnabled())
          {
          pStaticTraceImpl.error(m_data_trace_prefix, "Failed to load resource file: ", p_path, ex);
          }
        }
      finally
        {
        pCloseableUtil.close(i_is, m_data_trace_prefix, "resource file", p_path);
        }
      return null;
      }
    }	
/**
 * Cache helper that caches data file objects; throws no checked exceptions. Exceptions are logged.
 */
  public static abstract class pObjectCache_DataFile<T> 
    {
    private final pSmallObjectCache m_data_cache = new pSmallObjectCache();
    /**
     * Serializes cache lookup and parsing, so within one helper only one caller at a time can
     * parse a file.
     */
    private final Object m_cache_lock = new Object();
    private final String m_data_trace_prefix;
    private final FileFilter m_data_filter;

    public pObjectCache_DataFile(String p_trace_prefix)
      {
      this(p_trace_prefix, null);
      }
    
    public pObjectCache_DataFile(String p_trace_prefix, FileFilter p_filter)
      {
      m_data_trace_prefix = p_trace_prefix;
      m_data_filter = p_filter;
      }

    public pSmallObjectCache getCache()
      {
      return m_data_cache;
      }

    public FileFilter getFilter()
      {
      return m_data_filter;
      }

    /**
     * With no filter, every file is accepted.
     */
    public boolean accept(File p_file)
      {
      FileFilter i_filter = getFilter();
      return i_filter != null ? i_filter.accept(p_file) : true;
      }
    
    public abstract T parseData(File p_file, boolean p_parse_siblings) throws Exception;
    
    // p_parse_siblings is passed on to parseData and tells whether siblings should be parsed as well
    public final T getData(File p_file)
      {
      return getData(p_file, false);
      }
    
    /**
     * Returns null for a missing, unreadable or rejected file, and also when parsing fails or
     * yields null.
     */
    public T getData(File p_file, boolean p_parse_siblings)
      {
      if (!p_file.exists())
        {
        return null;
        }
      if (!p_file.canRead())
        {
        return null;
        }
      if (accept(p_file))
        {
        // The per-file read lock is held through the lookup and the parse, and released in finally
        // even if parsing throws.
        pFileReadWriteLock.pReadLock i_lock = pFileReadWriteLock.getReadLock(p_file);
        try
          {
          Object i_result = null;
          synchronized (m_cache_lock)
            {
            i_result = m_data_cache.get(p_file);
            // pObject.NULL marks an earlier failed or empty parse, so it counts as a miss and
            // parsing is retried.
            if (i_result == null || i_result == pObject.NULL)
              {
              // A placeholder is stored before parsing. If parseData throws or returns null, the
              // placeholder stays, and the next call treats it as a miss.
              m_data_cache.put(p_file, pObject.NULL);
              try
                {
                T i_data = parseData(p_file, p_parse_siblings);
                if (i_data != null)
                  {
                  m_data_cache.put(p_file, i_result = i_data);
                  }
                }
              catch (Throwable ex)
                {
                if (pStaticTraceImpl.isErrorEnabled())
                  {
                  pStaticTraceImpl.error(m_data_trace_prefix, 
                    "Failed to read data from file: ", p_file.getAbsolutePath(), ex);
                  }
                }
              }
            else
              {
              if (pStaticTraceImpl.isDebugEnabled())
                {
                pStaticTraceImpl.debug(m_data_trace_prefix, 
                  "Reading file: ", p_file.getAbsolutePath(), ": retrieved from cache");
                }
              }
            }
          return (i_result == null || i_result == pObject.NULL) ? null : (T) i_result;
          }
        finally
          {
          i_lock.unlock();
          }
        }
      return null;
      }
    
    /**
     * Drops the cached result so the next getData reparses. Returns the removed value, or null if
     * nothing was cached.
     */
    public Object remove(Object p_key)
      {
      return m_data_cache.remove(p_key, null);
      }
    }	
	
  /**
   * Guards m_cache; the properties field is guarded separately by the synchronized accessors.
   */
  private final ReentrantReadWriteLock m_cache_lock = new ReentrantReadWriteLock();
  /**
   * The map keeps insertion order, not access order. touch re-inserts each hit at the newest end,
   * so the eldest entry is the least recently used one.
   */
  private final LinkedHashMap<Object, pObjectCacheNode> m_cache;
  private pProperties m_properties = pProperties.DEFAULT;
  /**
   * put registers this on each key. When a key fires object.dispose, the event source's entry is
   * removed.
   */
  private final PropertyChangeListener m_listener_dispose = new PropertyChangeListener() 
    {
    public void propertyChange(PropertyChangeEvent p_event)
      {
      remove(p_event.getSource());
      }
    };
  
  public pSmallObjectCache()
    {
    super();
    m_cache = new LinkedHashMap<Object, pObjectCacheNode>()
      {
      private static final long serialVersionUID = 582657670299035867L;

      // LinkedHashMap calls this after each put. Example: with a maximum of 3, inserting a fourth
      // key makes size 4, so the eldest entry is evicted, its listener detached and its node
      // disposed.
      protected boolean removeEldestEntry(Map.Entry<Object, pObjectCacheNode> eldest)
        {
        int i_max = getMaxSize();
        if (i_max > 1 && size() > i_max)
          {
          evicted(eldest);
          return true;
          }
        return false;
        }
      };
    }

  public pSmallObjectCache(int p_capacity)
    {
    super();
    // Same eviction rule as the default constructor, but with a starting map capacity.
    m_cache = new LinkedHashMap<Object, pObjectCacheNode>(p_capacity)
      {
      private static final long serialVersionUID = 582657670299035867L;

      protected boolean removeEldestEntry(Map.Entry<Object, pObjectCacheNode> eldest)
        {
        int i_max = getMaxSize();
        if (i_max > 1 && size() > i_max)
          {
          evicted(eldest);
          return true;
          }
        return false;
        }
      };
    }

  /**
   * Eviction bypasses remove, so the listener detach and dispose that remove performs are repeated
   * here.
   */
  private void evicted(Map.Entry<Object, pObjectCacheNode> p_eldest)
    {
    pChangeSupportUtil.removePropertyChangeListener(p_eldest.getKey(), "object.dispose", m_listener_dispose);
    p_eldest.getValue().dispose();
    }

  public synchronized pProperties getReadOnlyProperties()
    {
    return m_properties;
    }
  
  /**
   * Swaps the shared DEFAULT instance for a private one before any write, so the setters never
   * change the defaults that every other cache reads.
   */
  public synchronized pProperties getReadWriteProperties()
    {
    if (m_properties == pProperties.DEFAULT)
      {
      m_properties = new pProperties();
      }
    return m_properties;
    }

  public boolean removeObsoleteObjects()
    {
    return PROP_REMOVE_OBSOLETE_OBJECTS.getBoolean((pReadOnlyProperties) getReadOnlyProperties());
    }

  public void setRemoveObsoleteObjects(boolean p_set)
    {
    PROP_REMOVE_OBSOLETE_OBJECTS.setValue(getReadWriteProperties(), null, Boolean.toString(p_set));
    }
  
  public int getMaxSize()
    {
    return PROP_MAX_SIZE.getInteger(getReadOnlyProperties());
    }

  public void setMaxSize(int p_max)
    {
    PROP_MAX_SIZE.setValue(getReadWriteProperties(), null, pString.toString(p_max));
    }

  public int size()
    {
    m_cache_lock.readLock().lock();
    try
      {
      return m_cache.size();
      }
    finally
      {
      m_cache_lock.readLock().unlock();
      }
    }
  
  /**
   * Copies the nodes under the read lock and unwraps them afterwards; a stored null comes back as
   * pObject.NULL.
   */
  public synchronized Object[] values()
    {
    Object[] i_nodes = null;
    m_cache_lock.readLock().lock();
    try
      {
      i_nodes = m_cache.values().toArray();
      }
    finally
      {
      m_cache_lock.readLock().unlock();
      }
    for (int i=0; i < i_nodes.length; i++)
      {
      i_nodes[i] = ((pObjectCacheNode) i_nodes[i]).getValue();
      }
    return i_nodes;
    }

  /**
   * One reusable wrapper per thread, so a lookup by a non-String CharSequence does not allocate a
   * String.
   */
  private static final ThreadLocal<pSubString> m_data_substring = new ThreadLocal<pSubString>()
    {
    protected pSubString initialValue()
      {
      return new pSubString("", 0, 0);
      };
    };

  /**
   * The thread's next call reinitializes the returned wrapper, so any code that stores a key
   * replaces it with p_key.toString() first.
   */
  private Object toKey(Object p_key)
    {
    if (p_key instanceof CharSequence && !(p_key instanceof String))
      {
      final pSubString i_sstring = m_data_substring.get();
      i_sstring.init((CharSequence) p_key, 0);
      return i_sstring;
      }
    return p_key;
    }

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
   * Removing and re-inserting moves the entry to the newest end of the order. A key that is absent
   * by now, for example because another thread removed it, is left out.
   */
  private void touch(Object p_key)
    {
    m_cache_lock.writeLock().lock();
    try
      {
      final Object i_tokey = toKey(p_key);
      final pObjectCacheNode i_current = m_cache.remove(i_tokey);
      if (i_current != null)
        {
        m_cache.put(i_tokey instanceof pSubString ? p_key.toString() : i_tokey, i_current);
        }
      }
    finally
      {
      m_cache_lock.writeLock().unlock();
      }
    }

  public Object get(Object p_key)
    {
    return get(p_key, null);
    }

  /**
   * Each timestamp check that finds the key newer than the node removes the entry, copies the old
   * value into p_obsolete_recipient[0] when an array is given, and returns null. Example: a File
   * key modified at 1500 with a node stamped 1000 is dropped, while one modified at 900 is kept
   * and touched.
   */
  public Object get(Object p_key, Object[] p_obsolete_recipient)
    {
    pObjectCacheNode i_node = getImpl(p_key);
    if (i_node != null)
      {
      if (removeObsoleteObjects())
        {
        if (p_key instanceof URL)
          {
          if (isObsolete(i_node, (URL) p_key, p_obsolete_recipient)) return null;
          }
        if (p_key instanceof URI)
          {
          if (isObsolete(i_node, (URI) p_key, p_obsolete_recipient)) return null;
          }
        if (p_key instanceof File)
          {
          if (isObsolete(i_node, (File) p_key, p_obsolete_recipient)) return null;
          }
        if (p_key instanceof pHasLastModified)
          {
          if (isObsolete(i_node, (pHasLastModified) p_key, p_obsolete_recipient)) return null;
          }
        // The hook runs for every key type, and a true result is acted on here rather than inside
        // the hook.
        if (isObsolete(i_node, p_key))
          {
          remove(p_key, p_obsolete_recipient);
          return null;
          }
        }
      // touch system
      touch(p_key);
      // A present entry never yields null here, because setValue stores null as pObject.NULL.
      return i_node.getValue();
      }
    return null;
    }

  /**
   * Compares the node against a timestamp the caller supplies, instead of one read from the key.
   */
  public Object get(Object p_key, long p_lastModified, Object[] p_obsolete_recipient)
    {
    pObjectCacheNode i_node = getImpl(p_key);
    if (i_node != null)
      {
      if (removeObsoleteObjects())
        {
        if (isObsolete(p_key, i_node, p_lastModified, p_obsolete_recipient)) return null;
        else if (isObsolete(i_node, p_key))
          {
          remove(p_key, p_obsolete_recipient);
          return null;
          }
        }
      // touch system
      touch(p_key);
      return i_node.getValue();
      }
    return null;
    }

  private boolean isObsolete(pObjectCacheNode p_node,
    pHasLastModified p_key, Object[] p_obsolete_recipient)
    {
    if (p_key == null)
      {
      return false;
      }
    final long i_time = p_key.lastModified();
    // A timestamp of 0 or less counts as unknown and never makes the node obsolete.
    if (i_time > 0 && i_time > p_node.lastModified())
      {
      remove(p_key, p_obsolete_recipient);
      return true;
      }
    return false;
    }

  private boolean isObsolete(pObjectCacheNode i_node, File p_file, Object[] p_obsolete_recipient)
    {
    if (p_file == null)
      {
      return false;
      }
    // File.lastModified returns 0 for a missing file, so deleting the file does not make its entry
    // obsolete.
    if (p_file.lastModified() > i_node.lastModified())
      {
      remove(p_file, p_obsolete_recipient);
      return true;
      }
    return false;
    }

  private boolean isObsolete(Object p_key, pObjectCacheNode i_node, long p_lastModified, Object[] p_obsolete_recipient)
    {
    if (p_lastModified > i_node.lastModified())
      {
      remove(p_key, p_obsolete_recipient);
      return true;
      }
    return false;
    }

  /**
   * Only URLs that resolve to a local file are checked. Other URLs, and encoding failures, leave
   * the entry valid.
   */
  private boolean isObsolete(pObjectCacheNode i_node, URL p_file, Object[] p_obsolete_recipient)
    {
    try
      {
      final File i_file = pURLUtil.getFile(p_file);
      return i_file != null && isObsolete(p_file, i_node, i_file.lastModified(), p_obsolete_recipient);
      }
    catch (pUnsupportedEncodingException e)
      {
      return false;
      }
    }

  /**
   * Same rule as for URLs: a URI that does not resolve to a file, or that fails while resolving,
   * leaves the entry valid.
   */
  private boolean isObsolete(pObjectCacheNode i_node, URI p_file, Object[] p_obsolete_recipient)
    {
    try
      {
      final File i_file = pURIUtil.getFile(p_file);
      return i_file != null && isObsolete(p_file, i_node, i_file.lastModified(), p_obsolete_recipient);
      }
    catch (Exception e)
      {
      return false;
      }
    }

  /**
   * Hook that lets subclasses drop entries by a rule other than timestamps; as written here,
   * nothing is obsolete.
   */
  protected boolean isObsolete(pObjectCacheNode i_node, Object p_key)
    {
    return false;
    }

  /**
   * An existing entry keeps its place in the order and only gets a new value and stamp. A new
   * entry is added at the newest end, may trigger eviction, and gets a dispose listener on the
   * caller's key.
   */
  public void put(Object p_key, Object p_value)
    {
    m_cache_lock.writeLock().lock();
    try
      {
      final Object i_tokey = toKey(p_key);
      pObjectCacheNode i_node = m_cache.get(i_tokey);
      if (i_node != null)
        {
        i_node.setValue(p_value);
        }
      else
        {
        i_node = new pObjectCacheNode(this, i_tokey, p_value);
        m_cache.put(i_tokey instanceof pSubString ? p_key.toString() : i_tokey,  i_node);
        pChangeSupportUtil.addPropertyChangeListener(p_key, "object.dispose", m_listener_dispose);
        }
      }
    finally
      {
      m_cache_lock.writeLock().unlock();
      }
    }

  public Object remove(Object p_key)
    {
    return remove(p_key, null);
    }

  /**
   * Only the map removal runs under the write lock; detaching the listener and disposing the node
   * happen after unlocking. Returns the removed value, or null if the key was absent.
   */
  private Object remove(Object p_key, Object[] p_obsolete_recipient)
    {
    pObjectCacheNode i_node = null;
    m_cache_lock.writeLock().lock();
    try
      {
      i_node = m_cache.remove(toKey(p_key));
      }
    finally
      {
      m_cache_lock.writeLock().unlock();
      }
    if (i_node != null)
      {
      if (p_obsolete_recipient != null)
        {
        p_obsolete_recipient[0] = i_node.getValue();
        }
      final Object i_value = i_node.getValue();
      pChangeSupportUtil.removePropertyChangeListener(p_key, "object.dispose", m_listener_dispose);
      i_node.dispose();
      return i_value;
      }
    return null;
    }

  public void clear()
    {
    m_cache_lock.writeLock().lock();
    try
      {
      // Removing through remove works while this thread already holds the write lock, because that
      // lock is reentrant.
      if (PROP_CLEAR_NOTIFY_REMOVE_ALL_OBJECTS.getBoolean((pReadOnlyProperties) getReadOnlyProperties()))
        {
        while (m_cache.size() > 0)
          {
          remove(m_cache.keySet().iterator().next());
          }
        }
      m_cache.clear();
      }
    finally
      {
      m_cache_lock.writeLock().unlock();
      }
    }

  /**
   * Returns 0 when the key is absent.
   */
  public long getLastUpdate(Object p_key)
    {
    pObjectCacheNode i_node = getImpl(p_key);
    return (i_node != null) ? i_node.lastModified() : 0;
    }
  
  public Collection<Object> getCollection()
    {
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
   * Returns a snapshot of the keys, ordered from least to most recently used.
   */
  public Object[] getObjectList()
    {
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

  public String toString()
    {
    final pBaseStringBuilder i_result = new pBaseStringBuilder("pObjectCache: {\n"); 
    m_cache_lock.readLock().lock();
    try
      {
      i_result.append("\tcount: ");
      i_result.append(size());
      i_result.append('\n');
      for (Map.Entry<Object, pObjectCacheNode> i_entry: m_cache.entrySet())
        {
        i_result.append("\tkey: ");
        i_result.append(i_entry.getKey());
        i_result.append('\n');
        pString.addPrefix(i_result, i_entry.getValue().toString(), '\t');
        i_result.append('\n');
        }
      }
    finally
      {
      m_cache_lock.readLock().unlock();
      }
    i_result.append('}');
    return i_result.toString();
    }

  public String toJSONString()
    {
    final pJSONObjectBuilder i_result = new pJSONObjectBuilder();
    append(i_result);
    return i_result.toJSONString();
    }

  /**
   * The lock covers only the member additions, and the nodes array is closed after unlocking. Each
   * entry becomes an object that holds its key, followed by the node's update time and value.
   */
  public void append(pJSONObjectBuilder p_builder)
    {
    p_builder.addMember("maxsize", getMaxSize());
    m_cache_lock.writeLock().lock();
    try
      {
      p_builder.addMember("count", m_cache.size());
      p_builder.addArray("nodes");
      for (Map.Entry<Object, pObjectCacheNode> i_entry: m_cache.entrySet())
        {
        if (i_entry.getValue() instanceof pString.pHasJSONString)
          {
          p_builder.addArrayObject();
          p_builder.addMember("key", i_entry.getKey());
          ((pString.pHasJSONString) i_entry.getValue()).append(p_builder);
          p_builder.closeObject();
          }
        }
      }
    finally
      {
      m_cache_lock.writeLock().unlock();
      }
    p_builder.closeArray();
    }
  }
