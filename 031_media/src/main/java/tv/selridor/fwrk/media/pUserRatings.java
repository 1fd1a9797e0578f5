/*
 * Converts user ratings between free text, star strings and a 0 to 100 integer scale. Numbers,
 * with or without a "/max" part, are scaled to five, and any fraction above a whole number adds a
 * half star. Text that is not a number is matched as a star string. Star strings map to integers
 * through INTEGER_RATINGS, and the static tables are filled once when the class loads. Instances
 * only pass their value and file to the parent constructor.
 */
package tv.selridor.fwrk.media;

import java.io.File;
import java.util.HashMap;

import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.util.pStringUtil_NoCheck;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.util.pSmallHashMap_IntValues;

public class pUserRatings extends pPlayCount
{
	public static final String TRACE_PREFIX = "UserRatings";
	public static final pConfigProperty PROP_VALUE_RATING_1 = new pConfigProperty("object.(1).value", "\u2605", true, true, true, true);
	public static final pConfigProperty PROP_VALUE_RATING_2 = new pConfigProperty("object.(2).value", "\u2605\u2605", true, true, true, true);
	public static final pConfigProperty PROP_VALUE_RATING_3 = new pConfigProperty("object.(3).value", "\u2605\u2605\u2605", true, true, true, true);
	public static final pConfigProperty PROP_VALUE_RATING_4 = new pConfigProperty("object.(4).value", "\u2605\u2605\u2605\u2605", true, true, true, true);
	public static final pConfigProperty PROP_VALUE_RATING_5 = new pConfigProperty("object.(5).value", "\u2605\u2605\u2605\u2605\u2605", true, true, true, true);
	
	public static final String RATING_0hSTAR = "\u00BD";
	public static final String RATING_1STAR = "\u2605";
	public static final String RATING_1hSTAR = "\u2605" + "\u00BD";
	public static final String RATING_2STARS = "\u2605" + "\u2605";
	public static final String RATING_2hSTARS = "\u2605" + "\u2605" + "\u00BD";
	public static final String RATING_3STARS = "\u2605" + "\u2605" + "\u2605";
	public static final String RATING_3hSTARS = "\u2605" + "\u2605" + "\u2605" + "\u00BD";
	public static final String RATING_4STARS = "\u2605" + "\u2605" + "\u2605" + "\u2605";
	public static final String RATING_4hSTARS = "\u2605" + "\u2605" + "\u2605" + "\u2605" + "\u00BD";
	public static final String RATING_5STARS = "\u2605" + "\u2605" + "\u2605" + "\u2605" + "\u2605";
	// free-form ratings ("3/5", "3.5/5", star strings) to star strings
	private static final HashMap<String, String> CANONILIZE_RATINGS = new HashMap<String, String>();
	// integer part of a rating with a half star to star strings
	private static final HashMap<String, String> CANONILIZEH_RATINGS = new HashMap<String, String>();
	// whole-number ratings to star strings
	private static final HashMap<String, String> CANONILIZE15_RATINGS = new HashMap<String, String>();
	private static final pSmallHashMap_IntValues<CharSequence> INTEGER_RATINGS = new pSmallHashMap_IntValues<CharSequence>();
	/**
	 * Indexed by star count: entry n is "*=n", read by canonicalizeStarEq.
	 */
	private static final String[] RATING_STAREQ = {"*=0", "*=1", "*=2", "*=3", "*=4", "*=5"};
	
	/**
	 * Star-string keys map to themselves, so an already canonical rating passes through
	 * canonicalize unchanged.
	 */
	static
	{
		CANONILIZE_RATINGS.put(".5/5", RATING_0hSTAR);
		CANONILIZE_RATINGS.put("0.5/5", RATING_0hSTAR);
		CANONILIZEH_RATINGS.put("0", RATING_0hSTAR);
		CANONILIZE_RATINGS.put("1/5", RATING_1STAR);
		CANONILIZE15_RATINGS.put("1", RATING_1STAR);
		CANONILIZE_RATINGS.put("1.5/5", RATING_1hSTAR);
		CANONILIZEH_RATINGS.put("1", RATING_1hSTAR);
		CANONILIZE_RATINGS.put("2/5", RATING_2STARS);
		CANONILIZE15_RATINGS.put("2", RATING_2STARS);
		CANONILIZE_RATINGS.put("2.5/5", RATING_2hSTARS);
		CANONILIZEH_RATINGS.put("2", RATING_2hSTARS);
		CANONILIZE_RATINGS.put("3/5", RATING_3STARS);
		CANONILIZE15_RATINGS.put("3", RATING_3STARS);
		CANONILIZE_RATINGS.put("3.5/5", RATING_3hSTARS);
		CANONILIZEH_RATINGS.put("3", RATING_3hSTARS);
		CANONILIZE_RATINGS.put("4/5", RATING_4STARS);
		CANONILIZE15_RATINGS.put("4", RATING_4STARS);
		CANONILIZE_RATINGS.put("4.5/5", RATING_4hSTARS);
		CANONILIZEH_RATINGS.put("4", RATING_4hSTARS);
		CANONILIZE_RATINGS.put("5/5", RATING_5STARS);
		CANONILIZE15_RATINGS.put("5", RATING_5STARS);
		CANONILIZE_RATINGS.put("5.5/5", RATING_5STARS);
		// A rating above five whole stars with a fraction, such as 5.3, still finds five stars
		// through this key.
		CANONILIZEH_RATINGS.put("5", RATING_5STARS);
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

		// Each whole star is worth 20 and a half star adds 10, so a lone half star maps to 10 and
		// toInteger(canonicalize(10)) is 10, as 30 round-trips to 30.
		INTEGER_RATINGS.put(RATING_0hSTAR, 10);
		INTEGER_RATINGS.put(RATING_1STAR, 20);
		INTEGER_RATINGS.put(RATING_1hSTAR, 30);
		INTEGER_RATINGS.put(RATING_2STARS, 40);
		INTEGER_RATINGS.put(RATING_2hSTARS, 50);
		INTEGER_RATINGS.put(RATING_3STARS, 60);
		INTEGER_RATINGS.put(RATING_3hSTARS, 70);
		INTEGER_RATINGS.put(RATING_4STARS, 80);
		INTEGER_RATINGS.put(RATING_4hSTARS, 90);
		INTEGER_RATINGS.put(RATING_5STARS, 100);		
	}
		
