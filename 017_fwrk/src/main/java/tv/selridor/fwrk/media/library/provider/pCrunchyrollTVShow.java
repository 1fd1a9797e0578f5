package tv.selridor.fwrk.media.library.provider;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.media.data.pAudioMediaTrack;
import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.fwrk.media.data.pSubTitlesMediaTrack;
import tv.selridor.fwrk.media.data.pVideoMediaTrack;
import tv.selridor.fwrk.media.impl.pMetadataImpl;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.xml.pXmlParser;

/**
 * Provider Client implementation for http://www.crunchyroll.com/... TV shows.
 */
@SuppressWarnings("nls")
public class pCrunchyrollTVShow extends pCrunchyrollMedia {

	/**
	 * Namespace URIs that elementNamespaceEquals compares against to pick out the feed's
	 * crunchyroll and media elements.
	 */
	private static final String NAMESPACE_CRUNCHYROLL = "http://www.crunchyroll.com/rss";
	private static final String NAMESPACE_YAHOO_MEDIA = "http://search.yahoo.com/mrss/";
	private pXmlParser          m_data_parser;
	private pSubString          m_data_substring;

	/**
	 * Creates an instance of this class.
	 * 
	 * @param p_url The URL for the content provider page.
	 */
	public pCrunchyrollTVShow(String p_url) {
		super(p_url);
	}

	/**
	 * Creates an instance of this class.
	 * 
	 * @param p_url The URL for the content provider page.
	 * @param p_body The previously loaded body for this provider URL (if <code>null</code> it will be loaded at this constructor).
	 * @param p_expected_title The title expected from the provider.
	 */
	public pCrunchyrollTVShow(String p_url, String p_body, String p_expected_title) {
		super(p_url, p_body, p_expected_title);
	}

	/**
	 * One buffer is reused for every getElementValue call, so each value is turned into a String
	 * before the next element is read.
	 */
	private pSubString getSubString() {
		if (m_data_substring == null)
			m_data_substring = new pSubString("", 0, 0);

		return m_data_substring;
	}

	/**
	 * {@inheritDoc}
	 * @see tv.selridor.fwrk.media.library.provider.pProviderClient.pProviderClientPage#loadBody(boolean)
	 */
	@Override
	public void loadBody(boolean p_refresh)
		throws MalformedURLException, Exception
	{
		// The parser is built over the loaded body and rebuilt when the body is refreshed. It is
		// rewound on every load so that addToLibrary always starts at the first node.
		super.loadBody(p_refresh);

		if ((m_data_parser == null) || p_refresh)
			m_data_parser = new pXmlParser(new pXmlParser.pXmlParserSource(getBody()));
		m_data_parser.rewind();
	}

	/**
	 * {@inheritDoc}
	 * @see tv.selridor.fwrk.media.library.provider.pProviderClient#create(java.lang.String, java.lang.String)
	 */
	@Override
	public pProviderClient create(String p_url, String p_expected_title) {
		return new pCrunchyrollTVShow(p_url, null, p_expected_title);
	}

	/**
	 * {@inheritDoc}
	 * @see tv.selridor.fwrk.media.library.provider.pProviderClient#addDiscoveredMovieToLibrary(tv.selridor.fwrk.media.library.pMediaLibrary, boolean, boolean)
	 */
	@Override
	public pMediaLibrary.pMediaLibrary_FutureTask addDiscoveredMovieToLibrary(pMediaLibrary p_library, boolean p_check, boolean p_user)
		throws MalformedURLException, Exception
	{
		pStaticTraceImpl.info(TRACE_PREFIX, "Trying (find more) ", getURL(), "...");

		Map<CharSequence, Object> i_metadata = new HashMap<CharSequence, Object>();
		// A user-initiated add leaves the owner unset. A discovered show is owned by the library
		// owner.
		if (! p_user)
			i_metadata.put("metadata.library.owner", p_library.getOwnerID());

		return addToLibrary(p_library, i_metadata, p_check);
	}

	/**
	 * XML element to metadata property ID mapping.
	 */
	private static final HashMap<String, String> XML_MAP;
	static {
		// Only elements outside any item reach this map, because the inner loop in addToLibrary
		// consumes all of an item's children.
		XML_MAP = new HashMap<String, String>();

		XML_MAP.put("description", "metadata.tvshow.description");
		XML_MAP.put("copyright"  , "metadata.copyright");
	}

