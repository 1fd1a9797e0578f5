package tv.selridor.fwrk.img;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.fwrk.document.file.pImageFileDocumentType;
import tv.selridor.fwrk.img.util.pImageInfo;
import tv.selridor.fwrk.plugin.pBasePlugin;
import tv.selridor.fwrk.util.pFileUtil;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.util.pObjectProviders;

public class pImageUtil extends pBasePlugin
{
    /**
     * Lower-case extensions with the leading dot.
     */
    public static final String[] EXTENSIONS =
    {
        ".thm",
        ".bmp",
        ".jpg", ".jpe", ".jpeg", ".jfif", ".jif", ".jp2",
        ".png",
        ".gif"
    };
    
    /**
     * Images that are not BufferedImage are tracked by their toString() value.
     */
    private final static ArrayList<String> m_buffered = new ArrayList<String>( 1 );
    
    ////////////
    // Image Info
    private final static pFileUtil.pExtendedCache_File<pImageInfo> m_cache_data = new pFileUtil.pExtendedCache_File<pImageInfo>(
        "Object", "0", "Image Info", pImageFileDocumentType.DEFAULT) {
        // A file whose info has no MIME type yields null rather than an info object.
        @Override
        public pImageInfo parseData( File p_file, boolean p_parse_siblings )
        {
            pImageInfo i_info = new pImageInfo( p_file );
            return i_info.getMimeType() != null ? i_info : null;
        }
    };

    static
    {
        // The shared info cache is capped at 1024 entries.
        m_cache_data.getCache().setMaxSize( 1024 );
    }
    
    ////////////
    // Dims
    //
    
    
    private pImageUtil()
    {
        super();
        
        // "metadata.dimension" is served both for objects that carry their own dimension and for
        // files. "metadata.image.dimension" is served only for files.
        addResource( new pObjectProviders.pDefaultObjectProvider<pDimensionUtil.pHasDimension>(
                            "metadata.dimension", pDimensionUtil.pHasDimension.class)
        {
            @Override
            public Object toObject( pObjectProviders.pMainObjectProvider<Object> p_parent,
                    pDimensionUtil.pHasDimension p_object )
            {
                return p_object.getDimension();
            }
        });

        addResource( new pObjectProviders.pDefaultObjectProvider<File>(
                        "metadata.dimension", File.class)
        {
            @Override
            public Object toObject( pObjectProviders.pMainObjectProvider<Object> p_parent,
                    File p_object )
            {
                return pImageUtil.getImageDimension( p_object );
            }
        });

        addResource( new pObjectProviders.pDefaultObjectProvider<File>(
                        "metadata.image.dimension", File.class)
        {
            @Override
            public Object toObject( pObjectProviders.pMainObjectProvider<Object> p_parent,
                    File p_object )
            {
                return pImageUtil.getImageDimension( p_object );
            }
        });

    }


    /**
     * Goes through the shared cache; null when the file has no recognised MIME type.
     */
    public static pImageInfo getImageInfo( File p_file )
    {
        return m_cache_data.getData( p_file );
    }

    /**
     * Null when no image info is available for the file.
     */
    public static Dimension getImageDimension( File p_file )
    {
        pImageInfo i_info = getImageInfo( p_file );
        if( i_info != null )
        {
            return i_info.getDimension();
        }
        return null;
    }
    
    ////////////
    // Utilities
    
    public static void setBuffered( Image p_image )
    {
        // Identity is the toString() value, so images with equal strings count as one, and it is
        // never added twice.
        synchronized( m_buffered )
        {
            if(! m_buffered.contains( p_image.toString() ) )
            {
                m_buffered.add( p_image.toString() );
            }
        }
    }

    public static boolean isBuffered( Image p_image )
    {
        // A BufferedImage always counts as buffered without a lookup.
        if( p_image instanceof BufferedImage )
        {
            return true;
        }
        
        synchronized( m_buffered )
        {
            return m_buffered.contains( p_image.toString() );
        }
    }

    /**
     * Get a scaled instance of the specified file that fits
     * the specified width and height.  This will not scale
     * the image to be bigger than it already is.
     */
    public static Image getScaledInstance( File p_file, int p_width, int p_height )
            throws IOException
    {
        Image i_img = ImageIO.read( p_file );
        if( i_img == null )
        {
            throw new IOException( "No image reader for file: " + p_file );
        }
        return getScaledInstance( i_img, 1.0, p_width, p_height, Image.SCALE_SMOOTH );
    }

    /**
     * Get a scaled instance of the specified file that fits
     * the specified width and height.  This will not scale
     * the image to be bigger than it already is.
     */
    public static Image getScaledInstance( URL p_url, int p_width, int p_height )
            throws IOException
    {
        Image i_img = ImageIO.read( p_url );
        if( i_img == null )
        {
            throw new IOException( "No image reader for URL: " + p_url );
        }
        return getScaledInstance( i_img, 1.0, p_width, p_height, Image.SCALE_SMOOTH );
    }

