/*
 * Keeps string settings for one file per instance and writes them to that file as properties text,
 * sharing each instance through a static cache keyed by File. Callers get an instance with open,
 * which locks it for an owner but does not read the file, so load must be called before values are
 * read; close unlocks it. setProperty, remove and clear mark the map as needing a save and, when
 * autosave is on, save at once. An empty map is never written: its file is deleted instead.
 */
package tv.selridor.ptools.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.io.util.pFlushableUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pBooleanProperty;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pPropertiesUtil;
import tv.selridor.ptools.util.pReadOnlyProperties;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

public class pFilePersistentMap 
{
	public final static String TRACE_PREFIX = "FilePersistentMap";
	
	public static final String PNAME_AUTOSAVE = "autosave";	
	public static final pBooleanProperty PROP_AUTOSAVE = new pBooleanProperty(PNAME_AUTOSAVE, true);

	public static final String PNAME_REQUIRESAVING = "persist.required";	
	public static final pBooleanProperty PROP_REQUIRESAVING = new pBooleanProperty(PNAME_REQUIRESAVING, false);

	/**
	 * Read from the flags argument of setProperty and remove; when false, the change stays in
	 * memory and autosave is skipped.
	 */
	public static final pBooleanProperty PROP_PERSIST = new pBooleanProperty("persist", true);

	/**
	 * Ready-made flag set holding persist=false, for callers that want a change kept in memory
	 * only.
	 */
	public final static Properties SETFLAGS_DONT_PERSIST = new Properties();
		static
		{
			SETFLAGS_DONT_PERSIST.setProperty(PROP_PERSIST.getName(), "false");
		}
	
	private final File m_pfile;
	/**
	 * Bit set indexed by the FLAG_INDEX constants; it starts at 0, so every flag, autosave
	 * included, is off for a new instance until set.
	 */
	private int m_data_flags = 0;
	/**
	 * load adds into this map without clearing it first.
	 */
	private final HashMap<String, String> m_data = new HashMap<String, String>();
	
	private String[] m_dictionary;

	private static int m_flags_index = 0;
	/**
	 * Static initializers run in text order, so these indexes are 0 (no file) through 4 (requires
	 * saving); read-only is bit 3, mask 8.
	 */
	private static final int FLAG_INDEX_NOFILE = reserveInternalFlagIndex();
	private static final int FLAG_INDEX_SAVE = reserveInternalFlagIndex();
	private static final int FLAG_INDEX_RETURN_SORTED_KEYS = reserveInternalFlagIndex();
	private static final int FLAG_INDEX_READONLY = reserveInternalFlagIndex();
	private static final int FLAG_INDEX_REQUIRES_SAVING = reserveInternalFlagIndex();
	
	/**
	 * Holds one instance per File; open and close lock and unlock entries by owner.
	 */
	private static final pObjectCache m_cache = new pObjectCache("cache." + pFilePersistentMap.class.getName(),
																 "Default File Map Cache");
	
	static
	{		
		// Registers this cache in the default cache under the pFilePersistentProperties class key,
		// not under this class.
		pObjectCache.getDefaultInstance().put(pFilePersistentProperties.class, m_cache);
		// Unlocked entries are removed while obsolete ones are kept; the listener below saves
		// writable entries as they are removed.
		m_cache.setRemoveObsoleteObjects(false);
		m_cache.setRemoveUnlockedObjects(true);
		pObjectCache.PROP_CLEAR_NOTIFY_REMOVE_ALL_OBJECTS.setValue(m_cache.getReadWriteProperties(),
																   null,
																   "true");
		m_cache.addSimpleListListener(new pSimpleListListener() 
		{
			@Override
			public void updated(pSimpleList p_list, Object p_value)
			{
				
			}

			@Override
			public void removed(pSimpleList p_list, Object p_value)
			{
				// Only non-read-only entries are saved on removal. A
				// save failure is printed and the removal goes ahead.
				if (p_value instanceof pFilePersistentMap &&				    
				   !((pFilePersistentMap) p_value).getInternalFlag(FLAG_INDEX_READONLY))
				{				    				    
				    try 
				    {
				        ((pFilePersistentMap) p_value).saveOptions();
                    } 
				    catch (Exception e) 
                    {
                        e.printStackTrace();
                    }
				}
			}

			@Override
			public void added(pSimpleList p_list, Object p_value)
			{
				
			}

			@Override
			public void closed(pSimpleList p_list)
			{
				
			}

			@Override
			public void cleared(pSimpleList p_list)
			{
				
			}
		});
		
		// At JVM exit the hook empties the cache, with clear notification turned on above.
		Runtime.getRuntime().addShutdownHook(new Thread()
											 {
											 	@Override
											 	public void run()
											 	{
											 		m_cache.clear();
											 	}
											 });
	};
	
