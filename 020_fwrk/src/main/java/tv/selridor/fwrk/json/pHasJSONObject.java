/*
 * Lets an object expose a json-lib JSONObject, as pJSONUtil.pBaseObject does.
 */
package tv.selridor.fwrk.json;

import net.sf.json.JSONObject;

public interface pHasJSONObject {

	JSONObject getJSONObject();
	
}
