/*
 * Holds a file-path command-line value as both a File and the raw text it came from, and records
 * whether it was set from the command line rather than given as a constructor default.
 */
package tv.selridor.ptools.runtime;

import java.io.File;

public class pFileUsageArg extends pUsageArg
    implements Cloneable
{
    private File m_value;
    /**
     * The text exactly as passed to setValue; null until then, even when a default File was
     * supplied.
     */
    private String m_value_string;
    private boolean m_value_isset = false;

    public pFileUsageArg(final String p_option, final String p_usage, final String p_description)
    {
        super(p_option, p_usage, p_description);
    }
    
    public pFileUsageArg(final String[] p_options, final String p_usage, final String p_description)
    {
        super(p_options, p_usage, p_description);
    }

    public pFileUsageArg(final String p_option, final String p_usage, final String p_description, final File p_value)
    {
        super(p_option, p_usage, p_description);
        
        m_value = p_value;
    }
    
    public pFileUsageArg(final String[] p_options, final String p_usage, final String p_description, final File p_value)
    {
        super(p_options, p_usage, p_description);
        
        m_value = p_value;
    }
    
    /**
     * Goes through the File-value constructor, so the copy gets the value as a default: its set
     * flag is false and its string form null.
     */
    public pFileUsageArg(final pFileUsageArg p_copy)
    {
        this(p_copy.getOptions(), p_copy.getUsage(), p_copy.getDescription(), p_copy.getValue());
    }
    
    public void setValue(final File p_value, final String p_value_string)
    {
        m_value = p_value;
        m_value_string = p_value_string;
        m_value_isset = true;
    }
    
    public File getValue()
    {
        return m_value;
    }
    
    public String getValueAsString()
    {
        return m_value_string;
    }
    
    public boolean valueIsSet()
    {
        return m_value_isset;
    }
    
    /**
     * No existence or type checks here; a relative path stays relative and File resolves it
     * against the working directory when used.
     */
    @Override
    public void setArgValue(final String p_arg, final String p_value) throws Exception
    {
        this.setValue(new File(p_value), p_value);
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
