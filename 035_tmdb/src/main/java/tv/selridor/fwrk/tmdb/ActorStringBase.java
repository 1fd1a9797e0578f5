package tv.selridor.fwrk.tmdb;

import java.net.UnknownHostException;

import tv.selridor.fwrk.media.library.data.pMovies_Actor;
import tv.selridor.fwrk.net.pAPIClient$pException;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders$pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders$pMainStringProvider;

class ActorStringBase
	extends pStringProviders$pDefaultStringProvider
{
	/**
	 * A name that already starts with async. is kept as is, so the prefix is never doubled.
	 */
	public ActorStringBase( final String name, final String key )
	{
	//1	call the superconstructor
		super( ( name.startsWith( "async." ) ? name : "async." + name ), pMovies_Actor.class );
		this.key = key;
	}

	public final String getKey()
	{
		return key;
	}

	private
	String
	fetchForActor( final pMovies_Actor actor )
	{
		try {
		//1	if the person exists
			String data;
			if( pString.isValid( data = fetchFromRecord( pTMDBPlugin.personOf( actor ) ) ) ) return data;
		//2	no valid data is found, or the person does not exist
			return null;
		} catch( final pAPIClient$pException x ) {
			// API errors return the error tag only for the async.metadata.ids provider; every
			// other provider gets null.
			if( getParentID().equals( "async.metadata.ids" ) ) return pTMDBPlugin.errorTag;
			return null;
		} catch( final UnknownHostException x ) {
			// An unknown host gives null without a trace; other exceptions are printed, then null.
			return null;
		} catch( final Exception x ) { x.printStackTrace(); }
		return null;
	}

	public String fetchFromRecord( final Person record )
	{
	//1	if the record is set, return the value of the set key
		if( record != null ) return record.getUTF8String( key );

	//2	no valid data is found
		return null;
	}

	private
	final
	String
	key;

//	PUBLIC- pString interface
	public String test( final Object object )
	{
		// Person objects are read directly. If that throws, the trace is printed and the
		// superclass result is used.
		if( object instanceof Person ) try { return fetchFromRecord( (Person) object ); } catch( final Exception x ) { x.printStackTrace(); }
		return super.test( object );
	}

//	PUBLIC- pStringProvider interface
	public String toString(
		final pStringProviders$pMainStringProvider provider,
		final Object global
	)
	{
		return fetchForActor( (pMovies_Actor) global );
	}
}
