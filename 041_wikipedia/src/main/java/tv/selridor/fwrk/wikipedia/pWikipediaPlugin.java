/*
 * Registers the episode description providers and the server property object providers, and
 * performs the description lookup they use. findEpisodeDescription reads show, year, season and
 * episode metadata through named string providers. It asks the WikipediaAPIClient singleton about
 * each (show name, suffix) pair in turn. It returns the first description found, prefixed with
 * %%50, or null if none is found.
 */
package tv.selridor.fwrk.wikipedia;

import java.net.UnknownHostException;

import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.pHttpClient.pException_NotFound;
import tv.selridor.fwrk.plugin.pBasePlugin;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;

public class pWikipediaPlugin extends pBasePlugin {

	private static pWikipediaPlugin instance;

	public static synchronized pWikipediaPlugin getDefaultInstance() {
		if (instance == null) {
			instance = new pWikipediaPlugin();
		}
		return instance;
	}

	/**
	 * Registers the two episode providers under the async ids of the description and
	 * long-description metadata types, and the two object providers under fixed server property
	 * ids.
	 */
	private pWikipediaPlugin() {
		addResource(new EpisodeDescriptionStringProvider(this, pMediaUtil.METADATA_TYPE.DESCRIPTION.getAsyncID(), pTVShows_Episode.class));
		addResource(new EpisodeLongDescriptionStringProvider(this, pMediaUtil.METADATA_TYPE.DESCRIPTION_LONG.getAsyncID(), pTVShows_Episode.class));
		addResource(new GetPropertiesObjectProvider(this, "pMediaLibraryHTTPViewer.object.provider.server.getproperties", Object.class));
		addResource(new SetPropertiesObjectProvider(this, "pMediaLibraryHTTPViewer.object.provider.server.setproperties", Object.class));
	}

	public static String findEpisodeDescription(final Object object) {
		if (object != null) {
			final String show = pStringProviders.getDefaultInstance("metadata.show", false).toString(object); //$NON-NLS-1$
			final String showYear = pStringProviders.getDefaultInstance("metadata.year", false).toString(object); //$NON-NLS-1$
			String season = pStringProviders.getDefaultInstance("metadata.season", false).toString(object); //$NON-NLS-1$
			final String episode = pStringProviders.getDefaultInstance("metadata.tv.episode", false).toString(object); //$NON-NLS-1$
			// Without an episode number no lookup is made and null is returned; a missing season
			// falls back to 1.
			if (pString.isValid(episode)) {
				final String episodeID = pStringProviders.getDefaultInstance("metadata.tv.episode.id", false).toString(object); //$NON-NLS-1$
				if (!pString.isValid(season)) {
					season = "1"; //$NON-NLS-1$
				}
				// Pairs of (show name, optional page suffix), tried in order
				String[] searchPaths = {
						show,
						pString.isValid(showYear) ? new StringBuilder("(").append(showYear).append("-present)").toString() : null, //$NON-NLS-1$ //$NON-NLS-2$
						show,
						pString.isValid(showYear) ? new StringBuilder("(").append(showYear).append(")").toString() : null, //$NON-NLS-1$ //$NON-NLS-2$
						show, null,
						pStringProviders.getDefaultInstance("metadata.show.alt", false).toString(object), null,
						pStringProviders.getDefaultInstance("metadata.show.org", false).toString(object), null,
						pStringProviders.getDefaultInstance("metadata.show.sort", false).toString(object), null
				};
				// Steps by two over the even-length array, so i+1 stays in range. With show Doctor
				// Who and year 2005, the pairs begin (Doctor Who, (2005-present)), then (Doctor
				// Who, (2005)), then the name with no suffix, then the alt, org and sort names.
				// Without a year, the first three pairs all have a null suffix.
				for (int i = 0; i < searchPaths.length; i += 2) {
					final String showSearchPath = searchPaths[i];
					final String showSearchPathSuffix = searchPaths[i+1];
					try  {
						if (pString.isValid(showSearchPath)) {
							// No air date is passed, so rows are matched by id alone.
							final String description = WikipediaAPIClient.getInstance().getTVEpisodeDescription2(showSearchPath, showSearchPathSuffix, null, season, episode, episodeID);
							if (pString.isValid(description)) {
								return new StringBuilder("%%50").append(description).toString();
							}
						}
					} catch (final UnknownHostException e) {
					} catch (final pException_NotFound e) {
					} catch (final Exception e) {
						// Host and not-found errors are swallowed silently and other exceptions
						// are printed; in every case the next pair is tried.
						e.printStackTrace();
					}
				}
			}
		}

    	return null;
	}

}
