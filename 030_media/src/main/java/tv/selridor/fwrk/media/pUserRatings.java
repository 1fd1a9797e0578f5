package tv.selridor.fwrk.media;

import java.io.File;
import java.util.HashMap;

import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.util.pSmallHashMap_IntValues;

/**
 * User ratings values class wrapper. The data is stored per system user, so
 * the same media files can have different ratings per user.
 */
public class pUserRatings extends pPlayCount
{
    /////////////////////////////////////////////////////////////////////////////
    //                       C L A S S   C O N S T A N T S                     //
    /////////////////////////////////////////////////////////////////////////////

    /** User ratings trace prefix. */
    public static final String TRACE_PREFIX = "UserRatings";

    /**
     * Default values are the plain star strings for ratings 1 to 5.
     */
    public static final pConfigProperty PROP_VALUE_RATING_1 = new pConfigProperty("object.(1).value", "\u2605", true, true, true, true);
    public static final pConfigProperty PROP_VALUE_RATING_2 = new pConfigProperty("object.(2).value", "\u2605\u2605", true, true, true, true);
    public static final pConfigProperty PROP_VALUE_RATING_3 = new pConfigProperty("object.(3).value", "\u2605\u2605\u2605", true, true, true, true);
    public static final pConfigProperty PROP_VALUE_RATING_4 = new pConfigProperty("object.(4).value", "\u2605\u2605\u2605\u2605", true, true, true, true);
    public static final pConfigProperty PROP_VALUE_RATING_5 = new pConfigProperty("object.(5).value", "\u2605\u2605\u2605\u2605\u2605", true, true, true, true);
    
    /** Canonical half a star rating. */
    public static final String RATING_0hSTAR  = "\u00BD";

    /** Canonical one star rating. */
    public static final String RATING_1STAR   = "\u2605";

    /** Canonical one and a half stars rating. */
    public static final String RATING_1hSTAR  = "\u2605\u00BD";

    /** Canonical two stars rating. */
    public static final String RATING_2STARS  = "\u2605\u2605";
    
    /** Canonical two and a half stars rating. */
    public static final String RATING_2hSTARS = "\u2605\u2605\u00BD";
    
    /** Canonical three stars rating. */
    public static final String RATING_3STARS  = "\u2605\u2605\u2605";
    
    /** Canonical three and a half stars rating. */
    public static final String RATING_3hSTARS = "\u2605\u2605\u2605\u00BD";

    /** Canonical four stars rating. */
    public static final String RATING_4STARS  = "\u2605\u2605\u2605\u2605";

    /** Canonical four and a half stars rating. */
    public static final String RATING_4hSTARS = "\u2605\u2605\u2605\u2605\u00BD";

    /** Canonical five stars rating. */
    public static final String RATING_5STARS  = "\u2605\u2605\u2605\u2605\u2605";
    
    private static final HashMap<String, String> CANONILIZE_RATINGS;
    /**
     * Keyed by CharSequence so toInteger(String, int, int) can look up a pSubString view of the
     * caller's string without building a new String.
     */
    private static final pSmallHashMap_IntValues<CharSequence>   INTEGER_RATINGS;

    /** "*=n" forms for n from 0 to 5. */
    private static final String[] RATING_STAREQ = { "*=0", "*=1", "*=2", "*=3", "*=4", "*=5" };

    /**
     * Substring ThreadLocal instance cache member
     */
    private static final ThreadLocal<pSubString>    m_data_substring;

    static
    {
        CANONILIZE_RATINGS = new HashMap<String, String>();
        CANONILIZE_RATINGS.put(".5/5", RATING_0hSTAR);
        CANONILIZE_RATINGS.put("0.5/5", RATING_0hSTAR);
        CANONILIZE_RATINGS.put("1/5", RATING_1STAR);
        CANONILIZE_RATINGS.put("1.5/5", RATING_1hSTAR);
        CANONILIZE_RATINGS.put("2/5", RATING_2STARS);
        CANONILIZE_RATINGS.put("2.5/5", RATING_2hSTARS);
        CANONILIZE_RATINGS.put("3/5", RATING_3STARS);
        CANONILIZE_RATINGS.put("3.5/5", RATING_3hSTARS);
        CANONILIZE_RATINGS.put("4/5", RATING_4STARS);
        CANONILIZE_RATINGS.put("4.5/5", RATING_4hSTARS);
        CANONILIZE_RATINGS.put("5/5", RATING_5STARS);
        // Values from 5 up to below 6 out of five are capped at five stars, e.g. "11/10" scales to
        // 5.5. Values of 6 and above have no key and give null.
        CANONILIZE_RATINGS.put("5.5/5", RATING_5STARS);

        // Identity entries let a star string that is already canonical pass through the direct
        // lookup in canonicalize(String).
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

        INTEGER_RATINGS = new pSmallHashMap_IntValues<CharSequence>();
        // Steps of 10 per half star, with one star at 20. The half star maps to 10,
        // which canonicalize(int) turns back into the half star.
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
        
        // One pSubString per thread, since toInteger(String, int, int) re-points it on every call
        // and a shared instance would let threads overwrite each other's bounds.
        m_data_substring = new ThreadLocal<pSubString>()
        {
            @Override
            protected pSubString initialValue()
            {
                return new pSubString("", 0, 0);
            }
        };
    }

    /////////////////////////////////////////////////////////////////////////////
    //                          P U B L I C   M E T H O D S                    //
    /////////////////////////////////////////////////////////////////////////////

