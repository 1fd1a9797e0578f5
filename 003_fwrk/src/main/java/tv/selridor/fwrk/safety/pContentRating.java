/*
 * Models a TV content rating (a standard, a rating within it and a numeric score) parsed from
 * "standard|rating|score" codes and enriched with type, country and description from component
 * properties. A static block loads those properties into a shared case-insensitive map.
 * getSingleInstance turns a code or property key into a normalized code and passes it through a
 * synchronized cache, so repeated codes reuse one object. getInstance splits a separated list of
 * codes and picks one by country and score, and getContentRating feeds it metadata read from an
 * arbitrary object. The country helpers read the "countries" property as alternating code and name
 * entries.
 */
package tv.selridor.fwrk.safety;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTokenizer;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.swing.util.pSwingObject;

public class pContentRating implements Serializable, Comparable<pContentRating>, pString.pHasJSONString
{
    private static final long serialVersionUID = 3168646011926832212L;
    
    public static final String TRACE_PREFIX = "ContentRating";
    
    /**
     * Only used to find "<country>-tv" property aliases; it differs from LCOUNTRY just in its
     * fallback when user.country is unset.
     */
    private static final String LCOUNTRY_GB = System.getProperty("user.country", "gb").toLowerCase();
    
    /**
     * Home country: descriptions of ratings from any other country get a country-name prefix, and
     * getInstance falls back to it when parental controls name no country.
     */
    private static final String LCOUNTRY = System.getProperty("user.country", "us").toLowerCase();
    
    private String m_standard;
    
    private String m_rating;
    
    /**
     * Upper-case copy of m_rating, kept in step by setRating.
     */
    private String m_RATING;
    
    private int    m_score;
    
    /**
     * Cached "standard|rating|score" text built once by init and returned by toString.
     */
    private String m_string;
    
    /**
     * Matches "standard|rating|score" with an optional trailing "|..." part that callers drop; the
     * score is one to three digits or '?', and the rating may be empty.
     */
    private static final Pattern m_pattern_string_long = Pattern.compile("([A-Za-z\\-]+)\\|([^\\|]*)\\|([0-9\\?]{1,3})(\\|.*){0,1}");
    
    private static final Pattern m_pattern_string_short = Pattern.compile("([A-Za-z\\-]+)\\|([^\\|]*)");
    
    private static final Pattern m_pattern_string_prop  = Pattern.compile("rating\\.([A-Za-z\\-]+)\\.(.+)");
    
    private static final Pattern m_pattern_double_pipe  = Pattern.compile("\\|\\|");
    
    /**
     * Cache of parsed ratings keyed by their normalized code; every access is synchronized on this
     * map.
     */
    private static final pHashMapUtil.pHashMap_CharSequence<pContentRating> m_ratings = new pHashMapUtil.pHashMap_CharSequence<pContentRating>();
    
    /**
     * Every component property keyed case-insensitively, plus the short aliases added by the
     * static block.
     */
    private static pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<String> m_props = new pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<String>();
    
    private static final String PROP_PREFIX = "rating.";
    
    private String m_country;
    
    private String m_description;
    
    private String m_type;
    
    private String m_data_icon_name;
    
    static
    {
        pConfigUtil.pComponentProperties m_properties = pConfigUtil.getDefaultComponentProperties(pContentRating.class);
        String i_country_tv = LCOUNTRY_GB.concat("-tv");
        // Each property is copied as is; a key such as "rating.gb-tv.x", whose middle part equals
        // the local country plus "-tv", is also stored as "rating.x" so a bare rating name can
        // find it.
        for(Object i_opname : m_properties.keySet())
        {
            String i_pname = i_opname.toString();
            m_props.put(i_pname, m_properties.getProperty(i_pname));
            Matcher i_matcher = m_pattern_string_prop.matcher(i_pname);
            if(i_matcher.matches() && pString.fastEquals(i_matcher.group(1), i_country_tv))
            {
                m_props.put(new StringBuilder("rating.").append(i_matcher.group(2)).toString(), m_properties.getProperty(i_pname));
            }
        }
    }
    
    public pContentRating(String p_standard, String p_rating, int p_score)
    {
        setStandard(p_standard);
        setRating(p_rating);
        setScore(p_score);
        init();
    }
    