	private pFilePersistentMap(File p_file)
	{
		m_pfile = p_file;
	}
	
	/**
	 * Reads the file into the map through pPropertiesUtil with the current dictionary, so
	 * setDictionary must come first for it to apply. A missing file is logged at debug level, sets
	 * the no-file flag and leaves the map as it was. Other failures are logged; neither kind is
	 * thrown.
	 */
	public void load()
	{
		boolean i_error = false;
		
		File i_file = getFile();
		// The absolute path is computed on first use by a log call, then reused by the later ones.
		String i_path = null;
		
		FileInputStream fos = null;
		try
		{
			if (pStaticTraceImpl.isDebugEnabled())
			{
				pStaticTraceImpl.debug(TRACE_PREFIX,
									   "Loading config file: ",
									   ((i_path == null ? i_path = i_file.getAbsolutePath() : i_path)),
									   "...");
			}
			
			pPropertiesUtil.load(m_data, fos = new FileInputStream(i_file), getDictionary());
			
			if (pStaticTraceImpl.isDebugEnabled())
			{
				pStaticTraceImpl.debug(TRACE_PREFIX,
									   "Loading config file: ",
									   ((i_path == null ? i_path = i_file.getAbsolutePath() : i_path)),
									   "... Done.");
			}
		}
		catch (FileNotFoundException ex)
		{
			if (pStaticTraceImpl.isDebugEnabled())
			{
				pStaticTraceImpl.debug(TRACE_PREFIX,
									   "No config file found, using default values: ",
									   (i_path == null ? i_path = i_file.getAbsolutePath() : i_path));
			}
			
			setInternalFlag(FLAG_INDEX_NOFILE, true);										
			i_error = true;
		}
		catch (Exception ex)
		{
			i_error = true;
			
			if (pStaticTraceImpl.isErrorEnabled())
			{
				pStaticTraceImpl.error(TRACE_PREFIX,
									   "Failed loading config file: ",
									   (i_path == null ? i_path = i_file.getAbsolutePath() : i_path),
									   ex);
			}
		}
		finally
		{
			// The stream is closed whatever happened; a file read without error that leaves the
			// map empty is deleted, so an empty file is not kept on disk.
			pCloseableUtil.close(fos, i_file);
			if (size() < 1 && !i_error)
			{
				if (pStaticTraceImpl.isDebugEnabled())
				{
					pStaticTraceImpl.debug(TRACE_PREFIX,
										   "Deleting empty config file (after opening): ",
										   (i_path == null ? i_path = i_file.getAbsolutePath() : i_path));
				}
				
				try
				{
					// A failed delete is only logged, so load still returns normally.
					pFileUtil.delete(i_file, false, true);
				}
				catch (Throwable ex)
				{
					if (pStaticTraceImpl.isErrorEnabled())
					{
						pStaticTraceImpl.error(TRACE_PREFIX,
											   "Failed deleting file: ",
											   (i_path == null ? i_path = i_file.getAbsolutePath() : i_path),
											   ex);
					}
				}
			}
		}
	}
	
