package tv.selridor.fwrk.media;

import java.io.File;

/**
 * The position until which the object was played, kept per system user in the
 * same format as {@link pPlayLastDate}.
 */
public class pPlayedUntil extends pPlayLastDate
{
    /////////////////////////////////////////////////////////////////////////////
    //                       C L A S S   C O N S T A N T S                     //
    /////////////////////////////////////////////////////////////////////////////

    /** 'Played until' trace prefix. */
    public static final String TRACE_PREFIX = "PlayedUntil";

    /////////////////////////////////////////////////////////////////////////////
    //                         C O N S T R U C T O R S                         //
    /////////////////////////////////////////////////////////////////////////////

    public pPlayedUntil()
    {
    }
    
    /**
     * Parses the same space separated "usr=value" entries as pPlayLastDate. p_file only names the
     * source in the warning for a bad number.
     */
    public pPlayedUntil(String p_value, File p_file)
    {
        super(p_value, p_file);
    }
}
