package tv.selridor.fwrk.img.util;

import java.io.File;
import java.io.InputStream;

import tv.selridor.fwrk.img.pDataImageSource;
import tv.selridor.fwrk.img.pFileImageSource;
import tv.selridor.fwrk.img.pImageSource;
import tv.selridor.fwrk.net.pDataURL;
import tv.selridor.ptools.data.pByteArrayDataSource;
import tv.selridor.ptools.data.pDataSource;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.io.util.pInputStreamUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFileUtil;

/**
 * Turns the values an artwork can be given as into an image source.
 */
public class pImageSourceUtil
{
    public static final String TRACE_PREFIX = "ImageSource";

    private static pImageSourceUtil DEFAULT;

    private pImageSourceUtil()
    {
        super();
    }

    /**
     * A pImageSource is returned as is; image bytes (byte[], pDataSource, a base64 data: URL) and
     * files (File, URI, URL, pFileConverter, a path string) are wrapped. Null, a file
     * that does not exist, or data that cannot be read give p_default.
     */
    public pImageSource convert( Object p_object, pImageSource p_default )
    {
        if( p_object == null )
        {
            return p_default;
        }
        if( p_object instanceof pImageSource )
        {
            return (pImageSource) p_object;
        }
        if( p_object instanceof byte[] )
        {
            return new pDataImageSource( new pByteArrayDataSource( (byte[]) p_object ) );
        }
        if( p_object instanceof pDataSource )
        {
            return new pDataImageSource( (pDataSource) p_object );
        }
        if( p_object instanceof CharSequence && p_object.toString().startsWith( "data:" ) )
        {
            InputStream i_is = pDataURL.getInputStream( p_object.toString() );
            if( i_is == null )
            {
                return p_default;
            }
            try
            {
                return new pDataImageSource( new pByteArrayDataSource( pInputStreamUtil.readBytes( i_is ) ) );
            }
            catch( Exception ex )
            {
                if( pStaticTraceImpl.isErrorEnabled() )
                {
                    pStaticTraceImpl.error( TRACE_PREFIX, "Failed to read image data URL", ex );
                }
                return p_default;
            }
            finally
            {
                pCloseableUtil.close( i_is, (File) null );
            }
        }
        File i_file = pFileUtil.convert( p_object, null );
        if( i_file != null && i_file.isFile() )
        {
            return new pFileImageSource( i_file );
        }
        return p_default;
    }

    /**
     * Created lazily under the class lock, so only one instance is built.
     */
    public static synchronized pImageSourceUtil getDefaultInstance()
    {
        if( DEFAULT == null )
        {
            DEFAULT = new pImageSourceUtil();
        }
        return DEFAULT;
    }
}
