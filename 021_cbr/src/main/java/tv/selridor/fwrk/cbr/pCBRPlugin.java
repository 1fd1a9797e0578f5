/*
 * Exposes RAR comic archives as virtual folders whose entries are extracted to disk on demand,
 * along with metadata, cover artwork and security-check results for them. The plugin's cache
 * builds one pCBRData per archive file; its constructor scans every header against configured
 * limits, then extracts and parses ComicInfo.xml. Listing or looking up files triggers a single
 * full extraction into the output folder, after which the map of entries is reused. Every shown
 * path that writes an entry goes through extract, which creates a temporary folder when no output
 * folder is given.
 */
package tv.selridor.fwrk.cbr;

import com.github.junrar.Archive;
import com.github.junrar.impl.FileVolumeManager;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import tv.selridor.fwrk.document.file.pCBRFileDocumentType;
import tv.selridor.fwrk.document.file.pCBRImageFileDocumentType;
import tv.selridor.fwrk.document.file.pFileDocumentType;
import tv.selridor.fwrk.media.pMediaDataProvider;
import tv.selridor.fwrk.media.xml.pComicInfoMetadata;
import tv.selridor.fwrk.net.pURLFileCache;
import tv.selridor.fwrk.plugin.pBasePlugin;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.fwrk.util.pFileUtil;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.io.util.pFolderUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.zip.util.pZipFileUtil;

public class pCBRPlugin extends pBasePlugin
{
	/**
	 * Upper bound on an entry's declared uncompressed size, default 100 MiB (104,857,600 bytes),
	 * allowed from 1 to Long.MAX_VALUE; checkEntry rejects sizes equal to or above it.
	 */
	public static final pConfigLongProperty PROP_PLUGIN_RARENTRY_MAXSIZE = new pConfigLongProperty("plugin.(${ID}).rar.entry.max.size", 100 * 1024 * 1024, 1, Long.MAX_VALUE, true, true, true, true);
	/**
	 * Entry names of this many characters or more are rejected; with the default 1024, a
	 * 1023-character name passes and a 1024-character one fails.
	 */
	public static final pConfigIntegerProperty PROP_PLUGIN_RARENTRY_NAME_MAXSIZE = new pConfigIntegerProperty("plugin.(${ID}).rar.entry.name.max.size", 1024, 1, Integer.MAX_VALUE, true, true, true, true);
	/**
	 * Number of headers read per archive before a scan fails; the default 1024 lets headers 1 to
	 * 1024 through and throws on reading the 1025th.
	 */
	public static final pConfigIntegerProperty PROP_PLUGIN_RARFILE_MAX_ENTRIES = new pConfigIntegerProperty("plugin.(${ID}).rar.max.entries", 1024, 1, Integer.MAX_VALUE, true, true, true, true);
	
	public static final String TRACE_PREFIX = "CBRPlugin";
	/**
	 * One archive seen as a virtual folder: holds the archive file, the folder its entries are
	 * extracted into, the lazily built basename-to-file map and the last limit violation found
	 * while scanning.
	 */
	public static class pCBRData implements pFolderUtil.pVirtualFolder
	{
		private static File m_folder_default = new File(pConfigUtil.getConfFolder(), "archive-file-cache");
		private static pURLFileCache m_persistent_cache = pURLFileCache.getDefaultInstance(m_folder_default);
		
		private pComicInfoMetadata m_data_comicinfo;
		private pCBRPlugin m_data_plugin;
		/**
		 * Filled by load() in header order; null until a scan has opened the archive, so a failed
		 * open is retried on the next call while a completed or aborted scan is not.
		 */
		private LinkedHashMap<String, File> m_rar_entries;
		private File m_data_file;
		private File m_data_output_folder;
		/**
		 * Starts true; the constructor sets it false once a cache node is obtained, and extract
		 * marks written files for deletion at JVM exit while it is true.
		 */
		private boolean m_flag_deleteOnExit = true;
		
		/**
		 * Set by check() or load() when a header breaks a configured limit; read through
		 * getLastException by the security.exception provider.
		 */
		private SecurityException m_data_exception;
		
