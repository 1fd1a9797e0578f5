/*
 * Takes the person's text value from the base class and rewrites it with the plugin's shared
 * pattern-replacement table, returning null for values pString rejects.
 */
package tv.selridor.fwrk.tmdb;

import java.util.regex.Pattern;

import tv.selridor.ptools.string.pString;

final class CleanedTextProvider extends ActorStringBase {


	CleanedTextProvider(
		pTMDBPlugin plugin, 
			String key, String dependencyKey) {
		super(key, dependencyKey);
	}

	@Override
	public final String fetchFromRecord(Person src) {
		String str = super.fetchFromRecord(src);
		if (pString.isValid(str)) {
			// Entries alternate Pattern, then replacement String, so the loop steps by two and
			// applies each pair in order.
			for (int i = 0; i < pTMDBPlugin.newlineReplacements.length; i += 2)
				str = ((Pattern) pTMDBPlugin.newlineReplacements[i]).matcher(str).replaceAll(
						(String) pTMDBPlugin.newlineReplacements[i + 1]);

			return str;
		}
		return null;
	}

}