    public pContentRating(String p_str)
    {
        int[] i_data = new int[1];
        
        // The shared i_data array carries the tokenizer position from one nextToken call to the
        // next, so these three calls read the standard, rating and score in order.
        setStandard(pStringTokenizer.nextToken(p_str, '|', i_data).toLowerCase());
        setRating(pStringTokenizer.nextToken(p_str, '|', i_data).toLowerCase());
        try
        {
            // A score that is not a number, such as '?', is printed and leaves m_score at 0.
            setScore(Integer.parseInt(pStringTokenizer.nextToken(p_str, '|', i_data), 10));
        }
        catch(NumberFormatException ex)
        {
            System.out.println(p_str);
        }
        
        // The property value is comma separated: type, a second field skipped here, country and
        // description; any error while reading it leaves the remaining fields null.
        String i_props = m_props.get(pStringUtil.concat(PROP_PREFIX, m_standard, ".", m_rating));
        if(i_props != null)
        {
            try
            {
                i_data = new int[1];
                m_type = pStringTrimTokenizer.nextToken(i_props, ',', i_data).toLowerCase();
                pStringTrimTokenizer.nextToken(i_props, ',', i_data); //score -> not required
                m_country = pStringTrimTokenizer.nextToken(i_props, ',', i_data).toLowerCase();
                m_description = pStringTrimTokenizer.nextToken(i_props, ',', i_data);
            }
            catch(Exception e)
            {
            }
        }
        else if(pString.isValid(m_standard) && !pString.isValid(m_rating))
        {
            // With a standard but no rating, the constructor scans every "rating.<standard>."
            // property and keeps the candidate with the lowest score that is still at least
            // m_score. With candidates scored 10, 13 and 17 and m_score 12, the one scored 13
            // wins.
            pContentRating i_min_rating = null;
            String i_rname = pStringUtil.concat(PROP_PREFIX, m_standard, ".").toString();
            for(Object i_pname : m_props.keySet())
            {
                if(i_pname.toString().startsWith(i_rname))
                {
                    i_props = m_props.get(i_pname.toString());
                    if(i_props != null)
                    {
                        try
                        {
                            i_data = new int[1];
                            m_type = pStringTrimTokenizer.nextToken(i_props, ',', i_data).toLowerCase();
                            // The second field of the property value is itself parsed as a rating
                            // code; this runs while the caller holds the m_ratings lock, which the
                            // same thread can take again.
                            pContentRating i_rating = pContentRating.getSingleInstance(pStringTrimTokenizer.nextToken(i_props, ',', i_data));
                            if(i_rating != null && i_rating.getScore() >= m_score && (i_min_rating == null || i_min_rating.getScore() > i_rating.getScore()))
                            {
                                i_min_rating = i_rating;
                            }
                        }
                        catch(Exception e)
                        {
                        }
                    }
                }
            }
            
            if(i_min_rating != null)
            {
                // The chosen candidate supplies type, country, description and rating, but the
                // parsed score is kept, so toString still shows the requested score.
                m_type = i_min_rating.getType();
                m_country = i_min_rating.getCountry();
                m_description = i_min_rating.getDescription();
                setRating(i_min_rating.getRating());
                if(pStaticTraceImpl.isWarningEnabled()) pStaticTraceImpl.warn(TRACE_PREFIX, "Using ", i_min_rating.toString(), " for ", p_str);
            }
            else
            {
                // No candidate fits, so the rating becomes "?", while the standard and score stay
                // as parsed.
                setRating("?");
            }
        }
        
        init();
    }
    
    /**
     * This must run after every setter, because toString is frozen here.
     * For example "mpaa|pg|10" gets the icon "rating.mpaa.pg.png".
     */
    private void init()
    {
        m_string = pStringUtil.concat(m_standard, "|", m_rating, "|", pString.toString(m_score));
        m_data_icon_name = pStringUtil.concat(PROP_PREFIX, getStandard(), ".", getRating(), ".png");
    }
    
    public String getStandard()
    {
        return m_standard;
    }
    
    private void setStandard(String p_standard)
    {
        m_standard = p_standard.toLowerCase();
    }
    
    public String getRating()
    {
        return m_rating;
    }
    
    /**
     * Upper-case form of the rating, for display.
     */
    public String getRATING()
    {
        return m_RATING;
    }
    
