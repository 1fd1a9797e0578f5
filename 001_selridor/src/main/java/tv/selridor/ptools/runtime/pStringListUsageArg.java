/*
 * Collects every occurrence of a repeatable option into a list of strings. A bound config property
 * supplies values when none came from the command line: its configured string, or its default
 * split once at construction, is split into an array by pStringList.
 */
package tv.selridor.ptools.runtime;

import java.util.ArrayList;

import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.pHasConfigHandler;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;

public class pStringListUsageArg extends pUsageArg
    implements Cloneable
{
    /**
     * Created on the first setArgValue; null means no value was ever added, and the getters then
     * return an empty array.
     */
    private ArrayList<String> m_values;
    private boolean m_value_isset = false;
    private pConfigProperty m_binding;
    /**
     * Stays null without a binding; with one, the same array instance is returned by every unset
     * lookup given a null container.
     */
    private String[] m_binding_default_values;
    
    public pStringListUsageArg(final String p_option, final String p_usage, final String p_description)
    {
        super(p_option, p_usage, p_description);
    }

    public pStringListUsageArg(final String p_option, final String p_usage, final String p_description, final pConfigProperty p_binding)
    {
        super(p_option, p_usage, p_description);
        
        m_binding = p_binding;
        
        if (m_binding != null)
        {
            m_binding_default_values = pStringList.split(m_binding.getDefaultValue()).toArray(pString.STRINGS_EMPTY_ARRAY);
        }
    }

    public pStringListUsageArg(final String[] p_options, final String p_usage, final String p_description)
    {
        super(p_options, p_usage, p_description);
    }

    public String[] getValues()
    {
        return (m_values == null)?pString.STRINGS_EMPTY_ARRAY:m_values.toArray(pString.STRINGS_EMPTY_ARRAY);
    }
    
    public boolean valueIsSet()
    {
        return m_value_isset;
    }

    public int getSize()
    {
        return (m_values != null) ? m_values.size() : 0;
    }
    
    /**
     * Get all of the parameter's string values as an array
     */
    public String[] getStringValues()
    {
        return
            (m_values != null)?
            m_values.toArray(pString.STRINGS_EMPTY_ARRAY):
            pString.STRINGS_EMPTY_ARRAY;
    }
    
    /**
     * Get all of the parameter's string values as an array
     */
    public String[] getStringValues(final pHasConfigHandler p_container)
    {
        if (m_binding == null)
        {
            return this.getStringValues();
        }
        
        if (this.valueIsSet())
        {
            return this.getStringValues();
        }
        
        return 
            (p_container != null) ?
            pStringList.split(p_container.getConfigHandler().getString(m_binding)).toArray(pString.STRINGS_EMPTY_ARRAY):
            m_binding_default_values;
    }

    /**
     * Each call appends, keeping order and duplicates: values a, b, a give {a, b, a}.
     */
    @Override
    public void setArgValue(final String p_arg, final String p_value)
    {
        if (m_values == null)
        {
            m_values = new ArrayList<>(1);
        }
        
        m_values.add(p_value);
        m_value_isset = true;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // The list is copied so that values added to the clone or the original do not reach the
        // other; the defaults array stays shared.
        final pStringListUsageArg l_clone = (pStringListUsageArg) super.clone();
        
        if (m_values != null)
        {
            l_clone.m_values = new ArrayList<>(m_values);
        }
        
        return l_clone;
    }
    
    /**
     * Empties the list but leaves the set flag true, so container-based getters keep returning the
     * now-empty command-line list instead of the config values.
     */
    public void clear()
    {
        if (m_values != null)
        {
            m_values.clear();
        }
    }
    
    /**
     * Unlike getStringValues(pHasConfigHandler), this never falls back to the default values, and
     * a bound, unset argument needs a non-null container.
     */
    public String[] getValues(final pHasConfigHandler p_container)
    {
        if (this.valueIsSet() || m_binding == null)
        {
            return this.getStringValues();
        }
        
        return pStringList.split(p_container.getConfigHandler().getString(m_binding)).toArray(pString.STRINGS_EMPTY_ARRAY);
    }
}