    public pUserRatings(String p_value, File p_file)
    {
        super(p_value, p_file);
    }

    /**
     * Transforms a user rating given as a picture of stars, a number out of
     * five or a fraction such as &quot;3/5&quot; into the half-star rating
     * system. In case the provided user rating cannot be canonicalized the
     * result is null.
     * 
     * @param p_value the star characters, a number out of five or a fraction
     * 
     * @return the provided user rating normalized to half-star rating system
     * 
     * @see #canonicalize(int)
     */
    public static String canonicalize(String p_value)
    {
        if (p_value == null)
        {
            return null;
        }
        else
        {
            // '/' must not be the first character. "/5" falls through to the number branch and
            // then to the direct lookup, which gives null.
            int i_pos = p_value.indexOf('/');
            if (i_pos > 0)
            {
                float i_value = pString.parseFloat(pSubString.trimSubstring(p_value, 0, i_pos), -1.0f);
                float i_max = pString.parseFloat(pSubString.trimSubstring(p_value, i_pos + 1), -1.0f);
                // Rejects unparsable parts, which come back as -1. Also rejects a zero or negative
                // maximum, which would divide by zero below.
                if ((i_value >= 0.0f) && (i_max > 0.0f))
                {
                    // Scales to a value out of five, e.g. "7/10" gives factor 0.5 and 3.5, hence
                    // three and a half stars. Any non-zero fractional part picks the half star
                    // above the integer part, so 3.2 and 3.9 both give three and a half.
                    final float i_factor = 5.0f / i_max;
                    i_value *= i_factor;
                    if ((i_value % 1.0f) > 0)
                    {
                        return CANONILIZE_RATINGS.get(pString.toString((int)i_value) + ".5/5");
                    }
                    else
                    {
                        // A whole 0 has no "0/5" key and gives null.
                        return CANONILIZE_RATINGS.get(pString.toString((int)i_value) + "/5");
                    }
                }
                else
                {
                    return null;
                }
            }
            else
            {
                // A plain number is read as out of five: "4" gives four stars, "0.3" gives a half
                // star, and "7" has no key and gives null.
                final float i_value = pString.parseFloat(p_value.trim(), -1.0f);
                if (i_value >= 0.0f)
                {
                    if ((i_value % 1.0f) > 0)
                    {
                        return CANONILIZE_RATINGS.get(pString.toString((int)i_value) + ".5/5");
                    }
                    else
                    {
                        return CANONILIZE_RATINGS.get(pString.toString((int)i_value) + "/5");
                    }
                }
                else
                {
                    // Non-numeric input is looked up as is, so only canonical star strings come
                    // back; anything else gives null.
                    return CANONILIZE_RATINGS.get(p_value);
                }
            }
        }
    }

    /**
     * Transforms an integer value out of hundred to the half-star rating
     * system. Values of 100 and above give five stars, values of 0 and below
     * give an empty string.
     *
     * @param p_value an integer value out of hundred
     *
     * @return the provided user rating normalized to half-star rating system
     * 
     * @see #canonicalize(String)
     */
    public static String canonicalize(int p_value)
    {
        // Returns the empty string here, where canonicalize(String) returns null.
        if (p_value <= 0)
        {
            return "";
        }
        else if (p_value >= 100)
        {
            return RATING_5STARS;
        }
        else
        {
            // 20 points per star: 50 gives 2.5, two and a half stars; 45 gives 2.25 and also two
            // and a half; 5 gives 0.25, a half star.
            final float i_value = p_value / 20.0f;
            if (i_value >= 0.0f)
            {
                if ((i_value % 1.0f) > 0)
                {
                    return CANONILIZE_RATINGS.get(pString.toString((int)i_value) + ".5/5");
                }
                else
                {
                    return CANONILIZE_RATINGS.get(pString.toString((int)i_value) + "/5");
                }
            }
            else
            {
                return CANONILIZE_RATINGS.get(pString.toString(p_value));
            }
        }
    }

    /**
     * Maps a canonical user rating to an integer value between 0 and 100.
     * 
     * @param p_value canonical user rating. Failing to pass a canonical
     *                value leads to result 0
     * 
     * @return integer value between 0 and 100 representing the user rating
     */
    public static int toInteger(String p_value)
    {
        final Integer i = INTEGER_RATINGS.get(p_value);
        return (i == null) ? 0 : i.intValue();
    }

    /**
     * Maps a canonical user rating, given as part of a string, to an integer
     * value between 0 and 100.
     * 
     * @param p_value string containing the canonical user rating. Failing to
     *                pass a canonical value leads to result 0
     * @param p_start start index of the rating in the string
     * @param p_end   end index of the rating in the string
     * 
     * @return integer value between 0 and 100 representing the user rating
     */
    public static int toInteger(String p_value, int p_start, int p_end)
    {
        // The per-thread instance is overwritten on each call, so it must not be kept past this
        // lookup.
        final pSubString i_sstring = m_data_substring.get();
        i_sstring.init(p_value, p_start, p_end);
        final Integer i = INTEGER_RATINGS.get(i_sstring);
        return (i == null) ? 0 : i.intValue();
    }

    /**
     * Returns "*=n" for n in 0..5, otherwise p_default.
     */
    public static String canonicalizeStarEq(int n, String p_default)
    {
        // Any n outside 0..5 gives p_default.
        return ((n < 0 || n >= RATING_STAREQ.length) ? p_default : RATING_STAREQ[n]);
    }
}
