/*
 * Stand-in for the streaming sites the library's providers read (009_fwrk/017_fwrk
 * fwrk/media/library/provider: Amazon Prime Video, Netflix, BBC iPlayer, Crunchyroll, Google Play, Rakuten TV,
 * Hulu, ITV Hub, My5),
 * which runs and tests cannot reach. It is not project code: it serves, over plain HTTP on localhost,
 * pages built from the small data set shipped beside it (provider-data.json, or another one given):
 *
 *  - a title page for each title, at the paths the providers link to (/title/ID, /gb/title/ID,
 *    /gp/video/detail/ID, /detail/ID, /iplayer/episode/ID) and at one path for each of the other sites
 *    (/store/movies/details/ID, /uk/movies/ID, /movie/ID, /hub/ID, /watch/ID): Open Graph tags, one JSON-LD
 *    block and the site attributes the providers match (data-automation-id="title" / "release-year-badge",
 *    class="year", data-uia="title-info-synopsis", class="av-fallback-packshot", "firstBroadcast",
 *    class="UAO9ie", itemprop="director", class="episode-title", ...). A title of kind "article" is a plain
 *    page with none of these blocks;
 *  - a seed page (/seed) linking every title and show the way the sites' listing pages do;
 *  - for each show, its page (/SHOW, with itemprop="image") and its RSS 2.0 feed (/SHOW.rss) with the
 *    Crunchyroll and Media RSS elements;
 *  - the images the pages name (/img/ID.jpg), drawn with ImageIO on request.
 *
 * Unknown paths get a 404 page. The server answers only GET and records the paths asked for.
 *
 * Run: java -cp <classes and libraries> tv.selridor.stubs.provider.ProviderSiteStandIn [-port N] [-data FILE]
 */
package tv.selridor.stubs.provider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import static tv.selridor.stubs.StandInHttp.send;

public class ProviderSiteStandIn
{
	/** Path prefixes of title pages, one per site's link style. */
	public static final String[] TITLE_PATHS = { "/title/", "/gb/title/", "/gp/video/detail/", "/detail/", "/iplayer/episode/",
		"/store/movies/details/", "/uk/movies/", "/movie/", "/hub/", "/watch/" };

	private final HttpServer server;
	private final JSONArray titles;
	private final JSONArray shows;
	private final List<String> requests = new ArrayList<>();

	/** Starts serving the data set on the given port of localhost (0: a free one). */
	public ProviderSiteStandIn(InputStream data, int port) throws IOException
	{
		JSONObject set = (JSONObject) JSONSerializer.toJSON(new String(data.readAllBytes(), StandardCharsets.UTF_8));
		this.titles = set.getJSONArray("titles");
		this.shows = set.getJSONArray("shows");
		this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		this.server.createContext("/", this::handle);
		this.server.start();
	}

	public ProviderSiteStandIn(InputStream data) throws IOException
	{
		this(data, 0);
	}

	/** The shipped data set. */
	public static InputStream defaultData()
	{
		return ProviderSiteStandIn.class.getResourceAsStream("provider-data.json");
	}

	public String getBaseUrl()
	{
		return "http://localhost:" + server.getAddress().getPort();
	}

