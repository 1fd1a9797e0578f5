/*
 * Stand-in for the Discogs web API (api.discogs.com), which the tests cannot reach. A small HTTPS
 * server (the JDK's HttpsServer, on localhost) that answers what tv.selridor.fwrk.discogs asks for,
 * searched from the data set shipped beside it (discogs-data.json, or another one given):
 *   GET /database/search?q=..[&type=artist|master][&per_page=..&page=..]  all words of q must occur
 *       (artists: name and name variations; masters: artists, title, track titles and track artists)
 *   GET /artists/{id}, /artists/{id}/releases[?per_page=..&page=..], /masters/{id}
 *   GET /images/{artistId}/{n}.jpg and /images/{artistId}/{n}-150.jpg  JPEGs drawn with ImageIO
 * Every resource_url, image uri and pagination.urls.next it hands out is an absolute URL on this
 * server. Like the real service, a search needs the consumer key and secret
 * ("Authorization: Discogs key=.., secret=..") or a user's OAuth token; without them it answers 401.
 * A user signs in with OAuth 1.0a, PLAINTEXT signature (consumer secret '&' token secret):
 *   GET  /oauth/request_token  (oauth_callback)                  a request token and its secret
 *   GET  /oauth/authorize?oauth_token=..  the user's consent: a redirect to the callback with
 *       oauth_token and oauth_verifier (a sign-in page is not rebuilt)
 *   POST /oauth/access_token   (oauth_token, oauth_verifier)     the user's access token and secret
 *   GET  /oauth/identity       (oauth_token)                     who the token belongs to
 *
 * Run: java -cp <classes and libraries> tv.selridor.stubs.discogs.DiscogsStandIn -keystore FILE -storepass PASSWORD
 *      [-port N] [-api-key KEY] [-api-secret SECRET] [-data FILE]
 */
package tv.selridor.stubs.discogs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import tv.selridor.stubs.StandInHttp;

public class DiscogsStandIn
{
	private static final Pattern ARTIST = Pattern.compile("/artists/(\\d+)");
	private static final Pattern ARTIST_RELEASES = Pattern.compile("/artists/(\\d+)/releases");
	private static final Pattern MASTER = Pattern.compile("/masters/(\\d+)");
	private static final Pattern IMAGE = Pattern.compile("/images/(\\d+)/(\\d+)(-150)?\\.jpg");

	private final JSONArray artists;
	private final JSONArray masters;
	private final String key;
	private final String secret;
	private final int maxPerPage;
	private final HttpsServer server;
	private final List<String> requests = new ArrayList<>();
	/** Request token: {secret, callback, verifier (once the user consented)}. */
	private final Map<String, String[]> requestTokens = new LinkedHashMap<>();
	/** Access token: secret. */
	private final Map<String, String> accessTokens = new LinkedHashMap<>();

	/**
	 * Starts serving the data set on the given port of localhost (0: a free one) with the given TLS
	 * context. Searches need key and secret; maxPerPage caps per_page (100 at the real service).
	 */
	public DiscogsStandIn(InputStream data, SSLContext tls, String key, String secret, int maxPerPage, int port) throws IOException
	{
		JSONObject set = (JSONObject) JSONSerializer.toJSON(new String(data.readAllBytes(), StandardCharsets.UTF_8));
		this.artists = set.getJSONArray("artists");
		this.masters = set.getJSONArray("masters");
		this.key = key;
		this.secret = secret;
		this.maxPerPage = maxPerPage;
		this.server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		this.server.setHttpsConfigurator(new HttpsConfigurator(tls));
		this.server.createContext("/", this::handle);
		this.server.start();
	}

	/** Serves the shipped data set over TLS with the key of the given PKCS12 key store. */
	public static DiscogsStandIn start(File keyStore, char[] password, String key, String secret, int maxPerPage) throws Exception
	{
		try (InputStream data = DiscogsStandIn.class.getResourceAsStream("discogs-data.json"))
		{
			return new DiscogsStandIn(data, StandInHttp.tls(keyStore, password), key, secret, maxPerPage, 0);
		}
	}

