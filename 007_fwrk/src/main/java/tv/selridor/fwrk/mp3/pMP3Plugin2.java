/*
 * Reads and writes the tags of MP3 files through jaudiotagger and offers them to the framework as
 * metadata, artwork lists, a tag-writing service and a view of the audio that starts after the
 * ID3v2 header. Reading goes through one shared per-file cache whose parser builds a
 * pMediaInfoData for each file. The data provider, the artwork provider and main all read from
 * that cache. pMediaInfoData answers a key from ID3 frames first, then from the audio header, then
 * from its parent class. Writing goes through the static update method, which takes a per-file
 * write lock, edits the ID3v2 tag, copies some fields into ID3v1, and saves with retries. The
 * plugin is a lazily created singleton whose constructor registers all providers as resources.
 */
package tv.selridor.fwrk.mp3;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.KeyNotFoundException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.datatype.AbstractDataType;
import org.jaudiotagger.tag.datatype.ByteArraySizeTerminated;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.AbstractTagFrame;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import org.jaudiotagger.tag.id3.ID3v1TagField;
import org.jaudiotagger.tag.id3.ID3v23Frame;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.id3.ID3v24Frame;
import org.jaudiotagger.tag.id3.ID3v24Frames;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.id3.framebody.FrameBodyTLAN;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.jaudiotagger.tag.reference.GenreTypes;

import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.fwrk.document.file.pFileDocumentType;
import tv.selridor.fwrk.document.file.pMP3FileDocumentType;
import tv.selridor.fwrk.document.pImageDocument;
import tv.selridor.fwrk.img.pImageSource;
import tv.selridor.fwrk.media.data.pAudioMediaTrack;
import tv.selridor.fwrk.media.data.pMediaTrack;
import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.fwrk.media.impl.pMetadataImpl;
import tv.selridor.fwrk.media.library.data.pHandler_ObjectImages;
import tv.selridor.fwrk.media.pDefaultMediaDataProvider;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.plugin.pBasePlugin;
import tv.selridor.fwrk.swing.util.service.pFileSetMetadata;
import tv.selridor.fwrk.util.pFileUtil;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.activation.pHasMimeType;
import tv.selridor.ptools.activation.util.pMimeTypeUtil;
import tv.selridor.ptools.io.filter.pTrimmedContentFile;
import tv.selridor.ptools.io.pFileReadWriteLock;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * Plugin whose behaviour lies in the resources its private constructor registers and in static
 * helpers; the nested classes carry the per-file parsed data and the artwork images.
 */
