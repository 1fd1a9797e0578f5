/*
 * Clears the TTVDB values stored on an episode: the show value, each language entry listed in the
 * comma-separated langs value, and then the langs list and search-language value. toString always
 * returns null, so callers get only the side effect on the episode.
 */
package tv.selridor.fwrk.ttvdb;

import java.util.StringTokenizer;

import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;

final class EpisodeLanguageResetter extends pDefaultStringProvider {
	EpisodeLanguageResetter(pTTVDBPlugin pThisPlugin, String pID, Class pParentClasses) {
		super(pID, pParentClasses);
	}

	@Override
	public final String toString(pMainStringProvider pMainString, Object pEpisode) {

		pTVShows_Episode tEpisode = (pTVShows_Episode) pEpisode;
		tEpisode.putValue("pTTVDBApi.pTVShow", "");
		Object cLangFlag = tEpisode.getValue("pTTVDBApi.pTVShow.pEpisode.langs");
		String cLang, cCurrent;

		// If langs is absent or not a String, the per-language clearing is skipped, but the langs
		// and search-language values below are still blanked.
		if (cLangFlag instanceof String) {
			StringTokenizer tTokenizer = new StringTokenizer(cLangFlag.toString(), ",");
			while (tTokenizer.hasMoreTokens()) {
				cLang = tTokenizer.nextToken();
				cCurrent = (String) pTTVDBPlugin.languageKeys.get(cLang);
				// A language missing from languageKeys uses a built key, e.g. "de" clears
				// "pTTVDBApi.pTVShow.pEpisode.de".
				tEpisode.putValue(cCurrent != null ? cCurrent : "pTTVDBApi.pTVShow.pEpisode." + cLang, "");
			}
		}
		// This runs after the loop has read langs, so the per-language keys are cleared before the
		// list that names them is lost.
		tEpisode.putValue("pTTVDBApi.pTVShow.pEpisode.langs", "");
		tEpisode.putValue("pSearchLanguages", "");
		return null;
	}
}
