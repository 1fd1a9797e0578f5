package tv.selridor.fwrk.discogs;

import java.util.Hashtable;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.net.pMalformedURLException;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * Wraps a master JSON object; instances are built only through fetch or getMaster.
 */
public final class DiscogsMaster extends DiscogsResource
{
	/**
	 * Two-level cache mapping each client to a table of masterId to DiscogsMaster. It is created
	 * lazily in getMaster under the class lock.
	 */
	private static Hashtable masterCache;

	private DiscogsMaster(DiscogsApi client, JSONObject json)
	{
		super(client, json, "Master");
	}

	/**
	 * Checks if a track with the given title and artist is part of
	 * this master.
	 * @param trackTitle the title of the Track to search.
	 * @param trackArtist the name of the release artist of the track
	 *   to search.
	 * @return true if the track with title trackTitle and release artist
     *   name trackArtist exists in this master, false otherwise or if
     *   the lookup failed.
     */
	public final boolean hasTrack(String trackTitle, String trackArtist)
	{
		// A malformed lookup URL is traced and reported as false rather than thrown.
		try
		{
			DiscogsArtist artist = this.findTrackRelease(trackTitle, trackArtist);
			if (artist != null)
			{
				return true;
			}
			return false;
		}
		catch (pMalformedURLException e)
		{
			pMalformedURLException.trace("DiscogsApi", e);
			return false;
		}
	}

	/**
	 * Finds the DiscogsArtist object for the given track and
	 * artist.
	 * @return the DiscogsArtist of the track found or null if the track
	 *   or the release artist was not found in this master.
	 * @throws pMalformedURLException
	 */
	public final DiscogsArtist findTrackRelease(String trackTitle, String trackArtist)
		throws pMalformedURLException
	{
		// A master without a tracklist matches nothing.
		JSONArray array = pJSONUtil.getJSONArray(this.getJson(), "tracklist");
		if (array == null)
		{
			return null;
		}

		for (int i = 0; i < array.size(); i++)
		{
			Artist artist = new Artist(this.getClient(), array.getJSONObject(i));
			// Titles must match exactly; the artist comparison below ignores case.
			if (pString.equals(artist.getTitle(), trackTitle))
			{
				// Only the first artist id of each track is checked; tracks without one are
				// skipped.
				if (artist.getFirstArtistId() != null)
				{
					DiscogsArtist candicate = DiscogsArtist.getArtistById(this.getClient(), artist.getFirstArtistId());
					if (candicate == null) continue;
					if (pString.equalsIgnoreCase(trackArtist, candicate.getName()))
					{
						return candicate;
					}

					// Falls back to the name variations when the primary name differs.
					if (pString.equalsIgnoreCase(trackArtist, candicate.getNameVariations()))
					{
						return candicate;
					}
				}
			}
		}
		return null;
	}

	/**
	 * <p>Helper method that fetches a master from the discogs api
	 *   and constructs an DiscogsMaster instance from the returned
	 *   JSON data.</p>
	 * @param client the api client to use.
	 * @param masterId the ID of the master to fetch.
	 * @return A new DiscogsMaster instance or null if the remote call
	 *   was unsuccessfull.
     */
	public static DiscogsMaster fetch(DiscogsApi client, String masterId) throws pMalformedURLException
	{
		// masterId is passed to request as the whole path, whereas getMaster prefixes /masters/
		// itself.
		JSONObject masterObj = client.request(masterId);
		if (masterObj == null)
		{
			return null;
		}

		return new DiscogsMaster(client, masterObj);
	}

	/**
	 * <p>This method is a cached version of fetch using two-part
	 *   key: client:masterId.
	 *   {@link #fetch(tv.selridor.fwrk.discogs.DiscogsApi, String)}.</p>
     *
	 * @param client the api client to use.
	 * @param masterId the ID of the master to fetch.
	 * @return A DiscogsMaster instance or null if the remote call
	 *   was unsuccessfull.
     */
	public static synchronized DiscogsMaster getMaster(DiscogsApi client, String masterId) throws pMalformedURLException
	{
		if (pStaticTraceImpl.isDebugEnabled())
		{
			pStaticTraceImpl.debug("DiscogsApi", "getMasterByID('", masterId, "')");
		}

		// Lazy creation relies on this method being synchronized on the class.
		if (masterCache == null)
		{
			masterCache = new Hashtable();
		}

		Hashtable masters = (Hashtable) masterCache.get(client);
		if (masters == null)
		{
			masters = new Hashtable();
			masterCache.put(client, masters);
		}

		DiscogsMaster master = (DiscogsMaster) masters.get(masterId);
		if (master == null)
		{
			pBaseStringBuilder path = new pBaseStringBuilder(64);
			path.append("/masters/");
			// The id is URL-encoded as UTF-8 before being appended.
			pURLEncoder.append(path, masterId, pUseEncoding.CHARSET_UTF_8);

			JSONObject masterObj = client.request(path.toString());
			// A failed request is not cached, so the next call for the same id tries again.
			if (masterObj == null) return null;

			master = new DiscogsMaster(client, masterObj);
			masters.put(masterId, master);
		}

		return master;
	}
}