public class pMP3Plugin2
    extends pBasePlugin
{
    /**
     * Tag passed as the first argument to every trace call in this class, so all log lines from
     * the plugin can be filtered together.
     */
    private static final String TRACE_PREFIX = "MP3Plugin";
    /**
     * Matches any text with at least two colons; getTag uses it as the precondition for reading
     * the rating number between the first and second colon of a popularimeter frame's content.
     */
    private static final Pattern PATTERN_POPULARIMETER = Pattern.compile( ".*:.*:.*" );
    /**
     * Matches a genre that starts with a parenthesised number followed by optional text, such as
     * "(12)Something"; getString then keeps only what follows the closing parenthesis.
     */
    private static final Pattern PATTERN_GENRE = Pattern.compile( "\\([0-9]+\\).*" );
    /**
     * Static cache shared by every instance and by the static update method, so a plugin created
     * by main and the singleton read the same parsed data; keyed by file and restricted to files
     * the MP3 document type accepts.
     */
    @SuppressWarnings( { "unchecked" } )
    private static final pFileUtil.pExtendedCache_File<pMediaInfoData> m_cache_data = new pFileUtil.pExtendedCache_File<pMediaInfoData>(
        TRACE_PREFIX, "0", "MP3 Tags", pMP3FileDocumentType.getDefaultInstance() )
    {
        // Cache loader: reads the file with AudioFileIO and wraps the result in a pMediaInfoData.
        // Any Throwable, including unreadable or non-audio files, is turned into a null result, so
        // callers of getData must handle null; the failure is logged only when debug tracing is
        // on.
        @Override
        public pMediaInfoData
            parseData( File p_file, boolean p_parse_siblings )
        {
            try
            {
                if( pStaticTraceImpl.isInfoEnabled() )
                {
                    pStaticTraceImpl.info( TRACE_PREFIX, "Reading media file: ", p_file.getAbsolutePath(), ": parsing data..." );
                }

                // The whole header and tag are parsed here, before the data object is built; a
                // failure at this point skips the constructor entirely and the catch below returns
                // null.
                AudioFile f = AudioFileIO.read( p_file );
                pMediaInfoData i_result = new pMediaInfoData( p_file, f );

                if( pStaticTraceImpl.isInfoEnabled() )
                {
                    pStaticTraceImpl.info( TRACE_PREFIX, "Reading media file: ", p_file.getAbsolutePath(), ": parsing data... Done." );
                }

                return i_result;
            }
            catch( Throwable ex )
            {
                if( pStaticTraceImpl.isDebugEnabled() )
                {
                    pStaticTraceImpl.error( TRACE_PREFIX, "Failed to read data from media file: ", p_file.getAbsolutePath(), ex );
                }
                return null;
            }
        }
    };
    /**
     * Lazily set by getDefaultInstance under the class lock; main does not use it and builds its
     * own instance.
     */
    private static pMP3Plugin2 DEFAULT;

    /**
     * Registers five resources in order: the cache itself, a metadata provider for the MP3 file
     * type, an object provider for the artwork list, a service that writes metadata into files,
     * and an object provider that skips the ID3v2 header. All of them share m_cache_data or the
     * static helpers, so they see the same parsed state.
     */
    private pMP3Plugin2() {
        addResource( m_cache_data.getCache() );
        addResource( new pDefaultMediaDataProvider( TRACE_PREFIX, null ) {

            @Override
            public pFileDocumentType
                getFileType()
            {
                return pMP3FileDocumentType.getDefaultInstance();
            }

            @Override
            public Set<String>
                getKeys()
            {
                // Keys come from the NULL sentinel because the supported key set is static and
                // does not depend on any file.
                return pMediaInfoData.NULL.getSupportedKeys();
            }

            @Override
            public pMetadata
                getMetadata( File f )
            {
                // May return null when the cache's parser failed for this file.
                return m_cache_data.getData( f );
            }

            @Override
            public String
                getStringValue( File f, String p_key )
            {
                // For any file the cache accepts, the type is answered here as "Music" before
                // super is consulted, so the "Podcast" value that pMediaInfoData.getString can
                // produce is never reached through this provider.
                if( p_key.equals( "metadata.type" ) && m_cache_data.accept( f ) )
                {
                    return "Music";
                }
                return super.getStringValue( f, p_key );
            }
        } );
        addResource( new pObjectProviders.pDefaultObjectProvider<File>( "metadata.artworks", File.class ) {

            @SuppressWarnings( "unchecked" )
            @Override
            public Object toObject( pObjectProviders.pMainObjectProvider<Object> p_parent, File p_file )
            {
                if( pStaticTraceImpl.isDebugEnabled() )
                {
                    pStaticTraceImpl.debug( TRACE_PREFIX, "Reading media file: ", p_file.getAbsolutePath(),
                                            ": parsing data... (to find all images)" );
                }

                // The artwork list is built lazily inside the cached data object, so repeated
                // calls for the same cached file reuse the images already decoded.
                pMediaInfoData i_result = m_cache_data.getData( p_file );
                if( i_result != null )
                {
                    return i_result.getArtworks();
                }

                return null;
            }
        } );
        addResource( new pFileSetMetadata.pAbstractServiceProvider() {

            public boolean
                provide( File p_source, Map<String, Object> p_values )
                throws Throwable
            {
                // Delegates to the static update method; it returns false for files the cache does
                // not accept, letting other providers handle them.
                return pMP3Plugin2.update( p_source, p_values );
            }

            @Override
            public final Object
                toObject( pObjectProviders.pMainObjectProvider<Object> p_parent, pFileSetMetadata p_service )
            {
                Object i_result = super.toObject( p_parent, p_service );
                // update handles "metadata.artwork" itself (deleting or adding cover art), so
                // after a successful write that key is marked done and other services do not write
                // it again.
                if( pBooleanUtil.convert( i_result ) )
                {
                    p_service.markAsDone( "metadata.artwork" );
                }
                return i_result;
            }
        } );
        addResource( new pObjectProviders.pDefaultObjectProvider<File>( "media.transcoder.audiotrim", File.class ) {

            public Object
                toObject( pObjectProviders.pMainObjectProvider<Object> p_parent, File p_file )
            {
                // Only files the MP3 document type accepts get a trimmed view; for all other files
                // this provider returns null.
                if( pMP3FileDocumentType.getDefaultInstance().accept( p_file ) )
                {
                    try
                    {
                        // The offset is the full ID3v2 tag size including its 10-byte header and
                        // optional footer, or 0 when the file has no tag, in which case the
                        // trimmed file covers the whole content.
                        long i_offset = pMP3Plugin2.getID3TagLength( p_file );
                        if( pStaticTraceImpl.isDebugEnabled() )
                        {
                            pStaticTraceImpl.error( TRACE_PREFIX, "Trying to skip ID3Tag on MP3 file: ", p_file.getAbsolutePath(),
                                                    ", tag length: ", pString.toString( i_offset ), " byte(s)" );
                        }
                        // The returned object exposes the file's bytes from the given offset
                        // onward; a file without a tag yields offset 0 and so the complete
                        // content.
                        return new pTrimmedContentFile( p_file, i_offset );
                    }
                    catch( IOException ex )
                    {
                        if( pStaticTraceImpl.isDebugEnabled() )
                        {
                            pStaticTraceImpl.error( TRACE_PREFIX, "Failed to read data from media file: ", p_file.getAbsolutePath(), ex );
                        }
                    }
                }
                // Reached when the file is not an MP3 document or the header could not be read.
                return null;
            }
        } );
    }

    /**
     * Clears the MP3 document type's cache after the base class has stopped its resources.
     */
    @Override
    public void
        stop()
    {
        super.stop();
        pMP3FileDocumentType.getDefaultInstance().clearCache();
    }

    /**
     * Writes one text field into an ID3v2 tag: a valid value is trimmed and either added when the
     * field is absent or replaced when present, while a null or blank value deletes the field.
     * Used by the default branch of update for keys listed in m_map.
     */
    private static void
        update( AbstractID3v2Tag i_tag, FieldKey i_field, String i_value )
        throws KeyNotFoundException, FieldDataInvalidException
    {
        if( pString.isValid( i_value ) )
        {
            i_value = i_value.trim();
            // Checking for an existing field decides between addField and setField, so the first
            // value goes through the creation path and later values replace it.
            TagField i_tfield = i_tag.getFirstField( i_field );
            if( i_tfield == null )
            {
                i_tag.addField( i_field, i_value );
            }
            else
            {
                i_tag.setField( i_field, i_value );
            }
        }
        else
        {
            i_tag.deleteField( i_field );
        }
    }

    /**
     * Removes every occurrence of a field by looping until getFields reports none left, calling
     * deleteField each time; a key the tag does not know ends the loop through the exception,
     * which counts as nothing to delete.
     */
    private static void
        deleteAll( AbstractID3v2Tag p_tag, FieldKey p_key )
    {
        try
        {
            while( true )
            {
                List<TagField> i_list = p_tag.getFields( p_key );
                if( i_list == null || i_list.size() < 1 )
                {
                    break;
                }
                p_tag.deleteField( p_key );
            }
        }
        catch( KeyNotFoundException ex )
        {
            // field does not exist, nothing to do here
        }
    }

    /**
     * Writes the given metadata values into the MP3 file and returns true when the file was saved.
     * Keys that do not map to a known metadata type are ignored. Each recognised type is trimmed
     * and written to the ID3v2 tag, a null or blank value deletes it, and titles, artists, albums,
     * comments, tracks and years are also copied into an existing ID3v1 tag when they are pure
     * ASCII. Write failures are logged and rethrown.
     */
    public static boolean
        update( File p_file, Map<String, Object> p_values )
        throws Throwable
    {
        // Files the read cache does not accept are left untouched and reported as not handled, so
        // the caller can try another provider.
        if( !m_cache_data.accept( p_file ) )
        {
            return false;
        }

        boolean i_debug = pStaticTraceImpl.isDebugEnabled();

        if( i_debug )
        {
            pStaticTraceImpl.debug( TRACE_PREFIX, "Writing MP3 audio file: ", p_file.getAbsolutePath(), ": changing MP3 data..." );
        }

        // The write lock is taken before the file is read so that the read, the edits and the save
        // happen as one exclusive step; the finally block below releases it on every path,
        // including the early returns.
        pFileReadWriteLock.pWriteLock i_lock_write = pFileReadWriteLock.getWriteLock( p_file );
        MP3File f = null;
        try
        {
            // The cast assumes AudioFileIO produced an MP3File, which holds for files the MP3
            // document type accepted above.
            f = (MP3File) AudioFileIO.read( p_file );
            AbstractID3v2Tag i_tag = f.getID3v2Tag();
            // A file without an ID3v2 tag first gets a default tag created; if there is still no
            // ID3v2 tag afterwards, nothing is written and the method reports false.
            if( i_tag == null )
            {
                f.getTagOrCreateAndSetDefault();
                i_tag = f.getID3v2Tag();
                if( i_tag == null )
                {
                    if( i_debug )
                    {
                        pStaticTraceImpl.debug( TRACE_PREFIX, "Writing MP3 audio file: ", p_file.getAbsolutePath(), ": changing MP3 data... Aborted. No ID3v2 tag." );
                    }
                    return false;
                }
            }

            // May be null when the file has no ID3v1 tag; every copy into ID3v1 below is skipped
            // in that case.
            ID3v1Tag v1Tag = f.getID3v1Tag();
            // Version 2.4 view of the tag, used only to find or create the rating frame; when it
            // is null the rating is not written.
            ID3v24Tag v24tag = f.getID3v2TagAsv24();

            // Becomes true as soon as any key changes the tag; only then is the file committed and
            // saved.
            boolean i_save = false;
            for( String i_pname: p_values.keySet() )
            {
                // Keys that are not metadata types, such as "metadata.artwork", are skipped here
                // and handled after the loop.
                pMediaUtil.METADATA_TYPE i_type = pMediaUtil.METADATA_TYPE.getType( i_pname );
                if( i_type == null )
                {
                    continue;
                }
                // Non-string values are turned into text with toString, and a missing value
                // becomes null, which the branches below treat as a request to delete.
                String i_value = Objects.toString( p_values.get( i_pname ), null );
                if( i_debug )
                {
                    pStaticTraceImpl.debug( TRACE_PREFIX, "Writing MP3 audio file: ", p_file.getAbsolutePath(), ": changing MP3 data... Setting: ",
                                            i_type.getID(), ": ", i_value );
                }

                switch( i_type )
                {
                    case ALBUM:
                        if( pString.isValid( i_value ) )
                        {
                            i_value = i_value.trim();
                            i_tag.setField( FieldKey.ALBUM, i_value );
                            if( v1Tag != null )
                            {
                                // ID3v1 fields can only hold single-byte text, so a value with
                                // non-ASCII characters is written to ID3v2 alone and the old ID3v1
                                // value is kept.
                                if( !pString.hasNonASCIIChars( i_value ) )
                                {
                                    v1Tag.setAlbum( i_value );
                                }
                            }
                        }
                        else
                        {
                            // Clearing also blanks the ID3v1 copy by writing an empty string, so
                            // both tags agree that the album is gone.
                            i_tag.deleteField( FieldKey.ALBUM );
                            if( v1Tag != null )
                            {
                                v1Tag.setAlbum( "" );
                            }
                        }
                        i_save = true;
                        break;
                    case ALBUMARTIST:
                        if( pString.isValid( i_value ) )
                        {
                            i_value = i_value.trim();
                            i_tag.setField( FieldKey.ALBUM_ARTIST, i_value );
                        }
                        else
                        {
                            i_tag.deleteField( FieldKey.ALBUM_ARTIST );
                        }
                        i_save = true;
                        break;
                    case ARTIST:
                        if( pString.isValid( i_value ) )
                        {
                            i_value = i_value.trim();
                            i_tag.setField( FieldKey.ARTIST, i_value );
                            if( v1Tag != null )
                            {
                                if( !pString.hasNonASCIIChars( i_value ) )
                                {
                                    v1Tag.setArtist( i_value );
                                }
                            }
                        }
                        else
                        {
                            i_tag.deleteField( FieldKey.ARTIST );
                            if( v1Tag != null )
                            {
                                v1Tag.setArtist( "" );
                            }
                        }
                        i_save = true;
                        break;
                    case COMMENTS:
                        if( pString.isValid( i_value ) )
                        {
                            i_value = i_value.trim();
                            i_tag.setField( FieldKey.COMMENT, i_value );
                            if( v1Tag != null )
                            {
                                if( !pString.hasNonASCIIChars( i_value ) )
                                {
                                    v1Tag.setComment( i_value );
                                }
                            }
                        }
                        else
                        {
                            i_tag.deleteField( FieldKey.COMMENT );
                            if( v1Tag != null )
                            {
                                v1Tag.setComment( "" );
                            }
                        }
                        i_save = true;
                        break;
                    case COMPILATION:
                        if( pString.isValid( i_value ) )
                        {
                            i_value = i_value.trim();
                            // Any value is reduced to "1" or "0"; a value that does not convert to
                            // true is stored as "0" rather than deleted.
                            i_tag.setField( FieldKey.IS_COMPILATION, pBooleanUtil.convertXMLvalue( i_value, false ) ? "1" : "0" );
                        }
                        else
                        {
                            i_tag.deleteField( FieldKey.IS_COMPILATION );
                        }
                        i_save = true;
                        break;
                    case DISC:
                        if( pString.isValid( i_value ) )
                        {
                            i_value = i_value.trim();
                            i_tag.setField( FieldKey.DISC_NO, i_value );
                        }
                        else
                        {
                            i_tag.deleteField( FieldKey.DISC_NO );
                        }
                        i_save = true;
                        break;
                    case GENRE:
                        if( pString.isValid( i_value ) )
                        {
                            // All existing genre frames are removed first so that only the new
                            // value remains.
                            deleteAll( i_tag, FieldKey.GENRE );
                            String i_token = null;
                            int[] i_data = new int[1];
                            // Only the first token before a '|' is written, so "Rock|Pop" stores
                            // "Rock" and ignores the rest.
                            if( ( i_token = pStringTrimTokenizer.nextToken( i_value, '|', i_data ) ) != null )
                            {
                                // jaudiotagger 3 writes a known genre name as its ID3 number
                                // unless told to keep the text
                                TagOptionSingleton.getInstance().setWriteMp3GenresAsText( true );
                                i_tag.setField( FieldKey.GENRE, i_token );
                            }
                        }
                        else
                        {
                            deleteAll( i_tag, FieldKey.GENRE );
                        }
                        i_save = true;
                        break;
                    // Writes languages as one TLAN frame: the existing frame is deleted, each
                    // comma-separated token is converted to an ISO 639-2 code, the first code
                    // creates the frame and later codes are appended to the same frame body.
                    case LANG:
                    {
                        FieldKey i_field = FieldKey.LANGUAGE;
                        i_tag.deleteField( i_field );
                        if( pString.isValid( i_value ) )
                        {
                            boolean i_failed = false;
                            AbstractTagFrame i_tfield = null;
                            String i_token = null;
                            int[] i_data = new int[1];
                            String i_langs = i_value;
                            // For example "en, fr" yields two tokens, which end as two values in
                            // one frame when both convert.
                            while( ( i_token = pStringTrimTokenizer.nextToken( i_langs, ',', i_data ) ) != null )
                            {
                                i_value = pLocaleUtil.getDefaultInstance().getISO6392Language( i_token );
                                if( pString.isValid( i_value ) )
                                {
                                    if( i_tfield == null )
                                    {
                                        i_tag.addField( i_field, i_value );
                                        i_tfield = (AbstractTagFrame) i_tag.getFirstField( i_field );
                                    }
                                    else
                                    {
                                        ( (FrameBodyTLAN) i_tfield.getBody() ).addTextValue( i_value );
                                    }
                                }
                                else
                                {
                                    // A token without an ISO 639-2 code stops the loop; codes
                                    // already added stay in the tag, but this key alone does not
                                    // mark the file for saving.
                                    i_failed = true;
                                    {
                                        if( pStaticTraceImpl.isErrorEnabled() )
                                        {
                                            pStaticTraceImpl.error( TRACE_PREFIX, "Cannot find ISO639-2 code for language: ", i_token );
                                        }
                                        break;
                                    }
                                }
                            }
                            if( !i_failed )
                            {
                                i_save = true;
                            }
                        }
                        else
                        {
                            // A blank value only deletes the language frame, and that deletion is
                            // saved.
                            i_save = true;
                        }
                        break;
                    }
                    case RATING:
                        // Null or "none" in any case deletes the rating; every other value maps to
                        // the 0 to 255 popularimeter scale.
                        if( i_value != null && !i_value.equalsIgnoreCase( "none" ) )
                        {
                            Long i_lvalue = null;
                            // The number of star characters picks the stored value: five give 225,
                            // four 175, three 125, two 75, one 25, and any other text 0. getTag
                            // maps these back with (value + 50) / 51, so 175 reads back as 225 /
                            // 51 = 4 stars.
                            if( i_value.equals( "\u2605\u2605\u2605\u2605\u2605" ) )
                            {
                                i_lvalue = new Long( 225 );
                            }
                            else if( i_value.equals( "\u2605\u2605\u2605\u2605" ) )
                            {
                                i_lvalue = new Long( 175 );
                            }
                            else if( i_value.equals( "\u2605\u2605\u2605" ) )
                            {
                                i_lvalue = new Long( 125 );
                            }
                            else if( i_value.equals( "\u2605\u2605" ) )
                            {
                                i_lvalue = new Long( 75 );
                            }
                            else if( i_value.equals( "\u2605" ) )
                            {
                                i_lvalue = new Long( 25 );
                            }
                            else
                            {
                                i_lvalue = new Long( 0 );
                            }

                            // The rating is written only through the version 2.4 view; without it
                            // this key changes nothing and does not mark the file for saving.
                            if( v24tag != null )
                            {
                                ID3v24Frame i_frame = (ID3v24Frame) v24tag.getFirstField( FieldKey.RATING );
                                if( i_frame == null )
                                {
                                    // A new popularimeter frame needs both its email text and its
                                    // rating set before it is stored in the tag.
                                    i_frame = v24tag.createFrame( "POPM" );
                                    i_frame.getBody().setObjectValue( "Email", "Windows Media Player 9 Series" );
                                    i_frame.getBody().setObjectValue( "Rating", i_lvalue );
                                    i_tag.setFrame( i_frame );
                                }
                                else
                                {
                                    i_frame.getBody().setObjectValue( "Rating", i_lvalue );
                                    i_tag.setFrame( i_frame );
                                }

                                i_save = true;
                            }
                        }
                        else
                        {
                            i_tag.deleteField( FieldKey.RATING );
                            i_save = true;
                        }
                        break;
                    case TITLE:
                        if( pString.isValid( i_value ) )
                        {
                            i_value = i_value.trim();
                            i_tag.setField( FieldKey.TITLE, i_value );
                            if( v1Tag != null )
                            {
                                if( !pString.hasNonASCIIChars( i_value ) )
                                {
                                    v1Tag.setTitle( i_value );
                                }
                            }
                        }
                        else
                        {
                            i_tag.deleteField( FieldKey.TITLE );
                            if( v1Tag != null )
                            {
                                v1Tag.setTitle( "" );
                            }
                        }
                        i_save = true;
                        break;
                    case TRACK:
                        if( pString.isValid( i_value ) )
                        {
                            i_value = i_value.trim();
                            i_tag.setField( FieldKey.TRACK, i_value );
                            if( v1Tag != null )
                            {
                                if( !pString.hasNonASCIIChars( i_value ) )
                                {
                                    // The track goes to ID3v1 through the generic field setter
                                    // rather than a dedicated method, and clearing it deletes the
                                    // ID3v1 field instead of blanking it.
                                    v1Tag.setField( FieldKey.TRACK, i_value );
                                }
                            }
                        }
                        else
                        {
                            i_tag.deleteField( FieldKey.TRACK );
                            if( v1Tag != null )
                            {
                                v1Tag.deleteField( FieldKey.TRACK );
                            }
                        }
                        i_save = true;
                        break;
                    case YEAR:
                        if( pString.isValid( i_value ) )
                        {
                            i_value = i_value.trim();
                            i_tag.setField( FieldKey.YEAR, i_value );
                            if( v1Tag != null )
                            {
                                if( !pString.hasNonASCIIChars( i_value ) )
                                {
                                    v1Tag.setYear( i_value );
                                }
                            }
                        }
                        else
                        {
                            i_tag.deleteField( FieldKey.YEAR );
                            if( v1Tag != null )
                            {
                                v1Tag.setYear( "" );
                            }
                        }
                        i_save = true;
                        break;
                    default:
                    {
                        // Other metadata types are written only when m_map has a field for them;
                        // types without an entry are ignored and do not mark the file for saving.
                        FieldKey i_field = m_map.get( i_type );
                        if( i_field != null )
                        {
                            update( i_tag, i_field, i_value );
                            i_save = true;
                        }
                        break;
                    }
                }
            }
            // The pObject.NULL marker, compared by identity, removes all artwork from the tag.
            if( p_values.get( "metadata.artwork" ) == pObject.NULL )
            {
                f.getTag().deleteArtworkField();
                i_save = true;
            }
            else
            {
                // Otherwise any value convertible to a file is added as a new artwork field;
                // existing artwork is not removed first, and a value that does not convert changes
                // nothing.
                File i_cover = tv.selridor.ptools.util.pFileUtil.convert( p_values.get( "metadata.artwork" ), null );
                if( i_cover != null )
                {
                    f.getTag().addField( ArtworkFactory.createArtworkFromFile( i_cover ) );
                    i_save = true;
                }
            }

            if( i_save )
            {
                // up to four attempts, rethrowing the last write failure
                for( int i = 0; i < 4; i++ )
                {
                    try
                    {
                        // Attempts after the first wait 100 ms, so a write blocked for a moment by
                        // another process gets a short delay before the next try.
                        if( i > 0 )
                        {
                            Thread.sleep( 100 );
                        }

                        if( i_debug )
                        {
                            pStaticTraceImpl.debug( TRACE_PREFIX, "Saving MP3 audio file: ", p_file.getAbsolutePath(), "..." );
                        }
                        // commit and save both run on each attempt; only CannotWriteException
                        // leads to another attempt, and any other exception leaves the loop at
                        // once and reaches the outer catch.
                        f.commit();
                        f.save();
                        if( i_debug )
                        {
                            pStaticTraceImpl.debug( TRACE_PREFIX, "Saving MP3 audio file: ", p_file.getAbsolutePath(), "... Done." );
                        }
                    }
                    catch( CannotWriteException ex )
                    {
                        // On the fourth failed attempt (i = 3) the exception is rethrown instead
                        // of retried.
                        if( i + 1 >= 4 )
                        {
                            throw ex;
                        }
                        continue;
                    }
                    break;
                }

                if( i_debug )
                {
                    pStaticTraceImpl.debug( TRACE_PREFIX, "Writing MP3 audio file: ", p_file.getAbsolutePath(), ": changing MP3 data... Done." );
                }
                return true;
            }
            // No recognised key and no artwork change means the file is left as it was and false
            // is returned.
            return false;
        }
        catch( Throwable ex )
        {
            if( pStaticTraceImpl.isErrorEnabled() )
            {
                pStaticTraceImpl.error( TRACE_PREFIX, "Failed to write tag from MP3 audio file: ", p_file.getAbsolutePath(), ex );
            }
            // The exception is rethrown after logging, so callers such as the service provider see
            // the failure.
            throw ex;
        }
        finally
        {
            f = null;
            // Releases the write lock taken at the start on every path, whether the method
            // returned, returned early or threw.
            i_lock_write.unlock();
        }
    }

    /**
     * Metadata types written through the generic update helper in the default branch of update.
     */
    private static HashMap<pMediaUtil.METADATA_TYPE, FieldKey> m_map = new HashMap<pMediaUtil.METADATA_TYPE, FieldKey>();
    static
    {
        m_map.put( pMediaUtil.METADATA_TYPE.LANG, FieldKey.LANGUAGE );
        m_map.put( pMediaUtil.METADATA_TYPE.REMIXER, FieldKey.REMIXER );

    }

    /**
     * Lazily creates the shared plugin on first use; being synchronized, concurrent callers get
     * the same instance.
     */
    public static synchronized pMP3Plugin2
        getDefaultInstance()
    {
        if( DEFAULT == null )
        {
            DEFAULT = new pMP3Plugin2();
        }
        return DEFAULT;
    }

    /**
     * Returns how many bytes the ID3v2 tag takes at the start of the file, or 0 when there is
     * none. Follows the ID3v2 header layout: 10 bytes starting with "ID3", a flags byte at index 5
     * and a size in bytes 6 to 9.
     */
    public static long
        getID3TagLength( File p_file )
        throws IOException
    {
        // Files under 150 bytes are treated as having no tag without being opened.
        if( p_file.length() < 150 )
        {
            // too short to have a tag?!
            return 0;
        }

        InputStream i_input = new FileInputStream( p_file );
        try
        {
            byte[] i_id = new byte[10];
            // Fewer than 10 bytes read, or a first three bytes other than "ID3", mean the file
            // does not start with an ID3v2 tag.
            if( 10 != i_input.read( i_id ) || i_id[0] != 'I' || i_id[1] != 'D' || i_id[2] != '3' )
            {
                return 0;
            }

            long ToRet = 0;
            // Bit 0x10 of the flags byte marks a footer, which adds a further 10 bytes after the
            // tag.
            int Footer = i_id[5] & 0x10;

            // The size is stored in four bytes of seven bits each. For example, bytes 0, 0, 2, 1
            // give 2 << 7 plus 1, which is 257.
            ToRet = i_id[6] << 21;
            ToRet += i_id[7] << 14;
            ToRet += i_id[8] << 7;
            ToRet += i_id[9]; // 4 * 7 bits

            // The stored size does not count the 10-byte header, so it is added here; in the
            // example above the result is 267, or 277 with a footer.
            ToRet += 10;

            if( Footer > 0 )
            {
                ToRet += 10;
            }
            return ToRet;
        }
        finally
        {
            // The stream is closed on every path, including the early return for files without a
            // tag.
            pCloseableUtil.close( i_input, p_file );
        }
    }

    /**
     * Command-line check: registers plugin folders under the directory in the fwrk.dir property
     * (or the working directory), starts its own plugin instance, and prints every metadata type
     * that has a value for the file named by the first argument.
     */
    public static void
        main( String[] p_args )
    {
        try
        {
            // Both "plugins" and "java/plugins" under that directory are added, so either layout
            // is found.
            File i_fwrk = new File( System.getProperty( "fwrk.dir", System.getProperty( "user.dir" ) ) );
            for( String i_pluginFolder: new String[]{
                "plugins", "java/plugins"
            } )
            {
                File i_folder = new File( i_fwrk, i_pluginFolder );
                pFramework.getDefaultInstance().getPluginFolders().addElement( i_folder );
            }

            pMP3Plugin2 i_plugin = new pMP3Plugin2();
            i_plugin.start();
            File i_file = new File( p_args[0] );
            // The path may be given in Cygwin form; it is resolved to a normal file before lookup.
            i_file = tv.selridor.ptools.util.pFileUtil.resolveCygwinFile( i_file );

            for( pMediaUtil.METADATA_TYPE i_type: pMediaUtil.METADATA_TYPE.values() )
            {
                String i_key = i_type.getID();
                Object i_result = null;
                // String-valued types go through the string providers and others through the
                // object providers, matching how each type's value is registered.
                if( i_type.getValueClass().equals( String.class ) )
                {
                    i_result = pStringProviders.getDefaultInstance( i_key, false ).toString( i_file );
                }
                else
                {
                    i_result = pObjectProviders.getDefaultInstance( i_key ).toObject( i_file );
                }
                if( i_result != null )
                {
                    System.out.println( i_type.getTitle() + ": " + "'" + i_result.toString() + "'" );
                }
            }
        }
        catch( Throwable ex )
        {
            ex.printStackTrace();
        }
    }

    /**
     * Image document for one artwork picture from an MP3 tag; its name, extension, content,
     * description, size and MIME type all come from the wrapped pImageSource_Artwork.
     */
    public static class pImageArtworkDocument
        extends pImageDocument
        implements pDimensionUtil.pHasDimension, pHasMimeType
    {
        /**
         * File extension derived from the artwork's MIME type, computed once in the constructor.
         */
        private String m_data_ext;

        public pImageArtworkDocument( String p_name, pImageSource_Artwork p_object )
        {
            super( p_object );
            // The document name is the given name with the MIME type's extension appended, so
            // "artwork-0" with a JPEG picture gets a name such as "artwork-0" plus that extension.
            putValue( "name", p_name + ( m_data_ext = pMimeTypeUtil.getMimeTypeFileExtention( p_object.getArtwork().getMimeType() ) ) );
        }

        public Image
            getImage()
            throws Exception
        {
            return ( (pImageSource_Artwork) getObject() ).getImage();
        }

        public String
            getFileExtension()
        {
            return m_data_ext;
        }

        /**
         * Returns the raw picture bytes from the tag, or null after logging when they cannot be
         * read.
         */
        public byte[]
            getContent()
        {
            try
            {
                return ( ( pImageSource_Artwork ) getObject() ).getBinaryData();
            }
            catch( IOException ex )
            {
                if( pStaticTraceImpl.isErrorEnabled() )
                {
                    pStaticTraceImpl.error( "ImageDocument", "Failed to get image content: ", ex );
                }
                return null;
            }
        }

        public String
            getDescription()
        {
            return ( (pImageSource_Artwork) getObject() ).getArtwork().getDescription();
        }

        /**
         * Decodes the image to measure it; when decoding fails or gives no image the result is
         * null rather than an exception.
         */
        public Dimension
            getDimension()
        {
            Image i_img = null;
            try
            {
                i_img = getImage();
            }
            catch( Exception ex )
            {
                if( pStaticTraceImpl.isErrorEnabled() )
                {
                    pStaticTraceImpl.error( "ImageDocument", "Failed to get image: ", ex );
                }
            }
            return ( i_img != null ) ? new Dimension( i_img.getWidth( null ), i_img.getHeight( null ) ) : null;
        }

        /**
         * Parses the MIME type text stored with the artwork; text that does not parse is logged
         * and gives null.
         */
        public MimeType
            getMimeType()
        {
            try
            {
                return new MimeType( ( (pImageSource_Artwork) getObject() ).getArtwork().getMimeType() );
            }
            catch( MimeTypeParseException ex )
            {
                if( pStaticTraceImpl.isErrorEnabled() )
                {
                    pStaticTraceImpl.error( "ImageDocument", "Failed to get image mime type: ", ex );
                }
            }
            return null;
        }
    }

    /**
     * Image source wrapping one jaudiotagger artwork; the picture is decoded at most once and kept
     * for later calls.
     */
    public static class pImageSource_Artwork
        implements pImageSource
    {
        private Artwork m_artwork;
        private BufferedImage m_data_img;
        /**
         * Set on the first getImage call before decoding, so a decode that throws is not retried
         * and later calls return null.
         */
        private boolean m_flag_img_done = false;

        public pImageSource_Artwork( Artwork p_artwork )
        {
            m_artwork = p_artwork;
        }

        public Artwork
            getArtwork()
        {
            return m_artwork;
        }

        public byte[]
            getBinaryData()
            throws IOException
        {
            return m_artwork.getBinaryData();
        }

        /**
         * Synchronized so two threads cannot decode the same artwork at the same time; the cast
         * assumes the library returns a BufferedImage.
         */
        public synchronized BufferedImage
            getImage()
            throws Exception
        {
            if( !m_flag_img_done )
            {
                m_flag_img_done = true;
                m_data_img = (BufferedImage) m_artwork.getImage();
            }
            return m_data_img;
        }
    }

    /**
     * Parsed metadata of one MP3 file, built from the tag and audio header and read through
     * getString. Also keeps the cover picture and, on demand, the list of all artwork pictures.
     */
    private static class pMediaInfoData
        extends pMetadataImpl
    {
        /**
         * Sentinel built from null file and audio; the constructor returns at once for it, and it
         * is used only to reach the static key set.
         */
        private static final pMediaInfoData NULL = new pMediaInfoData( null, null );
        /**
         * Library field keys mapped to framework metadata keys, filled from the same pair table as
         * m_map_util_to_tag.
         */
        private static final HashMap<FieldKey, String> m_map_tag_to_util = new HashMap<FieldKey, String>();
        /**
         * Framework keys mapped back to library field keys; used for ID3v1 tag lookup and as the
         * key list printed by toString.
         */
        private static final HashMap<String, FieldKey> m_map_util_to_tag = new HashMap<String, FieldKey>();
        /**
         * Raw ID3v2 frame ids mapped to framework keys; several ids, such as the short and long
         * forms of one frame, can map to the same key.
         */
        private static final HashMap<String, String> m_map_tag2_to_util = new HashMap<String, String>();
        /**
         * Framework keys mapped to the frame ids tried in order by getTag, for example
         * "metadata.title" to TIT2 then TT2.
         */
        private static final HashMap<CharSequence, String[]> m_map_util_to_tag2 = new HashMap<CharSequence, String[]>();
        /**
         * Every key this data can answer: the mapped tag keys, the audio header keys and the
         * frame-id keys. Made unmodifiable once the static block ends.
         */
        private static Set<String> KEYS;
        private Tag m_tag;
        private AudioHeader m_audio;
        private pHandler_ObjectImages m_handler_artworks;
        /**
         * Set once the artwork list has been filled so that fillArtworkList never adds the
         * pictures twice.
         */
        private boolean m_handler_arworks_done = false;
        /**
         * Cached text dump of the tag built by the first toString call.
         */
        private String m_tag_string;

        static
        {
            // Pairs of library field key and framework key, read two entries at a time by the loop
            // below; the order of pairs does not matter.
            Object[] i_map = {
                FieldKey.ALBUM, "metadata.album",
                FieldKey.ALBUM_ARTIST, "metadata.albumArtist",
                FieldKey.ALBUM_ARTIST_SORT, "metadata.albumArtist.sort",
                FieldKey.ALBUM_SORT, "metadata.album.sort",
                FieldKey.ARTIST, "metadata.artist",
                FieldKey.ARTIST_SORT, "metadata.artist.sort",
                FieldKey.BPM, "metadata.bpm",
                FieldKey.COMMENT, "metadata.comment",
                FieldKey.DISC_NO, "metadata.disc",
                FieldKey.DJMIXER, "metadata.djmixer",
                FieldKey.GENRE, "metadata.genre",
                FieldKey.RATING, "metadata.rating",
                FieldKey.REMIXER, "metadata.remixer",
                FieldKey.TAGS, "metadata.tags",
                FieldKey.TITLE, "metadata.title",
                FieldKey.TITLE_SORT, "metadata.title.sort",
                FieldKey.TRACK, "metadata.track",
                FieldKey.YEAR, "metadata.year",
                FieldKey.IS_COMPILATION, "metadata.compilation",
            };

            // Steps by two so that i is always a field key and i + 1 its framework key; the table
            // must have an even length.
            for( int i = 0; i < i_map.length; i = i + 2 )
            {
                m_map_tag_to_util.put( (FieldKey) i_map[i], i_map[i + 1].toString() );
                m_map_util_to_tag.put( i_map[i + 1].toString(), (FieldKey) i_map[i] );
            }

            // Audio header and track keys are added by hand because they come from the header or
            // the track list, not from a tag field.
            KEYS = new HashSet<String>();
            for( String i_key: m_map_tag_to_util.values() )
            {
                KEYS.add( i_key );
            }
            KEYS.add( "metadata.bitrate" );
            KEYS.add( "metadata.channels" );
            KEYS.add( "metadata.encodingType" );
            KEYS.add( "metadata.format" );
            KEYS.add( "metadata.lang" );
            KEYS.add( "metadata.length" );
            KEYS.add( "metadata.sampleRate" );
            KEYS.add( "metadata.type" );
            KEYS.add( "metadata.tracks" );


            // Pairs of framework key and '|'-separated frame ids; the ids are tried in the order
            // written, so the first id present in a tag wins.
            String[] i_map2 = {
                "metadata.album", "TALB|TAL",
                "metadata.albumArtist", "TPE2",
                "metadata.albumArtist.sort", "TS2|TSO2",
                "metadata.album.sort", "TSA|TSOA",
                "metadata.artist", "TPE1|TP1",
                "metadata.artist.sort", "TSP|TSOP",
                "metadata.bpm", "TBPM",
                "metadata.comment", "COMM",
                "metadata.copyright", "TCOP",
                "metadata.description", "TIT3|TDES",
                "metadata.disc", "TPOS|TPA",
                "metadata.genre", "TCON",
                "metadata.lang", "TLAN",
                "metadata.podcast.id", "TGID",
                "metadata.podcast.url", "WFED",
                "metadata.copyright", "TCOP",
                "metadata.rating", "POPM",
                "metadata.remixer", "TPE4",
                "metadata.track", "TRCK|TRK",
                "metadata.release.date", "TDRL",
                "metadata.title", "TIT2|TT2",
                "metadata.title.sort", "TSOT|TST",
                "metadata.year", "TYER|TYE",
                "metadata.compilation", "TCMP"
            };

            for( int i = 0; i < i_map2.length; i = i + 2 )
            {
                String[] i_tags = pString.tokenize( i_map2[i + 1], "|" );
                m_map_util_to_tag2.put( i_map2[i], i_tags );
                for( String i_tag: i_tags )
                {
                    m_map_tag2_to_util.put( i_tag, i_map2[i] );
                }
                if( !KEYS.contains( i_map2[i] ) )
                {
                    KEYS.add( i_map2[i] );
                }
            }

            // Wrapped last, after all three sources were added, so callers of getSupportedKeys
            // cannot change the set.
            KEYS = Collections.unmodifiableSet( KEYS );
        }

        /**
         * Builds the data from a parsed audio file: duration from the header, languages and cover
         * picture from the tag, and one default audio track carrying language, bitrate, format,
         * channels and sample rate. A null audio file leaves everything unset.
         */
        public pMediaInfoData( File p_file, AudioFile p_audio )
        {
            if( p_audio == null )
            {
                return;
            }

            m_tag = p_audio.getTag();
            m_audio = p_audio.getAudioHeader();

            if( m_audio != null )
            {
                // The header gives the length in seconds and the duration is stored in
                // milliseconds, so 215 seconds becomes 215000.
                setDuration( pDuration.getInstance( ( m_audio.getTrackLength() ) * 1000L ) );
            }

            if( m_tag != null )
            {
                // Each language field is added separately, so a tag with several language frames
                // yields several languages.
                for( TagField i_tag: m_tag.getFields( FieldKey.LANGUAGE ) )
                {
                    addLanguage( "metadata.lang", ( (Object) i_tag ).toString() );
                }
            }

            if( m_tag != null )
            {
                // Only the first artwork becomes the cover; fillArtworkList reuses this same
                // source object for picture 0.
                Artwork i_cover = m_tag.getFirstArtwork();
                if( i_cover != null )
                {
                    setCoverData( new pImageSource_Artwork( i_cover ) );
                }
            }

            // A single track with id "0" is always created, even without an audio header, and
            // marked as default and forced.
            pMediaTrackList i_tracks = getMediaTrackList();
            pAudioMediaTrack i_mtrack = new pAudioMediaTrack( "Default" );
            i_mtrack.put( "id", "0" );
            i_mtrack.put( "metadata.lang", getString( "metadata.lang" ) );
            // The language is read through getString after addLanguage above, so the track carries
            // the languages already collected from the tag.
            i_tracks.put( pMediaTrack.getID( i_mtrack ), i_mtrack );

            if( m_audio != null )
            {
                i_mtrack.put( "metadata.bitrate", m_audio.getBitRate() );
                i_mtrack.put( "metadata.format", m_audio.getFormat() );
                i_mtrack.put( "metadata.channels", m_audio.getChannels() );
                i_mtrack.put( "metadata.sampleRate", m_audio.getSampleRate() );
            }

            i_mtrack.put( "metadata.track.default", "1" );
            i_mtrack.put( "metadata.track.forced", "1" );
        }

        /**
         * Builds the artwork list on first call and returns it afterwards; synchronized so
         * concurrent callers do not create two handlers.
         */
        private synchronized pSimpleList
            getArtworks()
        {
            if( m_handler_artworks == null )
            {
                m_handler_artworks = new pHandler_ObjectImages( null );
                fillArtworkList();
            }
            return m_handler_artworks.getImages();
        }

        /**
         * Adds one image document per artwork in the tag, named "artwork-0", "artwork-1" and so
         * on. Does nothing when the handler is missing, the list was already filled, or there is
         * no tag.
         */
        @SuppressWarnings( { "unchecked" } )
        private void
            fillArtworkList()
        {
            if( !( m_handler_artworks == null || m_handler_arworks_done || m_tag == null ) )
            {
                int i = 0;
                for( Artwork i_artwork: m_tag.getArtworkList() )
                {
                    // The first picture reuses the cover source made in the constructor so its
                    // decoded image is shared rather than decoded again.
                    if( i == 0 )
                    {
                        m_handler_artworks.addImage( new pImageArtworkDocument( "artwork-0", (pImageSource_Artwork) getCoverData() ) );
                    }
                    else
                    {
                        m_handler_artworks.addImage( new pImageArtworkDocument( "artwork-" + i, new pImageSource_Artwork( i_artwork ) ) );
                    }
                    i = i + 1;
                }
                m_handler_arworks_done = true;
            }
        }

        /**
         * Returns the same unmodifiable set for every instance, including NULL.
         */
        public Set<String>
            getSupportedKeys()
        {
            return KEYS;
        }

        /**
         * Returns the tag value for a framework key, or null when the tag has no matching frame or
         * the value is blank. ID3v2 tags are searched by the frame ids in m_map_util_to_tag2,
         * ID3v1 tags by the library field key, and some frame ids then get special handling of
         * their content.
         */
        private String
            getTag( CharSequence p_key )
        {
            String i_id = null;
            TagField o = null;
            /* advanced ID3v2.4 tag */
            if( m_tag instanceof ID3v24Tag )
            {
                // Each listed frame id is tried in order and the first one present is kept
                // together with its id, which later decides the special handling.
                String[] i_ids = m_map_util_to_tag2.get( p_key );
                if( i_ids != null )
                {
                    for( String i_tid: i_ids )
                    {
                        o = ( (ID3v24Tag) m_tag ).getFirstField( i_tid );
                        if( o != null )
                        {
                            i_id = i_tid;
                            break;
                        }
                    }
                }
            }

            /* advanced ID3v2.* tag */
            if( m_tag instanceof AbstractID3v2Tag )
            {
                // A version 2.4 tag is also an AbstractID3v2Tag, so this search runs for it too
                // and its result replaces the one found above.
                String[] i_ids = m_map_util_to_tag2.get( p_key );
                if( i_ids != null )
                {
                    for( String i_tid: i_ids )
                    {
                        o = ( (AbstractID3v2Tag) m_tag ).getFirstField( i_tid );
                        if( o != null )
                        {
                            i_id = i_tid;
                            break;
                        }
                    }
                }
            }

            /* global info */
            if( m_tag instanceof ID3v1Tag )
            {
                // ID3v1 has no frame ids, so i_id stays null and none of the frame-specific steps
                // below apply.
                FieldKey i_tag = m_map_util_to_tag.get( p_key );
                if( i_tag != null )
                {
                    o = ( (ID3v1Tag) m_tag ).getFirstField( i_tag );
                }
            }

            /* no info */
            if( o == null )
            {
                return null;
            }

            String i_value = null;
            // An empty field gives null; otherwise the text comes from the ID3v1 or ID3v2 content,
            // or from toString for other field types.
            if( !o.isEmpty() )
            {
                if( o instanceof ID3v1TagField )
                {
                    i_value = ( (ID3v1TagField) o ).getContent();
                }
                else if( o instanceof AbstractID3v2Frame )
                {
                    i_value = ( (AbstractID3v2Frame) o ).getContent();
                }
                else if( o != null )
                {
                    i_value = o.toString();
                }
            }
            if( i_value == null )
            {
                return null;
            }

            // A version 2.4 language frame can hold several values; each is canonicalised and the
            // results are joined into one string. When none canonicalise, the plain frame content
            // is used instead.
            if( pString.equals( i_id, "TLAN" ) && o instanceof ID3v24Frame && pString.isValid( i_value ) )
            {
                ID3v24Frame i_frame = (ID3v24Frame) o;

                StringBuilder i_buffer = new StringBuilder();
                FrameBodyTLAN i_tlan = (FrameBodyTLAN) i_frame.getBody();
                for( int i = 0; i < i_tlan.getNumberOfValues(); i++ )
                {
                    i_value = pMediaUtil.METADATA_TYPE.LANG.canonicalize( i_tlan.getValueAtIndex( i ) );
                    if( i_value != null )
                    {
                        if( i_buffer.length() > 0 )
                        {
                            i_buffer.append( ')' );
                        }
                        i_buffer.append( i_value );
                    }
                }
                if( i_buffer.length() > 0 )
                {
                    return i_buffer.toString();
                }
            }
            if( pString.equals( i_id, "POPM" ) )
            {
                try
                {
                    // The content needs at least two colons. The text between the first and second
                    // colon is parsed as a base-10 integer on the 0-255 scale the rating is written
                    // on, and turned into stars 0 to 5 in steps of 51. For example "x:25:0" becomes
                    // "1" and "x:225:0" becomes "5". If that text is not a number, the content is
                    // kept as is.
                    if( PATTERN_POPULARIMETER.matcher( i_value ).matches() )
                    {
                        //Ratings:                                   POPM:  Windows Media Player 9 Series:127:0
                        int i_pos = i_value.indexOf( ':' );
                        // The rating text runs from just after the first colon to the second
                        // colon; pIntegerUtil parses that range in base 10.
                        int i_pos2 = i_value.indexOf( ':', i_pos + 1 );
                        int i_popm = pIntegerUtil.parseInt( i_value, i_pos + 1, i_pos2, 10 );
                        // Rounds up to whole stars and caps at 5: a rating of 0 gives (0 + 50) /
                        // 51 = 0, 255 gives 305 / 51 = 5.
                        i_value = pString.toString( Math.min( 5, ( i_popm + 50 ) / 51 ) );
                    }
                }
                catch( NumberFormatException ex )
                {
                    //NOP
                }
            }
            // A track frame whose content is the literal text "null" is treated as having no
            // value.
            if( pString.equals( i_id, "TRCK" ) )
            {
                if( i_value.equals( "null" ) )
                {
                    i_value = null;
                }
            }
            // For these frames the text is taken from the raw bytes of the frame body, since the
            // first byte holds the ID3v2 text encoding that the plain content does not decode.
            if( pString.equals( i_id, new String[]{ "TDRL", "TDES", "TGID", "WFED" } ) && o instanceof AbstractID3v2Frame )
            {
                AbstractID3v2Frame i_frame = (AbstractID3v2Frame) o;
                Iterator<?> i_it2 = i_frame.getBody().iterator();
                while( i_it2.hasNext() )
                {
                    Object i_obj = i_it2.next();
                    if( i_obj instanceof ByteArraySizeTerminated )
                    {
                        // Only the first size-terminated byte array in the body is decoded; the
                        // method returns from inside the loop as soon as one is found.
                        byte[] i_bytes = ( (ByteArraySizeTerminated) i_obj ).writeByteArray();
                        if( i_bytes.length > 0 )
                        {
                            // first byte is the ID3v2 text encoding
                            switch( i_bytes[0] )
                            {
                                case 0:
                                    // Encoding 0 is ISO-8859-1, decoded from byte 1 onward.
                                    return new String( i_bytes, 1, i_bytes.length - 1, pUseEncoding.CHARSET_ISO_8859_1 );
                                case 1:
                                    // Encoding 1 is UTF-16 with a byte-order mark in bytes 1 and
                                    // 2: FE FF selects big-endian and FF FE little-endian, and the
                                    // text starts at byte 3.
                                    if( i_bytes.length > 3 )
                                    {
                                        if( ( i_bytes[1] & 0xFF ) == 0xfe && ( i_bytes[2] & 0xFF ) == 0xFF )
                                        {
                                            return new String( i_bytes, 3, i_bytes.length - 3, pUseEncoding.CHARSET_UTF_16BE );
                                        }
                                        if( ( i_bytes[1] & 0xFF ) == 0xff && ( i_bytes[2] & 0xFF ) == 0xFE )
                                        {
                                            return new String( i_bytes, 3, i_bytes.length - 3, pUseEncoding.CHARSET_UTF_16LE );
                                        }
                                    }
                                    // A UTF-16 value without a recognised mark, or with 3 bytes or
                                    // fewer, falls through to the UTF-8 decode of the whole array
                                    // below.
                                    break;
                                case 2:
                                    return new String( i_bytes, 1, i_bytes.length - 1, pUseEncoding.CHARSET_UTF_16BE );
                                case 3:
                                    return new String( i_bytes, 1, i_bytes.length - 1, pUseEncoding.CHARSET_UTF_8 );
                            }
                        }
                        // Reached for an empty array, an unknown encoding byte, or an unmarked
                        // UTF-16 value; the whole array, encoding byte included, is decoded as
                        // UTF-8.
                        return new String( i_bytes, pUseEncoding.CHARSET_UTF_8 );
                    }
                }
            }
            // The compilation flag is normalised to "true" or "false"; text that does not convert
            // gives "false".
            if( pString.equals( i_id, "TCMP" ) )
            {
                i_value = Boolean.toString( pBooleanUtil.convertXMLvalue( i_value, false ) );
            }
            // Blank results become null and others are trimmed, so callers never see surrounding
            // whitespace.
            return pString.isValid( i_value ) ? i_value.trim() : null;
        }

        /**
         * Looks up a key in a fixed order: tag value first, then audio header values, then the
         * podcast type, then the parent class. A tag value found for a key stops the search.
         */
        @Override
        public String
            getString( CharSequence p_key )
        {
            String i_value = getTag( p_key );
            if( pString.isValid( i_value ) )
            {
                if( p_key.equals( "metadata.genre" ) )
                {
                    try
                    {
                        // A genre stored only as a number in parentheses is replaced by the
                        // library's genre name for that number; a number that cannot be parsed
                        // leaves the value as it was.
                        if( i_value.charAt( 0 ) == '(' && i_value.charAt( i_value.length() - 1 ) == ')' )
                        {
                            i_value = GenreTypes.getInstanceOf().getValueForId( pIntegerUtil.parseInt( i_value, 1, i_value.length() - 1, 10 ) );
                        }
                        // A numbered genre followed by text, such as "(12)Some Genre", keeps only
                        // the text after the closing parenthesis.
                        if( i_value != null && PATTERN_GENRE.matcher( i_value ).matches() )
                        {
                            i_value = i_value.substring( i_value.indexOf( ')' ) + 1 );
                        }
                    }
                    catch( NumberFormatException ex )
                    {
                        // No genre index
                    }
                }
                return i_value;
            }

            // Header values get their unit added: a bitrate of 128 is returned as "128 kbps", a
            // sample rate of 44100 as "44100 Hz".
            if( m_audio != null )
            {
                if( p_key.equals( "metadata.bitrate" ) )
                {
                    return m_audio.getBitRate() + " kbps";
                }
                if( p_key.equals( "metadata.channels" ) )
                {
                    return m_audio.getChannels();
                }
                if( p_key.equals( "metadata.encodingType" ) )
                {
                    return m_audio.getEncodingType();
                }
                if( p_key.equals( "metadata.format" ) )
                {
                    return m_audio.getFormat();
                }
                if( p_key.equals( "metadata.sampleRate" ) )
                {
                    return m_audio.getSampleRate() + " Hz";
                }
            }

            // A tag with a PCST frame marks the file as a podcast; without one, the type comes
            // from the parent class.
            if( p_key.equals( "metadata.type" ) && m_tag != null && m_tag.getFirstField( "PCST" ) != null )
            {
                return "Podcast";
            }
            return super.getString( p_key );
        }

        /**
         * Builds a multi-line text dump of every frame in an ID3v2.4 or ID3v2.3 tag: frame id,
         * matching field key and frame constant name when found, content, body class and each body
         * object. Returns null for any other tag type, including null.
         */
        public String
            toString( Tag p_obj )
        {
            if( p_obj instanceof ID3v24Tag )
            {
                ID3v24Tag v2tag = (ID3v24Tag) p_obj;
                StringBuilder i_result = new StringBuilder();
                if( v2tag != null )
                {
                    i_result.append( "v2tag:" );
                    Iterator<TagField> i_iterator = v2tag.getFields();
                    while( i_iterator.hasNext() )
                    {
                        TagField i_field = i_iterator.next();
                        FieldKey i_key = null;
                        try
                        {
                            // Frame ids that are not field key names make valueOf throw; the
                            // exception is ignored and the key part is left out.
                            i_key = FieldKey.valueOf( i_field.getId() );
                        }
                        catch( Exception ex )
                        {
                        }

                        Field i_tmember = null;
                        try
                        {
                            // Finds the ID3v24Frames constant whose value equals the frame id by
                            // reflection; fields that cannot be read this way end the search
                            // through the ignored exception.
                            for( Field i_member: ID3v24Frames.class.getDeclaredFields() )
                            {
                                Object i_value = i_member.get( null );
                                if( i_value.toString().equals( i_field.getId() ) )
                                {
                                    i_tmember = i_member;
                                    break;
                                }
                            }
                        }
                        catch( Exception ex )
                        {
                        }

                        i_result.append( '\t' );
                        i_result.append( i_field.getId() );
                        if( i_key != null )
                        {
                            i_result.append( " (FieldKey: " );
                            i_result.append( i_key );
                            i_result.append( ')' );
                        }
                        if( i_tmember != null )
                        {
                            i_result.append( " (Frame: ID3v24Frames." );
                            i_result.append( i_tmember.getName() );
                            i_result.append( ')' );
                        }
                        i_result.append( ": " );
                        i_result.append( i_field.toString() );
                        i_result.append( " (" );
                        i_result.append( i_field.getClass().getName() );
                        i_result.append( ")\n" );

                        // Picture frames are listed with their header line only; their binary body
                        // is not dumped.
                        if( i_field.getId().equals( ID3v24Frames.FRAME_ID_ATTACHED_PICTURE ) )
                        {
                            continue;
                        }

                        // The cast assumes every remaining field of a version 2.4 tag is a version
                        // 2.4 frame.
                        ID3v24Frame i_frame = (ID3v24Frame) i_field;
                        i_result.append( "\t\tcontent: " );
                        i_result.append( i_frame.getContent() );
                        i_result.append( '\n' );

                        i_result.append( "\t\tbody: " );
                        i_result.append( i_frame.getBody().getClass().getName() );
                        i_result.append( '\n' );

                        Iterator<?> i_it2 = i_frame.getBody().iterator();
                        while( i_it2.hasNext() )
                        {
                            Object i_obj = i_it2.next();
                            if( i_obj instanceof AbstractDataType )
                            {
                                i_result.append( "\t\tobj(" );
                                i_result.append( ( (AbstractDataType) i_obj ).getIdentifier() );
                                i_result.append( "): " );
                                i_result.append( i_obj );
                                i_result.append( " (" );
                                i_result.append( i_obj.getClass().getName() );
                                i_result.append( ")\n" );
                            }
                            else
                            {
                                i_result.append( "\t\tobj: " );
                                i_result.append( i_obj );
                                i_result.append( " (" );
                                i_result.append( i_obj.getClass().getName() );
                                i_result.append( ")\n" );
                            }
                            if( i_obj instanceof ByteArraySizeTerminated )
                            {
                                i_result.append( "\t\t   : " );
                                i_result.append( new String( ( (ByteArraySizeTerminated) i_obj ).writeByteArray(), pUseEncoding.CHARSET_UTF_8 ) );
                                i_result.append( '\n' );
                            }

                        }
                    }
                }
                return i_result.toString();
            }
            if( p_obj instanceof ID3v23Tag )
            {
                ID3v23Tag v2tag = (ID3v23Tag) p_obj;
                StringBuilder i_result = new StringBuilder();
                if( v2tag != null )
                {
                    i_result.append( "v23tag:" );
                    Iterator<TagField> i_iterator = v2tag.getFields();
                    while( i_iterator.hasNext() )
                    {
                        TagField i_field = i_iterator.next();
                        FieldKey i_key = null;
                        try
                        {
                            i_key = FieldKey.valueOf( i_field.getId() );
                        }
                        catch( Exception ex )
                        {
                        }

                        Field i_tmember = null;
                        try
                        {
                            for( Field i_member: ID3v24Frames.class.getDeclaredFields() )
                            {
                                Object i_value = i_member.get( null );
                                if( i_value.toString().equals( i_field.getId() ) )
                                {
                                    i_tmember = i_member;
                                    break;
                                }
                            }
                        }
                        catch( Exception ex )
                        {
                        }

                        i_result.append( '\t' );
                        i_result.append( i_field.getId() );
                        if( i_key != null )
                        {
                            i_result.append( " (FieldKey: " );
                            i_result.append( i_key );
                            i_result.append( ')' );
                        }
                        if( i_tmember != null )
                        {
                            i_result.append( " (Frame: ID3v24Frames." );
                            i_result.append( i_tmember.getName() );
                            i_result.append( ')' );
                        }
                        i_result.append( ": " );
                        i_result.append( i_field.toString() );
                        i_result.append( " (" );
                        i_result.append( i_field.getClass().getName() );
                        i_result.append( ")\n" );

                        // Here content and body class are written before the picture check, so
                        // picture frames still show them and only their body objects are skipped.
                        ID3v23Frame i_frame = (ID3v23Frame) i_field;
                        i_result.append( "\t\tcontent: " );
                        i_result.append( i_frame.getContent() );
                        i_result.append( '\n' );

                        i_result.append( "\t\tbody: " );
                        i_result.append( i_frame.getBody().getClass().getName() );
                        i_result.append( '\n' );

                        if( i_field.getId().equals( ID3v24Frames.FRAME_ID_ATTACHED_PICTURE ) )
                        {
                            continue;
                        }

                        Iterator<?> i_it2 = i_frame.getBody().iterator();
                        while( i_it2.hasNext() )
                        {
                            Object i_obj = i_it2.next();
                            if( i_obj instanceof AbstractDataType )
                            {
                                i_result.append( "\t\tobj(" );
                                i_result.append( ( (AbstractDataType) i_obj ).getIdentifier() );
                                i_result.append( "): " );
                                i_result.append( i_obj );
                                i_result.append( " (" );
                                i_result.append( i_obj.getClass().getName() );
                                i_result.append( ")\n" );
                            }
                            else
                            {
                                i_result.append( "\t\tobj: " );
                                i_result.append( i_obj );
                                i_result.append( " (" );
                                i_result.append( i_obj.getClass().getName() );
                                i_result.append( ")\n" );
                            }
                            if( i_obj instanceof ByteArraySizeTerminated )
                            {
                                i_result.append( "\t\t   : " );
                                i_result.append( new String( ( (ByteArraySizeTerminated) i_obj ).writeByteArray(), pUseEncoding.CHARSET_UTF_8 ) );
                                i_result.append( '\n' );
                            }

                        }
                    }
                }
                return i_result.toString();
            }
            // Tags that are neither version 2.4 nor version 2.3, including ID3v1 tags and null,
            // have no dump.
            return null;
        }

        /**
         * Appends the tag dump and every mapped key with a non-blank value to the parent's text,
         * one "key: value" line each.
         */
        @Override
        public String
            toString()
        {
            // The tag dump is built once and kept, since the tag itself is not changed after
            // construction.
            if( m_tag_string == null )
            {
                m_tag_string = toString( m_tag );
            }
            StringBuilder i_result = new StringBuilder( super.toString() );
            i_result.append( "tag: " );
            i_result.append( m_tag_string );
            i_result.append( '\n' );

            // Values go through getString, so genre and rating appear in their converted form
            // rather than as raw frame content.
            for( String i_key: m_map_util_to_tag.keySet() )
            {
                String i_value = getString( i_key );
                if( pString.isValid( i_value ) )
                {
                    i_result.append( i_key );
                    i_result.append( ": " );
                    i_result.append( i_value );
                    i_result.append( '\n' );
                }
            }
            return i_result.toString();
        }
    }
}