	/** Paths asked for so far, in order. */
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
		String path = exchange.getRequestURI().getPath();
		synchronized (this) { requests.add(path); }
		byte[] body = null;
		String type = "text/html; charset=UTF-8";
		if (!"GET".equals(exchange.getRequestMethod()))
		{
			send(exchange, 405, type, page("Method Not Allowed", "<p>Only GET is served.</p>"));
			return;
		}
		if (path.equals("/seed"))
			body = seed();
		else if (path.startsWith("/img/") && path.endsWith(".jpg"))
		{
			body = image(path.substring(5, path.length() - 4));
			type = "image/jpeg";
		}
		else if (path.endsWith(".rss"))
		{
			JSONObject show = find(shows, path.substring(1, path.length() - 4));
			if (show != null)
			{
				body = feed(show);
				type = "application/rss+xml; charset=UTF-8";
			}
		}
		else
		{
			for (String prefix : TITLE_PATHS)
				if (path.startsWith(prefix))
				{
					JSONObject title = find(titles, path.substring(prefix.length()));
					if (title != null)
						body = titlePage(title, path);
				}
			if (body == null && path.indexOf('/', 1) < 0)
			{
				JSONObject show = find(shows, path.substring(1));
				if (show != null)
					body = showPage(show);
			}
		}
		if (body == null)
			send(exchange, 404, "text/html; charset=UTF-8", page("Not Found", "<p>No page at " + escape(path) + "</p>"));
		else
			send(exchange, 200, type, body);
	}

	private static JSONObject find(JSONArray list, String id)
	{
		for (int i = 0; i < list.size(); i++)
			if (list.getJSONObject(i).getString("id").equals(id))
				return list.getJSONObject(i);
		return null;
	}

	private byte[] titlePage(JSONObject t, String path)
	{
		String name = escape(t.getString("name"));
		String summary = escape(t.getString("summary"));
		int year = t.getInt("year");
		if (!"movie".equals(t.getString("kind")))
			return page(name, "<h1>" + name + "</h1>\n<p>" + summary + "</p>");
		String image = getBaseUrl() + "/img/" + t.getString("id") + ".jpg";
		int minutes = t.getInt("minutes");
		StringBuilder head = new StringBuilder()
			.append("<meta property=\"og:type\" content=\"video.movie\">\n")
			.append("<meta property=\"og:title\" content=\"").append(name).append("\">\n")
			.append("<meta property=\"og:description\" content=\"").append(summary).append("\">\n")
			.append("<meta property=\"og:image\" content=\"").append(image).append("\">\n")
			.append("<meta property=\"og:url\" content=\"").append(getBaseUrl()).append(path).append("\">\n")
			.append("<meta name=\"description\" content=\"").append(summary).append("\">\n")
			.append("<script type=\"application/ld+json\">").append(jsonLd(t, image)).append("</script>\n");
		StringBuilder body = new StringBuilder()
			.append("<h1 data-automation-id=\"title\">").append(name).append("</h1>\n")
			.append("<div class=\"title-info-metadata\"><span class=\"year\">").append(year).append("</span>")
			.append(" <span data-automation-id=\"release-year-badge\">").append(year).append("</span>")
			.append(" <span class=\"duration\">").append(minutes / 60).append("h ").append(minutes % 60).append("m</span>")
			.append(" <span class=\"av-badge-text\">").append(minutes).append(" min</span></div>\n")
			.append("<p data-uia=\"title-info-synopsis\">").append(summary).append("</p>\n")
			.append("<img class=\"av-fallback-packshot\" src=\"").append(image).append("\" alt=\"").append(name).append("\">\n")
			.append("<p class=\"offer\">&pound;0.00 with Prime</p>\n")
			.append("<div class=\"details\"><span class=\"UAO9ie\">").append(escape(t.getString("rating"))).append(' ').append(year).append("</span>")
			.append(" <span class=\"UAO9ie\">").append(minutes).append(" minutes</span>")
			.append(" <span class=\"episode-title\">").append(year).append("</span>")
			.append(" <span itemprop=\"contentRating\">").append(escape(t.getString("rating"))).append("</span>")
			.append(" <span itemprop=\"director\"><span itemprop=\"name\">").append(escape(t.getString("director"))).append("</span></span></div>\n")
			.append("<div class=\"wSaTQd\"><meta itemprop=\"description\" content=\"").append(summary).append("\"></div>\n")
			.append("<img itemprop=\"image\" src=\"").append(image).append("\" alt=\"").append(name).append("\">\n")
			.append("<script>window.__STATE__={\"id\":\"").append(t.getString("id")).append("\",\"year\":").append(year)
			.append(",\"duration_in_seconds\":").append(minutes * 60)
			.append(",\"firstBroadcast\":\"").append(year).append("-01-01\"")
			.append(",\"duration\":{\"text\":\"").append(minutes).append(" mins\"}}</script>");
		return page(name + " (" + year + ")", head.toString(), body.toString());
	}

	/** Keys after the first are written with a leading comma, as the providers' reader expects. */
	private static String jsonLd(JSONObject t, String image)
	{
		JSONObject ld = new JSONObject();
		ld.put("@context", "https://schema.org");
		ld.put("@type", "Movie");
		ld.put("name", t.getString("name"));
		ld.put("description", t.getString("summary"));
		ld.put("datePublished", t.getInt("year") + "-01-01");
		ld.put("startDate", t.getInt("year") + "-01-01");
		ld.put("image", image);
		ld.put("contentRating", t.getString("rating"));
		JSONObject director = new JSONObject();
		director.put("@type", "Person");
		director.put("name", t.getString("director"));
		JSONArray directors = new JSONArray();
		directors.add(director);
		ld.put("director", directors);
		return ld.toString().replace("<", "\\u003c");
	}

	private byte[] seed()
	{
		StringBuilder links = new StringBuilder("<ul>\n");
		for (int i = 0; i < titles.size(); i++)
		{
			JSONObject t = titles.getJSONObject(i);
			if (!"movie".equals(t.getString("kind")))
				continue;
			for (String prefix : TITLE_PATHS)
				links.append("<li><a href=\"").append(prefix).append(t.getString("id")).append("\">")
					.append(escape(t.getString("name"))).append("</a></li>\n");
		}
		for (int i = 0; i < shows.size(); i++)
			links.append("<li><a href=\"/").append(shows.getJSONObject(i).getString("id")).append("\">")
				.append(escape(shows.getJSONObject(i).getString("name"))).append("</a></li>\n");
		return page("Browse", "<h1>Browse</h1>\n" + links.append("</ul>"));
	}

	private byte[] showPage(JSONObject show)
	{
		String name = escape(show.getString("name"));
		return page(name, "<h1>" + name + "</h1>\n<img itemprop=\"image\" src=\"" + getBaseUrl() + "/img/" + show.getString("id")
			+ ".jpg\" alt=\"" + name + "\">\n<p>" + escape(show.getString("description")) + "</p>");
	}

	private byte[] feed(JSONObject show)
	{
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
			.append("<rss version=\"2.0\" xmlns:crunchyroll=\"http://www.crunchyroll.com/rss\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n")
			.append("<channel>\n<title>").append(escape(show.getString("name"))).append("</title>\n")
			.append("<link>").append(getBaseUrl()).append('/').append(show.getString("id")).append("</link>\n")
			.append("<description>").append(escape(show.getString("description"))).append("</description>\n")
			.append("<copyright>").append(escape(show.getString("copyright"))).append("</copyright>\n")
			.append("<language>").append(show.getString("language")).append("</language>\n");
		JSONArray episodes = show.getJSONArray("episodes");
		for (int i = 0; i < episodes.size(); i++)
		{
			JSONObject e = episodes.getJSONObject(i);
			String id = show.getString("id") + "-episode-" + e.getInt("number");
			rss.append("<item>\n<title>").append(escape(show.getString("name"))).append(" Episode ").append(e.getInt("number"))
				.append(" - ").append(escape(e.getString("title"))).append("</title>\n")
				.append("<link>").append(getBaseUrl()).append('/').append(show.getString("id")).append('/').append(id).append("</link>\n")
				.append("<description>").append(escape(e.getString("description"))).append("</description>\n")
				.append("<pubDate>").append(e.getString("date")).append("</pubDate>\n")
				.append("<crunchyroll:season>").append(e.getInt("season")).append("</crunchyroll:season>\n")
				.append("<crunchyroll:seriesTitle>").append(escape(show.getString("name"))).append("</crunchyroll:seriesTitle>\n")
				.append("<crunchyroll:episodeTitle>").append(escape(e.getString("title"))).append("</crunchyroll:episodeTitle>\n")
				.append("<crunchyroll:episodeNumber>").append(e.getInt("number")).append("</crunchyroll:episodeNumber>\n")
				.append("<crunchyroll:duration>").append(e.getInt("seconds")).append("</crunchyroll:duration>\n")
				.append("<crunchyroll:subtitleLanguages>").append(escape(e.getString("subtitles"))).append("</crunchyroll:subtitleLanguages>\n")
				.append("<media:keywords>").append(escape(e.getString("keywords"))).append("</media:keywords>\n")
				.append("<media:thumbnail url=\"").append(getBaseUrl()).append("/img/").append(id).append(".jpg\" width=\"160\" height=\"90\"/>\n")
				.append("</item>\n");
		}
		return rss.append("</channel>\n</rss>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A small poster: a colour from the id, the id written on it. */
	private static byte[] image(String id)
	{
		BufferedImage img = new BufferedImage(120, 180, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x404040 | (id.hashCode() & 0xbfbfbf)));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.WHITE);
		g.drawString(id, 8, 90);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			ImageIO.write(img, "jpg", out);
		}
		catch (IOException ex)
		{
			throw new IllegalStateException(ex);
		}
		return out.toByteArray();
	}

	private static byte[] page(String title, String body)
	{
		return page(title, "", body);
	}

	private static byte[] page(String title, String head, String body)
	{
		return ("<!DOCTYPE html>\n<html lang=\"en\"><head><meta charset=\"UTF-8\">\n<title>" + title + "</title>\n" + head
			+ "</head>\n<body>\n" + body + "\n</body></html>\n").getBytes(StandardCharsets.UTF_8);
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static void main(String[] args) throws IOException
	{
		int port = 0;
		InputStream data = null;
		for (int i = 0; i + 1 < args.length; i += 2)
			if (args[i].equals("-port"))
				port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("-data"))
				data = new FileInputStream(args[i + 1]);
		ProviderSiteStandIn standIn = new ProviderSiteStandIn(data != null ? data : defaultData(), port);
		System.out.println(standIn.getBaseUrl());
	}
}
