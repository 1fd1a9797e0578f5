/*
 * Wraps one movie JSON object that was fetched in one language and answers questions about its
 * images, cast, collection, titles, ratings and translations. Most getters read lazily and cache
 * their result in a field on the first call. An optional fallback movie, usually the same title in
 * another language, fills gaps. Backdrops and posters borrow from it, and the overview and genres
 * are chosen by walking the client's preferred languages. When a movie has no images of its own,
 * they are taken from its collection, which getCollection fetches from the client once, including
 * the collection's images. Errors in the image and title readers are swallowed, and the trace logs
 * them only when debug is enabled.
 */
package tv.selridor.fwrk.tmdb;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil$pObject;
import tv.selridor.fwrk.net.pHasWebSite;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.data.pHasLanguage;
import tv.selridor.ptools.data.pHasLanguages;
import tv.selridor.ptools.net.pMalformedURLException;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * movie from TMDB to assosiate meta data and base informations
 */
public class Movie extends pJSONUtil$pObject implements pHasWebSite, pHasLanguage, pHasLanguages {

    /**
     * Shared mutable list exposed as a constant; adding to it would affect every user.
     */
    public static final List EMPTY_LIST = new ArrayList();

    /**
     * memory
     */
    private ArrayList backdrops;

    /**
     * memory
     */
    private ArrayList posters;

    /**
     * memory
     */
    private MovieCast cast;

    /**
     * memory
     */
    private String[] alternativeTitles;

    /**
     * fallback movie, used for values missing in this one
     */
    private Movie fallbackMovie;

    /**
     * as set on the search
     */
    private String language;

    public Movie(TmdbClient api, JSONObject json, String language) {
        super(api, json, "Movie");
        this.language = language;
    }

    /**
     * used for movie to inject translation stored in a different translation of movie
     */
    public final void setFallbackMovie(Movie fallbackMovie) {
        // Call this before the first getBackdrops or getPosters call, because those lists are
        // cached without regard to a later fallback.
        this.fallbackMovie = fallbackMovie;
    }

    /**
     * memory
     */
    private boolean collectionLoaded = false;

    /**
     * memory
     */
    private MovieCollection collection;

    public final MovieCollection getCollection() {
        if (!collectionLoaded) {

            JSONObject collectionJson;
            if ((collectionJson = getJSONObject("belongs_to_collection", null)) != null) {
                String collectionId = collectionJson.getString("id");
                if (pString.isValid(collectionId)) {
                    try {
                        // Requests the collection together with its images, which getBackdrops and
                        // getPosters rely on when the movie has none.
                        this.collection = ((TmdbClient) getApi()).getCollectionByID2(collectionId, "images", null);
                    } catch (MalformedURLException e) {
                        if (pStaticTraceImpl.isErrorEnabled()) {
                            pStaticTraceImpl.error("TMDBApi", "Failed to get collections from TMDB ", getType(), ": ", getJSONObject().toString(), e);
                        }
                    }
                }
            }

            // Set even when the lookup failed, so a failure is not retried on later calls.
            collectionLoaded = true;
        }
        return this.collection;
    }

    /**
     * cast
     */
    public final MovieCast getCast() {
        if (this.cast == null) {
            // Built from the "casts" object, which may be absent; the cached MovieCast is shared
            // by all callers.
            this.cast = new MovieCast((TmdbClient) getApi(), getJSONObject("casts", null));
        }
        return this.cast;
    }

