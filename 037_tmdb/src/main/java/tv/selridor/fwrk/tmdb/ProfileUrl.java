/*
 * Formats a person's profile images through pTMDBPlugin.formatImageUris. The key is not passed on,
 * and a null person gives null.
 */
package tv.selridor.fwrk.tmdb;

final class ProfileUrl extends ActorMetadata {

	ProfileUrl(pTMDBPlugin plugin, String name, String key) {
		super(name, null);
	}

	public final String readField(TMDBPerson data) {
		return (data == null) ? null : pTMDBPlugin.formatImageUris(data.getProfiles());
	}

}
