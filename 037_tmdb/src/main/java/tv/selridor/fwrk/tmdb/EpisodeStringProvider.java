/*
 * Supplies one field of a TV episode's TMDB metadata as a string, through the framework's
 * string-provider lookup. The constructor makes sure the provider id starts with "async.".
 * toString passes the item to getEpisodeString, which tries languages in a fixed order and returns
 * the first non-blank value. getStringValue reads the configured key from each fetched metadata
 * object and pads the value for the two episode-number parent ids. Errors give null, except API
 * errors under the ids parent, which give the plugin's error marker.
 */
package tv.selridor.fwrk.tmdb;

import java.net.UnknownHostException;

import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringFormat;
import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pHasValues;

class EpisodeStringProvider extends pDefaultStringProvider {
    private final String key;

    public EpisodeStringProvider(final String id, final String key) {
        // The prefix is added only when missing, so "metadata.tv.episode" and
        // "async.metadata.tv.episode" both become "async.metadata.tv.episode", the form the
        // parent-id cases below are written in.
        super(id.startsWith("async.") ? id : "async." + id, pHasValues.class);
        this.key = key;
    }

    private final String getEpisodeString(final pMainStringProvider main, final pHasValues values) {
        final String language;
        // Items that are not episodes get null without any metadata request.
        if (!pMediaLibraryConstants.isTVShowEpisode(values)) return null;

        try {
            String str;
            // First pass: only the preferred language equal to the item's main language is
            // queried. With preferences [de, fr] and main language fr, fr is tried before de.
            if ((language = pMediaUtil.getMainISOLanguage(values)) != null) {
                for (final String primLang : pLocaleUtil.getDefaultInstance().getPreferredLanguages(values)) {
                    if (primLang.equals(language) && pString.isValid(str = getStringValue(pTMDBPlugin.getTVEpisodeMetadata(values, primLang))))
                        return str;
                }
            }

            // Second pass walks every preferred language in order. The main language can be
            // queried again here if its first result was blank.
            for (final String primLang : pLocaleUtil.getDefaultInstance().getPreferredLanguages(values)) {
                if (pString.isValid(str = getStringValue(pTMDBPlugin.getTVEpisodeMetadata(values, primLang))))
                    return str;
            }

            // Last resorts: the main language, or "en" when there is none, then "en" itself.
            final String lang = pString.isValid(language) ? language : "en";
            if (pString.isValid(str = getStringValue(pTMDBPlugin.getTVEpisodeMetadata(values, lang))))
                return str;
            if (pString.isValid(str = getStringValue(pTMDBPlugin.getTVEpisodeMetadata(values, "en"))))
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
            // An unreachable host gives null without tracing. Any other failure is traced only
            // when error tracing is enabled.
            if (pStaticTraceImpl.isErrorEnabled())
                pStaticTraceImpl.error("Object", "Failed to get ", key, " metadata for ", values.toString(), e);
        }
        return null;
    }

    public String getStringValue(TMDBEpisodeMetadata metadata) {
        if (metadata != null) {
            String value = metadata.getString(key);
            switch(getParentID()) {
            // Both episode-number parent ids get the same padding; every other parent gets the raw
            // value.
            case "async.metadata.tv.episode":
                return pStringFormat.padSingleDigitInt(value);
            case "async.metadata.tv.episode.id":
                return pStringFormat.padSingleDigitInt(value);
            }
            return value;
        }
        return null;
    }

    @Override
    public String toString(final pMainStringProvider main, final Object id) {
        // The id must be a pHasValues, or the cast throws ClassCastException.
        return getEpisodeString(main, (pHasValues) id);
    }
}
