/*
 * Wraps a pDataSource and decodes its bytes into a BufferedImage on the first getImage call, then
 * returns that cached image on later calls.
 */
package tv.selridor.fwrk.img;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import tv.selridor.ptools.data.pDataSource;
import tv.selridor.ptools.io.pSingleThreadByteArrayInputStream;

public class pDataImageSource
        implements pImageSource
{
    private final pDataSource m_data_source;
    
    private BufferedImage m_data_img;
    
    /**
     * Set before decoding, so a failed decode is never retried: later calls return null, whether
     * the read threw or no reader accepted the data.
     */
    private boolean m_flag_img_done = false;
    
    public pDataImageSource( pDataSource p_source )
    {
        super();
        m_data_source = p_source;
    }

    /**
     * Delegates on each call; no bytes are cached here.
     */
    public byte[] getBinaryData() throws IOException
    {
        return m_data_source.getBinaryData();
    }
    
    /**
     * Synchronized so concurrent first calls decode only once.
     */
    public synchronized BufferedImage getImage() throws Exception
    {
        if(! m_flag_img_done )
        {
            m_flag_img_done = true;
            InputStream bais = new pSingleThreadByteArrayInputStream( getBinaryData() );
            // read closes the image input stream it makes, whether or not a reader takes the data.
            m_data_img = ImageIO.read( bais ); 
        }
        return m_data_img;
    }
}