		/**
		 * The output folder and delete flag must be set before load runs, because load(String) and
		 * extract use them; if the cache lookup throws, entries go to a temporary folder removed
		 * at exit. A limit violation found by check does not stop the ComicInfo.xml extraction:
		 * load(String) checks the headers again and its SecurityException is only logged here.
		 */
		public pCBRData(pCBRPlugin p_plugin, File p_file)
		{
			m_data_plugin = p_plugin;
			m_data_file = p_file;
			
			try
			{
				pURLFileCache.pURLFileCacheNode i_node = m_persistent_cache.get(p_file);
				setOutputFolder(i_node.getOutputFolder());
				setDeleteFilesOnExit(false);
			}
			catch (Exception ex)
			{
				if (pStaticTraceImpl.isErrorEnabled())
				{
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to retrieve cached CBR file: ", p_file.getAbsolutePath(), ex);
				}
			}
			
			check();
			File i_file = null;
			
			try
			{
				i_file = load("ComicInfo.xml");
			}
			catch (IOException | SecurityException ex)
			{
				if (pStaticTraceImpl.isErrorEnabled())
				{
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to extract ComicInfo.xml from CBR file: ", p_file.getAbsolutePath(), ex);
				}
			}
			
			if (i_file != null)
			{
				try
				{
					// A missing or unparsable ComicInfo.xml leaves m_data_comicinfo null, so
					// getStringValue then answers only the two fixed keys.
					m_data_comicinfo = new pComicInfoMetadata(i_file);
				}
				catch (Exception ex)
				{
					if (pStaticTraceImpl.isErrorEnabled())
					{
						pStaticTraceImpl.error(TRACE_PREFIX, "Failed to parse ComicInfo.xml from CBR file: ", p_file.getAbsolutePath(), ex);
					}
				}
			}
		}
		
		public File getFile()
		{
			return m_data_file;
		}
		
		public void setOutputFolder(File p_folder)
		{
			m_data_output_folder = p_folder;
		}
		
		public File getOutputFolder()
		{
			return m_data_output_folder;
		}
		
		public void setDeleteFilesOnExit(boolean p_set)
		{
			m_flag_deleteOnExit = p_set;
		}
		
		public boolean deleteFilesOnExit()
		{
			return m_flag_deleteOnExit;
		}
		
		public SecurityException getLastException()
		{
			return m_data_exception;
		}
		
		/**
		 * Walks up from an extracted file to the folder that, joined with the entry name, gives
		 * that file back. For /tmp/rar1/img/01.jpg and name img/01.jpg, /tmp/rar1/img fails
		 * because it gives /tmp/rar1/img/img/01.jpg, and /tmp/rar1 matches and is returned; null
		 * when no ancestor matches.
		 */
		private static File rootFolder(File p_file, String p_name)
		{
			File i_root = p_file.getParentFile();
			
			while ((i_root != null) && !new File(i_root, p_name).equals(p_file))
			{
				i_root = i_root.getParentFile();
			}
			
			return i_root;
		}
		
