/*
 * Stand-in for the outside TMDB service (The Movie Database API v3 and its image server), which
 * runs and tests cannot reach. It is not project code: it answers, over HTTPS, the requests the
 * TMDB plug-in (037_tmdb, TMDBApiClient) sends - /3/configuration, /3/search/movie, /3/movie/{id},
 * /3/collection/{id}[/images], /3/keyword/{id}/movies, /3/search/person, /3/person/{id},
 * /3/search/tv, /3/tv/{id}[/season/{n}[/episode/{m}]] - from the small data set
 * tmdb-data.json beside this file, searching it by the request, and it serves the images the
 * replies name itself (/img/{size}{file_path}, drawn on request). Requests without the API key
 * it was started with get TMDB's 401 reply; unknown ids get TMDB's 404 reply.
 *
 * TLS: the plug-in refuses base URLs that are not https, so the server speaks TLS with a key pair
 * made by the JDK's keytool (createKeyStores); the client trusts it through the trust store the
 * run names in javax.net.ssl.trustStore.
 *
 * Run: java -cp <classes and libraries> tv.selridor.stubs.tmdb.TMDBStandInServer
 *      [-port N] [-api-key KEY] [-data FILE] [-keystore FILE -storepass PASSWORD]
 */
package tv.selridor.stubs.tmdb;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import static tv.selridor.stubs.StandInHttp.parseQuery;
import static tv.selridor.stubs.StandInHttp.send;

import tv.selridor.stubs.StandInHttp;

public final class TMDBStandInServer {

	/** The data set shipped beside this class. */
	public static final String DEFAULT_DATA_FILE = "stubs/tv/selridor/stubs/tmdb/tmdb-data.json";
	public static final String DATA_RESOURCE = "tv/selridor/stubs/tmdb/tmdb-data.json";

	private static final String[] MOVIE_APPENDS = {"casts", "images", "alternative_titles", "keywords", "trailers", "translations", "releases", "recommendations"};
	private static final String[] TV_APPENDS = {"images", "alternative_titles", "content_ratings", "external_ids", "keywords", "translations", "videos"};
	private static final String[] POSTER_SIZES = {"w92", "w185", "w500", "original"};
	private static final String[] BACKDROP_SIZES = {"w300", "w780", "original"};
	private static final String[] PROFILE_SIZES = {"w45", "w185", "original"};
	private static final String[] STILL_SIZES = {"w92", "w300", "original"};

	private final JSONObject data;
	private final String apiKey;
	private final HttpsServer server;
	private final ExecutorService executor;
	/** Every image path the data set names, with its width and height. */
	private final Map<String, int[]> imageSizes = new HashMap<>();
	private final Map<String, byte[]> imageCache = new ConcurrentHashMap<>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	private TMDBStandInServer(JSONObject data, String apiKey, int port, SSLContext ssl) throws Exception {
		this.data = data;
		this.apiKey = apiKey;
		collectImages(data, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "tmdb-stand-in");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.start();
	}

	/**
	 * Starts a server on the port (0: any free one) of localhost.
	 */
	public static TMDBStandInServer start(int port, File keyStore, char[] password, String apiKey, File dataFile) throws Exception {
		return new TMDBStandInServer(loadData(dataFile), apiKey, port, StandInHttp.tls(keyStore, password));
	}

