/*
 * Pulls movie metadata out of a store page's HTML by finding elements through their attribute
 * values. The static block registers one root instance with a null URL, both as a provider and for
 * each host in the configured host list. create then builds one instance per page URL. The getters
 * call loadBody before reading getBody, but prepareMovieData and processFile read getBody
 * directly, so the body must already be loaded when they run. prepareMovieData fills the metadata
 * map with the description, the people lists, the rating and the tracks, and processFile saves the
 * page image beside a media file.
 */
package tv.selridor.fwrk.media.library.provider;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Map;

import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.fwrk.media.library.provider.util.pProviderClientUtil;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pHTMLUtil;

public class pGooglePlayMedia extends pProviderClient
{
	public static final String TRACE_PREFIX = "GooglePlay";

	/**
	 * The ${ID} placeholder stays in the key, and play.google.com is the default value; the
	 * resolved string is what registerForHosts receives in the static block.
	 */
	public static final pConfigProperty PROP_API_URL_HOSTS = new pConfigProperty("api.(${ID}).url.hosts", "play.google.com",
			true, true, true, false);
	
	/**
	 * Shared by every instance; setUserProperties is called with this class before the host
	 * property is read from its config handler.
	 */
	protected static pBaseClient m_data_default_client = new pBaseClient();
	static {
		m_data_default_client.setUserProperties(pGooglePlayMedia.class);
		// The root instance has no URL of its own and is the one registered, so per-page instances
		// come from create.
		pGooglePlayMedia i_root = new pGooglePlayMedia(null);
		pProviderClient.register(i_root);
		pProviderClient.registerForHosts(m_data_default_client.getConfigHandler()
				.getString(PROP_API_URL_HOSTS), i_root);
	}

	public pGooglePlayMedia(String p_url) {
		super(p_url);
	}

	public pGooglePlayMedia(String p_url, String p_body, String p_expected_title) {
		super(p_url, p_body);
	}

	public String getTracePrefix()
	{
		return TRACE_PREFIX;
	}

	public static final String[] TITLE_TRAILS = { " - Movies on Google Play" };

	@Override
	public String getTitle()
			throws MalformedURLException, Exception
	{
		return pProviderClientUtil.getTitle(this, TITLE_TRAILS);
	}

	@Override
	public String getYear()
			throws MalformedURLException, Exception
	{
		loadBody();
		// The year comes from the first element with class UAO9ie; its text is split on spaces and
		// only the second token is returned.
		CharSequence v = pHTMLUtil.getElementValueByAttribute(getBody(), 0, "class",
				"UAO9ie");
		if (pString.isValid(v)) {
			return pStringTrimTokenizer.secondToken(v.toString(), ' ');
		}
		return null;
	}

	@Override
	public String getDuration()
			throws MalformedURLException, Exception
	{
		loadBody();
		// Finds where the first UAO9ie element starts and searches again five characters later, so
		// the duration text is read from a later element with the same class, up to the closing
		// span; a position of 0 counts as not found.
		int p = pHTMLUtil.getElementPosByAttribute(getBody(), 0, "class",
				"UAO9ie");
		if (p > 0) {
			CharSequence v = pHTMLUtil.getElementValueByAttribute(getBody(), p + 5,
					"class", "UAO9ie", "</span");
			if (pString.isValid(v)) {
				return parseDuration(v.toString());
			}
		}
		return null;
	}

	@Override
	public boolean isTVShow()
			throws MalformedURLException, Exception
	{
		return false;
	}

	@Override
	public String getProvider()
	{
		return "Google Play";
	}

	@Override
	public pProviderClient create(String p_url)
	{
		// Body and expected title are null here; the body is fetched later by loadBody.
		return new pGooglePlayMedia(p_url, null, null);
	}

