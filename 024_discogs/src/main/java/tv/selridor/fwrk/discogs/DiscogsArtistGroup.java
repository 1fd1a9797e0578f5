/*
 * Represents a group entry from an artist's JSON and renders it as a URL query string carrying its
 * Discogs id and a cleaned name.
 */
package tv.selridor.fwrk.discogs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import tv.selridor.ptools.net.pURLBuilder;

public final class DiscogsArtistGroup extends DiscogsResource
{
	public static final DiscogsArtistGroup[] EMPTY = new DiscogsArtistGroup[0];

	private static Pattern groupPattern = Pattern.compile("(.+) \\([0-9]+\\)");
	
	public DiscogsArtistGroup(JSONObject json)
	{
		super(json, "Artist Group");
	}

	@Override
	public String toString()
	{
		return new pURLBuilder( true )
			.param("async.metadata.ids", "discogs:", getID() )
			.param("async.metadata.artist", nameMod(getString("name")))
			.toString();
	}
	
	/**
	 * Strips a trailing " (number)" suffix, so "Foo (2)" becomes "Foo"; names without that exact
	 * ending are returned unchanged.
	 */
	private static String nameMod(String s)
	{
		// Discogs produces names like:  Name (#)
		
		Matcher m = groupPattern.matcher(s);
		if (m.matches())
			return m.group(1);
		else
			return s;
	}
}
