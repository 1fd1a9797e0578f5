package tv.selridor.fwrk.img.util;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Reads the size and MIME type of an image file from its header, without decoding the image.
 * Knows JPEG, PNG, GIF, BMP, TIFF, WebP, ICO and PSD. For any other content, or a file that cannot
 * be read, the MIME type is null and the size is 0x0.
 */
public class pImageInfo
{
    public static final String TRACE_PREFIX = "ImageInfo";

    private int m_width;
    private int m_height;
    private String m_mime_type;

    public pImageInfo( File p_file )
    {
        super();
        RandomAccessFile i_raf = null;
        try
        {
            i_raf = new RandomAccessFile( p_file, "r" );
            parse( i_raf );
        }
        catch( IOException ex )
        {
            // header cut short or unreadable file: the type stays unknown
            m_mime_type = null;
            m_width = m_height = 0;
            if( pStaticTraceImpl.isDebugEnabled() )
            {
                pStaticTraceImpl.error( TRACE_PREFIX, "Failed to read image header: ", p_file.getAbsolutePath(), ex );
            }
        }
        finally
        {
            if( i_raf != null )
            {
                try
                {
                    i_raf.close();
                }
                catch( IOException ex )
                {
                }
            }
        }
    }

    public String getMimeType()
    {
        return m_mime_type;
    }

    public Dimension getDimension()
    {
        return new Dimension( m_width, m_height );
    }

    private void parse( RandomAccessFile p_in ) throws IOException
    {
        byte[] i_h = new byte[30];
        int i_len = p_in.read( i_h, 0, i_h.length );
        if( i_len < 8 )
        {
            return;
        }
        int c1 = i_h[0] & 0xff;
        int c2 = i_h[1] & 0xff;
        int c3 = i_h[2] & 0xff;
        int c4 = i_h[3] & 0xff;

        if( c1 == 0xFF && c2 == 0xD8 )
        {
            parseJPEG( p_in );
        }
        else if( c1 == 0x89 && c2 == 'P' && c3 == 'N' && c4 == 'G' && i_len >= 24 )
        {
            // signature (8), IHDR length (4), "IHDR" (4), width (4), height (4)
            m_width = be32( i_h, 16 );
            m_height = be32( i_h, 20 );
            m_mime_type = "image/png";
        }
        else if( c1 == 'G' && c2 == 'I' && c3 == 'F' && c4 == '8' && i_len >= 10 )
        {
            m_width = le16( i_h, 6 );
            m_height = le16( i_h, 8 );
            m_mime_type = "image/gif";
        }
        else if( c1 == 'B' && c2 == 'M' && i_len >= 26 )
        {
            if( le32( i_h, 14 ) == 12 )
            {
                // OS/2 core header: 16 bit sizes
                m_width = le16( i_h, 18 );
                m_height = le16( i_h, 20 );
            }
            else
            {
                // a negative height marks a top-down bitmap
                m_width = le32( i_h, 18 );
                m_height = Math.abs( le32( i_h, 22 ) );
            }
            m_mime_type = "image/bmp";
        }
        else if( ( c1 == 'I' && c2 == 'I' && c3 == 42 && c4 == 0 )
              || ( c1 == 'M' && c2 == 'M' && c3 == 0 && c4 == 42 ) )
        {
            parseTIFF( p_in, c1 == 'I' );
        }
        else if( c1 == 'R' && c2 == 'I' && c3 == 'F' && c4 == 'F' && i_len >= 30
              && i_h[8] == 'W' && i_h[9] == 'E' && i_h[10] == 'B' && i_h[11] == 'P' )
        {
            parseWebP( i_h );
        }
        else if( c1 == 0 && c2 == 0 && c3 == 1 && c4 == 0 && i_len >= 8 && le16( i_h, 4 ) > 0 )
        {
            // first directory entry; a size byte of 0 means 256
            m_width = ( i_h[6] & 0xff ) == 0 ? 256 : ( i_h[6] & 0xff );
            m_height = ( i_h[7] & 0xff ) == 0 ? 256 : ( i_h[7] & 0xff );
            m_mime_type = "image/x-icon";
        }
        else if( c1 == '8' && c2 == 'B' && c3 == 'P' && c4 == 'S' && i_len >= 22 )
        {
            m_height = be32( i_h, 14 );
            m_width = be32( i_h, 18 );
            m_mime_type = "image/vnd.adobe.photoshop";
        }
    }