    private void setRating(String p_rating)
    {
        // Both forms are derived together so they never disagree.
        m_rating = p_rating.toLowerCase();
        m_RATING = m_rating.toUpperCase();
    }
    
    public int getScore()
    {
        return m_score;
    }
    
    private void setScore(int p_score)
    {
        m_score = p_score;
    }
    
    public String getDescription()
    {
        // Rated in another country, the description gets that country's name in front, e.g.
        // country "gb" with LCOUNTRY "us" gives "(United Kingdom) " followed by the description,
        // provided "countries" lists gb.
        if(!pString.equalsIgnoreCase(getCountry(), LCOUNTRY))
        {
            String i_name = pContentRating.getCountryName(getCountry());
            if(pString.isValid(i_name))
            {
                return pStringUtil.concat("(", i_name, ") ", m_description);
            }
        }
        return m_description;
    }
    
    @Override
    public boolean equals(Object p_object)
    {
        if(p_object == null)
        {
            return false;
        }
        else if(p_object instanceof pContentRating)
        {
            // Identity is standard and rating only, so the same rating with another score counts
            // as equal; compareTo instead orders by score alone, so a result of 0 does not imply
            // equality.
            if(((pContentRating)p_object).getStandard().equalsIgnoreCase(getStandard()) && ((pContentRating)p_object).getRating().equalsIgnoreCase(getRating()))
            {
                return true;
            }
        }
        
        return false;
    }
    
    @Override
    public int hashCode()
    {
        // Case-sensitive hashing still agrees with the case-insensitive equals because the setters
        // store both parts in lower case.
        return 31 * getStandard().hashCode() + getRating().hashCode();
    }
    
    @Override
    public String toString()
    {
        return m_string;
    }
    
    public static pContentRating getInstance(String p_str)
    {
        return getInstance(p_str, 0, p_str.length());
    }
    
    public static pContentRating getInstance(String p_str, int p_start, int p_end)
    {
        if(!pString.isValid(p_str, p_start, p_end)) return null;
        
        // The tokenizer picks the separator itself and returns it in i_data[3]; i_data[1] and
        // i_data[2] then receive the start and end of each token.
        int[] i_data = pStringTrimTokenizer.nextSubStringDataAutoSeparator(p_str, p_start, p_end);
        
        if(pStringTrimTokenizer.countTokens(p_str, p_start, p_end, (char)i_data[3]) == 1)
        {
            if(pStringTrimTokenizer.nextSubstring(p_str, p_start, p_end, (char)i_data[3], i_data))
            {
                return getSingleInstance(p_str, i_data[1], i_data[2]);
            }
            
            return null;
        }
        
        // Country from parental controls, or LCOUNTRY when that value is not valid; ratings from
        // this country win over all others whatever their scores.
        String i_cc = pStringList.selectValid(pParentalControls.getDefaultInstance().getString(pParentalControls.PROP_COUNTRY), LCOUNTRY);
        
        pContentRating i_default = null;
        pContentRating i_country = null;
        boolean i_min = false;
        
        // Two winners are kept, one among home-country ratings and one among the rest. Both
        // default to the highest score, and after a "min" token to the lowest, but only for tokens
        // that follow it. Equal scores keep the earlier token. Given A (home, 10) and B (foreign,
        // 15), A is returned.
        while(pStringTrimTokenizer.nextSubstring(p_str, p_start, p_end, (char)i_data[3], i_data))
        {
            // a "min" token switches from keeping the highest to keeping the lowest rating
            if(pCharSequenceUtil_NoRangeCheck.equals(p_str, i_data[1], i_data[2], "min"))
            {
                i_min = true;
                continue;
            }
            
            pContentRating i_rating = getSingleInstance(p_str, i_data[1], i_data[2]);
            if(i_rating != null)
            {
                if(i_cc.equalsIgnoreCase(i_rating.getCountry()))
                {
                    if(i_country == null || (i_min? i_country.compareTo(i_rating) > 0:i_country.compareTo(i_rating) < 0))
                    {
                        i_country = i_rating;
                    }
                }
                else
                {
                    if(i_default == null || (i_min? i_default.compareTo(i_rating) > 0:i_default.compareTo(i_rating) < 0))
                    {
                        i_default = i_rating;
                    }
                }
            }
        }
        
        return i_country != null ? i_country : i_default;
    }
    
