/*
 * Describes an int-valued setting read from Properties, with a default and an inclusive range
 * [minimum, maximum]. Text values pass through transformValue, are parsed in base 10 and are kept
 * only if inside the range; otherwise the default, or null, is returned. setDefaultValue mirrors
 * the int default into the superclass as text.
 */
package tv.selridor.ptools.util;

import java.util.Properties;

import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.string.pString;

public class pIntegerProperty extends pNumberProperty
{
	private int m_minimum = Integer.MIN_VALUE;
	private int m_maximum = Integer.MAX_VALUE;
	
	private int m_default;

	public pIntegerProperty(String p_name)
	{
		// With only a name, the default is -1 and the minimum -1; the maximum stays
		// Integer.MAX_VALUE.
		this(p_name,-1,-1);
	}

	public pIntegerProperty(String p_name, int p_defaultValue)
	{
		this(p_name,p_defaultValue, -1);
	}

	public pIntegerProperty(String p_name, int p_defaultValue, int p_minimum)
	{
		super(p_name);
		// m_minimum still holds Integer.MIN_VALUE here; the next line replaces this value with the
		// real default anyway.
		this.m_default = m_minimum;
		this.setDefaultValue(p_defaultValue);
		this.setMinimumInteger(p_minimum);
	}

	public pIntegerProperty(String p_name, int p_defaultValue, int p_minimum, int p_maximum)
	{
		super(p_name);
		this.m_default = m_minimum;
		this.setDefaultValue(p_defaultValue);
		this.setMinimumInteger(p_minimum);
		this.setMaximumInteger(p_maximum);
	}

	public int getDefaultInteger()
	{
		return m_default;
	}
	
	public void setDefaultValue(int p_defaultValue)
	{
		m_default = p_defaultValue;
		// Keeps the text form in step with the int, so both views of the default agree.
		this.setDefaultValue(pString.toString(p_defaultValue));
	}
			
	public int getMinimumInteger()
	{
		return m_minimum;
	}

	public void setMinimumInteger(int p_minimum)
	{
		m_minimum = p_minimum;
	}
	
	public int getMaximumInteger()
	{
		return m_maximum;
	}
	
	public void setMaximumInteger(int p_maximum)
	{
		m_maximum = p_maximum;
	}
	
	public int getInteger(Properties p_properties)
	{
		return this.parseStringValue(this.getValue(p_properties),this.getDefaultInteger());
	}
	
	public int getInteger(Properties p_properties, pHasID p_host)
    {
        return this.getInteger(this.getValue(p_properties,p_host));
    }
	
	public Integer parseStringValue(String i_value)
	{
		if (i_value != null)
		{
			String i_str = this.transformValue(i_value);
			
			int i_ivalue = pIntegerUtil.parseInt(i_str,0,i_str.length(),10,Integer.MIN_VALUE);
            // Both bounds are inclusive: with minimum 0 and maximum 10, a parsed 10 is returned
            // and 11 gives null.
            if (i_ivalue >= this.getMinimumInteger() && i_ivalue <= this.getMaximumInteger())
            {
            	return new Integer(i_ivalue);
            }
		}
		return null;
	}
	
	public int parseStringValue(String i_value, int p_default)
	{
		if (i_value != null)
		{
			String i_str = this.transformValue(i_value);
			
			int i_ivalue = pIntegerUtil.parseInt(i_str,0,i_str.length(),10,p_default);
            if (i_ivalue >= this.getMinimumInteger() && i_ivalue <= this.getMaximumInteger())
            {
                return i_ivalue;
            }
		}
		return p_default;
	}

	public int getInteger(String p_value)
	{
		return this.parseStringValue(p_value,this.getDefaultInteger());
	}
	
	
}
