package tv.selridor.fwrk.img;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFileUtil;

public class pPNGUtil
{
    /**
     * The eight-byte signature every PNG file starts with.
     */
    private static final int[] PNG_SIGNATURE = new int[] {0x89, 0x50, 0x4e, 0x47, 0x0d,
            0x0a, 0x1a, 0x0a};
    
    public static final String TRACE_PREFIX = "PNG";
    
    private pPNGUtil() {super();}

    /**
     * Writes a png to the file represented by the {@code output} File.
     * 
     * @param p_img
     *            {@code RenderedImage} to be written
     * @param output
     *            a {@code File} to be written to
     * @return {@code false} if no appropriate writer is found
     * @throws IllegalArgumentException
     *             if {@code p_img} is {@code null}
     * @throws IllegalArgumentException
     *             if {@code output} is {@code null}
     * @throws IOException
     *             if an error occurs during writing
     */
    public static boolean write( RenderedImage p_img, File output ) throws IOException
    {
        // A null image is rejected only later, after the old file has been deleted and the stream
        // opened.
        if( output == null )
        {
            throw new IllegalArgumentException( "output cannot be null" );
        }
        ImageOutputStream stream = null;
        try
        {
            // Any existing file is removed first; a failed delete is only logged and writing
            // continues.
            pFileUtil.delete( output, false, true );
        }
        catch( Throwable ex )
        {
            if( pStaticTraceImpl.isErrorEnabled() )
            {
                pStaticTraceImpl.error( TRACE_PREFIX, "Failed to delete PNG output file: ", 
                                    output.getAbsolutePath(), ex );
            }
        }
        try
        {
            stream = ImageIO.createImageOutputStream(output);
        }
        catch (IOException e)
        {
            // Reported as an IIOException with the original cause attached.
            throw new IIOException("Can't create output stream", e);
        }
        boolean result;
        try
        {
            result = write(p_img, stream);
        } finally
        {
            // Closed even when writing throws.
            stream.close();
        }
        return result;
    }

    /**
     * Writes a png to the given output.
     * 
     * @param image
     *            {@code RenderedImage} to be written
     * @param output
     *            an {@code ImageOutputStream}
     * @return {@code false} if no appropriate writer is found
     * @throws IllegalArgumentException
     *             if {@code image} is {@code null}
     * @throws IllegalArgumentException
     *             if {@code output} is {@code null}
     * @throws IOException
     *             if an error occurs during writing
     */
    public static boolean write( RenderedImage image, Object output ) throws IOException
    {
        if( image == null )
        {
            throw new IllegalArgumentException( "image cannot be null" );
        }
        if( output == null )
        {
            throw new IllegalArgumentException( "output cannot be null" );
        }
        ImageTypeSpecifier type = ImageTypeSpecifier
                .createFromRenderedImage( image );
        // The first writer supporting the image type is used. With none, false is returned and
        // nothing is written, though the file overload has already deleted the old file.
        Iterator<ImageWriter> iter = ImageIO.getImageWriters(type, "png");
        ImageWriter writer =  (iter.hasNext()) ? iter.next() : null;
		if (writer == null)
        {
            return false;
        }
        writer.setOutput( output );
        try
        {
            // A null param uses the writer's default settings.
            writer.write( null, new IIOImage( image, null, null ), null );
        } finally
        {
            // The writer is released even when writing fails.
            writer.dispose();
        }
 
        return true;
    }
    
    public static boolean isPNGFile( File p_src )
    { 
        // The file must be longer than the eight-byte signature.
        if( p_src.length() <= PNG_SIGNATURE.length )
        {
            return false;
        }
        
        boolean i_result = false;
        FileInputStream i_fis = null;
        try
        {
            i_fis = new FileInputStream( p_src );
            byte[] i_letter = new byte[PNG_SIGNATURE.length];
            // A short read leaves the result false.
            if( i_letter.length == i_fis.read(i_letter, 0, i_letter.length ) )
            {
                i_result = isValid(i_letter);
            }
        }
        catch( IOException ex )
        {
            
        }
        finally
        {
            pCloseableUtil.close( i_fis, p_src );
        }
        return i_result;
    }

    /**
     * Compares only as many bytes as both arrays hold, so an empty array gives true and a
     * three-byte array checks three bytes.
     */
    public static boolean isValid( byte[] data )
    {
        // only the signature bytes are compared; longer data is allowed
        for( int i = 0 ; i < data.length && i < PNG_SIGNATURE.length ; i++ )
        {
            // A byte passes when it equals the signature byte. Both sides are
            // sign-extended bytes, so 0x89 compares as -119 on each side.
            if( data[i] != 
                (byte)PNG_SIGNATURE[i] )
            {
                return false;
            }
        }
        return true;
    }
}
