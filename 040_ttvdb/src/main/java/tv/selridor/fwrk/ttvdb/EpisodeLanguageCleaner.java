/*
 * Blanks the TTVDB show value on an episode, then each language entry named in its comma-separated
 * langs value, then the langs list and the search-language value. toString always returns null, so
 * its only effect is on the episode's stored values.
 */
package tv.selridor.fwrk.ttvdb;

import java.util.StringTokenizer;

import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;

final class EpisodeLanguageCleaner extends pDefaultStringProvider {
	EpisodeLanguageCleaner(pTTVDBPlugin pThisPlugin, String pID, Class pParentClasses) {
		super(pID, pParentClasses);
	}

	@Override
	public final String toString(pMainStringProvider pMainString, Object pEpisode) {

		pTVShows_Episode tEpisode = (pTVShows_Episode) pEpisode;
		tEpisode.putValue("pTTVDBApi.pTVShow", "");
		Object cLangFlag = tEpisode.getValue("pTTVDBApi.pTVShow.pEpisode.langs");
		String cLang, cCurrent;

		if (cLangFlag instanceof String) {
			StringTokenizer tTokenizer = new StringTokenizer(cLangFlag.toString(), ",");
			while (tTokenizer.hasMoreTokens()) {
				cLang = tTokenizer.nextToken();
				// A token missing from languageKeys falls back to a built key, so "fr" clears
				// "pTTVDBApi.pTVShow.pEpisode.fr".
				cCurrent = (String) pTTVDBPlugin.languageKeys.get(cLang);
				tEpisode.putValue(cCurrent != null ? cCurrent : "pTTVDBApi.pTVShow.pEpisode." + cLang, "");
			}
		}

		// The langs value is blanked only after it has been read and split; blanking it first
		// would leave the per-language entries in place.
		tEpisode.putValue("pTTVDBApi.pTVShow.pEpisode.langs", "");
		tEpisode.putValue("pSearchLanguages", "");
		return null;
	}
}
