/*
 * Keeps an in-memory key-to-value store where each entry records a last-update time, guarded by a
 * read/write lock, with no method that removes entries. Nested loader classes each own a private
 * store and fill it on the first miss for a path or file: text files, text resources, property
 * resources (as pProperties or a plain map) and parsed data files. Lookups wrap non-String
 * character sequences in a reusable per-thread substring, while puts store such keys as String. A
 * null value is stored as the pObject.NULL sentinel, so callers can tell a cached null from a
 * missing key.
 */
package tv.selridor.ptools.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.selridor.ptools.io.pFileReadWriteLock;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;

/**
 * The map is guarded by m_cache_lock, while the m_properties field is guarded by this object's
 * monitor through the synchronized accessors.
 */
public class pUnlimitedObjectCache implements pString.pHasJSONString
{
	public static final String TRACE_PREFIX = "ObjectCache";
	// -------------------------------------------------------------------------
	// PRIVATE CACHE
	// -------------------------------------------------------------------------
	private static class pObjectCacheNode implements pHasName, pHasLastModified, pHasObjectValue, pString.pHasLongString, pString.pHasJSONString
	{
		/**
		 * Each cache entry wraps one value with its last-update time; the node is kept and mutated
		 * in place when its key is written again.
		 */
		public pObjectCacheNode(Object p_value)
		{
			setValue(p_value);
		}
		public void dispose()
		{
			m_data_value = null;
		}
		@Override public Object getValue()
		{
			return m_data_value;
		}
		private void setValue(Object p_value)
		{
			// A File value takes the file's own modification time instead of the clock. A null
			// value becomes pObject.NULL, so get returns that sentinel rather than null and the
			// entry still counts as present.
			m_date_lastUpdate = p_value instanceof File ? ((File)p_value).lastModified() : System.currentTimeMillis();
			m_data_value = (p_value == null) ? pObject.NULL : p_value;
		}
		@Override public long lastModified()
		{
			return m_date_lastUpdate;
		}
		/**
		 * Refreshes the timestamp to now without touching the value.
		 */
		@Override public void updated()
		{
			m_date_lastUpdate = System.currentTimeMillis();
		}
		@Override public String getName()
		{
			if (m_data_value instanceof pHasName)
			{
				return ((pHasName)m_data_value).getName();
			}
			else
			{
				return null;
			}
		}
		/**
		 * Uses the value's long form when it has one. Any Throwable while rendering is traced and
		 * replaced with "<failed>", so one bad value cannot break a dump of the whole cache.
		 */
		@Override public String toLongString()
		{
			pBaseStringBuilder i_result = new pBaseStringBuilder();
			i_result.append(':');
			i_result.append("\n\tupdated: ");
			i_result.append(pDateUtil.getThreadLocal(lastModified()));
			i_result.append("\n\tvalue: \n");
			try
			{
				if (getValue() instanceof pString.pHasLongString)
				{
					pString.addPrefix(i_result, ((pString.pHasLongString)getValue()).toLongString(), "\t\t");
				}
				else
				{
					pString.addPrefix(i_result, Objects.toString(getValue(), null), "\t\t");
				}
			}
			catch (Throwable ex)
			{
				if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX, "Failed to render cached value", ex);
				i_result.append("<failed>");
			}
			return i_result.toString();
		}
		@Override public String toString()
		{
			pBaseStringBuilder i_result = new pBaseStringBuilder();
			i_result.append(':');
			i_result.append("\n\tupdated: ");
			i_result.append(pDateUtil.getThreadLocal(lastModified()));
			i_result.append("\n\tvalue: \n");
			pString.addPrefix(i_result, Objects.toString(getValue(), null), "\t\t");
			return i_result.toString();
		}
		/**
		 * Produces an object with an "updated" date member and a "value" member, the same members
		 * append writes into an enclosing builder.
		 */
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
			p_builder.addDateMember("updated", lastModified());
			p_builder.addMember("value", getValue());
		}

		// data
		private long m_date_lastUpdate = 0;
		private Object m_data_value;
	}
	// -------------------------------------------------------------------------
	// TEXT FILES CACHE
	// -------------------------------------------------------------------------
	public static class pObjectCache_TextFiles
	{
		public pObjectCache_TextFiles(String p_trace_prefix)
		{
			m_data_trace_prefix = p_trace_prefix;
		}
		/**
		 * If the read throws, nothing is stored and the next call retries. A successful read is
		 * kept until a later put for the same file.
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
				catch (Exception ex)
				{
					if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(m_data_trace_prefix, "Failed to read text file: ", p_file.getAbsolutePath(), ex);
				}
			}
			return Objects.toString(i_content, null);
		}
		private final pUnlimitedObjectCache m_data_cache = new pUnlimitedObjectCache();
		private final String m_data_trace_prefix;
	}
	// -------------------------------------------------------------------------
	// TEXT RESOURCES CACHE
	// -------------------------------------------------------------------------
	public static class pObjectCache_TextResources
	{
		public pObjectCache_TextResources(String p_trace_prefix, Class<?> p_class)
		{
			m_data_trace_prefix = p_trace_prefix;
			m_data_class = p_class;
		}
		public String getText(CharSequence p_path)
		{
			// The lookup accepts any CharSequence, but the entry is stored under its String form,
			// so later lookups with an equal sequence hit the same entry.
			Object i_content = m_data_cache.get(p_path);
			if(i_content == null)
			{
				String i_path = p_path.toString();
				try
				{
					m_data_cache.put(i_path, i_content = pResourceUtil.readTextResource(m_data_class, i_path));
				}
				catch (Exception ex)
				{
					if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(m_data_trace_prefix, "Failed to read text resource: ", i_path, " (class: ", m_data_class.getCanonicalName(), ")", ex);
				}
			}
			return Objects.toString(i_content, null);
		}
		private final pUnlimitedObjectCache m_data_cache = new pUnlimitedObjectCache();
		private final String m_data_trace_prefix;
		private final Class<?> m_data_class;
	}
	// -------------------------------------------------------------------------
	// PROPERTY RESOURCES CACHE
	// -------------------------------------------------------------------------
	public static class pObjectCache_PropertyResources
	{
		public pObjectCache_PropertyResources(String p_trace_prefix, Class<?> p_class)
		{
			m_data_trace_prefix = p_trace_prefix;
			m_data_class = p_class;
		}
		/**
		 * A failed load returns null, which put stores as pObject.NULL. Later calls then see a
		 * non-null entry, skip reloading and return null through the instanceof check, so a
		 * missing resource is looked up only once.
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
				catch (Exception ex)
				{
					if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(m_data_trace_prefix, "Failed to read property file resource: ", p_path, " (class: ", m_data_class.getCanonicalName(), ")", ex);
				}
			}
			return i_content instanceof Properties ? (Properties)i_content : null;
		}
		/**
		 * Overridable hook that creates the container the loader fills, receiving the resource URL
		 * as text as its id.
		 */
		protected pProperties create(String p_id)
		{
			return new pProperties(p_id);
		}
		/**
		 * The URL is resolved first so a missing resource can be told apart from one that exists
		 * but cannot be opened. Both of these cases and an IOException return null.
		 */
		public pProperties loadProperties(Class<?> p_class, String p_path)
		{
			InputStream i_is = null;
			try
			{
				URL i_url = p_class.getResource(p_path);
				if(i_url != null)
				{
					i_is = p_class.getResourceAsStream(p_path);
					if(i_is != null)
					{
						pProperties i_props = create(i_url.toString());
						pPropertiesUtil.load(i_props, i_is, null);
						// Closing here and then nulling the variable means the finally block
						// receives null instead of the already closed stream.
						i_is.close();
						i_is = null;
						// The URL is recorded only after loading succeeds.
						i_props.setURL(i_url);
						if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(m_data_trace_prefix, "Sucessfully loaded property resource file: ", p_path);
						return i_props;
					}
					else
					{
						if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.info(m_data_trace_prefix, "Failed to open resource file: ", p_path);
						return null;
					}
				}
				else
				{
					if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(m_data_trace_prefix, "Failed to find resource file: ", p_path);
				}
			}
			catch (IOException ex)
			{
				if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(m_data_trace_prefix, "Failed to load resource file: ", p_path, ex);
			}
			finally
			{
				pCloseableUtil.close(i_is, m_data_trace_prefix, "resource file", p_path);
			}
			return null;
		}
		private final pUnlimitedObjectCache m_data_cache = new pUnlimitedObjectCache();
	private final String m_data_trace_prefix;
	private final Class<?> m_data_class;
	}
	// -------------------------------------------------------------------------
	// PROPERTY RESOURCES CACHE w/ MAPS
	// -------------------------------------------------------------------------
	public static class pObjectCache_MapResources
	{
		public pObjectCache_MapResources(String p_trace_prefix, Class<?> p_class)
		{
			m_data_trace_prefix = p_trace_prefix;
			m_data_class = p_class;
		}
		/**
		 * Same caching rule as pObjectCache_PropertyResources.getProperties, including the single
		 * lookup for a resource that fails to load.
		 */
		@SuppressWarnings("unchecked")
		public Map<String, String> getProperties(String p_path)
		{
			Object i_content = m_data_cache.get(p_path);
			if(i_content == null)
			{
				try
				{
					m_data_cache.put(p_path, i_content = loadProperties(m_data_class, p_path));
				}
				catch (Exception ex)
				{
					if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(m_data_trace_prefix, "Failed to read property file resource: ", p_path, " (class: ", m_data_class.getCanonicalName(), ")", ex);
				}
			}
			return i_content instanceof Map ? (Map<String, String>)i_content : null;
		}
		protected pProperties create(String p_id)
		{
			return new pProperties(p_id);
		}
		/**
		 * Loads into a plain HashMap, so the result carries neither an id nor a URL.
		 */
		public Map<String, String> loadProperties(Class<?> p_class, String p_path)
		{
			InputStream i_is = null;
			try
			{
				URL i_url = p_class.getResource(p_path);
				if(i_url != null)
				{
					i_is = p_class.getResourceAsStream(p_path);
					if(i_is != null)
					{
						Map<String, String> i_props = new HashMap<String, String>();
						pPropertiesUtil.load(i_props, i_is, null);
						i_is.close();
						i_is = null;
						if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(m_data_trace_prefix, "Sucessfully loaded property resource file: ", p_path);
						return i_props;
					}
					else
					{
						if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.info(m_data_trace_prefix, "Failed to open resource file: ", p_path);
						return null;
					}
				}
				else
				{
					if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(m_data_trace_prefix, "Failed to find resource file: ", p_path);
				}
			}
			catch (IOException ex)
			{
				if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(m_data_trace_prefix, "Failed to load resource file: ", p_path, ex);
			}
			finally
			{
				pCloseableUtil.close(i_is, m_data_trace_prefix, "resource file", p_path);
			}
			return null;
		}
		private final pUnlimitedObjectCache m_data_cache = new pUnlimitedObjectCache();
		private final String m_data_trace_prefix;
		private final Class<?> m_data_class;
	}
	// -------------------------------------------------------------------------
	// DATA FILE CACHE
	// -------------------------------------------------------------------------
	public static abstract class pObjectCache_DataFile<T>
	{
		public pObjectCache_DataFile(String p_trace_prefix)
		{
			this(p_trace_prefix, (FileFilter)null);
		}
		public pObjectCache_DataFile(String p_trace_prefix, FileFilter p_filter)
		{
			m_data_trace_prefix = p_trace_prefix;
			m_data_filter = p_filter;
		}
		public pUnlimitedObjectCache getCache()
		{
			return m_data_cache;
		}
		public FileFilter getFilter()
		{
			return m_data_filter;
		}
		/**
		 * With no filter set, every file is accepted.
		 */
		public boolean accept(File p_file)
		{
			FileFilter i_filter = getFilter();
			return i_filter != null ? i_filter.accept(p_file) : true;
		}
		/**
		 * Subclasses parse the file into T; returning null or throwing leaves nothing usable
		 * cached for that file.
		 */
		public abstract T parseData(File p_file, boolean p_parse_siblings)
		throws Exception;
		public final T getData(File p_file)
		{
			return getData(p_file, false);
		}
		@SuppressWarnings("unchecked")
		public T getData(File p_file, boolean p_parse_siblings)
		{
			if (!p_file.exists()) return null;
			if (!p_file.canRead()) return null;
			if (accept(p_file) == false) return null;

			Object i_result = null;

			// Takes the per-file read lock before this instance's monitor, then releases it in
			// finally. Because parsing runs inside the monitor, only one file is parsed at a time
			// per instance.
			pFileReadWriteLock.pReadLock i_lock = pFileReadWriteLock.getReadLock(p_file);
			try
			{
				synchronized (m_cache_lock)
				{
					i_result = m_data_cache.get(p_file);
					// Only a real value counts as a hit; pObject.NULL means a previous parse
					// failed or returned null, and that file is parsed again.
					if ((i_result != null) && (i_result != pObject.NULL))
					{
						if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(m_data_trace_prefix, "Reading file: ", p_file.getAbsolutePath(), ": retrieved from cache");
					}
					else
					{
						// placeholder entry while the file is being parsed
						m_data_cache.put(p_file, pObject.NULL);
						try
						{
							// Example: a first call puts NULL and then parses. If parseData
							// throws, NULL stays, the method returns null, and the next call
							// parses again.
							T i_data = parseData(p_file, p_parse_siblings);
							if (i_data != null)
							{
								m_data_cache.put(p_file, i_result = i_data);
							}
						}
						catch (Throwable ex)
						{
							if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(m_data_trace_prefix, "Failed to read data from file: ", p_file.getAbsolutePath(), ex);
						}
					}
				}
			}
			finally
			{
				i_lock.unlock();
			}
			// Maps both a miss and the NULL placeholder to null for the caller.
			if ((i_result == null) || (i_result == pObject.NULL))
				return null;
			else
				return (T) i_result;
		}
		private final pUnlimitedObjectCache m_data_cache = new pUnlimitedObjectCache();
		private final Object m_cache_lock = new Object();
		private final String m_data_trace_prefix;
		private final FileFilter m_data_filter;
	}
	// -------------------------------------------------------------------------
	// MAIN BODY
	// -------------------------------------------------------------------------
	public pUnlimitedObjectCache()
	{
		m_cache = new HashMap<Object, pObjectCacheNode>();
	}
	/**
	 * The capacity is only the HashMap's initial size; the store still grows without limit.
	 */
	public pUnlimitedObjectCache(int p_capacity)
	{
		m_cache = new HashMap<Object, pObjectCacheNode>(p_capacity);
	}
	/**
	 * May return the shared pProperties.DEFAULT instance.
	 */
	public synchronized pProperties getReadOnlyProperties()
	{
		return m_properties;
	}
	/**
	 * Copy-on-write: the first writer replaces the shared default with a fresh instance owned by
	 * this cache, so the default is never handed out for writing.
	 */
	public synchronized pProperties getReadWriteProperties()
	{
		if (m_properties == pProperties.DEFAULT)
		{
			m_properties = new pProperties();
		}
		return m_properties;
	}
	/**
	 * The read lock gives a consistent count while a put may be running on another thread.
	 */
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
	 * Copies the nodes under the read lock, then unwraps their values after releasing it, so a
	 * stored null appears as pObject.NULL in the array.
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
		for(int i = 0; i < i_nodes.length; i++)
		{
			i_nodes[i] = ((pObjectCacheNode)i_nodes[i]).getValue();
		}
		return i_nodes;
	}
	/**
	 * One substring per thread lets lookups avoid allocating a String. It is reinitialised on
	 * every call, so the object returned by toKey must not be kept.
	 */
	private static final ThreadLocal<pSubString> m_data_substring =  new ThreadLocal<pSubString>()
	{
		@Override protected pSubString initialValue()
		{
			return new pSubString("", 0, 0);
		}
	};
	// non-String char sequences are wrapped in a reusable per-thread substring
	private Object toKey(Object p_key)
	{
		if (p_key instanceof CharSequence && !(p_key instanceof String))
		{
			pSubString i_sstring = m_data_substring.get();
			i_sstring.init((CharSequence) p_key, 0);
			return i_sstring;
		}
		else
		{
			return p_key;
		}
	}
	/**
	 * Conversion and lookup both happen under the read lock, and the per-thread key is used only
	 * inside this call.
	 */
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
	 * Returns null only when the key is absent; a cached null comes back as pObject.NULL.
	 */
	public Object get(Object p_key)
	{
		pObjectCacheNode i_node = getImpl(p_key);
		if (i_node != null)
		{
			return i_node.getValue();
		}
		else
		{
			return null;
		}
	}
	/**
	 * The whole check-then-insert runs under the write lock, so two threads putting the same new
	 * key cannot create two nodes.
	 */
	public void put(Object p_key, Object p_value)
	{
		m_cache_lock.writeLock().lock();
		try
		{
			pObjectCacheNode i_node = m_cache.get(toKey(p_key));
			if (i_node != null)
			{
				// Reusing the node keeps its identity and refreshes its timestamp.
				i_node.setValue(p_value);
			}
			else
			{
				i_node = new pObjectCacheNode(p_value);
				// CharSequence keys are stored as String so the stored key does not change if a
				// mutable sequence is edited later.
				m_cache.put(p_key instanceof CharSequence ? p_key.toString() : p_key, i_node);
			}
		}
		finally
		{
			m_cache_lock.writeLock().unlock();
		}
	}
	/**
	 * Returns 0 for an absent key, which cannot be told apart from an entry whose timestamp is 0.
	 */
	public long getLastUpdate(Object p_key)
	{
		pObjectCacheNode i_node = getImpl(p_key);
		return (i_node != null) ? i_node.lastModified() : 0;
	}
	/**
	 * Holds the read lock for the whole walk; the nested size() call takes it again, which the
	 * reentrant lock allows.
	 */
	public String toString()
	{
		pBaseStringBuilder i_result = new pBaseStringBuilder("pObjectCache: {\n");
		m_cache_lock.readLock().lock();
		try
		{
			i_result.append("\tcount: ");
			i_result.append(size());
			i_result.append('\n');
			for(Map.Entry<Object, pObjectCacheNode> i_entry : m_cache.entrySet())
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
		// Holds the write lock while walking the entries. The array is closed after the lock is
		// released, still inside the "nodes" array opened here.
		m_cache_lock.writeLock().lock();
		try
		{
			p_builder.addMember("count", m_cache.size());
			p_builder.addArray("nodes");
			for(Map.Entry<Object, pObjectCacheNode> i_entry : m_cache.entrySet())
			{
				if(i_entry.getValue() instanceof pString.pHasJSONString)
				{
					p_builder.addArrayObject();
					p_builder.addMember("key", i_entry.getKey());
					((pString.pHasJSONString)i_entry.getValue()).append(p_builder);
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
	// -------------------------------------------------------------------------
	// PROPERTIES
	// -------------------------------------------------------------------------
	private final HashMap<Object, pObjectCacheNode> m_cache;
	/**
	 * Guards m_cache. Reads share the lock; put and the JSON dump take it exclusively.
	 */
	private final ReentrantReadWriteLock m_cache_lock = new ReentrantReadWriteLock();
	/**
	 * Starts as the shared default until getReadWriteProperties swaps in a private instance.
	 */
	private pProperties m_properties = pProperties.DEFAULT;
}
