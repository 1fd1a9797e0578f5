/*
 * Wraps the JSON of one Discogs artist and turns its arrays into typed Java arrays on demand. Each
 * getter fills its field on the first call, starting from an empty array so a failed parse still
 * leaves a non-null result. Later calls return that same array. getArtistById fetches artists
 * through a DiscogsApi and keeps them in a static cache keyed first by the API object, then by the
 * id string. A found artist is therefore requested only once per API object.
 */
package tv.selridor.fwrk.discogs;

import java.util.Hashtable;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.net.pMalformedURLException;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pUseEncoding;

public final class DiscogsArtist extends DiscogsResource
{
	/**
	 * Holds the "urls" list, filled by getUrls.
	 */
	private String[] name;
	/**
	 * Filled once by getNameVariations from either "aliases" or "namevariations".
	 */
	private String[] aliases;
	private DiscogsArtistGroup[] groups;
	private ArtistGroup[] members;
	private Image[] images;

	/**
	 * Maps each DiscogsApi to its own table of artists by id; created on first use inside the
	 * synchronized getArtistById.
	 */
	private static Hashtable cache;

	public DiscogsArtist(JSONObject json)
	{
		super(json, "Artist");
	}

	/**
	 * Falls back to the "title" field when "name" is absent; null when both are missing.
	 */
	public String getName()
	{
		String n = getString("name");
		if( n == null )
		{
			n = getString( "title" );
		}
		return n;
	}

	public Image[] getImages()
	{
		if( images == null )
		{
			// Set first so the field is never null after the first call, even when parsing throws;
			// a failure is not retried on later calls.
			images = Image.EMPTY_ARRAY;
			try
			{
				JSONArray values = getJson().getJSONArray("images");
				if( values != null )
				{
					images = new Image[ values.size() ];
					for( int i=0; i<values.size(); i++ )
					{
						images[i] = new Image( values.getJSONObject(i) );
					}
				}
			}
			catch (Exception ex)
			{
				if( pStaticTraceImpl.isDebugEnabled() ) { pStaticTraceImpl.error( "DiscogsApi", "Failed to get images from Discogs ", getTypeName(), ": ", getJson().toString(), ex ); }
			}
		}
		return images;
	}

	public String[] getUrls()
	{
		if( name == null )
		{
			name = pString.STRINGS_EMPTY_ARRAY;
			try
			{
				JSONArray names = getJson().getJSONArray("urls");
				if( names != null )
				{
					name = new String[ names.size() ];
					for( int i=0; i<names.size(); i++ )
					{
						name[i] = names.getString(i);
					}
				}
			}
			catch (Exception ex)
			{
				if( pStaticTraceImpl.isDebugEnabled() ) { pStaticTraceImpl.error( "DiscogsApi", "Failed to get urls from Discogs ", getTypeName(), ": ", getJson().toString(), ex ); }
			}
		}
		return name;
	}

	/**
	 * Reads "aliases" first, then "namevariations"; when both are present the second list replaces
	 * the first. For example, aliases [A] with namevariations [B, C] gives [B, C].
	 */
	public String[] getNameVariations()
	{
		if( aliases == null )
		{
			aliases = pString.STRINGS_EMPTY_ARRAY;
			try
			{
				JSONArray names = null;
				if( getJson().has("aliases") ) { names = getJson().getJSONArray("aliases"); }
				if( names != null )
				{
					aliases = new String[ names.size() ];
					for( int i=0; i<names.size(); i++ )
					{
						aliases[i] = names.getString(i);
					}
				}
				// Reset so that a missing "namevariations" key leaves the aliases result in place.
				names = null;
				if( getJson().has("namevariations") ) { names = getJson().getJSONArray("namevariations"); }
				if( names != null )
				{
					aliases = new String[ names.size() ];
					for( int i=0; i<names.size(); i++ )
					{
						aliases[i] = names.getString(i);
					}
				}
			}
			catch (Exception ex)
			{
				if( pStaticTraceImpl.isDebugEnabled() ) { pStaticTraceImpl.error( "DiscogsApi", "Failed to get Name Variations from Discogs ", getTypeName(), ": ", getJson().toString(), ex ); }
			}
		}
		return aliases;
	}

	public DiscogsArtistGroup[] getGroups()
	{
		if( groups == null )
		{
			groups = DiscogsArtistGroup.EMPTY;
			try
			{
				JSONArray values = null;
				if( getJson().has( "groups" ) ) { values = getJson().getJSONArray( "groups" ); }
				if( values != null )
				{
					groups = new DiscogsArtistGroup[ values.size() ];
					for( int i=0; i<values.size(); i++ )
					{
						groups[i] = new DiscogsArtistGroup( values.getJSONObject(i) );
					}
				}
			}
			catch (Exception ex)
			{
				if( pStaticTraceImpl.isDebugEnabled() ) { pStaticTraceImpl.error( "DiscogsApi", "Failed to get Groups from Discogs ", getTypeName(), ": ", getJson().toString(), ex ); }
			}
		}
		return groups;
	}

	public ArtistGroup[] getMembers()
	{
		if( members == null )
		{
			members = ArtistGroup.EMPTY_ARRAY;
			try
			{
				JSONArray values = null;
				if( getJson().has( "members" ) ) { values = getJson().getJSONArray( "members" ); }
				if( values != null )
				{
					members = new ArtistGroup[ values.size() ];
					for( int i=0; i<values.size(); i++ )
					{
						members[i] = new ArtistGroup( values.getJSONObject(i) );
					}
				}
			}
			catch (Exception ex)
			{
				if( pStaticTraceImpl.isDebugEnabled() ) { pStaticTraceImpl.error( "DiscogsApi", "Failed to get Group Members from Discogs ", getTypeName(), ": ", getJson().toString(), ex ); }
			}
		}
		return members;
	}

	/**
	 * Synchronized on the class, which guards the shared cache and also serializes the network
	 * request made on a miss. The name argument is URL-encoded as UTF-8 into "/artists/<name>", so
	 * 45 gives "/artists/45". A null reply returns null and is not cached, so the next call asks
	 * again.
	 */
	public synchronized static DiscogsArtist getArtistById(DiscogsApi dq, String name) throws pMalformedURLException
	{
		if( pStaticTraceImpl.isDebugEnabled() ) { pStaticTraceImpl.debug( "DiscogsApi", "getArtistByID('", name, "')" ); }
		if( cache == null )
		{
			cache = new Hashtable<>();
		}
		// Keyed by the DiscogsApi object, so different clients never share cached artists.
		Hashtable clientCache = (Hashtable)cache.get( dq );
		if( clientCache == null )
		{
			cache.put( dq, clientCache = new Hashtable<>() );
		}
		DiscogsArtist artist = (DiscogsArtist)clientCache.get(name);
		if( artist == null )
		{
			pBaseStringBuilder uri = new pBaseStringBuilder(64);
			uri.append( "/artists/" );
			pURLEncoder.append( uri, name, pUseEncoding.CHARSET_UTF_8 );
			JSONObject json = dq.request(uri.toString());
			if(json == null) return null;
			artist = new DiscogsArtist(json);
			clientCache.put(name, artist);
		}
		return artist;
	}
}