    private static pContentRating getSingleInstanceImpl(String p_str)
    {
        if(pString.isValid(p_str))
        {
            pContentRating i_rating = null;
            synchronized(m_ratings)
            {
                i_rating = m_ratings.get(p_str);
                if(i_rating == null)
                {
                    m_ratings.put(p_str, i_rating = new pContentRating(p_str));
                }
            }
            // A negative score hides the rating from callers, though the object stays in the
            // cache.
            return i_rating.getScore() >= 0 ? i_rating : null;
        }
        
        return null;
    }
    
    private static pContentRating getSingleInstanceImpl(CharSequence p_str, int p_start, int p_end)
    {
        if(pString.isValid(p_str, p_start, p_end))
        {
            pContentRating i_rating = null;
            synchronized(m_ratings)
            {
                i_rating = m_ratings.get(p_str);
                if(i_rating == null)
                {
                    // A new entry is keyed by the text of the range rather than by the caller's
                    // whole sequence.
                    String i_str = pCharSequenceUtil.substring(p_str, p_start, p_end);
                    m_ratings.put(i_str, i_rating = new pContentRating(i_str));
                }
            }
            return i_rating.getScore() >= 0 ? i_rating : null;
        }
        
        return null;
    }
    
    public static pContentRating getSingleInstance(String p_str)
    {
        if(!pString.isValid(p_str) || p_str.equals("null")) return null;
        
        // The text is lowered first so the cache and property keys stay case-insensitive:
        // "MPAA|PG|10|x" becomes "mpaa|pg|10".
        p_str = p_str.toLowerCase();
        
        Matcher i_matcher = m_pattern_string_long.matcher(p_str);
        if(i_matcher.matches())
        {
            p_str = pStringUtil.concat(i_matcher.group(1), "|", i_matcher.group(2), "|", i_matcher.group(3));
            if(p_str.indexOf("||", 0) > 0)
            {
                // An empty rating turns into a single space, e.g. "mpaa||13" becomes "mpaa| |13",
                // so it stays a token of its own when the constructor splits the code.
                p_str = m_pattern_double_pipe.matcher(p_str).replaceAll("\\| \\|");
            }
            return getSingleInstanceImpl(p_str);
        }
        
        i_matcher = m_pattern_string_short.matcher(p_str);
        if(i_matcher.matches())
        {
            // "standard|rating" without a score is looked up as the property
            // "rating.standard.rating", whose value names the full code.
            String i_content = m_props.get(pStringUtil.concat(PROP_PREFIX, i_matcher.group(1), ".", i_matcher.group(2)));
            if(i_content != null)
            {
                return getSingleInstanceFromPropertyValue(i_content);
            }
            
            return null;
        }
        
        i_matcher = m_pattern_string_prop.matcher(p_str);
        if(i_matcher.matches())
        {
            String i_content = m_props.get(p_str);
            if(i_content != null)
            {
                return getSingleInstanceFromPropertyValue(i_content);
            }
        }
        // Last resort: the text is treated as a property key without the "rating." prefix, which
        // also reaches the aliases from the static block.
        String i_content = m_props.get(PROP_PREFIX.concat(p_str));
        if(i_content != null)
        {
            return getSingleInstanceFromPropertyValue(i_content);
        }
        
        return null;
    }
    