		/**
		 * Scans headers until one whose full name equals p_name, checking each header on the way,
		 * and returns its file: an existing copy in the output folder if present, otherwise a
		 * fresh extraction. Returns null when the archive cannot be opened, the name is absent or
		 * extraction fails; a SecurityException from the limits reaches the caller after the
		 * finally block closes the archive.
		 */
		private File load(String p_name) throws IOException
		{
			Archive i_rar_file = null;
			
			try
			{
				i_rar_file = new Archive(new FileVolumeManager(getFile()));
			}
			catch (Exception ex)
			{
				if (pStaticTraceImpl.isErrorEnabled())
				{
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to open CBR file: ", getFile().getAbsolutePath(), ex);
				}
			}
			
			if (i_rar_file != null)
			{
				try
				{
				long i_max_size = m_data_plugin.getConfigHandler().getLong(PROP_PLUGIN_RARENTRY_MAXSIZE);
				int i_name_max_size = m_data_plugin.getConfigHandler().getInteger(PROP_PLUGIN_RARENTRY_NAME_MAXSIZE);
				int i_max_entries = m_data_plugin.getConfigHandler().getInteger(PROP_PLUGIN_RARFILE_MAX_ENTRIES);
				int i_count = 0;
				
				i_rar_file.getMainHeader().print();
				
				FileHeader i_fh = i_rar_file.nextFileHeader();
				
				while (i_fh != null)
				{
					if (i_count >= i_max_entries)
					{
						throw new SecurityException("Incorrect RAR file: too many entries: >= " + i_max_entries);
					}
					
					checkEntry(i_fh, i_name_max_size, i_max_size);
					
					String i_name = i_fh.getFileNameString();
					
					// Exact, case-sensitive match on the full entry name, so a ComicInfo.xml
					// stored in a subfolder is not found.
					if (i_name.equals(p_name))
					{
						if ((m_data_output_folder != null) && m_data_output_folder.exists())
						{
							File i_file = new File(m_data_output_folder, i_name);
							
							if (i_file.exists())
							{
								return i_file;
							}
						}
						
						// With no output folder, extract creates a temporary folder and marks the
						// file for deletion at exit.
						File i_file = pCBRPlugin.extract(getFile(), i_rar_file, i_fh, getOutputFolder(), deleteFilesOnExit());
						
						if (i_file == null)
						{
							return null;
						}
						
						// For a top-level entry such as ComicInfo.xml this is the folder extract
						// wrote into, so load() later extracts the remaining entries beside it.
						m_data_output_folder = i_file.getParentFile();
						
						return i_file;
					}
					
					i_fh = i_rar_file.nextFileHeader();
					i_count++;
				}
				}
				finally
				{
					try
					{
						i_rar_file.close();
					}
					catch (IOException ex)
					{
						if (pStaticTraceImpl.isErrorEnabled())
						{
							pStaticTraceImpl.error(TRACE_PREFIX, "Failed to close RAR file: ", getFile().getAbsolutePath(), ex);
						}
					}
				}
			}
			
			return null;
		}
		
		/**
		 * Builds the entry map once, extracting each header that has no copy in the output folder
		 * yet and creating thumbnails for the new files. Returns true as soon as the map exists,
		 * even if a SecurityException or other failure stopped the scan part way; that partial map
		 * is kept and not rebuilt, and a security exception is kept for getLastException.
		 */
		private boolean load() throws IOException
		{
			if (m_rar_entries == null)
			{
				Archive i_rar_file = null;
				
				try
				{
					i_rar_file = new Archive(new FileVolumeManager(getFile()));
				}
				catch (Exception ex)
				{
					if (pStaticTraceImpl.isErrorEnabled())
					{
						pStaticTraceImpl.error(TRACE_PREFIX, "Failed to open CBR file: ", getFile().getAbsolutePath(), ex);
					}
				}
				
				if (i_rar_file != null)
				{
					try
					{
						long i_max_size = m_data_plugin.getConfigHandler().getLong(PROP_PLUGIN_RARENTRY_MAXSIZE);
						int i_name_max_size = m_data_plugin.getConfigHandler().getInteger(PROP_PLUGIN_RARENTRY_NAME_MAXSIZE);
						int i_max_entries = m_data_plugin.getConfigHandler().getInteger(PROP_PLUGIN_RARFILE_MAX_ENTRIES);
						
						// Created before the loop, so headers accepted before a failure stay
						// listed.
						m_rar_entries = new LinkedHashMap<>();
						int i_count = 0;
						
						i_rar_file.getMainHeader().print();
						
						FileHeader i_fh = i_rar_file.nextFileHeader();
						
						while (i_fh != null)
						{
							// This counts every header read, including headers sharing a basename.
							if (i_count >= i_max_entries)
							{
								throw new SecurityException("Incorrect RAR file: too many entries: >= " + i_max_entries);
							}
							
							i_count++;
							checkEntry(i_fh, i_name_max_size, i_max_size);
							
							String i_name = i_fh.getFileNameString();
							File i_file;
							
							// An entry already in the output folder is reused as it is; no
							// extraction or thumbnail work is done for it.
							if ((m_data_output_folder != null) && m_data_output_folder.exists() && (i_file = new File(m_data_output_folder, i_name)).exists())
							{
								// Keys are basenames: when two entry names give the same basename,
								// the later file replaces the earlier one but keeps the earlier
								// one's position in the LinkedHashMap.
								m_rar_entries.put(pFilenameUtil.basename(i_name), new tv.selridor.ptools.util.pFileUtil.pReadOnlyFile(i_file));
							}
							else
							{
								File i_extracted = pCBRPlugin.extract(getFile(), i_rar_file, i_fh, getOutputFolder(), deleteFilesOnExit());
								
								// An entry that fails to extract is left out; the others are still listed.
								if (i_extracted == null)
								{
									i_fh = i_rar_file.nextFileHeader();
									continue;
								}
								
								// Later entries go into the same output folder; without one, into the
								// folder extract made for this entry, taken at the archive's root.
								if (m_data_output_folder == null)
								{
									m_data_output_folder = rootFolder(i_extracted, i_name);
								}
								m_rar_entries.put(pFilenameUtil.basename(i_name), new tv.selridor.ptools.util.pFileUtil.pReadOnlyFile(i_extracted));
								
								// Thumbnail work is best-effort: its folder is created first if
								// missing, and any Throwable is only logged while the entry stays
								// listed.
								try
								{
									File i_thumb = pMediaPlugin.getThumbnailFile(i_extracted);
									
									if (i_thumb != null)
									{
										i_thumb = i_thumb.getParentFile();
										
										if (!i_thumb.exists())
										{
											tv.selridor.ptools.util.pFileUtil.createFolder(i_thumb);
										}
										
										pMediaPlugin.getDefaultInstance().updateThumbnails(i_extracted);
									}
								}
								catch (Throwable  ex)
								{
									if (pStaticTraceImpl.isErrorEnabled())
									{
										pStaticTraceImpl.error(TRACE_PREFIX, "Failed to optimize extracted file: ", i_extracted.getAbsolutePath(), ex);
									}
								}
							}
							
							i_fh = i_rar_file.nextFileHeader();
						}
					}
					catch (SecurityException ex)
					{
						// Recording the violation lets the security.exception provider report it
						// even though load() still returns true for the partial map.
						m_data_exception = ex;
						
						if (pStaticTraceImpl.isErrorEnabled())
						{
							pStaticTraceImpl.error(TRACE_PREFIX, "Failed to process RAR file: ", getFile().getAbsolutePath(), ex);
						}
					}
					catch (Exception ex)
					{
						if (pStaticTraceImpl.isErrorEnabled())
						{
							pStaticTraceImpl.error(TRACE_PREFIX, "Failed to process RAR file: ", getFile().getAbsolutePath(), ex);
						}
					}
					finally
					{
						try
						{
							i_rar_file.close();
						}
						catch (IOException ex)
						{
							if (pStaticTraceImpl.isErrorEnabled())
							{
								pStaticTraceImpl.error(TRACE_PREFIX, "Failed to close RAR file: ", getFile().getAbsolutePath(), ex);
							}
						}
					}
				}
			}
			
			// False when the archive could not be opened.
			return m_rar_entries != null;
		}
		