	public String getBaseUrl()
	{
		return "https://localhost:" + server.getAddress().getPort();
	}

	/** Paths and queries asked for so far, in order. */
	public synchronized List<String> getRequests()
	{
		return new ArrayList<>(requests);
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getRawPath();
			String query = exchange.getRequestURI().getRawQuery();
			synchronized (this) { requests.add(query == null ? path : path + "?" + query); }
			Map<String, String> params = parseQuery(query);
			Matcher m;
			byte[] jpeg = null;
			if (path.startsWith("/oauth/"))
				oauth(exchange, path, params);
			else if (!"GET".equals(exchange.getRequestMethod()))
				reply(exchange, 405, "application/json", message("Method not allowed."));
			else if (path.equals("/database/search"))
			{
				if (authorized(exchange.getRequestHeaders().getFirst("Authorization")))
					reply(exchange, 200, "application/json", search(path, params));
				else
					reply(exchange, 401, "application/json", message("You must authenticate to access this resource."));
			}
			else if ((m = ARTIST_RELEASES.matcher(path)).matches() && find(artists, m.group(1)) != null)
				reply(exchange, 200, "application/json", releases(path, params, find(artists, m.group(1))));
			else if ((m = ARTIST.matcher(path)).matches() && find(artists, m.group(1)) != null)
				reply(exchange, 200, "application/json", artist(find(artists, m.group(1))));
			else if ((m = MASTER.matcher(path)).matches() && find(masters, m.group(1)) != null)
				reply(exchange, 200, "application/json", master(find(masters, m.group(1))));
			else if ((m = IMAGE.matcher(path)).matches() && (jpeg = image(m.group(1), m.group(2), m.group(3) != null)) != null)
				reply(exchange, 200, "image/jpeg", jpeg);
			else
				reply(exchange, 404, "application/json", message("Resource not found."));
		}
		catch (RuntimeException e)
		{
			reply(exchange, 500, "application/json", message(String.valueOf(e)));
		}
	}

	private boolean authorized(String authorization)
	{
		if (authorization != null && authorization.startsWith("OAuth "))
		{
			Map<String, String> oauth = oauthParams(authorization);
			return signed(oauth, accessTokens.get(oauth.get("oauth_token")));
		}
		if (authorization == null || !authorization.startsWith("Discogs")) return false;
		Matcher k = Pattern.compile("\\bkey=([^,\\s]+)").matcher(authorization);
		Matcher s = Pattern.compile("\\bsecret=([^,\\s]+)").matcher(authorization);
		// Key and secret are read only from this header; the real service also accepts them as key
		// and secret query parameters, which here leave a search unauthorized with 401.
		return k.find() && s.find() && k.group(1).equals(key) && s.group(1).equals(secret);
	}

	private synchronized void oauth(HttpExchange exchange, String path, Map<String, String> params) throws IOException
	{
		Map<String, String> oauth = oauthParams(exchange.getRequestHeaders().getFirst("Authorization"));
		String method = exchange.getRequestMethod();
		String[] pending;
		if (path.equals("/oauth/request_token") && "GET".equals(method) && signed(oauth, "") && oauth.get("oauth_callback") != null)
		{
			String token = newToken();
			String secret = newToken();
			requestTokens.put(token, new String[] { secret, oauth.get("oauth_callback"), null });
			reply(exchange, 200, "application/x-www-form-urlencoded", utf8("oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true"));
		}
		else if (path.equals("/oauth/authorize") && "GET".equals(method) && (pending = requestTokens.get(params.get("oauth_token"))) != null)
		{
			// No user is involved. Any known request token is granted as soon as this path is
			// asked for. Each visit replaces the stored verifier, so only the latest one handed
			// out can be exchanged at /oauth/access_token.
			pending[2] = newToken();
			String callback = pending[1] + (pending[1].indexOf('?') < 0 ? "?" : "&") + "oauth_token=" + params.get("oauth_token") + "&oauth_verifier=" + pending[2];
			exchange.getResponseHeaders().set("Location", callback);
			reply(exchange, 302, "text/plain", utf8("Authorized: " + callback));
		}
		else if (path.equals("/oauth/access_token") && "POST".equals(method) && (pending = requestTokens.get(oauth.get("oauth_token"))) != null
			&& signed(oauth, pending[0]) && pending[2] != null && pending[2].equals(oauth.get("oauth_verifier")))
		{
			requestTokens.remove(oauth.get("oauth_token"));
			String token = newToken();
			String secret = newToken();
			accessTokens.put(token, secret);
			reply(exchange, 200, "application/x-www-form-urlencoded", utf8("oauth_token=" + token + "&oauth_token_secret=" + secret));
		}
		else if (path.equals("/oauth/identity") && "GET".equals(method) && signed(oauth, accessTokens.get(oauth.get("oauth_token"))))
		{
			// The identity is fixed. Every valid access token gets the same id, username and
			// consumer name, unlike the real service, which names the user who granted the token.
			JSONObject identity = new JSONObject();
			identity.put("id", 1);
			identity.put("username", "stand-in-user");
			identity.put("resource_url", getBaseUrl() + "/users/stand-in-user");
			identity.put("consumer_name", "stand-in");
			reply(exchange, 200, "application/json", utf8(identity.toString()));
		}
		else
			reply(exchange, 401, "application/json", message("Invalid consumer, token, signature or verifier."));
	}

	/** The access tokens handed out so far. */
	public synchronized List<String> getAccessTokens()
	{
		return new ArrayList<>(accessTokens.keySet());
	}

	/** The consumer key and a PLAINTEXT signature of the consumer secret and the token secret (null: no such token). */
	private boolean signed(Map<String, String> oauth, String tokenSecret)
	{
		// Only PLAINTEXT signatures are accepted, compared with the consumer secret, '&' and the
		// token secret after the header values are URL-decoded. The real service also accepts
		// HMAC-SHA1 signatures, which always fail here.
		return tokenSecret != null && key.equals(oauth.get("oauth_consumer_key")) && "PLAINTEXT".equals(oauth.get("oauth_signature_method"))
			&& (secret + "&" + tokenSecret).equals(oauth.get("oauth_signature"));
	}

	/** The name="value" pairs of an "Authorization: OAuth .." header. */
	private static Map<String, String> oauthParams(String authorization)
	{
		Map<String, String> oauth = new LinkedHashMap<>();
		if (authorization != null && authorization.startsWith("OAuth "))
		{
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
			while (m.find())
				oauth.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		}
		return oauth;
	}

	private static String newToken()
	{
		return java.util.UUID.randomUUID().toString().replace("-", "");
	}

	private byte[] search(String path, Map<String, String> params)
	{
		String type = params.get("type");
		List<String> words = words(params.get("q"));
		JSONArray results = new JSONArray();
		if (type == null || type.equals("artist"))
		{
			for (int i = 0; i < artists.size(); i++)
			{
				JSONObject a = artists.getJSONObject(i);
				if (matches(words, a.getString("name") + " " + join(a.optJSONArray("namevariations"))))
				{
					JSONObject r = new JSONObject();
					r.put("id", a.getInt("id"));
					r.put("type", "artist");
					r.put("title", a.getString("name"));
					r.put("resource_url", getBaseUrl() + "/artists/" + a.getInt("id"));
					results.add(r);
				}
			}
		}
		if (type == null || type.equals("master"))
		{
			for (int i = 0; i < masters.size(); i++)
			{
				JSONObject ms = masters.getJSONObject(i);
				StringBuilder text = new StringBuilder(artistNames(ms.getJSONArray("artists"))).append(' ').append(ms.getString("title"));
				JSONArray tracks = ms.getJSONArray("tracklist");
				for (int t = 0; t < tracks.size(); t++)
					text.append(' ').append(tracks.getJSONObject(t).getString("title")).append(' ').append(artistNames(tracks.getJSONObject(t).optJSONArray("artists")));
				if (matches(words, text.toString()))
				{
					JSONObject r = new JSONObject();
					r.put("id", ms.getInt("id"));
					r.put("type", "master");
					r.put("title", artistNames(ms.getJSONArray("artists")) + " - " + ms.getString("title"));
					r.put("year", ms.getString("year"));
					r.put("master_id", ms.getInt("id"));
					r.put("resource_url", getBaseUrl() + "/masters/" + ms.getInt("id"));
					results.add(r);
				}
			}
		}
		return page(path, params, 50, "results", results);
	}

	private byte[] releases(String path, Map<String, String> params, JSONObject artist)
	{
		JSONArray list = new JSONArray();
		for (int i = 0; i < masters.size(); i++)
		{
			JSONObject ms = masters.getJSONObject(i);
			// Only masters are listed, and only with role Main or TrackAppearance. The real list
			// also holds single releases of type release and other roles, such as Appearance or
			// Remix.
			String role = ids(ms.getJSONArray("artists")).contains(artist.getInt("id")) ? "Main" : null;
			JSONArray tracks = ms.getJSONArray("tracklist");
			for (int t = 0; role == null && t < tracks.size(); t++)
				if (ids(tracks.getJSONObject(t).optJSONArray("artists")).contains(artist.getInt("id"))) role = "TrackAppearance";
			if (role != null)
			{
				JSONObject r = new JSONObject();
				r.put("id", ms.getInt("id"));
				r.put("type", "master");
				r.put("title", ms.getString("title"));
				r.put("artist", artistNames(ms.getJSONArray("artists")));
				r.put("role", role);
				r.put("year", ms.getInt("year"));
				r.put("resource_url", getBaseUrl() + "/masters/" + ms.getInt("id"));
				list.add(r);
			}
		}
		return page(path, params, 50, "releases", list);
	}

	/** One page of the list with the pagination object the real service sends. */
	private byte[] page(String path, Map<String, String> params, int defaultPerPage, String name, JSONArray all)
	{
		int perPage = Math.max(1, Math.min(maxPerPage, number(params.get("per_page"), defaultPerPage)));
		int pages = Math.max(1, (all.size() + perPage - 1) / perPage);
		int page = Math.max(1, number(params.get("page"), 1));
		JSONArray items = new JSONArray();
		for (int i = (page - 1) * perPage; i < Math.min(all.size(), page * perPage); i++)
			items.add(all.get(i));
		JSONObject urls = new JSONObject();
		if (page > 1)
		{
			urls.put("first", pageUrl(path, params, 1));
			urls.put("prev", pageUrl(path, params, page - 1));
		}
		if (page < pages)
		{
			urls.put("next", pageUrl(path, params, page + 1));
			urls.put("last", pageUrl(path, params, pages));
		}
		JSONObject pagination = new JSONObject();
		pagination.put("page", page);
		pagination.put("pages", pages);
		pagination.put("per_page", perPage);
		pagination.put("items", all.size());
		pagination.put("urls", urls);
		JSONObject reply = new JSONObject();
		reply.put("pagination", pagination);
		reply.put(name, items);
		return utf8(reply.toString());
	}

	private String pageUrl(String path, Map<String, String> params, int page)
	{
		Map<String, String> p = new LinkedHashMap<>(params);
		p.put("page", String.valueOf(page));
		StringBuilder url = new StringBuilder(getBaseUrl()).append(path);
		char sep = '?';
		for (Map.Entry<String, String> e : p.entrySet())
		{
			url.append(sep).append(e.getKey());
			if (e.getValue() != null) url.append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
			sep = '&';
		}
		return url.toString();
	}

	private byte[] artist(JSONObject a)
	{
		int id = a.getInt("id");
		JSONObject r = new JSONObject();
		r.put("id", id);
		r.put("name", a.getString("name"));
		r.put("realname", a.optString("realname", ""));
		r.put("profile", a.optString("profile", ""));
		r.put("resource_url", getBaseUrl() + "/artists/" + id);
		r.put("releases_url", getBaseUrl() + "/artists/" + id + "/releases");
		JSONArray images = new JSONArray();
		JSONArray pictures = a.optJSONArray("images");
		for (int i = 0; pictures != null && i < pictures.size(); i++)
		{
			JSONObject p = pictures.getJSONObject(i);
			JSONObject img = new JSONObject();
			img.put("type", p.getString("type"));
			img.put("uri", getBaseUrl() + "/images/" + id + "/" + i + ".jpg");
			img.put("uri150", getBaseUrl() + "/images/" + id + "/" + i + "-150.jpg");
			img.put("resource_url", getBaseUrl() + "/images/" + id + "/" + i + ".jpg");
			img.put("width", p.getInt("width"));
			img.put("height", p.getInt("height"));
			images.add(img);
		}
		r.put("images", images);
		r.put("urls", a.containsKey("urls") ? a.getJSONArray("urls") : new JSONArray());
		r.put("namevariations", a.containsKey("namevariations") ? a.getJSONArray("namevariations") : new JSONArray());
		JSONArray members = a.optJSONArray("members");
		if (members != null) r.put("members", artistRefs(members));
		JSONArray groups = new JSONArray();
		for (int i = 0; i < artists.size(); i++)
			if (ids(artists.getJSONObject(i).optJSONArray("members")).contains(id)) groups.add(artists.getJSONObject(i).getInt("id"));
		if (groups.size() > 0) r.put("groups", artistRefs(groups));
		return utf8(r.toString());
	}

	private byte[] master(JSONObject ms)
	{
		JSONObject r = new JSONObject();
		r.put("id", ms.getInt("id"));
		r.put("title", ms.getString("title"));
		r.put("year", ms.getInt("year"));
		r.put("resource_url", getBaseUrl() + "/masters/" + ms.getInt("id"));
		r.put("artists", artistRefs(ms.getJSONArray("artists")));
		JSONArray tracklist = new JSONArray();
		JSONArray tracks = ms.getJSONArray("tracklist");
		for (int t = 0; t < tracks.size(); t++)
		{
			JSONObject track = new JSONObject();
			// Positions are the track's index counting from 1, and type_ is always track. Real
			// tracklists may use positions such as A1 and may hold entries of type heading or
			// index.
			track.put("position", String.valueOf(t + 1));
			track.put("type_", "track");
			track.put("title", tracks.getJSONObject(t).getString("title"));
			track.put("duration", tracks.getJSONObject(t).optString("duration", ""));
			if (tracks.getJSONObject(t).containsKey("artists")) track.put("artists", artistRefs(tracks.getJSONObject(t).getJSONArray("artists")));
			tracklist.add(track);
		}
		r.put("tracklist", tracklist);
		return utf8(r.toString());
	}

	/** The picture of the data set drawn in its colour, full size or 150 pixels square. */
	private byte[] image(String artistId, String index, boolean thumb)
	{
		JSONObject a = find(artists, artistId);
		JSONArray pictures = a == null ? null : a.optJSONArray("images");
		int n = Integer.parseInt(index);
		if (pictures == null || n >= pictures.size()) return null;
		JSONObject p = pictures.getJSONObject(n);
		// The picture is a plain fill of the stored colour with the artist's name at half height,
		// not a photograph. A thumbnail is always 150 by 150, whatever the stored width and
		// height.
		BufferedImage img = new BufferedImage(thumb ? 150 : p.getInt("width"), thumb ? 150 : p.getInt("height"), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.decode(p.getString("color")));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.WHITE);
		g.drawString(a.getString("name"), 4, img.getHeight() / 2);
		g.dispose();
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpeg", out);
			return out.toByteArray();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** [{id, name, active, resource_url}] for artist ids (or objects with an id). */
	private JSONArray artistRefs(JSONArray refs)
	{
		JSONArray list = new JSONArray();
		for (Integer id : ids(refs))
		{
			JSONObject a = find(artists, String.valueOf(id));
			JSONObject r = new JSONObject();
			r.put("id", id);
			r.put("name", a == null ? "" : a.getString("name"));
			r.put("active", a == null || a.optBoolean("active", true));
			r.put("resource_url", getBaseUrl() + "/artists/" + id);
			list.add(r);
		}
		return list;
	}

	private static List<Integer> ids(JSONArray refs)
	{
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; refs != null && i < refs.size(); i++)
			ids.add(refs.get(i) instanceof JSONObject ? refs.getJSONObject(i).getInt("id") : refs.getInt(i));
		return ids;
	}

	/** Names of the artists, " / " between them, as the service titles releases. */
	private String artistNames(JSONArray refs)
	{
		StringBuilder names = new StringBuilder();
		for (Integer id : ids(refs))
		{
			JSONObject a = find(artists, String.valueOf(id));
			if (names.length() > 0) names.append(" / ");
			names.append(a == null ? "" : a.getString("name"));
		}
		return names.toString();
	}

	private static JSONObject find(JSONArray list, String id)
	{
		for (int i = 0; i < list.size(); i++)
			if (String.valueOf(list.getJSONObject(i).getInt("id")).equals(id)) return list.getJSONObject(i);
		return null;
	}

	private static boolean matches(List<String> words, String text)
	{
		return words(text).containsAll(words);
	}

	private static List<String> words(String text)
	{
		List<String> words = new ArrayList<>();
		if (text == null) return words;
		for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
			if (!w.isEmpty()) words.add(w);
		return words;
	}

	private static String join(JSONArray list)
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; list != null && i < list.size(); i++)
			text.append(list.getString(i)).append(' ');
		return text.toString();
	}

	private static int number(String value, int otherwise)
	{
		try
		{
			return value == null ? otherwise : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return otherwise;
		}
	}

	/** Parameters in order; a name without "=" maps to null. */
	private static Map<String, String> parseQuery(String query)
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (query == null) return params;
		for (String pair : query.split("&"))
		{
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			params.put(name, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private static byte[] message(String text)
	{
		JSONObject m = new JSONObject();
		m.put("message", text);
		return utf8(m.toString());
	}

	private static byte[] utf8(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		StandInHttp.send(exchange, status, type.startsWith("image/") ? type : type + "; charset=utf-8", body);
	}

	public static void main(String[] args) throws Exception
	{
		int port = 0;
		String key = "stand-in-key";
		String secret = "stand-in-secret";
		InputStream data = null;
		File keyStore = null;
		String password = null;
		for (int i = 0; i + 1 < args.length; i += 2)
		{
			switch (args[i])
			{
			case "-port": port = Integer.parseInt(args[i + 1]); break;
			case "-api-key": key = args[i + 1]; break;
			case "-api-secret": secret = args[i + 1]; break;
			case "-data": data = new FileInputStream(args[i + 1]); break;
			case "-keystore": keyStore = new File(args[i + 1]); break;
			case "-storepass": password = args[i + 1]; break;
			default: throw new IllegalArgumentException("Unknown option: " + args[i]);
			}
		}
		if (keyStore == null || password == null)
			throw new IllegalArgumentException("-keystore FILE -storepass PASSWORD are required");
		DiscogsStandIn s = new DiscogsStandIn(data != null ? data : DiscogsStandIn.class.getResourceAsStream("discogs-data.json"),
			StandInHttp.tls(keyStore, password.toCharArray()), key, secret, 100, port);
		System.out.println("Discogs stand-in at " + s.getBaseUrl() + " (api key " + key + ", secret " + secret + ")");
	}
}
