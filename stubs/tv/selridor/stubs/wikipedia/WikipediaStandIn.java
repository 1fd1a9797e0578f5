/*
 * Stand-in for Wikipedia's article pages (en.wikipedia.org/wiki/...), which the tests cannot reach.
 * A small HTTP server (the JDK's HttpServer, on localhost) that builds each "List of ... episodes"
 * page of the data set shipped beside it (wikipedia-data.json, or another one given) the way
 * Wikipedia lays such pages out: one episode table per season, a row per episode whose number
 * cell carries id="ep<number overall>", and the summary in the following row's
 * <td class="description">. GET /wiki/<Title_with_underscores> answers the page, any other path
 * 404 with a not-found page.
 *
 * Run: java -cp <classes and libraries> tv.selridor.stubs.wikipedia.WikipediaStandIn [-port N] [-data FILE]
 */
package tv.selridor.stubs.wikipedia;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import tv.selridor.stubs.StandInHttp;

public class WikipediaStandIn
{
	private final JSONArray pages;
	private final HttpServer server;

	/** Starts serving the data set on the given port of localhost (0: a free one). */
	public WikipediaStandIn(InputStream data, int port) throws IOException
	{
		JSONObject set = (JSONObject) JSONSerializer.toJSON(new String(data.readAllBytes(), StandardCharsets.UTF_8));
		this.pages = set.getJSONArray("pages");
		this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		this.server.createContext("/", this::handle);
		this.server.start();
	}

	/** Serves the shipped data set. */
	public static WikipediaStandIn start() throws IOException
	{
		try (InputStream data = WikipediaStandIn.class.getResourceAsStream("wikipedia-data.json"))
		{
			return new WikipediaStandIn(data, 0);
		}
	}

	public String getBaseUrl()
	{
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		JSONObject page = null;
		if (path.startsWith("/wiki/"))
		{
			String title = path.substring(6).replace('_', ' ');
			for (int i = 0; i < pages.size() && page == null; i++)
				if (pages.getJSONObject(i).getString("title").equals(title)) page = pages.getJSONObject(i);
		}
		byte[] body = (page != null ? render(page) : notFound(path)).getBytes(StandardCharsets.UTF_8);
		StandInHttp.send(exchange, page != null ? 200 : 404, "text/html; charset=UTF-8", body);
	}

	private static String render(JSONObject page)
	{
		String title = escape(page.getString("title"));
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html lang=\"en\"><head><meta charset=\"UTF-8\"><title>")
			.append(title).append(" - Wikipedia</title></head>\n<body><h1 id=\"firstHeading\">").append(title).append("</h1>\n")
			.append("<p><i>").append(escape(page.getString("show"))).append("</i> has aired ");
		JSONArray seasons = page.getJSONArray("seasons");
		int overall = 0;
		for (int s = 0; s < seasons.size(); s++)
			overall += seasons.getJSONObject(s).getJSONArray("episodes").size();
		html.append(overall).append(" episodes over ").append(seasons.size()).append(" series.</p>\n");
		overall = 0;
		for (int s = 0; s < seasons.size(); s++)
		{
			JSONObject season = seasons.getJSONObject(s);
			html.append("<h2><span class=\"mw-headline\" id=\"Series_").append(season.getInt("season")).append("\">Series ")
				.append(season.getInt("season")).append("</span></h2>\n")
				.append("<table class=\"wikitable plainrowheaders wikiepisodetable\">\n<tr><th>No. overall</th><th>No. in series</th>")
				.append("<th>Title</th><th>Original air date</th></tr>\n");
			JSONArray episodes = season.getJSONArray("episodes");
			for (int e = 0; e < episodes.size(); e++)
			{
				JSONObject episode = episodes.getJSONObject(e);
				overall++;
				html.append("<tr class=\"vevent\" style=\"text-align:center\"><th scope=\"row\" id=\"ep").append(overall).append("\">")
					.append(overall).append("</th><td>").append(e + 1).append("</td><td class=\"summary\">\"")
					.append(escape(episode.getString("title"))).append("\"</td><td>").append(escape(episode.getString("aired")))
					.append("</td></tr>\n<tr class=\"expand-child\"><td class=\"description\" colspan=\"4\">")
					.append(escape(episode.getString("description"))).append("</td></tr>\n");
			}
			html.append("</table>\n");
		}
		return html.append("</body></html>\n").toString();
	}

	private static String notFound(String path)
	{
		return "<!DOCTYPE html>\n<html><head><title>Not Found - Wikipedia</title></head><body><p>Wikipedia does not have an article "
			+ "with this exact name: " + escape(path) + "</p></body></html>\n";
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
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
		WikipediaStandIn standIn = new WikipediaStandIn(data != null ? data : WikipediaStandIn.class.getResourceAsStream("wikipedia-data.json"), port);
		System.out.println(standIn.getBaseUrl());
	}
}