		/**
		 * Throws SecurityException for a name pString.isValid rejects, a name of i_name_max_size
		 * characters or more, a name containing "..", a negative declared size, or a declared size
		 * at or above i_max_size. The size tested is the header's declared unpack size, not the
		 * bytes later written.
		 */
		public final void checkEntry(FileHeader i_fh, int i_name_max_size, long i_max_size) throws SecurityException
		{
			String i_name = i_fh.getFileNameString();
			
			if (!pString.isValid(i_name))
			{
				throw new SecurityException("Incorrect RAR entry: empty name...");
			}
			
			if (i_name.length() >= i_name_max_size)
			{
				throw new SecurityException("Incorrect RAR entry: name length: " + i_name.length() + " >= " + i_name_max_size);
			}
			
			// Rejects any "..", including inside names such as a..b.jpg, not only as a path
			// segment.
			if (i_name.indexOf("..") >= 0)
			{
				throw new SecurityException("Incorrect RAR entry: " + i_name + ": name contains ..");
			}
			
			if (i_fh.getFullUnpackSize() < 0)
			{
				throw new SecurityException("Incorrect RAR entry " + i_name + ": " + i_fh.getFullUnpackSize() + " bs < 0");
			}
			
			// With the default 104,857,600, an entry declaring exactly 104,857,600 bytes is
			// rejected and one declaring 104,857,599 passes.
			if (i_fh.getFullUnpackSize() >= i_max_size)
			{
				throw new SecurityException("Incorrect RAR entry " + i_name + ": " + i_fh.getFullUnpackSize() + " bs (" + pFilenameUtil.toString(i_fh.getFullUnpackSize()) + " >= " + i_max_size + " bs (" + pFilenameUtil.toString(i_max_size) + ")");
			}
		}
		
