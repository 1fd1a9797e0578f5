/*
 * Reads the JSON array stored under the key and joins the "name" of each entry with pipes.
 */
package tv.selridor.fwrk.tmdb;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import tv.selridor.ptools.lang.pBaseStringBuilder;

class JsonNameList extends MovieMetadata {

	public JsonNameList(String name, String key) {
		super(name, key);
	}

	public String readField(TMDBMovie data) {
		return data == null ? null : joinNames(data.getJSONArray(getKey()));
	}

	public static String joinNames(JSONArray array) {
		if (array == null)
			return null;

		pBaseStringBuilder sb = new pBaseStringBuilder();
		for (int i = 0, size = array.size(); i < size; i++) {
			JSONObject json = (JSONObject) array.get(i);
			// A single null entry or null name discards the whole list and returns null rather
			// than a partial result.
			if (json == null)
				return null;

			String name = json.getString("name");
			if (name == null)
				return null;

			if (sb.length() > 0)
				sb.append('|');
			sb.append(name);
		}
		// A leading pipe is added, so names A and B give "|A|B"; an empty array gives null.
		if (sb.length() > 0) {
			sb.insert(0, '|');
			return sb.toString();
		}
		return null;
	}

}
