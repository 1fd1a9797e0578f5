/*
 * Parses a decimal integer option value, keeping both the int and its original text. When a config
 * integer property is bound, getValue(pHasConfigHandler) re-parses a set value through that
 * property, and otherwise falls back to the container's config or the property default.
 */
package tv.selridor.ptools.runtime;

import java.util.regex.Pattern;

import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pHasConfigHandler;

public class pIntegerUsageArg extends pUsageArg
    implements Cloneable
{
    /**
     * Used with matches, so the whole value must be an optional minus and one or more ASCII
     * digits: -12 and 007 pass, while +5, 1.0 and empty text fail.
     */
    private static final Pattern PATTERN_SYNTAX = Pattern.compile("-{0,1}[0-9]+");

    /**
     * Returned by getValue when neither a value-taking constructor nor setValue supplied one.
     */
    private int m_value = -1;
    /**
     * Raw argument text, handed to the binding's parseStringValue at lookup time.
     */
    private String m_data_value;
    private boolean m_value_isset = false;
    private pConfigIntegerProperty m_binding;
    
    public pIntegerUsageArg(final String p_option, final String p_usage, final String p_description)
    {
        super(p_option, p_usage, p_description);
    }

    public pIntegerUsageArg(final String[] p_options, final String p_usage, final String p_description)
    {
        super(p_options, p_usage, p_description);
    }

    public pIntegerUsageArg(final String p_option, final String p_usage, final String p_description, final pConfigIntegerProperty p_binding)
    {
        super(p_option, p_usage, p_description);
        
        m_binding = p_binding;
    }

    public pIntegerUsageArg(final String[] p_options, final String p_usage, final String p_description, final pConfigIntegerProperty p_binding)
    {
        super(p_options, p_usage, p_description);
        
        m_binding = p_binding;
    }

    public pIntegerUsageArg(final String p_option, final String p_usage, final String p_description, final int p_value)
    {
        super(p_option, p_usage, p_description);
    
       m_value = p_value;
    }
    
    public pIntegerUsageArg(final String[] p_options, final String p_usage, final String p_description, final int p_value)
    {
        super(p_options, p_usage, p_description);
    
       m_value = p_value;
    }

    public void setValue(int p_value)
    {
        m_value = p_value;
        m_value_isset = true;
    }
    
    public int getValue()
    {
        return m_value;
    }
    
    public boolean valueIsSet()
    {
        return m_value_isset;
    }
    
    @Override
    public void setUsage(final String p_usage)
    {
        super.setUsage((p_usage == null) ? ("[-" + getOption() + " <number>]"): p_usage);
    }
    
    @Override
    public void setArgValue(final String p_arg, final String p_value) throws Exception
    {
        // Digits beyond int range pass the pattern, and Integer.parseInt then throws
        // NumberFormatException.
        if (!PATTERN_SYNTAX.matcher(p_value).matches())
        {
            throw new Exception("Invalid syntax: " + p_value);
        }
        
        m_data_value = p_value;
        this.setValue(Integer.parseInt(p_value, 10));
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
    
    /**
     * Bound and set: the binding's parse of the raw text wins, and a null parse falls through as
     * if unset. Unbound returns the field; unset uses the config handler, or the property default
     * if the container is null.
     */
    public int getValue(final pHasConfigHandler p_container)
    {
        if (m_binding == null)
        {
            return this.getValue();
        }
        
        if (this.valueIsSet())
        {
            final Integer i_result = m_binding.parseStringValue(m_data_value);
            
            if (i_result != null)
            {
                return i_result;
            }
        }
        
        return 
            (p_container != null) ?
            p_container.getConfigHandler().getInteger(m_binding):
            m_binding.getDefaultInteger();
    }
}
