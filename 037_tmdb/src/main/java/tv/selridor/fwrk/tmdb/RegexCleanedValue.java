/*
 * Reads a person's field and applies each pattern and replacement pair from
 * pTMDBPlugin.lineBreakReplacements in array order. Invalid text gives null.
 */
package tv.selridor.fwrk.tmdb;

import java.util.regex.Pattern;

import tv.selridor.ptools.string.pString;

final class RegexCleanedValue extends ActorMetadata {

	RegexCleanedValue(pTMDBPlugin plugin, String name, String key) {
		super(name, key);
	}

	public final String readField(TMDBPerson data) {
		String value = super.readField(data);
		if (pString.isValid(value)) {
			// the array holds pairs of pattern and replacement
			for (int i = 0; i < pTMDBPlugin.lineBreakReplacements.length; i += 2)
				value = ((Pattern) pTMDBPlugin.lineBreakReplacements[i]).matcher(value).replaceAll((String) pTMDBPlugin.lineBreakReplacements[i + 1]);
			return value;
		}
		return null;
	}

}
