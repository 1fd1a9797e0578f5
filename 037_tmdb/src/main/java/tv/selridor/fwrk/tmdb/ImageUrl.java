/*
 * Formats a show's poster images through pTMDBPlugin.formatImageUris, as a season provider with no
 * field key.
 */
package tv.selridor.fwrk.tmdb;

final class ImageUrl extends SeasonStringProvider {

	ImageUrl(pTMDBPlugin plugin, String name, String key) {
		super(name, null);
	}

	public final String getStringValue(TMDBTvShowMetadata data) {
		return data == null ? null : pTMDBPlugin.formatImageUris(data.getPosters());
	}

}
