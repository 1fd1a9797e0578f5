/*
 * Serves a media library to web clients over HTTP and, when configured, to DLNA devices.
 * lastModifiedKey folds the library, the object, the user and the user's filters, plus any
 * cross-linked group, into one timestamp. UpdateRunnable watches two temp folders for a shutdown
 * marker file, pDLNA runs a DLNA server only when enabled, and a file handler falls back from
 * minified to plain CSS and JS files. pHTTPRequest_Handler is the base for request handlers: it
 * holds the library, viewer and theater view, shared template variable maps, canned JSON responses
 * and a per-session page cache. The cache is created lazily under the session's write lock, and
 * needs the static viewer list and server to be set first.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import tv.selridor.fwrk.media.dlna.pServer;
import tv.selridor.fwrk.media.library.data.pBooks_Author;
import tv.selridor.fwrk.media.library.data.pMovies_Actor;
import tv.selridor.fwrk.media.library.data.pPictures_Author;
import tv.selridor.fwrk.media.library.data.pPictures_Model;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist_ContinueWatching;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist_RecentlyPlayed;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist_TopRated;
import tv.selridor.fwrk.media.library.util.pMediaLibraryUtil;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.fwrk.safety.util.pContentRatingUtil;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPResponseHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDefaultHasLastModified;
import tv.selridor.ptools.util.pDefaultManagerView;
import tv.selridor.ptools.util.pDefaultServer;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
	{

	// Properties
	public static final pConfigBooleanProperty PROP_DLNA_ENABLED = pConfigBooleanProperty.inSystem(new pConfigBooleanProperty("server.(${ID}).dlna.enabled", false, true, true, true, false, true)); //$NON-NLS-1$
	/**
	 * The default is an empty string, so startImpl falls back to the detected Wi-Fi host address
	 * unless a hostname is configured.
	 */
	public static final pConfigProperty PROP_DLNA_HOSTNAME = pConfigProperty.inSystem(new pConfigProperty("server.(${ID}).dlna.hostname", "", true, true, true, false, true)); //$NON-NLS-1$

	/**
	 * The default is the JVM's user.name followed by "'s Media Server"; startImpl passes this
	 * value to createDevice as the DLNA device name.
	 */
	public static final pConfigProperty PROP_SERVER_NAME = new pConfigProperty("server.(${ID}).name",  //$NON-NLS-1$
																							 System.getProperty("user.name").concat("'s Media Server"),  //$NON-NLS-1$ //$NON-NLS-2$
																							 true, false, true, false);

	/**
	 * Read in getCache and applied with setMaxSizeBytes, so the value is a byte count; 20971520 is
	 * 20 MiB and 1048576 is 1 MiB.
	 */
	private static final pConfigLongProperty PROP_USER_SESSION_CACHE_MAXSIZE = new pConfigLongProperty("object.(${ID}).value.session.cache.maxsize", 20971520L, 1048576L, Integer.MAX_VALUE, true, true, true, false, false); //$NON-NLS-1$

	// Fields
	private static ArrayList<pMediaLibraryHTTPViewer> m_data_main_viewers = new ArrayList<pMediaLibraryHTTPViewer>(1);

	/**
	 * getCache registers every new session cache in this server's manager view, so it must be set
	 * before the first cache is created.
	 */
	private static pHTTPServerObject m_server;
	/**
	 * getCache(request) looks up the caller's session through this handler; a request with no
	 * session gets a null cache.
	 */
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
	private pMediaLibrary m_data_library = null;
	private pTheaterView m_handler_theater_view_html = new pTheaterView("html");

	/**
	 * Returns the newest of several timestamps, so a change to any part makes the key newer. For
	 * example, library 1000, object 1500 and filters 1200 give 1500.
	 */
	public static long lastModifiedKey(final pMediaLibrary p_library, final pHTTPMessage_Request p_request, final pHTTPUserSession p_session, final Object p_object)
		{
		// The library's own time is the starting point; every later step only raises it through
		// maxLastModified.
		long i_r = p_library.lastModified();

		if (p_object instanceof pHasLastModified)
			i_r = pDefaultHasLastModified.maxLastModified(i_r, (pHasLastModified)p_object);

		// The user record and this user's deny and allow filters are included, so the same object
		// gets a newer key after the user's access rules change.
		i_r = pDefaultHasLastModified.maxLastModified(i_r, p_session.getRegisteredUser());
		i_r = pDefaultHasLastModified.maxLastModified(i_r, p_library.getFilterDeny(p_session.getUsername()));
		i_r = pDefaultHasLastModified.maxLastModified(i_r, p_library.getFilterAllow(p_session.getUsername()));

		// Some groups are paired with a group in another section. The partner's time is folded in
		// only when the library lists that section.
		if (p_object instanceof pMediaLibrary.pMediaDocumentGroup)
			{
			if (p_object instanceof pPictures_Model &&
				 pMediaLibraryUtil.listMoviesActorsEnabled(p_library))
				{
				// The movies.actors group-group is found by the model group's "metadata.model"
				// value, with null as the second argument to valueOf.
				final Object	i_artist_name = ((pMediaLibrary.pMediaDocumentGroup)p_object).getValue("metadata.model"); //$NON-NLS-1$
				final pMediaLibrary.pMediaDocumentGroupGroup i_groupgroup = p_library.getMediaDocumentGroupGroup("movies.actors", pString.valueOf(i_artist_name, null)); //$NON-NLS-1$

				// A missing partner is skipped, leaving the key at its current value.
				if (i_groupgroup != null)
					i_r = pDefaultHasLastModified.maxLastModified(i_r, i_groupgroup);
				}

			if (p_object instanceof pBooks_Author &&
				 pMediaLibraryUtil.listPicturesAuthorsEnabled(p_library))
				{
				// Book authors and picture authors are matched on the same group key.
				final pMediaLibrary.pMediaDocumentGroup i_sgroup = p_library.getMediaDocumentGroup("pictures.authors", ((pBooks_Author)p_object).getGroupKey()); //$NON-NLS-1$

				if (i_sgroup != null)
					i_r = pDefaultHasLastModified.maxLastModified(i_r, i_sgroup);
				}

			if (p_object instanceof pPictures_Author &&
				 pMediaLibraryUtil.listBooksAuthorsEnabled(p_library))
				{
				// The reverse pairing: a picture author looks up the book author group with the
				// same key.
				final pMediaLibrary.pMediaDocumentGroup i_sgroup = p_library.getMediaDocumentGroup("books.authors", ((pPictures_Author)p_object).getGroupKey()); //$NON-NLS-1$

				if (i_sgroup != null)
					i_r = pDefaultHasLastModified.maxLastModified(i_r, i_sgroup);
				}
			}

		else if (p_object instanceof pMediaLibrary.pMediaDocumentGroupGroup)
			{
			// A movie actor is paired with the pictures.models group whose key is the actor's
			// name.
			if (p_object instanceof pMovies_Actor &&
				 pMediaLibraryUtil.listPicturesModelsEnabled(p_library))
				{
				final pMediaLibrary.pMediaDocumentGroup i_group = p_library.getMediaDocumentGroup("pictures.models", ((pMovies_Actor)p_object).getName()); //$NON-NLS-1$

				if (i_group != null)
					i_r = pDefaultHasLastModified.maxLastModified(i_r, i_group);
				}
			}

		return i_r;
		}

	/**
	 * Returns true only for continue-watching, recently-played and top-rated playlists. Any other
	 * group gives false, and so does null, because instanceof fails on null.
	 */
	public static boolean showContainers(final pMediaLibrary.pMediaDocumentGroup p_group)
		{
		if (!(p_group instanceof pPlaylists_Playlist_ContinueWatching) &&
			 !(p_group instanceof pPlaylists_Playlist_RecentlyPlayed) &&
			 !(p_group instanceof pPlaylists_Playlist_TopRated))
			{
			return false;
			}

		return true;
		}

	private final static class UpdateRunnable
		implements Runnable
		{

		// Fields
		private final File[]	m_folders;

		// Constructor
		public UpdateRunnable()
			{
			super();

			// If an environment variable is unset, the File(String, String) constructor gets a
			// null parent and treats the child as a relative path.
			m_folders = new File[] {new File(System.getenv("TMP"), pStringUtil.concat("Temp/pFramework/", System.getenv("USERNAME"), "/shutdown/", pMediaLibraryHTTPViewer.class.getName())), //$NON-NLS-1$ //$NON-NLS-2$
											new File(System.getenv("windir"), "Temp/pFramework/shutdown/".concat(pMediaLibraryHTTPViewer.class.getName()))}; //$NON-NLS-1$ //$NON-NLS-2$
			}

		// Implementation
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run()
			{
			try
				{
				String[]	i_files = null;

				// Both folders are scanned in order, and the first marker that qualifies ends the
				// run.
				for (final File i_folder : m_folders)
					{
					// list() returns null when the folder can't be read; that folder is then
					// skipped.
					if (i_folder.exists() &&
						 (i_files = i_folder.list()) != null)
						for (String i_name : i_files)
							if (i_name.equalsIgnoreCase("shutdown")) //$NON-NLS-1$
								{
								final File	i_file = new File(i_folder, i_name);

								// The marker must be a readable regular file last modified more
								// than 500 ms ago. A file touched more recently is left for a
								// later run.
								if (i_file.isFile() && i_file.canRead() &&
									 i_file.lastModified() + 500L < System.currentTimeMillis())
									{
									// The marker is deleted before shutdown is called, so the same
									// file does not trigger again on a later run.
									pFileUtil.delete(i_file, false, false);

									if (pStaticTraceImpl.isInfoEnabled())
										pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Auto opening: ", i_file.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$

									shutdown("file");
									// Returning here means each run acts on at most one marker.
									return;
									}
								}
					}

				}
			catch (final Throwable i_error)
				{
				// Every Throwable is caught and printed, so run never lets an exception out.
				i_error.printStackTrace();
				}
			}

		}

	private static class pDLNA extends pDefaultServer
		{

		// Fields
		private pServer	m_data_server_dlna;

		// Constructor
		public pDLNA()
			{
			super("DLNA Server"); //$NON-NLS-1$
			}

		// Utilities
		@Override
		public void start()
			{
			final pConfigHandler	i_config = new pConfigHandler(pMediaLibraryHTTPViewer.class);
			// A fresh config handler is built on each call, so a changed flag is picked up on the
			// next start.
			final boolean			i_enabled = i_config.getBoolean(PROP_DLNA_ENABLED);

			if (pStaticTraceImpl.isDebugEnabled())
				pStaticTraceImpl.debug("MediaLibraryHTTPViewer", getName(), ": ", (i_enabled?"enabled":"disabled")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			// When disabled, start returns without calling super.start(), so this object never
			// starts its DLNA server.
			if (!i_enabled)
				return;

			super.start();
			}

		// Overrideables
		protected void startImpl()
			throws Exception
			{
			final pConfigHandler	i_config = new pConfigHandler(pMediaLibraryHTTPViewer.class);

			// A server that already exists is kept, so a second start while running creates
			// nothing new.
			if (m_data_server_dlna == null)
				{
				String	i_hostname = i_config.getString(PROP_DLNA_HOSTNAME);

				if (!pString.isValid(i_hostname))
					i_hostname = pMediaLibraryHTTPViewer.getWifiHostAddress();

				// The address property is set before pServer is built and started. If no hostname
				// is found, the property is left as it was.
				if (pString.isValid(i_hostname))
					System.setProperty("org.fourthline.cling.network.useAddresses", i_hostname); //$NON-NLS-1$

				if (pStaticTraceImpl.isInfoEnabled())
					pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Using hostname for DLNA: ", i_hostname); //$NON-NLS-1$ //$NON-NLS-2$

				m_data_server_dlna = new pServer();

				m_data_server_dlna.start();
				// The device is created only after the server has started, under the configured
				// server name.
				m_data_server_dlna.createDevice(i_config.getString(PROP_SERVER_NAME));
				}

			}

		protected void stopImpl()
			{
			if (m_data_server_dlna != null)
				m_data_server_dlna.stop();

			// Clearing the reference lets the next startImpl build a new server instead of reusing
			// the stopped one.
			m_data_server_dlna = null;
			}

		}

	private static class pHTTPRequestHandler_FileResponse_Resource_Files
		extends pHTTPRequestHandler_FileResponse
		{

		// Constructors
		public pHTTPRequestHandler_FileResponse_Resource_Files(final File p_file, final String p_uri_prefix)
			{
			super(p_file, p_uri_prefix);
			}

		// Overrideables
		/* (non-Javadoc)
		 * @see tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse#resolveMissingFile(tv.selridor.ptools.net.http.server.pHTTPMessage_Request, java.io.File)
		 */
		protected File resolveMissingFile(final pHTTPMessage_Request p_request, final File i_file)
			{
			if (pFilenameUtil.nameEndsWithIgnoreCase(i_file, ".min.css")) //$NON-NLS-1$
				{
				final String	i_name = i_file.getName();

				return new File(i_file.getParent(), new StringBuilder().append(i_name.substring(0, i_name.length() - ".min.css".length())).append(".css").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}

			if (pFilenameUtil.nameEndsWithIgnoreCase(i_file, ".min.js")) //$NON-NLS-1$
				{
				final String	i_name = i_file.getName();

				return new File(i_file.getParent(), new StringBuilder().append(i_name.substring(0, i_name.length() - ".min.js".length())).append(".js").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}

			return i_file;
			}

		}

	abstract static class pHTTPRequest_Handler
		extends pAbstractHTTPRequestHandler
		implements pObject.pCanDispose
		{

		// Constants
		public static final String						PARAM_NAME_PAGE_MIN = "page_min"; //$NON-NLS-1$
		public static final String						PARAM_NAME_PAGE_MAX = "page_max"; //$NON-NLS-1$
		public static final String						PARAM_NAME_PAGE_SIZE = "page_size"; //$NON-NLS-1$

		/**
		 * Sent as the Vary header on 200 responses, so HTTP caches keep separate copies per
		 * cookie, encoding, language and user agent.
		 */
		public static final String						HEADER_VALUE_VARY = "Cookie,Accept-Encoding,Accept-Language,User-Agent"; //$NON-NLS-1$

		// Fields
		private pMediaLibrary							m_data_library = null;
		private pTheaterView							m_handler_theater_view_html = null;
		protected pMediaLibraryHTTPViewer		m_data_view = null;

		// Globals
		private static String[]								ACTION_LIDS = new String[] {"books.medias", "movies.movies", "music.albums", "pictures.medias", "tvshows.seasons", "homevideos.medias", "books.tags", "movies.tags", "homevideos.tags", "pictures.tags"};  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$

		/**
		 * Static template variable maps shared by every handler, filled once in the static block
		 * below.
		 */
		private static final HashMap<CharSequence, Object>			m_variables_iphone = new HashMap<CharSequence, Object>();
		private static final HashMap<CharSequence, Object>			m_variables_ipad = new HashMap<CharSequence, Object>();
		private static final HashMap<CharSequence, Object>			m_variables_cratings = new HashMap<CharSequence, Object>();

		// Responses
		private static final pHTTPMessage_Response					RESPONSE_JSON_200 = returnJSON(pHTTPMessage_Response.RESPONSE_200.getCode(), pHTTPMessage_Response.RESPONSE_200.getStatus());
		public static final pHTTPMessage_Response						RESPONSE_JSON_404 = returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), pHTTPMessage_Response.RESPONSE_404.getStatus());
		private static final pHTTPMessage_Response					RESPONSE_JSON_500 = returnJSON(pHTTPMessage_Response.RESPONSE_500.getCode(), pHTTPMessage_Response.RESPONSE_500.getStatus());
		private static final pHTTPMessage_Response					RESPONSE_JSON_CONFLICT = returnJSON(pHTTPMessage_Response.RESPONSE_CONFLICT.getCode(), pHTTPMessage_Response.RESPONSE_CONFLICT.getStatus());
		private static final pHTTPMessage_Response					RESPONSE_JSON_INVALID_NAME_PARAM = returnJSON(422, "Error: Missing or invalid name parameter"); //$NON-NLS-1$
		private static final pHTTPMessage_Response					RESPONSE_JSON_INVALID_STATUSID_PARAM = returnJSON(422, "Error: Missing or invalid statusid parameter"); //$NON-NLS-1$

		// Headers
		private final pHTTPResponseHandler							m_handler_errors = new pHTTPResponseHandler()
		{

		// Overrides
		/* (non-Javadoc)
		 * @see tv.selridor.ptools.net.http.server.pHTTPResponseHandler#getResponse(tv.selridor.ptools.net.http.server.pHTTPMessage_Request)
		 */
		@Override
		public pHTTPMessage_Response getResponse(final pHTTPMessage_Request p_request)
			{
			return null;
			}

		};

		protected final pHTTPResponseHandler						m_handler_headers = new pHTTPResponseHandler()
		{

		// Overrides
		/* (non-Javadoc)
		 * @see tv.selridor.ptools.net.http.server.pHTTPResponseHandler#getResponse(tv.selridor.ptools.net.http.server.pHTTPMessage_Request)
		 */
		@Override
		public pHTTPMessage_Response getResponse(final pHTTPMessage_Request p_request)
			{
			return null;
			}

		};

		protected final pHTTPResponseHandler						m_handler_headers_html = new pHTTPResponseHandler()
		{

		// Overrides
		/* (non-Javadoc)
		 * @see tv.selridor.ptools.net.http.server.pHTTPResponseHandler#getResponse(tv.selridor.ptools.net.http.server.pHTTPMessage_Request)
		 */
		@Override
		public pHTTPMessage_Response getResponse(final pHTTPMessage_Request p_request)
			{
			return null;
			}

		};

		/**
		 * Session value key for the page cache; the class name is appended to keep it apart from
		 * other session values.
		 */
		private static final String	SESSION_NAME_CACHE = "session.cache.".concat(pMediaLibraryHTTPViewer.class.getName());
		public static final String		URL_ARTWORK_PREFIX1 = "//artwork/"; //$NON-NLS-1$
		public static final String		URL_ARTWORK_PREFIX2 = "/artwork/"; //$NON-NLS-1$

		// Static constructors
		static
			{
			// Device maps set both a "device" name and a device-specific flag holding the string
			// "true".
			pHTTPRequest_Handler.m_variables_iphone.put("device", "iphone");
			pHTTPRequest_Handler.m_variables_iphone.put("device-iphone", Boolean.TRUE.toString());

			pHTTPRequest_Handler.m_variables_ipad.put("device", "ipad");
			pHTTPRequest_Handler.m_variables_ipad.put("device-ipad", Boolean.TRUE.toString());

			pHTTPRequest_Handler.m_variables_cratings.put("cratings.countries", pContentRating.getCountryISOCodes());
			pHTTPRequest_Handler.m_variables_cratings.put("cratings.countries.json", pString.toJSONArray(pContentRating.getCountryISOCodes()));
			pHTTPRequest_Handler.m_variables_cratings.put("cratings.countries.names", pContentRating.getCountryNames());
			pHTTPRequest_Handler.m_variables_cratings.put("cratings.countries.names.json", pString.toJSONArray(pContentRating.getCountryNames()));

			// For each country ISO code c, keys "cratings.<c>-tv" and "cratings.<c>-movie" hold
			// the ratings for that country and medium.
			for (String i_country : pContentRating.getCountryISOCodes())
				{
				pHTTPRequest_Handler.m_variables_cratings.put(pStringUtil.concat("cratings.", i_country, "-tv"), pContentRatingUtil.getContentRatings("tv", i_country));
				pHTTPRequest_Handler.m_variables_cratings.put(pStringUtil.concat("cratings.", i_country, "-movie"), pContentRatingUtil.getContentRatings("movie", i_country));
				}

			// The same keys are also built from country names. If a name equals a code, the later
			// put replaces the earlier value.
			for (String i_country : pContentRating.getCountryNames())
				{
				pHTTPRequest_Handler.m_variables_cratings.put(pStringUtil.concat("cratings.", i_country, "-tv"), pContentRatingUtil.getContentRatings("tv", i_country));
				pHTTPRequest_Handler.m_variables_cratings.put(pStringUtil.concat("cratings.", i_country, "-movie"), pContentRatingUtil.getContentRatings("movie", i_country));
				}

			}

		// Constructors
		public pHTTPRequest_Handler(final pMediaLibraryHTTPViewer p_view, final pMediaLibrary p_library)
			{
			m_data_view = p_view;
			m_data_library = p_library;
			// A null view is allowed and leaves the theater view null.
			m_handler_theater_view_html = p_view != null ? p_view.getTheaterHTMLView() : null;

			// Only 200 responses get the Vary header set here.
			setHeaderValue(200, pHTTPMessage.LHEADER_NAME_VARY, HEADER_VALUE_VARY);
			addHandler(m_handler_errors);
			addHandler(m_handler_headers);
			}

		// Implementation
		/* (non-Javadoc)
		 * @see tv.selridor.ptools.util.pObject.pCanDispose#dispose()
		 */
		@Override
		public void dispose()
			{
			// Clears the references, so the getters return null after disposal.
			m_data_view = null;
			m_data_library = null;
			m_handler_theater_view_html = null;
			}

		public pMediaLibrary getMediaLibrary()
			{
			return m_data_library;
			}

		public pMediaLibraryHTTPViewer getViewer()
			{
			return m_data_view;
			}

		public pTheaterView getTheaterHTMLView()
			{
			return m_handler_theater_view_html;
			}

		//---------------------------------------------------------------------

		public static pObjectCache getCache(final pHTTPMessage_Request p_request)
			{
			// Resolves the request's session before using the session overload; it returns null
			// when there is no session.
			final pHTTPUserSession	i_session = m_data_server_handler_session.getUserSession(p_request, null);

			if (i_session == null)
				return null;

			return getCache(i_session);
			}

		/**
		 * @return	The session's page cache; it is created and registered on first use.
		 */
		public static pObjectCache getCache(final pHTTPUserSession i_session)
			{
			pObjectCache	i_cache = (pObjectCache)i_session.getValue(SESSION_NAME_CACHE);

			if (i_cache != null)
				return i_cache;

			final ReentrantReadWriteLock	i_lock = i_session.getUserLock();

			try
				{
				i_lock.writeLock().lock();

				// Again check if the cache is already present now
				i_cache = (pObjectCache)i_session.getValue(SESSION_NAME_CACHE);

				if (i_cache != null)
					return i_cache;

				i_session.putValue(SESSION_NAME_CACHE, i_cache = new pObjectCache(i_session.getID(), "Page Cache for Session ".concat(i_session.getID()))
																{
																// Overrides
																/* (non-Javadoc)
																 * @see tv.selridor.ptools.util.pObjectCache#removeObsoleteObjects()
																 */
																public boolean removeObsoleteObjects()
																	{
																	return true;
																	}
																});
				// Reads the size limit from the first registered viewer's config, so at least one
				// viewer must be in the list; get(0) on an empty list throws.
				i_cache.setMaxSizeBytes(m_data_main_viewers.get(0).getConfigHandler().getLong(PROP_USER_SESSION_CACHE_MAXSIZE));

				// Register the cache in the server's manager view
				pDefaultManagerView.addRuntimeList(m_server.getManagerView(), "user.session.page.cache.".concat(i_cache.getID()), i_cache);

				return i_cache;
				}
			finally
				{
				// The unlock is in finally, so the write lock is released on both early returns
				// and on any exception after it was taken.
				i_lock.writeLock().unlock();
				}

			}

		}

	}
