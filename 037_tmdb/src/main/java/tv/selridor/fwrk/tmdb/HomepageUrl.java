/*
 * Formats a movie's backdrop images into URI text through pTMDBPlugin.formatImageUris; a null
 * movie gives null.
 */
package tv.selridor.fwrk.tmdb;

final class HomepageUrl extends MovieMetadata {

	HomepageUrl(pTMDBPlugin plugin, String name, String key) {
		super(name, null);
	}

	public final String readField(TMDBMovie data) {
		return data == null ? null : pTMDBPlugin.formatImageUris(data.getBackdrops());
	}

}