	/**
	 * Adds the episodes of the feed at the provider URL of this provider client instance. This method is used also from {@link #addDiscoveredMovieToLibrary(pMediaLibrary, boolean, boolean)}.
	 * 
	 * @param p_library
	 * @param p_metadata A XML like metadata property list that applies the discovered movie.
	 * @param p_check Whether episodes already in the library stop the processing of their item.
	 * @return The library task adding the prepared files.
	 * @throws Exception
	 */
	public pMediaLibrary.pMediaLibrary_FutureTask addToLibrary(pMediaLibrary p_library, Map<CharSequence, Object> p_metadata, boolean p_check)
		throws Exception
	{
		loadBody(); // ensure the parser is ready and rewound to the first node

		CharSequence i_value;
		pMetadataImpl i_map;
		// Parser state for each node. After a successful getAttribute, entries 5 and 6 bound the
		// attribute value within getText().
		int i_data[] = new int[9];
		CharSequence i_lang   = null;
		ArrayList<File> i_files = null;
		pAudioMediaTrack i_a = null;
		pDateUtil.pDateTimeFormat i_date_format_release_date = null;

		if (p_metadata == null)
			p_metadata = new HashMap<CharSequence, Object>();
		// XML info item node for each episode ...
		while (m_data_parser.getNextNode(i_data))
			if (! pXmlParser.isElement(i_data))
				continue;
			else {
				// The feed-level language is kept across items, so every episode after it gets the
				// same audio language.
				if (pXmlParser.elementLocalNameEquals(m_data_parser, i_data, "language")) {
					i_value = pXmlParser.getElementValue(m_data_parser, i_data, getSubString());
					if (pString.isValid(i_value)) {
						i_lang = i_value.toString();
					}
				}

				for (String i_mname : XML_MAP.keySet()) {
					if (pXmlParser.elementLocalNameEquals(m_data_parser, i_data, i_mname) && pString.isValid(i_value = pXmlParser.getElementValue(m_data_parser, i_data, getSubString())))
						p_metadata.put(XML_MAP.get(i_mname), i_value.toString());
				}

				if (pXmlParser.elementLocalNameEquals(m_data_parser, i_data, "item")) {
					i_map = new pMetadataImpl();
					// Defaults that the item's crunchyroll elements may override, for example
					// season.
					i_map.put("metadata.season", "1"); //$NON-NLS-1$
					i_map.put("metadata.type", "TV Show");
					i_map.put("metadata.provider", getProvider());
					i_map.put("metadata.genre", "Anime");
					// Video and Audio
					if (pString.isValid(i_lang)) {
						String i_new_lang = i_map.addLanguage("metadata.lang", i_lang, 0, i_lang.length());

						pMediaTrackList i_tracks = i_map.getMediaTrackList();
						// Track keys are "0" for video and "1" for audio. Subtitles are keyed by
						// the current list size, so with video and audio present the first
						// subtitle goes to "2", the next to "3".
						if (i_tracks.countVideoMediaTrack() < 1)
							i_tracks.put("0", new pVideoMediaTrack("video")); //$NON-NLS-1$

						i_a = new pAudioMediaTrack(i_new_lang); // add pAudioMediaTrack... (in this feed each episode is in the same language)
						i_a.put("metadata.lang", i_new_lang);
						i_tracks.put("1", i_a); //$NON-NLS-1$
					}
					// process this, children nodes and more to build episode data...
					String i_url = null;
					// The loop stops at the closing element at the item's own level.
					// skipElementContent, called with i_level2, keeps nested elements from being
					// read as item children.
					int i_level_item = m_data_parser.getElementLevel();

					while (m_data_parser.getNextNode(i_data) && (! pXmlParser.isClosingElement(i_data) || (m_data_parser.getElementLevel() != i_level_item))) // skip until </item>
						if (pXmlParser.isElement(i_data)) {
							// got <e...>
							int i_level2 = m_data_parser.getElementLevel();

							if (pXmlParser.elementLocalNameEquals(m_data_parser, i_data, "description"))
								i_map.put("metadata.description", pHTMLUtil.removeElementsFromContent(pString.valueOf(pXmlParser.getElementValue(m_data_parser, i_data, getSubString()), null)));

							if (pXmlParser.elementLocalNameEquals(m_data_parser, i_data, "pubDate") && pString.isValid(i_value = pXmlParser.getElementValue(m_data_parser, i_data, getSubString()))) {
								try {
									// Any parse failure is swallowed, and year and release date
									// are left unset for that episode.
									Date i_release_date = tv.selridor.ptools.net.util.pDateUtil.parseDate(i_value.toString());

									// Date.getYear counts from 1900, so 115 becomes "2015".
									i_map.put("metadata.year", pString.toString(1900 + i_release_date.getYear()));
									if (i_date_format_release_date == null)
										i_date_format_release_date = new pDateUtil.pDateTimeFormat("yyyy-MM-dd");
									i_map.put("metadata.release.date", i_date_format_release_date.format(i_release_date));
								} catch (Exception ex) {
								}
							}

							if (pXmlParser.elementNamespaceEquals(m_data_parser, i_data, NAMESPACE_CRUNCHYROLL)) {
								if (pXmlParser.elementLocalNameEquals(m_data_parser, i_data, "season"))
									i_map.put("metadata.season", pString.valueOf(pXmlParser.getElementValue(m_data_parser, i_data, getSubString()), null));

								if (pXmlParser.elementLocalNameEquals(m_data_parser, i_data, "seriesTitle"))
									i_map.put("metadata.show", pString.valueOf(pXmlParser.getElementValue(m_data_parser, i_data, getSubString()), null));

								if (pXmlParser.elementLocalNameEquals(m_data_parser, i_data, "episodeTitle"))
									i_map.put("metadata.title", pString.valueOf(pXmlParser.getElementValue(m_data_parser, i_data, getSubString()), null));

								if (pXmlParser.elementLocalNameEquals(m_data_parser, i_data, "episodeNumber"))
									i_map.put("metadata.tv.episode", pString.valueOf(pXmlParser.getElementValue(m_data_parser, i_data, getSubString()), null));

								if (pXmlParser.elementLocalNameEquals(m_data_parser, i_data, "duration"))
									i_map.setDuration(pDuration.getInstance(pLongUtil.parseLong(pXmlParser.getElementValue(m_data_parser, i_data, getSubString())) * 1000));

								if (pXmlParser.elementLocalNameEquals(m_data_parser, i_data, "subtitleLanguages")) {
									String i_langs = pString.valueOf(pXmlParser.getElementValue(m_data_parser, i_data, getSubString()), null);

									if (pString.isValid(i_langs)) {
										// For each comma-separated token, i_ldata[1] and
										// i_ldata[2] give its bounds within i_langs.
										int[] i_ldata = pStringTrimTokenizer.nextSubstringData();
										while (pStringTrimTokenizer.nextSubstring(i_langs, ',', i_ldata)) {
											String i_new_lang = i_map.addLanguage("metadata.lang.subtitles", i_langs, i_ldata[1], i_ldata[2]);

											pMediaTrackList i_tracks = i_map.getMediaTrackList();
											if (i_tracks.countVideoMediaTrack() < 1)
												i_tracks.put("0", new pVideoMediaTrack("video")); //$NON-NLS-1$

											pSubTitlesMediaTrack i_s = new pSubTitlesMediaTrack("subtitles - ".concat(i_new_lang)); //$NON-NLS-1$
											i_s.put("metadata.lang", i_new_lang);

											i_tracks.put(pString.toString(i_tracks.size()), i_s);
										}
									}
								}
							}

							if (pXmlParser.elementNamespaceEquals(m_data_parser, i_data, NAMESPACE_YAHOO_MEDIA)) {
								if (pXmlParser.elementLocalNameEquals(m_data_parser, i_data, "keywords") && pString.isValid(i_value = pXmlParser.getElementValue(m_data_parser, i_data, getSubString())))
									i_map.put("metadata.tags", i_value.toString().replace(',', '|'));

								if (pXmlParser.elementLocalNameEquals(m_data_parser, i_data, "thumbnail") && pXmlParser.getAttribute(m_data_parser, i_data, "width")) {
									int i_width = pIntegerUtil.parseInt(m_data_parser.getText(), i_data[5], i_data[6], 10);

									// Only a thumbnail whose width is strictly between 100 and 200
									// is used. The last one that matches wins.
									if ((i_width > 100) && (i_width < 200) && pXmlParser.getAttribute(m_data_parser, i_data, "url") && pString.isValid(m_data_parser.getText(), i_data[5], i_data[6]))
										i_map.put("metadata.image.url", m_data_parser.getText().substring(i_data[5], i_data[6]));
								}
							}

							if (pXmlParser.elementLocalNameEquals(m_data_parser, i_data, "link")) {
								i_url = pString.valueOf(pXmlParser.getElementValue(m_data_parser, i_data, getSubString()), null);
								if (pString.isValid(i_url) && i_url.startsWith("http://"))
									i_url = pStringUtil.concat("https://", i_url, "http://".length(), i_url.length());
							}

							m_data_parser.skipElementContent(i_data, i_level2);
						}

					// The item is already fully consumed at this point, so continue resumes with
					// the next node after </item>.
					if (p_check && hasTVEpisode(p_library, i_map.getString("metadata.show"), i_map.getString("metadata.season"), i_map.getString("metadata.tv.episode")))
						continue;
					// use the default language as audio language when subtitles are available
					if (pString.isValid(i_map.getString("metadata.lang.subtitles"))) {
						// A configured default overwrites i_lang, so later items in the feed see it
						// rather than the feed language.
						CharSequence i_default_lang = m_data_default_client.getConfigHandler().getString(PROP_API_DEFAULT_LANG);

						if (pString.isValid(i_default_lang)) {
							i_lang = i_default_lang;
							if (i_a != null)
								i_a.put("metadata.lang", m_data_default_client.getConfigHandler().getString(PROP_API_DEFAULT_LANG));

							i_map.clearLanguage("metadata.lang");
							i_map.addLanguage("metadata.lang", i_lang.toString());
						}
					}

					// Feed-level metadata reaches an episode only for the keys listed in COPY.
					for (String i_copyid : COPY)
						i_map.put(i_copyid, pString.valueOf(p_metadata.get(i_copyid), null));
					// prepare this movie and append to library...
					if ((! pString.equals(pString.valueOf(i_map.getString("metadata.title"), null), "PV")) && (i_url != null)) {
						File i_file = p_library.prepareMovieURLFile(pURLUtil.create(i_url), i_map, null, "TV Show");
						// The show image is downloaded only once per call, into the folder of the
						// first prepared episode file.
						if (i_files == null) {
							i_files = new ArrayList<File>();
							// download the show image as Folder.jpg ...
							downloadThumbnail(new File(i_file.getParent(), "Folder.jpg"));
						}
						i_files.add(i_file);
					}
				}
			}

		// i_files is still null here when no episode was prepared.
		return p_library.add(i_files, null, null);
	}

