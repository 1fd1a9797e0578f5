package tv.selridor.ptools.util;

/**
 * Base of the number-valued properties (byte, short, integer, long): a property whose text value
 * is parsed into a number, each subclass with its own range.
 */
public abstract class pNumberProperty extends pProperty {

	public pNumberProperty(String p_name) {
		super(p_name);
	}

	/**
	 * Returns the parsed number, or null if the value is missing, not a number or out of range.
	 */
	public abstract Number parseStringValue(String p_value);

}
