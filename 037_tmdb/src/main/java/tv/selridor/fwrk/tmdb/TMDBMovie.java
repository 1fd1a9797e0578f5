/*
 * Wraps a TMDB movie JSON object fetched in one language and exposes its titles, images, credits,
 * collection, certifications and translations. A fallback movie, set with setFallbackMovie, adds
 * or supplies images, and competes on overview text and genres according to the client's
 * preferred-language order. The collection, credits, alternative titles, posters and backdrops are
 * computed on their first call and cached in fields, so later calls return the stored value. The
 * fallback should therefore be set before the first image call, because once a list is cached the
 * fallback is never consulted for it again.
 */
package tv.selridor.fwrk.tmdb;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil.pObject;
import tv.selridor.fwrk.net.pHasWebSite;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.data.pHasLanguage;
import tv.selridor.ptools.data.pHasLanguages;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.net.pMalformedURLException;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pListUtil.pReadOnlyList;
import tv.selridor.ptools.util.pListUtil.pReadOnlyList_Empty;

public class TMDBMovie extends pObject implements pHasWebSite, pHasLanguage, pHasLanguages {
    public static final List EMPTY_LIST = new ArrayList();
    public static final pReadOnlyList EMPTY_READ_ONLY_LIST = new pReadOnlyList_Empty();

    /**
     * The language the JSON was fetched in. getUTF8String and getJSONArray compare it with the
     * client's preferred languages.
     */
    private String language;
    private TMDBMovie fallbackMovie;
    /**
     * A separate flag is needed because the collection can legitimately stay null. Without the
     * flag, every call would repeat the request.
     */
    private boolean collectionFetched = false;
    private TMDBCollection collection;
    private TMDBCredits credits;
    private String[] alternativeTitles;
    private ArrayList posters;
    private ArrayList backdrops;

    public TMDBMovie(final TMDBApiClient api, final JSONObject json, final String lang) {
        super(api, json, "Movie");
        this.language = lang;
    }

    public final void setFallbackMovie(final TMDBMovie fallback) {
        this.fallbackMovie = fallback;
    }

    public final TMDBCollection getCollection() {
        if (!collectionFetched) {
            JSONObject json;
            String id;
            // A request is made only when belongs_to_collection exists and has a non-blank id. A
            // failure is traced and leaves the collection null. The flag is set either way, so the
            // request is never retried.
            if ((json = this.getJSONObject("belongs_to_collection", null)) != null && pString.isValid(id = json.getString("id"))) {
                try {
                    collection = ((TMDBApiClient) getApi()).getCollectionByID2(id, "images", null);
                } catch (Exception e) {
                    if (pStaticTraceImpl.isErrorEnabled())
                        pStaticTraceImpl.error("TMDBApi", "Failed to get collections from TMDB ", this.getType(), ": ", getJSONObject().toString(), e);
                }
            }
            this.collectionFetched = true;
        }
        return collection;
    }

    public final TMDBCredits getCredits() {
        if (credits == null) {
            // Built from the "casts" object, which may be absent. After the first call this field
            // is non-null.
            credits = new TMDBCredits((TMDBApiClient) getApi(), getJSONObject("casts", null));
        }
        return credits;
    }

    /**
     * Compares each cast entry's id string with the argument. Only the "cast" array is searched.
     */
    public final boolean hasCastMember(final String idName) {
        TMDBCredits credits;
        String id;
        if ((credits = getCredits()) != null) {
            JSONArray casts = credits.getJSONArray("cast");
            JSONObject cast;
            for (int i = 0; i < casts.size(); i++) {
                cast = casts.getJSONObject(i);
                if ((id = cast.getString("id")) != null && id.equals(idName))
                    return true;
            }
        }
        return false;
    }