	/**
	 * Downloads the show image from the show page and saves it as JPEG at the target file.
	 * 
	 * @param p_target
	 */
	private void downloadThumbnail(File p_target)
		throws MalformedURLException, Exception
	{
		// Removing the extension turns the ".rss" feed URL back into the show's HTML page, for
		// example ".../naruto.rss" becomes ".../naruto".
		pCrunchyrollTVShow i_page = new pCrunchyrollTVShow(pFilenameUtil.removeExtension(getURL()));
		i_page.loadBody();

		CharSequence i_value = pHTMLUtil.getElementAttributeByAttribute(i_page.getBody(), 0, "itemprop", "image", "src");

		if (pString.isValid(i_value)) {
			HashMap<String, Object> i_options = new HashMap<String, Object>(6);
			i_options.put(pDesktop.DOWNLOAD_OPTION_CHECK_IMAGE.getName(), true);
			i_options.put(pDesktop.DOWNLOAD_OPTION_REDATE_TARGET.getName(), true);
			i_options.put(pDesktop.DOWNLOAD_OPTION_USE_LOCATION.getName(), false);

			// The file is converted to JPEG only when the download returns a non-null result.
			if (pDesktop.getDefaultInstance().downloadImage(p_target, pURLUtil.create(i_value.toString()), p_target, i_options) != null)
				pMediaPlugin.saveToJPEG(p_target, p_target, 600);
		}
	}

}
