/*
 * Wraps one Discogs JSON object with typed, failure-tolerant getters; the client is null when the
 * two-argument constructor is used.
 */
package tv.selridor.fwrk.discogs;

import net.sf.json.JSONObject;

import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.trace.pStaticTraceImpl;

public class DiscogsResource implements pHasID
{
	private JSONObject json;
	private DiscogsApi client;
	private String typeName;

	public DiscogsResource(JSONObject artist, String typeName)
	{
		this.json = artist;
		this.typeName = typeName;
	}

	public DiscogsResource(DiscogsApi client, JSONObject artist, String typeName)
	{
		this.client = client;
		this.json = artist;
		this.typeName = typeName;
	}

	public final JSONObject getJson()
	{
		return this.json;
	}

	public final DiscogsApi getClient()
	{
		return this.client;
	}

	public String getTypeName()
	{
		return this.typeName;
	}

	public final String getString(CharSequence name)
	{
		try
		{
			// A missing key throws inside the JSON library and is logged as a warning; that case
			// and a stored "null" text (any case) both return null.
			String value = this.json.getString(name.toString());
			if (value != null && !value.equalsIgnoreCase("null"))
			{
				return value;
			}
		}
		catch (Exception e)
		{
			if (pStaticTraceImpl.isWarningEnabled())
			{
				pStaticTraceImpl.warn("DiscogsApi", "Failed to get string element ", name, " from Discogs ", this.typeName, ": ", json.toString());
			}
		}

		return null;
	}

	public final boolean getBoolean(String name, boolean defaultValue)
	{
		try
		{
			// test if exists
			if (!this.getJson().has(name)) return defaultValue;
			// Errors return defaultValue but are logged only when debug tracing is on, even though
			// they are logged at error level.
			return this.getJson().getBoolean(name);
		}
		catch (Exception e)
		{
			if (pStaticTraceImpl.isDebugEnabled())
			{
				pStaticTraceImpl.error("DiscogsApi", "Failed to get boolean element ", name, " from Discogs ", this.typeName, ": ", json.toString(), e);
			}
		}

		return defaultValue;
	}

	/* (non-Javadoc)
	 * @see tv.selridor.ptools.data.pHasID#getID()
	 */
	public String getID()
	{
		// Null when the JSON has no usable "id".
		return this.getString("id");
	}
}
