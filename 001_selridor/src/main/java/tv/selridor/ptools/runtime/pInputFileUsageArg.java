/*
 * Narrows the file argument to an existing, readable regular file, rejecting anything else with an
 * exception that names the absolute path. When a config property is bound and no command-line
 * value was set, both getters read the path from the container's config handler instead.
 */
package tv.selridor.ptools.runtime;

import java.io.File;

import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.pHasConfigHandler;

public class pInputFileUsageArg extends pFileUsageArg
{
    private pConfigProperty m_binding;

    public pInputFileUsageArg(final String p_option, final String p_usage, final String p_description)
    {
        super(p_option, p_usage, p_description);
    }

    public pInputFileUsageArg(final String p_option, final String p_usage, final String p_description, final pConfigProperty p_binding)
    {
        super(p_option, p_usage, p_description);

        m_binding = p_binding;
    }

    public pInputFileUsageArg(final String[] p_options, final String p_usage, final String p_description)
    {
        super(p_options, p_usage, p_description);
    }
        
    public pInputFileUsageArg(final String p_option, final String p_usage, final String p_description, final File p_value)
    {
        super(p_option, p_usage, p_description, p_value);
    }
    
    public pInputFileUsageArg(final String[] p_options, final String p_usage, final String p_description, final File p_value)
    {
        super(p_options, p_usage, p_description, p_value);
    }
    
    /**
     * Rebuilds through the File-value constructor, so the copy has no binding and its value counts
     * as a default, not as set.
     */
    public pInputFileUsageArg(final pInputFileUsageArg p_copy)
    {
        this(p_copy.getOptions(), p_copy.getUsage(), p_copy.getDescription(), p_copy.getValue());
    }
    
    @Override
    public void setArgValue(final String p_arg, final String p_value) throws Exception
    {
        // Check if the file is valid and readable.
        final File i_file = new File(p_value);
        
        // Checks run from broadest to narrowest: a directory passes exists and fails isFile; a
        // regular file without read permission fails only canRead.
        if (!i_file.exists())
        {
            throw new Exception("Cannot find file: " + i_file.getAbsolutePath());
        }
        
        if (!i_file.isFile())
        {
            throw new Exception("Path is not a file: " + i_file.getAbsolutePath());
        }
            
        if (!i_file.canRead())
        {
            throw new Exception("Cannot read file: " + i_file.getAbsolutePath());
        }
        
        // The string form kept is p_value as given, not the absolute path used in the messages.
        this.setValue(i_file, p_value);
    }
    
    /**
     * A set value wins, as does the default when there is no binding. Otherwise the config string
     * is wrapped in a File, so p_container must be non-null here.
     */
    public File getValue(final pHasConfigHandler p_container)
    {
        if (this.valueIsSet() || m_binding == null)
        {
            return this.getValue();
        }
        
        return new File(p_container.getConfigHandler().getString(m_binding));
    }
    
    /**
     * Same precedence as getValue(pHasConfigHandler): a set value or an absent binding returns the
     * stored text, else the config string, which needs a non-null container.
     */
    public String getValueAsString(final pHasConfigHandler p_container)
    {
        if (this.valueIsSet() || m_binding == null)
        {
            return this.getValueAsString();
        }
        
        return p_container.getConfigHandler().getString(m_binding);
    }
}
