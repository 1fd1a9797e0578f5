/*
 * Exposes CBZ archives as virtual folders and supplies their metadata, cover image and last error
 * through resources registered in the private constructor. Each provider looks up a File in the
 * shared m_data_cache, whose createVirtualFolder override builds a pCBZData for CBZ files.
 * pCBZData extracts into a folder from a persistent URL file cache, applies the configured entry
 * limits, checks the archive and parses ComicInfo.xml when present. After each extraction it
 * prepares thumbnails. One plugin instance is created lazily through getDefaultInstance.
 */
package tv.selridor.fwrk.cbz;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import tv.selridor.fwrk.document.file.pCBZFileDocumentType;
import tv.selridor.fwrk.document.file.pCBZImageFileDocumentType;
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
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.zip.util.pZipFileUtil;

public class pCBZPlugin extends pBasePlugin
{
	public static class pCBZData extends pZipFileUtil.pFolder_ZipFile
	{
		private static File m_folder_default= new File(pConfigUtil.getConfFolder(), "archive-file-cache");
		private static pURLFileCache m_persistent_cache= pURLFileCache.getDefaultInstance(m_folder_default);
		
		private pComicInfoMetadata m_data_comicinfo;

		public pCBZData(pCBZPlugin p_plugin, File p_file)
		{
			super(p_file);

			try
			{
				// The output folder comes from this archive's node in the persistent cache, and
				// extracted files are kept there. If the lookup throws, the error is logged and
				// construction continues without setting either value.
				pURLFileCache.pURLFileCacheNode i_node= m_persistent_cache.get(p_file);
				
				setOutputFolder(i_node.getOutputFolder());
				//keep the extracted files in the cache folder
				setDeleteFilesOnExit(false);
			}
			catch (Exception ex)
			{
				//log the error
				if (pStaticTraceImpl.isErrorEnabled())
				{
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to retrieve cached CBZ file: ", p_file.getAbsolutePath(), ex);
				}
			}
			
			// The limits come from the owning plugin's config and are set before check() and
			// loadEntry run.
			setEntryMaxSize(p_plugin.getConfigHandler().getLong(PROP_PLUGIN_ZIPENTRY_MAXSIZE));
			setEntryNameMaxSize(p_plugin.getConfigHandler().getInteger(PROP_PLUGIN_ZIPENTRY_NAME_MAXSIZE));
			setMaxEntries(p_plugin.getConfigHandler().getInteger(PROP_PLUGIN_ZIPFILE_MAX_ENTRIES));

			//check the zip file before reading its entries
			check();

			// A null result leaves m_data_comicinfo null, so getStringValue then returns null for
			// every ComicInfo key.
			File i_file=loadEntry("ComicInfo.xml");

			if (i_file!=null)
			{
				try
				{
					// On a parse failure the error is logged, the field stays null and the
					// document is still usable.
					m_data_comicinfo=new pComicInfoMetadata(i_file);
				}
				catch (Exception ex)
				{
					//log the error
					if (pStaticTraceImpl.isErrorEnabled())
					{
						pStaticTraceImpl.error(TRACE_PREFIX, "Failed to parse ComicInfo.xml from CBZ file: ", p_file.getAbsolutePath(), ex);
					}
				}
			}
		}

