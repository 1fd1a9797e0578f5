/*
 * Adds image-file support: at start it adds image extensions to the image document type and an
 * EXIF orientation provider, and its constructor registers named metadata.* string and object
 * providers that take a File (or, for the MIME type, an InputStream). The File providers read from
 * two static per-file caches: one holds a name-to-string map from pSanselanClient, the other a
 * metadata-extractor Metadata object. Both caches accept only existing, readable files that pass
 * hasMetadata, and the second also accepts .webp files. Providers return null when a cache yields
 * nothing. Stopping clears the caches of the per-format document types before the base plugin
 * stops.
 */
package tv.selridor.fwrk.plugin;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.file.FileTypeDirectory;
import com.drew.metadata.webp.WebpDirectory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tv.selridor.fwrk.document.file.pBMPFileDocumentType;
import tv.selridor.fwrk.document.file.pGIFFileDocumentType;
import tv.selridor.fwrk.document.file.pICOFileDocumentType;
import tv.selridor.fwrk.document.file.pImageFileDocumentType;
import tv.selridor.fwrk.document.file.pJPGFileDocumentType;
import tv.selridor.fwrk.document.file.pPNGFileDocumentType;
import tv.selridor.fwrk.document.file.pSlideShowFileDocumentType;
import tv.selridor.fwrk.document.file.pTIFFFileDocumentType;
import tv.selridor.fwrk.img.pImageUtil;
import tv.selridor.fwrk.img.pSanselanClient;
import tv.selridor.fwrk.img.util.pImageInfo;
import tv.selridor.fwrk.img.util.pImageMetadataUtil;
import tv.selridor.fwrk.util.pFileUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pObjectProviders;

/**
 * Both caches are static, so every instance, including the one from getDefaultInstance, reads and
 * fills the same cached data.
 */
public class pImagesPlugin extends pBasePlugin
{
	public final static String TRACE_PREFIX = "ImagesPlugin";

