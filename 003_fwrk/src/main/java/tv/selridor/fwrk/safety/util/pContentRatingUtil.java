/*
 * Lists content-rating definitions by type and country, and derives a numeric rating score for an
 * object. The list is built from the property names in pContentRating's default properties, then
 * sorted and cached per type and country. The score lookups back the parental-control filters, and
 * each caller chooses the value returned for unrated objects.
 */
package tv.selridor.fwrk.safety.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.fwrk.safety.pParentalControls;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pHashMapUtil;

public class pContentRatingUtil
{
    private pContentRatingUtil() {}
    
    /**
     * Uses the country set in PROP_COUNTRY on the parental-controls instance.
     */
    public static List<pContentRating> getContentRatings(String p_type) {
        return getContentRatings(p_type, pParentalControls.getDefaultInstance().
            getString(pParentalControls.PROP_COUNTRY));
    } // getContentRatings
    
    private static HashMap<String, List<pContentRating>> m_cache_country;
    
    /**
     * The country must be non-null because it is lowercased. The method returns the cached list
     * itself, so later calls for the same type and country get that same list, including an empty
     * one when nothing matched.
     */
    public static synchronized List<pContentRating> getContentRatings(String p_type, String p_country) {
        pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<String> i_properties = 
            pContentRating.getDefaultProperties();
        p_country = p_country.toLowerCase();
        
        // Cache per type and country
        if (m_cache_country == null) m_cache_country = new HashMap<String, List<pContentRating>>();
        // The key is the type, a dot and the lowercased country: type X with country FR gives
        // X.fr.
        List<pContentRating> i_cached = m_cache_country.get(pStringUtil.concat(p_type, ".", p_country));
        if (i_cached != null) return i_cached;
        ArrayList<pContentRating> i_result = new ArrayList<pContentRating>(i_properties.size());
        // The countries in the name and the country in the instance are not always the same
        for (Object i_pname : i_properties.keySet()) {
            pContentRating i_crating = pContentRating.getInstance(i_pname.toString());
            // Skips property names with no rating, and ratings already added, so a rating reached
            // through more than one property name is listed once.
            if ((i_crating == null) || (i_result.contains(i_crating))) continue;
            if (pString.equalsIgnoreCase(i_crating.getType(), p_type)) {
                if (pString.equalsIgnoreCase(i_crating.getCountry(), p_country)) i_result.add(i_crating);
                else {
                    // When the rating's country differs from the given string, the comparison is
                    // retried against the ISO code that getCountryISOCode returns for it.
                    String i_country = pContentRating.getCountryISOCode(p_country);
                    if (pString.equalsIgnoreCase(i_crating.getCountry(), i_country)) i_result.add(i_crating);
                } // else
            } // if
        } // for
        // Sorted by pContentRating's natural ordering before caching.
        Collections.sort(i_result);
        m_cache_country.put(pStringUtil.concat(p_type, ".", p_country), i_result);
        return i_result;
    } // getContentRatings
    
    public static int getContentRatingScore(Object p_object) {
        return getContentRatingScore(p_object, 0);
    } // getContentRatingScore
    
    public static int getContentRatingScore(Object p_object, int p_default) {
        // A null object yields the caller's default, as does an object with no rating.
        if (p_object == null) return p_default;
        
        pContentRating i_crating = pContentRating.getContentRating(p_object);
        if (i_crating != null) return i_crating.getScore();
        
        return p_default;
    } // getContentRatingScore
} // pContentRatingUtil
