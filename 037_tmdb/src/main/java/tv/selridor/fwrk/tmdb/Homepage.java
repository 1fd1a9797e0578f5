/*
 * Formats an episode's still images into URI text via pTMDBPlugin.formatImageUris. Any exception
 * is printed and then yields null.
 */
package tv.selridor.fwrk.tmdb;

final class Homepage extends EpisodeStringProvider {

	Homepage(pTMDBPlugin plugin, String name, String key) {
		super(name, key);
	}

	public final String getStringValue(TMDBEpisodeMetadata data) {
		try {
			return (data == null) ? null : pTMDBPlugin.formatImageUris(data.getStills());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
