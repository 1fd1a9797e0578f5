/*
 * Turns strings of the form "discogs:<key> <text>" into API objects for the object-provider
 * framework, fetching them through the DiscogsApi singleton; any other string, or a malformed
 * request, yields null.
 */
package tv.selridor.fwrk.discogs;

import tv.selridor.ptools.net.pMalformedURLException;
import tv.selridor.ptools.util.pObjectProviders.pDefaultObjectProvider;
import tv.selridor.ptools.util.pObjectProviders.pMainObjectProvider;

final class DiscogsObjectProvider
extends pDefaultObjectProvider
{
	DiscogsObjectProvider(pDiscogsPlugin plugin, String id, Class cls)
	{
		super(id, cls);
	}

	
	private static Object parseDiscogsObject(String name)
	{
		int index;
		if (name.startsWith("discogs:") && (index = name.indexOf(' ')) > 0)
		{
			// Text between the "discogs:" prefix and the first space
			String release = name.substring(8, index);

			try
			{
				return DiscogsApi.getInstance().getObject(release, "*");
			}
			catch (pMalformedURLException e)
			{
		    	pMalformedURLException.trace("DiscogsPlugin", e, release);
		    	return null;
			}
		}
		return null;
	}
	
	
	public final Object toObject(pMainObjectProvider provider, Object o)
	{
		// o must be a String; any other type fails this cast.
		return parseDiscogsObject((String) o);
	}
}