	@Override
	protected void prepareMovieData(Map<CharSequence, Object> p_metadata)
	{
		String i_body = getBody();
		CharSequence v = null;
		pBaseStringBuilder i_bv = null;

		pMediaTrackList i_tracks = null;
		
		// The description is only looked for after the element with class wSaTQd, and it is taken
		// from the content attribute of the itemprop="description" element.
		int i_pos = pHTMLUtil.getElementPosByAttribute(getBody(), 0,
				"class", "wSaTQd");
		if (i_pos > 0) {
			v = pHTMLUtil.getElementAttributeByAttribute(getBody(), i_pos,
					"itemprop", "description", "content");
			if (pString.isValid(v)) {
				p_metadata.put("metadata.description", v.toString());
			}
		}

		// For each itemprop="actor" element, the next itemprop="name" at or after it supplies one
		// name, and each name is added with a leading '|'; names A and B give "|A|B". The search
		// restarts five characters past the name element, and the loop stops as soon as no name
		// follows.
		for (i_pos = 0; (i_pos = pHTMLUtil.getElementPosByAttribute(getBody(), i_pos,
				"itemprop", "actor")) >= 0; i_pos += 5) {
			if ((i_pos = pHTMLUtil.getElementPosByAttribute(getBody(), i_pos,
					"itemprop", "name")) < 0) {
				break;
			}
			if (pString.isValid(v = pHTMLUtil.getElementValueByAttribute(getBody(),
					i_pos, "itemprop", "name"))) {
				if (i_bv == null)
					i_bv = new pBaseStringBuilder();
				i_bv.append('|');
				i_bv.append(v);
			}
		}
		// Stored only when at least one name was found, and the builder is then cleared so the
		// director loop reuses it empty.
		if ((i_bv != null) && (i_bv.length() > 0)) {
			p_metadata.put("metadata.actors", i_bv.toString());
		}
		if (i_bv != null) {
			i_bv.setLength(0);
		}

		// Same walk as for actors, for itemprop="director".
		for (i_pos = 0; (i_pos = pHTMLUtil.getElementPosByAttribute(getBody(), i_pos,
				"itemprop", "director")) >= 0; i_pos += 5) {
			if ((i_pos = pHTMLUtil.getElementPosByAttribute(getBody(), i_pos,
					"itemprop", "name")) < 0) {
				break;
			}
			if (pString.isValid(v = pHTMLUtil.getElementValueByAttribute(getBody(),
					i_pos, "itemprop", "name"))) {
				if (i_bv == null)
					i_bv = new pBaseStringBuilder();
				i_bv.append('|');
				i_bv.append(v);
			}
		}
		if ((i_bv != null) && (i_bv.length() > 0)) {
			p_metadata.put("metadata.directors", i_bv.toString());
		}
		if (i_bv != null) {
			i_bv.setLength(0);
		}

		// Writers are stored under metadata.author rather than a plural key.
		for (i_pos = 0; (i_pos = pHTMLUtil.getElementPosByAttribute(getBody(), i_pos,
				"itemprop", "writer")) >= 0; i_pos += 5) {
			if ((i_pos = pHTMLUtil.getElementPosByAttribute(getBody(), i_pos,
					"itemprop", "name")) < 0) {
				break;
			}
			if (pString.isValid(v = pHTMLUtil.getElementValueByAttribute(getBody(),
					i_pos, "itemprop", "name"))) {
				if (i_bv == null)
					i_bv = new pBaseStringBuilder();
				i_bv.append('|');
				i_bv.append(v);
			}
		}
		if ((i_bv != null) && (i_bv.length() > 0)) {
			p_metadata.put("metadata.author", i_bv.toString());
		}
		if (i_bv != null) {
			i_bv.setLength(0);
		}

		// Producers are the last list, so the builder is not cleared afterwards.
		for (i_pos = 0; (i_pos = pHTMLUtil.getElementPosByAttribute(getBody(), i_pos,
				"itemprop", "producer")) >= 0; i_pos += 5) {
			if ((i_pos = pHTMLUtil.getElementPosByAttribute(getBody(), i_pos,
					"itemprop", "name")) < 0) {
				break;
			}
			if (pString.isValid(v = pHTMLUtil.getElementValueByAttribute(getBody(),
					i_pos, "itemprop", "name"))) {
				if (i_bv == null)
					i_bv = new pBaseStringBuilder();
				i_bv.append('|');
				i_bv.append(v);
			}
		}
		if ((i_bv != null) && (i_bv.length() > 0)) {
			p_metadata.put("metadata.producers", i_bv.toString());
		}

		if (pString.isValid(v = pHTMLUtil.getElementValueByAttribute(
				getBody(), 0, "itemprop", "contentRating"))) {
			// A rating text that pContentRating cannot map gives null and adds no entry.
			pContentRating i_rating = pContentRating.getInstance(v.toString());
			if (i_rating != null) {
				p_metadata.put("metadata.tv.content.rating", i_rating.toString());
			}
		}

		// Looks for a div whose text is "Audio language", then reads the following htlgb element
		// and passes only its first space-separated token to parseAudioLang.
		i_pos = pHTMLUtil.getElementPosByValue(getBody(), 0,"div",
				"Audio language");
		if (i_pos > 0) {
			v = pHTMLUtil.getElementValueByAttribute(i_body, i_pos, "class", "htlgb");
			if (pString.isValid(v)) {
				try {
					i_tracks = parseAudioLang(pStringTrimTokenizer.firstToken(v.toString(), ' '), p_metadata, i_tracks);
				}
				catch (Exception ex) {
					if (pStaticTraceImpl.isWarningEnabled()) {
						pStaticTraceImpl.warn("GooglePlay","Failed to parse audio: ", ex.getMessage());
					}
				}
			}
		}
		i_pos = pHTMLUtil.getElementPosByValue(getBody(), 0,"div",
				"Subtitles");
		if (i_pos > 0) {
			v = pHTMLUtil.getElementValueByAttribute(i_body, i_pos, "class", "htlgb");
			if (pString.isValid(v)) {
				try {
					// The track list from the audio step is passed in again, so subtitle tracks
					// are added to the same list.
					i_tracks = parseSubTitlesLang(pStringTrimTokenizer.firstToken(v.toString(), ' '), p_metadata, i_tracks);
				}
				catch (Exception ex) {
					if (pStaticTraceImpl.isWarningEnabled()) {
						pStaticTraceImpl.warn("GooglePlay","Failed to parse subtitles: ", ex.getMessage());
					}
				}
			}
		}
		
		// Set only when at least one of the two parse steps returned a list.
		if (i_tracks != null) {
			p_metadata.put("metadata.tracks", i_tracks.toShortString());
		}
	}

