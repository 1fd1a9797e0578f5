/*
 * Formats a library artist as a Discogs id tag. It resolves the artist, then reads the cached
 * lookup result. That gives "discogs:" plus the id for a found artist, "discogs:error" when the
 * cache holds a Throwable, and "discogs:null" for anything else.
 */
package tv.selridor.fwrk.discogs;

import tv.selridor.fwrk.media.library.data.pMusic_Artist;
import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;
import tv.selridor.ptools.trace.pStaticTraceImpl;

final class ArtistIdProvider extends pDefaultStringProvider
{
	ArtistIdProvider( pDiscogsPlugin plugin, String propName, Class clazz )
	{
		super(propName, clazz );
	}

	/**
	 * Any exception from resolving or reading the cache is logged and makes the result null, which
	 * differs from the "discogs:null" tag.
	 */
	private static String discogsId( pMusic_Artist artist )
	{
		Object artistDB = null;

		{
			String value = null;

			try
			{
				pDiscogsPlugin.resolveArtist( artist );
				artistDB = pDiscogsPlugin.getCachedArtistValue( artist );
				if( artistDB instanceof DiscogsArtist )
				{
					value = "discogs:" + ((DiscogsArtist)artistDB).getID();
				}
				else if( artistDB instanceof Throwable )
				{
					value = "discogs:error";
				}
				else
				{
					value = "discogs:null";
				}
			}
			catch( Exception e )
			{
				if( pStaticTraceImpl.isErrorEnabled() ) { pStaticTraceImpl.error( "DiscogsPlugin", "Failed to get ids: ", e ); }
			}

			return value;
		}
	}

	/**
	 * formattingObject must be a pMusic_Artist; any other type throws ClassCastException here,
	 * outside discogsId's try.
	 */
	public String toString( pMainStringProvider mainProvider, Object formattingObject )
	{
		return discogsId( (pMusic_Artist)formattingObject );
	}
}
