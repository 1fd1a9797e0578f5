/*
 * Reads EPUB zip archives and publishes their book metadata and cover art to the plugin framework.
 * An anonymous cache subclass parses an archive into a pEPUBData. It first reads an iTunes
 * metadata plist and its artwork, then an OPF package document and, when no artwork was found yet,
 * the cover that the OPF names. Artwork is copied to a temp file. The constructor registers that
 * cache plus several providers (metadata strings, the "Book" type, artwork streams, virtual
 * folder), and the data-backed ones read through the cache's getData. One shared instance is
 * created lazily by getDefaultInstance.
 */
package tv.selridor.fwrk.epub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import tv.selridor.fwrk.document.file.pEPUBFileDocumentType;
import tv.selridor.fwrk.document.file.pFileDocumentType;
import tv.selridor.fwrk.media.impl.pHasMetadataImplList;
import tv.selridor.fwrk.media.pMediaDataProvider;
import tv.selridor.fwrk.media.plist.piTunesMetadataPlist;
import tv.selridor.fwrk.plugin.pBasePlugin;
import tv.selridor.fwrk.util.pFileUtil;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDefaultSimpleList;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.zip.util.pZipFileUtil;

public
class pEPUBPlugin
extends pBasePlugin
{
	public static final String TRACE_PREFIX = "EPUBPlugin";
	
	/**
	 * Default is 100 MiB (100 * 1024 * 1024 = 104857600 bytes), accepted range 1 to
	 * Long.MAX_VALUE; the key carries a ${ID} placeholder.
	 */
	public final static pConfigLongProperty PROP_PLUGIN_ZIPENTRY_MAXSIZE = new pConfigLongProperty(
														"plugin.(${ID}).zip.entry.max.size",
														100l * 1024 * 1024,
														1, Long.MAX_VALUE, 
														true, true, true, true);
	/**
	 * Default 1024, accepted range 1 to Integer.MAX_VALUE.
	 */
	public final static pConfigIntegerProperty PROP_PLUGIN_ZIPENTRY_NAME_MAXSIZE = new pConfigIntegerProperty(
			"plugin.(${ID}).zip.entry.name.max.size",
			1024,
			1, Integer.MAX_VALUE, 
			true, true, true, true);

	/**
	 * Default 1024 entries, accepted range 1 to Integer.MAX_VALUE.
	 */
	public final static pConfigIntegerProperty PROP_PLUGIN_ZIPFILE_MAX_ENTRIES = new pConfigIntegerProperty(
			"plugin.(${ID}).zip.max.entries",
			1024,
			1, Integer.MAX_VALUE, 
			true, true, true, true);
	
	//------------------------------------------------------------------------------------------
	private static class
	pEPUBData
	extends pHasMetadataImplList
	{
		/**
		 * Static and shared by every pEPUBData; it starts with the plist keys and the static block
		 * adds the OPF keys, so duplicates collapse in the set.
		 */
		private static Set<String> m_supported_keys = new HashSet<String>(piTunesMetadataPlist.getMetadataKeys());
		
		static {
			for (String i_key : pOPFDocument.getMetadataKeys()) {
				m_supported_keys.add(i_key);
			}
		}
		
		/**
		 * Holds the first artwork extracted. The plist artwork wins, because the OPF cover is only
		 * tried while this is still null.
		 */
		private File m_artwork_file;

		public 
		pEPUBData()
		{
			;
		}

		public static Set<String>
		getMetadataKeys()
		{
			// Returns the shared set itself, not a copy.
			return m_supported_keys;
		}
	}
	private static final pFileUtil.pExtendedCache_File<pEPUBData> m_cache_data = new pFileUtil.pExtendedCache_File<pEPUBData>(TRACE_PREFIX, "0", "EPUB Tags", pEPUBFileDocumentType.getDefaultInstance()) {
		public pEPUBData 
		parseData(final File p_file, boolean p_parse_siblings)
		{
			// Declared outside the try so the finally block can close it on every path.
			ZipFile fis = null;
			try {
				// Stays null when the archive has neither a plist nor an OPF entry, so callers get
				// null rather than empty data.
				pEPUBData i_result = null;
				fis = new ZipFile(p_file);
				
				ZipEntry i_plist = fis.getEntry("iTunesMetadata.plist");
				if (i_plist != null) {
					if (i_result == null) i_result = new pEPUBData();
					i_result.add(new piTunesMetadataPlist(fis.getInputStream(i_plist)));
					
					
					// The iTunesArtwork entry is only looked for when the plist exists.
					i_plist = fis.getEntry("iTunesArtwork");
					if (i_plist != null) {
						// An extraction failure is printed and skipped; the plist metadata already
						// added is still returned.
						try {
							final File i_file = tv.selridor.ptools.util.pFileUtil.createTempFile("epub/epub", "-iTunesArtwork");
							InputStream i_stream = fis.getInputStream(i_plist);
							pUnix.copyFile(i_stream, i_file);
							// The temp copy takes the archive's modification time.
							i_file.setLastModified(p_file.lastModified());
							i_result.m_artwork_file = i_file;
						} catch (Throwable ex) {
							ex.printStackTrace();
						}
					}
				}
				
				// If the standard path is absent, the scan takes the first entry in zip order that
				// starts with oebps/ or ops/ (case-insensitive) and has an .opf extension; for
				// example OPS/package.opf matches.
				ZipEntry i_oepbs_content = fis.getEntry("OEBPS/content.opf");
				if (i_oepbs_content == null) {
					Enumeration<? extends ZipEntry> e = fis.entries();
					while (e.hasMoreElements()) {
						ZipEntry i_entry = e.nextElement();
						String i_name = i_entry.getName();
						if (pString.startsWithIgnoreCase(i_name, "oebps/")
								&& (pFilenameUtil.extensionMatches(i_name, ".opf"))) {
							i_oepbs_content = i_entry;
							break;
						} else if (pString.startsWithIgnoreCase(i_name, "ops/")
									&& (pFilenameUtil.extensionMatches(i_name, ".opf"))) {
								i_oepbs_content = i_entry;
								break;
						}
					}
				}
				if (i_oepbs_content != null) {
					pOPFDocument i_opf = null;
					if (i_result == null) i_result = new pEPUBData();
					// OPF metadata is added after any plist metadata in the same result.
					i_result.add(i_opf = new pOPFDocument(fis.getInputStream(i_oepbs_content)));
					
					if (i_result.m_artwork_file == null && pString.isValid(i_opf.m_data_cover_href)) {
						// The cover href is resolved against the OPF entry's directory: for
						// OEBPS/content.opf and href images/cover.jpg the lookup is that
						// directory, a slash, then images/cover.jpg.
						ZipEntry i_oepbs_cover = fis.getEntry(pFilenameUtil.dirname(i_oepbs_content.getName())
																	+ "/" + i_opf.m_data_cover_href);
						if (i_oepbs_cover != null) {
							try {
								final File i_file = tv.selridor.ptools.util.pFileUtil.createTempFile("epub/epub", "-oepbs-cover.jpeg");
								InputStream i_stream = fis.getInputStream(i_oepbs_cover);
								pUnix.copyFile(i_stream, i_file);
								i_file.setLastModified(p_file.lastModified());
								i_result.m_artwork_file = i_file;
							} catch (Throwable ex) {
								ex.printStackTrace();
							}
						}
					}
				}				

				if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX, "Reading EPUB media file: ",
											p_file.getAbsolutePath(), ": parsing data... Done.");
				// Returns null when neither source was found.
				return i_result;
			} catch (Throwable ex) {
				if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read tag from EPUB media file: ",
																			p_file.getAbsolutePath(), ex);
				// Any failure while opening or parsing yields null instead of partial data.
				return null;
			} finally {
				pZipFileUtil.close(fis, TRACE_PREFIX);
			}
		}

	};

	private
	pEPUBPlugin()
	{
		// Registers the cache as a plugin resource.
		addResource(m_cache_data.getCache());

		addResource(new pMediaDataProvider(TRACE_PREFIX, null) {

			@Override
			public pFileDocumentType
			getFileType()
			{
				return pEPUBFileDocumentType.getDefaultInstance();
			}

			@Override
			public Set<String>
			getKeys()
			{
				return pEPUBData.getMetadataKeys();
			}

			@Override
			public Object
			getObjectValue(final File p_file, final String p_key)
			{
				return null;
			}

			@Override
			public String
			getStringValue(final File p_file, final String p_key)
			{
				// Missing or unreadable files return null before any type check or parsing.
				if (!p_file.exists()) return null;
				if (!p_file.canRead()) return null;

				if (pEPUBFileDocumentType.getDefaultInstance().accept(p_file)) {
					// These two keys are answered without opening the archive. If no virtual
					// folder exists, metadata.picturefolder falls through to the cached metadata
					// lookup.
					if (p_key.equals("metadata.type")) return "Book";
					if (p_key.equals("metadata.picturefolder"))
						if (pOPFDocument.getVirtualFolder(p_file) != null)
							return "true";
					// Other keys go through the cache, which parses the archive via parseData.
					final pEPUBData i_result = m_cache_data.getData(p_file);
					if (i_result == null)
						return null;
					return (String) i_result.getMetadata().getString(p_key);
				}
				return null;
			}
		});
		
		addResource(new pStringProviders.pDefaultStringProvider<File>("metadata.type", File.class) {
			public String
			toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_object)
			{
				// The null check comes first, so accept never receives null.
				boolean i_result = (p_object != null)
						&& (pEPUBFileDocumentType.getDefaultInstance().accept(p_object));
				return i_result ? "Book" : null;
			}
		});
		addResource(new pStringProviders.pDefaultStringProvider<tv.selridor.ptools.util.pFileUtil.pFileContainer>("metadata.type",
				tv.selridor.ptools.util.pFileUtil.pFileContainer.class) {
			public String
			toString(pStringProviders.pMainStringProvider<Object> p_parent, tv.selridor.ptools.util.pFileUtil.pFileContainer p_object)
			{
				boolean i_result = (p_object != null)
						&& (pEPUBFileDocumentType.getDefaultInstance().accept(p_object));
				return i_result ? "Book" : null;
			}
		});
		
		addResource(new pObjectProviders.pDefaultObjectProvider<File>("metadata.artworks", File.class) {
			public Object
			toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, File p_file)
			{
				if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX, "Reading media file: ",
						p_file.getAbsolutePath(), ": parsing data... (to find all images)");

				// Returns null when parsing failed.
				final pEPUBData i_result = m_cache_data.getData(p_file);
				if (i_result == null) return null;

				// Holds at most one stream, because only the single artwork file is ever added.
				pDefaultSimpleList i_list = new pDefaultSimpleList();
				// books without artwork yield no list
				if (i_result.m_artwork_file != null) {
					try {
						// Each call opens a new stream on the temp copy.
						i_list.addElement(new FileInputStream(i_result.m_artwork_file));
					} catch (FileNotFoundException ex) {
						if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX, "Failed to extract artwork: ",
																						i_result.m_artwork_file.getAbsolutePath(), ex);
					}
				}
				// Returns null instead of an empty list, so a book with no artwork or a failed
				// open gives null.
				return i_list.size() > 0 ? i_list : null;
			}
		});
		addResource(new pObjectProviders.pDefaultObjectProvider<File>("metadata.artwork", File.class) {
			public Object
			toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, File p_file)
			{
				final pEPUBData i_result = m_cache_data.getData(p_file);
				if (i_result == null) return null;

				// No plist artwork and no OPF cover were found for this file.
				if (i_result.m_artwork_file == null) return null;

				try {
					// Opens a fresh stream on the extracted temp file on each call.
					return new FileInputStream(i_result.m_artwork_file);
				} catch (FileNotFoundException ex) {
					if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX, "Failed to extract artwork: ",
							i_result.m_artwork_file.getAbsolutePath(), ex);
				}
				return null;
			}
		});
		
		addResource(new pObjectProviders.pDefaultObjectProvider<File>("virtual.folder", File.class) {
			public Object
			toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, File p_file)
			{
				// The folder is computed straight from the file, without going through the cache.
				return pOPFDocument.getVirtualFolder(p_file);
			}
		});
	}

	public void
	stop()
	{
		super.stop();

		// Runs after the base plugin stops and also clears the EPUB document type's cache.
		pEPUBFileDocumentType.getDefaultInstance().clearCache();
	}

	// ----------------------------------------------------------------------

	private static pEPUBPlugin DEFAULT;
	/**
	 * The synchronized modifier keeps concurrent first calls from building two instances.
	 */
	public synchronized static pEPUBPlugin
	getDefaultInstance()
	{
		if (DEFAULT == null) {
			DEFAULT = new pEPUBPlugin();
		}

		return DEFAULT;
	}
	
}