	/**
	 * Parses the file on every call, bypassing both caches, and returns the text of the
	 * Orientation entry; if pSanselanClient yields no item list, the result is null.
	 */
	private static final pStringProviders.pStringProvider<File> m_provider_file_exif_orientation = new pStringProviders.pStringProvider<File>()
	{

		@Override
		public String toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_object)
		{
			ArrayList<?> i_items = pSanselanClient.parseFile( p_object );
			if ( i_items != null )
				return pSanselanClient.getText( i_items, "Orientation" );
			else
				return null;
		}

	};

	/**
	 * Per-file cache of pSanselanClient's full metadata map; getImageMetadata and
	 * getRawImageMetadata read entries from it by name.
	 */
	private static pFileUtil.pExtendedCache_File<pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<String>> m_cache_data = new pFileUtil.pExtendedCache_File<pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<String>>(TRACE_PREFIX, "0", "Image Metadata")
	{

		@Override
		public boolean accept(File p_file)
		{
			// Missing or unreadable files are rejected before hasMetadata runs its image-info
			// lookup on them.
			if ( !p_file.exists() )
				return false;
			if ( !p_file.canRead() )
				return false;

			if ( hasMetadata( p_file ) )
				return true;
			else
				return false;
		}

		@Override
		public pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<String> parseData(File p_file, boolean p_parse_siblings)
		{
			// Any Throwable, errors included, becomes a null result, so a bad file yields no data
			// instead of breaking the provider that asked for it.
			try
			{
				if ( pStaticTraceImpl.isDebugEnabled() )
					pStaticTraceImpl.debug( TRACE_PREFIX, "Reading image file: ", p_file.getAbsolutePath(), ": parsing data..." );
				pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<String> i_items = pSanselanClient.getAllMetaData( p_file );
				if ( pStaticTraceImpl.isDebugEnabled() )
					pStaticTraceImpl.debug( TRACE_PREFIX, "Reading image file: ", p_file.getAbsolutePath(), ": parsing data... Done." );
				return i_items;
			}
			catch ( Throwable ex )
			{
				if ( pStaticTraceImpl.isDebugEnabled() )
					pStaticTraceImpl.error( TRACE_PREFIX, "Failed to read data from image file: ", p_file.getAbsolutePath(), ex );
				return null;
			}
		}

	};

	/**
	 * Created on first call to getDefaultInstance; null until then.
	 */
	private static pImagesPlugin DEFAULT;

	/**
	 * Extensions added to the image document type in start; a listed extension does not make its
	 * metadata readable, because the caches go by the detected MIME type (plus .webp by name).
	 */
	public final static String EXTENSIONS[] = 
	{
		".thm",
		".bmp",
		".jpg", ".jpe", ".jpeg", ".jfif", ".jif", ".jp2",
		".png", ".gif", ".tif", ".tiff", ".psd",
		".ico",
		".webp",
		".apng"
	};

	private static final pFileUtil.pExtendedCache_File<Metadata> m_cache_metadata = new pFileUtil.pExtendedCache_File<Metadata>(TRACE_PREFIX, "0", "Image Metadata (Metadata Extractor)")
	{

		@Override
		public boolean accept(File p_file)
		{
			if ( !p_file.exists() )
				return false;
			if ( !p_file.canRead() )
				return false;

			// WebP is accepted by extension even though hasMetadata rejects it, so the
			// metadata.dimension provider can read WebpDirectory width and height; for example
			// photo.webp passes here but not in m_cache_data.
			if ( hasMetadata( p_file ) )
				return true;
			else if( pFilenameUtil.extensionMatches( p_file.getPath(), ".webp" ) )
				return true;
			else
				return false;
		}

		@Override
		public Metadata parseData(File p_file, boolean p_parse_siblings)
		{
			try
			{
				String i_path = p_file.getAbsolutePath();
				if ( pStaticTraceImpl.isDebugEnabled() )
					pStaticTraceImpl.debug( TRACE_PREFIX, "Reading image file: ", i_path, ": parsing data..." );
				// metadata-extractor detects the format itself and gathers every metadata
				// directory it finds, such as EXIF, IPTC or WebP.
				Metadata i_metadata = ImageMetadataReader.readMetadata( p_file );
				if ( pStaticTraceImpl.isDebugEnabled() )
					pStaticTraceImpl.debug( TRACE_PREFIX, "Reading image file: ", i_path, ": parsing data... Done." );
				return i_metadata;
			}
			catch ( Throwable ex )
			{
				if ( pStaticTraceImpl.isDebugEnabled() )
					pStaticTraceImpl.error( TRACE_PREFIX, "Failed to read data from image file: ", p_file.getAbsolutePath(), ex );
				return null;
			}
		}

	};

	public pImagesPlugin()
	{
		addResource( m_cache_data.getCache() );
		addResource( m_cache_metadata.getCache() );

		// Each provider is registered under a fixed key and takes a File; all but the usage-terms,
		// orientation and date providers read through the metadata-extractor cache.
		addResource( new pStringProviders.pDefaultStringProvider<File>( "metadata.author", File.class )
		{

			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_file)
			{
				// 315 = EXIF/TIFF "Artist" tag
				return pImageMetadataUtil.getExifString( m_cache_metadata.getData( p_file ), 315, null );
			}

		} );

		addResource( new pStringProviders.pDefaultStringProvider<File>( "metadata.copyright", File.class )
		{

			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_file)
			{
				return pImageMetadataUtil.getCopyright( m_cache_metadata.getData( p_file ), null );
			}

		} );

		addResource( new pStringProviders.pDefaultStringProvider<File>( "metadata.right.usage.terms", File.class )
		{

			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_file)
			{
				// Looked up by entry name in the pSanselanClient map rather than through
				// metadata-extractor.
				return getImageMetadata( p_file, "UsageTerms" );
			}

		} );

		addResource( new pStringProviders.pDefaultStringProvider<File>( "metadata.description", File.class )
		{

			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_file)
			{
				return pImageMetadataUtil.getDescription( m_cache_metadata.getData( p_file ), null );
			}

		} );

		addResource( new pObjectProviders.pDefaultObjectProvider<File>( "metadata.dimension", File.class )
		{

			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, File p_file)
			{
				// Only .webp files get a dimension here; any other extension returns null without
				// touching the cache.
				if ( pFilenameUtil.extensionMatches( p_file.getPath(), ".webp" ) )
					return pImageMetadataUtil.getDimension( m_cache_metadata.getData( p_file ), WebpDirectory.class, WebpDirectory.TAG_IMAGE_WIDTH, WebpDirectory.TAG_IMAGE_HEIGHT, null );
				else
					return null;
			}

		} );

		addResource( new pStringProviders.pDefaultStringProvider<File>( "metadata.tags", File.class )
		{

			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_file)
			{
				List<String> i_tags = pImagesPlugin.this.getKeywords( p_file );
				// Keywords are joined with a leading "|", so ["sea", "sun"] comes out as "|sea|sun".
				if ( i_tags != null )
					return pStringList.toString( i_tags, "|", true );
				else
					return null;
			}

		} );

		addResource( new pStringProviders.pDefaultStringProvider<File>( "metadata.title", File.class )
		{

			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_file)
			{
				// 517 = IPTC "Object Name" tag
				return pImageMetadataUtil.getIPTCString( m_cache_metadata.getData( p_file ), 517, null );
			}

		} );

		addResource( new pStringProviders.pDefaultStringProvider<File>( "metadata.orientation.exif", File.class )
		{

			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_file)
			{
				return pImagesPlugin.this.getImageMetadata( p_file, "orientation" );
			}

		} );

		addResource( new pStringProviders.pDefaultStringProvider<File>( "metadata.release.date", File.class )
		{

			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_file)
			{
				// Tries "Date Picture Taken" first and falls back to "Date Time Original". A
				// String value is parsed as a long before formatting, a Date is formatted
				// directly, and anything else, null included, gives null.
				Object i_date = getRawImageMetadata( p_file, "Date Picture Taken" );
				if ( i_date == null )
					i_date = pImagesPlugin.this.getRawImageMetadata( p_file, "Date Time Original" );
				if ( i_date instanceof String )
					return new pDateUtil.pDateTimeFormat_JSON().format( Long.parseLong( i_date.toString() ) );
				else if ( i_date instanceof Date )
					return new pDateUtil.pDateTimeFormat_JSON().format( ( Date ) i_date );
				else
					return null;
			}

		} );

		// Same lookup and formatting as metadata.release.date, under a second key.
		addResource( new pStringProviders.pDefaultStringProvider<File>( "metadata.image.release.date", File.class )
		{

			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_file)
			{
				Object i_date = getRawImageMetadata( p_file, "Date Picture Taken" );
				if ( i_date == null )
					i_date = pImagesPlugin.this.getRawImageMetadata( p_file, "Date Time Original" );
				if ( i_date instanceof String )
					return new pDateUtil.pDateTimeFormat_JSON().format( Long.parseLong( i_date.toString() ) );
				else if ( i_date instanceof Date )
					return new pDateUtil.pDateTimeFormat_JSON().format( ( Date ) i_date );
				else
					return null;
			}

		} );

		// Reads the stream directly, with no cache, so the stream is consumed by the call; a read
		// or format failure gives null. The result is the MIME type metadata-extractor detected,
		// for example image/jpeg.
		addResource( new pStringProviders.pDefaultStringProvider<InputStream>( "metadata.mime.type", InputStream.class )
		{

			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent, InputStream p_is)
			{
				try
				{
					Metadata i_metadata = ImageMetadataReader.readMetadata( p_is );
					return pImageMetadataUtil.getString( i_metadata, FileTypeDirectory.class, FileTypeDirectory.TAG_DETECTED_FILE_MIME_TYPE, null );
				}
				catch ( ImageProcessingException e )
				{
					e.printStackTrace();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
				return null;
			}

		} );

	}

	@Override
	public void start()
	{
		// Every extension is added to the shared image document type before the base start runs.
		for ( String i_ext : EXTENSIONS )
			pImageFileDocumentType.DEFAULT.addFileExtension( i_ext );

		// The orientation provider is added to the shared exif.orientation provider set for File
		// objects.
		pStringProviders.getDefaultInstance( "exif.orientation", false ).addStringProvider( File.class, m_provider_file_exif_orientation );

		super.start();
	}

	@Override
	public void stop()
	{
		// Each per-format document type drops its cached data before the base plugin stops.
		pBMPFileDocumentType.getDefaultInstance().clearCache();
		pGIFFileDocumentType.getDefaultInstance().clearCache();
		pICOFileDocumentType.getDefaultInstance().clearCache();
		pJPGFileDocumentType.getDefaultInstance().clearCache();
		pPNGFileDocumentType.getDefaultInstance().clearCache();
		pSlideShowFileDocumentType.getDefaultInstance().clearCache();
		pTIFFFileDocumentType.getDefaultInstance().clearCache();

		super.stop();
	}

	/**
	 * Returns null when the cache rejects the file, when parsing failed, or when the map has no
	 * entry for p_name.
	 */
	public String getImageMetadata(File p_file, String p_name)
	{
		pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<String> i_items = m_cache_data.getData( p_file );
		if ( i_items != null )
			return i_items.get( p_name );
		else
			return null;
	}

	/**
	 * A null Metadata, from a rejected or failed file, is passed on to pImageMetadataUtil with
	 * null as the fallback result.
	 */
	public List<String> getKeywords(File p_file)
	{
		Metadata i_metadata = m_cache_metadata.getData( p_file );
		return pImageMetadataUtil.getKeywords( i_metadata, null );
	}

	private static final String HAS_METADATA_TYPES[] =
	{ "image/jpeg", "image/tiff" };

	/**
	 * The detected MIME type is compared with HAS_METADATA_TYPES, so only JPEG and TIFF count;
	 * when no image info is found the answer is false.
	 */
	public static boolean hasMetadata(File p_file)
	{
		pImageInfo i_info = pImageUtil.getImageInfo( p_file );
		if ( i_info != null )
			return pString.equals( i_info.getMimeType(), HAS_METADATA_TYPES );
		return false;
	}

	/**
	 * Same map lookup as getImageMetadata but typed Object, which the date providers test against
	 * String and Date.
	 */
	public Object getRawImageMetadata(File p_file, String p_name)
	{
		pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<String> i_items = m_cache_data.getData( p_file );
		if ( i_items != null )
			return i_items.get( p_name );
		else
			return null;
	}

	/**
	 * Synchronized so concurrent first calls create a single instance; later calls return that
	 * same one.
	 */
	public static synchronized pImagesPlugin getDefaultInstance()
	{
		if ( DEFAULT == null )
			DEFAULT = new pImagesPlugin();
		return DEFAULT;
	}

}
