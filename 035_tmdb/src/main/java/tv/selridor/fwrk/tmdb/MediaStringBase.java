/*
 * Base string provider for values read from the TMDB Movie record of a media library item.
 * toString casts its argument and calls fetchForObject, which gets the record through
 * pTMDBPlugin.mediaRecordOf and hands it to fetchFromRecord; subclasses override fetchFromRecord
 * to shape the value. test applies fetchFromRecord directly when given a Movie, and falls back to
 * the base test otherwise or when that throws.
 */
package tv.selridor.fwrk.tmdb;

import java.net.UnknownHostException;

import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.pMediaLibrary$pMediaLibrary_Object;
import tv.selridor.fwrk.net.pAPIClient$pException;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders$pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders$pMainStringProvider;
import tv.selridor.ptools.util.pHTMLUtil;

class MediaStringBase
	extends pStringProviders$pDefaultStringProvider
{
	/**
	 * Example: "metadata.title" is stored as "async.metadata.title", while a name already starting
	 * with "async." is kept as it is.
	 */
	public MediaStringBase( final String name, final String key )
	{
	//1	call the superconstructor
		super( ( name.startsWith( "async." ) ? name : "async." + name ), pMediaLibrary$pMediaLibrary_Object.class );
		this.key = key;
	}

	public final String getKey()
	{
		return key;
	}

	private
	String
	fetchForObject( final pMediaLibrary$pMediaLibrary_Object global )
	{
		// Only movies and media items are looked up; any other object gives null with no lookup.
		if(
			( global instanceof pMovies_Movie ) ||
			( global instanceof pMovies_Media )
		) {
			try {
			//1	if the movie exists
				String data;
				if( pString.isValid( data = fetchFromRecord( pTMDBPlugin.mediaRecordOf( global ) ) ) ) return data;
			//2	no valid data is found, or the movie does not exist
				return null;
			} catch( final pAPIClient$pException x ) {
				// An API failure gives pTMDBPlugin.errorTag only under the "async.metadata.ids"
				// parent; an unknown host and any other exception give null, the latter after
				// printing its trace.
				if( getParentID().equals( "async.metadata.ids" ) ) return pTMDBPlugin.errorTag;
				return null;
			} catch( final UnknownHostException x ) {
				return null;
			} catch( final Exception x ) { x.printStackTrace(); }
		}
		return null;
	}

	public String fetchFromRecord( final Movie record )
	{
		if( record != null ) {
			// Overview text is HTML-unescaped before it is returned; other keys are returned as
			// read. Subclasses built with a null key override this method.
			if( key.equals( "overview" ) ) return pString.valueOf( pHTMLUtil.unescapeHtml3( record.getUTF8String( key ) ), null );
			return record.getUTF8String( key );
		}
		return null;
	}

	private
	final
	String
	key;

//	PUBLIC- pString interface
	public String test( final Object object )
	{
		if( object instanceof Movie ) try { return fetchFromRecord( (Movie) object ); } catch( final Exception x ) { x.printStackTrace(); }
		return super.test( object );
	}

	public static
	void
	appendVideoSource(
		final StringBuilder sb,
		final YoutubeTrailer trailer
	)
	{
		// A trailer with no valid source appends nothing; otherwise it appends '|', "url:" and a
		// YouTube watch address for the source, "&hd=1" when size is "HD", and ";name:" with the
		// name when it is valid.
		if( trailer != null ) {
			final String
			source;		if( !pString.isValid( source = trailer.getString( "source" ) ) ) return;
			final
			String
			size = trailer.getString( "size" ),
			name = trailer.getString( "name" ),
			certs = null;
			YoutubeTrailer.getDefault();

			sb.append( '|' );
			sb.append( "url:http://www.youtube.com/watch?v=" );
			sb.append( source );
			if( pString.equals( size, "HD" ) ) sb.append( "&hd=1" );
			if( pString.isValid( name ) ) { sb.append( ";name:" );	sb.append( name ); }
			if( pString.isValid( certs ) ) { sb.append( ";certs:" );	sb.append( certs ); }
		}
	}

//	PUBLIC- pStringProvider interface
	public String toString(
		final pStringProviders$pMainStringProvider provider,
		final Object global
	)
	{
		return fetchForObject( (pMediaLibrary$pMediaLibrary_Object) global );
	}
}
