/*
 * Normalises rating texts, either fractions such as "7/10", plain numbers such as "2.5" or
 * star-glyph strings, into ten canonical star strings from half a star to five stars. It also
 * turns those star strings into scores from 10 to 100. The static tables built at class load feed
 * canonicalize and toInteger. Per-user rating text such as "kodi=0.5/5 user=2/5" is handed
 * unchanged to the superclass constructor.
 */
package tv.selridor.fwrk.media;

import java.io.File;
import java.util.HashMap;

import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.util.pFloatUtil;
import tv.selridor.ptools.lang.util.pStringUtil_NoCheck;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.util.pSmallHashMap_IntValues;

/**
 * User ratings e.g.
 * "metadata.rating" = "kodi=0.5/5 user=2/5"
 * 
 */
public class pUserRatings extends pPlayCount
{
	public static final String TRACE_PREFIX				= "UserRatings";

	/**
	 * Configurable display values for whole-star ratings, each defaulting to the matching run of
	 * star characters.
	 */
	public static final pConfigProperty PROP_VALUE_RATING_1 = new pConfigProperty("object.(1).value", "\u2605", true, true, true, true);	// 1.0/5
	public static final pConfigProperty PROP_VALUE_RATING_2 = new pConfigProperty("object.(2).value", "\u2605\u2605", true, true, true, true);	// 2.0/5
	public static final pConfigProperty PROP_VALUE_RATING_3 = new pConfigProperty("object.(3).value", "\u2605\u2605\u2605", true, true, true, true);	// 3.0/5
	public static final pConfigProperty PROP_VALUE_RATING_4 = new pConfigProperty("object.(4).value", "\u2605\u2605\u2605\u2605", true, true, true, true);	// 4.0/5
	public static final pConfigProperty PROP_VALUE_RATING_5 = new pConfigProperty("object.(5).value", "\u2605\u2605\u2605\u2605\u2605", true, true, true, true);	// 5.0/5
	
	final public static String RATING_0hSTAR = "\u00bd"; 		// 0.5/5
	final public static String RATING_1STAR = "\u2605";		// 1.0/5
	final public static String RATING_1hSTAR = "\u2605\u00bd";	// 1.5/5
	final public static String RATING_2STARS = "\u2605\u2605";	// 2.0/5
	final public static String RATING_2hSTARS = "\u2605\u2605\u00bd";	// 2.5/5
	final public static String RATING_3STARS = "\u2605\u2605\u2605";	// 3.0/5
	final public static String RATING_3hSTARS = "\u2605\u2605\u2605\u00bd";	// 3.5/5
	final public static String RATING_4STARS = "\u2605\u2605\u2605\u2605";	// 4.0/5
	final public static String RATING_4hSTARS = "\u2605\u2605\u2605\u2605\u00bd";	// 4.5/5
	final public static String RATING_5STARS = "\u2605\u2605\u2605\u2605\u2605";	// 5.0/5
	
