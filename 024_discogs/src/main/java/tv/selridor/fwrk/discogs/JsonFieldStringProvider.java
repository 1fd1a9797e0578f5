/*
 * Base provider that turns one Discogs artist field into text for a pMusic_Artist; subclasses
 * change only extractValue, which also receives null when no artist was found.
 */
package tv.selridor.fwrk.discogs;

import tv.selridor.fwrk.media.library.data.pMusic_Artist;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;
import tv.selridor.ptools.trace.pStaticTraceImpl;

class JsonFieldStringProvider extends pDefaultStringProvider
{
	private String key;

	public JsonFieldStringProvider( String propName, String value )
	{
		// Forces the async. prefix: "profile" becomes "async.profile", while "async.profile" is
		// kept as is.
		super(propName.startsWith("async.") ? propName : "async."+propName, pMusic_Artist.class);
		key = value;
	}

	public String extractValue( DiscogsArtist artist )
	{
		String value = null;

		if( artist != null ) { value = artist.getString( key ); }

		return value;
	}

	/**
	 * A DiscogsArtist is formatted directly; any other object, or an extraction that throws, is
	 * handed to the parent's test.
	 */
	@Override
	public String test( Object formattingObject )
	{
		if( formattingObject instanceof DiscogsArtist )
		{
			String value;
			try
			{
				value = extractValue( (DiscogsArtist)formattingObject );
				return value;
			}
			catch( Exception e )
			{
				if( pStaticTraceImpl.isErrorEnabled() ) { pStaticTraceImpl.error( "DiscogsPlugin", "Failed to stringify object: ", e.getMessage() ); }
				// Intentional fall through
			}
		}
		return super.test( formattingObject );
	}

	/**
	 * Resolves the library artist to its Discogs artist, then returns the extracted value only
	 * when pString.isValid accepts it, otherwise null.
	 */
	public String toString( pMainStringProvider stringProvider, Object formattingObject )
	{
		pMusic_Artist artist = (pMusic_Artist) formattingObject;
		{
			String value = extractValue( pDiscogsPlugin.resolveArtist( artist ) );
			if( pString.isValid( value ) )
			{
				return value;
			}
		}

		// No data from Discogs
		return null;
	}
}
