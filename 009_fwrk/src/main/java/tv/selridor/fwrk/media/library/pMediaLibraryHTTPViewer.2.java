package tv.selridor.fwrk.media.library;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.fwrk.safety.util.pContentRatingUtil;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.concurrent.util.pThreadFactory;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessageHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.string.pJSONArrayBuilder;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pProperties;

/**
 * Serves a media library over one HTTP server shared by all viewers in the process.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject {

	private static String VERSION;
	private static String VERSION_TEXT;
	private static ArrayList<pMediaLibraryHTTPViewer> m_data_main_viewers = new ArrayList<pMediaLibraryHTTPViewer>(1);
	private static pHTTPServerObject m_server;

	private static final StringBuilder JSON_CONTENT_RATINGS;
	private static final StringBuilder JSON_MEDIA_TYPES;

	private static final StringBuilder JSON_LANGS;
	private static final pJSONArrayBuilder JSON_ARRAY_LANGS_LANG = new pJSONArrayBuilder();

	private static final pJSONArrayBuilder JSON_ARRAY_LANGS_ISO = new pJSONArrayBuilder();

	private static final pJSONArrayBuilder JSON_ARRAY_LANGS_NAT = new pJSONArrayBuilder();

	private static final StringBuilder JSON_MEDIA_TYPES2;

	static {

		{ // builds a numeric version from the dotted version text, each part padded to two digits
			String i_version = pMediaPlugin.getDefaultInstance().getVersion();
			StringBuilder i_result = new StringBuilder();
			// The version text must contain "(" or the substring call throws and the class fails
			// to load. Example: "1.2.15 (x)" gives VERSION_TEXT "1.2.15".
			int i_pos = i_version.indexOf("(");
			StringTokenizer i_st = new StringTokenizer(VERSION_TEXT = i_version.substring(0, i_pos).trim(), ".");
			while (i_st.hasMoreTokens()) {
				int i = Integer.parseInt(i_st.nextToken());
				// Each part is padded to two digits, so "1.2.15" gives VERSION "010215". A part
				// over 99 adds three digits, and a non-numeric part throws NumberFormatException.
				if (i < 10)
					i_result.append('0');
				i_result.append(i);
			}
			VERSION = i_result.toString();
		}

		{
			// The same preferred-languages value is exposed under "langs.preferred" for documents,
			// groups, group groups, libraries and the transcoder manager, whatever the object.
			pObjectProviders.getDefaultInstance("langs.preferred").addObjectProvider(pMediaLibrary.pMediaDocument.class, new pObjectProviders.pObjectProvider<pMediaLibrary.pMediaDocument>() {

				@Override
				public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaLibrary.pMediaDocument p_object) {
					return getPreferredLangs();
				}
			});

			pObjectProviders.getDefaultInstance("langs.preferred").addObjectProvider(pMediaLibrary.pMediaDocumentGroup.class,
					new pObjectProviders.pObjectProvider<pMediaLibrary.pMediaDocumentGroup>() {

						@Override
						public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaLibrary.pMediaDocumentGroup p_object) {
							return getPreferredLangs();
						}
					});

			pObjectProviders.getDefaultInstance("langs.preferred").addObjectProvider(pMediaLibrary.pMediaDocumentGroupGroup.class,
					new pObjectProviders.pObjectProvider<pMediaLibrary.pMediaDocumentGroupGroup>() {

						@Override
						public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaLibrary.pMediaDocumentGroupGroup p_object) {
							return getPreferredLangs();
						}
					});

			pObjectProviders.getDefaultInstance("langs.preferred").addObjectProvider(pMediaLibrary.class, new pObjectProviders.pObjectProvider<pMediaLibrary>() {

				@Override
				public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaLibrary p_object) {
					return getPreferredLangs();
				}
			});

			pObjectProviders.getDefaultInstance("langs.preferred").addObjectProvider(pTranscoderManager.class, new pObjectProviders.pObjectProvider<pTranscoderManager>() {

				@Override
				public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pTranscoderManager p_object) {
					return getPreferredLangs();
				}
			});

		}

		{
			// One counter spans both loops, so commas fall correctly across the tv and movie
			// ratings of every country. With no ratings the result is "[]".
			int count = 0;
			JSON_CONTENT_RATINGS = new StringBuilder("[");
			for (String i_country : pContentRating.getCountryISOCodes()) {
				for (pContentRating i_crating : pContentRatingUtil.getContentRatings("tv", i_country)) {
					if (count > 0)
						JSON_CONTENT_RATINGS.append(',');
					JSON_CONTENT_RATINGS.append(i_crating.toJSONString());
					count++;
				}
				for (pContentRating i_crating : pContentRatingUtil.getContentRatings("movie", i_country)) {
					if (count > 0)
						JSON_CONTENT_RATINGS.append(',');
					JSON_CONTENT_RATINGS.append(i_crating.toJSONString());
					count++;
				}
			}
			JSON_CONTENT_RATINGS.append(']');

		}
		{
			int count = 0;
			JSON_MEDIA_TYPES = new StringBuilder("[");
			// Types are written between quotes as they stand, so they must not contain quotes or
			// backslashes.
			for (String i_type : pMediaLibraryConstants.MEDIA_TYPES) {
				if (count > 0)
					JSON_MEDIA_TYPES.append(',');

				JSON_MEDIA_TYPES.append('"');
				JSON_MEDIA_TYPES.append(i_type);
				JSON_MEDIA_TYPES.append('"');
				count++;
			}
			JSON_MEDIA_TYPES.append(']');

			count = 0;
			JSON_MEDIA_TYPES2 = new StringBuilder("[");
			for (String i_type : pMediaLibraryConstants.MEDIA_TYPES2) {
				if (count > 0)
					JSON_MEDIA_TYPES2.append(',');

				JSON_MEDIA_TYPES2.append('"');
				JSON_MEDIA_TYPES2.append(i_type);
				JSON_MEDIA_TYPES2.append('"');
				count++;
			}
			JSON_MEDIA_TYPES2.append(']');
		}
		{
			int count = 0;
			// This list includes the root entry. The three arrays below walk getAvailableLanguages
			// without it, so their indexes do not line up with JSON_LANGS.
			JSON_LANGS = new StringBuilder("[");
			for (pLocaleUtil.pLang i_lang : pLocaleUtil.getDefaultInstance().getAvailableLanguagesAndRoot()) {
				if (count > 0)
					JSON_LANGS.append(',');

				JSON_LANGS.append('"');
				JSON_LANGS.append(i_lang.getDisplayName());
				JSON_LANGS.append('"');
				count++;
			}
			JSON_LANGS.append(']');

			for (pLocaleUtil.pLang i_lang : pLocaleUtil.getDefaultInstance().getAvailableLanguages())
				JSON_ARRAY_LANGS_LANG.addValue(i_lang.getDisplayName());

			for (pLocaleUtil.pLang i_lang : pLocaleUtil.getDefaultInstance().getAvailableLanguages())
				JSON_ARRAY_LANGS_ISO.addValue(i_lang.getISOName());

			for (pLocaleUtil.pLang i_lang : pLocaleUtil.getDefaultInstance().getAvailableLanguages())
				JSON_ARRAY_LANGS_NAT.addValue(i_lang.getNativeName());
		}
	}

	/**
	 * Extensions treated as static resources, compared as suffixes, so ".js.map" is listed apart
	 * from ".js".
	 */
	private static final String[] STATIC_EXTS = { ".js", ".js.map", ".css", ".eot", ".svg", ".ttf", ".woff", ".woff2" };

	/**
	 * A single thread runs scheduled tasks one at a time, so a slow task delays the ones after it.
	 */
	static ScheduledExecutorService m_main_timer = Executors.newSingleThreadScheduledExecutor(new pThreadFactory("Main Timer ", true));
	private static pProperties m_props_version = new pProperties();
	private static Object m_preferred_langs_lock = new Object();

	private pHTTPMessageHandler m_data_server_http_handlers;
	private pHTTPMessageHandler m_data_server_http_handlers2;
	private pHTTPRequestHandler_FileResponse m_data_handler_file_resources;
	private pMediaLibrary m_data_library;

	private pTheaterView m_handler_theater_view_html = new pTheaterView("html");

	public pMediaLibraryHTTPViewer(File p_folder) {
		super("*");
		// Only the first viewer creates and starts the shared static server. Later viewers just
		// register. Errors are printed and swallowed, and the viewer is still added and
		// constructed.
		synchronized (m_data_main_viewers) {
			if (m_server == null) {
				try {
					createServer();
					createLibraryHandler();
					m_server.start();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				m_data_main_viewers.add(this);
				// Preferred languages are reset only when the first viewer is added.
				resetPreferredLangs();
			} else
				m_data_main_viewers.add(this);
		}
		this.readConfigHandler();

		open(p_folder);
		this.m_data_handler_root.setHeaderValue(HttpURLConnection.HTTP_OK, pHTTPMessage.LHEADER_NAME_VARY.toString(), pHTTPRequest_Handler.HEADER_VALUE_VARY);
	}

	@Override
	public void dispose() {
		// The server is static and shared, so only this viewer's own handlers are removed and the
		// server keeps running.
		if (this.m_server != null) {
			try {
				this.m_server.removeHandler(this.m_data_server_http_handlers);
				this.m_server.removeHandler(this.m_data_server_http_handlers2);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		// These are cleared even when removal failed, so a second dispose does not try again.
		this.m_data_server_http_handlers = this.m_data_server_http_handlers2 = null;

		if (this.m_data_handler_file_resources != null)
			this.m_data_handler_file_resources.dispose();
		this.m_data_handler_file_resources = null;

		if (this.m_handler_theater_view_html != null)
			this.m_handler_theater_view_html.dispose();
		this.m_handler_theater_view_html = null;

		super.dispose();
	}

	public pMediaLibrary getMediaLibrary() {
		return this.m_data_library;
	}

	private pTheaterView getTheaterHTMLView() {
		return this.m_handler_theater_view_html;
	}

}
