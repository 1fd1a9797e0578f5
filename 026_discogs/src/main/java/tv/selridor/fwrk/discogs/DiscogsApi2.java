/*
 * Wraps the Discogs web API. fetchJson resolves a relative or absolute request, downloads it with
 * the configured User-Agent and parses the JSON reply, retrying up to four times. The artist
 * lookups build search requests on top of it and count the candidates whose titles equal the
 * wanted name or carry a " (" suffix. When release hints are given and more than one candidate
 * remains, one is confirmed by paging through its release list with hasReleaseNamed. The static
 * toDiscogsHtml and toDiscogsMarkup rewrite the bracket markup using the shared markupPatterns
 * table.
 */
package tv.selridor.fwrk.discogs;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import tv.selridor.fwrk.json.pJSONUtil;
import tv.selridor.fwrk.media.library.data.pMusic_Song;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.fwrk.net.pHttpClient;
import tv.selridor.fwrk.net.pHttpClient.RELOAD;
import tv.selridor.fwrk.net.pHttpClient.pRequestAndReply;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.pMalformedURLException;
import tv.selridor.ptools.net.pURLBuilder;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pPatternReplacer;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pUseEncoding;

public class DiscogsApi2
extends pFrameworkObject
{
	/**
	 * Base that fetchJson prepends to relative requests and also passes to pAPIClient.checkHTTPS.
	 */
	private final static pConfigProperty baseUrlProperty = new pConfigProperty("api.(${ID}).url.base", "https://api.discogs.com", true, true, true, true);
	/**
	 * Sent as the User-Agent header by fetchJson and returned by getUserAgent.
	 */
	private final static pConfigProperty userAgentProperty = new pConfigProperty("api.(${ID}).user.agent", "SampleMediaApp/0.9.16 +https://www.sampleapp.example", true, true, true, true);
	
// Triples of: pattern, HTML replacement, plain text replacement
private final static Object markupPatterns[] = {
Pattern.compile("\\r\\n"),						"<p/>",													"",
Pattern.compile("\\[b\\]"),						"<b>",													"",
Pattern.compile("\\[/b\\]"),					"</b>",													"",
Pattern.compile("\\[i\\]"),						"<i>",													"",
Pattern.compile("\\[/i\\]"),					"</i>",													"",
Pattern.compile("\\[a={0,1}([0-9]+)\\]"),		new DiscogsArtistLinkReplacer(),						"",
Pattern.compile("\\[a=([^\\]]*)\\]"),			"<a class=\"link-discogs\" data-discogs_artist_name=\"$1\" href=\"http://www.discogs.com/artist/$1\">$1</a>", "$1",
Pattern.compile("\\[l={0,1}([0-9]+)\\]"),		new DiscogsLabelLinkReplacer(),							"",
Pattern.compile("\\[l=([^\\]]*)\\]"),			"<a class=\"link-discogs\" data-discogs_label_name=\"$1\" href=\"http://www.discogs.com/label/$1\">$1</a>", "$1",
Pattern.compile("\\[m={0,1}([0-9]+)\\]"),		new DiscogsMasterLinkReplacer(),						"",
Pattern.compile("\\[url=((?i:https?:)?/[^\\]]*)\\]"),	"<a class=\"link-discogs\" href=\"$1\">",				"",
Pattern.compile("\\[url=[^\\]]*\\]"),			"<a class=\"link-discogs\">",							"",
Pattern.compile("\\[/url\\]"),					"</a>", ""

};
	
	public final static String USER_PROPERTIES_NAME = "tv.selridor.fwrk.discogs.pDiscogsAnonymousApi";

	
	/**
	 * Protected, so only subclasses and classes in this package can create instances.
	 */
	protected DiscogsApi2()
	{
		super("*");
	}

	
	public final String getBaseUrl()
	{
		return getConfigHandler().getValidString(baseUrlProperty);
	}
	
	
	public final String getUserAgent()
	{
		return getConfigHandler().getString(userAgentProperty);
	}

	
	/**
	 * Returns the parsed reply, or null when all four attempts fail to download or parse. A
	 * request not starting with "http" is treated as a path and prefixed with the base URL, while
	 * the absolute "next" links of paginated replies pass through unchanged. A malformed URL is
	 * not retried; it is raised as the unchecked pMalformedURLException.
	 */
	protected JSONObject fetchJson(String request)
	{
		if (!request.startsWith("http"))
		{
			request = getBaseUrl() + request;
		}
		// Runs after the prefixing, so the final URL is what gets checked against the base.
		pAPIClient.checkHTTPS(getBaseUrl(), request);

		if (pStaticTraceImpl.isDebugEnabled())
		{
			pStaticTraceImpl.debug("DiscogsApi", "Request: ", request);
		}
		
		JSONObject json = null;
		URL url;
		try
		{
			url = new URL(request);
		}
		catch (MalformedURLException e)
		{
			pMalformedURLException.trace("DiscogsApi", e, request);
			throw new pMalformedURLException(e, true);
		}
		
		// A new client is built on each call, with user properties from the file-backed store
		// opened for the runtime class.
		pHttpClient client = new pHttpClient("default");
		client.setUserProperties(pFilePersistentProperties.open(getClass()));
		client.addRequestHeader("User-Agent", getConfigHandler().getString(userAgentProperty));
		client.addRequestHeader("Accept", "*/*");
		
		// Up to four attempts to download and parse the reply
		for (int attempt = 0; attempt < 4; attempt++)
		{
			String content = null;
			json = null;
		
			try
			{
				pRequestAndReply request2 = client.download(url, null, null, null, RELOAD.AUTO);
				// The body is decoded with the charset named in the reply's Content-Type header.
				String charset = pHTTPMessageHeaderUtil.getContentType_Charset(request2.getHTTPMessageHeader());
				content = pUnix.readTextFile(request2.getBody(), charset);
			}
			catch (Exception e)
			{
				if (pStaticTraceImpl.isErrorEnabled())
				{
					pStaticTraceImpl.error("DiscogsApi", "Failed to download url: ", url.toString(), e);
				}
			}
		
			if (content != null)
			{
				try
				{
					// A reply that parses to something other than an object, such as an array,
					// fails this cast and counts as a failed attempt.
					json = (JSONObject) JSONSerializer.toJSON(content);
				}
				catch (Throwable t)
				{
					if (pStaticTraceImpl.isErrorEnabled())
					{
						pStaticTraceImpl.error("DiscogsApi", "Failed to parse JSON: ", content, t);
					}
				}
			}
			if (json != null)
			{
				break;
			}
	    }
	
		if (pStaticTraceImpl.isDebugEnabled())
		{
			pStaticTraceImpl.debug("DiscogsApi", "Reply: ", String.valueOf(json));
		}
	
		return json;
	}
	
	
	/**
	 * Resolves a name without release hints. Results titled exactly name, or starting with name
	 * plus " (" as in "Name (2)", are counted. Only when that count is one does it return the
	 * result whose title equals name, so a lone "Name (2)" match yields nothing. Failing that, a
	 * name beginning "The " is searched again as "Name, The"; that form no longer starts with "The
	 * ", so at most two searches run.
	 */
	private DiscogsArtist findArtistByName(String name)
	{
		while (true)
		{
			if (pStaticTraceImpl.isDebugEnabled())
			{
				pStaticTraceImpl.debug("DiscogsApi", "getArtistByName('", name, "')");
			}

			JSONObject json = fetchJson(new pURLBuilder("/database/search", "q", name, "type", "artist").toString());
			if (json == null)
			{
				return null;
			}
	
			JSONArray results = json.getJSONArray("results");
			if (results != null)
			{
				int count = 0;
				String artist_name_prefix = new StringBuilder(name).append(" (").toString();

				for (int index = 0; index < results.size(); index++)
				{
					JSONObject result = results.getJSONObject(index);
					if (result == null)
					{
						return null;
					}
					String title = result.getString("title");
					if (title != null)
					{
						if (title.equalsIgnoreCase(name) || pString.startsWithIgnoreCase(title, artist_name_prefix))
						{
							count++;
						}
					}
				}


				if (count == 1)
				{
					for (int index = 0; index < results.size(); index++)
					{
						JSONObject result = results.getJSONObject(index);
						if (result == null)
						{
							return null;
						}
						String id = result.getString("id");
						String title = result.getString("title");
						if (title != null && title.equalsIgnoreCase(name))
						{
							return DiscogsArtist.getArtist(this, id);
						}
					}
				}
			}
			
			// Retry with the article moved to the end, e.g. "Name, The"
			if (!name.startsWith("The "))
			{
				return null;
			}
			name = new StringBuilder(name.substring(4).trim()).append(", The").toString();
		}
	}


	/**
	 * With a candidate count of one, the result is accepted at once. Otherwise it is accepted only
	 * if a hinted release appears in its release list, checking the trimmed strings of
	 * index_id_list first and then object_list. Each hint costs at least one paged request. A
	 * result without an id is rejected.
	 */
	private DiscogsArtist matchArtistResult(
		JSONObject result, String title, int count, List index_id_list, Object object_list[])
	{
		String id = result.getString("id");
		if (id != null)
		{
			if (count == 1)
			{
				return DiscogsArtist.getArtist(this, id);
			}
			if (pStaticTraceImpl.isDebugEnabled())
			{
				pStaticTraceImpl.debug("DiscogsApi", "check releases for artist: ", title);
			}


			if (index_id_list != null)
			{
				for (Iterator iter = index_id_list.iterator(); iter.hasNext(); )
				{
					String release = (String)iter.next();
					release = release.trim();

					if (hasReleaseNamed(release, id))
					{
						return DiscogsArtist.getArtist(this, id);
					}
				}
			}

			if (object_list != null)
			{
				for (Object object : object_list)
				{
					if (hasReleaseNamedFor(object, id))
					{
						return DiscogsArtist.getArtist(this, id);
					}
				}
			}
		}
		
		return null;
	}



	/**
	 * With no hints, it falls back to findArtistByName. Otherwise the first pass counts the
	 * results that match artist_name or alt_name, either exactly or with a " (" suffix. The second
	 * pass hands each matching result, in order, to matchArtistResult and returns the first one
	 * accepted. Example: "The Hollow" is searched with alt_name "Hollow", then again as "Hollow,
	 * The", whose alt_name is null, which ends the loop.
	 */
	public final DiscogsArtist getArtistByName2(String artist_name, List index_id_list, Object object_list[])
	{
		JSONObject json;
		while (true)
		{
			if (pStaticTraceImpl.isDebugEnabled())
			{
				pStaticTraceImpl.debug("DiscogsApi", "getArtistByName('", artist_name, "', [", pString.toString(index_id_list), ", ", pString.toString(object_list), "])");
			}


			if ((index_id_list == null || index_id_list.size() == 0) && (object_list == null || object_list.length == 0))
			{
				return findArtistByName(artist_name);
			}


			pURLBuilder url = new pURLBuilder("/database/search", "q", artist_name, "type", "artist");
			// This test ignores case, so "the hollow" also gets an alternative form.
			String alt_name = pString.startsWithIgnoreCase(artist_name, "the ")? artist_name.substring(4).trim(): null;

			// json lives outside the loop because the fallback below reads the last search's
			// results.
			json = fetchJson(url.toString());
			if (json == null)
			{
				return null;
			}
	
			JSONArray results = json.getJSONArray("results");
			if (results != null)
			{
				int count = 0;
				String artist_name_prefix = new StringBuilder(artist_name).append(" (").toString();
				String alt_artist_name_prefix = pString.isValid(alt_name)? new StringBuilder(alt_name).append(" (").toString(): null;

				for (int index = 0; index < results.size(); index++)
				{
					JSONObject result = results.getJSONObject(index);
					if (result == null)
					{
						return null;
					}
					String title = result.getString("title");
					if (title != null)
					{
						if (title.equalsIgnoreCase(artist_name) || pString.startsWithIgnoreCase(title, artist_name_prefix))
						{
							count++;
						}

						else if (pString.isValid(alt_name) && title.equalsIgnoreCase(alt_name))
						{
							count++;
						}
						else if (pString.isValid(alt_name) && pString.startsWithIgnoreCase(title, alt_artist_name_prefix))
						{
							count++;
						}
					}
				}


				for (int index = 0; index < results.size(); index++)
				{
					JSONObject result = results.getJSONObject(index);
					if (result == null)
					{
						return null;
					}

					String title = result.getString("title");
					if (title != null)
					{
						if (title.equalsIgnoreCase(artist_name) || pString.startsWithIgnoreCase(title, artist_name_prefix))
						{
							DiscogsArtist artist;
							if ((artist = matchArtistResult(result, title, count, index_id_list, object_list)) != null)
							{
								return artist;
							}
						}

						else if (pString.isValid(alt_name) && title.equalsIgnoreCase(alt_name))
						{
							DiscogsArtist artist;
							if ((artist = matchArtistResult(result, title, count, index_id_list, object_list)) != null)
							{
								return artist;
							}
						}
						else if (pString.isValid(alt_name) && pString.startsWithIgnoreCase(title, alt_artist_name_prefix))
						{
							DiscogsArtist artist;
							if ((artist = matchArtistResult(result, title, count, index_id_list, object_list)) != null)
							{
								return artist;
							}
						}
					}
				}
			}
			
			// The loop ends only here; every other exit returns.
			if (!pString.isValid(alt_name))
			{
				break;
			}
			artist_name = new StringBuilder(alt_name).append(", The").toString();
		}

	
		// Fallback over the last search. Any result whose artist record lists the current
		// artist_name among its name variations is accepted if a hinted release is found for it.
		// By now artist_name may already be in the "Name, The" form, and each result costs an
		// artist fetch.
		JSONArray results = json.getJSONArray("results");
		if (results != null)
		{
			for (int index = 0; index < results.size(); index++)
			{
				JSONObject result = results.getJSONObject(index);
				if (result == null)
				{
					return null;
				}
				String id = result.getString("id");
				String title = result.getString("title");
				if (title != null && id != null)
				{
					DiscogsArtist artist;
					if ((artist = DiscogsArtist.getArtist(this, id)) != null && pStringList.listContainsIgnoreCase(artist.getNameVariations(), artist_name))
					{
						if (index_id_list != null)
						{
							for (Iterator iter = index_id_list.iterator(); iter.hasNext(); )
							{
								String release = (String)iter.next();
								release = release.trim();

								if (hasReleaseNamed(release, id))
								{
									return DiscogsArtist.getArtist(this, id);
								}
							}
						}
	
						if (object_list != null)
						{
							for (Object object : object_list)
							{
								if (hasReleaseNamedFor(object, id))
								{
									return DiscogsArtist.getArtist(this, id);
								}
							}
						}
					}
				}
			}
			
			return null;
		}


		return null;
	}


	/**
	 * Pages of 100 releases are read, following pagination.urls.next until it is missing. A title
	 * matches if it equals release, or release with every "(" removed. It also matches if title
	 * plus " - EP" equals release (so "Blue - EP" finds "Blue"), or if it ends with " - " plus
	 * either form. Only entries with an id count; a failed fetch or a null entry gives false.
	 */
	private boolean hasReleaseNamed(String release, String id)
	{
		if (pStaticTraceImpl.isDebugEnabled())
		{
			pStaticTraceImpl.debug("DiscogsApi", "releaseByNameExists('", release, "')");
		}
		
		String request = new StringBuilder("/artists/").append(id).append("/releases?per_page=100").toString();
			
		String release2 = release.replaceAll("\\(", "");
				
		String discogs_album_end = new StringBuilder(" - ").append(release).toString();
		String discogs_album_end2 = new StringBuilder(" - ").append(release2).toString();
		do
		{
			JSONObject json = fetchJson(request);
			if (json == null)
			{
				return false;
			}
		
			JSONArray results = pJSONUtil.getJSONArray(json, "releases");
			if (results != null)
			{
				for (int index = 0; index < results.size(); index++)
				{
					JSONObject result = results.getJSONObject(index);
					if (result == null)
					{
						if (pStaticTraceImpl.isErrorEnabled())
						{
							pStaticTraceImpl.error("DiscogsApi", "Failed to read release...");
						}
						return false;
					}
		
					String title = pJSONUtil.getString(result, "title");
					if (title != null && (title.equalsIgnoreCase(release) || title.equalsIgnoreCase(release2) || (title + " - EP").equalsIgnoreCase(release) || pString.endsWithIgnoreCase(title, discogs_album_end) || pString.endsWithIgnoreCase(title, discogs_album_end2)))
					{
						String id2 = result.getString("id");
						if (id2 != null)
						{
							if (pStaticTraceImpl.isDebugEnabled())
							{
								pStaticTraceImpl.debug("DiscogsApi", "releaseByNameExists('", release, "'): true");
							}
							return true;
						}
					}
				}
			}
			
			JSONObject pagination = null;
			JSONObject urls = null;
			// Each assignment in the chain runs only if the previous lookup succeeded; the next
			// link is absolute, so fetchJson uses it as is.
			if ((pagination = pJSONUtil.getJSONObject(json, "pagination")) == null || (urls = pJSONUtil.getJSONObject(pagination, "urls")) == null || (request = pJSONUtil.getString(urls, "next")) == null)
			{
				break;
			}
		}
		while (true);
	
		if (pStaticTraceImpl.isDebugEnabled())
		{
			pStaticTraceImpl.debug("DiscogsApi", "releaseByNameExists('", release, "'): false");
		}
		return false;
	}



	/**
	 * A pMusic_Song contributes the "metadata.title" property its parent stores under the song's
	 * ID; any other object contributes its toString. object must not be null, since the else
	 * branch calls toString on it.
	 */
	private boolean hasReleaseNamedFor(Object object, String id)
	{
		if (pStaticTraceImpl.isDebugEnabled())
		{
			pStaticTraceImpl.debug("DiscogsApi", "releaseByNameExists('", object.toString(), "')");
		}
		
		String release;
		if (object instanceof pMusic_Song)
		{
			pMusic_Song song = (pMusic_Song) object;
			release = song.getParent().getProperty(song.getID(), "metadata.title");
		}
		else
		{
			release = object.toString();
		}
		return hasReleaseNamed(release, id);
	}



	/**
	 * tracks holds pairs: a track title at each even index and its album at the next odd index, so
	 * its size must be even. For each pair it searches "artist_name - track" and pages through the
	 * results. A result is taken when its page has at most one entry, or its title equals that
	 * text or "Various - " plus the album. The taken release is then asked to find the artist for
	 * every track title before the first credited artist is tried. If all pairs fail, a leading
	 * "The " is moved to the end and everything repeats.
	 */
	public final DiscogsArtist getArtistByVariousTracks2(String artist_name, List tracks)
	{
		while (true)
		{
			if (pStaticTraceImpl.isDebugEnabled())
			{
				pStaticTraceImpl.debug("DiscogsApi", "getArtistByVariousTracks('", artist_name, "', [", pString.toString(tracks), "])");
			}
		
			String album, release_id;
			pBaseStringBuilder request = new pBaseStringBuilder(64);
			
			int nitems = tracks.size();
			for (int index = 0; index < nitems; index += 2)
			{
				String album2 = (String) tracks.get(index + 1);
				release_id = "Various - ".concat(album2);

				album = pStringUtil.concat(artist_name, " - ", (CharSequence)tracks.get(index));
				
				request.setLength(0);
				request.append("/database/search?q=");
				// The query is encoded as UTF-8 and assembled by hand, ending in "&title" with no
				// value.
				pURLEncoder.append(request, album, pUseEncoding.CHARSET_UTF_8);
				request.append("&title");
			
				String location = request.toString();
				do
				{
					JSONObject json = fetchJson(location);
					if (json == null)
					{
						return null;
					}
				
					JSONArray results = pJSONUtil.getJSONArray(json, "results");
					if (results != null)
					{
						for (int index2 = 0; index2 < results.size(); index2++)
						{
							JSONObject result = results.getJSONObject(index2);
							if (result == null)
							{
								if (pStaticTraceImpl.isErrorEnabled())
								{
									pStaticTraceImpl.error("DiscogsApi", "Failed to read search results...");
								}
								return null;
							}
				
							String title = pJSONUtil.getString(result, "title");
							
							if (pStaticTraceImpl.isDebugEnabled())
							{
								pStaticTraceImpl.debug("DiscogsApi", "Release: ", title);
							}
							
							if (results.size() <= 1 || pString.equalsIgnoreCase(title, album) || pString.equalsIgnoreCase(title, release_id))
							{
								String resource_url = pJSONUtil.getString(result, "resource_url");

								DiscogsRelease release = DiscogsRelease.getRelease(this, resource_url);
		
								// Every track in the list is tried against this release, not only
								// the pair that found it.
								for (int index3 = 0; index3 < nitems; index3 += 2)
								{
									DiscogsArtist artist;
									if ((artist = release.findArtist((String) tracks.get(index3), artist_name)) != null)
									{
										return artist;
									}
								}

								// Fall back to the first artist credited on the release
								DiscogsArtist artist = null;
								JSONArray artists = pJSONUtil.getJSONArray(release.getJson(), "artists");
								if (artists != null && artists.size() > 0)
								{
									// The embedded credit is used only for its ID; the full record
									// is loaded so its name and variations can be compared.
									DiscogsArtist first = new DiscogsArtist(artists.getJSONObject(0));
									DiscogsArtist candidate = DiscogsArtist.getArtist(release.getApi(), first.getID());
									if (candidate != null && (pString.equalsIgnoreCase(artist_name, candidate.getName()) || pString.equalsIgnoreCase(artist_name, candidate.getNameVariations())))
									{
										artist = candidate;
									}
								}
								if (artist != null)
								{
									return artist;
								}
							}
						}
					}
					
					JSONObject pagination = null;
					JSONObject urls = null;
					if ((pagination = pJSONUtil.getJSONObject(json, "pagination")) == null || (urls = pJSONUtil.getJSONObject(pagination, "urls")) == null || (location = pJSONUtil.getString(urls, "next")) == null)
					{
						break;
					}
				}
				while (true);
			}
			

			if (!artist_name.startsWith("The "))
			{
				if (pStaticTraceImpl.isDebugEnabled())
				{
					pStaticTraceImpl.debug("DiscogsApi", "getArtistByVariousTracks('", artist_name, "', [", pString.toString(tracks), "]): false");
				}
				return null;
			}

			// "The Hollow" becomes "Hollow, The", which no longer starts with "The ", so at most
			// two rounds run.
			artist_name = new StringBuilder(artist_name.substring(4).trim()).append(", The").toString();
		}
	}
	
	
	/**
	 * The text first goes through pHTMLUtil.toHTML, then every triple is applied in table order. A
	 * pPatternReplacer entry rewrites its matches itself; a string entry is a replaceAll template
	 * in which $1 is the first group. Numeric forms such as "[a=123]" run before "[a=Name]", whose
	 * pattern would also match digits. The first url pattern takes http, https or path targets
	 * before the second emits a link without href. Null returns null.
	 */
	public static String toDiscogsHtml(String markup)
	{
		String html = markup;
		if (html != null)
		{
			html = pHTMLUtil.toHTML(html).toString();
			
			for (int i = 0; i < markupPatterns.length; i += 3)
			{
				Matcher matcher = ((Pattern)markupPatterns[i]).matcher(html);
				if (markupPatterns[i + 1] instanceof pPatternReplacer)
				{
					html = ((pPatternReplacer)markupPatterns[i + 1]).replace (matcher, html);
				}
				else
				{
					html = matcher.replaceAll(markupPatterns[i + 1].toString());
				}
			}
		}
		
		return html;
	}
	
	
	/**
	 * Applies every pattern with its third entry, leaving plain text. "[b]Hi[/b]" becomes "Hi" and
	 * "[a=Some Name]" keeps "Some Name" through $1, while numeric links like "[a=123]" and CR LF
	 * pairs are deleted. Null returns null.
	 */
	public static String toDiscogsMarkup(String html)
	{
		String markup = html;
		if (markup != null)
		{
			for (int i = 0; i < markupPatterns.length; i += 3)
			{
				markup = ((Pattern)markupPatterns[i]).matcher(markup).replaceAll(markupPatterns[i + 2].toString());
			}
		}
		
		return markup;
	}
}
