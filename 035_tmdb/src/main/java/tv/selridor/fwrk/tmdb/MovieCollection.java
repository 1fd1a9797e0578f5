package tv.selridor.fwrk.tmdb;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil$pObject;
import tv.selridor.ptools.data.pHasLanguage;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * TMDB collection wrapper. Backdrops, posters and parts are each built once on first call. When a
 * list comes out empty, the parent collection's list is used instead.
 */
public final class MovieCollection
	extends pJSONUtil$pObject
	implements pHasLanguage
{
	public
	MovieCollection(
		final TmdbClient api,
		final JSONObject json,
		final String language
	)
	{
	//1	call the superconstructor
		super( api, json, "Collection" );
		this.language = language;
	}

	public final void setParent( final MovieCollection parent ) { this.parent = parent; }

	private
	MovieCollection
	parent;

	public final void setFallbackJson( final JSONObject fallbackJson ) { this.fallbackJson = fallbackJson; }

	private
	JSONObject
	fallbackJson;

/**
 * Get all backdrops available
 * @return a List of backdrop Images, taken from the parent collection if none were found here
 */
	public final List getBackdrops() {
		// The list is assigned before parsing, so a failed or empty parse is not retried later.
		// Entries added before an exception are kept.
		if( backdrops == null ) {
			backdrops = new ArrayList();
			try {
			//1	get an array of images
				JSONArray bd;

				final JSONObject images = getJSONObject( "images", null );
				if( images != null && (bd = images.optJSONArray( "backdrops" )) != null ) {
				//2	get the available backdrops
					for( int $i = 0, $size = bd.size(); $i < $size; $i++ ) backdrops.add( new Image( (TmdbClient) getApi(), bd.getJSONObject( $i ) ) );
				}

				// The fallback JSON is read only when the collection's own images gave no
				// backdrops.
				if( backdrops.size() <= 0 && fallbackJson != null ) {
					bd = fallbackJson.getJSONArray( "backdrops" );
					for( int $i = 0, $size = bd.size(); $i < $size; $i++ ) backdrops.add( new Image( (TmdbClient) getApi(), bd.getJSONObject( $i ) ) );
				}
			} catch( final Exception x ) {
				if( pStaticTraceImpl.isDebugEnabled() )
					pStaticTraceImpl.error( "TMDBApi", "Failed to get images from TMDB ", getType(), ": ", getJSONObject().toString(), x );
			}

			// Still empty: adopt the parent's list instance itself. The cast holds because every
			// getter stores an ArrayList.
			if( backdrops.size() <= 0 && parent != null ) return( backdrops = (ArrayList) parent.getBackdrops() );
		}
		return backdrops;
	}

	private
	ArrayList
	backdrops;

/**
 * Get all posters available
 * @return a List of poster Images, taken from the parent collection if none were found here
 */
	public final List getPosters() {
		if( posters == null ) {
			// Unlike backdrops, posters have no fallback JSON; only the parent is consulted.
			posters = new ArrayList();
			try {
			//1	get an array of images
				JSONArray bd;

				if( (bd = getJSONObject( "images", null ).getJSONArray( "posters" )) != null ) {
				//2	get the available posters
					for( int $i = 0, $size = bd.size(); $i < $size; $i++ ) posters.add( new Image( (TmdbClient) getApi(), bd.getJSONObject( $i ) ) );
				}
			} catch( final Exception x ) {
				if( pStaticTraceImpl.isDebugEnabled() )
					pStaticTraceImpl.error( "TMDBApi", "Failed to get images from TMDB ", getType(), ": ", getJSONObject().toString(), x );
			}
			if( posters.size() <= 0 && parent != null ) return( posters = (ArrayList) parent.getPosters() );
		}
		return posters;
	}

	private
	ArrayList
	posters;

	public final List getParts() {
		if( parts == null ) {
			parts = new ArrayList();
			try {

			//1	get an array of parts
				JSONObject bc;
				JSONArray bd;

				// Each entry becomes a MoviePart. A failure midway keeps the parts already added.
				if( (bd = getJSONArray( "parts" )) != null ) {

				//2	get available parts
					for( int $i = 0, $size = bd.size(); $i < $size; $i++ ) {
						bc = bd.getJSONObject( $i );
						parts.add( new MoviePart( (TmdbClient) getApi(), bc ) );
					}
				}
			} catch( final Exception x ) {
				if( pStaticTraceImpl.isDebugEnabled() )
					pStaticTraceImpl.error( "TMDBApi", "Failed to get parts from TMDB ", getType(), ": ", getJSONObject().toString(), x );
			}
			if( parts.size() <= 0 && parent != null ) return( parts = (ArrayList) parent.getParts() );
		}
		return parts;
	}

	private
	ArrayList
	parts;

/*
     * @return the language given when this collection was created
*/
	public final String getLanguage() { return language; }

//	PRIVATE
	private
	String
	language;

}
