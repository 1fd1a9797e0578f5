/*
 * Wraps one image entry from TMDB JSON and turns image file paths into full image URLs. Instance
 * methods read the entry's file path, pixel size and language. The static URL builders join three
 * parts: the configured image base URL, a size name and the file path. The poster, backdrop and
 * profile builders use the size configured in the client's config handler, but only when that size
 * appears in the comma-separated size list that the server configuration reports for that image
 * kind. Otherwise they use the first size in that list.
 */
package tv.selridor.fwrk.tmdb;

import java.awt.Dimension;

import net.sf.json.JSONObject;

import tv.selridor.awt.util.pDimensionUtil$pHasDimension;
import tv.selridor.fwrk.json.pJSONUtil$pObject;
import tv.selridor.ptools.data.pHasLanguage;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;

/**
 * art from TMDB
 */
public final class Image extends pJSONUtil$pObject implements pDimensionUtil$pHasDimension, pHasLanguage {

    /**
     * memory
     */
    private Dimension dimension;

    /**
     * path used instead of file_path when valid
     */
    private String customPath;

    public Image(TmdbClient api, JSONObject json) {
        super(api, json, "Image");
    }

    /**
     * Lets a caller give a path that overrides the entry's file_path key, for example an image
     * taken from a collection part.
     */
    public Image(TmdbClient api, JSONObject json, String filePath) {
        this(api, json);
        this.customPath = filePath;
    }

    public final String getFilePath() {
        // The custom path wins only when pString.isValid accepts it; otherwise the JSON file_path
        // is used.
        if (pString.isValid(customPath)) return customPath;
        return getString("file_path");
    }

    @Override
    public final Dimension getDimension() {
        if (dimension == null) {
            final int width = getInt("width");
            final int height = getInt("height");
            // A zero or negative width or height yields null rather than a degenerate Dimension.
            if (width > 0 && height > 0) {
                dimension = new Dimension(width, height);
            }
        }
        return dimension;
    }

    @Override
    public final String getLanguage() {
        final String lang = getString("iso_639_1");
        // Prefixes the raw code, so "en" becomes "iso639-1:en"; a missing or invalid code yields
        // null.
        return pString.isValid(lang) ? new StringBuilder("iso639-1:").append(lang).toString() : null;
    }

    public static String getOriginalUrl(final TmdbClient api, final String filePath) {
        if (filePath == null) return null;

        final ImagesConfiguration config = api.getConfiguration().getImages();
        // Always the fixed size name "original", with no check against the server's size lists.
        final String imageSize = "original";

        return pStringUtil.concat(config.getString("base_url"), imageSize, filePath);
    }

    public static String getPosterUrl(final TmdbClient api, final String filePath) {
        if (filePath == null) return null;

        final String imageSize = api.getConfigHandler().getString(TmdbClient.posterThumbnailSize);
        final ImagesConfiguration config = api.getConfiguration().getImages();
        // Example: with poster sizes "w92,w154,original", a configured size "w154" is used as is,
        // while "w999" or an empty setting falls to the else branch.
        if (pString.isValid(imageSize) && pString.listContains(config.getPosterSizes(), imageSize)) {
            return pStringUtil.concat(config.getString("base_url"), imageSize, filePath);
        } else {
            // The first token of the size list is the fallback, so "w92,w154,original" yields
            // "w92".
            final String defaultImageSize = pString.tokenize(config.getPosterSizes(), ",")[0];
            return pStringUtil.concat(config.getString("base_url"), defaultImageSize, filePath);
        }
    }

    public static String getBackdropUrl(final TmdbClient api, final String filePath) {
        if (filePath == null) return null;

        final String imageSize = api.getConfigHandler().getString(TmdbClient.backdropThumbnailSize);
        final ImagesConfiguration config = api.getConfiguration().getImages();
        if (pString.isValid(imageSize) && pString.listContains(config.getBackdropSizes(), imageSize)) {
            return pStringUtil.concat(config.getString("base_url"), imageSize, filePath);
        } else {
            // Same fallback as for posters, applied to the backdrop size list.
            final String defaultImageSize = pString.tokenize(config.getBackdropSizes(), ",")[0];
            return pStringUtil.concat(config.getString("base_url"), defaultImageSize, filePath);
        }
    }

    public static String getProfileUrl(final TmdbClient api, final String filePath) {
        if (filePath == null) return null;

        final String imageSize = api.getConfigHandler().getString(TmdbClient.profileThumbnailSize);
        final ImagesConfiguration config = api.getConfiguration().getImages();
        if (pString.isValid(imageSize) && pString.listContains(config.getProfileSizes(), imageSize)) {
            return pStringUtil.concat(config.getString("base_url"), imageSize, filePath);
        } else {
            // Same fallback as for posters, applied to the profile size list.
            final String defaultImageSize = pString.tokenize(config.getProfileSizes(), ",")[0];
            return pStringUtil.concat(config.getString("base_url"), defaultImageSize, filePath);
        }
    }
}
