/*
 * A named property whose string value is parsed into a short and accepted only inside an inclusive
 * minimum–maximum range. When parsing is not accepted, the value falls back to a stored default.
 * The default is kept both as a short and, through the superclass setter, as its string form.
 */
package tv.selridor.ptools.util;

import java.util.Properties;

import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.lang.util.pShortUtil;
import tv.selridor.ptools.string.pString;

public class pShortProperty extends pNumberProperty {

	private short m_minimum = Short.MIN_VALUE;
	private short m_maximum = Short.MAX_VALUE;
	/**
	 * Fields initialize in order, so this reads the already-set minimum and starts as
	 * Short.MIN_VALUE.
	 */
	private short m_default = m_minimum;

	public pShortProperty(String p_name) {
		// Passes -1 as both default and minimum while the maximum stays Short.MAX_VALUE, so a
		// parsed -2 falls outside the range.
		this(p_name, (short) -1, (short) -1);
	}

	public pShortProperty(String p_name, short p_defaultValue) {
		this(p_name, p_defaultValue, (short) -1);
	}

	public pShortProperty(String p_name, short p_defaultValue, short p_minimum) {
		super(p_name);
		setDefaultValue(p_defaultValue);
		setMinimumShort(p_minimum);
	}

	public pShortProperty(String p_name, short p_defaultValue, short p_minimum, short p_maximum) {
		super(p_name);
		setDefaultValue(p_defaultValue);
		setMinimumShort(p_minimum);
		setMaximumShort(p_maximum);
	}

	public short getDefaultShort() {
		return m_default;
	}

	public void setDefaultValue(short p_defaultValue) {
		m_default = p_defaultValue;
		// Also stores the text form through the inherited String overload, so both representations
		// of the default stay in step.
		setDefaultValue(pString.toString(p_defaultValue));
	}

	public short getMinimumShort() {
		return m_minimum;
	}

	public void setMinimumShort(short p_minimum) {
		m_minimum = p_minimum;
	}

	public short getMaximumShort() {
		return m_maximum;
	}

	public void setMaximumShort(short p_maximum) {
		m_maximum = p_maximum;
	}

	public short getShort(Properties p_properties) {
		return parseStringValue(getValue(p_properties), getDefaultShort());
	}

	public short getShort(String p_value) {
		return parseStringValue(p_value, getDefaultShort());
	}

	public short getShort(Properties p_properties, pHasID p_host) {
		return parseStringValue(getValue(p_properties, p_host), getDefaultShort());
	}

	@Override
	public Short parseStringValue(String i_value) {
		if(i_value != null) {
			short i_ivalue = pShortUtil.parseShort(transformValue(i_value), 10, Short.MIN_VALUE);
			// The range is inclusive: with minimum -1, a parsed -1 passes, but a parsed -7 fails
			// and null is returned.
			if(i_ivalue >= getMinimumShort() && i_ivalue <= getMaximumShort())
				return new Short(i_ivalue);
		}
		return null;
	}

	/**
	 * Unlike the overload above, a null input or an out-of-range value yields p_default instead of
	 * null.
	 */
	public short parseStringValue(String i_value, short p_default) {
		if(i_value != null) {
			short i_ivalue = pShortUtil.parseShort(transformValue(i_value), 10, p_default);
			if(i_ivalue >= getMinimumShort() && i_ivalue <= getMaximumShort())
				return i_ivalue;
		}
		return p_default;
	}
}
