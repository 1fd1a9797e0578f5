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
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFileUtil;

public class pJPEGUtil
{
    public static final String TRACE_PREFIX = "JPEG";
    
    private pJPEGUtil() {super();}

    /**
     * Writes a jpeg to the file represented by the {@code output} File.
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
            // Flushed and closed even when writing throws.
            stream.flush();
            stream.close();
        }
        return result;
    }

    /**
     * Writes a jpeg to the given output.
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
        Iterator<ImageWriter> iter = ImageIO.getImageWriters(type, "jpg");
        ImageWriter writer =  (iter.hasNext()) ? iter.next() : null;
		if (writer == null)
        {
            return false;
        }
        writer.setOutput( output );
        try
        {
        	// Fixed quality of 0.8 with optimized Huffman tables; the null locale selects the
        	// default.
        	JPEGImageWriteParam i_param = new JPEGImageWriteParam(null); 
        	i_param.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
    		i_param.setCompressionQuality(0.8f);
    		i_param.setOptimizeHuffmanTables(true);    		
            writer.write( null, new IIOImage( image, null, null ), i_param );
        } finally
        {
            // The writer is released even when writing fails.
            writer.dispose();
        }
 
        return true;
    }

    public static boolean isJPEGFile( File p_src )
    { 
        // Needs a start marker and an end marker of two bytes each, so four bytes or fewer is
        // rejected.
        if( p_src.length() <= 4 )
        {
            return false;
        }
        
        boolean i_result = false;
        FileInputStream i_fis = null;
        try
        {
            i_fis = new FileInputStream( p_src );
            byte[] i_letter = new byte[2];
            if( 2 == i_fis.read( i_letter, 0, 2) )
            {
                // The first byte must be 0xFF; the second must be 0xD8.
                if( ((i_letter[0] & (byte)0xFF) == (byte)0xFF)
                 && (i_letter[1] == (byte)0xD8)  )
                {
                    // Two bytes are already read, so skipping length-4 lands on the last two
                    // bytes, e.g. a 100-byte file is read at offsets 98 and 99.
                    long i_skip = p_src.length() - 4;
                    i_fis.skip( i_skip );
                    if( 2 == i_fis.read( i_letter, 0, 2) )
                    {
                        if( ((i_letter[0] & (byte)0xFF) == (byte)0xFF)
                         && (i_letter[1] == (byte)0xD9)  )
                        {
                            i_result = true;
                        }
                    }
                }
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

    public static boolean isValid( byte[] data )
    {
        try
        {
            // JPEG start-of-image marker
            if( (data[0] & 0xff) != 0xff || (data[1] & 0xff) != 0xD8 )
            {
                return false;
            }
            return true;
        }
        catch( Exception ex ) /* Catches nullpointers, too. */
        {
            return false;
        }
    }
}