    private void parseJPEG( RandomAccessFile p_in ) throws IOException
    {
        p_in.seek( 2 );
        while( true )
        {
            int i_marker = p_in.readUnsignedByte();
            if( i_marker != 0xFF )
            {
                // not a marker where one is expected: not a JPEG stream we can read
                return;
            }
            // fill bytes
            while( ( i_marker = p_in.readUnsignedByte() ) == 0xFF )
            {
            }
            if( i_marker == 0xD8 || i_marker == 0x01 || ( i_marker >= 0xD0 && i_marker <= 0xD7 ) )
            {
                // markers without a length
                continue;
            }
            if( i_marker == 0xD9 || i_marker == 0xDA )
            {
                // end of image or start of scan before any frame header
                return;
            }
            int i_seglen = p_in.readUnsignedShort();
            if( i_marker >= 0xC0 && i_marker <= 0xCF
             && i_marker != 0xC4 && i_marker != 0xC8 && i_marker != 0xCC )
            {
                // start of frame: precision (1), height (2), width (2)
                p_in.readUnsignedByte();
                m_height = p_in.readUnsignedShort();
                m_width = p_in.readUnsignedShort();
                m_mime_type = "image/jpeg";
                return;
            }
            if( i_seglen < 2 )
            {
                return;
            }
            p_in.seek( p_in.getFilePointer() + i_seglen - 2 );
        }
    }

    private void parseTIFF( RandomAccessFile p_in, boolean p_le ) throws IOException
    {
        byte[] i_b = new byte[12];
        p_in.seek( 4 );
        p_in.readFully( i_b, 0, 4 );
        long i_ifd = ( p_le ? le32( i_b, 0 ) : be32( i_b, 0 ) ) & 0xffffffffL;
        p_in.seek( i_ifd );
        p_in.readFully( i_b, 0, 2 );
        int i_count = p_le ? le16( i_b, 0 ) : be16( i_b, 0 );
        for( int i = 0 ; i < i_count ; i++ )
        {
            // entry: tag (2), type (2), count (4), value (4)
            p_in.readFully( i_b, 0, 12 );
            int i_tag = p_le ? le16( i_b, 0 ) : be16( i_b, 0 );
            if( i_tag != 256 && i_tag != 257 )
            {
                continue;
            }
            int i_type = p_le ? le16( i_b, 2 ) : be16( i_b, 2 );
            // SHORT values sit left-justified in the value field; LONG values fill it
            int i_value = i_type == 3 ? ( p_le ? le16( i_b, 8 ) : be16( i_b, 8 ) )
                                      : ( p_le ? le32( i_b, 8 ) : be32( i_b, 8 ) );
            if( i_tag == 256 )
            {
                m_width = i_value;
            }
            else
            {
                m_height = i_value;
            }
        }
        m_mime_type = "image/tiff";
    }

    private void parseWebP( byte[] p_h )
    {
        // first chunk after "RIFF" size "WEBP"
        if( p_h[12] == 'V' && p_h[13] == 'P' && p_h[14] == '8' && p_h[15] == ' ' )
        {
            // lossy: frame tag (3), start code (3), then 14 bit width and height
            m_width = le16( p_h, 26 ) & 0x3FFF;
            m_height = le16( p_h, 28 ) & 0x3FFF;
        }
        else if( p_h[12] == 'V' && p_h[13] == 'P' && p_h[14] == '8' && p_h[15] == 'L' )
        {
            // lossless: signature byte 0x2F, then width-1 and height-1 on 14 bits each
            int b0 = p_h[21] & 0xff;
            int b1 = p_h[22] & 0xff;
            int b2 = p_h[23] & 0xff;
            int b3 = p_h[24] & 0xff;
            m_width = 1 + ( ( ( b1 & 0x3F ) << 8 ) | b0 );
            m_height = 1 + ( ( ( b3 & 0x0F ) << 10 ) | ( b2 << 2 ) | ( ( b1 & 0xC0 ) >> 6 ) );
        }
        else if( p_h[12] == 'V' && p_h[13] == 'P' && p_h[14] == '8' && p_h[15] == 'X' )
        {
            // extended: canvas width-1 and height-1 on 24 bits each
            m_width = 1 + le24( p_h, 24 );
            m_height = 1 + le24( p_h, 27 );
        }
        m_mime_type = "image/webp";
    }

    private static int le16( byte[] p_b, int p_off )
    {
        return ( p_b[p_off] & 0xff ) | ( ( p_b[p_off + 1] & 0xff ) << 8 );
    }

    private static int le24( byte[] p_b, int p_off )
    {
        return le16( p_b, p_off ) | ( ( p_b[p_off + 2] & 0xff ) << 16 );
    }

    private static int le32( byte[] p_b, int p_off )
    {
        return le16( p_b, p_off ) | ( le16( p_b, p_off + 2 ) << 16 );
    }

    private static int be16( byte[] p_b, int p_off )
    {
        return ( ( p_b[p_off] & 0xff ) << 8 ) | ( p_b[p_off + 1] & 0xff );
    }

    private static int be32( byte[] p_b, int p_off )
    {
        return ( be16( p_b, p_off ) << 16 ) | be16( p_b, p_off + 2 );
    }
}
