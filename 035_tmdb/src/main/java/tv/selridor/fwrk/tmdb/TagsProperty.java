/*
 * Reads the JSON object under the key, takes its keywords array and joins the names through
 * joinNames; a null record or a missing object yields null.
 */
package tv.selridor.fwrk.tmdb;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

final class TagsProperty extends JsonNameList
{
	TagsProperty(pTMDBPlugin parent, String id, String key)
	{
		super(id,key);
	}

	@Override
	public String fetchFromRecord(Movie rec)
	{
		String out=null;
		if (rec!=null)
		{
			JSONObject jo = rec.getJSONObject(getKey(),null);
			if (jo==null) return null;
			JSONArray array = jo.getJSONArray("keywords");
			out = joinNames(array);
		}
		return out;
	}
}
