/*
 * Returns a person's field text with a leading comma, so "actor" becomes ",actor". A missing
 * person or invalid text gives null.
 */
package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.string.pString;

final class CommaPrefixedValue extends ActorMetadata {

	CommaPrefixedValue(pTMDBPlugin plugin, String name, String key) {
		super(name, key);
	}

	@Override
	public final String readField(TMDBPerson data) {
		if (data == null) return null;
		
		String value = data.getUTF8String(getKey());
		if (pString.isValid(value))
			return ",".concat(value);
		return null;
	}

}