	/**
	 * The first table maps raw texts, including each star string to itself, to canonical stars.
	 * The "H" table maps the integer part of an x.5 rating ("3" gives 3.5 stars), and the "15"
	 * table maps whole ratings 1 to 5; "0" is only in the half table.
	 */
	private static final HashMap<String, String> CANONILIZE_RATINGS 	= new HashMap<String, String>();
	private static final HashMap<String, String> CANONILIZEH_RATINGS 	= new HashMap<String, String>();
	private static final HashMap<String, String> CANONILIZE15_RATINGS 	= new HashMap<String, String>();
	static
	{
		CANONILIZE_RATINGS.put(".5/5", RATING_0hSTAR);	CANONILIZE_RATINGS.put("0.5/5", RATING_0hSTAR);	CANONILIZEH_RATINGS.put("0", RATING_0hSTAR);
		CANONILIZE_RATINGS.put("1/5", RATING_1STAR);	CANONILIZE15_RATINGS.put("1", RATING_1STAR);
		CANONILIZE_RATINGS.put("1.5/5", RATING_1hSTAR);	CANONILIZEH_RATINGS.put("1", RATING_1hSTAR);
		CANONILIZE_RATINGS.put("2/5", RATING_2STARS);	CANONILIZE15_RATINGS.put("2", RATING_2STARS);
		CANONILIZE_RATINGS.put("2.5/5", RATING_2hSTARS);CANONILIZEH_RATINGS.put("2", RATING_2hSTARS);
		CANONILIZE_RATINGS.put("3/5", RATING_3STARS);	CANONILIZE15_RATINGS.put("3", RATING_3STARS);
		CANONILIZE_RATINGS.put("3.5/5", RATING_3hSTARS);CANONILIZEH_RATINGS.put("3", RATING_3hSTARS);
		CANONILIZE_RATINGS.put("4/5", RATING_4STARS);	CANONILIZE15_RATINGS.put("4", RATING_4STARS);
		CANONILIZE_RATINGS.put("4.5/5", RATING_4hSTARS);CANONILIZEH_RATINGS.put("4", RATING_4hSTARS);
		CANONILIZE_RATINGS.put("5/5", RATING_5STARS);	CANONILIZE15_RATINGS.put("5", RATING_5STARS);
		CANONILIZE_RATINGS.put("5.5/5", RATING_5STARS);	CANONILIZEH_RATINGS.put("5", RATING_5STARS);
		
		CANONILIZE_RATINGS.put(RATING_0hSTAR, RATING_0hSTAR);
		CANONILIZE_RATINGS.put(RATING_1STAR, RATING_1STAR);
		CANONILIZE_RATINGS.put(RATING_1hSTAR, RATING_1hSTAR);
		CANONILIZE_RATINGS.put(RATING_2STARS, RATING_2STARS);
		CANONILIZE_RATINGS.put(RATING_2hSTARS, RATING_2hSTARS);
		CANONILIZE_RATINGS.put(RATING_3STARS, RATING_3STARS);
		CANONILIZE_RATINGS.put(RATING_3hSTARS, RATING_3hSTARS);
		CANONILIZE_RATINGS.put(RATING_4STARS, RATING_4STARS);
		CANONILIZE_RATINGS.put(RATING_4hSTARS, RATING_4hSTARS);
		CANONILIZE_RATINGS.put(RATING_5STARS, RATING_5STARS);
	}
	
	/**
	 * 20 points per full star and 10 for a half. A lone half star maps to 10; an unknown
	 * string maps to 0.
	 */
	private static final pSmallHashMap_IntValues<CharSequence> INTEGER_RATINGS = new pSmallHashMap_IntValues<CharSequence>();
	static
	{
		// star rating -> 0..100
		INTEGER_RATINGS.put(RATING_0hSTAR		, 10);
		INTEGER_RATINGS.put(RATING_1STAR		, 20);
		INTEGER_RATINGS.put(RATING_1hSTAR		, 30);
		INTEGER_RATINGS.put(RATING_2STARS		, 40);
		INTEGER_RATINGS.put(RATING_2hSTARS		, 50);
		INTEGER_RATINGS.put(RATING_3STARS		, 60);
		INTEGER_RATINGS.put(RATING_3hSTARS		, 70);
		INTEGER_RATINGS.put(RATING_4STARS		, 80);
		INTEGER_RATINGS.put(RATING_4hSTARS		, 90);
		INTEGER_RATINGS.put(RATING_5STARS		, 100);
	}
	
	// *STAR_EQs
	private static final String[] RATING_STAREQ = { "*=0", "*=1", "*=2", "*=3", "*=4", "*=5" };
	
	/**
	 * One reused pSubString per thread, so toInteger can look up a range of a string without
	 * creating a substring and without sharing state between threads.
	 */
	private static final ThreadLocal<pSubString> m_data_substring = 
		new ThreadLocal<pSubString>()
		{
			@Override protected pSubString initialValue() { return new pSubString("", 0, 0); }
		};
		
