package tv.selridor.fwrk.img;

public class pWEBPUtil
{
    private pWEBPUtil() {super();}

    /**
     * Result is false if the data does not start with a RIFF header of form WEBP,
     * or if any exception is thrown while checking it (fewer than 12 bytes, null).
     */
    public static boolean isValid( byte[] data )
    {
        try
        {
            // header for signature 'RIFF'
            if( data[0] != 'R' || data[1] != 'I' || data[2] != 'F' || data[3] != 'F' )
            {
                return false;
            }

            // bytes 4..7 hold the size; form type 'WEBP'
            if( data[8] != 'W' || data[9] != 'E' || data[10] != 'B' || data[11] != 'P' )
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
