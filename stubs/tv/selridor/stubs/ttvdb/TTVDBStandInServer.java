/*
 * Stand-in for the outside TheTVDB service (API v2, JSON with a login token, and its banner image
 * server), which runs and tests cannot reach. It is not project code: it answers, over HTTPS, the
 * requests the TheTVDB plug-in (039_ttvdb, TTVDBClient) sends - POST /login, GET /refresh_token,
 * /search/series?name=, /series/{id}, /series/{id}/episodes[?page=N],
 * /series/{id}/images/query?keyType= - from the small data set ttvdb-data.json beside this file,
 * searching it by the request (name words, ids, Accept-Language, keyType), and it serves the banner
 * images its replies name (/banners/{fileName|thumbnail} and /banners/episodes/{series}/{episode}.jpg),
 * drawn with ImageIO on request.
 *
 * Login takes only the API key the server was started with and hands out a token; every other API
 * request needs "Authorization: Bearer <token>" with a token it handed out (401 otherwise), as the
 * real service does. Unknown ids, searches without a hit and image queries without images in the
 * asked language get the service's 404 reply.
 *
 * TLS: the plug-in refuses API base URLs that are not https, so the server speaks TLS with the key
 * store it is given (tests: src/test/resources/tls/standin-localhost.p12); the client trusts it
 * through the trust store the run names in javax.net.ssl.trustStore.
 *
 * Run: java -cp <classes and libraries> tv.selridor.stubs.ttvdb.TTVDBStandInServer
 *      -keystore FILE -storepass PASSWORD [-port N] [-api-key KEY] [-data FILE] [-page-size N]
 */
package tv.selridor.stubs.ttvdb;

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
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import static tv.selridor.stubs.StandInHttp.parseQuery;
import static tv.selridor.stubs.StandInHttp.send;

import tv.selridor.stubs.StandInHttp;

public final class TTVDBStandInServer {

	/** The data set shipped beside this class. */
	public static final String DEFAULT_DATA_FILE = "stubs/tv/selridor/stubs/ttvdb/ttvdb-data.json";
	public static final String DATA_RESOURCE = "tv/selridor/stubs/ttvdb/ttvdb-data.json";
	/** The real service pages episode lists by 100. */
	public static final int DEFAULT_PAGE_SIZE = 100;