		/**
		 * Header-only pass run from the constructor: nothing is extracted, it only records a limit
		 * violation in m_data_exception. Open and read failures are logged and leave
		 * m_data_exception unchanged.
		 */
		private void check()
		{
			Archive i_rar_file = null;
			
			try
			{
				i_rar_file = new Archive(new FileVolumeManager(getFile()));
			}
			catch (Exception ex)
			{
				if (pStaticTraceImpl.isErrorEnabled())
				{
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to open CBR file: ", getFile().getAbsolutePath(), ex);
				}
			}
			
			if (i_rar_file != null)
			{
				try
				{
					long i_max_size = m_data_plugin.getConfigHandler().getLong(PROP_PLUGIN_RARENTRY_MAXSIZE);
					int i_name_max_size = m_data_plugin.getConfigHandler().getInteger(PROP_PLUGIN_RARENTRY_NAME_MAXSIZE);
					int i_max_entries = m_data_plugin.getConfigHandler().getInteger(PROP_PLUGIN_RARFILE_MAX_ENTRIES);
					int i_count = 0;
					
					i_rar_file.getMainHeader().print();
					
					FileHeader i_fh = i_rar_file.nextFileHeader();
					
					while (i_fh != null)
					{
						if (i_count >= i_max_entries)
						{
							throw new SecurityException("Incorrect RAR file: too many entries: >= " + i_max_entries);
						}
						
						checkEntry(i_fh, i_name_max_size, i_max_size);
						
						i_count++;
						i_fh = i_rar_file.nextFileHeader();
					}
				}
				catch (SecurityException ex)
				{
					m_data_exception = ex;
					
					if (pStaticTraceImpl.isErrorEnabled())
					{
						pStaticTraceImpl.error(TRACE_PREFIX, "Failed to process RAR file: ", getFile().getAbsolutePath(), ex);
					}
				}
				catch (Exception ex)
				{
					if (pStaticTraceImpl.isErrorEnabled())
					{
						pStaticTraceImpl.error(TRACE_PREFIX, "Failed to process RAR file: ", getFile().getAbsolutePath(), ex);
					}
				}
				finally
				{
					try
					{
						i_rar_file.close();
					}
					catch (IOException ex)
					{
						if (pStaticTraceImpl.isErrorEnabled())
						{
							pStaticTraceImpl.error(TRACE_PREFIX, "Failed to close RAR file: ", getFile().getAbsolutePath(), ex);
						}
					}
				}
			}
		}
		
		/**
		 * Triggers the full extraction on first use and returns null if the archive cannot be
		 * opened. The filter runs twice per entry, once to size the array and once to fill it;
		 * results follow the map's header order, and an archive with no listed entries gives an
		 * empty array.
		 */
		@Override
		public File[] listFiles(FileFilter p_filter)
		{
			try
			{
				if (!load())
				{
					return null;
				}
			}
			catch (IOException ex)
			{
				if (pStaticTraceImpl.isErrorEnabled())
				{
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to process RAR file: ", getFile().getAbsolutePath(), ex);
				}
				
				return null;
			}
			
			int i_count = 0;
			
			if (p_filter != null)
			{
				for (String i_name: m_rar_entries.keySet())
				{
					if (p_filter.accept(m_rar_entries.get(i_name)))
					{
						i_count++;
					}
				}
			}
			else
			{
				i_count = m_rar_entries.size();
			}
			
			File[] i_result = new File[i_count];
			int i_index = 0;
			
			for (String i_name: m_rar_entries.keySet())
			{
				File i_file = m_rar_entries.get(i_name);
				
				if ((p_filter != null) && !p_filter.accept(i_file))
				{
					continue;
				}
				
				i_result[i_index++] = i_file;
			}
			
			return i_result;
		}

		/**
		 * Creates nothing: returns the already extracted file whose basename matches that of
		 * p_name, or null when none does.
		 */
		@Override
		public File createFile(String p_name)
		{
			try
			{
				if (!load())
				{
					return null;
				}
			}
			catch (IOException ex)
			{
				if (pStaticTraceImpl.isErrorEnabled())
				{
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to process RAR file: ", getFile().getAbsolutePath(), ex);
				}
				
				return null;
			}
			
			return m_rar_entries.get(pFilenameUtil.basename(p_name));
		}
	}
	
