package tv.selridor.ptools.util;

import java.util.Date;
import java.util.Properties;

import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.string.pString;

/**
 * <p>
 * A specialized property that returns a date object which represents a property. 
 * </p>
 * @see pProperties
 * @see Properties
 */
public class pDateProperty extends pLongProperty{
	//-------------------------------------------------------------
	// @Constructor
	//-------------------------------------------------------------
	/**
	 * Default Constructor
	 */
	public pDateProperty(String p_name) {
		super(p_name, 0L, 0L);
	}
	
	//---------------------------------------------------------------------
	//-- Properties Method
	//---------------------------------------------------------------------
	/**
	 * Returns the default date for this property
	 * @return the default date value
	 */
	public Date getDefaultDate(){
		// Subclasses may override this. Here getDate gives null whenever the value is absent,
		// unparsable or not above getMinimumLong.
		return null;
	}
	
	/**
	 * Returns a date value of this property from a property object 
	 * @param p_properties the properties
	 * @return the date value represented by this property
	 */
	public Date getDate(Properties p_properties){
		//-- Get the value
		String i_value = getValue(p_properties);
		if (i_value != null){
			try {
				// Decimal milliseconds since the epoch. Text that throws NumberFormatException, or
				// a value not above getMinimumLong, falls back to getDefaultDate. Example: "1000"
				// gives new Date(1000) when getMinimumLong() is below 1000.
				long i_lvalue = pLongUtil.parsePositiveLong(i_value, 0, i_value.length(), 10);
				if (i_lvalue > getMinimumLong()){
					return new Date(i_lvalue);
				}
			}catch(NumberFormatException e){
				//-- Ignore this and resort to the default value
			}
		}
		return getDefaultDate();
	}
	
	/**
	 * Returns a date value of this property from a property object 
	 * @param p_properties the properties
	 * @return the date value represented by this property
	 */
	public Date getDate(Properties p_properties, pHasID p_host){
		// Resolves the text through the host, then applies the same rules as getDate(String).
		return getDate(getValue(p_properties, p_host));
	}
	
	public Date getDate(String p_value){
		//-- Get the value
		if (p_value != null){
			try {
				long i_lvalue = pLongUtil.parsePositiveLong(p_value, 0, p_value.length(), 10);
				if (i_lvalue > getMinimumLong()){
					return new Date(i_lvalue);
				}
			}catch(NumberFormatException e){
				//-- Ignore this and resort to the default value
			}
		}
		return getDefaultDate();
	}
	
	/**
	 * Returns a long value of this property from a property object 
	 * @param p_properties the properties
	 * @return the time value represented by this property
	 */
	public long getTime(Properties p_properties){
		//-- Get the value
		String i_value = getValue(p_properties);
		if (i_value != null){
			try {
				long i_lvalue = pLongUtil.parsePositiveLong(i_value, 0, i_value.length(), 10);
				if (i_lvalue > getMinimumLong()){
					return i_lvalue;
				}
			}catch(NumberFormatException e){
				//-- Ignore this and resort to the default value
			}
		}
		// The time getters fall back to getDefaultLong, while the date getters fall back to
		// getDefaultDate, so the two defaults can differ.
		return getDefaultLong();
	}
	
	/**
	 * Returns a long value of this property from a property object 
	 * @param p_properties the properties
	 * @return the time value represented by this property
	 */
	public long getTime(Properties p_properties, pHasID p_host){
		return getTime(getValue(p_properties, p_host));
	}
	
	public long getTime(String p_value){
		//-- Get the value
		if (p_value != null){
			try {
				long i_lvalue = pLongUtil.parsePositiveLong(p_value, 0, p_value.length(), 10);
				if (i_lvalue > getMinimumLong()){
					return i_lvalue;
				}
			}catch(NumberFormatException e){
				//-- Ignore this and resort to the default value
			}
		}
		return getDefaultLong();
	}
	
	/**
	 * Does the Actual setting of the value 
	 */
	public Object setValue(pProperties p_properties, pHasID p_host, Date p_value){
		if (p_properties == null) return null;
		// A null date removes the key, and the return is what remove returns. Dates are otherwise
		// stored as decimal millisecond text, the form the getters parse.
		if (p_value == null) return p_properties.remove(resolveID(p_host));
		else return p_properties.setProperty(resolveID(p_host), pString.toString(p_value.getTime()));
	}
	
	/**
	 * Does the Actual setting of the value 
	 */
	public Object setValue(pProperties p_properties, pHasID p_host, long p_value){
		if (p_properties == null) return null;
		// Zero and negative times remove the key instead of being stored, so setValue with 0
		// clears the property.
		if (p_value <= 0) return p_properties.remove(resolveID(p_host));
		return p_properties.setProperty(resolveID(p_host), pString.toString(p_value));
	}
	
}