	/**
	 * Passed unchanged to pPropertiesUtil.load; null unless setDictionary was called.
	 */
	public String[] getDictionary()
	{
		return m_dictionary;
	}
	
	public void setDictionary(String[] p_dictionary)
	{
		m_dictionary = p_dictionary;
	}
	
	public int size()
	{
		return m_data.size();
	}
	
	public boolean keysAreSorted()
	{
		return getInternalFlag(FLAG_INDEX_RETURN_SORTED_KEYS);
	}
	
	/**
	 * Only sets the flag that keysAreSorted reports.
	 */
	public void sortKeys(boolean p_set)
	{
		setInternalFlag(FLAG_INDEX_RETURN_SORTED_KEYS, p_set);
	}
	
	/**
	 * The names "autosave" and "persist.required" are answered from the save and requires-saving
	 * flags as "true" or "false", so a map key with either name cannot be read here; a null name
	 * throws NullPointerException from the string switch.
	 */
	public String getProperty(String p_name)
	{
		switch (p_name)
		{
			case PNAME_AUTOSAVE:
				return Boolean.toString(getInternalFlag(FLAG_INDEX_SAVE));
						
			case PNAME_REQUIRESAVING:
				return Boolean.toString(getInternalFlag(FLAG_INDEX_REQUIRES_SAVING));
		}		
		
		return m_data.get(p_name);
	}
	
	/**
	 * Same pseudo-keys as above; for other names the default is returned only when the key is
	 * absent.
	 */
	public String getProperty(String p_name, String p_default)
	{
		switch (p_name)
		{
			case PNAME_AUTOSAVE:
				return Boolean.toString(getInternalFlag(FLAG_INDEX_SAVE));
						
			case PNAME_REQUIRESAVING:
				return Boolean.toString(getInternalFlag(FLAG_INDEX_REQUIRES_SAVING));
		}		
		
		return m_data.getOrDefault(p_name, p_default);
	}
	
	public String setProperty(String p_name, String p_value)
	{
		return setProperty(p_name, p_value, null);
	}
	
	/**
	 * "autosave" sets the flag from Boolean.parseBoolean, so any value but "true" in any case
	 * turns it off, and returns the old flag as text. Any other name, "persist.required" included,
	 * goes into the map and returns the previous value or null.
	 */
	public String setProperty(String p_name, String p_value, pReadOnlyProperties p_flags)
	{
		String i_result = null;
		switch (p_name)
		{
			case PNAME_AUTOSAVE:
				i_result = Boolean.toString(getInternalFlag(FLAG_INDEX_SAVE));				
				setInternalFlag(FLAG_INDEX_SAVE, Boolean.parseBoolean(p_value));
				break;
				
			default:
				
				i_result = m_data.put(p_name, p_value);
				// Example: with a=1 stored, setting a=1 leaves the requires-saving flag as it was,
				// while a=2 or a new key sets it. A null value also sets it, since equals(null) is
				// false.
				if (i_result == null)
				{
					setInternalFlag(FLAG_INDEX_REQUIRES_SAVING, true);
				}
				else if (i_result.toString().equals(p_value))
				{
					/* Don't do anything, because nothing has changed */
				}
				else
				{
					setInternalFlag(FLAG_INDEX_REQUIRES_SAVING, true);
				}
				break;
		}
		
		// A flag set with persist=false keeps the change in memory only; it stays marked and is
		// written by a later save. A null flag set counts as persist.
		if (p_flags != null &&
		    !PROP_PERSIST.getBoolean(p_flags))
		{
			return i_result;
		}

		// save() logs and swallows failures, so callers never see a write error here.
		if (getInternalFlag(FLAG_INDEX_SAVE))
		{
			save();
		}
		
		return i_result;
	}
	