	/**
	 * Holds one virtual folder per archive file; its hooks below decide which files count as
	 * archives and build a pCBRData for each.
	 */
	private final pFileUtil.pCache_VirtualFolder m_data_cache;
	
	private static pCBRPlugin DEFAULT;
	private static Set<String> KEYS;
	
	/**
	 * Keys offered by the metadata provider: those ComicInfo.xml supports plus the two answered
	 * directly in getStringValue, fixed in an unmodifiable set.
	 */
	static
	{
		KEYS = new HashSet<>(pComicInfoMetadata.XML_METADATA_MAP.getMetadataSupportedKeys());
		KEYS.add("metadata.picturefolder");
		KEYS.add("metadata.type");
		
		KEYS = Collections.unmodifiableSet(KEYS);
	}
	
	/**
	 * Private so getDefaultInstance is the only way to construct the plugin. Registers four
	 * resources that all reach archives through m_data_cache: text metadata, artwork, the virtual
	 * folder itself and the last security exception.
	 */
	private pCBRPlugin()
	{
		super();
		
		m_data_cache  = new pFileUtil.pCache_VirtualFolder("0", "CBR Files")
		{
			@Override
			public boolean accept(File p_file)
			{
				return pCBRFileDocumentType.getDefaultInstance().accept(p_file);
			}

			@Override
			protected pFolderUtil.pVirtualFolder createVirtualFolder(pFolderUtil.pVirtualFolderCache p_this, File p_file)
			{
				if (pStaticTraceImpl.isDebugEnabled())
				{
					pStaticTraceImpl.debug(TRACE_PREFIX, "Reading CBR file: ", p_file.getAbsolutePath());
				}
				
				// Building a pCBRData opens the archive to scan its headers and extract
				// ComicInfo.xml, but the full extraction waits until the folder is listed or
				// searched.
				return new pCBRData(pCBRPlugin.this, p_file);
			}
		};
		
		addResource(new pMediaDataProvider(TRACE_PREFIX, null)
		{
			@Override
			public pFileDocumentType getFileType()
			{
				return pCBRFileDocumentType.getDefaultInstance();
			}
			
			@Override
			public Set<String> getKeys()
			{
				return KEYS;
			}
			
			@Override
			public Object getObjectValue(File p_file, String p_key)
			{
				return null;
			}

			// Answers metadata.type and metadata.picturefolder with fixed values for any archive
			// the cache yields, and every other key from the parsed ComicInfo.xml; null when there
			// is no folder or no metadata.
			@Override
			public String getStringValue(File p_file, String p_key)
			{
				pCBRData i_doc = (pCBRData) m_data_cache.get(p_file);
				
				if (i_doc != null)
				{
					if (p_key.equals("metadata.type"))
					{
						return "Book";
					}
					else if (p_key.equals("metadata.picturefolder"))
					{
						return "true";
					}
					else if (i_doc.m_data_comicinfo != null)
					{
						return i_doc.m_data_comicinfo.getMetadata().getString(p_key);
					}
				}
				
				return null;
			}
		});
		
		// Artwork is a stream over the first image file after sorting; listing the images runs the
		// full extraction of the archive, and the returned stream is not closed here.
		addResource(new pObjectProviders.pDefaultObjectProvider<File>("metadata.artwork", File.class)
		{
			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, File p_file)
			{
				pCBRData i_doc = (pCBRData) m_data_cache.get(p_file);
				
				if (i_doc != null)
				{
					// The image document type serves as the FileFilter, so only image entries are
					// sorted.
					File[] i_files = pFilenameUtil.sortFiles(i_doc.listFiles(pCBRImageFileDocumentType.getDefaultInstance()));
					
					if ((i_files != null) && (i_files.length > 0) && (i_files[0] != null))
					{
						try
						{
							return new FileInputStream(i_files[0]);
						}
						catch (FileNotFoundException ex)
						{
							if (pStaticTraceImpl.isErrorEnabled())
							{
								pStaticTraceImpl.error(TRACE_PREFIX, "Failed to open file: ", i_files[0].getAbsolutePath(), ex);
							}
						}
					}
				}
				
				return null;
			}
		});
		