    public static pContentRating getSingleInstance(String p_str, int p_start, int p_end)
    {
        if(!pString.isValid(p_str, p_start, p_end) || pString.equals(p_str, p_start, p_end, "null")) return null;
        
        // Reusable substring view from the cache map, so the patterns can run on the range without
        // copying it first.
        pSubString i_str = m_ratings.getSubString().init(p_str, p_start, p_end);
        
        Matcher i_matcher = m_pattern_string_long.matcher(i_str);
        if(i_matcher.matches())
        {
            p_str = pStringUtil.concat(i_matcher.group(1), "|", i_matcher.group(2), "|", i_matcher.group(3));
            if(p_str.indexOf("||", 0) > 0)
            {
                p_str = m_pattern_double_pipe.matcher(p_str).replaceAll("\\| \\|");
            }
            return getSingleInstanceImpl(p_str);
        }
        
        // Unlike the String overload, the range is not lowered, so this lookup depends on the
        // case-insensitive property map; a '|' at position 0 skips this branch.
        int i_pos = pCharSequenceUtil.indexOf(p_str, p_start, p_end, '|');
        if(i_pos > 0)
        {
            String i_content = m_props.get(pStringUtil.concat(PROP_PREFIX, p_str, p_start, i_pos, ".", p_str, i_pos + 1, p_end));
            if(i_content != null)
            {
                return getSingleInstanceFromPropertyValue(i_content);
            }
            
            return null;
        }
        
        i_matcher = m_pattern_string_prop.matcher(i_str);
        if(i_matcher.matches())
        {
            String i_content = m_props.get(p_str, p_start, p_end);
            if(i_content != null)
            {
                return getSingleInstanceFromPropertyValue(i_content);
            }
        }
        String i_content = m_props.get(pStringUtil.concat(PROP_PREFIX, p_str, p_start, p_end));
        if(i_content != null)
        {
            return getSingleInstanceFromPropertyValue(i_content);
        }
        
        return null;
    }
    
    private static pContentRating getSingleInstanceFromPropertyValue(String i_content)
    {
        if(i_content != null)
        {
            try
            {
                String i_str = i_content;
                // The first comma field (the type) is skipped, and the second field, a rating
                // code, is parsed directly without the pattern normalization.
                int[] i_data = pStringTrimTokenizer.nextSubstringData();
                if(!pStringTrimTokenizer.nextSubstring(i_str, ',', i_data) || !pStringTrimTokenizer.nextSubstring(i_str, ',', i_data))
                {
                    return null;
                }
                
                return getSingleInstanceImpl(i_str, i_data[1], i_data[2]);
            }
            catch(Exception e)
            {
            }
        }
        
        return null;
    }
    
    public static pContentRating getContentRating(Object p_object)
    {
        if(p_object == null) return null;
        
        String i_rating = null;
        
        if(p_object instanceof pSwingObject)
        {
            // Static metadata and the async value are joined by ';' so getInstance sees them as
            // one list; a missing async value becomes "null", which getSingleInstance rejects.
            i_rating = pStringUtil.concat(";", pStringProviders.getDefaultInstance("metadata.tv.content.rating", false).toString(p_object), ";", String.valueOf(((pSwingObject)p_object).getValue("async.metadata.tv.content.rating")));
        }
        else
        {
            i_rating = ";".concat(pStringProviders.getDefaultInstance("metadata.tv.content.rating", false).toString(p_object));
        }
        
        if(pString.isValid(i_rating))
        {
            return pContentRating.getInstance(i_rating);
        }
        
        return null;
    }
    
    public static int getContentRatingScore(Object p_object)
    {
        pContentRating i_rating = getContentRating(p_object);
        // No rating counts as score 0.
        return i_rating != null ? i_rating.getScore() : 0;
    }
    
    public static List<String> getCountryNames()
    {
        // "countries" alternates ISO code and name, defaulting to "gb,United Kingdom"; this
        // returns the names. A final code without a name is dropped, and an empty token is skipped
        // alone, which shifts the pairing of later entries.
        StringTokenizer i_st = new StringTokenizer(m_props.getOrDefault("countries", "gb,United Kingdom"), ",");
        ArrayList<String> i_result = new ArrayList<String>(i_st.countTokens() / 2);
        while(i_st.hasMoreTokens())
        {
            String i_token = i_st.nextToken().trim();
            if(!pString.isValid(i_token)) continue;
            if(!i_st.hasMoreTokens()) break;
            String i_token2 = i_st.nextToken().trim();
            if(!pString.isValid(i_token2)) continue;
            
            i_result.add(i_token2);
        }
        return i_result;
    }
    
    public static List<String> getCountryISOCodes()
    {
        // Same walk over "countries" as getCountryNames, but keeps the codes.
        StringTokenizer i_st = new StringTokenizer(m_props.getOrDefault("countries", "gb,United Kingdom"), ",");
        ArrayList<String> i_result = new ArrayList<String>(i_st.countTokens() / 2);
        while(i_st.hasMoreTokens())
        {
            String i_token = i_st.nextToken().trim();
            if(!pString.isValid(i_token)) continue;
            if(!i_st.hasMoreTokens()) break;
            String i_token2 = i_st.nextToken().trim();
            if(!pString.isValid(i_token2)) continue;
            
            i_result.add(i_token);
        }
        return i_result;
    }
    