	// per-thread reusable substring for map lookups without allocation
	private static final ThreadLocal<pSubString> m_data_substring =
		new ThreadLocal<pSubString>()
 	{
		// Each thread starts with an empty substring, which toInteger rebinds before every lookup.
		@Override
		protected pSubString initialValue()
 		{
			return new pSubString("", 0, 0);
		}
	};
	
	/**
	 * Passes the value and file straight to the parent constructor.
	 */
	public pUserRatings(String p_value, File p_file)
	{
		super(p_value, p_file);
	}
	
	/**
	 * Null gives null. With a '/' after the first character, both sides are parsed with -1 passed
	 * as the fallback, and the rating is scaled to five. "7/10" becomes 3.5, whose fraction
	 * selects CANONILIZEH_RATINGS["3"], three and a half stars, while "3/5" gives exactly 3 and
	 * three stars. Whole results outside the tables, such as "0/5" or "6/5", give null.
	 */
	public static String canonicalize(String p_value)
	{
		if (p_value == null)
 		{
			return null;
		}
 		
		int i_pos = p_value.indexOf('/');
		if (i_pos > 0)
 		{
			float i_value = pString.parseFloat(pStringUtil_NoCheck.trim(p_value, 0, i_pos), -1);
			float i_max = pString.parseFloat(pStringUtil_NoCheck.trim(p_value, i_pos + 1, p_value.length()), -1);
			// A zero or unparsable maximum, or an unparsable or negative value, gives null without
			// any table lookup.
			if (i_value >= 0 && i_max > 0)
 			{			
				// scale to a rating out of 5
				float f = 5 / i_max;
				i_value *= f;
				if (i_value % 1 > 0)
					return CANONILIZEH_RATINGS.get(pString.toString((int) i_value));
				else
					return CANONILIZE15_RATINGS.get(pString.toString((int) i_value));
			}
			else
			{
				return null;
			}	
		}
 		else 
		{
			// Without a slash, or with one at index 0, a plain number is treated as already out of
			// five: "2.5" gives two and a half stars. Anything that does not parse to zero or
			// more, such as a star string, is looked up untrimmed in CANONILIZE_RATINGS.
			float i_value = pString.parseFloat(p_value.trim(), -1);
			if (i_value >= 0)
			{				
				if (i_value % 1 > 0)
					return CANONILIZEH_RATINGS.get(pString.toString((int) i_value));
				else
					return CANONILIZE15_RATINGS.get(pString.toString((int) i_value));
			}
			else
			{
				return CANONILIZE_RATINGS.get(p_value);
			}
 		}	
	}
	
	/**
	 * Zero or below gives an empty string and 100 or more gives five stars. In between, a value
	 * that is not a multiple of 20 keeps its whole stars and adds a half: 45 is 2.25 and gives two
	 * and a half stars, 5 gives a lone half star, 99 gives four and a half, and 40 gives exactly
	 * two.
	 */
	public static String canonicalize(int p_value)
	{
		if (p_value <= 0)
 		{
			return "";
		}
 		else if (p_value >= 100)
 		{
			return pUserRatings.RATING_5STARS;
		}
		else
		{
			// 0..100 scale, 20 per star
			float i_value = p_value / 20.0F;
			if (i_value >= 0)
 			{				
				if (i_value % 1 > 0)
					return CANONILIZEH_RATINGS.get(pString.toString((int) i_value));
				else
					return CANONILIZE15_RATINGS.get(pString.toString((int) i_value));
			}
			else
			{
				return CANONILIZE_RATINGS.get(pString.toString(p_value));
			}
		}
	}
	
	/**
	 * Expects a canonical star string; other text such as "3/5" gives 0, so text should pass
	 * through canonicalize first: toInteger(canonicalize("7/10")) is 70.
	 */
	public static int toInteger(String p_value)
	{
		Integer i = INTEGER_RATINGS.get(p_value);
		return i == null ? 0 : i;
	}
	
	/**
	 * Looks up the range from p_start to p_end without allocating a String, through this thread's
	 * pSubString, which is rebound on each call; a shared instance would let concurrent calls
	 * overwrite each other's range. A match depends on that pSubString comparing equal to the
	 * stored String keys.
	 */
	public static int toInteger(String p_value, int p_start, int p_end)
	{
		pSubString i_sstring = m_data_substring.get();
		i_sstring.init(p_value, p_start, p_end);
		
		Integer i = INTEGER_RATINGS.get(i_sstring);
		return i == null ? 0 : i;
	}
	
	/**
	 * Returns "*=n" for n from 0 to 5 and p_default for any other n, such as 6 or -1.
	 */
	public static String canonicalizeStarEq(int n, String p_default) 
	{
		if (n < 0 || n >= RATING_STAREQ.length) return p_default;
		return RATING_STAREQ[n];
	}
}
