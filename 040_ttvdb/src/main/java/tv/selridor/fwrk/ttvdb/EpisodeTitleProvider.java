/*
 * Resolves one field of a TTVDB episode record for a library episode, trying languages in a fixed
 * order until a lookup gives a valid string. toString casts its argument and calls
 * findEpisodeTitle. That method fetches the episode through pTTVDBPlugin.getEpisode once per
 * language tried and reads the field named by key through lookupEpisodeTitle. test runs the same
 * field read on an already fetched TVEpisode.
 */
package tv.selridor.fwrk.ttvdb;

import java.net.UnknownHostException;

import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.pAPIClient.pException;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringFormat;
import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;

class EpisodeTitleProvider extends pDefaultStringProvider {
	private String key;

	public EpisodeTitleProvider(String pID, String pKey) {
		// The "async." prefix is added only when missing, so "metadata.title" becomes
		// "async.metadata.title" and "async.x" stays as it is.
		super(pID.startsWith("async.") ? pID : "async." + pID, pTVShows_Episode.class);
		key = pKey;
	}

	private String findEpisodeTitle(pMainStringProvider pMainString, pTVShows_Episode pEpisode) {
		try {

			String tStr = null;
			TVEpisode tResult;

			String tISOLang = pMediaUtil.getMainISOLanguage(pEpisode);

			// The main ISO language is tried first, but only if it is also a preferred language.
			// The next loop then tries every preferred language in order, which can repeat that
			// request.
			if (tISOLang != null) {
				String[] lLangs = pLocaleUtil.getDefaultInstance().getPreferredLanguages(pEpisode);
				for (String cLang : lLangs) {
					if (cLang.equals(tISOLang)) {
						tResult = pTTVDBPlugin.getEpisode(pEpisode, cLang);
						if (pString.isValid(tStr = lookupEpisodeTitle(pMainString, pEpisode, tResult)))
							return tStr;
					}
				}
			}

			String[] lLangs = pLocaleUtil.getDefaultInstance().getPreferredLanguages(pEpisode);
			for (String cLang : lLangs) {
				tResult = pTTVDBPlugin.getEpisode(pEpisode, cLang);
				if (pString.isValid(tStr = lookupEpisodeTitle(pMainString, pEpisode, tResult)))
					return tStr;
			}

			// These are the last fallbacks: the main language even if it is not preferred, or
			// English if there is none, and then English again.
			tResult = pTTVDBPlugin.getEpisode(pEpisode, pString.isValid(tISOLang) ? tISOLang : "en");
			if (pString.isValid(tStr = lookupEpisodeTitle(pMainString, pEpisode, tResult)))
				return tStr;

			tResult = pTTVDBPlugin.getEpisode(pEpisode, "en");
			if (pString.isValid(tStr = lookupEpisodeTitle(pMainString, pEpisode, tResult)))
				return tStr;

		} catch (UnknownHostException exc) {
			return null;
		} catch (pException exc) {
			// An API error returns "ttvdb:error" only for the metadata.ids provider and null for
			// every other provider. Unknown hosts and other exceptions also give null.
			if (getParentID().equals("async.metadata.ids"))
				return "ttvdb:error";
			else
				return null;
		} catch (Exception exc) {
			exc.printStackTrace();
			return null;
		}
		return null;
	}

	public String lookupEpisodeTitle(pMainStringProvider pMainString, pTVShows_Episode pMovie,
			TVEpisode pResult) {
		if (pResult == null)
			return null;
		String k = pResult.getString(key);
		// The two episode-number fields are passed through pStringFormat.padSingleDigitInt, and
		// every other field is returned as read.
		if (getParentID().equals("async.metadata.tv.episode"))
			return pStringFormat.padSingleDigitInt(k);
		else if (getParentID().equals("async.metadata.tv.episode.id"))
			return pStringFormat.padSingleDigitInt(k);
		else
			return k;
	}

	@Override
	public String test(Object pObject) {
		if (pObject instanceof TVEpisode) {
			return lookupEpisodeTitle(null, null, (TVEpisode) pObject);
		} else
			return super.test(pObject);
	}

	@Override
	public String toString(pMainStringProvider pMainString, Object pMovie) {
		// MAIN SEARCH
		return findEpisodeTitle(pMainString, (pTVShows_Episode) pMovie);
	}
}
