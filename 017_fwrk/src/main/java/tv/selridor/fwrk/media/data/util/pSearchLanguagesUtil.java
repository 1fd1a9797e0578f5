/*
 * Builds the cached pSearchLanguages for an object from its "metadata.lang" and
 * "metadata.lang.subtitles" strings and the preferred languages pLocaleUtil reports for it, so
 * objects with the same values share one instance.
 */
package tv.selridor.fwrk.media.data.util;

import tv.selridor.fwrk.media.data.pSearchLanguages;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.string.pStringProviders;

public class pSearchLanguagesUtil {
	private pSearchLanguagesUtil() {
		
	}
		
	public static pSearchLanguages getSearchLanguages(Object p_object) {
		String										i_lang_subtitles;
		String										i_langs;
		
		i_lang_subtitles	= pStringProviders.getDefaultInstance("metadata.lang.subtitles",false).toString(p_object);
		i_langs	= pStringProviders.getDefaultInstance("metadata.lang",false).toString(p_object);
		
		return pSearchLanguages.getDefaultInstance(
				pLocaleUtil.getDefaultInstance().getPreferredLanguages(p_object),
				i_langs,i_lang_subtitles);
	}
}