		/**
		 * Makes sure the parent folder of the file's thumbnail path exists, then asks the media
		 * plugin to update thumbnails. Any Throwable is printed and swallowed, so a thumbnail
		 * failure never propagates to the caller.
		 */
		protected void postextract(File i_file)
		{
			//create thumbnail
			try
			{
				File i_thumb=pMediaPlugin.getThumbnailFile(i_file);

				if (i_thumb!=null)
				{
					//possibly need to create parent folder
					i_thumb=i_thumb.getParentFile();

					if (!i_thumb.exists())
					{
						tv.selridor.ptools.util.pFileUtil.createFolder(i_thumb);
					}

					pMediaPlugin.getDefaultInstance().updateThumbnails(i_file);
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	}

	public static final String TRACE_PREFIX = "CBZPlugin";
	/**
	 * Defaults are 100*1024*1024 = 104,857,600 bytes per entry, 1024 characters per entry name and
	 * 1024 entries per archive, each with a minimum of 1.
	 */
	public static final pConfigLongProperty PROP_PLUGIN_ZIPENTRY_MAXSIZE=new pConfigLongProperty("plugin.(${ID}).zip.entry.max.size", 100*1024*1024L, 1, Long.MAX_VALUE, true, true, true, true);
	public static final pConfigIntegerProperty PROP_PLUGIN_ZIPENTRY_NAME_MAXSIZE=new pConfigIntegerProperty("plugin.(${ID}).zip.entry.name.max.size", 1024, 1, Integer.MAX_VALUE, true, true, true, true);
	public static final pConfigIntegerProperty PROP_PLUGIN_ZIPFILE_MAX_ENTRIES=new pConfigIntegerProperty("plugin.(${ID}).zip.max.entries", 1024, 1, Integer.MAX_VALUE, true, true, true, true);

	/**
	 * Holds one virtual folder per accepted file. Only files accepted by the CBZ document type get
	 * a pCBZData, built with this plugin so its config limits apply.
	 */
	private final pFileUtil.pCache_VirtualFolder m_data_cache=new pFileUtil.pCache_VirtualFolder("0", "CBZ Files")
	{
		public boolean accept(java.io.File p_file)
		{
			//only accept files of the CBZ document type
			return pCBZFileDocumentType.getDefaultInstance().accept(p_file);
		}

		/**
		 * need to override the default with a new
		 * implementation
		 */
		protected pFolderUtil.pVirtualFolder createVirtualFolder(pFolderUtil.pVirtualFolderCache p_this, File p_file)
		{
			if (pStaticTraceImpl.isDebugEnabled())
			{
				pStaticTraceImpl.debug(TRACE_PREFIX, "Reading CBZ file: ", p_file.getAbsolutePath());
			}

			return new pCBZData(pCBZPlugin.this, p_file);
		}
	};

	private static pCBZPlugin DEFAULT;
	private static Set<String> KEYS;

	/**
	 * KEYS is the ComicInfo keys plus two plugin keys, wrapped unmodifiable so getKeys can hand
	 * out the shared set directly.
	 */
	static
	{
		//load the keys
		KEYS=new HashSet<String>(pComicInfoMetadata.XML_METADATA_MAP.getMetadataSupportedKeys());
		KEYS.add("metadata.picturefolder"); //a folder containing pictures...
		KEYS.add("metadata.type"); //mark as book item
		KEYS=Collections.unmodifiableSet(KEYS);
	}

	private pCBZPlugin()
	{
		super();

		//add metadata provider
		addResource(new pMediaDataProvider(TRACE_PREFIX, null)
		{
			public pFileDocumentType getFileType()
			{
				return pCBZFileDocumentType.getDefaultInstance();
			}

			/**
			 * get the supported keys for this media
			 */
			public Set<String> getKeys()
			{
				return KEYS;
			}

			public Object getObjectValue(File p_file, String p_key)
			{
				return null;
			}

			// The two plugin keys get fixed answers whenever the cache returns a document, even
			// without ComicInfo. For example, "metadata.type" gives "Book" and
			// "metadata.picturefolder" gives "true". Other keys go to ComicInfo, and the result is
			// null when the cache returns null.
			public String getStringValue(File p_file, String p_key)
			{
				pCBZData i_doc=(pCBZData)m_data_cache.get(p_file);

				if (i_doc!=null)
				{
					if (p_key.equals("metadata.type"))
					{
						return "Book";
					}
					else if (p_key.equals("metadata.picturefolder"))
					{
						return Boolean.TRUE.toString();
					}
					else if (i_doc.m_data_comicinfo!=null)
					{
						return i_doc.m_data_comicinfo.getMetadata().getString(p_key);
					}
				}

				return null;
			}
		});

		addResource(new pObjectProviders.pDefaultObjectProvider<File>("metadata.artwork", File.class)
		{
			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, File p_source)
			{
				// Returns an open FileInputStream on the first image entry after sorting by file
				// name, and the caller must close it. It returns null when there is no document or
				// no image, or when the file cannot be opened.
				pCBZData i_doc=(pCBZData)m_data_cache.get(p_source);

				if (i_doc!=null)
				{
					//fetch the first file
					File[] i_files=pFilenameUtil.sortFiles(i_doc.listFiles(pCBZImageFileDocumentType.getDefaultInstance()));

					if (i_files!=null && i_files.length>0 && i_files[0]!=null)
					{
						try
						{
							return new FileInputStream(i_files[0]);
						}
						catch (FileNotFoundException ex)
						{
							//log the error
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

		//provide virtual folder
		addResource(new pObjectProviders.pDefaultObjectProvider<File>("virtual.folder", File.class)
		{
			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, File p_source)
			{
				return m_data_cache.get(p_source);
			}
		});

		//security provider
		addResource(new pObjectProviders.pDefaultObjectProvider<File>("security.exception", File.class)
		{
			/**
			 * this provider makes the last
			 * exception of the CBZ data accessible
			 */
			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, File p_file)
			{
				// Anything that is not a pCBZData, including null, yields null.
				pFolderUtil.pVirtualFolder i_folder=m_data_cache.get(p_file);

				if (i_folder instanceof pCBZData)
				{
					return((pCBZData)i_folder).getLastException();
				}

				return null;
			}
		});
	}
	
	/**
	 * super.stop() runs first, and only after it the shared CBZ type cache is cleared.
	 */
	@Override
	public void stop() {
		super.stop();
		
		//clear the file document type cache
		pCBZFileDocumentType.getDefaultInstance().clearCache();
	}

	/**
	 * Synchronized so concurrent first calls create only one plugin, since the constructor is
	 * private.
	 */
	public static synchronized pCBZPlugin getDefaultInstance()
	{
		if (DEFAULT == null)
		{
			DEFAULT = new pCBZPlugin();
		}
		return (DEFAULT);
	}
}
