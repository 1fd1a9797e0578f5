/*
 * Serves a media library over one HTTP server that all viewer instances share. The first
 * constructor creates, configures and starts that server, and each instance joins a static list
 * under its lock and later removes its own two handler sets in dispose. A static initializer runs
 * once when the class loads. It derives a zero-padded version code and prebuilds JSON strings for
 * content ratings, media types and languages, kept as static constants. The constructor's order
 * matters: server setup under the lock, then config reading, opening the folder, and setting the
 * Vary header on the root handler.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.fwrk.safety.util.pContentRatingUtil;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessageHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.string.pJSONArrayBuilder;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pProperties;

/**
 * Classe général de gestion de la vue web.
 * Pour les classes {@link pMediaLibrary.pMediaDocument}, {@link pMediaLibrary.pMediaDocumentGroup}, {@link pMediaLibrary.pMediaDocumentGroupGroup}, {@link pMediaLibrary}, {@link pTranscoderManager}, un fournisseur d'objets <code>langs.preferred</code> est enregistré ; il renvoie le résultat de <code>getPreferredLangs()</code>.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject {
	/**
	 * Digits-only version code built in the static block, for example "010215" for "1.2.15".
	 */
	private static String VERSION;
	/**
	 * Dotted version text: the plugin version up to its first '(' and trimmed.
	 */
	private static String VERSION_TEXT;
	/**
	 * Liste des visionneuses de médias qui partagent le serveur HTTP.
	 */
	private static ArrayList<pMediaLibraryHTTPViewer>	m_data_main_viewers			= new ArrayList<pMediaLibraryHTTPViewer>(1);

	/**
	 * Shared across all viewers; created and started only by the constructor that finds it null
	 * while holding the m_data_main_viewers lock.
	 */
	private static pHTTPServerObject					m_server;
	/**
	 * This instance's own handler sets on the shared server; dispose removes both and nulls them.
	 */
	private pHTTPMessageHandler							m_data_server_http_handlers;
	private pHTTPMessageHandler							m_data_server_http_handlers2;
	private pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases	m_data_handler_file_resources;
	private pMediaLibrary												m_data_library;
	/**
	 * Created per instance and disposed in dispose.
	 */
	private pTheaterView												m_handler_theater_view_html			= new pTheaterView("html");
	/**
	 * Le JSON pour les classifications des médias.
	 */
	private static final pStringBuilder										JSON_CONTENT_RATINGS;
	/**
	 * Le JSON pour les types de médias.
	 */
	private static final pStringBuilder										JSON_MEDIA_TYPES;
	private static final pStringBuilder										JSON_LANGS;
	/**
	 * The three arrays each get one value per available language, in the order that list yields,
	 * without the root entry that JSON_LANGS includes.
	 */
	private static final pJSONArrayBuilder JSON_ARRAY_LANGS_LANG	= new pJSONArrayBuilder();
	private static final pJSONArrayBuilder JSON_ARRAY_LANGS_ISO	= new pJSONArrayBuilder();
	private static final pJSONArrayBuilder JSON_ARRAY_LANGS_NAT	= new pJSONArrayBuilder();
	/**
	 * Le JSON pour les types2 de médias.
	 */
	private static final pStringBuilder										JSON_MEDIA_TYPES2;

	static {
		String version = pMediaPlugin.getDefaultInstance().getVersion();
		if (pStaticTraceImpl.isInfoEnabled()) {
			pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Version ", version);
		}
		pBaseStringBuilder result = new pBaseStringBuilder();
		// The version string must contain '(': otherwise indexOf gives -1, substring throws, and
		// class initialization fails.
		int pos = version.indexOf("(");
		StringTokenizer tokenizer = new StringTokenizer(VERSION_TEXT = version.substring(0, pos).trim(), ".");
		while (tokenizer.hasMoreTokens()) {
			// Each dot-separated token must be an integer. Values below 10 get a leading '0', so
			// "1.2.15 (x)" gives VERSION "010215", while a value of 100 or more adds three digits.
			int number = Integer.parseInt(tokenizer.nextToken());
			if (number < 10) {
				result.append('0');
			}
			result.append(number);
		}
		VERSION = result.toString();

		pObjectProviders.getDefaultInstance("langs.preferred").addObjectProvider(pMediaLibrary.pMediaDocument.class, new pObjectProviders.pObjectProvider<pMediaLibrary.pMediaDocument>() {
			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaLibrary.pMediaDocument p_object) {
				return getPreferredLangs();
			}
		});
		pObjectProviders.getDefaultInstance("langs.preferred").addObjectProvider(pMediaLibrary.pMediaDocumentGroup.class, new pObjectProviders.pObjectProvider<pMediaLibrary.pMediaDocumentGroup>() {
			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaLibrary.pMediaDocumentGroup p_object) {
				return getPreferredLangs();
			}
		});
		pObjectProviders.getDefaultInstance("langs.preferred").addObjectProvider(pMediaLibrary.pMediaDocumentGroupGroup.class, new pObjectProviders.pObjectProvider<pMediaLibrary.pMediaDocumentGroupGroup>() {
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
		
		// Constitution du JSON
		
		int count = 0;
		JSON_CONTENT_RATINGS = new pStringBuilder("[");

		// For each country, tv ratings come before movie ratings.
		for (String countryISO : pContentRating.getCountryISOCodes()) {
			for (pContentRating contentRating : pContentRatingUtil.getContentRatings("tv", countryISO)) {
				if (count > 0) {
					JSON_CONTENT_RATINGS.append(',');
				}
				JSON_CONTENT_RATINGS.append(contentRating.toJSONString());
				count++;
			}
			for (pContentRating contentRating : pContentRatingUtil.getContentRatings("movie", countryISO)) {
				if (count > 0) {
					JSON_CONTENT_RATINGS.append(',');
				}
				JSON_CONTENT_RATINGS.append(contentRating.toJSONString());
				count++;
			}
		}

		JSON_CONTENT_RATINGS.append(']');
		
		// Constitution du JSON
		
		count = 0;
		JSON_MEDIA_TYPES = new pStringBuilder("[");

		// Each type is written between double quotes exactly as it is, joined by commas, for
		// example ["a","b"].
		for (String type : pMediaLibraryConstants.MEDIA_TYPES) {
			if (count > 0) {
				JSON_MEDIA_TYPES.append(',');
			}
			JSON_MEDIA_TYPES.append('"');
			JSON_MEDIA_TYPES.append(type);
			JSON_MEDIA_TYPES.append('"');
			count++;
		}
		JSON_MEDIA_TYPES.append(']');

		// Constitution du JSON2
		
		count = 0;
		JSON_MEDIA_TYPES2 = new pStringBuilder("[");
		
		for (String type : pMediaLibraryConstants.MEDIA_TYPES2) {
			if (count > 0) {
				JSON_MEDIA_TYPES2.append(',');
			}
			JSON_MEDIA_TYPES2.append('"');
			JSON_MEDIA_TYPES2.append(type);
			JSON_MEDIA_TYPES2.append('"');
			count++;
		}
		JSON_MEDIA_TYPES2.append(']');

		// Constitution du JSON langues
		
		count = 0;
		// Built from the languages list that includes the root entry, unlike the three array
		// builders below.
		JSON_LANGS = new pStringBuilder("[");
		for (pLocaleUtil.pLang lang : pLocaleUtil.getDefaultInstance().getAvailableLanguagesAndRoot()) {
			if (count > 0) {
				JSON_LANGS.append(',');
			}
			JSON_LANGS.append('"');
			JSON_LANGS.append(lang.getDisplayName());
			JSON_LANGS.append('"');
			count++;
		}
		JSON_LANGS.append(']');
		
		for (pLocaleUtil.pLang lang : pLocaleUtil.getDefaultInstance().getAvailableLanguages()) {
			JSON_ARRAY_LANGS_LANG.addValue(lang.getDisplayName());
		}
		for (pLocaleUtil.pLang lang : pLocaleUtil.getDefaultInstance().getAvailableLanguages()) {
			JSON_ARRAY_LANGS_ISO.addValue(lang.getISOName());
		}
		for (pLocaleUtil.pLang lang : pLocaleUtil.getDefaultInstance().getAvailableLanguages()) {
			JSON_ARRAY_LANGS_NAT.addValue(lang.getNativeName());
		}
	}

	private static final String[] STATIC_EXTS = new String[] { ".js", ".js.map", ".css", ".eot", ".svg", ".ttf", ".woff", ".woff2" };

	/*
	 * Le gestionnaire de requête HTTP qui redirige vers "/" les requêtes GET dont le chemin n'est pas "/".
	 */
	private static final pHTTPMessageHandler.pHTTPRequestHandler_Proxy_URI HTTP_HANDLER_SLASH = new pHTTPMessageHandler.pHTTPRequestHandler_Proxy_URI("GET", null, new pHTTPRequestHandler_TemporaryRedirect("/")) {
		@Override
		protected boolean accept(pHTTPMessage_Request p_request) {
			String path = p_request.getPath();
			// Only paths that start with '/' and have more characters are accepted: "/x" is
			// redirected to "/", while "/" itself is left to other handlers.
			if ((path.charAt(0) == '/') && (path.length() > 1)) {
				return true;
			}
			return false;
		}
	};

	private static pProperties m_props_version = new pProperties();
	private static Object m_preferred_langs_lock = new Object();

	public pMediaLibraryHTTPViewer(File p_folder) {
		// The synchronized block makes the null check and the server creation atomic, so
		// concurrent constructors create the server only once.
		super("*");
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
				// resetPreferredLangs runs only for the viewer that set up the server; later
				// viewers skip it.
				resetPreferredLangs();
			} else {
				m_data_main_viewers.add(this);
			}
		}

		// These calls run outside the lock, after the server exists, so each instance configures
		// and opens its own folder independently.
		readConfigHandler();
		open(p_folder);
		// Lists the request headers the 200 responses depend on, so HTTP caches keep separate
		// copies per cookie, encoding, language and user agent.
		m_data_handler_root.setHeaderValue(200, pHTTPMessage.LHEADER_NAME_VARY, "Cookie,Accept-Encoding,Accept-Language,User-Agent");

	}
	@Override
	public void dispose() {
		// Only this instance's handlers are removed. The shared server is neither stopped nor
		// cleared here, so the remaining or later viewers keep using it.
		if (m_server != null) {
			try {
				m_server.removeHandler(m_data_server_http_handlers);
				m_server.removeHandler(m_data_server_http_handlers2);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		// Uses the same lock as the constructor so list updates do not interleave with server
		// creation.
		synchronized (m_data_main_viewers) {
			m_data_main_viewers.remove(this);
		}
		m_data_server_http_handlers = null;
		m_data_server_http_handlers2 = null;

		if (m_data_handler_file_resources != null) {
			m_data_handler_file_resources.dispose();
		}
		m_data_handler_file_resources = null;

		if (m_handler_theater_view_html != null) {
			m_handler_theater_view_html.dispose();
		}
		m_handler_theater_view_html = null;
		super.dispose();
	}
	public pMediaLibrary getMediaLibrary() {
		return m_data_library;
	}
	private pTheaterView getTheaterHTMLView() {
		return m_handler_theater_view_html;
	}
}
