/*
 * Exposes RAR comic archives as read-only virtual folders and feeds their metadata, cover image
 * and validation errors to the plugin framework. A per-plugin cache turns each accepted archive
 * into a pCBRData, whose constructor binds it to a persistent extraction folder, validates the
 * headers, then extracts and parses ComicInfo.xml. Listing or resolving files triggers a one-time
 * extraction of all entries into a basename-keyed map, and the artwork provider sorts the image
 * files in that map to pick the first. Every pass over an archive reopens it and re-reads the same
 * three configured limits from the owning plugin.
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

/**
 * The constructor is private, so the plugin is only built through getDefaultInstance; all four
 * resources registered in the constructor resolve archives through the same m_data_cache.
 */
public class pCBRPlugin extends pBasePlugin{

	/**
	 * The document data reading from CBR document
	 */
	public static class pCBRData implements pFolderUtil.pVirtualFolder{

		/*
		 * FILE CACHE
		 */
		private static File m_folder_default;
		/**
		 * Shared by every pCBRData; it maps each archive to a node whose output folder keeps
		 * extracted entries under the configuration folder, so a later instance can reuse files
		 * already on disk.
		 */
		private static pURLFileCache m_persistent_cache;
		
		static{
			m_folder_default = new File(pConfigUtil.getConfFolder(),"archive-file-cache");
			m_persistent_cache = pURLFileCache.getDefaultInstance(m_folder_default);
		}
		
		/**
		 * The ComicInfo metadata of the CBR file or {@code null} if not found
		 */
		private pComicInfoMetadata m_data_comicinfo;
		
		/**
		 * The plugin owning this CBR file
		 */
		private final pCBRPlugin m_data_plugin;

		
			