    public final List getBackdrops() {
        JSONArray array;
        JSONObject json;
        TMDBImage image;
        if (backdrops == null) {
            backdrops = new ArrayList();
            try {
                final JSONObject imagesObject = getJSONObject("images", null);
                // Step 1 of the backdrop order: this movie's own images.backdrops.
                if (imagesObject != null && (array = imagesObject.getJSONArray("backdrops")) != null) {
                    for (int j = 0; j < array.size(); j++) {
                        json = array.getJSONObject(j);
                        backdrops.add(new TMDBImage((TMDBApiClient) getApi(), json));
                    }
                }
                List images;
                // Step 2: the fallback's backdrops are appended after this movie's own.
                if (this.fallbackMovie != null && (images = this.fallbackMovie.getBackdrops()) != null) {
                    for (Object bd : images)
                        backdrops.add(bd);
                }
                // If the list is still empty, the fallback's own list object is adopted, so both
                // movies then hold the same list.
                if (backdrops.size() <= 0 && this.fallbackMovie != null)
                    this.backdrops = (ArrayList)this.fallbackMovie.getBackdrops();
                TMDBCollection collection;
                // The collection is consulted only when nothing was found so far. Collection-level
                // backdrops are copied and cached.
                if (backdrops.size() <= 0 && (collection = getCollection()) != null) {
                    images = collection.getBackdrops();
                    if (images != null && images.size() > 0)
                        return backdrops = new ArrayList(images);
                    // fall back to this movie's own entry in its collection
                    images = collection.getParts();
                    if (images != null) {
                        // Next, the collection entry whose id equals this movie's contributes its
                        // backdrop. The loop stops at the first match even if that entry has no
                        // backdrop.
                        for (Object obj : images) {
                            TMDBCollectionEntry entry = (TMDBCollectionEntry) obj; 
                            if (pString.equals(entry.getID(), getID())) {
                                image = entry.getBackdrop();
                                if (image != null)
                                    backdrops.add(image);
                                break;
                            }
                        }
                    }
                    // If the list is still empty, the collection's backdrop list is returned
                    // directly and is not stored in the field.
                    if (backdrops.size() <= 0)
                        return collection.getBackdrops();
                }
            } catch (Exception e) {
                // Any failure keeps whatever was gathered before it. Tracing happens only with
                // debug on.
                if (pStaticTraceImpl.isDebugEnabled())
                    pStaticTraceImpl.error("TMDBApi", "Failed to get images from TMDB ", this.getType(), ": ", getJSONObject().toString(), e);
            }
        }
        return backdrops;
    }

    /**
     * The poster order differs from the backdrop order: own posters, then this movie's entry in
     * its collection, then the collection's posters, and only after all of these the fallback's
     * posters.
     */
    public final List getPosters() {
        JSONArray array;
        JSONObject json;
        TMDBImage image;
        if (posters == null) {
            posters = new ArrayList();
            try {
                final JSONObject imagesObject = getJSONObject("images", null);
                if (imagesObject != null && (array = imagesObject.getJSONArray("posters")) != null) {
                    for (int j = 0; j < array.size(); j++) {
                        json = array.getJSONObject(j);
                        posters.add(new TMDBImage((TMDBApiClient) getApi(), json));
                    }
                }
                TMDBCollection collection;
                List images;
                if (posters.size() <= 0 && (collection = getCollection()) != null) {
                    // fall back to this movie's own entry in its collection
                    images = collection.getParts();
                    if (images != null) {
                        for (Object obj : images) {
                            TMDBCollectionEntry entry = (TMDBCollectionEntry) obj; 
                            if (pString.equals(entry.getID(), getID())) {
                                image = entry.getPoster();
                                if (image != null)
                                    posters.add(image);
                                break;
                            }
                        }
                    }
                    // Collection-level posters are copied into a new list, which becomes the
                    // cached one.
                    if (posters.size() <= 0 && (images = collection.getPosters()) != null)
                        posters = new ArrayList(images);
                }
            } catch (Exception e) {
                if (pStaticTraceImpl.isDebugEnabled())
                    pStaticTraceImpl.error("TMDBApi", "Failed to get images from TMDB ", this.getType(), ": ", getJSONObject().toString(), e);
            }
            // This runs even after an exception above, so an empty result still picks up the
            // fallback's list object.
            if (posters.size() <= 0 && this.fallbackMovie != null)
                this.posters = (ArrayList)this.fallbackMovie.getPosters();
        }
        return posters;
    }

