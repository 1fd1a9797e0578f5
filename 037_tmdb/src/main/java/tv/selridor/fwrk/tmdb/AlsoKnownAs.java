/*
 * Builds a pipe-delimited alias list for a person and appends the primary name after the aliases.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.lang.pBaseStringBuilder;

final class AlsoKnownAs extends ActorMetadata {

	AlsoKnownAs(pTMDBPlugin plugin, String name, String key) {
		super(name, key);
	}

	public final String readField(TMDBPerson data) {
		if (data != null) {
			pBaseStringBuilder value = data.getCharSequenceList("also_known_as", "|", "");
			if (value != null && value.length() > 0) {
				// The result looks like "|a|b|name"; with no aliases it is null even when a name
				// exists.
				value.insert(0, '|');
				value.append("|", data.getUTF8String("name"));
				return value.toString();
			}
		}
		return null;
	}

}