    /**
     * Get a scaled instance of the specified file that fits
     * the specified width and height.  This will not scale
     * the image to be bigger than it already is.
     */
    public static Image getScaledInstance( Image m_img, int p_width, int p_height )
    {
        return getScaledInstance( m_img, 1.0, p_width, p_height, Image.SCALE_FAST );
    }

    /**
     * Get a scaled instance of the specified file that fits
     * the specified width and height.  This will not scale
     * the image to be bigger than it already is.
     */
    public static Image getScaledInstance( Image m_img, double m_zoom, int p_width, int p_height,
                                           int hints )
    {
        Image i_result = getScaledInstanceImpl( m_img, m_zoom, p_width, p_height, hints );
        // The scaled copy inherits the buffered mark of its source.
        if( isBuffered( m_img ) )
        {
            setBuffered( i_result );
        }
        return i_result;
    }
    
    /**
     * Get a scaled instance of the specified file that fits
     * the specified width and height.  This will not scale
     * the image to be bigger than it already is.
     */
    private static Image getScaledInstanceImpl( Image m_img, double m_zoom, int p_width, int p_height,
                                            int hints )
    {
        int w = p_width;
        int h = p_height;
        // At zoom 1.0 the natural size is used as is; otherwise it is truncated, e.g. zoom 0.5 on
        // 801 px gives 400.
        int wi = (m_zoom == 1.0)?m_img.getWidth( null ):(int)(m_zoom * m_img.getWidth( null ));
        int hi = (m_zoom == 1.0)?m_img.getHeight( null ):(int)(m_zoom * m_img.getHeight( null ));

        // If both dimensions are smaller, then just scale to both height and width.
        if( ( wi <= w ) && ( hi <= h ) )
        {
            return m_img.getScaledInstance( wi, hi, hints );
        }
        
        // If width is smaller just scale the height
        if( wi <= w )
        {
            // -1 keeps the aspect ratio, e.g. 150x300 in 200x100 becomes 50x100.
            return m_img.getScaledInstance( -1, h, hints );
        }
        
        if( hi <= h )
        {
            return m_img.getScaledInstance( w, -1, hints );
        }

        // With a zoom other than 1.0 that overflows both bounds, the zoomed size is returned
        // without fitting it to the box.
        if( m_zoom != 1.0 )
        {
            return m_img.getScaledInstance( wi, hi, hints );
        }
        //////////////// IMAGE size is bigger than image area
        // First, check which is bigger and if the resize of it will
        // fit in the area of the destination
        if( wi < hi )
        {
            double i_ratio = (double) h / hi;
            int i_nw = (int)( wi * i_ratio);
            if( i_nw > w )
            {
                // new width does not fit so scale to width
                return m_img.getScaledInstance( w, -1, hints );
            }
            return m_img.getScaledInstance( -1, h, hints );
        }
        // Landscape or square example: 400x300 in a 200x200 box gives a ratio of 0.5 and a new
        // height of 150, which fits, so the image is scaled to width 200.
        double i_ratio = (double) w / wi;
        int i_nh = (int)( hi * i_ratio );
        if( i_nh > h )
        {
            // new height does not fit so scale to height
            return m_img.getScaledInstance( -1, h, hints );
        }
        return m_img.getScaledInstance( w, -1, hints );
    }

    /**
     * Get a scaled instance of the specified file that fits
     * the specified height.  This will not scale
     * the image to be bigger than it already is.
     */
    public static Image getScaledInstanceForHeight( Image m_img, int p_height, int hints )
    {
        // Never enlarges; an image no taller than p_height keeps its natural size.
        int h = p_height;
        
        int wi = m_img.getWidth( null );
        int hi = m_img.getHeight( null );

        // If height is smaller...
        if( hi <= h )
        {
            return m_img.getScaledInstance( wi, hi, hints );
        }
        
        // We just want to scale to height
        return m_img.getScaledInstance( -1, h, hints );
        
    }

    public static boolean isImageFile(File p_file)
    {
        // Only the first character is checked, and any readable non-empty file not starting with
        // '<' counts. An empty or unreadable file gives false.
        boolean i_result = false;
        FileReader i_reader = null;
        try
        {
            i_reader = new FileReader(p_file);
            char[] i_data = new char[1];
            if(i_data.length == i_reader.read(i_data, 0, i_data.length))
            {
                // files starting with '<' are markup, not images
                i_result = i_data[0] != '<';
            }
        }
        catch( IOException ex )
        {
            
        }
        finally
        {
            pCloseableUtil.close( i_reader, p_file );
        }
        
        
        return i_result;
    }
    
    /**
     * Renders image.
     * @param i_img source image
     * @return RGB <code>BufferedImage</code> copy of the image, or <code>null</code> if the source is <code>null</code>
     */
    public static BufferedImage renderImage(Image i_img)
    {
        if( i_img == null )
        {
            return null;
        }
        // Create a buffered image from the image.
        BufferedImage i_result = new BufferedImage( i_img.getWidth(null), i_img.getHeight(null),
                                                    BufferedImage.TYPE_INT_RGB );
        Graphics gc = i_result.getGraphics();
        gc.drawImage( i_img, 0, 0, i_img.getWidth(null), i_img.getHeight(null), null );
        gc.dispose();
        
        return i_result;
    }

