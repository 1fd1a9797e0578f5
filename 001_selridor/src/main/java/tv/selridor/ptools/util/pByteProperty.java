/*
 * Reads a named byte setting, accepting only text that parses as a byte and lies within the
 * configured minimum and maximum. Missing, malformed or out-of-range text makes parseStringValue
 * return null, and getByte then falls back to getDefaultByte. The default is kept as text and
 * checked against the same limits only when read, so setting it before the minimum in the
 * constructors is harmless. A default outside the limits resolves to the minimum.
 */
package tv.selridor.ptools.util;

import java.util.Properties;

import tv.selridor.ptools.data.pHasID;

public class pByteProperty extends pNumberProperty {
	private byte m_minimum = Byte.MIN_VALUE;
	private byte m_maximum = Byte.MAX_VALUE;
	
	public pByteProperty(final String p_name) {
		// With only a name, the default and the minimum are both -1.
		this(p_name, (byte)-1, (byte)-1);
	}
	
	public pByteProperty(final String p_name, final byte p_defaultValue) {
		this(p_name, p_defaultValue, (byte)-1);
	}
	
	public pByteProperty(final String p_name, final byte p_defaultValue, final byte p_minimum) {
		super(p_name);
		setDefaultValue(p_defaultValue);
		setMinimumByte(p_minimum);
	}
	
	public pByteProperty(final String p_name, final byte p_defaultValue, final byte p_minimum, final byte p_maximum) {
		super(p_name);
		setDefaultValue(p_defaultValue);
		setMinimumByte(p_minimum);
		setMaximumByte(p_maximum);
	}
	
	public byte getDefaultByte() {
		final Byte i_value = parseStringValue(getDefaultValue());
		// Example: default 5 with minimum 10 fails the range check, so 10 is returned.
		return (i_value != null) ? i_value.byteValue() : getMinimumByte();
	}
	
	public void setDefaultValue(final byte p_defaultValue) {
		setDefaultValue(Byte.toString(p_defaultValue));
	}

	public byte getMinimumByte() {
		return m_minimum;
	}
	
	public void setMinimumByte(final byte p_minimum) {
		m_minimum = p_minimum;
	}
	
	public byte getMaximumByte() {
		return m_maximum;
	}
	
	public void setMaximumByte(final byte p_maximum) {
		m_maximum = p_maximum;
	}
	
	public byte getByte(final Properties p_properties) {
		final Byte i_value = parseStringValue(getValue(p_properties));
		return (i_value != null) ? i_value.byteValue() : getDefaultByte();
	}
	
	public byte getByte(final Properties p_properties, final pHasID p_host) {
		final Byte i_value = parseStringValue(getValue(p_properties, p_host));
		return (i_value != null) ? i_value.byteValue() : getDefaultByte();
	}
	
	/**
	 * returns byte value or null on error (ie number format error or value limits error)
	 */
	public Byte parseStringValue(final String i_value) {
		if (i_value != null) {
			try {
				// The inherited transformValue rewrites the text before parsing. Text outside
				// -128..127, such as "200", makes parseByte throw, and null is returned.
				final byte i_ivalue = Byte.parseByte(transformValue(i_value));
				if (i_ivalue >= getMinimumByte() && i_ivalue <= getMaximumByte()) {
					return new Byte(i_ivalue);
				}
			}
			catch (final NumberFormatException e) {
			}
		}
		return null;
	}
	
}