    public final String[] getAlternativeTitles() {
        if (alternativeTitles == null) {
            // Set to the empty array before parsing, so that a missing alternative_titles object
            // or a parse failure still caches a non-null result that is not retried.
            alternativeTitles = pString.STRINGS_EMPTY_ARRAY;
            try {
                JSONArray titles = getJSONObject().getJSONObject("alternative_titles").getJSONArray("titles");
                if (titles != null) {
                    alternativeTitles = new String[titles.size()];
                    for (int j = 0; j < titles.size(); j++) {
                        alternativeTitles[j] = titles.getJSONObject(j).getString("title");
                    }
                }
            } catch (Exception e) {
                if (pStaticTraceImpl.isDebugEnabled())
                    pStaticTraceImpl.error("TMDBApi", "Failed to get alternative titles from TMDB ", this.getType(), ": ", getJSONObject().toString(), e);
            }
        }
        return alternativeTitles;
    }

    /**
     * The title, the original title and the alternative titles, in that order; blank ones are left
     * out.
     */
    public final String[] getTitles() {
        // For example, title "A", original title "B" and alternatives ["", "C"] give ["A", "B",
        // "C"]. Duplicates are kept.
        final ArrayList titles = new ArrayList();
        String str;
        if (pString.isValid(str = getString("title")))
            titles.add(str);
        if (pString.isValid(str = getString("original_title")))
            titles.add(str);
        for (String alt : getAlternativeTitles()) {
            if (pString.isValid(alt))
                titles.add(alt);
        }
        return (String[]) titles.toArray(pString.STRINGS_EMPTY_ARRAY);
    }

    @Override
    public String getUTF8String(final String name) {
        // For the overview, the preferred languages are walked in order, and the first one
        // matching this movie's or the fallback's language with a non-blank overview wins. With
        // preferences [fr, en], this movie in en and the fallback in fr, the fallback's text comes
        // first. Otherwise this movie's own value is returned.
        if (name.equals("overview")) {
            for (String lang : ((TMDBApiClient)getApi()).getPreferredLangs()) {
                String str;
                if (pLocaleUtil.langEquals(lang, getLanguage()) && pString.isValid(str = super.getUTF8String(name)))
                    return str;
                if (this.fallbackMovie != null && pLocaleUtil.langEquals(lang, fallbackMovie.getLanguage()) && pString.isValid(str = this.fallbackMovie.getUTF8String(name)))
                    return str;
            }
        }
        return super.getUTF8String(name);
    }

    @Override
    public JSONArray getJSONArray(String idName) {
        // Genres use the first preferred language that matches either movie's language. That array
        // is returned even if it is empty, because, unlike the overview, there is no blank check.
        if (idName.equals("genres")) {
            for (String lang : ((TMDBApiClient)getApi()).getPreferredLangs()) {
                if (pLocaleUtil.langEquals(lang, getLanguage()))
                    return super.getJSONArray(idName);
                if (this.fallbackMovie != null && pLocaleUtil.langEquals(lang, fallbackMovie.getLanguage()))
                    return this.fallbackMovie.getJSONArray(idName);
            }
        }
        return super.getJSONArray(idName);
    }

    public final String getReleaseYear() {
        String str;
        if (pString.isValid(str = getString("release_date"))) {
            // For example, "1999-03-31" gives a = 4, so the result is "1999".
            int a = str.indexOf('-', 0);
            if (pString.isValid(str, 0, a))
                return str.substring(0, a);
        }
        return null;
    }

    public final long getRuntime() {
        int runtime;
        // A zero or negative runtime is reported as 0.
        if ((runtime = getInt("runtime")) > 0)
            return runtime;
        return 0;
    }

    public final List getRecommendationIds() {
        return getStrings("recommendations", "results", "id");
    }