    /**
     * @param castMemberId cast member id to look up
     * @return true if a matching cast member was found
     */
    public final boolean hasCastMember(String castMemberId) {
        MovieCast movieCast;
        if ((movieCast = getCast()) != null) {
            final JSONArray castArray = movieCast.getJSONArray("cast");
            for (int i = 0; i < castArray.size(); i++) {
                final JSONObject castJson;
                final String id;
                if ((id = (castJson = castArray.getJSONObject(i)).getString("id")) != null && id.equals(castMemberId)) {
                    // cast member found
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * backdrop
     */
    public final List getBackdrops() {

        // The list is assigned before the try, so a failure part way through still caches whatever
        // was collected.
        if (backdrops == null) {
            backdrops = new ArrayList();
            try {

                JSONArray array;

                final JSONObject images = getJSONObject("images", null);
                if (images != null && (array = images.getJSONArray("backdrops")) != null) {
                    for (int i = 0; i < array.size(); i++) {
                        backdrops.add(new Image((TmdbClient) getApi(), array.getJSONObject(i)));
                    }
                }

                final Movie fallback = fallbackMovie;

                // The fallback's backdrops are appended after this movie's own, even when this
                // movie already has some.
                if (fallback != null) {
                    List fallbackList;
                    if ((fallbackList = fallback.getBackdrops()) != null) {
                        for (Image j : (List<Image>) fallbackList) {
                            backdrops.add(j);
                        }
                    }
                }

                if (backdrops.size() <= 0 && fallbackMovie != null) {
                    // The field then refers to the fallback's own cached list object rather than a
                    // copy.
                    backdrops = (ArrayList) fallbackMovie.getBackdrops();
                }

                MovieCollection movieCollection;
                // Collection fallback runs only when neither this movie nor its fallback gave any
                // backdrop.
                if (backdrops.size() <= 0 && (movieCollection = getCollection()) != null) {

                    List backdropList;
                    if ((backdropList = movieCollection.getBackdrops()) != null && backdropList.size() > 0) {
                        // Returned without being stored in the field.
                        return backdropList;
                    }

                    // fall back to the image of this movie's entry among the collection parts
                    List parts;
                    if ((parts = movieCollection.getParts()) != null) {
                        for (MoviePart part : (List<MoviePart>) parts) {
                            // Only the first part whose ID equals this movie's ID is used, and at
                            // most one backdrop is added.
                            if (pString.equals(part.getID(), getID())) {
                                Image backdrop;
                                if ((backdrop = part.getBackdrop()) != null) {
                                    backdrops.add(backdrop);
                                }
                                break;
                            }
                        }
                    }

                    if (backdrops.size() <= 0) {
                        // Last resort: the collection's backdrops, returned without being cached.
                        return movieCollection.getBackdrops();
                    }
                }

            } catch (Exception e) {
                if (pStaticTraceImpl.isDebugEnabled()) {
                    pStaticTraceImpl.error("TMDBApi", "Failed to get images from TMDB ", getType(), ": ", getJSONObject().toString(), e);
                }
            }
        }

        return backdrops;
    }

    /**
     * poster
     */
    public final List getPosters() {

        // Like backdrops, but the fallback movie is used only when no poster was found at all, and
        // it is checked after the collection.
        if (posters == null) {
            posters = new ArrayList();
            try {

                JSONArray array;

                final JSONObject images = getJSONObject("images", null);
                if (images != null && (array = images.getJSONArray("posters")) != null) {
                    for (int i = 0; i < array.size(); i++) {
                        posters.add(new Image((TmdbClient) getApi(), array.getJSONObject(i)));
                    }
                }

                MovieCollection movieCollection;
                // The collection is consulted only when the movie's own images block gives no
                // poster.
                if (posters.size() <= 0 && (movieCollection = getCollection()) != null) {

                    // fall back to the image of this movie's entry among the collection parts
                    List parts;
                    if ((parts = movieCollection.getParts()) != null) {
                        for (MoviePart part : (List<MoviePart>) parts) {
                            if (pString.equals(part.getID(), getID())) {
                                Image image;
                                if ((image = part.getPoster()) != null) {
                                    posters.add(image);
                                }
                                break;
                            }
                        }
                    }

                    if (posters.size() <= 0) {
                        // This early return skips the fallback-movie step at the end.
                        return movieCollection.getPosters();
                    }
                }

            } catch (Exception e) {
                if (pStaticTraceImpl.isDebugEnabled()) {
                    pStaticTraceImpl.error("TMDBApi", "Failed to get images from TMDB ", getType(), ": ", getJSONObject().toString(), e);
                }
            }

            if (posters.size() <= 0 && fallbackMovie != null) {
                // Reached only when the collection gave nothing; the field then shares the
                // fallback's cached list.
                posters = (ArrayList) fallbackMovie.getPosters();
            }
        }

        return posters;
    }

    /**
     * alternative names
     */
    public final String[] getAlternativeTitles() {
        // The empty array is stored first, so any failure while reading leaves an empty or partly
        // filled result cached.
        if (this.alternativeTitles == null) {
            this.alternativeTitles = pString.STRINGS_EMPTY_ARRAY;
            try {

                JSONArray titlesArray;

                if ((titlesArray = getJSONObject().getJSONObject("alternative_titles").getJSONArray("titles")) != null) {
                    // If reading a later entry throws, the remaining slots stay null.
                    this.alternativeTitles = new String[titlesArray.size()];
                    for (int i = 0; i < titlesArray.size(); i++) {
                        this.alternativeTitles[i] = titlesArray.getJSONObject(i).getString("title");
                    }
                }

            } catch (Exception e) {
                if (pStaticTraceImpl.isDebugEnabled()) {
                    pStaticTraceImpl.error("TMDBApi", "Failed to get alternative titles from TMDB ", getType(), ": ", getJSONObject().toString(), e);
                }
            }
        }
        return this.alternativeTitles;
    }

    @Override
    public String getUTF8String(final String key) {
        // For "overview", each preferred language is tried in order, first against this movie and
        // then against the fallback, and the first valid text wins. Example: with preferences [de,
        // en], this movie in en and the fallback in de, the fallback's German overview is returned
        // if valid, else this movie's English one.
        if (key.equals("overview")) {
            for (String lang : ((TmdbClient) getApi()).getPreferredLangs()) {
                if (pLocaleUtil.langEquals(lang, getLanguage())) {
                    final String overview;
                    if (pString.isValid(overview = super.getUTF8String(key))) {
                        return overview;
                    }
                }
                if (fallbackMovie != null && pLocaleUtil.langEquals(lang, fallbackMovie.getLanguage())) {
                    final String overview;
                    // This calls the fallback's own override, so its own fallback can also be
                    // consulted.
                    if (pString.isValid(overview = fallbackMovie.getUTF8String(key))) {
                        return overview;
                    }
                }
            }
        }
        // Used for every other key, and for "overview" when no preferred language gave valid text.
        return super.getUTF8String(key);
    }

    @Override
    public JSONArray getJSONArray(final String key) {
        // Unlike the overview, the first preferred language that matches either movie decides, and
        // its genres are returned even if they are empty or missing.
        if (key.equals("genres")) {
            for (String lang : ((TmdbClient) getApi()).getPreferredLangs()) {
                if (pLocaleUtil.langEquals(lang, getLanguage())) {
                    return super.getJSONArray(key);
                }
                if (fallbackMovie != null && pLocaleUtil.langEquals(lang, fallbackMovie.getLanguage())) {
                    return fallbackMovie.getJSONArray(key);
                }
            }
        }
        return super.getJSONArray(key);
    }

    public final String getYear() {
        final String release;
        // A release_date of "2010-07-16" gives "2010"; null when the date or the part before the
        // first dash is not valid.
        if (pString.isValid(release = this.getString("release_date"))) {
            final int dash = release.indexOf('-');
            if (pString.isValid(release, 0, dash)) {
                return release.substring(0, dash);
            }
        }
        return null;
    }

    public final long getRuntime() {
        int runtime;
        // Missing or non-positive runtimes are reported as 0.
        return (runtime = this.getInt("runtime")) > 0 ? (long) runtime : 0L;
    }

    public final List getRecommendationIds() {
        // Collects the "id" of each entry in recommendations.results through the inherited
        // getStrings.
        return getStrings("recommendations", "results", "id");
    }

    public final YoutubeTrailer getTrailer() {
        JSONArray youtubeArray;
        final JSONObject trailers = getJSONObject("trailers", null);
        // Only the first YouTube trailer is used; a missing or empty list gives null.
        if (trailers != null && (youtubeArray = trailers.getJSONArray("youtube")) != null && 0 < youtubeArray.size()) {
            final JSONObject trailerJson;
            if ((trailerJson = (JSONObject) youtubeArray.get(0)) == null) {
                return null;
            }
            final TmdbClient api = (TmdbClient) getApi();
            getContentRatings();
            return new YoutubeTrailer(api, trailerJson);
        }
        return null;
    }

    /**
     * content ratings
     */
    public final String getContentRatings() {
        JSONArray countriesArray;
        JSONObject jsonObject;
        // Builds two parallel texts from releases.countries. The raw one joins "ISO|cert" pairs
        // with commas, and the mapped one joins known pContentRating values with semicolons.
        // Example: US/PG-13 and DE/12, where only the key "US-movie|PG-13" maps to a rating R,
        // give ";R; tmdb:US|PG-13,DE|12".
        if ((jsonObject = getJSONObject("releases", null)) != null && (countriesArray = jsonObject.getJSONArray("countries")) != null) {
            final int size;
            if ((size = countriesArray.size()) > 0) {
                final StringBuilder builder = new StringBuilder();
                final StringBuilder builder2 = new StringBuilder();
                for (int i = 0; i < size; i++) {
                    final JSONObject json;
                    final String certification = (json = countriesArray.getJSONObject(i)).getString("certification");
                    final String iso3166 = json.getString("iso_3166_1");
                    // Entries lacking either a certification or a country code are skipped
                    // entirely.
                    if (pString.isValid(certification) && pString.isValid(iso3166)) {
                        if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("TMDBApi", "Raw Certification: ", iso3166, ".", certification);
                        if (builder.length() > 0) builder.append(',');
                        builder.append(iso3166);
                        builder.append('|');
                        builder.append(certification);

                        // map to a known content rating
                        final pContentRating rating = pContentRating.getInstance(new StringBuilder(iso3166).append("-movie|").append(certification).toString());
                        if (rating != null) {
                            if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("TMDBApi", "Certification: ", rating.toString());

                            if (builder2.length() > 0) builder2.append(';');
                            builder2.append(rating);
                        }
                    }
                }
                final String rating;
                final String raw = new StringBuilder(";").append(rating = builder2.toString()).append("; tmdb:").append(builder.toString()).toString();
                // Mapped ratings present gives the full text; only raw pairs gives "; tmdb:" plus
                // the pairs; neither gives null.
                return pString.isValid(rating) ? raw : pString.isValid(builder.toString()) ? "; tmdb:" + builder.toString() : null;
            }
            return null;
        }
        return null;
    }

    @Override
    public URL getWebSite() {
        final String url = "http://www.themoviedb.org/movie/" + getID();
        try {
            // Built from the movie ID; a malformed result is traced and null returned.
            return pURLUtil.create(url);
        } catch (MalformedURLException e) {
            pMalformedURLException.trace("TMDBApi", e, url);
            return null;
        }
    }

    @Override
    public String getLanguage() {
        return language;
    }

    @Override
    public String[] getLanguages() {
        JSONObject json;
        // Null when there is no translations object, no translations array, or any null entry in
        // the array.
        if ((json = super.getJSONObject("translations", null)) == null) return null;
        final JSONArray languagesArray;
        if ((languagesArray = json.getJSONArray("translations")) != null) {
            final ArrayList languages = new ArrayList(languagesArray.size());
            for (int i = 0; i < languagesArray.size(); i++) {
                JSONObject langitem;
                if ((langitem = languagesArray.getJSONObject(i)) == null) return null;
                languages.add(langitem.getString("iso_639_1"));
            }
            return (String[]) languages.toArray(pString.STRINGS_EMPTY_ARRAY);
        }
        return null;
    }

    public Object getData(String language) {
        try {
            // Fetches this movie again by ID in the given language and returns only its raw JSON;
            // null, after a printed stack trace, if the URL cannot be formed.
            return ((TmdbClient) getApi()).getMovieByID2(getID(), null, language).getJSONObject();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
