/*
 * String provider keyed directly by a SeriesEpisodes object: it returns one field, or a "|"-joined
 * list when the key begins with '*'.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;

final class SeriesFieldProvider extends pDefaultStringProvider {

	private final String key;
	private String listKey;

	public SeriesFieldProvider(String parentID, String key) {
		// Registered for SeriesEpisodes keys, unlike the season and episode providers, which take
		// pHasValues.
		super(parentID.startsWith("async.")?parentID:"async."+parentID, SeriesEpisodes.class);

		this.key = key;
		if (this.key != null) {
			this.listKey = this.key.substring(1);
		}
	}

	@Override
	public final String toString(pMainStringProvider mainProvider, Object key) {

		// There is no null check here, so a null key throws when its fields are read.
		SeriesEpisodes episodes = (SeriesEpisodes) key;
		SeriesFieldProvider provider = this;

		if (provider.key.charAt(0) == '*') {
			return episodes.getStringList(provider.listKey, "|", "|", null);
		}

		return episodes.getString(provider.key);
	}
}
