package tv.selridor.fwrk.img;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import tv.selridor.ptools.io.util.pCloseableUtil;

public class pGIFUtil
{
    /** Version identifiers for GIF87a signature. */
    private static final int[] GIF87a_SIGNATURE = new int[] {0x47, 0x49, 0x46, 0x38,
            0x37, 0x61};

    /** Version identifiers for GIF89a signature. */
    private static final int[] GIF89a_SIGNATURE = new int[] {0x47, 0x49, 0x46, 0x38,
            0x39, 0x61};
    
    private pGIFUtil() {super();}
    
    public static boolean isGIFFile( File p_src )
    { 
        // The file must be longer than the six-byte signature.
        if( p_src.length() <= GIF87a_SIGNATURE.length )
        {
            return false;
        }
        
        boolean i_result = false;
        FileInputStream i_fis = null;
        try
        {
            i_fis = new FileInputStream( p_src );
            byte[] i_letter = new byte[GIF87a_SIGNATURE.length];
            // A short read leaves the result false.
            if( i_letter.length == i_fis.read(i_letter, 0, i_letter.length ) )
            {
                // Either version is accepted; GIF89a is checked first.
                i_result = match( i_letter, GIF89a_SIGNATURE ) ||
                        match( i_letter, GIF87a_SIGNATURE );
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
     * A byte matches when it equals the signature byte. Only i_letter.length bytes
     * are compared, so p_signature must be at least that long.
     */
    private static boolean match( byte[] i_letter, int[] p_signature )
    {
        for( int i = 0 ; i < i_letter.length ; i++ )
        {
            if( (i_letter[i] & 0xFF) != p_signature[i] )
            { 
                return false;
            }
        }
        return true;
    }
    
    
    /**
     * Result is false if the data is not a GIF87a or GIF89a header,
     * or if any exception is thrown while checking it.
     */
    public static boolean isValid( byte[] data )
    {
        // Fewer than six bytes throws an index exception, which the catch turns into false.
        try
        {
            // header for signature 'GIF'
            if( data[0] != 'G' || data[1] != 'I' || data[2] != 'F' )
            {
                return false;
            }

            // header for signature '87a' or '89a'
            if( data[3] != '8' || (data[4] != '7' && data[4] != '9')
                              || data[5] != 'a' )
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