	/**
	 * Removing an absent key does not mark the map; with autosave on, save() still runs but
	 * saveOptions returns early unless something else is pending.
	 */
	public String remove(String p_name, pReadOnlyProperties p_flags)
	{
		String i_result = m_data.remove(p_name);
		if (i_result != null)
		{
			setInternalFlag(FLAG_INDEX_REQUIRES_SAVING, true);
		}
		
		if (p_flags != null &&
		    !PROP_PERSIST.getBoolean(p_flags))
		{
			return i_result;
		}
		
		if (getInternalFlag(FLAG_INDEX_SAVE))
		{
			save();
		}
		
		return i_result;
	}
	
	public boolean requiresSaving()
	{
		return getInternalFlag(FLAG_INDEX_REQUIRES_SAVING);
	}
	
	/**
	 * Saves pending changes if autosave is on, then clear() empties the map and saves again
	 * through the empty-map path of saveOptions.
	 */
	public void clearCache()
	{
		if (getInternalFlag(FLAG_INDEX_SAVE))
		{
			save();
		}
				
		clear();
		
		return;
	}
	
	public void clear()
	{				
		// Autosave is forced on only for this save, then the user's setting is restored.
		boolean i_autosave = getInternalFlag(FLAG_INDEX_SAVE);
		m_data.clear();
		
		// indicate that we need to save
		setInternalFlag(FLAG_INDEX_REQUIRES_SAVING, true);
	
		// force saving regardless of the autosave setting
		setInternalFlag(FLAG_INDEX_SAVE, true);

		// save our empty map, which deletes the file if there is one
		save();
		setInternalFlag(FLAG_INDEX_SAVE, i_autosave);
		
		return;
	}
	
	public String remove(String key)
	{
		return remove(key, null);
	}
	
	/**
	 * Wraps saveOptions() so failures are logged instead of thrown; every automatic save goes
	 * through here.
	 */
	private void save()
	{
		try
		{
			saveOptions();
		}
		catch (Exception ex)
		{
			if (pStaticTraceImpl.isErrorEnabled())
			{
				pStaticTraceImpl.error(TRACE_PREFIX,
									   "Failed saving file: ",
									   getFile().getAbsolutePath(),
									   ex);
			}
		}		
	}
	
	public File getFile()
	{
		return m_pfile;
	}
	
	public boolean saveOptions() throws 
										Exception		
	{
		return saveOptions(false);
	}

