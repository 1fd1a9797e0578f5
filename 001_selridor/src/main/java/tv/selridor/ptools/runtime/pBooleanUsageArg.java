/*
 * Parses an on/off command-line flag: an option alone or suffixed :yes, :true or :on sets true,
 * and :no, :false or :off sets false. A value set from the command line is flagged, so
 * getValue(pHasConfigHandler) can let it beat a bound config property, which otherwise supplies
 * the value from the container's config handler or the property's default.
 */
package tv.selridor.ptools.runtime;

import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pHasConfigHandler;

public class pBooleanUsageArg extends pUsageArg
    implements Cloneable
{
    private boolean m_value = false;
    /**
     * Becomes true only through setValue; the value-taking constructors leave it false, so a
     * constructor value counts as a default.
     */
    private boolean m_value_isset = false;
    private pConfigBooleanProperty m_binding;

    public pBooleanUsageArg(final String p_option, final String p_usage, final String p_description)
    {
        super(p_option, p_usage, p_description);
    }
    
    public pBooleanUsageArg(final String[] p_options, final String p_usage, final String p_description)
    {
        super(p_options, p_usage, p_description);
    }

    public pBooleanUsageArg(final String p_option, final String p_usage, final String p_description, final pConfigBooleanProperty p_binding)
    {
        super(p_option, p_usage, p_description);
        
        m_binding = p_binding;
    }
    
    public pBooleanUsageArg(final String[] p_options, final String p_usage, final String p_description, final pConfigBooleanProperty p_binding)
    {
        super(p_options, p_usage, p_description);
        
        m_binding = p_binding;
    }

    public pBooleanUsageArg(final String p_option, final String p_usage, final String p_description, final boolean p_value)
    {
        super(p_option, p_usage, p_description);
        
        m_value = p_value;
    }
    
    public pBooleanUsageArg(final String[] p_options, final String p_usage, final String p_description, final boolean p_value)
    {
        super(p_options, p_usage, p_description);
        
        m_value = p_value;
    }
    
    public void setValue(boolean p_value)
    {
        m_value = p_value;
        m_value_isset = true;
    }
    
    public boolean getValue()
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
        // A null usage is replaced by a generated one; with option text o it reads [-o[:on|:off]].
        super.setUsage((p_usage == null) ? ("[-" + getOption() + "[:on|:off]]"): p_usage);
    }
    
    /**
     * Each option is tried bare and with :yes, :true and :on, each through the inherited
     * two-argument matches; the first hit ends the search.
     */
    protected boolean matchesOn(final String p_arg)
    {
        final String[] i_options = getOptions();
        
        for (int i = 0; i < i_options.length; i++)
        {
            if (matches(p_arg, i_options[i]))
            {
                return true;
            }
        
            if (matches(p_arg, i_options[i] + ":yes"))
            {
                return true;
            }
        
            if (matches(p_arg, i_options[i] + ":true"))
            {
                return true;
            }
        
            if (matches(p_arg, i_options[i] + ":on"))
            {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Mirrors matchesOn with :no, :false and :off; the bare option is not an off form, so it
     * always reads as on.
     */
    protected boolean matchesOff(final String p_arg)
    {
        final String[] i_options = getOptions();
        
        for (int i = 0; i < i_options.length; i++)
        {
            if (matches(p_arg, i_options[i] + ":no"))
            {
                return true;
            }

            if (matches(p_arg, i_options[i] + ":false"))
            {
                return true;
            }
    
            if (matches(p_arg, i_options[i] + ":off"))
            {
                return true;
            }
        }
            
        return false; 
    }

    @Override
    public boolean matches(final String p_arg)
    {
        if (!matchesOn(p_arg)&&
            !matchesOff(p_arg))
        {
            return false;
        }

        return true;
    }
    
    /**
     * On forms are checked first; an argument matching neither leaves the value and its set flag
     * untouched.
     */
    public void setArgValue(final String p_arg)
    {
        if (matchesOn(p_arg))
        {
            this.setValue(true);
        }
        else if (matchesOff(p_arg))
        {
            this.setValue(false);
        }
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
    
    /**
     * Precedence: no binding returns the field as is; otherwise a set value wins, then the
     * container's config handler, then the property default when the container is null. Example:
     * bound, never set, null container gives m_binding.getDefaultBoolean().
     */
    public boolean getValue(final pHasConfigHandler p_container)
    {
        if (m_binding == null)
        {
            return this.getValue();
        }

        if (this.valueIsSet())
        {
            return this.getValue();
        }
        
        return 
            (p_container != null) ?
            p_container.getConfigHandler().getBoolean(m_binding):
            m_binding.getDefaultBoolean();
    }
}