		/**
		 * Order matters: the output folder is set before load("ComicInfo.xml") so the metadata is
		 * looked up and extracted there, and check runs first so header violations are recorded
		 * even when the metadata step fails. Failures in these steps are logged rather than
		 * thrown, leaving m_data_comicinfo null.
		 */
		public pCBRData(pCBRPlugin p_plugin,File p_file){
			
			m_data_plugin = p_plugin;
			
			m_data_file = p_file;
						
			try{
				
				// If this lookup fails the output folder stays null, and the first extraction
				// creates a temporary folder that then becomes the output folder.
				pURLFileCache.pURLFileCacheNode i_node = m_persistent_cache.get(p_file);
				
				setOutputFolder(i_node.getOutputFolder());
				
				// Cached extractions must survive, so the default of true is turned off only once
				// a cache node was obtained.
				setDeleteFilesOnExit(false);
				
			} catch (
					Exception ex
				){
				
				if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error(TRACE_PREFIX,"Failed to retrieve cached CBR file: ",p_file.getAbsolutePath(),ex);
				
			}
			
			/*
			 * CHECKS THE ENTRIES BASED ON ATTRIBUTES
			 */
			check();
			
			/*
			 * METADATA
			 */
			File i_file = null;
					
			try{
					
				// Stops at the first entry whose full name is exactly ComicInfo.xml, so a file
				// with that name inside a subfolder does not match.
				i_file = load("ComicInfo.xml");
			
			} catch (
					IOException | SecurityException ex
					){
				
				if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error(TRACE_PREFIX,"Failed to extract ComicInfo.xml from CBR file: ",p_file.getAbsolutePath(),ex);
				
			}
			
			// Null means no matching entry, an archive that could not be opened, or a failed
			// extraction.
			if(i_file!=null){
					
				try{
					
					m_data_comicinfo = new pComicInfoMetadata(i_file);
					
				}catch(Exception ex){
					
					if (pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error(TRACE_PREFIX,"Failed to parse ComicInfo.xml from CBR file: ",p_file.getAbsolutePath(),ex);
					
				}
			}
			
		}
		
		/**
		 * Returns the file
		 */
		public File getFile(){
			
			return m_data_file;
			
		}
		private final File m_data_file;
		
		/**
		 * Sets the output folder
		 */
		public void setOutputFolder(File p_folder){
			m_data_output_folder = p_folder;
		}
		
		/**
		 * Returns the output folder or {@code null} if not set
		 */
		public File getOutputFolder(){
			
			return m_data_output_folder;
			
		}
		
		private File m_data_output_folder;
		
		public void setDeleteFilesOnExit(boolean p_set){
			m_flag_deleteOnExit = p_set;
		}
		
		public boolean deleteFilesOnExit(){
			
			return m_flag_deleteOnExit;
			
		}
		private boolean m_flag_deleteOnExit = true;
		
		public SecurityException getLastException(){
			
			return m_data_exception;
			
		}
		
		/**
		 * Holds the SecurityException from the latest check or full load pass that hit one;
		 * load(String) lets its own propagate to the caller instead.
		 */
		private SecurityException m_data_exception;
		
		/**
		 * Loads the entry with specified name
		 */
		private File load(String p_name) throws IOException{
						
			// Returns the already-extracted copy when it exists in the output folder, otherwise
			// extracts just this entry; null when the archive cannot be opened, no header carries
			// the name, or extraction fails.
			Archive i_rar_file = null;
			
			try{
				
				i_rar_file = new Archive(new FileVolumeManager(getFile()));
				
			}catch(Exception ex){
				
				if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error(TRACE_PREFIX,"Failed to open CBR file: ",getFile().getAbsolutePath(),ex);
				
			}
			
			if(i_rar_file!=null){
				
				try{
				
				long i_max_size = m_data_plugin.getConfigHandler().getLong(PROP_PLUGIN_RARENTRY_MAXSIZE);
				
				int i_name_max_size = m_data_plugin.getConfigHandler().getInteger(PROP_PLUGIN_RARENTRY_NAME_MAXSIZE);
				
				int i_max_entries = m_data_plugin.getConfigHandler().getInteger(PROP_PLUGIN_RARFILE_MAX_ENTRIES);
				
				int i_entry = 0;
			
				i_rar_file.getMainHeader().print();
				
				FileHeader i_fh = i_rar_file.nextFileHeader();
				
				while(i_fh!=null){
					
					// Entries before the match count toward the limit, so with the default 1024 a
					// target that is the 1025th header throws instead of being found.
					if(i_entry >= i_max_entries)
						throw new SecurityException("Incorrect RAR file: too many entries: >= "+i_max_entries);
					
					checkEntry(i_fh,i_name_max_size,i_max_size);
					
					String i_name = i_fh.getFileNameString();
					
					if(i_name.equals(p_name)){
						
						// An entry written by an earlier instance into the persistent folder is
						// returned without writing anything.
						if(m_data_output_folder!=null && m_data_output_folder.exists()){
						
							pFolderUtil.pDefaultVirtualFolderFile i_file = new pFolderUtil.pDefaultVirtualFolderFile(m_data_output_folder, i_name, getOutputFolder(),false);
							
							if(i_file.exists()){
								
								return i_file;
								
							}
						}
						
						pFolderUtil.pDefaultVirtualFolderFile i_file = extract(getFile(), i_rar_file,i_fh, getOutputFolder());
						
						if(i_file==null)
							return null;
						
						i_file.setCanWrite(false);
						
						// Pins the output folder to where this entry landed, so a temporary folder
						// chosen by extract is reused by later extractions.
						m_data_output_folder = i_file.getParentFile();
						
						return i_file;
					}
											
					i_fh = i_rar_file.nextFileHeader();
					
					i_entry++;
					
				}
				
				}finally{
					
					//Closes the RAR file
					
					try{
						
						// Reached on both return paths inside the loop, so the archive is closed
						// even when the entry is found.
						i_rar_file.close();
						
					}catch(IOException ex){
						
						if (pStaticTraceImpl.isErrorEnabled())
							pStaticTraceImpl.error(TRACE_PREFIX,"Failed to close RAR file: ",getFile().getAbsolutePath(),ex);
						
					}
					
				}
				
			}
			
			return null;
			
		}
		
		/**
		 * Builds m_rar_entries at most once: the map is assigned before the loop, so a pass that
		 * stops midway still leaves it non-null and is not retried. Keys are basenames, so two
		 * entries with the same basename in different folders share one key; the later file
		 * replaces the earlier one while keeping the first position.
		 */
		private boolean load() throws IOException{
									
			if(m_rar_entries==null){
				
				Archive i_rar_file = null;
				
				try{
					
					i_rar_file = new Archive(new FileVolumeManager(getFile()));
					
				}catch(Exception ex){
					
					if (pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error(TRACE_PREFIX,"Failed to open CBR file: ",getFile().getAbsolutePath(),ex);
					
				}
				
				if(i_rar_file!=null){
					
					try{
						
						long i_max_size = m_data_plugin.getConfigHandler().getLong(PROP_PLUGIN_RARENTRY_MAXSIZE);
						
						int i_name_max_size = m_data_plugin.getConfigHandler().getInteger(PROP_PLUGIN_RARENTRY_NAME_MAXSIZE);
						
						int i_max_entries = m_data_plugin.getConfigHandler().getInteger(PROP_PLUGIN_RARFILE_MAX_ENTRIES);
						
						m_rar_entries = new LinkedHashMap<String,File>();
						
						int i_entry = 0;
					
						i_rar_file.getMainHeader().print();
						
						FileHeader i_fh = i_rar_file.nextFileHeader();
						
						while(i_fh!=null){
							
							// The limit counts every header read, including headers sharing a
							// basename; the check runs before checkEntry, so the header past the
							// limit throws without being validated.
							if(i_entry >= i_max_entries)
								throw new SecurityException("Incorrect RAR file: too many entries: >= "+i_max_entries);
							
							i_entry++;
							
							checkEntry(i_fh,i_name_max_size,i_max_size);
							
							String i_name = i_fh.getFileNameString();
							
							// With an existing output folder, files already on disk are taken as
							// they are and only missing ones are extracted and thumbnailed.
							if(m_data_output_folder!=null && m_data_output_folder.exists()){
							
								pFolderUtil.pDefaultVirtualFolderFile i_file = new pFolderUtil.pDefaultVirtualFolderFile(m_data_output_folder, i_name, getFile(),false);
								
								if(i_file.exists()){
									
									m_rar_entries.put(pFilenameUtil.basename(i_name), i_file);
									
								}else{
									
									i_file = extract(getFile(), i_rar_file,i_fh, getOutputFolder());
									
									if(i_file==null)
										throw new IOException("Failed to extract RAR entry: "+i_name);
									
									i_file.setCanWrite(false);
									
									// Later entries are extracted into the same output folder as
									// this one, so the whole archive ends up under one folder.
									m_data_output_folder = getOutputFolder();
									
									m_rar_entries.put(pFilenameUtil.basename(i_name), i_file);
									
									// Thumbnail failures are caught here so one bad image does not
									// stop the remaining entries.
									try{
										File i_thumb = pMediaPlugin.getThumbnailFile(i_file);
										if(i_thumb!=null){
											tv.selridor.ptools.util.pFileUtil.createFolder(i_thumb.getParentFile());
											pMediaPlugin.getDefaultInstance().updateThumbnails(i_file);
										}
									}catch(Throwable ex){
										if (pStaticTraceImpl.isErrorEnabled())
											pStaticTraceImpl.error(TRACE_PREFIX,"Failed to optimize extracted file: ",i_file.getAbsolutePath(),ex);
									}
									
								}
								
							}else{
								
								pFolderUtil.pDefaultVirtualFolderFile i_file = extract(getFile(), i_rar_file,i_fh, getOutputFolder());
								
								if(i_file==null)
									throw new IOException("Failed to extract RAR entry: "+i_name);
								
								i_file.setCanWrite(false);
								
								// After the first entry this folder exists, so every following
								// entry takes the branch above and lands in the same folder.
								m_data_output_folder = i_file.getParentFile();
								
								m_rar_entries.put(pFilenameUtil.basename(i_name), i_file);
								
								try{
									File i_thumb = pMediaPlugin.getThumbnailFile(i_file);
									if(i_thumb!=null){
										tv.selridor.ptools.util.pFileUtil.createFolder(i_thumb.getParentFile());
										pMediaPlugin.getDefaultInstance().updateThumbnails(i_file);
									}
								}catch(Throwable ex){
									if (pStaticTraceImpl.isErrorEnabled())
										pStaticTraceImpl.error(TRACE_PREFIX,"Failed to optimize extracted file: ",i_file.getAbsolutePath(),ex);
								}
								
							}
														
							i_fh = i_rar_file.nextFileHeader();
							
						}
					
					}catch(SecurityException ex){
						
						m_data_exception = ex;
						
						if (pStaticTraceImpl.isErrorEnabled())
							pStaticTraceImpl.error(TRACE_PREFIX,"Failed to process RAR file: ",getFile().getAbsolutePath(),ex);
						
					}catch(Exception ex){
						
						if (pStaticTraceImpl.isErrorEnabled())
							pStaticTraceImpl.error(TRACE_PREFIX,"Failed to process RAR file: ",getFile().getAbsolutePath(),ex);
						
					}finally{
						
						//Closes the RAR file
						
						try{
							
							if(i_rar_file!=null)
								i_rar_file.close();
							
						}catch(IOException ex){
							
							if (pStaticTraceImpl.isErrorEnabled())
								pStaticTraceImpl.error(TRACE_PREFIX,"Failed to close RAR file: ",getFile().getAbsolutePath(),ex);
							
						}
						
					}
				}
				
			}
			
			// False when the archive could not be opened; other failures show only through the
			// logs, getLastException and a short entry map.
			return m_rar_entries!=null;
			
		}
		/**
		 * Basename to extracted file, in archive order; null until load first opens the archive.
		 */
		private LinkedHashMap<String,File> m_rar_entries;
		
		/**
		 * Throws SecurityException when the name is empty or invalid, has at least i_name_max_size
		 * characters, contains .. anywhere (also in a name such as a..b), or the unpacked size is
		 * negative or at least i_max_size. With the defaults, a 1024-character name or an entry of
		 * 104857600 bytes (exactly 100 MiB) is rejected.
		 */
		public final void checkEntry(FileHeader i_fh,int i_name_max_size,long i_max_size) throws SecurityException{
			
			String i_name = i_fh.getFileNameString();
			
			if(!pString.isValid(i_name))
				throw new SecurityException("Incorrect RAR entry: empty name...");
					
			if(i_name.length()>= i_name_max_size)
				throw new SecurityException("Incorrect RAR entry: name length: "+i_name.length()+" >= "+i_name_max_size);
			
			if(i_name.indexOf("..")>=0)
				throw new SecurityException("Incorrect RAR entry: "+i_name+": name contains ..");
			
			if(i_fh.getFullUnpackSize()<0)
				throw new SecurityException("Incorrect RAR entry "+i_name+": "+i_fh.getFullUnpackSize()+" bs < 0");
			
			if(i_fh.getFullUnpackSize()>=i_max_size)
				throw new SecurityException("Incorrect RAR entry "+i_name+": "+i_fh.getFullUnpackSize()+" bs (" + pFilenameUtil.toString(i_fh.getFullUnpackSize())+" >= "+i_max_size+" bs ("+ pFilenameUtil.toString(i_max_size)+")");
			
		}
		
		/**
		 * Validates the headers without extracting anything, stopping at the first bad header and
		 * recording a limit violation in m_data_exception; errors are logged, never thrown.
		 */
		private void check(){
			
			Archive i_rar_file = null;
			
			try{
				
				i_rar_file = new Archive(new FileVolumeManager(getFile()));
				
			}catch(Exception ex){
				
				if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error(TRACE_PREFIX,"Failed to open CBR file: ",getFile().getAbsolutePath(),ex);
				
				return;
			}
			
			if(i_rar_file!=null){
				
				try{
					
					long i_max_size = m_data_plugin.getConfigHandler().getLong(PROP_PLUGIN_RARENTRY_MAXSIZE);
					
					int i_name_max_size = m_data_plugin.getConfigHandler().getInteger(PROP_PLUGIN_RARENTRY_NAME_MAXSIZE);
					
					int i_max_entries = m_data_plugin.getConfigHandler().getInteger(PROP_PLUGIN_RARFILE_MAX_ENTRIES);
					
					int i_entry = 0;
				
					i_rar_file.getMainHeader().print();
					
					FileHeader i_fh = i_rar_file.nextFileHeader();
					
					while(i_fh!=null){
						
						// The counter rises after the next header is read, so exactly
						// i_max_entries headers are validated before the following one throws.
						if(i_entry >= i_max_entries)
							throw new SecurityException("Incorrect RAR file: too many entries: >= "+i_max_entries);
						
						checkEntry(i_fh,i_name_max_size,i_max_size);
						
						i_fh = i_rar_file.nextFileHeader();
						
						i_entry++;
						
					}
				
				}catch(SecurityException ex){
					
					m_data_exception = ex;
					
					if (pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error(TRACE_PREFIX,"Failed to process RAR file: ",getFile().getAbsolutePath(),ex);
					
				}catch(Exception ex){
					
					if (pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error(TRACE_PREFIX,"Failed to process RAR file: ",getFile().getAbsolutePath(),ex);
					
				}finally{
					
					//Closes the RAR file
					
					try{
						
						if(i_rar_file!=null)
							i_rar_file.close();
						
					}catch(IOException ex){
						
						if (pStaticTraceImpl.isErrorEnabled())
							pStaticTraceImpl.error(TRACE_PREFIX,"Failed to close RAR file: ",getFile().getAbsolutePath(),ex);
						
					}
					
				}
			}
			
		}
		
		/**
		 * Returns null when the archive cannot be opened or load throws IOException; an archive
		 * with no accepted entries gives an empty array.
		 */
		@Override
		public File[] listFiles(FileFilter p_filter) {
			
			// Two passes over the same map: the first sizes the array by counting accepted files,
			// the second fills it, so the filter runs twice per entry and must answer the same
			// both times.
			try{
				if(!load())
					return null;
			}catch(IOException ex){
				
				if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error(TRACE_PREFIX,"Failed to process RAR file: ",getFile().getAbsolutePath(),ex);
				
				return null;
				
			}
						
			int count = 0;
							
			if(p_filter!=null){
			
				for(String i_name : m_rar_entries.keySet()){
									
					if(p_filter.accept(m_rar_entries.get(i_name)))
						
						count++;
					
				}
				
			}else{
				
				count = m_rar_entries.size();
				
			}
			
			File [] i_result = new File[count];

			if(count > 0){
				
				int index = 0;
				
				for(String i_name : m_rar_entries.keySet()){
					
					File i_file = m_rar_entries.get(i_name);
											
					if(p_filter!=null && !p_filter.accept(i_file))
						
						continue;
										
					i_result[index++] = i_file;
					
				}
				
				return i_result;
				
			}
			
			return i_result;
			
		}

		/**
		 * Returns the map keys, which are basenames in archive order rather than full entry paths;
		 * null under the same conditions as listFiles.
		 */
		@Override
		public String[] listFileNames() {
			
			try{
				if(!load())
					return null;
			}catch(IOException ex){
				
				if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error(TRACE_PREFIX,"Failed to process RAR file: ",getFile().getAbsolutePath(),ex);
				
				return null;
				
			}
						
			int count = m_rar_entries.size();
			
			String [] i_result = new String[count];
			
			if(count > 0){
				
				int index = 0;
				
				for(String i_name : m_rar_entries.keySet()){
										
					i_result[index++] = i_name;
					
				}
				
				return i_result;
				
			}
			
			return i_result;
			
		}

		/**
		 * Resolves by basename, so any folder prefix in p_name is ignored for the lookup. An
		 * unknown name yields a File under the output folder that is never extracted; with a null
		 * output folder it is p_name relative to the working directory.
		 */
		@Override
		public File createFile(String p_name,boolean p_static) {
			
			try{
				if(!load())
					return null;
			}catch(IOException ex){
				
				if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error(TRACE_PREFIX,"Failed to process RAR file: ",getFile().getAbsolutePath(),ex);
				
				return null;
				
			}
			
			File i_result = m_rar_entries.get(pFilenameUtil.basename(p_name));
			
			if(i_result==null)
				return new File(getOutputFolder(),p_name);
			else
				return i_result;
			
		}
		
		
	}
	
	/**
	 * The prefix of this class for tracing
	 */
	public static final String TRACE_PREFIX = "CBRPlugin";
	
	/**
	 * The property to specify the maximum unpacked size of a RAR entry
	 */
	public static final pConfigLongProperty PROP_PLUGIN_RARENTRY_MAXSIZE  = new pConfigLongProperty("plugin.(${ID}).rar.entry.max.size", 100*1024*1024l,1,Long.MAX_VALUE,true,true,true,true);	
	
	/**
	 * The property to specify the maximum length of a RAR entry name
	 */
	public static final pConfigIntegerProperty PROP_PLUGIN_RARENTRY_NAME_MAXSIZE  = new pConfigIntegerProperty("plugin.(${ID}).rar.entry.name.max.size", 1024,1,Integer.MAX_VALUE,true,true,true,true);	
		
	/**
	 * The property to specify the maximum number of entries in a RAR file
	 */
	public static final pConfigIntegerProperty PROP_PLUGIN_RARFILE_MAX_ENTRIES  = new pConfigIntegerProperty("plugin.(${ID}).rar.max.entries", 1024,1,Integer.MAX_VALUE,true,true,true,true);	
		
	/**
	 * createVirtualFolder builds a pCBRData for each archive the CBR document type accepts, so two
	 * archive scans and the ComicInfo extraction are paid when the cache creates an entry.
	 */
	private final pFileUtil.pCache_VirtualFolder m_data_cache = new pFileUtil.pCache_VirtualFolder("0","CBR Files"){
	
		@Override
		public boolean accept(File p_file) {
			
			return pCBRFileDocumentType.getDefaultInstance().accept(p_file);
			
		}
		
		protected pFolderUtil.pVirtualFolder createVirtualFolder(pFolderUtil.pVirtualFolderCache p_this,File p_file){
		
			if(pStaticTraceImpl.isDebugEnabled())
				pStaticTraceImpl.debug(TRACE_PREFIX,"Reading CBR file: ",p_file.getAbsolutePath());
			
			// Passes the enclosing plugin so each pCBRData reads its limits from this plugin's
			// configuration handler.
			return new pCBRData(pCBRPlugin.this,p_file);
			
		}
		
	};

	private static pCBRPlugin DEFAULT;
	
	private static Set<String> KEYS;
	
	static{
		
		// Copied into a mutable set before the two fixed keys are added, then wrapped read-only so
		// getKeys can return the same instance every time.
		KEYS = new HashSet<>(pComicInfoMetadata.XML_METADATA_MAP.getMetadataSupportedKeys());
		
		KEYS.add("metadata.picturefolder");
		
		KEYS.add("metadata.type");
		
		KEYS = Collections.unmodifiableSet(KEYS);
		
	}
	
	/**
	 * Registers four providers, all resolving archives through m_data_cache: text metadata, cover
	 * artwork, the virtual folder itself, and the last validation error.
	 */
	private pCBRPlugin(){
		
		addResource(new pMediaDataProvider(TRACE_PREFIX,null){
		
			@Override
			public pFileDocumentType getFileType(){
								
				return pCBRFileDocumentType.getDefaultInstance();
				
			}
			
			@Override
			public Set<String> getKeys(){
				
				return KEYS;
				
			}

			@Override
			public Object getObjectValue(File p_file,String p_key) {
			
				return null;
				
			}

			@Override
			public String getStringValue(File p_file,String p_key) {
				
				pCBRData i_doc = (pCBRData)m_data_cache.get(p_file);
				
				// The two fixed keys are answered only when the archive resolved; any other key
				// needs parsed ComicInfo data and otherwise yields null.
				if(i_doc!=null){
					
					//Default values
					
					if(p_key.equals("metadata.type"))
						
						return "Book";
					
					if(p_key.equals("metadata.picturefolder"))
						
						return "true";
					
					if(i_doc.m_data_comicinfo!=null)
						
						return i_doc.m_data_comicinfo.getMetadata().getString(p_key);
					
				}
				
				return null;
				
			}
			
		});
		
		//ARTWORK
		
		addResource(new pObjectProviders.pDefaultObjectProvider<File>("metadata.artwork",File.class){

			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent,File p_file){
				
				pCBRData i_doc = (pCBRData)m_data_cache.get(p_file);
				
				if(i_doc!=null){
									
					// listFiles triggers full extraction of the archive; the images are ordered by
					// sortFiles and the first is taken as the cover. The returned stream is not
					// closed here, so closing it is up to the caller.
					File[] i_files = pFilenameUtil.sortFiles(i_doc.listFiles(pCBRImageFileDocumentType.getDefaultInstance()));
					
					if(i_files!=null && i_files.length>0 && i_files[0]!=null){
						
						try {
							
							return new FileInputStream(i_files[0]);
							
						} catch (FileNotFoundException ex) {
						
							if (pStaticTraceImpl.isErrorEnabled())
								pStaticTraceImpl.error(TRACE_PREFIX,"Failed to open file: ",i_files[0].getAbsolutePath(),ex);
						}
						
					}
					
				}
				
				return null;
			}
			
		});
		
		//VIRTUAL FOLDER
		
		addResource(new pObjectProviders.pDefaultObjectProvider<File>("virtual.folder",File.class){

			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent,File p_file){
				
				// Returns the cached pCBRData itself, which callers can list and open like a
				// folder.
				return m_data_cache.get(p_file);
				
			}
			
		});
		
		//EXCEPTION
		
		addResource(new pObjectProviders.pDefaultObjectProvider<File>("security.exception",File.class){

			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent,File p_file){
				
				pFolderUtil.pVirtualFolder i_folder = m_data_cache.get(p_file);
				
				// Any other folder type, or an archive without a recorded violation, yields null.
				if(i_folder instanceof pCBRData){
					
					return ((pCBRData)i_folder).getLastException();
					
				}
				
				return null;
				
			}
			
		});
		
	}
	
