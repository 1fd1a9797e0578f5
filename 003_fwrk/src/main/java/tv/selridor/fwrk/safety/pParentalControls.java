/*
 * Defines the parental-control settings and the filters that apply them to media objects. Each
 * filter reads either a metadata string through a string provider or a content-rating score
 * through pContentRatingUtil, and accepts or rejects the object. FILTER_PC_RATING_SCORE looks up
 * the maximum score on the shared instance at every call. That single instance is created lazily
 * by getDefaultInstance. It reads booleans from user properties and integers and strings from its
 * config handler, and it registers getListenerForward() for changes to three hide settings.
 */
package tv.selridor.fwrk.safety;

import tv.selridor.fwrk.plugin.pBasePlugin;
import tv.selridor.fwrk.safety.util.pContentRatingUtil;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.ptools.util.pSmallIntMap;

public class pParentalControls
extends pBasePlugin
{
    public static final String MNAME_ADULT = "metadata.adult";
    public static final String MNAME_ADVISORY = "metadata.advisory";
    public static final String MNAME_TV_CONTENT_RATING = "metadata.tv.content.rating";
    public static final String ASYNC_MNAME_TV_CONTENT_RATING = "async.metadata.tv.content.rating";
    
    public static final pConfigBooleanProperty PROP_NOTIFY_UPDATED = 
        new pConfigBooleanProperty("pc.notify.updated", false);
    public static final pConfigBooleanProperty PROP_HIDE_UNRATED_VIDEOS = 
        new pConfigBooleanProperty("pc.medias.unrated.videos.hide", false);
    public static final pConfigBooleanProperty PROP_HIDE_EXPLICIT_MEDIAS = 
        new pConfigBooleanProperty("pc.medias.explicit.hide", false);
    public static final pConfigBooleanProperty PROP_HIDE_ADULT_MEDIAS = 
        new pConfigBooleanProperty("pc.medias.adult.hide", false);
    public static final pConfigBooleanProperty PROP_HIDE_MAX_RATING_SCORE = 
        new pConfigBooleanProperty("pc.medias.rating.score.max.hide", false);
    /**
     * Ceiling used by the rating-score filters, with a default of 1200: an object passes when its
     * score is at most this value.
     */
    public static final pConfigIntegerProperty PROP_MAX_RATING_SCORE = 
        new pConfigIntegerProperty("pc.medias.rating.score.max", 
            1200, 
            0, 1200, true, false, true, true);
    /**
     * Default country comes from the JVM system property user.country;
     * pContentRatingUtil.getContentRatings(String) uses this property to choose which country's
     * ratings to list.
     */
    public static final pConfigProperty PROP_COUNTRY = 
        new pConfigProperty("pc.medias.country", System.getProperty("user.country"), 
            true, true, true, true);
    
    /**
     * Names of six of the settings; PROP_NOTIFY_UPDATED and the two message properties are not in
     * this array.
     */
    public static final String [] PROP_NAMES = new String [] {
        PROP_HIDE_UNRATED_VIDEOS.getName(),
        PROP_HIDE_EXPLICIT_MEDIAS.getName(),
        PROP_HIDE_ADULT_MEDIAS.getName(),
        PROP_HIDE_MAX_RATING_SCORE.getName(),
        PROP_MAX_RATING_SCORE.getName(),
        PROP_COUNTRY.getName(),
    }; // PROP_NAMES
    
    public static final pConfigProperty PROP_MESSAGE_UNAUTHORIZED_MSG = new pConfigProperty(
        "object.(${ID}).message.unauthorized.message", 
        "You are not authorised to access this document.", 
        true, false, false, true);
    public static final pConfigProperty PROP_MESSAGE_UNAUTHORIZED_TITLE = new pConfigProperty(
        "object.(${ID}).message.unauthorized.title", 
        "Parental Controls has blocked access to this document", 
        true, false, false, true);
    
    public static final pFilter FILTER_CLEAN = new pFilter() {
        @Override
        public boolean accept(Object p_object) {
            // Accepts an object whose advisory value fails pString.isValid, or equals clean or
            // none in any letter case; every other advisory value rejects it.
            String i_value = pStringProviders.getDefaultInstance(MNAME_ADVISORY, false).toString(p_object);
            if (!pString.isValid(i_value) || pString.equalsIgnoreCase(i_value, "clean", "none")) return true;
            return false;
        }
    }; // FILTER_CLEAN
    
    public static final pFilter FILTER_RATED = new pFilter() {
        @Override
        public boolean accept(Object p_object) {
            // Passing -1 as the default means a null object, or one without a content rating,
            // scores -1 and is rejected; only objects resolving to a rating scored 0 or more pass.
            if (pContentRatingUtil.getContentRatingScore(p_object, -1) >= 0) return true;
            return false;
        }
    }; // FILTER_RATED
    
    public static final pFilter FILTER_NOT_ADULT = new pFilter() {
        @Override
        public boolean accept(Object p_object) {
            String i_value = pStringProviders.getDefaultInstance(MNAME_ADULT, false).toString(p_object);
            // The adult value is turned into a boolean by pBooleanUtil.convert; a true result
            // rejects the object, and anything else accepts it.
            if (pBooleanUtil.convert(i_value)) return false;
            return true;
        }
    }; // FILTER_NOT_ADULT
    
    public static final pFilter FILTER_PC_RATING_SCORE = new pFilter() {
        @Override
        public boolean accept(Object p_object) {
            // The one-argument score lookup gives 0 for unrated or null objects, so they pass
            // whenever the maximum is 0 or more. The maximum is read on each call, so a changed
            // setting applies without a new filter. With a maximum of 600, a score of 600 passes
            // and 601 is rejected.
            if (pContentRatingUtil.getContentRatingScore(p_object) <= 
                pParentalControls.getDefaultInstance().getInteger(PROP_MAX_RATING_SCORE)) return true;
            return false;
        }
    }; // FILTER_PC_RATING_SCORE
    
    /**
     * Same test as FILTER_PC_RATING_SCORE but against a threshold fixed at creation, so later
     * setting changes do not affect an existing instance.
     */
    public static class pFilter_PC_RatingScore 
    implements pFilter
    {
        /**
         * One filter per score value, shared by every caller that asks for that score.
         */
        private static final pSmallIntMap<pFilter_PC_RatingScore> m_cache =
            new pSmallIntMap<pFilter_PC_RatingScore>();
        
        private int m_score;
        
        private pFilter_PC_RatingScore(int p_score) {
            m_score = p_score;
        } // pFilter_PC_RatingScore
        
        @Override
        public boolean accept(Object p_object) {
            if (pContentRatingUtil.getContentRatingScore(p_object) <= m_score) return true;
            return false;
        }
        
        public static pFilter_PC_RatingScore getInstance(int p_score) {
            // Locking the cache makes concurrent requests for the same score receive a single
            // instance: two calls to getInstance(600) return the same object, which accepts a
            // score of 600 and rejects 601.
            synchronized (m_cache) {
                pFilter_PC_RatingScore i_result = m_cache.get(p_score);
                if (i_result == null) m_cache.put(p_score, i_result = new pFilter_PC_RatingScore(p_score));
                return i_result;
            } // synchronized
        } // getInstance
    }; // pFilter_PC_RatingScore
    
    ///////////////////
    // Instantiation
    ///////////////////
    
    private static pParentalControls DEFAULT;
    private pParentalControls() {
        super();
        
        // Only these three hide flags are wired to the forwarding listener; changes to the
        // unrated-videos flag, the maximum score value or the country are not registered here.
        for (String i_name : new String [] {
            PROP_HIDE_EXPLICIT_MEDIAS.getName(),
            PROP_HIDE_ADULT_MEDIAS.getName(),
            PROP_HIDE_MAX_RATING_SCORE.getName(),
        }) {
            getUserProperties().addPropertyChangeListener(i_name, getListenerForward());
        } // for
    } // pParentalControls
    
    public boolean getBoolean(pConfigBooleanProperty p_prop) {
        // Booleans are read straight from the user properties, while getInteger and getString go
        // through the config handler.
        return p_prop.getBoolean(getUserProperties());
    } // getBoolean
    
    public int getInteger(pConfigIntegerProperty p_prop) {
        return getConfigHandler().getInteger(p_prop);
    } // getInteger
    
    public String getString(pConfigProperty p_prop) {
        return getConfigHandler().getString(p_prop);
    } // getString
    
    @Override
    public boolean canStop() {
        // Always false, so the plugin reports that it cannot be stopped.
        return false;
    } // canStop
    
    /**
     * Synchronized lazy creation, so every caller on every thread shares one instance.
     */
    public static synchronized pParentalControls getDefaultInstance() {
        if (DEFAULT == null) DEFAULT = new pParentalControls();
        return DEFAULT;
    } // getDefaultInstance
} // pParentalControls
