/*
 * Supplies one field of a TV show's TMDB metadata for season items, through a string provider
 * whose id is made to start with "async.". toString passes the item to getSeasonString, which
 * checks that the item is a season, fetches the show metadata once and returns the value for the
 * configured key. The "overview" value is HTML-unescaped. Errors give null, except API errors
 * under the ids parent, which give the plugin's error marker.
 */
package tv.selridor.fwrk.tmdb;

import java.net.UnknownHostException;

import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pHasValues;

class SeasonStringProvider extends pDefaultStringProvider {
    private final String key;

    public SeasonStringProvider(final String id, final String key) {
        super(id.startsWith("async.") ? id : "async." + id, pHasValues.class);
        this.key = key;
    }

    private final String getSeasonString(final pHasValues values) {
        // Items that are not seasons get null without any request.
        if (!pMediaLibraryConstants.isTVShowSeason(values)) return null;

        try {
            final String str;

            // There is a single lookup with no language fallback, unlike the episode provider. A
            // blank value falls through to null.
            if (pString.isValid(str = getStringValue(pTMDBPlugin.getTVShowMetadata(values))))
                return str;
        } catch (final pAPIClient.pException e) {
            // API failures are reported to the ids provider as the plugin's error marker
            switch (getParentID()) {
            // Only the ids parent gets the error marker; every other parent falls through to null.
            case "async.metadata.ids":
                return pTMDBPlugin.errorKey;
            }
        } catch (final UnknownHostException e) {
        } catch (final Exception e) {
            // An unreachable host gives null silently. Other failures are traced only when error
            // tracing is enabled.
            if (pStaticTraceImpl.isErrorEnabled())
                pStaticTraceImpl.error("Object", "Failed to get ", key, " metadata for ", values.toString(), e);
        }
        return null;
    }

    public String getStringValue(final TMDBTvShowMetadata metadata) {
        if (metadata != null) {
            switch (key) {
            case "overview":
                // Only the overview text goes through HTML unescaping; every other key returns the
                // stored string as is.
                return pString.valueOf(pHTMLUtil.unescapeHtml3(metadata.getUTF8String(key)), null);
            }
            return metadata.getUTF8String(key);
        }
        return null;
    }

    @Override
    public String toString(final pMainStringProvider main, final Object id) {
        return getSeasonString((pHasValues) id);
    }
}
