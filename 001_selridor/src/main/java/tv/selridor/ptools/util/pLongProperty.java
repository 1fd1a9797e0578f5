/*
 * Describes a long-valued setting with a default and an inclusive range [minimum, maximum],
 * following the same pattern as the int property. Values come from Properties text, from per-host
 * Properties entries or from a Map of options keyed by the property name. Out-of-range or missing
 * values fall back to the default.
 */
package tv.selridor.ptools.util;

import java.util.Map;
import java.util.Properties;

import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.string.pString;

public class pLongProperty extends pNumberProperty
{
	private long m_minimum = Long.MIN_VALUE;
	private long m_maximum = Long.MAX_VALUE;
	private long m_default;

	public pLongProperty(String p_name)
	{
		// Construction with only a name gives default -1 and minimum -1, with the maximum left at
		// Long.MAX_VALUE.
		this(p_name,-1L,-1L);
	}

	public pLongProperty(String p_name, long p_defaultValue)
	{
		this(p_name,p_defaultValue,-1L);
	}

	public pLongProperty(String p_name, long p_defaultValue, long p_minimum)
	{
		super(p_name);
		// m_minimum is still Long.MIN_VALUE at this point; setDefaultValue overwrites it on the
		// next line.
		this.m_default = m_minimum;
		this.setDefaultValue(p_defaultValue);
		this.setMinimumLong(p_minimum);
	}

	public pLongProperty(String p_name, long p_defaultValue, long p_minimum, long p_maximum)
	{
		super(p_name);
		this.m_default = m_minimum;
		this.setDefaultValue(p_defaultValue);
		this.setMinimumLong(p_minimum);
		this.setMaximumLong(p_maximum);
	}

	public long getDefaultLong()
	{
		return m_default;
	}

	public void setDefaultValue(long p_defaultValue)
	{
		m_default = p_defaultValue;
		this.setDefaultValue(pString.toString(p_defaultValue));
	}

	public long getMinimumLong()
	{
		return m_minimum;
	}

	public void setMinimumLong(long p_minimum)
	{
		m_minimum = p_minimum;
	}

	public long getMaximumLong()
	{
		return m_maximum;
	}

	public void setMaximumLong(long p_maximum)
	{
		m_maximum = p_maximum;
	}

	public long getLong(pProperties p_properties)
	{
		return this.parseStringValue(this.getValue(p_properties),this.getDefaultLong());
	}

	public long getLong(Properties p_properties, pHasID p_host)
    {
        return this.getLong(this.getValue(p_properties,p_host));
    }

	public long getLong(Map<String, Object> p_options)
	{
	    // Reads the entry named by getName from the map and converts it with pLongUtil.convert,
	    // passing the default; a null map yields the default directly.
	    return p_options != null ? pLongUtil.convert(p_options.get(this.getName()),this.getDefaultLong()) : this.getDefaultLong();
	}

	public Object setValue(Properties p_properties, pHasID p_host, long p_value)
    {
        // Stores the value as its text form through the String setValue.
        return this.setValue(p_properties,p_host,pString.toString(p_value));
    }

	public Long parseStringValue(String i_value)
	{
		if (i_value != null)
		{
			String i_str = this.transformValue(i_value);

			long i_ivalue = pLongUtil.parseLong(i_str,0,i_str.length(),10,Long.MIN_VALUE);
            if (i_ivalue >= this.getMinimumLong() && i_ivalue <= this.getMaximumLong())
            {
            	// Autoboxed to Long; values outside [minimum, maximum] fall through to null, e.g.
            	// -5 with minimum -1.
            	return i_ivalue;
            }
		}
		return null;
	}

	public long parseStringValue(String i_value, long p_default)
	{
		if (i_value != null)
		{
			String i_str = this.transformValue(i_value);

			long i_ivalue = pLongUtil.parseLong(i_str,0,i_str.length(),10,p_default);
            if (i_ivalue >= this.getMinimumLong() && i_ivalue <= this.getMaximumLong())
            {
                return i_ivalue;
            }
		}
		return p_default;
	}

	public long getLong(String p_value)
	{
		return this.parseStringValue(p_value,this.getDefaultLong());
	}
}