		addResource(new pObjectProviders.pDefaultObjectProvider<File>("virtual.folder", File.class)
		{
			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, File p_file)
			{
				return m_data_cache.get(p_file);
			}
		});
		
		// Gives the limit violation recorded by check() or load(), or null when the folder is not
		// a pCBRData or nothing was recorded.
		addResource(new pObjectProviders.pDefaultObjectProvider<File>("security.exception", File.class)
		{
			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, File p_file)
			{
				pFolderUtil.pVirtualFolder i_folder = m_data_cache.get(p_file);
				
				if (i_folder instanceof pCBRData)
				{
					return ((pCBRData) i_folder).getLastException();
				}
				
				return null;
			}
		});
	}
	
	/**
	 * Clears the archive document type's cache after the base plugin has stopped.
	 */
	@Override
	public void stop()
	{
		super.stop();
		
		pCBRFileDocumentType.getDefaultInstance().clearCache();
	}
	
	/**
	 * Public variant that always marks the written file for deletion at JVM exit.
	 */
	public static File extract(File p_frar, Archive p_rar, FileHeader p_fh, File p_folder)
	{
		return extract(p_frar, p_rar, p_fh, p_folder, true);
	}
	
	/**
	 * Writes one entry to p_folder under its entry name, creating parent folders, and returns the
	 * file, or null on any Throwable. With no folder a temporary one is created, and the file is
	 * then marked for deletion at exit whatever p_deleteOnExit says.
	 */
	private static File extract(File p_frar, Archive p_rar, FileHeader p_fh, File p_folder, boolean p_deleteOnExit)
	{
		if (p_rar == null)
		{
			return null;
		}
		
		if (p_fh == null)
		{
			return null;
		}
		
		String i_name = p_fh.getFileNameString();
		File i_file = null;
		File i_tempFolder = p_folder;
		String i_path = null;
		
		try
		{
			boolean i_deleteOnExit = p_deleteOnExit || (p_folder == null);
			
			if (i_tempFolder == null)
			{
				i_tempFolder = tv.selridor.ptools.util.pFileUtil.createTempFolder("rar", i_deleteOnExit);
			}
			
			i_file = new File(i_tempFolder, i_name);
			i_path = i_file.getAbsolutePath();
			// The absolute path is checked before any folder or file is created; if the check
			// throws, the outer catch returns null and nothing is written.
			pZipFileUtil.checkExtractedFile(i_path);
			i_file.getParentFile().mkdirs();
			
			if (i_deleteOnExit)
			{
				i_file.deleteOnExit();
			}
			
			// If extractFile throws, the stream is closed, the partial file deleted, and the
			// exception reaches the outer catch, which returns null.
			FileOutputStream i_out = new FileOutputStream(i_file);
			boolean i_extracted = false;
			
			try
			{
				p_rar.extractFile(p_fh, i_out);
				i_extracted = true;
			}
			finally
			{
				i_out.close();
				
				// A partly written file is not left for a later scan to reuse.
				if (!i_extracted)
				{
					i_file.delete();
				}
			}
			
			try
			{
				// Writes a Zone.Identifier stream alongside the extracted file; a failure here
				// only logs a warning and the file is still returned.
				FileOutputStream i_zone_out = new FileOutputStream(i_path + ":Zone.Identifier");
				i_zone_out.write("[ZoneTransfer]\r\nZoneId=3\r\n".getBytes());
				i_zone_out.close();
			}
			catch (Exception ex)
			{
				if (pStaticTraceImpl.isWarningEnabled())
				{
					pStaticTraceImpl.warn(TRACE_PREFIX, "Failed to write zone identifier in file: ", pString.selectValid(i_path, "null"), ex.getMessage());
				}
			}
		}
		catch (Throwable ex)
		{
			if (pStaticTraceImpl.isErrorEnabled())
			{
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to extract entry from RAR file: ", p_frar.getAbsolutePath(), ", entry: ", i_name, ex);
			}
			
			return null;
		}
		
		return i_file;
	}
	
	/**
	 * Lazily creates the single plugin; synchronized so concurrent first calls get the same
	 * instance.
	 */
	public static synchronized pCBRPlugin getDefaultInstance()
	{
		if (DEFAULT == null)
		{
			DEFAULT = new pCBRPlugin();
		}
		
		return DEFAULT;
	}
}
