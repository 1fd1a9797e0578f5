/*
 * Builds the trailer string for a movie from the youtube array inside its trailers JSON object.
 * The key passed to the constructor is not used, because the trailers key is fixed in the code.
 * Each array entry is wrapped as a YoutubeTrailer and collected in a HashSet. Each collected
 * trailer is then appended through appendVideoSource, so the output follows the set's iteration
 * order rather than the JSON order.
 */
package tv.selridor.fwrk.tmdb;

import java.util.HashSet;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

final class TrailerUrisProperty extends MediaStringBase
{
	TrailerUrisProperty(pTMDBPlugin parent, String id, String key)
	{
		super(id,null);
	}

	@Override
	public String fetchFromRecord(Movie rec)
	{
		String out = null;
		if (rec!=null)
		{
			Set<YoutubeTrailer> set = new HashSet<YoutubeTrailer>();
			JSONObject trailers = rec.getJSONObject("trailers",null);
			JSONArray array = trailers==null ? null : trailers.getJSONArray("youtube");
			if (array!=null)
			{
				// The record is loaded before the entries are wrapped, because each YoutubeTrailer
				// is built with the record's API client.
				rec.ensureLoaded();
				for (int i=0;i<array.size();i++)
				{
					JSONObject jo = (JSONObject) array.get(i);
					if (jo==null)
					{
						// One null entry discards the whole set, so the result is null rather than
						// a partial list.
						set = null;
						break;
					}
					set.add(new YoutubeTrailer((TmdbClient)rec.getApi(),jo));
				}
			}
			int ss;
			if (set!=null && (ss=set.size())>0)
			{
				StringBuilder sb = new StringBuilder();
				for (YoutubeTrailer trailer: set) appendVideoSource(sb,trailer);
				out = sb.toString();
			}
		}
		return out;
	}
}
