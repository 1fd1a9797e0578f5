/*
 * Resolves one named field of a TTVDBEpisode for a TV-episode item, trying languages in a fixed
 * order until one gives a valid value. toString hands the pHasValues key to
 * findLocalizedEpisodeValue. That method fetches an episode per language through
 * pTTVDBPlugin.getEpisodeForLanguage and passes each one to resolveEpisodeValue. Subclasses
 * override only resolveEpisodeValue to read a different field or reshape the result. test resolves
 * a TTVDBEpisode directly, with no item and no language lookup.
 */
package tv.selridor.fwrk.ttvdb;

import java.net.UnknownHostException;

import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringFormat;
import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;
import tv.selridor.ptools.util.pHasValues;

class EpisodeFieldProvider extends pDefaultStringProvider {

	/**
	 * Field name read from the episode; it may be null, as SeasonEpisodeQuery passes null and
	 * overrides resolveEpisodeValue.
	 */
	private String key;

	public EpisodeFieldProvider(String parentID, String key) {
		// The parent ID is forced into the async namespace: "metadata.tv.episode" becomes
		// "async.metadata.tv.episode", while an ID already starting with "async." is kept; the ID
		// checks below compare against these prefixed forms.
		super(parentID.startsWith("async.") ? parentID : "async" + "." + parentID, pHasValues.class);
		this.key = key;
	}

	public String resolveEpisodeValue(pMainStringProvider mainProvider, pHasValues hasValues, TTVDBEpisode episode) {

		if (episode == null) {
			return null;
		}

		String value = episode.getString(key);

		// Only these two parent IDs get padSingleDigitInt; every other ID returns the raw field.
		if (getParentID().equals("async.metadata.tv.episode")) {
			return pStringFormat.padSingleDigitInt(value);
		} else if (getParentID().equals("async.metadata.tv.episode.id")) {
			return pStringFormat.padSingleDigitInt(value);
		} else {
			return value;
		}
	}

	private String findLocalizedEpisodeValue(pMainStringProvider mainProvider, pHasValues hasValues) {

		// Items that are not TV-show episodes get null before any lookup.
		if (!pMediaLibraryConstants.isTVShowEpisode(hasValues)) {
			return null;
		}

		try {

			String mainLanguage = pMediaUtil.getMainISOLanguage(hasValues);

			/**
			 * See if we support the main language, either natively or in
			 * preferred languages
			 */
			{
				if (mainLanguage != null) {

					String[] preferredISOLanguages = pLocaleUtil.getDefaultInstance()
							.getPreferredLanguages(hasValues);
					// This step tries the main language only if it also appears among the
					// preferred languages; a null main language skips it.
					for (String language : preferredISOLanguages) {
						if (language.equals(mainLanguage)) {

							String val = resolveEpisodeValue(mainProvider, hasValues,
									pTTVDBPlugin.getEpisodeForLanguage(hasValues, language));
							if (pString.isValid(val)) {
								return val;
							}
						}
					}
				}
			}

			/*
			 * See if there's values on the preferred languages.
			 */
			{
				String[] preferredISOLanguages = pLocaleUtil.getDefaultInstance()
						.getPreferredLanguages(hasValues);
				for (String language : preferredISOLanguages) {
					String val = resolveEpisodeValue(mainProvider, hasValues,
							pTTVDBPlugin.getEpisodeForLanguage(hasValues, language));
					if (pString.isValid(val)) {
						return val;
					}
				}
			}

			/*
			 * See if there's a main language.
			 */
			{
				// An invalid main language falls back to "en" here, so the English step below may
				// repeat this same lookup.
				String val = resolveEpisodeValue(mainProvider, hasValues, pTTVDBPlugin
						.getEpisodeForLanguage(hasValues, pString.isValid(mainLanguage) ? mainLanguage : "en"));
				if (pString.isValid(val)) {
					return val;
				}
			}

			/*
			 * Fallback to English, better than nothing
			 */
			{
				String val = resolveEpisodeValue(mainProvider, hasValues,
						pTTVDBPlugin.getEpisodeForLanguage(hasValues, "en"));
				if (pString.isValid(val)) {
					return val;
				}
			}
			return null;
		} catch (pAPIClient.pException e) {
			// Only the "async.metadata.ids" provider turns an API error into ERROR_PREFIX; every
			// other provider returns null.
			if (getParentID().equals("async.metadata.ids")) {
				return pTTVDBPlugin.ERROR_PREFIX;
			} else {
				return null;
			}
		} catch (UnknownHostException e) {
			// An unknown host yields null without printing anything.
			return null;
		} catch (Exception e) {
			// Any other failure is printed and swallowed, so callers only ever see null.
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public String test(Object request) {
		if (request instanceof TTVDBEpisode) {
			// No main provider or item is passed, so overrides that need hasValues, such as
			// SeasonEpisodeQuery, return null on this path.
			return resolveEpisodeValue(null, null, (TTVDBEpisode) request);
		}

		return super.test(request);
	}

	@Override
	public String toString(pMainStringProvider mainProvider, Object key) {
		return findLocalizedEpisodeValue(mainProvider, (pHasValues) key);
	}
}
