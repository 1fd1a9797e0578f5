/*
 * JSON wrapper for one collection part; getBackdrop and getPoster each build an Image from the
 * part's JSON and its "backdrop_path" or "poster_path", at most once.
 */
package tv.selridor.fwrk.tmdb;

import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil$pObject;
import tv.selridor.ptools.string.pString;

public final class MoviePart
	extends pJSONUtil$pObject
{
	public
	MoviePart(
		final TmdbClient api,
		final JSONObject json
	)
	{
	//1	call the superconstructor
		super( api, json, "Collection Part" );
	}

	public final Image getBackdrop()
	{
		if( !backdropLoaded ) {
			// The loaded flag is set before the lookup, so a missing or invalid path is read only
			// once and null is returned from then on.
			backdropLoaded = true;
			final String path;
			if( pString.isValid( path = getString( "backdrop_path" ) ) ) backdrop = new Image( (TmdbClient) getApi(), getJSONObject(), path );
		}
		return backdrop;
	}

	private
	Image
	backdrop;

	private
	boolean
	backdropLoaded = false;

	public final Image getPoster()
	{
		if( !posterLoaded ) {
			posterLoaded = true;
			final String path;
			if( pString.isValid( path = getString( "poster_path" ) ) ) poster = new Image( (TmdbClient) getApi(), getJSONObject(), path );
		}
		return poster;
	}

	private
	Image
	poster;

	private
	boolean
	posterLoaded = false;
}