    /**
     * Renders image.
     * @param i_img source image
     * @return RGB <code>BufferedImage</code> copy of the image, or <code>null</code> if the source is <code>null</code>
     */
    public static BufferedImage renderImage(BufferedImage i_img)
    {
        if( i_img == null )
        {
            return null;
        }
        // Create a buffered image from the image.
        BufferedImage i_result = new BufferedImage( i_img.getWidth(), i_img.getHeight(),
                                                    BufferedImage.TYPE_INT_RGB );
        Graphics gc = i_result.getGraphics();
        gc.drawImage( i_img, 0, 0, i_img.getWidth(), i_img.getHeight(), null );
        gc.dispose();
        
        return i_result;
    }

    /**
     * Returns the source size, not the scaled size. The output is always JPEG whatever the target
     * name. At 50% an 800x600 source gets a 400x300 box, and above 100% the size stays unchanged
     * because scaling never enlarges.
     */
    public static Dimension scaleImage(File p_source, File p_target, double p_percent)
            throws IOException
    {
        BufferedImage i_img = ImageIO.read( p_source );
        if( i_img == null )
        {
            throw new IOException( "No image reader for file: " + p_source );
        }
        
        int wi = i_img.getWidth(null);
        int hi = i_img.getHeight(null);
        
        Image i_simg = pImageUtil.getScaledInstance( i_img, 1.0, 
                        (int)( wi*p_percent/100.0 ),
                        (int)( hi*p_percent/100.0 ),
                        Image.SCALE_SMOOTH );
        // The scaled Image is rendered to a BufferedImage so that the RenderedImage cast below
        // holds.
        i_simg = renderImage(i_simg);
        ImageIO.write( (RenderedImage)i_simg, "jpg", p_target );
        
        return new Dimension(wi, hi);
    }

/** 
 * Returns a copy of the image rotated by the given number of degrees.
 */
public static BufferedImage rotate( BufferedImage image, int p_degrees) 
{ 
     
    AffineTransform xform = new AffineTransform(); 
    // For non-square images the rotation pivots on the centre of a square whose side is the longer
    // edge. Only the angles listed in the switch add the edge-difference offset.
    if (image.getWidth()>image.getHeight()){ 
        xform.setToTranslation(  0.5 * image.getWidth(), 
                0.5 * image.getWidth() );
        
        xform.rotate(Math.toRadians( p_degrees ) );
        int diff = image.getWidth()-image.getHeight();
        switch (p_degrees){
            case 90:
                xform.translate( - 0.5 * image.getWidth(),
                        - 0.5 * image.getWidth()+diff );
                break;
            case 180:
                xform.translate( - 0.5 * image.getWidth(),
                       - 0.5 * image.getWidth()+diff);
                break;
            default:
                xform.translate( - 0.5 * image.getWidth(),
                        - 0.5 * image.getWidth());
                break;
        }
              
    }else if (image.getHeight()>image.getWidth()){ 
        xform.setToTranslation(  0.5 * image.getHeight(), 
              0.5 * image.getHeight());
        xform.rotate(Math.toRadians( p_degrees ) );
        int diff = image.getHeight()-image.getWidth();
        switch (p_degrees){
            case 180:
                xform.translate( - 0.5 * image.getHeight()+diff,
                        - 0.5 * image.getHeight() );
                break;
            case 270:
                xform.translate( - 0.5 * image.getHeight()+diff,
                         - 0.5 * image.getHeight()  );
                break;
            default:
                xform.translate(  - 0.5 * image.getHeight(),
                         - 0.5 * image.getHeight());
        }
    }else {
         xform.setToTranslation(  0.5 * image.getWidth(), 
              0.5 * image.getHeight());
        xform.rotate(Math.toRadians( p_degrees ) );
        xform.translate(  - 0.5 * image.getHeight(),
                - 0.5 * image.getWidth() );
    }
 
    // With a null destination, filter creates the output image itself; bilinear interpolation is
    // used.
    AffineTransformOp op = new AffineTransformOp(xform, AffineTransformOp.TYPE_BILINEAR); 
    return op.filter(image, null); 
} 
 
    /**
     * Test whether the supplied bytes are those of a supported image format
     * (JPEG, PNG, GIF, WEBP or BMP).
     * <p>
     * 
     * @param data
     *            test data
     * @return <tt>true</tt> if verified, <tt>false</tt> if not
     */
    public static boolean isValidImage( byte[] data )
    {
        // Header checks only; data passing any one format check is accepted.
        if( !pJPEGUtil.isValid( data )
         && !pPNGUtil.isValid( data )
         && !pGIFUtil.isValid( data )
         && !pWEBPUtil.isValid( data )
         && !pBMPUtil.isValid( data ) )
        {
            return false;
        }
        return true;
    }


    private static pImageUtil DEFAULT;

    /**
     * Created lazily under the class lock, so only one instance is built; the constructor is
     * private.
     */
    public static synchronized pImageUtil getDefaultInstance()
    {
        if( DEFAULT == null )
        {
            DEFAULT = new pImageUtil();
        }
        
        return DEFAULT;
    }
}