	private final JSONArray series;
	private final String apiKey;
	private final int pageSize;
	private final HttpsServer server;
	private final ExecutorService executor;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();
	private final Map<String, byte[]> imageCache = new ConcurrentHashMap<>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	private TTVDBStandInServer(JSONObject data, String apiKey, int pageSize, int port, SSLContext ssl) throws Exception {
		this.series = data.getJSONArray("series");
		this.apiKey = apiKey;
		this.pageSize = pageSize;
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "ttvdb-stand-in");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.start();
	}

	/**
	 * Starts a server on the port (0: any free one) of localhost, taking logins with apiKey and
	 * paging episode lists by pageSize. A null dataFile reads the shipped data set.
	 */
	public static TTVDBStandInServer start(int port, File keyStore, char[] password, String apiKey, File dataFile, int pageSize) throws Exception {
		return new TTVDBStandInServer(loadData(dataFile), apiKey, pageSize, port, StandInHttp.tls(keyStore, password));
	}

	private static JSONObject loadData(File dataFile) throws Exception {
		if (dataFile == null)
			dataFile = new File(DEFAULT_DATA_FILE);
		if (dataFile.isFile())
			return JSONObject.fromObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		try (InputStream in = TTVDBStandInServer.class.getClassLoader().getResourceAsStream(DATA_RESOURCE)) {
			if (in == null)
				throw new IllegalArgumentException("No data set: " + dataFile);
			return JSONObject.fromObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The value for the settings api.(*).api.url.base and api.(*).url.base. */
	public String getBaseURL() {
		return "https://localhost:" + getPort();
	}

	/** Method and path (with query) of each request served so far, in order. */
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
			String rawQuery = ex.getRequestURI().getRawQuery();
			Map<String, String> query = parseQuery(rawQuery);
			requests.add(ex.getRequestMethod() + " " + path + (rawQuery != null ? "?" + rawQuery : ""));
			String method = ex.getRequestMethod();
			if (path.startsWith("/banners/")) {
				byte[] img = "GET".equals(method) ? banner(path.substring("/banners/".length())) : null;
				if (img == null)
					send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, "image/jpeg", img);
			} else if ("/login".equals(path)) {
				if (!"POST".equals(method)) {
					sendJSON(ex, 405, error("Method not allowed"));
					return;
				}
				JSONObject body = parseBody(ex);
				if (body == null || !apiKey.equals(body.optString("apikey", null)))
					sendJSON(ex, 401, error("Not Authorized"));
				else
					sendJSON(ex, 200, token(newToken()));
			} else if (!tokens.contains(bearer(ex))) {
				sendJSON(ex, 401, error("Not authorized"));
			} else if (!"GET".equals(method)) {
				sendJSON(ex, 405, error("Method not allowed"));
			} else if ("/refresh_token".equals(path)) {
				sendJSON(ex, 200, token(newToken()));
			} else {
				JSONObject reply = route(path.split("/"), query, language(ex));
				if (reply == null)
					sendJSON(ex, 404, error("Resource not found"));
				else
					sendJSON(ex, 200, reply);
			}
		} catch (Exception e) {
			try {
				sendJSON(ex, 500, error("Internal error: " + e));
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private String newToken() {
		byte[] b = new byte[24];
		random.nextBytes(b);
		String t = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
		tokens.add(t);
		return t;
	}

	private static String bearer(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Authorization");
		return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : "";
	}

	/** The first language of Accept-Language, "en" without one (the service's default). */
	private static String language(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Accept-Language");
		if (h == null || h.trim().isEmpty())
			return "en";
		String l = h.split(",")[0].split(";")[0].trim();
		int dash = l.indexOf('-');
		return (dash > 0 ? l.substring(0, dash) : l).toLowerCase(Locale.ROOT);
	}

	private static JSONObject parseBody(HttpExchange ex) {
		try (InputStream in = ex.getRequestBody()) {
			return JSONObject.fromObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			return null;
		}
	}

	private static JSONObject error(String message) {
		JSONObject o = new JSONObject();
		o.put("Error", message);
		return o;
	}

	private static JSONObject token(String token) {
		JSONObject o = new JSONObject();
		o.put("token", token);
		return o;
	}

	private static void sendJSON(HttpExchange ex, int code, JSONObject body) throws Exception {
		send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** seg[0] is "" (the path starts with '/'). */
	private JSONObject route(String[] seg, Map<String, String> q, String lang) {
		if (seg.length == 3 && "search".equals(seg[1]) && "series".equals(seg[2]))
			return search(q.get("name"), lang);
		if (seg.length < 3 || !"series".equals(seg[1]))
			return null;
		JSONObject s = byId(seg[2]);
		if (s == null)
			return null;
		if (seg.length == 3)
			return data(seriesRecord(s, lang));
		if (seg.length == 4 && "episodes".equals(seg[3]))
			return episodes(s, q.get("page"), lang);
		if (seg.length == 5 && "images".equals(seg[3]) && "query".equals(seg[4]))
			return images(s, q.get("keyType"), lang);
		return null;
	}

	// ---------------------------------------------------------------- replies

	private static JSONObject data(Object value) {
		JSONObject o = new JSONObject();
		o.put("data", value);
		return o;
	}

	/** Series whose name or an alias holds every word of the asked name. */
	private JSONObject search(String name, String lang) {
		if (name == null)
			return null;
		List<String> words = words(name);
		if (words.isEmpty())
			return null;
		JSONArray hits = new JSONArray();
		for (int i = 0; i < series.size(); i++) {
			JSONObject s = series.getJSONObject(i);
			List<String> names = new ArrayList<>();
			names.add(translated(s, "seriesName", lang));
			names.add(s.getString("seriesName"));
			JSONArray aliases = s.optJSONArray("aliases");
			if (aliases != null)
				for (int j = 0; j < aliases.size(); j++)
					names.add(aliases.getString(j));
			for (String n : names) {
				if (words(n).containsAll(words)) {
					hits.add(searchRecord(s, lang));
					break;
				}
			}
		}
		return hits.isEmpty() ? null : data(hits);
	}

	private static List<String> words(String s) {
		String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
		List<String> out = new ArrayList<>();
		for (String w : n.split("[^\\p{L}\\p{N}]+"))
			if (!w.isEmpty())
				out.add(w);
		return out;
	}

	private JSONObject byId(String id) {
		for (int i = 0; i < series.size(); i++) {
			JSONObject s = series.getJSONObject(i);
			if (s.getString("id").equals(id))
				return s;
		}
		return null;
	}

	/** A field in the asked language when the data set has it translated, else as stored. */
	private static String translated(JSONObject o, String field, String lang) {
		JSONObject tr = o.optJSONObject("translations");
		if (tr != null && tr.optJSONObject(lang) != null && tr.getJSONObject(lang).has(field))
			return tr.getJSONObject(lang).getString(field);
		return o.optString(field, null);
	}

	private static String banner(JSONObject s) {
		JSONArray images = s.getJSONArray("images");
		for (int i = 0; i < images.size(); i++)
			if ("series".equals(images.getJSONObject(i).getString("keyType")))
				return images.getJSONObject(i).getString("fileName");
		return "";
	}

	private static JSONObject searchRecord(JSONObject s, String lang) {
		JSONObject o = new JSONObject();
		o.put("aliases", s.optJSONArray("aliases") != null ? s.getJSONArray("aliases") : new JSONArray());
		o.put("banner", banner(s));
		o.put("firstAired", s.optString("firstAired"));
		o.put("id", s.get("id"));
		o.put("network", s.optString("network"));
		o.put("overview", translated(s, "overview", lang));
		o.put("seriesName", translated(s, "seriesName", lang));
		o.put("slug", s.optString("slug"));
		o.put("status", s.optString("status"));
		return o;
	}

	private static JSONObject seriesRecord(JSONObject s, String lang) {
		JSONObject o = searchRecord(s, lang);
		o.put("genre", s.optJSONArray("genre") != null ? s.getJSONArray("genre") : new JSONArray());
		o.put("imdbId", s.optString("imdbId"));
		return o;
	}

	private static JSONObject episodeRecord(JSONObject s, JSONObject e, String lang) {
		JSONObject o = new JSONObject();
		for (String k : new String[] {"id", "airedSeason", "airedSeasonID", "airedEpisodeNumber", "absoluteNumber", "firstAired", "imdbId"})
			o.put(k, e.has(k) ? e.get(k) : JSONNull.getInstance());
		o.put("episodeName", translated(e, "episodeName", lang));
		o.put("overview", translated(e, "overview", lang));
		o.put("filename", "episodes/" + s.get("id") + "/" + e.get("id") + ".jpg");
		o.put("seriesId", s.get("id"));
		return o;
	}

	/** One page of the episode list, with the links the service gives (next is null on the last). */
	private JSONObject episodes(JSONObject s, String page, String lang) {
		JSONArray all = s.getJSONArray("episodes");
		int last = Math.max(1, (all.size() + pageSize - 1) / pageSize);
		int p;
		try {
			p = page == null ? 1 : Integer.parseInt(page);
		} catch (NumberFormatException e) {
			return null;
		}
		if (p < 1 || p > last)
			return null;
		JSONArray list = new JSONArray();
		for (int i = (p - 1) * pageSize; i < Math.min(all.size(), p * pageSize); i++)
			list.add(episodeRecord(s, all.getJSONObject(i), lang));
		JSONObject links = new JSONObject();
		links.put("first", 1);
		links.put("last", last);
		links.put("next", p < last ? (Object) Integer.valueOf(p + 1) : JSONNull.getInstance());
		links.put("prev", p > 1 ? (Object) Integer.valueOf(p - 1) : JSONNull.getInstance());
		JSONObject o = new JSONObject();
		o.put("links", links);
		o.put("data", list);
		return o;
	}

	/** The series' images of one key type in the asked language; null (404) when there are none. */
	private static JSONObject images(JSONObject s, String keyType, String lang) {
		if (keyType == null)
			return null;
		JSONArray images = s.getJSONArray("images");
		JSONArray list = new JSONArray();
		for (int i = 0; i < images.size(); i++) {
			JSONObject img = images.getJSONObject(i);
			if (keyType.equals(img.getString("keyType")) && lang.equals(img.optString("language", "en"))) {
				JSONObject o = new JSONObject();
				o.put("id", Integer.valueOf(Math.abs(img.getString("fileName").hashCode())));
				o.put("keyType", keyType);
				o.put("subKey", img.optString("subKey"));
				o.put("fileName", img.getString("fileName"));
				o.put("resolution", img.optString("resolution"));
				o.put("thumbnail", img.optString("thumbnail"));
				list.add(o);
			}
		}
		return list.isEmpty() ? null : data(list);
	}

	// ---------------------------------------------------------------- images

	/** The JPEG for a banner path the data set names, drawn once; null when it names none. */
	private byte[] banner(String path) throws Exception {
		int[] size = bannerSize(path);
		if (size == null)
			return null;
		byte[] img = imageCache.get(path);
		if (img == null) {
			BufferedImage bi = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			int h = path.hashCode();
			g.setColor(new Color(0x40 + (h & 0x7f), 0x40 + ((h >> 8) & 0x7f), 0x40 + ((h >> 16) & 0x7f)));
			g.fillRect(0, 0, size[0], size[1]);
			g.setColor(Color.WHITE);
			g.drawRect(size[0] / 10, size[1] / 10, size[0] * 8 / 10, size[1] * 8 / 10);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(bi, "jpg", out);
			imageCache.put(path, img = out.toByteArray());
		}
		return img;
	}

	private int[] bannerSize(String path) {
		for (int i = 0; i < series.size(); i++) {
			JSONObject s = series.getJSONObject(i);
			JSONArray images = s.getJSONArray("images");
			for (int j = 0; j < images.size(); j++) {
				JSONObject img = images.getJSONObject(j);
				int[] size = parseSize(img.optString("resolution"));
				if (path.equals(img.getString("fileName")))
					return size;
				if (path.equals(img.optString("thumbnail")))
					return new int[] {Math.max(1, size[0] / 4), Math.max(1, size[1] / 4)};
			}
			JSONArray episodes = s.getJSONArray("episodes");
			for (int j = 0; j < episodes.size(); j++)
				if (path.equals("episodes/" + s.get("id") + "/" + episodes.getJSONObject(j).get("id") + ".jpg"))
					return new int[] {400, 225};
		}
		return null;
	}

	private static int[] parseSize(String resolution) {
		int x = resolution.indexOf('x');
		try {
			return new int[] {Integer.parseInt(resolution.substring(0, x)), Integer.parseInt(resolution.substring(x + 1))};
		} catch (RuntimeException e) {
			return new int[] {400, 300};
		}
	}

	// ---------------------------------------------------------------- command line

	public static void main(String[] args) throws Exception {
		int port = 0;
		int pageSize = DEFAULT_PAGE_SIZE;
		String key = "stand-in-key";
		File data = null;
		File keyStore = null;
		String password = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "-port": port = Integer.parseInt(args[i + 1]); break;
			case "-api-key": key = args[i + 1]; break;
			case "-data": data = new File(args[i + 1]); break;
			case "-keystore": keyStore = new File(args[i + 1]); break;
			case "-storepass": password = args[i + 1]; break;
			case "-page-size": pageSize = Integer.parseInt(args[i + 1]); break;
			default: throw new IllegalArgumentException("Unknown option: " + args[i]);
			}
		}
		if (keyStore == null || password == null)
			throw new IllegalArgumentException("-keystore FILE -storepass PASSWORD are required");
		TTVDBStandInServer s = start(port, keyStore, password.toCharArray(), key, data, pageSize);
		System.out.println("TheTVDB stand-in at " + s.getBaseURL() + " (api key " + key + ")");
	}
}
