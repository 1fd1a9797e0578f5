package tv.selridor.ptools.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Tries many formats in order and remembers the last one that succeeded. parse changes m_last, and
 * DateFormat instances are not safe for concurrent use, so shared instances need outside locking.
 */
public class pDateTimeParser {
	// @Fields
	//-------------------------------------------------------------
	private ArrayList<DateFormat> m_parsers =  new ArrayList<DateFormat>();
	private DateFormat m_last;
	private static final pDateTimeParser DEFAULT = new pDateTimeParser();
	
	// @Constructor
	//-------------------------------------------------------------
	public pDateTimeParser(){
		// Each of the 4×4 = 16 style pairs adds one default-locale format plus one per available
		// locale, which makes construction and a failing parse costly.
		Locale[] i_locales = DateFormat.getAvailableLocales();
		int[] styles = {DateFormat.FULL, DateFormat.LONG, DateFormat.MEDIUM,DateFormat.SHORT};
		int[] i_styles = styles;
		//-- Default Formats
		m_parsers.add( new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSXX" )); // Pad milisecond to 3 decimal numbers
		m_parsers.add( new SimpleDateFormat( "yyyy:MM:dd HH:mm:ss" ));
		m_parsers.add( new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ));
		m_parsers.add( new SimpleDateFormat( "yyyy-MM-dd" ));
		m_parsers.add( DateFormat.getDateTimeInstance( ));
		
		
		for (int i=0;i<i_styles.length; i++){
			for (int j=0;j<i_styles.length; j++){
				m_parsers.add( DateFormat.getDateTimeInstance( i_styles[i], i_styles[j] ));
				for (int k=0;k<i_locales.length; k++){
					m_parsers.add( DateFormat.getDateTimeInstance( i_styles[i], i_styles[j], i_locales[k] ));
				}
			}
		}
		
		//-- Last Resort Another batch of commonly used formats
		m_parsers.add( new SimpleDateFormat( "M/d/yy H:m:s" ));
		m_parsers.add( new SimpleDateFormat( "M/d/yy H:m" ));
		m_parsers.add( new SimpleDateFormat( "M/d/yy" ));
	}
	
	//-------------------------------------------------------------
	// @Date Formater
	//-------------------------------------------------------------
	public Date parse(String p_date) throws ParseException{
		// The last successful format is tried first, which speeds up runs of input with the same
		// shape. The remembered format is only used if it reads the whole text. DateFormat.parse(String)
		// may stop before the end of the text, so in the loop whichever format is tried first can
		// accept input and drop the rest.
		if (m_last != null){
			//-- We have a processor that worked last time. Try it first
			ParsePosition i_pos = new ParsePosition(0);
			Date i_last = m_last.parse(p_date, i_pos);
			if (i_last != null && i_pos.getIndex() == p_date.length()){
				return i_last;
			}
			//-- EXPECTED: This parser does not match
		}
		
		//-- Loop through the parsers until one succeeds
		for (int i=0;i<m_parsers.size(); i++){
			try{
				DateFormat i_parser = m_parsers.get(i);
				Date i_result =  i_parser.parse(p_date);
				m_last = i_parser;
				return i_result;
			}catch(ParseException e){
				//-- EXPECTED: Invalid parser
			}
		}
		
		//-- Report a single error
		return m_parsers.get(0).parse(p_date);
	}
	
	//-------------------------------------------------------------
	// @Date Parser Support
	//-------------------------------------------------------------
	/**
	 * Add the given parser
	 * @param p_parser
	 * @return true if the parser was added
	 */
	public boolean addParser(DateFormat p_parser) {
		// Added parsers go at the end of the list, after the fallback formats.
		return m_parsers.add(p_parser);
	}
	
	//-------------------------------------------------------------
	// @Date Parser
	//-------------------------------------------------------------
	/**
	 * Try to parse this date using all possible formats
	 * @param p_date the date
	 * @return the parsed date
	 * @throws ParseException
	 */
	public static Date parseDateTime(String p_date) throws ParseException{
		// DEFAULT is shared; the lock keeps callers from using its formats and m_last at the same
		// time.
		synchronized(DEFAULT){
			return DEFAULT.parse(p_date);
		}
	}
}
