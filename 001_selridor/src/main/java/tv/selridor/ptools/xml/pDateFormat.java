package tv.selridor.ptools.xml;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Thread safe class to format a Date to a valid XML Date format (.. so called XML datetime format).
 * 
 *
 */
public class pDateFormat {

	/**
	 * XML Date format.
	 */
	public static final String XML_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	
	/**
	 * SimpleDateFormat keeps mutable state, so every use is serialized on this instance.
	 */
	private final SimpleDateFormat m_dformat = new SimpleDateFormat(XML_DATETIME_FORMAT);
	
	/**
	 * Default empty constructor.
	 */
	public pDateFormat() {
		super();
	}

	/**
	 * Format given date. 
	 * 	@param p_date the date to format.
	 *	@return formatted date.
	 */
  public String format(Date p_date)
  {
     synchronized(m_dformat)
     {
        // The pattern has no zone or milliseconds; the default time zone is used.
        return m_dformat.format(p_date);
     }
  }
  
	/**
	 * Format current date and time. 
	 *	@return formatted current date.
	 */
  public String currentDateTime()
  {
     return format(new Date());
  }
}
