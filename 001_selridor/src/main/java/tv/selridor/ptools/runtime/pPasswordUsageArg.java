/*
 * Extends the string option so a password is given either directly or through a file: option o
 * takes the value as the password, while o:file takes a path whose text content becomes the
 * password.
 */
package tv.selridor.ptools.runtime;

import java.io.File;

import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.unix.pUnix;

public class pPasswordUsageArg extends pStringUsageArg
{
    public pPasswordUsageArg(final String p_option, final String p_usage, final String p_description)
    {
        super(p_option, p_usage, p_description);
    }

    public pPasswordUsageArg(final String[] p_options, final String p_usage, final String p_description)
    {
        super(p_options, p_usage, p_description);
    }

    public pPasswordUsageArg(final String p_option, final String p_usage, final String p_description, final pConfigProperty p_binding)
    {
        super(p_option, p_usage, p_description, p_binding);
    }

    public pPasswordUsageArg(final String[] p_options, final String p_usage, final String p_description, final pConfigProperty p_binding)
    {
        super(p_options, p_usage, p_description, p_binding);
    }
    
    public pPasswordUsageArg(final String p_option, final String p_usage, final String p_description, final String p_value)
    {
        super(p_option, p_usage, p_description, p_value);
     }
    
    public pPasswordUsageArg(final String[] p_options, final String p_usage, final String p_description, final String p_value)
    {
        super(p_options, p_usage, p_description, p_value);
    }

    /**
     * Built from options, usage, description and value only, so no binding passes to the copy.
     */
    public pPasswordUsageArg(final pPasswordUsageArg p_copy)
    {
        this(p_copy.getOptions(), p_copy.getUsage(), p_copy.getDescription(), p_copy.getValue());
    }

    @Override
    public void setUsage(final String p_usage)
    {
        // A null usage becomes a generated one listing both forms, for option o: [-o <pwd>]
        // [-o:file <pwd-file>].
        super.setUsage((p_usage == null) ? ("[-" + getOption() + " <pwd>] [-" + getOption() + ":file <pwd-file>]"): p_usage);
    }
    
    /**
     * Accepts each option bare or with :file, tested through the inherited two-argument matches.
     */
    @Override
    public boolean matches(final String p_arg)
    {
        for (final String i_option : getOptions())
        {
            if (matches(p_arg, i_option))
            {
                return true;
            }
            
            if (matches(p_arg, i_option + ":file"))
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * For each option the bare form is checked before :file, and the first hit stores the value
     * and returns; an argument matching no form changes nothing.
     */
    @Override
    public void setArgValue(final String p_arg, final String p_value) throws Exception
    {
        for (final String i_option : getOptions())
        {
            if (matches(p_arg, i_option))
            {
                this.setValue(p_value);
                return;
            }
                
            if (matches(p_arg, i_option + ":file"))
            {
                // Check that the file exists, then read the password from it.
                final File i_file = new File(p_value);
                // Both the existence check and the read are left to pUnix; an exception from
                // either propagates and leaves the stored value unchanged.
                pUnix.checkFileExists(i_file);
                
                this.setValue(pUnix.readTextFile(i_file));
                return;
            }
        }
    }
}