	private static JSONObject loadData(File dataFile) throws Exception {
		if (dataFile != null && dataFile.isFile())
			return JSONObject.fromObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		try (InputStream in = TMDBStandInServer.class.getClassLoader().getResourceAsStream(DATA_RESOURCE)) {
			if (in == null)
				throw new IllegalArgumentException("No data set: " + dataFile);
			return JSONObject.fromObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * Makes, with the JDK's keytool, a key store holding a new key pair and self-signed certificate
	 * for the name localhost, and a trust store holding that certificate. Returns both files (key
	 * store, trust store), each protected by the password.
	 */
	public static File[] createKeyStores(File dir, String password) throws Exception {
		dir.mkdirs();
		File keyStore = new File(dir, "tmdb-stand-in.p12");
		File cert = new File(dir, "tmdb-stand-in.cer");
		File trustStore = new File(dir, "tmdb-stand-in-trust.p12");
		keyStore.delete();
		cert.delete();
		trustStore.delete();
		keytool("-genkeypair", "-alias", "tmdb-stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
				"-keystore", keyStore.getPath(), "-storepass", password, "-keypass", password);
		keytool("-exportcert", "-alias", "tmdb-stand-in", "-keystore", keyStore.getPath(), "-storepass", password, "-file", cert.getPath());
		keytool("-importcert", "-noprompt", "-alias", "tmdb-stand-in", "-file", cert.getPath(), "-storetype", "PKCS12",
				"-keystore", trustStore.getPath(), "-storepass", password);
		return new File[] {keyStore, trustStore};
	}

	private static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		Collections.addAll(cmd, args);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0)
			throw new IllegalStateException("keytool failed: " + out);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The value for the setting api.(*).url.base. */
	public String getBaseURL() {
		return "https://localhost:" + getPort();
	}

	/** Method and path (with the search query, if any) of each request served so far, in order. */
	public List<String> getRequests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
			requests.add(ex.getRequestMethod() + " " + path + (query.containsKey("query") ? "?query=" + query.get("query") : ""));
			if (!"GET".equals(ex.getRequestMethod())) {
				sendJSON(ex, 405, status(3, "This method is not supported."));
			} else if (path.startsWith("/img/")) {
				byte[] img = image(path.substring(5));
				if (img == null)
					send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", img);
			} else if (!apiKey.equals(query.get("api_key"))) {
				sendJSON(ex, 401, status(7, "Invalid API key: You must be granted a valid key."));
			} else {
				JSONObject reply = route(path.split("/"), query, ex.getRequestHeaders().getFirst("Host"));
				if (reply == null)
					sendJSON(ex, 404, status(34, "The resource you requested could not be found."));
				else
					sendJSON(ex, 200, reply);
			}
		} catch (Exception e) {
			try {
				sendJSON(ex, 500, status(11, "Internal error: " + e));
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static JSONObject status(int code, String message) {
		JSONObject o = new JSONObject();
		o.put("success", Boolean.FALSE);
		o.put("status_code", Integer.valueOf(code));
		o.put("status_message", message);
		return o;
	}

	private static void sendJSON(HttpExchange ex, int code, JSONObject body) throws Exception {
		send(ex, code, "application/json;charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** seg[0] is "" (the path starts with '/'), seg[1] the API version. */
	private JSONObject route(String[] seg, Map<String, String> q, String host) {
		if (seg.length < 3 || !"3".equals(seg[1]))
			return null;
		String lang = q.get("language");
		List<String> append = appends(q.get("append_to_response"));
		switch (seg[2]) {
		case "configuration":
			return seg.length == 3 ? configuration(host) : null;
		case "search":
			if (seg.length != 4 || q.get("query") == null)
				return null;
			switch (seg[3]) {
			case "movie":
				return searchMovies(q.get("query"), q.get("year"), lang);
			case "person":
				return searchPeople(q.get("query"), "true".equals(q.get("include_adult")));
			case "tv":
				return searchTV(q.get("query"), lang);
			default:
				return null;
			}
		case "movie":
			return seg.length == 4 ? movie(byId("movies", seg[3]), append, lang) : null;
		case "collection":
			if (seg.length == 4)
				return collection(byId("collections", seg[3]), append);
			return seg.length == 5 && "images".equals(seg[4]) ? collectionImages(byId("collections", seg[3])) : null;
		case "keyword":
			return seg.length == 5 && "movies".equals(seg[4]) ? keywordMovies(seg[3], lang) : null;
		case "person":
			return seg.length == 4 ? person(byId("people", seg[3]), append) : null;
		case "tv":
			JSONObject show = byId("tv", seg[3]);
			if (seg.length == 4)
				return tvShow(show, append, lang);
			JSONObject season = seg.length >= 6 && "season".equals(seg[4]) ? season(show, seg[5]) : null;
			if (seg.length == 6)
				return tvSeason(season, append, lang);
			if (seg.length == 8 && "episode".equals(seg[6]))
				return tvEpisode(episode(season, seg[7]), append, lang);
			return null;
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- replies

	private JSONObject configuration(String host) {
		JSONObject images = new JSONObject();
		// Both image base URLs point at this server's own /img/ path over https, built from the
		// request's Host header. TMDB instead gives its image host, with an http base_url and an
		// https secure_base_url.
		String base = "https://" + (host != null ? host : "localhost:" + getPort()) + "/img/";
		images.put("base_url", base);
		images.put("secure_base_url", base);
		images.put("backdrop_sizes", JSONArray.fromObject(BACKDROP_SIZES));
		images.put("logo_sizes", JSONArray.fromObject(POSTER_SIZES));
		images.put("poster_sizes", JSONArray.fromObject(POSTER_SIZES));
		images.put("profile_sizes", JSONArray.fromObject(PROFILE_SIZES));
		images.put("still_sizes", JSONArray.fromObject(STILL_SIZES));
		JSONObject o = new JSONObject();
		o.put("images", images);
		o.put("change_keys", new JSONArray());
		return o;
	}

	private JSONObject searchMovies(String query, String year, String lang) {
		JSONArray results = new JSONArray();
		for (JSONObject m : list("movies")) {
			List<String> names = new ArrayList<>();
			names.add(m.optString("title"));
			names.add(m.optString("original_title"));
			JSONObject alt = m.optJSONObject("alternative_titles");
			if (alt != null && alt.optJSONArray("titles") != null) {
				for (Object t : alt.getJSONArray("titles"))
					names.add(((JSONObject) t).optString("title"));
			}
			if (matches(query, names) && (year == null || m.optString("release_date").startsWith(year)))
				results.add(movieSummary(m, lang));
		}
		return page(results);
	}

	private JSONObject searchPeople(String query, boolean adult) {
		JSONArray results = new JSONArray();
		for (JSONObject p : list("people")) {
			List<String> names = new ArrayList<>();
			names.add(p.optString("name"));
			JSONArray aka = p.optJSONArray("also_known_as");
			if (aka != null) {
				for (Object a : aka)
					names.add(String.valueOf(a));
			}
			if (matches(query, names) && (adult || !p.optBoolean("adult"))) {
				JSONObject r = new JSONObject();
				r.put("id", Integer.valueOf(p.getInt("id")));
				r.put("name", p.optString("name"));
				r.put("profile_path", p.optString("profile_path"));
				r.put("adult", Boolean.valueOf(p.optBoolean("adult")));
				JSONArray knownFor = new JSONArray();
				for (JSONObject m : moviesOf(p.getInt("id"), "cast"))
					knownFor.add(movieSummary(m, null));
				r.put("known_for", knownFor);
				results.add(r);
			}
		}
		return page(results);
	}

	private JSONObject searchTV(String query, String lang) {
		JSONArray results = new JSONArray();
		for (JSONObject s : list("tv")) {
			List<String> names = new ArrayList<>();
			names.add(s.optString("name"));
			names.add(s.optString("original_name"));
			JSONArray aliases = s.optJSONArray("aliases");
			if (aliases != null) {
				for (Object a : aliases)
					names.add(String.valueOf(a));
			}
			if (matches(query, names)) {
				// A TV search result here is the whole stored show minus the appendable blocks and
				// seasons, and the language parameter is not applied to it. TMDB returns only
				// summary fields for each result, translated into the requested language.
				JSONObject r = copyWithout(s, TV_APPENDS);
				r.remove("seasons");
				results.add(r);
			}
		}
		return page(results);
	}

	private JSONObject movie(JSONObject m, List<String> append, String lang) {
		if (m == null)
			return null;
		JSONObject o = copyWithout(m, MOVIE_APPENDS);
		translate(o, m.optJSONObject("translations"), lang);
		for (String a : append) {
			if ("recommendations".equals(a)) {
				JSONArray recs = new JSONArray();
				JSONArray ids = m.optJSONArray("recommendations");
				for (int i = 0; ids != null && i < ids.size(); i++) {
					JSONObject r = byId("movies", ids.getString(i));
					if (r != null)
						recs.add(movieSummary(r, lang));
				}
				o.put("recommendations", page(recs));
			} else if (contains(MOVIE_APPENDS, a) && m.has(a)) {
				o.put(a, JSONObject.fromObject(m.getJSONObject(a)));
			}
		}
		return o;
	}

	private JSONObject collection(JSONObject c, List<String> append) {
		if (c == null)
			return null;
		// The language parameter never reaches a collection reply, so its name and overview stay
		// as stored, while TMDB translates them.
		JSONObject o = copyWithout(c, "images");
		JSONArray parts = new JSONArray();
		for (JSONObject m : list("movies")) {
			JSONObject in = m.optJSONObject("belongs_to_collection");
			if (in != null && !in.isNullObject() && in.optInt("id") == c.getInt("id"))
				parts.add(movieSummary(m, null));
		}
		o.put("parts", parts);
		if (append.contains("images") && c.has("images"))
			o.put("images", JSONObject.fromObject(c.getJSONObject("images")));
		return o;
	}

	private JSONObject collectionImages(JSONObject c) {
		if (c == null)
			return null;
		JSONObject o = JSONObject.fromObject(c.getJSONObject("images"));
		o.put("id", Integer.valueOf(c.getInt("id")));
		return o;
	}

	private JSONObject keywordMovies(String keywordId, String lang) {
		JSONArray results = new JSONArray();
		for (JSONObject m : list("movies")) {
			JSONObject k = m.optJSONObject("keywords");
			JSONArray ks = k != null ? k.optJSONArray("keywords") : null;
			for (int i = 0; ks != null && i < ks.size(); i++) {
				if (ks.getJSONObject(i).optString("id").equals(keywordId)) {
					results.add(movieSummary(m, lang));
					break;
				}
			}
		}
		JSONObject o = page(results);
		o.put("id", keywordId);
		return o;
	}

	private JSONObject person(JSONObject p, List<String> append) {
		if (p == null)
			return null;
		JSONObject o = copyWithout(p, "images");
		if (append.contains("images") && p.has("images"))
			o.put("images", JSONObject.fromObject(p.getJSONObject("images")));
		if (append.contains("credits")) {
			JSONObject credits = new JSONObject();
			credits.put("cast", personCredits(p.getInt("id"), "cast"));
			credits.put("crew", personCredits(p.getInt("id"), "crew"));
			o.put("credits", credits);
		}
		return o;
	}

	private JSONArray personCredits(int personId, String part) {
		JSONArray out = new JSONArray();
		for (JSONObject m : list("movies")) {
			JSONArray entries = m.getJSONObject("casts").optJSONArray(part);
			for (int i = 0; entries != null && i < entries.size(); i++) {
				JSONObject e = entries.getJSONObject(i);
				if (e.optInt("id") == personId) {
					JSONObject c = movieSummary(m, null);
					if (e.has("character"))
						c.put("character", e.optString("character"));
					if (e.has("job")) {
						c.put("department", e.optString("department"));
						c.put("job", e.optString("job"));
					}
					out.add(c);
				}
			}
		}
		return out;
	}

	private JSONObject tvShow(JSONObject s, List<String> append, String lang) {
		if (s == null)
			return null;
		JSONObject o = copyWithout(s, TV_APPENDS);
		translate(o, s.optJSONObject("translations"), lang);
		JSONArray seasons = new JSONArray();
		JSONArray all = s.optJSONArray("seasons");
		for (int i = 0; all != null && i < all.size(); i++) {
			JSONObject season = copyWithout(all.getJSONObject(i), "images", "episodes");
			JSONArray eps = all.getJSONObject(i).optJSONArray("episodes");
			season.put("episode_count", Integer.valueOf(eps != null ? eps.size() : 0));
			seasons.add(season);
		}
		o.put("seasons", seasons);
		for (String a : append) {
			if (contains(TV_APPENDS, a) && s.has(a))
				o.put(a, JSONObject.fromObject(s.getJSONObject(a)));
		}
		return o;
	}

	private JSONObject season(JSONObject show, String number) {
		JSONArray all = show != null ? show.optJSONArray("seasons") : null;
		for (int i = 0; all != null && i < all.size(); i++) {
			if (all.getJSONObject(i).optString("season_number").equals(number))
				return all.getJSONObject(i);
		}
		return null;
	}

	private JSONObject episode(JSONObject season, String number) {
		JSONArray all = season != null ? season.optJSONArray("episodes") : null;
		for (int i = 0; all != null && i < all.size(); i++) {
			if (all.getJSONObject(i).optString("episode_number").equals(number))
				return all.getJSONObject(i);
		}
		return null;
	}

	private JSONObject tvSeason(JSONObject season, List<String> append, String lang) {
		if (season == null)
			return null;
		// Season and episode replies ignore the language parameter, unlike TMDB, which returns
		// their names and overviews in the requested language where it has them.
		JSONObject o = copyWithout(season, "images", "episodes");
		JSONArray eps = new JSONArray();
		JSONArray all = season.optJSONArray("episodes");
		for (int i = 0; all != null && i < all.size(); i++)
			eps.add(copyWithout(all.getJSONObject(i), "images"));
		o.put("episodes", eps);
		if (append.contains("images") && season.has("images"))
			o.put("images", JSONObject.fromObject(season.getJSONObject("images")));
		return o;
	}

	private JSONObject tvEpisode(JSONObject episode, List<String> append, String lang) {
		if (episode == null)
			return null;
		JSONObject o = copyWithout(episode, "images");
		if (append.contains("images") && episode.has("images"))
			o.put("images", JSONObject.fromObject(episode.getJSONObject("images")));
		return o;
	}

	/** The fields a search result or a list entry carries. */
	private JSONObject movieSummary(JSONObject m, String lang) {
		JSONObject r = new JSONObject();
		for (String key : new String[] {"id", "title", "original_title", "release_date", "overview", "poster_path", "backdrop_path", "original_language", "adult", "vote_average"}) {
			if (m.has(key))
				r.put(key, m.get(key));
		}
		JSONArray genreIds = new JSONArray();
		JSONArray genres = m.optJSONArray("genres");
		for (int i = 0; genres != null && i < genres.size(); i++)
			genreIds.add(Integer.valueOf(genres.getJSONObject(i).optInt("id")));
		r.put("genre_ids", genreIds);
		translate(r, m.optJSONObject("translations"), lang);
		return r;
	}

	/** Puts the texts of the translation into the requested language over the original ones. */
	private static void translate(JSONObject o, JSONObject translations, String lang) {
		if (lang == null || translations == null || translations.isNullObject())
			return;
		String iso = lang.split("-")[0];
		JSONArray all = translations.optJSONArray("translations");
		for (int i = 0; all != null && i < all.size(); i++) {
			JSONObject t = all.getJSONObject(i);
			JSONObject texts = t.optJSONObject("data");
			if (iso.equalsIgnoreCase(t.optString("iso_639_1")) && texts != null && !texts.isNullObject()) {
				for (Iterator<?> it = texts.keys(); it.hasNext();) {
					String key = (String) it.next();
					String text = texts.optString(key);
					if (!text.isEmpty() && o.has(key))
						o.put(key, text);
				}
			}
		}
	}

	/**
	 * Every list reply is one page holding all matches, with page and total_pages fixed at 1, and
	 * any page parameter is ignored. TMDB splits results into pages of 20 and serves the page
	 * asked for.
	 */
	private static JSONObject page(JSONArray results) {
		JSONObject o = new JSONObject();
		o.put("page", Integer.valueOf(1));
		o.put("results", results);
		o.put("total_pages", Integer.valueOf(1));
		o.put("total_results", Integer.valueOf(results.size()));
		return o;
	}

	// ---------------------------------------------------------------- data set

	private List<JSONObject> list(String name) {
		List<JSONObject> out = new ArrayList<>();
		JSONArray all = data.optJSONArray(name);
		for (int i = 0; all != null && i < all.size(); i++)
			out.add(all.getJSONObject(i));
		return out;
	}

	private JSONObject byId(String list, String id) {
		for (JSONObject o : list(list)) {
			if (o.optString("id").equals(id))
				return o;
		}
		return null;
	}

	private List<JSONObject> moviesOf(int personId, String part) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject m : list("movies")) {
			JSONArray entries = m.getJSONObject("casts").optJSONArray(part);
			for (int i = 0; entries != null && i < entries.size(); i++) {
				if (entries.getJSONObject(i).optInt("id") == personId) {
					out.add(m);
					break;
				}
			}
		}
		return out;
	}

	/**
	 * A query matches a name when each of its words is a word of the name or the start of one,
	 * comparing without case, accents and punctuation ("lighthouse keep" matches "The Lighthouse
	 * Keeper").
	 */
	static boolean matches(String query, List<String> names) {
		String[] words = normalize(query).split(" ");
		if (words.length == 0 || words[0].isEmpty())
			return false;
		for (String name : names) {
			List<String> nameWords = List.of(normalize(name).split(" "));
			boolean all = true;
			for (String w : words) {
				boolean found = false;
				for (String nw : nameWords) {
					if (nw.startsWith(w)) {
						found = true;
						break;
					}
				}
				if (!found) {
					all = false;
					break;
				}
			}
			if (all)
				return true;
		}
		return false;
	}

	static String normalize(String s) {
		if (s == null)
			return "";
		String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
		return n.replace("&", " and ").replaceAll("[^a-z0-9]+", " ").trim();
	}

	private static List<String> appends(String value) {
		List<String> out = new ArrayList<>();
		if (value != null) {
			for (String a : value.split(","))
				out.add(a.trim());
		}
		return out;
	}

	private static boolean contains(String[] all, String s) {
		for (String a : all) {
			if (a.equals(s))
				return true;
		}
		return false;
	}

	private static JSONObject copyWithout(JSONObject o, String... keys) {
		JSONObject c = JSONObject.fromObject(o);
		for (String k : keys)
			c.remove(k);
		return c;
	}

	// ---------------------------------------------------------------- images

	/** Records the size of each image path in the data set; paths named only by a *_path field get 500x750. */
	private void collectImages(Object node, String key) {
		if (node instanceof JSONObject) {
			JSONObject o = (JSONObject) node;
			if (o.isNullObject())
				return;
			if (o.has("file_path") && o.optInt("width") > 0 && o.optInt("height") > 0)
				imageSizes.put(o.getString("file_path"), new int[] {o.getInt("width"), o.getInt("height")});
			for (Iterator<?> it = o.keys(); it.hasNext();) {
				String k = (String) it.next();
				collectImages(o.get(k), k);
			}
		} else if (node instanceof JSONArray) {
			for (Object e : (JSONArray) node)
				collectImages(e, key);
		} else if (node instanceof String && key != null && key.endsWith("_path") && ((String) node).startsWith("/")) {
			imageSizes.putIfAbsent((String) node, new int[] {500, 750});
		}
	}

	/**
	 * The image for "{size}{file_path}", e.g. "w185/lk-poster-en.jpg": a picture of the image's
	 * size in the data set, scaled to the requested width ("wN"), height ("hN") or left as it is
	 * ("original"). Null for an unknown path or size.
	 */
	private byte[] image(String sizeAndPath) throws Exception {
		int slash = sizeAndPath.indexOf('/');
		if (slash <= 0)
			return null;
		String size = sizeAndPath.substring(0, slash);
		String path = sizeAndPath.substring(slash);
		int[] dim = imageSizes.get(path);
		if (dim == null)
			return null;
		int w = dim[0], h = dim[1];
		// Any wN or hN size is drawn, not only the sizes the configuration reply lists. The bytes
		// are a flat coloured placeholder, not a real picture.
		if (size.matches("w[0-9]+")) {
			int nw = Integer.parseInt(size.substring(1));
			h = Math.max(1, Math.round(h * (float) nw / w));
			w = nw;
		} else if (size.matches("h[0-9]+")) {
			int nh = Integer.parseInt(size.substring(1));
			w = Math.max(1, Math.round(w * (float) nh / h));
			h = nh;
		} else if (!"original".equals(size)) {
			return null;
		}
		String cacheKey = w + "x" + h + path;
		byte[] bytes = imageCache.get(cacheKey);
		if (bytes == null) {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0x404040 | (path.hashCode() & 0x7f7f7f)));
			g.fillRect(0, 0, w, h);
			// Shapes only (no text), so no fonts are needed on the machine.
			g.setColor(Color.WHITE);
			g.drawRect(0, 0, w - 1, h - 1);
			g.fillRect(w / 4, h / 4, Math.max(1, w / 2), Math.max(1, (h / 8) * (1 + (path.length() % 4))));
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, path.endsWith(".png") ? "png" : "jpg", out);
			imageCache.put(cacheKey, bytes = out.toByteArray());
		}
		return bytes;
	}

	// ---------------------------------------------------------------- command line

	public static void main(String[] args) throws Exception {
		int port = 8443;
		String key = "stand-in-key";
		File dataFile = new File(DEFAULT_DATA_FILE);
		File keyStore = null;
		String password = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "-port": port = Integer.parseInt(args[i + 1]); break;
			case "-api-key": key = args[i + 1]; break;
			case "-data": dataFile = new File(args[i + 1]); break;
			case "-keystore": keyStore = new File(args[i + 1]); break;
			case "-storepass": password = args[i + 1]; break;
			default: throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		if (keyStore == null) {
			password = "stand-in";
			File dir = Files.createTempDirectory("tmdb-stand-in").toFile();
			File[] stores = createKeyStores(dir, password);
			keyStore = stores[0];
			System.out.println("Trust store for the client: -Djavax.net.ssl.trustStore=" + stores[1] + " -Djavax.net.ssl.trustStorePassword=" + password);
		}
		TMDBStandInServer s = start(port, keyStore, password.toCharArray(), key, dataFile);
		System.out.println("TMDB stand-in on " + s.getBaseURL() + " (api key " + key + "); settings: -prop api.(*).url.base=" + s.getBaseURL() + " -prop api.(*).api.key=" + key);
	}
}
