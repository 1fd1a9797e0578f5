package tv.selridor.ptools.util;

import java.nio.charset.Charset;

/**
 * This interface is intended to be used by class which use a text encoding.
 * 
 *
 */
public interface pUseEncoding {

	/**
	 * Default XML encoding.
	 */
	public static final String XML_DEFAULT_ENCODING = "UTF-8";

	// --------------------------------------------------
	// UTF-8
	// --------------------------------------------------
	
	/**
	 * UTF-8 encoding.
	 */
	public static final String ENCODING_UTF_8 = "UTF-8";

	/**
	 * pEncoding - UTF-8 encoding value.
	 */
	public static final Charset CHARSET_UTF_8 = Charset.forName(ENCODING_UTF_8);

	/**
	 * Exception thrown when UTF-8 is unsupported.
	 */
	public static final String EXCEPTION_UNSUPPORTED_ENCODING_UTF_8 = "Unsupported encoding: " + ENCODING_UTF_8;
	
	// --------------------------------------------------
	// Cp1252
	// --------------------------------------------------
	
	/**
	 * Cp1252 encoding.
	 */
	public static final String ENCODING_CP1252 = "Cp1252";
	
	/**
	 * pEncoding - Cp1252 encoding value.
	 */
	public static final Charset CHARSET_CP1252  = Charset.forName(ENCODING_CP1252);
	
	// --------------------------------------------------
	// ISO-8859-1
	// --------------------------------------------------
	
	/**
	 * ISO-8859-1 encoding.
	 */
	public static final String ENCODING_ISO_8859_1 = "ISO-8859-1";
	
	/**
	 * pEncoding - ISO-8859-1 encoding value.
	 */
	public static final Charset CHARSET_ISO_8859_1 = Charset.forName(ENCODING_ISO_8859_1);
	
	// --------------------------------------------------
	// UTF-16
	// --------------------------------------------------
	
	/**
	 * UTF-16 encoding.
	 */
	public static final String  ENCODING_UTF_16 = "UTF-16";
	
	/**
	 * Exception thrown when UTF-16 is unsupported.
	 */
	public static final String EXCEPTION_UNSUPPORTED_ENCODING_UTF_16 = "Unsupported encoding: " + ENCODING_UTF_16;
	
	/**
	 * UTF-16BE encoding.
	 */
	public static final String  ENCODING_UTF_16BE = "UTF-16BE";
	
	/**
	 * pEncoding - UTF-16BE encoding value.
	 */
	public static final Charset CHARSET_UTF_16BE = Charset.forName(ENCODING_UTF_16BE);
	
	/**
	 * UTF-16LE encoding.
	 */
	public static final String  ENCODING_UTF_16LE = "UTF-16LE";
	
	/**
	 * pEncoding - UTF-16LE encoding value.
	 */
	public static final Charset CHARSET_UTF_16LE = Charset.forName(ENCODING_UTF_16LE);

	/**
	 * Return encoding set.
	 * 	@return encoding set.
	 */
	public Charset getEncoding();
	
	/**
	 * Set encoding and return previous one. 	
	 * 	@param pEncoding the encoding to be set.
	 *	@return previous encoding (if exists).
	 */
	public Charset setEncoding(Charset pEncoding);
	
	/**
	 * Set user set encoding flag.
	 * 	@param pSet the flag value to set.
	 */
	public void setUserSetEncoding(boolean pSet);

	/**
	 * Return true when user explicitly set encoding to use.
	 * 	@return true when user explicitly set encoding to use.
	 */
	public boolean getUserSetEncoding();
	
}
