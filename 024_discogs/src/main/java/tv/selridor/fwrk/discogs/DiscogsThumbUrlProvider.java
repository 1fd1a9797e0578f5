/*
 * Turns a stored Discogs reference string into an image URL. It strips the prefix and any
 * thumbnail suffix, then swaps the API host for the image host.
 */
package tv.selridor.fwrk.discogs;

import tv.selridor.ptools.string.pStringProviders;

final class DiscogsThumbUrlProvider
extends tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider
{
	
	
	
	
	
	
	
	
	
	
	
	
	DiscogsThumbUrlProvider(pDiscogsPlugin plugin, String sName, Class<?> classType)
	{
		super(sName, classType);
	}
	
	
	
	
	
	
	
	
	
	
	
	
	// Turns a "discogs:<url>[ thumb:...]" value into an image URL on the image host
	@Override
	public final String toString(pStringProviders.pMainStringProvider sp, Object object)
	{
		String sDiscogsUrl = (String) object;
		// Any value without the prefix, including an empty string, maps to null. A null object
		// throws a NullPointerException here.
		if (sDiscogsUrl.startsWith("discogs:"))
		{
			int nIndexThumb = sDiscogsUrl.indexOf(" thumb:");
			// For example, "discogs:ABC thumb:XYZ" is cut before " thumb:" and keeps "ABC". With
			// no marker, indexOf returns -1 and the whole remainder is kept.
			String sUrl = sDiscogsUrl.substring("discogs:".length(), nIndexThumb > 0 ? nIndexThumb : sDiscogsUrl.length());
			sUrl = sUrl.replace("http://api.discogs.com", "http://s.pixogs.com/");
			return sUrl;
		}
		return null;
	}
}
