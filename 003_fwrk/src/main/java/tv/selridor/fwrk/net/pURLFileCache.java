/*
 * Keeps a disk cache of content fetched from URLs or taken from local files, with each entry in
 * its own folder laid out as <cache folder>/<hash>/<id>. getDefaultInstance hands out one
 * pURLFileCache per absolute folder. The constructor locks that folder and falls back to a
 * random-named folder, deleted at shutdown, when the lock fails. Two property files persist the
 * entries: cache.cfg maps id to key (plus id.size and id.lastupdated for source files), and
 * urls.cfg maps key to id. A caller gets a locked node from get, fills its output folder, then
 * calls completed, which adds the bytes, unlocks the node and purges unlocked nodes until the
 * total fits the maximum.
 */
package tv.selridor.fwrk.net;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;

import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.util.pFileUtil;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessageHeader;
import tv.selridor.ptools.net.pComplexURIAndQueryParameters;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.properties.pMultipleFilePersistentProperties;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pUUIDUtil;
import tv.selridor.swing.util.pSwingUtil;

public class pURLFileCache extends pFrameworkObject_Folder implements pString.pHasJSONString
{
	/**
	 * One cache entry. The id is the name of its output folder and its key in cache.cfg. The file
	 * is the local source, or null when none was resolved. The url is the URL text for fresh
	 * entries, or the stored canonical key (possibly with a "|name:value" suffix) for entries
	 * restored at startup.
	 */
	public static class pURLFileCacheNode extends pDefaultHasID implements pHasLastModified, pString.pHasJSONString
	{
		private final pURLFileCache m_data_cache;
		private final String m_data_url;
		private final File m_data_folder;
		private final File m_data_file;
		private pURLFileCacheNode(String p_id, pURLFileCache p_cache, String p_url, File p_data_folder, File p_data_file)
		{
			super(p_id);
			m_data_cache = p_cache;
			m_data_url = p_url;
			m_data_folder = p_data_folder;
			m_data_file = p_data_file;
		}
		public pURLFileCache getCache()
		{
			return m_data_cache;
		}
		public String getURL()
		{
			return m_data_url;
		}
		public File getFile()
		{
			return m_data_file;
		}
		public File getOutputFolder()
		{
			return m_data_folder;
		}
		/**
		 * Adds up the lengths of the direct children of the output folder only, without recursing
		 * into subfolders. It gives 0 when the folder is missing or cannot be listed.
		 */
		public long size()
		{
			long i_total = 0;
			File i_output = getOutputFolder();
			String[] i_files = i_output.list();
			if(i_files != null)
			{
				for(String i_file : i_files)
				{
					i_total += new File(i_output,i_file).length();
				}
				return i_total;
			}
			else
			{
				return i_total;
			}
		}
		/**
		 * Called by whoever filled the output folder. The cache adds this node's current size to
		 * its total, releases the lock taken by get, and then purges other nodes.
		 */
		public void completed()
		{
			getCache().completed(this);
		}
		/**
		 * The caller passes the number of bytes it removed from the output folder, and the cache
		 * subtracts that from its running total.
		 */
		public void deleted(long p_previous_size)
		{
			getCache().deleted(this,p_previous_size);
		}
		public String toString()
		{
			pBaseStringBuilder i_result = new pBaseStringBuilder();
			if(getURL() == null)
			{
				i_result.append("File:");
				i_result.append(getFile().getAbsolutePath());
			}
			else
			{
				i_result.append("url: ");
				i_result.append(getURL());
			}
			i_result.append("\n");
			i_result.append("size: ");
			i_result.append(size());
			i_result.append("\n");
			i_result.append("folder: ");
			i_result.append(getOutputFolder().getAbsolutePath());
			return i_result.toString();
		}
		public String toJSONString()
		{
			pJSONObjectBuilder i_result = new pJSONObjectBuilder();
			append(i_result);
			return i_result.toJSONString();
		}
		/**
		 * Writes id, url, output folder and size, plus "file" only when a source file is set. size
		 * is recomputed from disk on each call.
		 */
		public void append(pJSONObjectBuilder p_builder) {
			p_builder.addMember("id",getID());
			if(getFile() != null)
			{
				p_builder.addFilepathMember("file",getFile());
			}
			p_builder.addMember("url",getURL());
			p_builder.addFilepathMember("output",getOutputFolder());
			p_builder.addMember("size",size());
		}
		/**
		 * Gives -1 when there is no source file or it no longer exists, so the value is not
		 * mistaken for a real timestamp.
		 */
		public long lastModified() {
			return (m_data_file != null && m_data_file.exists() ? m_data_file.lastModified() : -1);
		}
		public void updated() {
		}
		public String getTraceURL()
		{
			String i_url = getURL();
			if(i_url != null)
			{
				String i_surl = i_url.toString();
				// Strip the canonicalized header part ("|name:value")
				int i_pos = i_surl.indexOf('|',0);
				if(i_pos > 0)
				{
					return i_surl.substring(0,i_pos);
				}
				return i_surl;
			}
			else
			{
				return getFile().getAbsolutePath();
			}
		}
	}
	private static final String FNAME_URLS_CFG = "urls.cfg";
	private static final String FNAME_CACHE_CFG = "cache.cfg";
	public static final String TRACE_PREFIX = "URLFileCache";
	/**
	 * Default 629145600 with range 0 to Long.MAX_VALUE. The static block replaces the default with
	 * a disk-based value, and purge treats 0 as no limit.
	 */
	public static final pConfigLongProperty PROP_MAX_SIZE_BYTES = new pConfigLongProperty("cache.(${ID}).size.max.bytes",629145600L,0,Long.MAX_VALUE,true,true,true,false,true);
	public static final pConfigBooleanProperty PROP_PURGE_FAILED_ATSTARTUP = new pConfigBooleanProperty("cache.(${ID}).purge.failed.at.startup",true,true,true,true,false,false);
	/**
	 * Appended to a node id in cache.cfg to record the source file's length and modification time
	 * when the node was created; isObsolete compares against these.
	 */
	private static final String PROP_SIZE_PREFIX = ".size";
	private static final String PROP_LASTUPDATED_PREFIX = ".lastupdated";
	private static final int MAX_PROP_SIZE = 1000;
	/**
	 * Registry of instances keyed by folder File. getDefaultInstance looks instances up here, and
	 * the shutdown hook walks it to delete temporary folders.
	 */
	private static pObjectCache m_cache_instances;
	/**
	 * Set on instances that had to switch to a random fallback folder; the shutdown hook deletes
	 * only those folders.
	 */
	private static final int FLAG_INDEX_DELETE_ON_EXIT = reserveInternalFlagIndex();
	private static final File m_folder_default = new File(pConfigUtil.getConfFolder(),"url-file-cache");
	/**
	 * In-memory index of nodes keyed by canonical key text. Its lock counts keep nodes in use out
	 * of purge and clear.
	 */
	private pURLFileObjectCache m_cache;
	/**
	 * Guards m_cache, the two property files and m_data_size during get, remove, completed,
	 * deleted, purge and clear.
	 */
	private final Object m_cache_lock = new Object();
	private pMultipleFilePersistentProperties m_data_props;
	private pMultipleFilePersistentProperties m_data_props_urls;
	/**
	 * Running byte total of all nodes. It is raised in init and completed, lowered in remove,
	 * obsolete and deleted, and never recomputed from disk as a whole.
	 */
	private double m_data_size = 0;
	/**
	 * Limit used by purge. It keeps this field default until readConfigHandler loads the
	 * configured value, while the trace methods read the configuration directly.
	 */
	private long m_max_size_bytes = 629145600L;
	private class pURLFileObjectCache extends pObjectCache
	{
		public pURLFileObjectCache(String p_id, String p_name) {
			super(p_id, p_name);
		}
		public pURLFileObjectCache(String p_id, String p_name,
				int i_pmaxsize) {
			super(p_id, p_name);
			setMaxSize(i_pmaxsize);
		}
		/**
		 * Only nodes whose source file still exists can go obsolete. The stored size and
		 * modification time are each parsed, and a missing or unparseable value becomes -1 and
		 * counts as changed. Example: stored size 100 with the file now 120 bytes makes the node
		 * obsolete. A vanished source file keeps the node.
		 */
		protected boolean isObsolete(pObjectCacheNode p_node, Object p_key)
		{
			if(p_node.getValue() instanceof pURLFileCacheNode)
			{
				pURLFileCacheNode i_node = (pURLFileCacheNode) p_node.getValue();
				File i_data_file = i_node.getFile();
				if(i_data_file != null)
				{
					// Obsolete when the source file changed since it was cached
					if(i_data_file.exists())
					{
						String i_v = m_data_props.getProperty(i_node.getID().concat(PROP_SIZE_PREFIX),null);
						long i_l = pLongUtil.parseLong(i_v,10,-1L);
						if(i_l < 0 || i_data_file.length() != i_l)
						{
							return obsolete(i_node);
						}
						i_v = m_data_props.getProperty(i_node.getID().concat(PROP_LASTUPDATED_PREFIX),null);
						i_l = pLongUtil.parseLong(i_v,10,-1L);
						if(i_l < 0 || i_data_file.lastModified() != i_l)
						{
							return obsolete(i_node);
						}
					}
				}
			}
			return false;
		}
		/**
		 * The node's bytes and records go as remove() takes them, as onremove only deletes its
		 * folder.
		 */
		private boolean obsolete(pURLFileCacheNode p_node)
		{
			m_data_size -= p_node.size();
			// The key is read through the id entry before that entry is removed; reversing the two
			// lines would make the urls.cfg lookup miss.
			m_data_props_urls.remove(m_data_props.getProperty(p_node.getID(),null));
			m_data_props.remove(p_node.getID());
			return true;
		}
		/**
		 * Schedules the output folder for asynchronous deletion, so removing a node from m_cache
		 * does not wait on disk I/O.
		 */
		protected void onremove(Object p_key, pObjectCacheNode p_node)
		{
			if(p_node.getValue() instanceof pURLFileCacheNode)
			{
				pURLFileCache.this.delete(((pURLFileCacheNode) p_node.getValue()).getOutputFolder(), false);
			}
		}
	}
	private pURLFileCache(File p_folder)
	{
		// A null folder falls back to the default folder under the configuration folder, and the
		// folder is created before it is locked.
		super(p_folder = (p_folder != null ? p_folder : new File(pConfigUtil.getConfFolder(),"url-file-cache")));
		if(!getFolder().exists())
		{
			getFolder().mkdirs();
		}
		try
		{
			lockFolder(this);
		}
		catch(Exception ex)
		{
			// The lock could not be taken, so a random-named sibling folder is used instead. It is
			// registered under that folder and flagged so the shutdown hook deletes it.
			setFolder(p_folder = new File(pConfigUtil.getConfFolder(),"url-file-cache-".concat(pUUIDUtil.toString(UUID.randomUUID()))));
			m_cache_instances.put(p_folder,this);
			setInternalFlag(FLAG_INDEX_DELETE_ON_EXIT,true);
			if(pStaticTraceImpl.isWarningEnabled()) pStaticTraceImpl.warn(TRACE_PREFIX,"Creating new URL cache folder: ",p_folder.getAbsolutePath());
			if(!getFolder().exists())
			{
				getFolder().mkdirs();
			}
			try
			{
				lockFolder(this);
			}
			catch(Exception ex2)
			{
				// A failed lock on the fallback folder is not fatal
				ex2.printStackTrace();
			}
		}
		// Runs only after the final folder is chosen, so the index and property files belong to
		// the folder that was actually locked.
		init();	
	}
	/**
	 * Opens both property files. When cache.cfg exists but urls.cfg does not, entries keyed http:,
	 * https: or file: are moved into urls.cfg and "size(" entries are dropped. Autosave is off
	 * while the batch runs.
	 */
	private void convert(File p_folder, File i_config)
	{
		File i_config_urls = new File(p_folder,FNAME_URLS_CFG);
		m_data_props = newPropertyFile(i_config);
		m_data_props_urls = newPropertyFile(i_config_urls);
		// Move URL entries of an old single-file configuration into urls.cfg
		if(i_config.exists() && !i_config_urls.exists())
		{
			m_data_props.setProperty("autosave", "false", null);
			m_data_props_urls.setProperty("autosave", "false", null);
			ArrayList<String> i_remove = new ArrayList<String>();
			for(Enumeration<Object> keys = m_data_props.keys(); keys.hasMoreElements();)
			{
				String i_prop = keys.nextElement().toString();
				if(i_prop.startsWith("size("))
				{
					i_remove.add(i_prop);
				}
				else
				{
					if(i_prop.startsWith("http:") || i_prop.startsWith("https:") || i_prop.startsWith("file:"))
					{
						m_data_props_urls.setProperty(i_prop, m_data_props.getProperty(i_prop, null));
						i_remove.add(i_prop);
					}
				}
			}
			// Removal happens after the enumeration has finished, so the property table is not
			// changed while its keys are being walked.
			for(int i = 0; i < i_remove.size(); i++)
			{
				m_data_props.remove(i_remove.get(i).toString());
			}
			m_data_props.setProperty("autosave", "true", null);
			m_data_props_urls.setProperty("autosave", "true", null);
		}
	}
	private pMultipleFilePersistentProperties newPropertyFile(File i_config)
	{
		return pMultipleFilePersistentProperties.open(i_config, MAX_PROP_SIZE);
	}
	/**
	 * Builds the index and registers it in the default pObjectCache under this class. It then
	 * scans <folder>/<hash>/<id> folders, restoring each through init(File, String, String) with
	 * autosave off so the rewrites are batched. Afterwards it traces the size and purges if the
	 * restored total exceeds the limit. When the folder is missing, it only prepares cache.cfg.
	 */
	private void init()
	{
		final File p_folder = getFolder();
		final String i_folder_path = p_folder.getAbsolutePath();
		final String i_cid = "URL File Cache: ".concat(i_folder_path);
		m_cache = new pURLFileObjectCache(i_cid,i_cid);
		pObjectCache.getDefaultInstance().put(getClass(),m_cache);
		File i_config = new File(p_folder,FNAME_CACHE_CFG);
		if(p_folder.exists())
		{
			convert(p_folder,i_config);
			m_data_props.setProperty("autosave", "false", null);
			m_data_props_urls.setProperty("autosave", "false", null);
			String[] i_hfiles = p_folder.list();
			if(i_hfiles != null)
			{
				// Layout: <folder>/<hash>/<id>/
				for(String i_hname : i_hfiles)
				{
					File i_hfile = new File(p_folder,i_hname);
					if(i_hfile.isDirectory())
					{
						String[] i_files = i_hfile.list();
						if(i_files != null)
						{
							for(String i_name : i_files)
							{
								File i_file = new File(i_hfile,i_name);
								if(i_file.isDirectory())
								{
									init(i_file, i_name, i_cid);
								}
							}
						}
					}
				}
			}
			m_data_props_urls.setProperty("autosave", "true", null);
			m_data_props.setProperty("autosave", "true", null);
			traceSize();
			// purge(null) excludes no node. At this point every restored node is unlocked, so any
			// of them may go.
			if(purge(null) > 0)
			{
				traceSize();
			}
		}
		else
		{
			try
			{
				pUnix.createFileFolder(i_config);
			}
			catch(Exception ex)
			{
				if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX,"Failed to create folder for file: ",i_config.getAbsolutePath(),ex);
			}
			m_data_props = newPropertyFile(i_config);
		}
		if(m_cache == null)
		{
			m_cache = new pURLFileObjectCache(i_cid,i_cid);
			pObjectCache.getDefaultInstance().put(getClass(),m_cache);
		}
	}
	/**
	 * The folder name is the id. Folders with no key recorded under that id in cache.cfg, or whose
	 * key fails to parse as a URL, are skipped and left on disk. Restored nodes get the folder's
	 * modification time as their last hit instead of the current time.
	 */
	private void init(File i_file, String i_name, final String i_cid)
	{
		String i_id = i_name;
		String i_curl = m_data_props.getProperty(i_id,null);
		if(!pString.isValid(i_curl))
		{
			return;
		}
		URL i_url = null;
		pURLFileCacheNode i_node;
		try
		{
			i_url = pURLUtil.create(i_curl);
			i_node = null;
		}
		catch(MalformedURLException ex)
		{
			if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX,"Failed to initialize URL cache node: ",i_file.getAbsolutePath(),", url: ",i_curl,ex);
			return;
		}
		try
		{
			File i_url_file = tv.selridor.ptools.util.pURLUtil.getFile(i_url);
			i_node = new pURLFileCacheNode(i_id,this,i_curl,i_file,i_url_file);
			if(i_node != null)
			{
				if(m_cache == null)
				{
					m_cache = new pURLFileObjectCache(i_cid,i_cid,m_data_props.size() / 2 + 1);
					pObjectCache.getDefaultInstance().put(getClass(),m_cache);
				}
				pObjectCache.pObjectCacheNode i_cnode = m_cache.put(i_curl,i_node);
				i_cnode.setLastHit(i_node.getOutputFolder().lastModified());
				String i_old_id = m_data_props_urls.getProperty(i_curl,null);
				// urls.cfg may point this key at another id, for example when an older folder for
				// the same key exists. That id's cache.cfg entry is dropped so the key maps
				// one-to-one to this folder.
				if(i_old_id != null && !pString.fastEquals(i_old_id,i_id))
				{
					m_data_props.remove(i_old_id);
				}
				m_data_props_urls.setProperty(i_curl,i_id);
				m_data_props.setProperty(i_id,i_curl);
				m_data_size += i_node.size();
			}
		}
		catch(Exception ex)
		{
			if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX,"Failed to initialize URL cache node: ",i_file.getAbsolutePath(),", url: ",i_curl,ex);
		}
	}
	/**
	 * Copies the configured maximum into m_max_size_bytes, which is the value purge actually
	 * enforces.
	 */
	public void readConfigHandler()
	{
		m_max_size_bytes = getConfigHandler().getLong(PROP_MAX_SIZE_BYTES);
	}
	/**
	 * The count and the limit are read under the lock, while m_data_size is read after it is
	 * released. The line reports the count, the total bytes and the configured maximum.
	 */
	private void traceSize()
	{
		if(pStaticTraceImpl.isInfoEnabled())
		{
			long i_size;
			long i_max_size_bytes;
			synchronized(m_cache_lock)
			{
				i_size = m_cache.size();
				i_max_size_bytes = getConfigHandler().getLong(PROP_MAX_SIZE_BYTES);
			}
			pStaticTraceImpl.info(TRACE_PREFIX, pString.toString(i_size), " url(s), ", pFileUtil.toString(m_data_size), " (max: ", pFileUtil.toString(i_max_size_bytes), ")");
		}
	}
	private void debugSize()
	{
		if(pStaticTraceImpl.isDebugEnabled())
		{
			long i_size;
			long i_max_size_bytes;
			synchronized(m_cache_lock)
			{
				i_size = m_cache.size();
				i_max_size_bytes = getConfigHandler().getLong(PROP_MAX_SIZE_BYTES);
			}
			pStaticTraceImpl.debug(TRACE_PREFIX, pString.toString(i_size), " url(s), ", pFileUtil.toString(m_data_size), " (max: ", pFileUtil.toString(i_max_size_bytes), ")");
		}
	}
	public double size()
	{
		return m_data_size;
	}
	public static String canonicalize(URL p_url, Map<String,String> p_headers, String[] p_headers2)
	{
		String i_url = p_url.toString();
		final int i_ulen = i_url.length();
		pBaseStringBuilder i_result = new pBaseStringBuilder(i_ulen);
		pComplexURIAndQueryParameters.canonicalize(i_result,i_url,0,i_ulen);
		canonicalize(i_result, p_headers, p_headers2);
		return i_result.toString();
	}
	/**
	 * p_headers2 is a flat name/value array searched case-insensitively, and the first match wins.
	 * A blank value there falls back to the map. Header names follow HEADER_NAMES_LACCEPT order
	 * and are lowercased, and p_headers2 is only consulted when p_headers is non-null.
	 */
	private static void canonicalize(pBaseStringBuilder i_key, Map<String,String> p_headers, String[] p_headers2)
	{
		if(p_headers != null)
		{
			// Append "|name:value" for each Accept-like header; p_headers2 (name/value pairs) takes precedence
			for(String i_header : pHTTPMessageHeader.HEADER_NAMES_LACCEPT)
			{
				String i_value = null;
				if(p_headers2 != null)
				{
					int i_len = p_headers2.length;
					for(int i = 0; i < i_len; i += 2)
					{
						if(p_headers2[i].equalsIgnoreCase(i_header))
						{
							i_value = p_headers2[i + 1];
							break;
						}
					}
				}
				if(!pString.isValid(i_value))
				{
					i_value = p_headers.get(i_header);
				}
				if(pString.isValid(i_value))
				{
					i_key.append('|');
					i_key.appendLowerCase(i_header);
					i_key.append(':');
					// Only the range between trimStart and trimEnd is appended, so surrounding
					// whitespace in a value does not produce a different key.
					i_key.append(i_value, pStringUtil.trimStart(i_value), pStringUtil.trimEnd(i_value));
				}
			}
		}
	}
	public static String canonicalize(URL p_url, String[] p_headers)
	{
		String i_url = p_url.toString();
		final int i_ulen = i_url.length();
		pBaseStringBuilder i_result = new pBaseStringBuilder(i_ulen);
		pComplexURIAndQueryParameters.canonicalize(i_result,i_url,0,i_ulen);
		canonicalize(i_result, p_headers);
		return i_result.toString();
	}
	/**
	 * Same suffix rules as the map variant, but the flat name/value array is the only source of
	 * values.
	 */
	private static void canonicalize(pBaseStringBuilder p_result, String[] p_headers)
	{
		if(p_headers != null)
		{
			for(String i_header : pHTTPMessageHeader.HEADER_NAMES_LACCEPT)
			{
				String i_value = null;
				int i_len = p_headers.length;
				for(int i = 0; i < i_len; i += 2)
				{
					if(p_headers[i].equalsIgnoreCase(i_header))
					{
						i_value = p_headers[i + 1];
						break;
					}
				}
				if(pString.isValid(i_value))
				{
					p_result.append('|');
					p_result.appendLowerCase(i_header);
					p_result.append(':');
					p_result.append(i_value, pStringUtil.trimStart(i_value), pStringUtil.trimEnd(i_value));
				}
			}
		}
	}
	/**
	 * Returns null when disabled. On a miss, a new node is created under a random id, and any id
	 * urls.cfg still holds for the key is handed over so its stale entry is dropped. On a hit, the
	 * existing node is reused. Either way the node is locked, so each call needs a matching
	 * completed to make it purgeable again.
	 */
	public pURLFileCacheNode get(URL p_url,Map<String,String> p_headers, String[] p_headers2) throws Exception
	{
		if(!isEnabled())
		{
			return null;
		}
		final String i_surl = p_url.toString();
		pComplexURIAndQueryParameters i_uri = new pComplexURIAndQueryParameters(i_surl);
		pBaseStringBuilder i_bkey = new pBaseStringBuilder(i_surl.length() + 64);
		i_uri.canonicalize(i_bkey);
		canonicalize(i_bkey, p_headers, p_headers2);
		if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX,"Searching URL cache for ",i_surl);
		synchronized(m_cache_lock)
		{
			Object i_result = m_cache.get(i_bkey);
			if(!(i_result instanceof pURLFileCacheNode))
			{
				String i_old_id = m_data_props_urls.getProperty(i_bkey,null);
				if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX,"Creating new URL cache for ",i_surl);
				File i_url_file = null; 
				String i_id = pUUIDUtil.toStringNoSpace(UUID.randomUUID());
				int i_hh = 0;
				String i_protocol = p_url.getProtocol();
				// Hash used as the name of the intermediate folder
				switch(i_protocol)
				{
				case "file":
					i_url_file = tv.selridor.ptools.util.pURLUtil.getFile(p_url);
					i_hh = (i_url_file != null ? i_url_file.hashCode() : i_surl.hashCode());
					break;
				case "data":
					i_hh = i_surl.hashCode();
					break;
				default:
					i_hh = pString.hashCode(i_protocol,"://",p_url.getHost().toLowerCase(),pString.toString(p_url.getPort() < 0 ? p_url.getDefaultPort() : p_url.getPort()));
					break;
				}
				i_result = create(p_url,i_bkey.toString(),i_old_id,i_url_file,i_id,i_hh);
			}
			else
			{
				if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX,"Reusing URL cache for ",i_surl);
			}
			// Applied to both new and reused nodes. completed releases it by looking the key up
			// again through the node's id in cache.cfg.
			m_cache.lock(i_bkey, this);
			return (pURLFileCacheNode) i_result;
		}
	}
	/**
	 * Does nothing for keys that are not in the in-memory index. Autosave is switched off around
	 * the removal so the two property deletions are batched.
	 */
	public void remove(URL p_url, Map<String,String> p_headers, String[] p_headers2) throws Exception
	{
		if(!isEnabled())
		{
			return;
		}
		final String i_surl = p_url.toString();
		pComplexURIAndQueryParameters i_uri = new pComplexURIAndQueryParameters(i_surl);
		pBaseStringBuilder i_bkey = new pBaseStringBuilder(i_surl.length() + 64);
		i_uri.canonicalize(i_bkey);
		canonicalize(i_bkey, p_headers, p_headers2);
		if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX,"Searching URL cache for ",i_surl);
		synchronized(m_cache_lock)
		{
			Object i_result = m_cache.get(i_bkey);
			if(i_result instanceof pURLFileCacheNode)
			{
				if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX,"Found URL cache for ",i_surl);
				m_data_props.setProperty("autosave", "false", null);
				m_data_props_urls.setProperty("autosave", "false", null);
				remove((pURLFileCacheNode) i_result);
				m_data_props_urls.setProperty("autosave", "true", null);
				m_data_props.setProperty("autosave", "true", null);
			}
		}
	}
	/**
	 * The output folder is <folder>/<hh>/<id>, so a negative hash yields a folder name like
	 * "-123". If the cache folder has vanished, it is recreated and both property files are
	 * reopened on it. The source file's length and modification time are stored here for
	 * isObsolete to compare later.
	 */
	private pURLFileCacheNode create(URL p_url, String i_key, String i_old_id, File p_data_file, String i_id, int i_hh)
	{
		File i_output = new File(getFolder(),pStringUtil.concat(pString.toString(i_hh),"/",i_id));
		pURLFileCacheNode i_result = new pURLFileCacheNode(i_id,this,p_url == null ? i_key : p_url.toString(),i_output,p_data_file);
		File i_folder = getFolder();
		if(!i_folder.exists())
		{
			i_folder.mkdirs();
			m_data_props = newPropertyFile(new File(i_folder,FNAME_CACHE_CFG));
			m_data_props_urls = newPropertyFile(new File(i_folder,FNAME_URLS_CFG));
		}
		if(!i_output.exists())
		{
			i_output.mkdirs();
		}
		m_cache.put(i_key,i_result);
		m_data_props.setProperty("autosave", "false", null);
		m_data_props_urls.setProperty("autosave", "false", null);
		m_data_props_urls.setProperty(i_key,i_result.getID());
		m_data_props.setProperty(i_result.getID(),i_key);
		if(pString.isValid(i_old_id))
		{
			m_data_props.remove(i_old_id);
		}
		if(p_data_file != null)
		{
			m_data_props.setProperty(i_result.getID().concat(PROP_SIZE_PREFIX),pString.toString(p_data_file.length()));
			m_data_props.setProperty(i_result.getID().concat(PROP_LASTUPDATED_PREFIX),pString.toString(p_data_file.lastModified()));
		}
		m_data_props_urls.setProperty("autosave", "true", null);
		m_data_props.setProperty("autosave", "true", null);
		return i_result;
	}
	/**
	 * Keys local files by their file URI text and hashes the folder from File.hashCode. Otherwise
	 * it follows get(URL...): it returns null when disabled, creates on a miss, and locks the node
	 * in both cases.
	 */
	public pURLFileCacheNode get(File p_file) throws Exception
	{
		if(!isEnabled())
		{
			return null;
		}
		final String i_path = p_file.getAbsolutePath();
		final String i_key = p_file.toURI().toString();
		if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX,"Searching URL cache for ",i_path);
		synchronized(m_cache_lock)
		{
			Object i_result = m_cache.get(i_key);
			if(!(i_result instanceof pURLFileCacheNode))
			{
				String i_old_id = m_data_props_urls.getProperty(i_key,null);
				if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX,"Creating new URL cache for ",i_path);
				String i_id = pUUIDUtil.toStringNoSpace(UUID.randomUUID());
				int i_hh = p_file.hashCode();
				i_result = create(null,i_key,i_old_id, p_file,i_id,i_hh);
			}
			else
			{
				if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX,"Reusing URL cache for ",i_path);
			}
			m_cache.lock(i_key,this);
			return (pURLFileCacheNode) i_result;
		}
	}
	/**
	 * The size is measured before the lock is taken, so the disk listing does not hold up other
	 * callers. purge then receives this node so it is spared even though it was just unlocked.
	 */
	public void completed(pURLFileCacheNode p_node)
	{
		if(p_node == null)
		{
			return;
		}
		final long i_size = p_node.size();
		synchronized(m_cache_lock)
		{
			String i_curl = m_data_props.getProperty(p_node.getID(),null);
			m_data_size += i_size;
			m_cache.unlock(i_curl,this);
		}
		if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX,"Completed URL cache for ",p_node.getTraceURL());
		purge(p_node);
	}
	/**
	 * The total is clamped at 0 so an over-reported size cannot drive it negative. The purge that
	 * follows spares this node.
	 */
	public void deleted(pURLFileCacheNode p_node, long p_previous_size)
	{
		if(p_node == null)
		{
			return;
		}
		synchronized(m_cache_lock)
		{
			m_data_size -= p_previous_size;
			if(m_data_size < 0)
			{
				m_data_size = 0;
			}
		}
		if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX,"Deleted URL cache for ",p_node.getTraceURL());
		purge(p_node);
	}
	/**
	 * Counts removals by purge across all calls. Every multiple of 100 triggers an info size
	 * trace, including 0 when a purge removes nothing before the first removal.
	 */
	private int m_removed_count = 0;
	/**
	 * Returns 0 when the limit is 0 or below, or when the total already fits. Otherwise it walks
	 * nodes in m_cache's sorted order, skipping locked nodes and p_node, and stops once the total
	 * fits. Example: max 100 MB and total 130 MB in unlocked 20 MB nodes gives 110 after the first
	 * removal and 90 after the second, so it returns 2.
	 */
	public int purge(pURLFileCacheNode p_node)
	{
		synchronized(m_cache_lock)
		{
			long i_max_size_bytes = m_max_size_bytes;
			if(i_max_size_bytes <= 0 || m_data_size <= i_max_size_bytes)
			{
				return 0;
			}
			final String i_info_size = pFileUtil.toString(i_max_size_bytes);
			if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX,"Purging URL cache folder (max: ", i_info_size, ") ...");
			// Remove unlocked nodes in cache order until the size fits
			m_cache.sort();
			m_data_props.setProperty("autosave", "false", null);
			m_data_props_urls.setProperty("autosave", "false", null);
			int i_removed = 0;
			for(Object i_onode : m_cache.getCacheNodes().getObjectList())
			{
				if(m_data_size <= i_max_size_bytes)
				{
					break;
				}
				pObjectCache.pObjectCacheNode i_cnode = (pObjectCache.pObjectCacheNode) i_onode;
				pURLFileCacheNode i_node = (pURLFileCacheNode) i_cnode.getValue();
				if(i_cnode.getLockCount() <= 0 && (p_node == null || p_node != i_node))
				{
					if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX,"Purging URL cache for ",i_node.getTraceURL());
					remove(i_node);
					i_removed ++;
					m_removed_count ++;
				}
			}
			m_data_props_urls.setProperty("autosave", "true", null);
			m_data_props.setProperty("autosave", "true", null);
			if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX,"Purging URL cache folder (max: ", i_info_size, ") ... Done.");
			if(m_removed_count % 100 == 0)
			{
				traceSize();
			}
			return i_removed;
		}
	}
	/**
	 * Removes every unlocked node in sorted order regardless of size. Nodes still locked by get
	 * remain.
	 */
	public void clear()
	{
		if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info(TRACE_PREFIX,"Clearing URL cache...");
		synchronized(m_cache_lock)
		{
			m_cache.sort();
			m_data_props.setProperty("autosave", "false", null);
			m_data_props_urls.setProperty("autosave", "false", null);
			for(Object i_onode : m_cache.getCacheNodes().getObjectList())
			{
				pObjectCache.pObjectCacheNode i_cnode = (pObjectCache.pObjectCacheNode) i_onode;
				pURLFileCacheNode i_node = (pURLFileCacheNode) i_cnode.getValue();
				if(i_cnode.getLockCount() <= 0)
				{
					if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info(TRACE_PREFIX,"Purging URL cache for ",(i_node.getURL() != null ? i_node.getURL().toString() : i_node.getFile().getAbsolutePath())," : ", pString.toString(i_cnode.getLastHit()));
					remove(i_node);
				}
			}
			m_data_props_urls.setProperty("autosave", "true", null);
			m_data_props.setProperty("autosave", "true", null);
		}
		if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info(TRACE_PREFIX,"Clearing URL cache... Done.");
	}
	/**
	 * The key is taken from cache.cfg through the id. The size is read before m_cache.remove,
	 * because its onremove schedules the output folder for deletion. Any failure is traced and
	 * swallowed, and steps after a throwing one are skipped.
	 */
	private void remove(pURLFileCacheNode p_node)
	{
		try
		{
			String p_curl = m_data_props.getProperty(p_node.getID(),null);
			double i_size = p_node.size();
			m_cache.remove(p_curl);
			m_data_size -= i_size;
			debugSize();
			m_data_props_urls.remove(p_curl);
			m_data_props.remove(p_node.getID());
		}
		catch(Throwable ex)
		{
			if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX,"Failed to delete URL cache folder: ",p_node.getOutputFolder().getAbsolutePath(),ex);
		}
	}
	/**
	 * With p_sync false, the call schedules itself on the default executor with p_sync true and
	 * returns true at once. With p_sync true, children are deleted depth-first and the first
	 * failure stops the walk with false. A missing file also gives false.
	 */
	private boolean delete(final File p_file, final boolean p_sync)
	{
		if(!p_sync)
		{
			// Delete asynchronously on the default executor
			pFramework.getDefaultInstance().getDefaultExecutor().execute(new pSwingUtil.pRunnable(p_file)
			{
				public void run()
				{
					File i_file = (File) getData(0);
					pURLFileCache.this.delete(i_file,true);
				}
			});
			return true;
		}
		if(p_file.exists())
		{
			if(p_file.isDirectory())
			{
				if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX,"Deleting URL cache folder: ",p_file.getAbsolutePath(),"...");
				String[] i_files = p_file.list();
				if(i_files != null)
				{
					for(String i_file : i_files)
					{
						if(!delete(new File(p_file,i_file),true))
						{
							return false;
						}
					}
				}
			}
			try
			{
				return tv.selridor.ptools.util.pFileUtil.delete(p_file,false,false);
			}
			catch(Throwable ex)
			{
				if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX,"Failed to delete URL cache file: ",p_file.getAbsolutePath(),ex);
				return false;
			}
		}
		else
		{
			return false;
		}
	}
	static
	{
		try
		{
			// Default maximum size: 1% of the disk, at least 1024 bytes and at most 629145600 bytes
			long i_disk_1pc = pConfigUtil.getConfFolder().getTotalSpace() / 100L;
			// Example: a 50 GB disk gives 500000000, which is under the cap and so becomes the
			// default; a 500 GB disk gives 5 GB, which is capped to 629145600.
			PROP_MAX_SIZE_BYTES.setDefaultValue(Math.min(629145600L, Math.max(i_disk_1pc,1024L)));
			if(pStaticTraceImpl.isInfoEnabled())
			{
				pStaticTraceImpl.info(TRACE_PREFIX,"URL cache max size: ",pFilenameUtil.toString(PROP_MAX_SIZE_BYTES.getDefaultLong()),", disk 1%: ",pFilenameUtil.toString(i_disk_1pc));
			}
			m_cache_instances = new pObjectCache(pURLFileCache.class.getName(), "URL File Cache(s)");
			m_cache_instances.setRemoveObsoleteObjects(false);
			// At shutdown, deletes the folders of instances flagged delete-on-exit, closing each
			// folder lock first. Errors there are ignored so one folder cannot stop the rest.
			Runtime.getRuntime().addShutdownHook(new Thread()
			{
				public void run()
				{
					if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX,"Deleting temporary URL caches...");
					for(Object i_key : m_cache_instances.getObjectList())
					{
						Object i_obj = m_cache_instances.get(i_key);
						if(i_obj instanceof pURLFileCache)
						{
							pURLFileCache i_cache = (pURLFileCache) i_obj;
							if(i_cache.getInternalFlag(FLAG_INDEX_DELETE_ON_EXIT))
							{
								if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX,"Deleting URL cache folder: ",i_cache.getFolder().getAbsolutePath(),"...");
								try
								{
									i_cache.closeFolderLock();
									pUnix.delete(i_cache.getFolder());
								}
								catch(Throwable ex)
								{
								}
								if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX,"Deleting URL cache folder: ",i_cache.getFolder().getAbsolutePath(),"... Done.");
							}
						}
					}
					if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX,"Deleting temporary URL caches... Done.");
				}
			});
		}
		catch(Throwable ex)
		{
			// If this block fails, m_cache_instances stays null and the shutdown hook is not
			// registered.
			ex.printStackTrace();
		}
	}
	public String toJSONString()
	{
		pJSONObjectBuilder i_result = new pJSONObjectBuilder();
		append(i_result);
		return i_result.toJSONString();
	}
	/**
	 * Writes the running byte total and the configured maximum, then one object per indexed node
	 * using that node's own append.
	 */
	public void append(pJSONObjectBuilder p_builder) {
		p_builder.addMember("bytes",Double.valueOf(m_data_size));
		p_builder.addMember("max_bytes",getConfigHandler().getLong(PROP_MAX_SIZE_BYTES));
		p_builder.addArray("nodes");
		synchronized(m_cache)
		{
			for(Object i_node : m_cache.getCacheNodes().getObjectList())
			{
				if(i_node instanceof pObjectCache.pObjectCacheNode)
				{
					p_builder.addArrayObject();
					((pString.pHasJSONString) ((pObjectCache.pObjectCacheNode)i_node).getValue()).append(p_builder);
					p_builder.closeObject();
				}
			}
		}
		p_builder.closeArray();
	}
	/**
	 * Shorthand for the instance on the default folder.
	 */
	public static pURLFileCache getDefaultInstance()
	{
		return getDefaultInstance(null);
	}
	/**
	 * A null folder means the default folder, and a relative one is resolved against the
	 * configuration folder, so "thumbs" becomes <conf>/thumbs. One instance exists per folder, and
	 * the constructor runs at most once per folder key while the class and registry locks are
	 * held.
	 */
	synchronized public static pURLFileCache getDefaultInstance(File p_folder)
	{
		if(p_folder == null)
		{
			p_folder = m_folder_default;
		}
		if(!p_folder.isAbsolute())
		{
			p_folder = new File(pConfigUtil.getConfFolder(),p_folder.toString());
		}
		Object i_result = null;
		synchronized(m_cache_instances)
		{
			i_result = m_cache_instances.get(p_folder);
			if(!(i_result instanceof pURLFileCache))
			{
				i_result = new pURLFileCache(p_folder);
				m_cache_instances.put(p_folder,i_result);
			}
		}
		return (pURLFileCache) i_result;
	}
}