	//******************************************************************************************************************
	
	/**
	 * p_value e.g. 'kodi=2.5/5 user=2/5'
	 */
	public pUserRatings(final String p_value, final File p_file) { super(p_value, p_file); }
	
	/**
	 * A fraction is scaled to a scale of 5, then split into whole and half: "4/5" gives 4.0 and
	 * then four stars, and "7/10" gives 3.5 and then 3.5 stars from the half table. Results with
	 * no table entry return null, e.g. "0/5" or "6/5". Text that is neither a fraction nor a
	 * number falls back to a direct lookup, which is how star strings map to themselves.
	 */
	public static String canonicalize(final String p_value)
	{
		if(p_value == null) return p_value;

		final int i_pos = p_value.indexOf('/', 0);
		if(i_pos > 0)
		{
			final float i_value = pFloatUtil.parseFloat(pStringUtil_NoCheck.trim(p_value, 0, i_pos), -1); // e.g. 4/5
			final float i_max = pFloatUtil.parseFloat(pStringUtil_NoCheck.trim(p_value, i_pos+1, p_value.length()), -1);// e.g. 4/5
			if(!(i_value >= 0 && i_max > 0))
				return null;
			
			// reset to "5"
			final float f = 5 / i_max;
			final float i_5_value = i_value * f;
			
			// Any fraction selects the half table by the integer part, so 3.2 also maps to 3.5
			// stars.
			return (i_5_value % 1 > 0) ? CANONILIZEH_RATINGS.get(pString.toString((int)i_5_value)) : CANONILIZE15_RATINGS.get(pString.toString((int)i_5_value));
		}
		else
		{
			final float i_value = pFloatUtil.parseFloat(p_value.trim(), -1);// e.g. 4/5
			return (i_value >= 0) ? ((i_value % 1 > 0) ? CANONILIZEH_RATINGS.get(pString.toString((int)i_value)) : CANONILIZE15_RATINGS.get(pString.toString((int)i_value))) : CANONILIZE_RATINGS.get(p_value);
		}
	}
	/**
	 * Scores are divided by 20: 70 gives 3.5 and then 3.5 stars, 40 gives two stars, and 15 gives
	 * 0.75 and then half a star. 0 or less returns "" and 100 or more returns five stars.
	 */
	public static String canonicalize(final int p_value)
	{
		if(p_value <= 0)
			return "";
		else if(p_value >= 100)
			return RATING_5STARS;
		
		final float i_value = p_value / 20f;// e.g. 4/5
		return (i_value < 0) ? CANONILIZE_RATINGS.get(pString.toString(p_value)) : ((i_value % 1 > 0) ? CANONILIZEH_RATINGS.get(pString.toString((int)i_value)) : CANONILIZE15_RATINGS.get(pString.toString((int)i_value)));		
	}
	
	public static int toInteger(final CharSequence p_value)
	{
		return INTEGER_RATINGS.get(p_value, 0);
	}
	
	/**
	 * The wrapper is overwritten on the next call from the same thread, so the lookup must finish
	 * here; unmatched ranges give 0.
	 */
	public static int toInteger(final String p_value, final int p_start, final int p_end)
	{
		final pSubString i_sstring = m_data_substring.get();
		i_sstring.init(p_value, p_start, p_end);
		return INTEGER_RATINGS.get(i_sstring, 0);
	}
	
	/**
	 * Returns "*=n" for n in 0..5, otherwise p_default.
	 */
	public static String canonicalizeStarEq(final int n,  final String p_default)
	{
		// The bound comes from the array length, so n outside 0 to 5 returns p_default.
		return ((n < 0 || n >= RATING_STAREQ.length) ? p_default : RATING_STAREQ[n]);
	}
}
