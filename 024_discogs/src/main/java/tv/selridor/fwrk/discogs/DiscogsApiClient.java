/*
 * Sends GET requests to the Discogs web API and returns the replies as JSON objects or image
 * streams. One shared instance comes from getInstance. request and releaseExists turn a path into
 * a full URL and check it against the base URL. They then build a configured client through
 * findArtistByName and make up to four attempts to download and parse the reply. findArtistByName
 * picks the Authorization header: an OAuth PLAINTEXT one when the authenticator for the given name
 * is authenticated, otherwise the application key and secret. Authenticators live in a static map,
 * one per name, shared by all callers.
 */
package tv.selridor.fwrk.discogs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import tv.selridor.fwrk.net.pAPIAuthenticator;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.fwrk.net.pHttpClient;
import tv.selridor.fwrk.net.pUserAPIAuthenticator;
import tv.selridor.ptools.config.pConfigObfuscatedProperty;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.pMalformedURLException;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;

public final class DiscogsApiClient extends DiscogsApi implements pUserAPIAuthenticator
{
	/**
	 * Application credentials returned by getApiKey and getApiSecret; both go into every
	 * Authorization header that findArtistByName builds.
	 */
	private static pConfigObfuscatedProperty apiKeyProperty = new pConfigObfuscatedProperty( "api.(${ID}).api.key", "#WSv1+EAWI+XfvbnEk4aKs7hkQPvTCnkUR2S5OfHIixQ/IzY5UReVueCS1mLTM7Jbu7UG+6tV6TyVZqHn2ois3Q==", true, true, true, false, true );
	private static pConfigObfuscatedProperty apiSecretProperty = new pConfigObfuscatedProperty( "api.(${ID}).api.secret", "#IEbSgpj4PPV2j4LYXxm6dFg8tN+611V8YI7rryGuSyiNZ0PysH8XqbHDdqh4RB7Q4JCXnSIlwsz1EScBeyIcVA==", true, true, true, false, true );

	/**
	 * Per-user token and secret; findArtistByName reads them with the authenticator's name as the
	 * ${1} argument and passes each through transformValue before use.
	 */
	public static final pConfigObfuscatedProperty accessTokenProperty = new pConfigObfuscatedProperty( "api.(${1}).access.token", null, true, true, true, false, true );
	public static final pConfigObfuscatedProperty accessSecretProperty = new pConfigObfuscatedProperty( "api.(${1}).access.secret", null, true, true, true, false, true );
	public static final String USER_PROPERTIES_NAME = "tv.selridor.fwrk.discogs.pDiscogsApi";

	/**
	 * Created lazily by getInstance; the constructor is private, so getInstance is the only way to
	 * get one.
	 */
	private static DiscogsApiClient instance;
	// Cache the same authenticator as long as possible
	private static HashMap<String, DiscogsAuthenticator> authenticators = new HashMap<>();

	private DiscogsApiClient()
	{
		super();
	}

	final String getApiKey()
	{
		return getConfigHandler().getValidString( apiKeyProperty );
	}

	final String getApiSecret()
	{
		return getConfigHandler().getValidString( apiSecretProperty );
	}

	/**
	 * Creates a fresh pHttpClient carrying user properties and the User-Agent, Accept and
	 * Content-Type headers, then adds an Authorization header chosen by the name argument.
	 * releaseExists and downloadImage call it once per call and reuse the client across their
	 * retries.
	 */
	private pHttpClient findArtistByName(String name)
	{
		pHttpClient client = new pHttpClient("default");
		{
			client.setUserProperties( pFilePersistentProperties.open( getClass() ) );
			client.addRequestHeader( "User-Agent", getUserAgent() );
			client.addRequestHeader( "Accept", "*/*" );
			client.addRequestHeader( "Content-Type", "application/x-www-form-urlencoded" );
		}
		{
			// An invalid name yields a null authenticator, which fails the instanceof test and
			// falls through to the key-and-secret header.
			pAPIAuthenticator userAuthenticator = getAPIAuthenticator(name);
			if( userAuthenticator instanceof DiscogsAuthenticator && userAuthenticator.isAuthenticated() )
			{
				// The user's token and secret, kept obfuscated under the authenticator's name.
				String accessToken = accessTokenProperty.transformValue( ((DiscogsAuthenticator)userAuthenticator).owner.getConfigHandler().getString( accessTokenProperty, new String[] { name } ) );
				String accessSecret = accessSecretProperty.transformValue( ((DiscogsAuthenticator)userAuthenticator).owner.getConfigHandler().getString( accessSecretProperty, new String[] { name } ) );

				// OAuth PLAINTEXT signing: the signature is the consumer secret and the token
				// secret joined by '&', so secret S and token secret T give oauth_signature="S&T".
				pBaseStringBuilder authorization = new pBaseStringBuilder();
				authorization.append( "OAuth oauth_consumer_key=\"", getApiKey(), '"' );
				authorization.append( ", oauth_nonce=\"" );
				// The nonce comes from the current time in milliseconds, the timestamp in seconds.
				authorization.append( System.currentTimeMillis() );
				authorization.append( "\"" );
				authorization.append( ", oauth_token=\"", accessToken, '"' );
				authorization.append( ", oauth_signature=\"", getApiSecret(), '&' );
				authorization.append( accessSecret );
				authorization.append( "\"" );
				authorization.append( ", oauth_signature_method=\"PLAINTEXT\"" );
				authorization.append( ", oauth_timestamp=\"" );
				authorization.append( System.currentTimeMillis() / 1000 );
				authorization.append( "\"" );

				client.addRequestHeader( "Authorization",  authorization.toString() );
			}
			else
			{
				// With no authenticated user, the request is authenticated as the application
				// alone, sending key and secret in Discogs' own header form.
				String authorization = "Discogs, key="+getApiKey()+", secret="+getApiSecret();
				client.addRequestHeader( "Authorization",  authorization );
			}
		}
		return client;
	}

