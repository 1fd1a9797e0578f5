/*
 * Single shared client for the Discogs web API. It builds HTTP clients that carry either a user's
 * OAuth token or the application key and secret. It fetches JSON replies and JPEG images, making
 * up to four attempts for each. It also caches one DiscogsAuthenticator per user name. getJson,
 * the hook for BaseDiscogsApi, goes through requestJson for the user "*". The authenticator map is
 * static and is guarded by its own lock, while getInstance is synchronized on the class.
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
import tv.selridor.fwrk.net.pHttpClient$RELOAD;
import tv.selridor.fwrk.net.pHttpClient$pRequestAndReply;
import tv.selridor.fwrk.net.pUserAPIAuthenticator;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigObfuscatedProperty;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.pMalformedURLException;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;

public final class DiscogsApi extends tv.selridor.fwrk.discogs.BaseDiscogsApi implements pUserAPIAuthenticator {
    /**
     * Application credentials, read by getApiKey and getApiSecret and sent in the key/secret
     * Authorization header whenever no user token applies.
     */
    private static final pConfigObfuscatedProperty apiKeyProperty=new pConfigObfuscatedProperty("api.(${ID}).api.key",
        "#WSv1+EAWI+XfvbnEk4aKs7hkQPvTCnkUR2S5OfHIixQ/IzY5UReVueCS1mLTM7Jbu7UG+6tV6TyVZqHn2ois3Q==",true,true,true,false);
    private static final pConfigObfuscatedProperty apiSecretProperty=new pConfigObfuscatedProperty("api.(${ID}).api.secret",
        "#IEbSgpj4PPV2j4LYXxm6dFg8tN+611V8YI7rryGuSyiNZ0PysH8XqbHDdqh4RB7Q4JCXnSIlwsz1EScBeyIcVA==",true,true,true,false);
    final static pConfigObfuscatedProperty accessTokenProperty=new pConfigObfuscatedProperty("api.(${1}).access.token",null,
        true,true,true,false);
    public final static pConfigBooleanProperty accessUserProperty=
            new pConfigBooleanProperty("api.(${1}).access.user",false,true,true,true,false);
    public final static pConfigObfuscatedProperty accessSecretProperty=new pConfigObfuscatedProperty("api.(${1}).access.secret",null,
        true,true,true,false);
    public final static String USER_PROPERTIES_NAME="tv.selridor.fwrk.discogs.pDiscogsApi";
    private static DiscogsApi instance;    

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private DiscogsApi() {
        setName("api.discogs");
    }
    final String getApiKey()    {return getConfigHandler( ).getValidString(apiKeyProperty);};
    final String getApiSecret() {return getConfigHandler( ).getValidString(apiSecretProperty);};
    
    /**
     * Builds a fresh client for each request. For a user whose authenticator is a
     * DiscogsAuthenticator, it signs with that user's access token when authenticated is false or
     * when the authenticator reports that it is authenticated. Otherwise it falls back to the
     * application key and secret. This includes an invalid user name, for which
     * getAPIAuthenticator returns null.
     */
    private pHttpClient createClient(String user,boolean authenticated) {
        pHttpClient client;
        (client=new pHttpClient("default")).setUserProperties(pFilePersistentProperties.open(getClass()));        
        client.addRequestHeader("User-Agent",getUserAgent( ));
        client.addRequestHeader("Accept", "*/*");  
        client.addRequestHeader("Content-Type", "application/x-www-form-urlencoded");
        pAPIAuthenticator authenticator;
        if (((authenticator=getAPIAuthenticator(user)) instanceof DiscogsAuthenticator) && ((!authenticated) || authenticator.isAuthenticated())) {
            // user is reused to hold the access token, which becomes the oauth_token parameter of
            // the OAuth header.
            user=((DiscogsAuthenticator)authenticator).getAccessToken( );
            client.addRequestHeader("Authorization",new OAuthAPIClient(this).buildAuthHeader(new String[]{"oauth_token",user}));
        } else {
            // With key K and secret S, the header value reads "Discogs key=K, secret=S".
            client.addRequestHeader("Authorization",pStringUtil.concat("Discogs key=",getApiKey( ),", secret=",getApiSecret( )));
        }
        return client;
    }

    
    @Override
    protected final JSONObject getJson(String url) {
        return requestJson(url,"*",true);
    }
    /**
     * Returns the parsed reply, or null after four failed attempts. A malformed URL is thrown as
     * pMalformedURLException instead of producing null.
     */
    protected final JSONObject requestJson(String url,String user,boolean authenticated) {
        // A url that does not start with "http" is appended to getBaseUrl as is, with no separator
        // added. So for "artists/1", the base must already end in "/".
        if (!url.startsWith("http")) {
            url=getBaseUrl( ).concat(url);
        }        
        // checkHTTPS runs on the full URL, after the base has been prepended.
        pAPIClient.checkHTTPS(getBaseUrl( ),url);
        JSONObject jo=null;
        if (pStaticTraceImpl.isInfoEnabled( )) {
            pStaticTraceImpl.info("DiscogsApi","Request: ",url);
        }
        URL endpoint;
        try {
            endpoint=new URL(url);
        } catch (MalformedURLException x) {
            pMalformedURLException.trace("DiscogsApi",x,url);
            throw new pMalformedURLException(x,true);
        }
        pHttpClient client=createClient(user,authenticated);
        String j=null;
        String charset;
        // Each attempt first resets jo and j, so a reply from an earlier attempt cannot carry
        // over. A download error and a reply that is not a JSON object both count as failed
        // attempts.
        for (int c=0;c<4;c++) {
            jo=null;j=null;
            try {
                pHttpClient$pRequestAndReply request=client.download(endpoint,null,null,null,pHttpClient$RELOAD.AUTO);
                // The body is decoded with the charset named in the reply's Content-Type header.
                charset=pHTTPMessageHeaderUtil.getContentType_Charset(request.getHTTPMessageHeader( ));
                j=pUnix.readTextFile(request.getBody( ),charset);
            } catch (Exception x) {
                if (pStaticTraceImpl.isErrorEnabled( ))
                    pStaticTraceImpl.error("DiscogsApi","Failed to invoke url: ",x.getMessage( ));
            }     
            if (j!=null)
                try {
                    jo=(JSONObject)JSONSerializer.toJSON(j);
                } catch (Throwable t) {
                    if (pStaticTraceImpl.isErrorEnabled( ))
                        pStaticTraceImpl.error("DiscogsApi","Failed to parse JSON: ",j,t.getMessage( ));
                    jo=null;
                }
            if (jo!=null)
                break;
        }
        if (jo!=null) {
            if (pStaticTraceImpl.isInfoEnabled( ))
                pStaticTraceImpl.info("DiscogsApi","Reply: ",jo.toString( ));
        }
        return jo;     
    }
    /**
     * Returns a stream over the downloaded body only when the reply's MIME type is image/jpeg. Any
     * other type, a missing body or an error uses up one of the four attempts, and null is
     * returned after the fourth.
     */
    public final InputStream getImage(String url,String user) {
        pAPIClient.checkHTTPS(getBaseUrl( ),url);
        // With authenticated set to true, the user's token is added only once that user's
        // authenticator reports it is authenticated.
        pHttpClient client=createClient(user,true);
        URL endpoint;
        try {
            endpoint=new URL(url);
            // getPort is -1 when the URL names no port, so the same host with its default port
            // written out still counts as a different endpoint.
            URL base=new URL(getBaseUrl( ));
            // The credentials go only to the API's own host and port; an image elsewhere is asked for without them.
            if (!endpoint.getHost( ).equalsIgnoreCase(base.getHost( )) || endpoint.getPort( )!=base.getPort( )) client=new pHttpClient("default");
        } catch (MalformedURLException x) {
            pMalformedURLException.trace("DiscogsApi",x,url);
            throw new pMalformedURLException(x,true);
        }        
        for (int c=0;c<4;c++) {
            try {
                pHttpClient$pRequestAndReply request=client.download(endpoint,null,null,null,pHttpClient$RELOAD.AUTO);
                if (pString.fastEquals(pHTTPMessageHeaderUtil.getHeader_MIMEType(request.getHTTPMessageHeader( )),"image/jpeg")) {
                    if (request.getBody( )!=null) {
                        // The caller receives an open file stream and is responsible for closing
                        // it.
                        return new FileInputStream(request.getBody( ));
                    }
                }
            } catch (Exception x) {
                if (pStaticTraceImpl.isErrorEnabled( ))
                    pStaticTraceImpl.error("DiscogsApi","Failed to retrieve image: ",endpoint.toString( ),x.getMessage( ));
            }
        }
        return null;
    }
    private static HashMap authenticators;
    static {
        authenticators=new HashMap( );
    }
    /**
     * Returns null for a user name that pString.isValid rejects. Otherwise it creates the
     * authenticator on first use and returns the same one for that name afterwards. The lookup and
     * the insert share one lock, so two threads cannot create two authenticators for the same
     * user.
     */
    public final pAPIAuthenticator getAPIAuthenticator(String user) {
        if (!pString.isValid(user)) {
            return null;
        }
        DiscogsAuthenticator authenticator;
        synchronized (authenticators) {
            if ((authenticator=(DiscogsAuthenticator)authenticators.get(user))==null) {
                authenticators.put(user,authenticator=new DiscogsAuthenticator(this,user));
            }
        }
        return authenticator;
    }           
    /**
     * Creates the instance lazily. Because the method is synchronized, concurrent first calls all
     * receive the same object.
     */
    public static synchronized DiscogsApi getInstance() {
        if (instance==null) {
            instance=new DiscogsApi( );
        }
        return instance;
    }
   
}
