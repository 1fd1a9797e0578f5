/*
 * Turns a person's text field into HTML: it takes the value from the parent provider and applies
 * each pattern/replacement pair in the plugin's lineBreakReplacements in turn. An invalid value
 * gives null.
 */
package tv.selridor.fwrk.tmdb;

import java.util.regex.Pattern;

import tv.selridor.ptools.string.pString;

final class BiographyHtmlProvider extends TmdbActorProvider {

	BiographyHtmlProvider(pTMDBPlugin plugin, String id, String key) {
		super(id, key);
	}

	@Override
	public final String extractValue(Person person) {
		final String value = super.extractValue(person);
		if (pString.isValid(value)) {
			String string = value;
			for (int i = 0, len = pTMDBPlugin.lineBreakReplacements.length; i < len; i += 2) {
				string = ((Pattern) pTMDBPlugin.lineBreakReplacements[i]).matcher(string).replaceAll((String) pTMDBPlugin.lineBreakReplacements[i + 1]);
			}
			return string;
		}
		return null;
	}
}
