/*
 * Sends authenticated GET requests to the Discogs web API, parsing JSON replies and fetching JPEG
 * images, and keeps one shared instance plus one authenticator per user name. Each request builds
 * a fresh HTTP client through createClient, which picks OAuth token headers when the user's
 * authenticator allows it and the application key/secret header otherwise. Both fetch paths check
 * the URL against the base URL with checkHTTPS, then make up to four download attempts and return
 * null if none succeeds.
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
import tv.selridor.fwrk.net.pHttpClient.RELOAD;
import tv.selridor.fwrk.net.pHttpClient.pRequestAndReply;
import tv.selridor.fwrk.net.pUserAPIAuthenticator;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigObfuscatedProperty;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.pMalformedURLException;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;

public final class DiscogsApi extends DiscogsApi2 implements pUserAPIAuthenticator {
   /**
    * The application key and secret are read through the config handler, so a configured value can
    * replace these built-in defaults.
    */
   private static final pConfigObfuscatedProperty apiKey = new pConfigObfuscatedProperty("api.(${ID}).api.key", "#WSv1+EAWI+XfvbnEk4aKs7hkQPvTCnkUR2S5OfHIixQ/IzY5UReVueCS1mLTM7Jbu7UG+6tV6TyVZqHn2ois3Q==", true, true, true, false);
   private static final pConfigObfuscatedProperty apiSecret = new pConfigObfuscatedProperty("api.(${ID}).api.secret", "#IEbSgpj4PPV2j4LYXxm6dFg8tN+611V8YI7rryGuSyiNZ0PysH8XqbHDdqh4RB7Q4JCXnSIlwsz1EScBeyIcVA==", true, true, true, false);
   /**
    * The per-user access settings have no default token or secret, and the user flag defaults to
    * false.
    */
   static final pConfigObfuscatedProperty accessToken = new pConfigObfuscatedProperty("api.(${1}).access.token", null, true, true, true, false);
   public static final pConfigBooleanProperty accessUser = new pConfigBooleanProperty("api.(${1}).access.user", false, true, true, true, false);
   public static final pConfigObfuscatedProperty accessSecret = new pConfigObfuscatedProperty("api.(${1}).access.secret", null, true, true, true, false);
   public static final String USER_PROPERTIES_NAME = "tv.selridor.fwrk.discogs.pDiscogsApi";
   private static DiscogsApi instance;
   /**
    * Maps each user name to its DiscogsAuthenticator; every access is synchronized on the map
    * itself.
    */
   private static HashMap authenticators = new HashMap();

   final String getApiKey() {
      return this.getConfigHandler().getValidString(apiKey);
   }

   final String getApiSecret() {
      return this.getConfigHandler().getValidString(apiSecret);
   }

   /**
    * Private so that getInstance is the only way to obtain an object.
    */
   private DiscogsApi() {
      this.setName("api.discogs");
   }

   private pHttpClient createClient(String token, boolean requireAuth) {
      pHttpClient client;
      (client = new pHttpClient("default")).setUserProperties(pFilePersistentProperties.open(this.getClass()));
      client.addRequestHeader("User-Agent", this.getUserAgent());
      client.addRequestHeader("Accept", "*/*");
      client.addRequestHeader("Content-Type", "application/x-www-form-urlencoded");
      pAPIAuthenticator auth;
      // A null or invalid user gives a null authenticator, which fails the instanceof test and
      // falls to key/secret. With requireAuth false, an unauthenticated user's stored token is
      // still sent.
      if ((auth = this.getAPIAuthenticator(token)) instanceof DiscogsAuthenticator && (!requireAuth || auth.isAuthenticated())) {
         token = ((DiscogsAuthenticator)auth).getToken();
         client.addRequestHeader("Authorization", (new DiscogsOAuthClient(this, (byte)0)).buildAuthorizationHeader(new String[]{"oauth_token", token}));
      } else {
         // Fall back to application key/secret authentication
         client.addRequestHeader("Authorization", (new StringBuilder("Discogs key=")).append(this.getApiKey()).append(", secret=").append(this.getApiSecret()).toString());
      }

      return client;
   }

   @Override
   protected final JSONObject fetchJson(String path) {
      // Uses the user name "*" and requires authentication, so OAuth is used only if that
      // authenticator is authenticated.
      return this.fetchJson(path, "*", true);
   }

   protected final JSONObject fetchJson(String path, String token, boolean requireAuth) {
      // Relative paths such as "/releases/1" get the base URL prepended; anything starting with
      // "http", including "https", is used unchanged.
      if (!path.startsWith("http")) {
         path = this.getBaseUrl().concat(path);
      }

      // The check runs on the final absolute URL, after the base URL has been prepended.
      pAPIClient.checkHTTPS(this.getBaseUrl(), path);
      JSONObject reply = null;
      if (pStaticTraceImpl.isInfoEnabled()) {
         pStaticTraceImpl.info("DiscogsApi", "Request: ", path);
      }

      URL url;
      try {
         url = new URL(path);
      } catch (MalformedURLException e) {
         pMalformedURLException.trace("DiscogsApi", e, path);
         throw new pMalformedURLException(e, true);
      }

      pHttpClient client = this.createClient(token, requireAuth);

      // Retry up to four times until a JSON reply is parsed
      for(int i = 0; i < 4; ++i) {
         String str = null;
         // Cleared on each pass so that a failed attempt cannot leave an earlier value behind.
         reply = null;

         try {
            pRequestAndReply reqData = client.download(url, null, null, null, RELOAD.AUTO);
            String charset = pHTTPMessageHeaderUtil.getContentType_Charset(reqData.getHTTPMessageHeader());
            str = pUnix.readTextFile(reqData.getBody(), charset);
         } catch (Exception e) {
            if (pStaticTraceImpl.isErrorEnabled()) {
               pStaticTraceImpl.error("DiscogsApi", "Failed to invoke url: ", e.getMessage());
            }
         }

         if (str != null) {
            try {
               // A reply that is valid JSON but not an object fails this cast; the catch below
               // counts it as a failed attempt and the loop retries.
               reply = (JSONObject)JSONSerializer.toJSON(str);
            } catch (Throwable e) {
               if (pStaticTraceImpl.isErrorEnabled()) {
                  pStaticTraceImpl.error("DiscogsApi", "Failed to parse JSON: ", str, e.getMessage());
               }
            }
         }

         if (reply != null) {
            break;
         }
      }

      if (reply != null && pStaticTraceImpl.isInfoEnabled()) {
         pStaticTraceImpl.info("DiscogsApi", "Reply: ", reply.toString());
      }

      // Null when all four attempts failed to download or parse.
      return reply;
   }

   /**
    * The path must already be absolute, because no base URL is prepended here. The caller owns the
    * returned stream and must close it.
    */
   public final InputStream hasReleaseNamed(String path, String token) {
      pAPIClient.checkHTTPS(this.getBaseUrl(), path);
      pHttpClient client = this.createClient(token, true);

      URL url;
      try {
         url = new URL(path);
         URL base = new URL(this.getBaseUrl());
         // The credentials go only to the API's own host and port; an image elsewhere is asked for without them.
         if (!url.getHost().equalsIgnoreCase(base.getHost()) || url.getPort() != base.getPort()) {
            // This client has none of the headers set in createClient, User-Agent included.
            client = new pHttpClient("default");
         }
      } catch (MalformedURLException e) {
         pMalformedURLException.trace("DiscogsApi", e, path);
         throw new pMalformedURLException(e, true);
      }

      // Retry up to four times until a JPEG body is received
      for(int i = 0; i < 4; ++i) {
         try {
            pRequestAndReply reqData = client.download(url, null, null, null, RELOAD.AUTO);
            // Replies of any other MIME type, or with no body, are dropped and retried.
            if (pString.fastEquals(pHTTPMessageHeaderUtil.getHeader_MIMEType(reqData.getHTTPMessageHeader()), "image/jpeg") && reqData.getBody() != null) {
               return new FileInputStream(reqData.getBody());
            }
         } catch (Exception e) {
            if (pStaticTraceImpl.isErrorEnabled()) {
               pStaticTraceImpl.error("DiscogsApi", "Failed to retrieve image: ", url.toString(), e.getMessage());
            }
         }
      }

      // Reached when none of the four attempts gave a JPEG body.
      return null;
   }

   public final pAPIAuthenticator getAPIAuthenticator(String user) {
      if (!pString.isValid(user)) {
         return null;
      } else {
         DiscogsAuthenticator auth;
         // Lookup and insert share one lock, so two callers for the same user always get the same
         // authenticator.
         synchronized(authenticators) {
            if ((auth = (DiscogsAuthenticator)authenticators.get(user)) == null) {
               authenticators.put(user, auth = new DiscogsAuthenticator(this, user));
            }

            return auth;
         }
      }
   }

   /**
    * Lazy creation under the class lock, so only one instance is ever built.
    */
   public static synchronized DiscogsApi getInstance() {
      if (instance == null) {
         instance = new DiscogsApi();
      }

      return instance;
   }
}