	/**
	 * Passes "*" as the authenticator name, so plain requests use whatever getAPIAuthenticator
	 * returns for that name.
	 */
	@Override
	protected JSONObject request( String path ) throws pMalformedURLException
	{
		return releaseExists(path, "*");
	}

	protected JSONObject releaseExists(String path, String name) throws pMalformedURLException
	{
		// A relative path such as "/artists/123" gets the base URL prepended; anything starting
		// with "http" is used as given before checkHTTPS compares it with the base URL.
		if(!path.startsWith("http"))
		{
			path = getBaseUrl()+path;
		}
		pAPIClient.checkHTTPS( getBaseUrl(), path );
		JSONObject obj = null;
		if( pStaticTraceImpl.isInfoEnabled() ) { pStaticTraceImpl.info( "DiscogsApi", "Request: ", path ); }
		URL url;
		try
		{
			url = new URL(path);
		}
		catch( MalformedURLException e )
		{
			pMalformedURLException.trace("DiscogsApi", e, path );
			// The java.net exception is traced with the path and rethrown wrapped, so callers only
			// ever see pMalformedURLException.
			throw new pMalformedURLException( e, true );
		}

		pHttpClient client = findArtistByName(name);
		// Up to four attempts. A download error, missing text or unparsable reply moves on to the
		// next attempt. obj is reset first so a failed attempt never keeps a stale value.
		for( int i=0; i< 4; i++ )
		{
			String jsonData = null;
			obj = null;
			try
			{
				pHttpClient.pRequestAndReply reply = client.download( url, null, null, null, pHttpClient.RELOAD.AUTO );
				// The charset named in the reply's Content-Type header decides how the downloaded
				// body file is read as text.
				String charsetName = pHTTPMessageHeaderUtil.getContentType_Charset( reply.getHTTPMessageHeader() );
				jsonData = pUnix.readTextFile( reply.getBody(), charsetName );
			}
			catch( Exception e )
			{
				if( pStaticTraceImpl.isErrorEnabled() ) { pStaticTraceImpl.error( "DiscogsApi", "Failed to invoke url: ", e.getMessage() ); }
			}
			if( jsonData != null )
			{
				// A reply that is a JSON array or other non-object fails this cast; catching
				// Throwable makes that a parse failure that leads to another attempt.
				try { obj = (JSONObject) JSONSerializer.toJSON(jsonData); }
				catch (Throwable x)
				{
					if( pStaticTraceImpl.isErrorEnabled() ) { pStaticTraceImpl.error( "DiscogsApi", "Failed to parse JSON: ", jsonData, x.getMessage() ); }
				}
			}
			if(obj != null)
			{
				break;
			}
		}
		if( obj != null )
		{
			if( pStaticTraceImpl.isInfoEnabled() ) { pStaticTraceImpl.info( "DiscogsApi", "Reply: ", obj.toString() ); }
		}

		// Null after four failed attempts; getArtistById treats null as not found and caches
		// nothing.
		return obj;
	}

	/**
	 * Returns an open stream over the downloaded body only for a JPEG reply. Any other MIME type,
	 * a null body or an error counts as a failed attempt; after four, null is returned. The caller
	 * owns the returned stream and must close it.
	 */
	public InputStream downloadImage(String uri, String name) throws pMalformedURLException
	{
		pAPIClient.checkHTTPS( getBaseUrl(), uri );
		URL url;
		pHttpClient client = findArtistByName(name);

		try
		{
			url = new URL(uri);
			URL base = new URL( getBaseUrl() );
			// The credentials go only to the API's own host and port; an image elsewhere is asked for without them.
			if( !url.getHost().equalsIgnoreCase( base.getHost() ) || url.getPort() != base.getPort() ) { client = new pHttpClient("default"); }
		}
		catch( MalformedURLException e )
		{
			pMalformedURLException.trace("DiscogsApi", e, uri );
			throw new pMalformedURLException( e, true );
		}

		for( int i=0; i< 4; i++ )
		{
			try
			{
				pHttpClient.pRequestAndReply reply = client.download( url, null, null, null, pHttpClient.RELOAD.AUTO );
				String type = pHTTPMessageHeaderUtil.getHeader_MIMEType( reply.getHTTPMessageHeader() );
				// The MIME type must equal image/jpeg exactly; any other type is treated like a
				// failure and retried.
				if( pString.equals( type, "image/jpeg" ) && reply.getBody() != null )
				{
					return new FileInputStream(reply.getBody());
				}
			}
			catch( Exception e )
			{
				if( pStaticTraceImpl.isErrorEnabled() ) { pStaticTraceImpl.error( "DiscogsApi", "Failed to retrieve image: ", url.toString(), e.getMessage() ); }
			}
		}
		return null;
	}

	/**
	 * Returns the authenticator for a region, creating and caching one on first use. A region that
	 * pString.isValid rejects returns null without touching the map. The lock on the map makes
	 * concurrent first calls for one region share a single instance.
	 */
	public pAPIAuthenticator getAPIAuthenticator( String region )
	{
		if( !pString.isValid( region ) ) { return null; }

		DiscogsAuthenticator auth = null;
		synchronized( authenticators )
		{
			auth = authenticators.get( region );
			if( auth == null )
			{
				auth = new DiscogsAuthenticator( this, region );
				authenticators.put( region, auth );
			}
		}

		return auth;
	}

	/**
	 * Synchronized so that concurrent first callers all receive the same instance.
	 */
	public static synchronized DiscogsApiClient getInstance()
	{
		if( instance == null ) { instance = new DiscogsApiClient(); }
		return instance;
	}
}