    public static String getCountryISOCode(String p_name)
    {
        if(p_name == null) return null;
        
        int[] i_data = pStringTrimTokenizer.nextSubstringData();
        String i_cs = m_props.getOrDefault("countries", "gb,United Kingdom");
        while(pStringTrimTokenizer.nextSubstring(i_cs, ',', i_data))
        {
            // Accepts either a code or a name, case-insensitively, and returns the code. The walk
            // stops with null when no token follows the current one, so an unpaired final entry is
            // never matched.
            if(pStringTrimTokenizer.countTokens(i_cs, i_data[2], i_cs.length(), ',') < 1) return null;
            if(pString.equalsIgnoreCase(i_cs, i_data[1], i_data[2], p_name))
            {
                return i_cs.substring(i_data[1], i_data[2]);
            }
            
            int i_code_start = i_data[1];
            int i_code_end = i_data[2];
            pStringTrimTokenizer.nextSubstring(i_cs, ',', i_data); // jump to next one
            if(pString.equalsIgnoreCase(i_cs, i_data[1], i_data[2], p_name))
            {
                return i_cs.substring(i_code_start, i_code_end);
            }
        }
        
        return null;
    }
    
    /**
     * For "gb,United Kingdom,us,United States", "us" gives "United States", and "united states"
     * gives the stored spelling "United States".
     */
    public static String getCountryName(String p_name)
    {
        if(p_name == null) return null;
        
        int[] i_data = pStringTrimTokenizer.nextSubstringData();
        String i_cs = m_props.getOrDefault("countries", "gb,United Kingdom");
        while(pStringTrimTokenizer.nextSubstring(i_cs, ',', i_data))
        {
            if(pStringTrimTokenizer.countTokens(i_cs, i_data[2], i_cs.length(), ',') < 1) return null;
            if(pString.equalsIgnoreCase(i_cs, i_data[1], i_data[2], p_name))
            {
                pStringTrimTokenizer.nextSubstring(i_cs, ',', i_data);
                return i_cs.substring(i_data[1], i_data[2]);
            }
            
            pStringTrimTokenizer.nextSubstring(i_cs, ',', i_data); // jump to next one
            if(pString.equalsIgnoreCase(i_cs, i_data[1], i_data[2], p_name))
            {
                return i_cs.substring(i_data[1], i_data[2]);
            }
        }
        
        return null;
    }
    
    public static pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<String> getDefaultProperties()
    {
        // The live shared map is returned, so changes made by callers affect every later lookup.
        return m_props;
    }
    
    public String getCountry()
    {
        return m_country;
    }
    
    public String getType()
    {
        return m_type;
    }
    
    public String getSmallIconName()
    {
        return m_data_icon_name;
    }
    
    /**
     * Same name as the small icon; only one icon size is defined.
     */
    public String getBigIconName()
    {
        return m_data_icon_name;
    }
    
    @Override
    public int compareTo(pContentRating p_other)
    {
        // Orders by score alone; the standard and rating are ignored.
        if(getScore() == p_other.getScore()) return 0;
        
        return getScore() < p_other.getScore() ? -1 : 1;
    }
    
    @Override
    public String toJSONString()
    {
        pJSONObjectBuilder i_result = new pJSONObjectBuilder();
        append(i_result);
        return i_result.toJSONString();
    }
    
    @Override
    public void append(pJSONObjectBuilder p_builder)
    {
        // The JSON has the code, a nested country object with code and name, then rating, score,
        // type, standard, the country-prefixed description and the icon name.
        p_builder.addMember("code", toString());
        p_builder.addObject("country");
        p_builder.addMember("code", getCountry());
        p_builder.addMember("name", pContentRating.getCountryName(getCountry()));
        p_builder.closeObject();
        p_builder.addMember("rating", getRating());
        p_builder.addMember("score", getScore());
        p_builder.addMember("type", getType());
        p_builder.addMember("standard", getStandard());
        p_builder.addMember("description", getDescription());
        p_builder.addMember("icon", getSmallIconName());
    }
}
