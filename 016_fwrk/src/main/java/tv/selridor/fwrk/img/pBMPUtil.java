/*
 * Recognizes BMP data by its first two bytes, 'B' then 'M'. isBMPPFile reads those bytes from a
 * file and hands them to isValid, which also checks raw byte arrays.
 */
package tv.selridor.fwrk.img;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import tv.selridor.ptools.io.util.pCloseableUtil;

public class pBMPUtil
{
    private pBMPUtil() {super();}
    
    public static boolean isBMPPFile( File p_src )
    { 
        // Files of 16 bytes or fewer are rejected without being opened.
        if( p_src.length() <= 16 )
        {
            return false;
        }
        
        boolean i_result = false;
        FileInputStream i_fis = null;
        try
        {
            i_fis = new FileInputStream( p_src );
            byte[] i_letter = new byte[2];
            // A short read or a swallowed IOException leaves the result false.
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
    
    public static boolean isValid( byte[] data )
    {
        // Shorter arrays fail; longer arrays pass when their first two bytes match.
        if( data.length < 2 )
        {
            return false;
        }

        if( (data[0] == 'B') && (data[1] == 'M') )
        {
            return true;
        }

        return false;
    }
}
