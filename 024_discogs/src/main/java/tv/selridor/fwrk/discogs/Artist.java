/*
 * Fetches artist records from the Discogs API and wraps them, keeping one cached Artist per client
 * and id in a static two-level Hashtable. getById is synchronized, so creating the cache, looking
 * up and inserting all happen under the class lock. A reply of null is not cached, so a later call
 * for the same id tries the request again. The accessors read the record's "title" and an id from
 * its "artists" array.
 */
package tv.selridor.fwrk.discogs;

import java.util.Hashtable;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.net.pMalformedURLException;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pUseEncoding;

public class Artist extends DiscogsResource
{
  /**
   * Maps each DiscogsApi client to its own Hashtable from id string to Artist. It is created
   * lazily by the first getById call.
   */
  private static Hashtable g_cArtistCache;

  private Artist(JSONObject jArtist)
  {
    super(jArtist, "Artist");
  }

  /**
   * Looks up the client's table, then the id. On a miss it builds "/artists/" plus the UTF-8
   * URL-encoded id, for example "/artists/42", and request prefixes that with the base URL. The
   * method returns null when the request yields null.
   */
  public static synchronized Artist getById(DiscogsApi cApi, String sReleaseId) throws pMalformedURLException
  {
    if (pStaticTraceImpl.isDebugEnabled())
      pStaticTraceImpl.debug("DiscogsApi", "getLabelByID('", sReleaseId, "')");

    if (g_cArtistCache == null)
      g_cArtistCache = new Hashtable();

    Hashtable cClient = null;
    if ((cClient = (Hashtable) g_cArtistCache.get(cApi)) == null)
      g_cArtistCache.put(cApi, cClient = new Hashtable());

    Artist cArtist = null;
    if ((cArtist = (Artist) cClient.get(sReleaseId)) == null)
    {
      pBaseStringBuilder sB;
      sB = new pBaseStringBuilder(64);
      sB.append("/artists/");
      pURLEncoder.append(sB, sReleaseId, pUseEncoding.CHARSET_UTF_8);

      JSONObject jTrack = null;
      if ((jTrack = cApi.request(sB.toString())) != null)
        cClient.put(sReleaseId, cArtist = new Artist(jTrack));
    }

    return (cArtist);
  }

  public Artist(DiscogsApi cMedia, JSONObject jArtist)
  {
    super(cMedia, jArtist, "Artist");
  }

  public String getTitle()
  {
    return (pJSONUtil.getString(getJson(), "title"));
  }

  /**
   * Returns the "id" of the first array element for which getJSONObject gives a non-null object.
   * It returns null when there is no "artists" array or when no element qualifies.
   */
  public String getFirstArtistId()
  {
    JSONArray jArtists = pJSONUtil.getJSONArray(getJson(), "artists");
    if (jArtists != null)
    {
      for (int i = 0; i < jArtists.size(); i++)
      {
        JSONObject jArtist = null;
        if ((jArtist = jArtists.getJSONObject(i)) != null)
          return (pJSONUtil.getString(jArtist, "id"));
      }

      return (null);
    }

    return (null);
  }
}
