/*
 * Wraps one image entry of a TMDB JSON response, reading its width, height, path and language
 * through the pObject getters. It also builds full image URLs from the API client's configuration.
 * An explicit path given to the constructor overrides the JSON's "file_path". The static URL
 * builders join the configuration's "base_url", a size segment and the path. The backdrop, poster
 * and profile builders take the size from a configured property and fall back to the first listed
 * size when that property is blank or not among the sizes the configuration lists.
 */
package tv.selridor.fwrk.tmdb;

import java.awt.Dimension;

import net.sf.json.JSONObject;

import tv.selridor.awt.util.pDimensionUtil.pHasDimension;
import tv.selridor.fwrk.json.pJSONUtil.pObject;
import tv.selridor.ptools.data.pHasLanguage;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;

public final class TMDBImage extends pObject implements pHasDimension, pHasLanguage {

    /**
     * Set only by the three-argument constructor. When it is blank, getImagePath reads "file_path"
     * instead.
     */
    private String path;
    /**
     * Cached only once both sides are positive. Until then it stays null, and every getDimension
     * call reads the JSON again.
     */
    private Dimension dimension;

    /** Creates a new instance of Image */
    public TMDBImage(final TMDBApiClient api, final JSONObject json) {
        super(api, json, "Image");
    }

    public TMDBImage(final TMDBApiClient api, final JSONObject json, final String path) {
        this(api, json);
        this.path = path;
    }

    public final int getHeight() {
        return getInt("height");
    }

    public final int getWidth() {
        return getInt("width");
    }

    public final String getImagePath() {
        if (pString.isValid(path))
            return this.path;
        return getString("file_path");
    }

    @Override
    public final Dimension getDimension() {
        if (dimension == null) {
            int width = getWidth();
            int height = getHeight();
            // A zero or missing side gives no dimension. For example, width 1280 and height 0
            // gives null.
            if (width > 0 && height > 0)
                dimension = new Dimension(width, height);
        }
        return dimension;
    }

    /**
     * Uses the same positivity test as getDimension but caches nothing.
     */
    public final boolean hasDimension() {
        int width = getWidth();
        int height = getHeight();
        return (width > 0 && height > 0);
    }

    @Override
    public final String getLanguage() {
        String value = getString("iso_639_1");
        if (!pString.isValid(value))
            return null;
        // For example, "en" becomes "iso639-1:en"; a blank code gives null.
        return "iso639-1:" + value;
    }

    public static String getOriginalUrl(final TMDBApiClient api, final String path) {
        if (path == null)
            return null;
        TMDBConfiguration config = api.getConfiguration().get();
        // The size segment is the literal "original", so no configured size property is consulted.
        return pStringUtil.concat(config.getString("base_url"), "original", path);
    }

    public static String getBackdropUrl(final TMDBApiClient api, final String path) {
        if (path == null)
            return null;

        String size = api.getConfigHandler().getString(TMDBApiClient.backdropThumbnailSizeProperty);
        TMDBConfiguration config = api.getConfiguration().get();
        // If the property names a size that is absent from the comma-separated list, or the
        // property is blank, the first listed backdrop size is used instead.
        if (!pString.isValid(size) || !pString.listContains(config.getBackdropSizes(), size))
            size = pString.tokenize(config.getBackdropSizes(), ",")[0];
        return pStringUtil.concat(config.getString("base_url"), size, path);
    }

    public static String getPosterUrl(final TMDBApiClient api, final String path) {
        if (path == null)
            return null;

        String size = api.getConfigHandler().getString(TMDBApiClient.posterThumbnailSizeProperty);
        final TMDBConfiguration config = api.getConfiguration().get();
        // Same fallback as for backdrops, using the poster size list.
        if (!pString.isValid(size) || !pString.listContains(config.getPosterSizes(), size))
            size = pString.tokenize(config.getPosterSizes(), ",")[0];
        return pStringUtil.concat(config.getString("base_url"), size, path);
    }

    public static String getProfileUrl(final TMDBApiClient api, final String path) {
        if (path == null)
            return null;

        String size = api.getConfigHandler().getString(TMDBApiClient.profileThumbnailSizeProperty);
        final TMDBConfiguration config = api.getConfiguration().get();
        // Same fallback as for backdrops, using the profile size list.
        if (!pString.isValid(size) || !pString.listContains(config.getProfileSizes(), size))
            size = pString.tokenize(config.getProfileSizes(), ",")[0];
        return pStringUtil.concat(config.getString("base_url"), size, path);
    }

}
