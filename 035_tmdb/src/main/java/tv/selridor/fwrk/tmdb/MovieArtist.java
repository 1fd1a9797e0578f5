/*
 * JSON wrapper for an artist whose getImages builds an ImagesConfiguration from the "images"
 * object on the first call and returns that same instance afterwards.
 */
package tv.selridor.fwrk.tmdb;

import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil$pObject;

public final class MovieArtist
	extends pJSONUtil$pObject
{
	public
	MovieArtist(
		final TmdbClient client,
		final JSONObject JSONObject
	)
	{
		super( client, JSONObject, "Artist" );
	}

	public final ImagesConfiguration getImages() {
		if( images == null ) images = new ImagesConfiguration( (TmdbClient) getApi(), getJSONObject( "images", null ) );
		return images;
	}

	private ImagesConfiguration images;
}
