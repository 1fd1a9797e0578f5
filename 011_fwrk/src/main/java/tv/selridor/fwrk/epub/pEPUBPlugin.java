/*
 * Adds EPUB support to the plugin framework. Each archive is parsed into metadata readers and a
 * cover image copied to a temp file, and a set of providers answers type, metadata, artwork and
 * virtual-folder queries from that data. Parsing happens in the cache's parseData. It reads
 * iTunesMetadata.plist and iTunesArtwork first, then the OPF package document, which is found at
 * OEBPS/content.opf or by scanning the entries. The private constructor, run once through the
 * synchronized getDefaultInstance, registers the cache and every provider as resources, and stop()
 * clears the EPUB document type's cache.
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
import tv.selridor.fwrk.media.impl.pHasMetadataImplList;
import tv.selridor.fwrk.media.pMetadataProvider_HasData;
import tv.selridor.fwrk.media.plist.piTunesMetadataPlist;
import tv.selridor.fwrk.plugin.pBasePlugin;
import tv.selridor.fwrk.util.pFileUtil;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDefaultSimpleList;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.zip.util.pZipFileUtil;

/**
 * The constructor is private, so the only instance comes from getDefaultInstance and the
 * registrations in the constructor run once.
 */
public class pEPUBPlugin
	extends pBasePlugin
{
/*---------------------------------------------------------------------------*
 | Code: Fields
 *---------------------------------------------------------------------------*/
	private static pEPUBPlugin DEFAULT;
	
/*---------------------------------------------------------------------------*
 | Code: Statics
 *---------------------------------------------------------------------------*/
	public static final String TRACE_PREFIX = "EPUBPlugin";
	
	/**
	 * Specified maximum size for an entry in a ZIP file, in bytes.
	 */
	public static final pConfigLongProperty PROP_PLUGIN_ZIPENTRY_MAXSIZE = new pConfigLongProperty(
		"plugin.(${ID}).zip.entry.max.size",
		100*1024*1024 /* 100MB */, 1, Long.MAX_VALUE,
		true /*Local*/, true /*LocalNode*/, true /*Cluster*/, true /*Resource*/ );
	
	/**
	 * Specified maximum size for the name of an entry in a ZIP file.
	 */
	public static final pConfigIntegerProperty PROP_PLUGIN_ZIPENTRY_NAME_MAXSIZE = new pConfigIntegerProperty(
		"plugin.(${ID}).zip.entry.name.max.size",
		1024 /* 1KB */, 1, Integer.MAX_VALUE,
		true /*Local*/, true /*LocalNode*/, true /*Cluster*/, true /*Resource*/ );
	
	/**
	 * Specified maximum number of entries in a ZIP file.
	 */
	public static final pConfigIntegerProperty PROP_PLUGIN_ZIPFILE_MAX_ENTRIES = new pConfigIntegerProperty(
		"plugin.(${ID}).zip.max.entries",
		1024, 1, Integer.MAX_VALUE,
		true /*Local*/, true /*LocalNode*/, true /*Cluster*/, true /*Resource*/ );
	
/*---------------------------------------------------------------------------*
 | Code: Types
 *---------------------------------------------------------------------------*/
	
	private static class pEPUBData
		extends pHasMetadataImplList
	{
		/**
		 * Union of the plist reader's keys, the OPF reader's keys and the two keys this plugin
		 * answers itself. It is a HashSet, so a key known to both readers appears once. It is
		 * filled in the static block and passed to the metadata provider as the keys it serves.
		 */
		private static Set<String> m_supported_keys;
		
		/**
		 * Temp copy of the cover image, set by extractArtwork. It stays null when no cover entry
		 * exists or copying failed. A plist iTunesArtwork takes precedence, because the OPF cover
		 * is only extracted while this is still null.
		 */
		private File m_artwork_file;
		
		public pEPUBData()
		{
		}
		
		static
		{
			// Building a new HashSet from the plist key collection means the additions below
			// change only this set.
			m_supported_keys = new HashSet<String>(tv.selridor.fwrk.media.plist.piTunesMetadataPlist.getMetadataKeys());
			for (final String i_key : tv.selridor.fwrk.epub.pOPFDocument.getMetadataKeys())
				m_supported_keys.add(i_key);
			// These two keys come from the provider's default value and its getDefaultStringValue
			// override rather than from parsed entries.
			m_supported_keys.add( "metadata.type" );
			m_supported_keys.add( "metadata.picturefolder" );
		}
		
		public static Set<String> getMetadataKeys() { return m_supported_keys; }
	}
	
/*---------------------------------------------------------------------------*
 | Code: Static
 *---------------------------------------------------------------------------*/
	private static final pFileUtil.pExtendedCache_File<pEPUBData> m_cache_data = new pFileUtil.pExtendedCache_File<pEPUBData>(
		pEPUBPlugin.TRACE_PREFIX,
		"0",
		"EPUB Tags",
		pEPUBFileDocumentType.getDefaultInstance() )
	{
		// Builds the data for one archive. It returns null when the archive holds neither a plist
		// nor an OPF document, or when opening or reading throws.
		@Override
		public pEPUBData parseData( final File p_file, final boolean p_parse_siblings )
		{
			ZipFile fis = null;
			try
			{
				// Stays null until a known entry is found, so an archive with neither source
				// yields null rather than an empty object.
				pEPUBData i_result = null;
				fis = new ZipFile( p_file );
				
				// Parse iTunesMetadata.plist
				ZipEntry i_plist = fis.getEntry( "iTunesMetadata.plist" );
				if (i_plist != null)
				{
					if (i_result == null)
						i_result = new pEPUBData();
					i_result.add( new piTunesMetadataPlist( fis.getInputStream(i_plist) ) );
					
					// Artwork from iTunesArtwork is only looked for when a plist exists;
					// extractArtwork does nothing when the entry is missing.
					i_plist = fis.getEntry( "iTunesArtwork" );
					extractArtwork( p_file, fis, i_result, i_plist );
				}
				
				// Parse content.opf
				ZipEntry i_oepbs_content = fis.getEntry( "OEBPS/content.opf" );
				// Fallback scan in archive order. The first entry under oebps/ or ops/, in any
				// letter case, whose extension matches .opf is taken; for example OPS/package.opf
				// is accepted.
				if (i_oepbs_content == null)
				{
					// Second chance.
					final Enumeration<? extends ZipEntry> e = fis.entries();
					while (e.hasMoreElements())
					{
						final ZipEntry i_entry = e.nextElement();
						final String i_name    = i_entry.getName();
						if (pString.startsWithIgnoreCase(i_name, "oebps/") && pFilenameUtil.extensionMatches(i_name, ".opf"))
						{
							i_oepbs_content = i_entry;
							break;
						}
						if (pString.startsWithIgnoreCase(i_name, "ops/") && pFilenameUtil.extensionMatches(i_name, ".opf"))
						{
							i_oepbs_content = i_entry;
							break;
						}
					}
				}
				
				if (i_oepbs_content != null)
				{
					pOPFDocument i_opf = null;
					if (i_result == null)
						i_result = new pEPUBData();
					i_result.add( (i_opf = new pOPFDocument( fis.getInputStream(i_oepbs_content) )) );
					
					// The cover href is resolved against the OPF's own folder. For example, an OPF
					// at OPS/package.opf with href images/cover.jpg looks up OPS/images/cover.jpg.
					// If that entry is missing, m_artwork_file stays null.
					if ( (i_result.m_artwork_file == null) && pString.isValid(i_opf.m_data_cover_href) )
					{
						final ZipEntry i_oepbs_cover = fis.getEntry( pStringUtil.concat( pFilenameUtil.dirname(i_oepbs_content.getName()), "/", i_opf.m_data_cover_href ) );
						extractArtwork( p_file, fis, i_result, i_oepbs_cover );
					}
				}
				
				if (pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.debug( pEPUBPlugin.TRACE_PREFIX, "Reading EPUB media file: ", p_file.getAbsolutePath(), ": parsing data... Done." );
				// Null here means neither source was present.
				return i_result;
			}
			catch (final Throwable ex)
			{
				if (pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.error( pEPUBPlugin.TRACE_PREFIX, "Failed to read tag from EPUB media file: ", p_file.getAbsolutePath(), ex );
				// Any failure, including an unreadable archive or an error inside either reader,
				// is reported as no data.
				return null;
			}
			finally
			{
				// Runs on success and failure alike. The cover has already been copied to a temp
				// file by now, so the artwork providers read that file rather than the archive.
				pZipFileUtil.close( fis, pEPUBPlugin.TRACE_PREFIX );
			}
		}
		
		// Copies one entry to a new temp file with a -cover.jpeg suffix, whatever the image
		// format. It stamps the file with the book's modification time and records it in the
		// result. A null entry does nothing, and a failed copy only prints the stack trace and
		// keeps the previous value.
		private void extractArtwork( final File p_file, final ZipFile fis, final pEPUBData i_result, final ZipEntry i_oepbs_cover )
		{
			if (i_oepbs_cover != null)
			{
				try
				{
					final File i_file = tv.selridor.ptools.util.pFileUtil.createTempFile( "epub/epub", "-cover.jpeg" );
					final InputStream i_stream = fis.getInputStream( i_oepbs_cover );
					pUnix.copyFile( i_stream, i_file );
					i_file.setLastModified( p_file.lastModified() );
					i_result.m_artwork_file = i_file;
				}
				catch (final Throwable ex)
				{
					ex.printStackTrace();
				}
			}
		}
	};
	
/*---------------------------------------------------------------------------*
 | Code: Constructors
 *---------------------------------------------------------------------------*/
	
	private pEPUBPlugin()
	{
		super();
		
		this.addResource( m_cache_data.getCache() );
		
		// Metadata
		pMetadataProvider_HasData i_provider = new pMetadataProvider_HasData( pEPUBPlugin.TRACE_PREFIX, pEPUBFileDocumentType.getDefaultInstance(), m_cache_data, pEPUBData.getMetadataKeys() )
		{
			// For metadata.picturefolder the answer is "true" when the OPF reader finds a virtual
			// folder for the file. In every other case, including any other key, the superclass
			// default is returned.
			@Override
			public String getDefaultStringValue( final File p_file, final String p_key )
			{
				switch ( p_key )
				{
					case "metadata.picturefolder":
						if (pOPFDocument.getVirtualFolder(p_file) != null)
							return "true";
						break;
				}
				return super.getDefaultStringValue( p_file, p_key );
			}
		};
		// Makes the provider report Book for metadata.type; the two string providers below give
		// the same answer for File and pFileContainer objects.
		i_provider.addDefaultValue( "metadata.type", "Book" );
		this.addResource( i_provider );
		
		// Metadata: Types
		this.addResource( new pStringProviders.pDefaultStringProvider<File>( "metadata.type", File.class )
		{
			// Returns Book only for a non-null file that the EPUB document type accepts, and null
			// otherwise.
			@Override
			public String toString( final pStringProviders.pMainStringProvider<Object> p_parent, final File p_object )
			{
				return ((p_object != null) && pEPUBFileDocumentType.getDefaultInstance().accept(p_object))
					? "Book"
					: null;
			}
		});
		this.addResource( new pStringProviders.pDefaultStringProvider<tv.selridor.ptools.util.pFileUtil.pFileContainer>( "metadata.type", tv.selridor.ptools.util.pFileUtil.pFileContainer.class )
		{
			// Same test as the File variant, applied to a container object.
			@Override
			public String toString( final pStringProviders.pMainStringProvider<Object> p_parent, final tv.selridor.ptools.util.pFileUtil.pFileContainer p_object )
			{
				return ((p_object != null) && pEPUBFileDocumentType.getDefaultInstance().accept(p_object))
					? "Book"
					: null;
			}
		});
		
		
		// Metadata: Artworks
		this.addResource( new pObjectProviders.pDefaultObjectProvider<File>( "metadata.artworks", File.class )
		{
			// Returns a list holding at most one stream, over the extracted cover. It returns null
			// when parsing failed, no cover was extracted or the temp file can no longer be
			// opened. Each call opens a new FileInputStream, which the caller must close.
			@Override
			public Object toObject( final pObjectProviders.pMainObjectProvider<Object> p_parent, final File p_file )
			{
				if (pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.debug( pEPUBPlugin.TRACE_PREFIX, "Reading media file: ", p_file.getAbsolutePath(), ": parsing data... (to find all images)" );
				
				// Reads through the same cache instance that backs the metadata provider.
				final pEPUBData i_result = m_cache_data.getData( p_file );
				if (i_result == null)
					return null;
				final pDefaultSimpleList i_list = new pDefaultSimpleList();
				if (i_result.m_artwork_file != null)
				{
					try
					{
						i_list.addElement( new FileInputStream( i_result.m_artwork_file ) );
					}
					catch (final FileNotFoundException ex)
					{
						if (pStaticTraceImpl.isErrorEnabled())
							pStaticTraceImpl.error( pEPUBPlugin.TRACE_PREFIX, "Failed to extract artwork: ", i_result.m_artwork_file.getAbsolutePath(), ex );
					}
				}
				// An empty list is turned into null, so callers never see a list with no elements.
				return (i_list.size() > 0) ? i_list : null;
			}
		});
		
		// Metadata: Artwork (Single)
		this.addResource( new pObjectProviders.pDefaultObjectProvider<File>( "metadata.artwork", File.class )
		{
			// Same lookup as metadata.artworks but returns the bare stream instead of a list, and
			// null in the same cases.
			@Override
			public Object toObject( final pObjectProviders.pMainObjectProvider<Object> p_parent, final File p_file )
			{
				final pEPUBData i_result = m_cache_data.getData( p_file );
				if (i_result == null)
					return null;
				
				if (i_result.m_artwork_file == null)
					return null;
				
				try
				{
					return new FileInputStream( i_result.m_artwork_file );
				}
				catch (final FileNotFoundException ex)
				{
					if (pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error( pEPUBPlugin.TRACE_PREFIX, "Failed to extract artwork: ", i_result.m_artwork_file.getAbsolutePath(), ex );
					return null;
				}
			}
		});
		
		// Folder Name
		this.addResource( new pObjectProviders.pDefaultObjectProvider<File>( "virtual.folder", File.class )
		{
			// Delegates directly to the OPF reader without going through the parse cache.
			@Override
			public Object toObject( final pObjectProviders.pMainObjectProvider<Object> p_parent, final File p_file )
			{
				return pOPFDocument.getVirtualFolder(p_file);
			}
		});
	}
	
/*---------------------------------------------------------------------------*
 | Code: Methods
 *---------------------------------------------------------------------------*/

	@Override
	public void stop()
	{
		// The base plugin stops first, then the shared EPUB document type's cache is cleared.
		super.stop();
		
		pEPUBFileDocumentType.getDefaultInstance().clearCache();
	}

/*---------------------------------------------------------------------------*
 | Code: Singleton
 *---------------------------------------------------------------------------*/
	public static synchronized pEPUBPlugin getDefaultInstance()
	{
		// Synchronized, so concurrent first calls still build and register a single instance.
		if ( DEFAULT == null )
			DEFAULT = new pEPUBPlugin();
	
		return DEFAULT;
	}
	
/*---------------------------------------------------------------------------*
 |                         E N D  --  T H E  --  C O D E                     |
 *---------------------------------------------------------------------------*/
}