	/**
	 * Returns false when nothing is pending. An empty map deletes the file instead of writing it,
	 * unless load found no file. A non-empty map creates the parent folder and rewrites the whole
	 * file. With throwExceptions false, failures are logged and not thrown.
	 */
	public boolean saveOptions(boolean throwExceptions) throws
																Exception
	{				
		if (!requiresSaving())
		{
			return false;
		}
		
		File i_file = getFile();
		String i_path = null;
		
		if (m_data == null ||
		   (size() == 0))
		{			
			// The requires-saving flag is not cleared on this path, so each later call returns
			// here until data is added.
			if (getInternalFlag(FLAG_INDEX_NOFILE))
			{
				return false;
			}
	
			if (pStaticTraceImpl.isDebugEnabled())
			{
				pStaticTraceImpl.debug(TRACE_PREFIX,
									   "Deleting empty config file (before saving): ",
									   (i_path == null ? i_path = i_file.getAbsolutePath() : i_path));
			}
			
			
			try
			{
				if (i_file.exists())
				{
					pFileUtil.delete(i_file, false, true);
				}
			}
			catch (Throwable ex)
			{
				if (pStaticTraceImpl.isErrorEnabled())
				{
					pStaticTraceImpl.error(TRACE_PREFIX,
										   "Failed deleting file: ",
										   (i_path == null ? i_path = i_file.getAbsolutePath() : i_path),
										   ex);
				}
				if (throwExceptions)
				{
					throw new IOException("Failed deleting file: " + i_file.getAbsolutePath(), ex);
				}
				// The map stays marked, so the next save retries the delete.
				return false;
			}
			
			setInternalFlag(FLAG_INDEX_REQUIRES_SAVING, false); // flagged as saved only once the deletion succeeded
							
			return true;
		}
		
		// Cleared before the write, so a later empty map tries to delete the file even if this
		// write fails.
		setInternalFlag(FLAG_INDEX_NOFILE, false);
		
		FileOutputStream fos = null;
		try 
		{		
			if (pStaticTraceImpl.isDebugEnabled())
			{
				pStaticTraceImpl.debug(TRACE_PREFIX,
									   "Saving config file: ",
									   (i_path == null ? i_path = i_file.getAbsolutePath() : i_path));				
			}

			/* Create folder in OS */
			pUnix.createFileFolder(i_file);

			/* Write options */			
			pPropertiesUtil.save(m_data, fos = new FileOutputStream(i_file), null);
			// Reached only after the write returns; if it throws, the mark stays and the next save
			// retries.
			setInternalFlag(FLAG_INDEX_REQUIRES_SAVING, false);
		} 
		catch (Exception ex) 
		{
			if (pStaticTraceImpl.isErrorEnabled())
			{
				pStaticTraceImpl.error(TRACE_PREFIX,
									   "Failed saving config file: ",
									   (i_path == null ? i_path = i_file.getAbsolutePath() : i_path),
									   ex);
			}			
			
			if (throwExceptions)
			{
				throw ex;
			}
		}
		finally 
		{
			pFlushableUtil.flush(fos, i_file);			
			pCloseableUtil.close(fos, i_file);
			// Size was non-zero when this path began, so this delete applies only if the map was
			// emptied meanwhile.
			if (size() == 0)
			{
				if (pStaticTraceImpl.isDebugEnabled())
				{
					pStaticTraceImpl.debug(TRACE_PREFIX,
										   "Deleting empty config file (after saving): ",
										   (i_path == null ? i_path = i_file.getAbsolutePath() : i_path));
				}
				
				try
				{
					pFileUtil.delete(i_file, false, true);
				}
				catch (Throwable ex)
				{
					if (pStaticTraceImpl.isErrorEnabled())
					{
						pStaticTraceImpl.error(TRACE_PREFIX,
											   "Failed deleting file: ",
											   (i_path == null ? i_path = i_file.getAbsolutePath() : i_path),
											   ex);
					}				
				}
			}
		}

		// Also reached after a write failure that was logged but not rethrown.
		return true;
	}	
	
	/**
	 * Uses the name as given inside the configuration folder, while open(String, Object) appends
	 * ".cfg": open("net") opens "net", open("net", owner) opens "net.cfg".
	 */
	public static pFilePersistentMap open(String p_filename)
	{
		return open(new File(pConfigUtil.getConfFolder(), p_filename));
	}
	
	/**
	 * The file name is the class's binary name plus ".cfg"; com.example.Foo gives
	 * com.example.Foo.cfg in the configuration folder.
	 */
	public static pFilePersistentMap open(Class<?> p_class)
	{
		return open(new File(pConfigUtil.getConfFolder(), p_class.getName() + ".cfg"));
	}

	public static pFilePersistentMap open(Class<?> p_class, Object p_owner)
	{
		return open(new File(pConfigUtil.getConfFolder(), p_class.getName() + ".cfg"), p_owner, false);
	}

	public static pFilePersistentMap open(String p_name, Object p_owner)
	{
		return open(new File(pConfigUtil.getConfFolder(), p_name + ".cfg"), p_owner, false);
	}
	
	public static pFilePersistentMap open(File p_file)
	{
		return open(p_file, null, false);
	}
	