	/**
	 * Stops this plugin and clears the CBR file type cache
	 */
	@Override
	public void stop(){
		
		// Base shutdown runs first, then the document type's cached results are dropped.
		super.stop();
		
		pCBRFileDocumentType.getDefaultInstance().clearCache();
		
	}

	/**
	 * Extracts the specified entry from the specified RAR file
	 *  
	 * @param p_frar The RAR file
	 * @param p_rar The opened rar file
	 * @param p_fh The header of the entry
	 * @param p_folder The folder to extract the entry to, or {@code null} to use a new temporary folder
	 */
	public static pFolderUtil.pDefaultVirtualFolderFile extract(File p_frar, Archive p_rar,FileHeader p_fh,File p_folder) {
		
		if (p_rar == null)
			return null;

		if (p_fh == null)
			return null;
		
		String i_name = p_fh.getFileNameString();
		
		pFolderUtil.pDefaultVirtualFolderFile i_file = null;
		
		boolean i_extracted = false;

		// The target path goes through pZipFileUtil.checkExtractedFile before any byte is written,
		// and a partly written file is deleted.
		try {

			boolean i_deleteOnExit = false;

			File i_tempFolder;

			if (p_folder != null) {

				i_tempFolder = p_folder;

			} else {

				// Each call without a folder makes a separate temporary folder, which is why
				// callers pass back the returned file's parent to keep entries together.
				i_tempFolder = tv.selridor.ptools.util.pFileUtil.createTempFolder("rar",false);

			}

			i_file = new pFolderUtil.pDefaultVirtualFolderFile(i_tempFolder, i_name, p_frar);
			
			String i_path = i_file.getAbsolutePath();
			
			pZipFileUtil.checkExtractedFile(i_path);

			FileOutputStream os = new FileOutputStream(i_file);
			
			try{
				
				p_rar.extractFile(p_fh, os);
				
				i_extracted = true;
				
			}finally{
				
				os.close();
				
				// Only a completed extractFile leaves the file on disk.
				if(!i_extracted)
					i_file.delete();
				
			}
			
			// Runs after the stream is closed; if it throws, the handler below keeps i_file
			// because i_extracted is already true.
			tv.selridor.ptools.util.pFileUtil.writeWindowsZoneIdentifier3(i_path);
			
		} catch (Throwable ex) {

			if (pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error(TRACE_PREFIX,"Failed to extract entry from RAR file: ",p_frar.getAbsolutePath(),", entry: ",i_name,ex);
			
			// Failures before the write, such as temporary folder creation or the path check, also
			// end here with a null result.
			if(!i_extracted)
				i_file = null;

		}

		// Null is returned when the entry could not be extracted in full.
		return i_file;
		
	}
	
	/**
	 * Synchronized so concurrent first calls share one plugin and one set of registered resources.
	 */
	public static synchronized pCBRPlugin getDefaultInstance(){
		
		if(DEFAULT==null)
			
			DEFAULT = new pCBRPlugin();
		
		return DEFAULT;
		
	}
		
}