	@Override
	protected void processFile(File p_file)
	{
		String i_body = getBody();
		try {
			CharSequence v;
			// The image URL is the src of the itemprop="image" element; the file is written as
			// Folder.jpg in the directory that holds p_file.
			if (pString.isValid(v = pHTMLUtil.getElementAttributeByAttribute(i_body,
					0, "itemprop", "image", "src"))) {
				try {
					downloadThumbnail(v.toString(), new File(p_file.getParent(), "Folder.jpg"));
				}
				catch (Exception ex) {
					if (pStaticTraceImpl.isWarningEnabled()) {
						pStaticTraceImpl.warn("GooglePlay",
								"Failed to download thumbnail: ",
								v.toString(), ": ", ex.getMessage());
					}
				}
			}
		}
		catch (Exception ex) {
			if (pStaticTraceImpl.isWarningEnabled()) {
				pStaticTraceImpl.warn("GooglePlay",
						"Failed to download thumbnail: ",
						ex.getMessage());
			}
		}
	}

	public String getThumbnailURL()
			throws MalformedURLException, Exception
	{
		// Unlike processFile, this loads the body itself, so it can be called on a fresh instance.
		loadBody();
		CharSequence v;
		if (pString.isValid(v = pHTMLUtil.getElementAttributeByAttribute(getBody(),
				0, "itemprop", "image", "src"))) {
			return v.toString();
		}
		return null;
	}

}