	/**
	 * Returns the cached instance for the file, creating it on first use, and locks it for the
	 * owner, which is null in the one-argument overloads; the file is not read here. Synchronizing
	 * on the cache keeps two callers from creating two instances for one file.
	 */
	public static pFilePersistentMap open(File p_file, Object p_owner, boolean p_readonly)
	{
		if (p_file == null)
		{
			return null;
		}
		
		synchronized(m_cache)
		{		
			pFilePersistentMap i_result = (pFilePersistentMap) m_cache.get(p_file);
			if (i_result == null)
			{
				// new instance, read-only as requested
				m_cache.put(p_file, i_result = new pFilePersistentMap(p_file));
				m_cache.lock(p_file, p_owner);
				i_result.setInternalFlag(FLAG_INDEX_READONLY, p_readonly);			
			}
			else
			{
				// A request can make a read-only instance writable but never the reverse: opened
				// read-only, then writable, then read-only again, it ends writable.
				if (i_result.getInternalFlag(FLAG_INDEX_READONLY))
				{
					// from cache, was read-only
					// so set what we return accdg to what we are told
					i_result.setInternalFlag(FLAG_INDEX_READONLY, p_readonly);
				}
				else
				{
					// was r/w, stays r/w
				}
				
				m_cache.lock(p_file, p_owner);			
			}
					
			return i_result;
		}
	}
	
	/**
	 * Releases the lock without an owner; a writable instance is saved if the cache then removes
	 * it.
	 */
	public static void close(pFilePersistentMap p_options)
	{
		if (p_options == null)
		{
			return;
		}
		
		m_cache.unlock(p_options.getFile());
	}
	
	public static void close(pFilePersistentMap p_options, Object p_owner)
	{
		if (p_options == null)
		{
			return;
		}
		
		m_cache.unlock(p_options.getFile(), p_owner);
	}
	
	/**
	 * Writes any map to any file, passing the comments to pPropertiesUtil.save, apart from the
	 * cache and instance flags; it does not create the parent folder, and only IOException is
	 * caught and logged.
	 */
	public static void save(Map<String, String> p_props, File p_file, String p_comments)
	{		
		if (pStaticTraceImpl.isDebugEnabled())
		{
			pStaticTraceImpl.debug(TRACE_PREFIX,
								   "Saving ",
								   p_file.getAbsolutePath(),
								   "...");
		}
		
		FileOutputStream i_os = null;
		
		try
		{
			pPropertiesUtil.save(p_props,
								 i_os = new FileOutputStream(p_file),
								 p_comments);
			
			if (pStaticTraceImpl.isDebugEnabled())
			{
				pStaticTraceImpl.debug(TRACE_PREFIX,
									   "Saving ",
									   p_file.getAbsolutePath(),
									   "... Done.");
			}
		} 
		catch (IOException ex) 
		{
			if (pStaticTraceImpl.isErrorEnabled())
			{
				pStaticTraceImpl.error(TRACE_PREFIX,
									   "Error saving ",
									   p_file.getAbsolutePath(),
									   "...",
									   ex);
			}
		}
		finally
		{
			pCloseableUtil.close(i_os, p_file);
		}
	}
	
	/**
	 * Example: index 3 (read-only) sets mask 1 << 3 = 8; clearing ANDs with ~8. Java takes int
	 * shift counts modulo 32, so index 32 would reuse bit 0.
	 */
	protected void setInternalFlag(int p_index, boolean p_value)
	{
		if (p_value)
		{
			m_data_flags |= (1 << p_index);
		}
		else
		{
			m_data_flags &= ~(1 << p_index);
		}		
	}
	
	protected boolean getInternalFlag(int p_index)
	{
		if ((m_data_flags &  (1 << p_index)) != 0)
		{
			return true;
		}
		
		return false;
	}
	
	protected static int reserveInternalFlagIndex()
	{
		return (m_flags_index++);
	}
	
	/**
	 * Both return live views of the map, so changes made through them skip the requires-saving
	 * mark and autosave.
	 */
	public Set<String> keySet()
	{
		return m_data.keySet();
	}
	
	public Collection<String> values()
	{
		return m_data.values();
	}
}