    public final TMDBTrailer getTrailer() {
        JSONArray trailers;
        JSONObject json;
        // Only the first entry of the "youtube" array under "trailers" is used.
        if ((json = getJSONObject("trailers", null)) != null && (trailers = json.getJSONArray("youtube")) != null && 0 < trailers.size()) {
            JSONObject obj;
            if ((obj = (JSONObject) trailers.get(0)) == null)
                return null;

            TMDBApiClient api = (TMDBApiClient) getApi();
            getCertifications();
            return new TMDBTrailer(api, obj);
        }
        return null;
    }

    public final String getCertifications() {
        JSONArray certificates;
        JSONObject rel, cert;

        int size;
        // Only country entries with both a non-blank certification and a non-blank country code
        // are used.
        if ((rel = getJSONObject("releases", null)) != null && (certificates = rel.getJSONArray("countries")) != null && (size = certificates.size()) > 0) {
            String country, certification, content_rating;
            final pBaseStringBuilder isoCert = new pBaseStringBuilder();
            final pBaseStringBuilder content_ratings = new pBaseStringBuilder();
            pContentRating contentRating;

            for (int i = 0; i < size; i++) {
                cert = certificates.getJSONObject(i);
                certification = cert.getString("certification");
                country = cert.getString("iso_3166_1");
                if (pString.isValid(certification) && pString.isValid(country)) {
                    if (pStaticTraceImpl.isDebugEnabled())
                        pStaticTraceImpl.debug("TMDBApi", "Raw Certification: ", country, ".", certification);
                    if (isoCert.length() > 0)
                        isoCert.append(',');
                    // Raw pairs are joined as country|certification separated by commas, e.g.
                    // "US|PG-13,DE|12".
                    isoCert.append(country);
                    isoCert.append('|');
                    isoCert.append(certification);

                    // The rating lookup key is country + "-movie|" + certification, e.g.
                    // "US-movie|PG-13". Pairs with no known rating appear only in the raw list.
                    if ((contentRating = pContentRating.getInstance(country + "-movie|" + certification)) != null) { 
                        if (pStaticTraceImpl.isDebugEnabled())
                            pStaticTraceImpl.debug("TMDBApi", "Certification: ", contentRating.toString());

                        if (content_ratings.length() > 0)
                            content_ratings.append(';');
                        content_ratings.append(contentRating);
                    }
                }
            }

            // With one mapped rating R, the result is ";R; tmdb:US|PG-13,DE|12". With no mapped
            // rating, it starts with "; tmdb:".
            if (pString.isValid(content_rating = content_ratings.toString()))
                return ";" + content_rating + "; tmdb:" + isoCert.toString();
            if (pString.isValid(isoCert.toString()))
                return "; tmdb:" + isoCert.toString();
        }

        return null;
    }

    public URL getWebSite() {
        // The link is built from the id alone. A malformed URL is traced and gives null.
        String url = "http://www.themoviedb.org/movie/" + getID();
        try {
            return pURLUtil.create(url);
        } catch (MalformedURLException e) {
            pMalformedURLException.trace("TMDBApi", e, url);
            return null;
        }
    }

    @Override
    public String getLanguage() {
        return this.language;
    }

    @Override
    public String[] getLanguages() {
        final JSONArray translations;
        JSONObject obj;
        // The result is null when the translations object is missing. Any entry that isn't an
        // object makes the whole result null.
        if ((obj = super.getJSONObject("translations", null)) == null)
            return null;

        if ((translations = obj.getJSONArray("translations")) != null) {
            final ArrayList trans = new ArrayList(translations.size());
            for (int i = 0; i < translations.size(); i++) {
                if ((obj = translations.getJSONObject(i)) == null)
                    return null;
                trans.add(obj.getString("iso_639_1"));
            }
            return (String[]) trans.toArray(pString.STRINGS_EMPTY_ARRAY);
        }
        return null;
    }

    @Override
    public Object getData(final String idName) {
        try {
            // Requests idName through getMovieByID2 for this movie's id. A failed request gives
            // null.
            return ((TMDBApiClient)getApi()).getMovieByID2(getID(), null, idName).getJSONObject();
        } catch (Exception e) {
            e.printStackTrace(); return null;
        }
    }

}
