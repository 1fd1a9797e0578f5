/*
 * Wraps the images configuration JSON and gives its backdrop, poster and profile size lists as
 * strings, each read from its JSON key with "original" passed to getStringList and kept after the
 * first read.
 */
package tv.selridor.fwrk.tmdb;

import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil$pObject;

public final class ImagesConfiguration
	extends pJSONUtil$pObject
{
	public ImagesConfiguration(
		final TmdbClient client,
		final JSONObject JSONObject
	)
	{
		super( client, JSONObject, "Images Configuration" );
	}

	public final String getBackdropSizes()
	{
		// The cache test is on null, so a null result from getStringList is read again on the next
		// call.
		if( backdropSizes == null ) backdropSizes = getStringList( "backdrop_sizes", "original" );
		return backdropSizes;
	}

	private
	String
	backdropSizes;

	public final String getPosterSizes() {
		if( posterSizes == null ) posterSizes = getStringList( "poster_sizes", "original" );
		return posterSizes;
	}

	private
	String
	posterSizes;

	public final String getProfileSizes() {
		if( profileSizes == null ) profileSizes = getStringList( "profile_sizes", "original" );
		return profileSizes;
	}

	private
	String
	profileSizes;
}
