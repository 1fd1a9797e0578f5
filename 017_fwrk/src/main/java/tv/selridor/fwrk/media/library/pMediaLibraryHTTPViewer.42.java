/*
 * Serves media library groups over HTTP and advertises the server on the local network through
 * JmDNS. A request for a group of groups is resolved by name, by a per-user allow or deny filter
 * list, or by ID. Requests resolved by name are redirected to the ID-based URL, while ID lookups
 * go on to a registered action, a play view, an HTML page or a JSON list. Generated HTML is kept
 * in a per-request object cache whose entries depend on last-modified values, so content changes
 * produce fresh output. The JmDNS server reads its settings from the shared DEFAULT_CONFIG, keeps
 * one static JmDNS instance, and registers four service types using the two static port fields.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.media.library.data.pHomeVideos_Movie;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.data.pMusic_Album;
import tv.selridor.fwrk.media.library.data.pMusic_Artist;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.library.util.pFilter_Allow;
import tv.selridor.fwrk.media.library.util.pFilter_Deny;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_ByteResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.net.util.pHTTPCachedObject;
import tv.selridor.ptools.net.util.pInetAddressUtil;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDefaultHasLastModified;
import tv.selridor.ptools.util.pDefaultServer;
import tv.selridor.ptools.util.pFastListUnion;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pUUIDUtil;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * Holds the Bonjour configuration properties, the advertised ports and the default configuration
 * that the nested handlers and the JmDNS server share.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject
	{
	// Bonjour
	public static final pConfigBooleanProperty PROP_JMDNS_ENABLED = pConfigBooleanProperty.inSystem(
		new pConfigBooleanProperty("server.(${ID}).jmdns.enabled", true, true, true, true, false, true));
	/**
	 * Defaults to the JVM user.name followed by "'s Media Server"; startService uses this value as
	 * the instance name for every registered service type.
	 */
	public static final pConfigProperty PROP_SERVER_NAME = new pConfigProperty("server.(${ID}).name",
		System.getProperty("user.name").concat("'s Media Server"), true, false, true, false);

	/**
	 * Port advertised for the _http and _selridor-media-server service types.
	 */
	private static int m_data_port_nossl;
	/**
	 * Port advertised for the _https and _selridor-media-server-ssl service types.
	 */
	private static int m_data_port_ssl;

	/**
	 * Shared by every pJmDNS instance, which reads the enabled flag and the server name from it at
	 * start.
	 */
	private static pConfigHandler DEFAULT_CONFIG;

	static
		{
		// Created once when the class loads, bound to this class, so the configuration exists
		// before any server is started.
		DEFAULT_CONFIG = new pConfigHandler(pMediaLibraryHTTPViewer.class);
		}

	private static class pHTTPRequest_Handler_View_MediaDocumentGroup extends pHTTPRequest_Handler_View
	{
		/**
		 * Builds a playlist from the group, then picks which entries to play and hands the result
		 * to the action registered under i_query_param. A group with no first document yields a
		 * null response.
		 */
		private pHTTPMessage_Response handlePlay(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group, String i_query_param)
			throws Throwable
		{
			// Find the episode requested (if any)
			String i_episode = p_request.getQueryParameter("ep");

			// Transform into a playlist
			pPlaylist i_list = null;
			// Options passed to toPlaylist: an optional episode, a preference for web format, and
			// whether the client is iOS or on localhost.
			HashMap<String, Object> i_options = new HashMap<>();
			if (pString.isValid(i_episode))
				{ i_options.put(pMediaLibrary.pMediaDocumentGroup.PLAYLIST_OPTION_PARAM_EPISODE.getName(), i_episode); }
			i_options.put(pMediaLibrary.pMediaDocumentGroup.PLAYLIST_OPTION_WEB.getName(), true); // Preferred web format
			i_options.put(pMediaLibrary.pMediaDocumentGroup.PLAYLIST_OPTION_IOS.getName(), pDefaultHTTPMessage_Request.userAgentIsIOS(p_request));
			i_options.put(pMediaLibrary.pMediaDocumentGroup.PLAYLIST_OPTION_LOCAL.getName(), p_request.isRemoteHostLocalhost());
			i_list = i_group.toPlaylist(i_options);
			// Find the document to play.
			pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument) i_list.getFirstDocument();
			// A group that produces an empty playlist has nothing to play, so no response is
			// built.
			if (i_doc == null) { return null; }

			// If it is not a multitrack container, return the play view
			boolean i_all = false;
			// Whether every track is played is decided in this order. The configuration flag wins,
			// then items=all. For movie groups, a non-null part playlist is handled at once, which
			// skips item selection and first-only.
			if (getMediaLibrary().getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_PLAY_MOVIE_ALL_TRACKS_ENABLED))
				{ i_all = true; }
			else if (p_request.queryParameterEquals("items", null, "all"))
				{ i_all = true; }
			else if ((i_group instanceof pMovies_Movie) || (i_group instanceof pHomeVideos_Movie))
				{
				// The part playlist is built with the same options as the main playlist.
				pPlaylist i_list2 = i_group.toPartPlaylist(i_options);
				if (i_list2 != null)
					{ return m_actions.get(i_query_param).handle(p_request, i_group, i_doc, i_list2); }
				}

			// Assume track by track play
			// Multi selection
			String i_items = p_request.getQueryParameter("items");
			if (pString.isValid(i_items))
				{
				// Starts empty; only the indexes selected through items are added to it.
				pPlaylistFileListDocument i_list2 = new pPlaylistFileListDocument((Object[]) null);
				// items is a comma-separated list of indexes into the main playlist. For example,
				// with a list of 3 entries, "2, 0, 9" adds entries 2 and 0 and skips 9 because it
				// is out of range.
				for (CharSequence i_token : new pStringTrimTokenizer.pStringTrimToken(i_items, ','))
					{
					int i_index = pIntegerUtil.parseInt(i_token, 0, i_token.length(), 10, -1);
					if ((i_index >= 0) && (i_index < i_list.size()))
						{ i_list2.addFile((pFileDocument) i_list.elementAt(i_index)); }
					}
				// The selection replaces the main playlist only if at least one index was valid,
				// and then all selected entries are played. Otherwise the main playlist is kept
				// and i_all is left as it was.
				if (i_list2.size() > 0) { i_list = i_list2; i_all = true; }
				}

			// Unless all items are to be played, play the first one only.
			if (!i_all)
				{ i_list.setFirstOnly(true); }
			// When i_all is false, the playlist was just marked first-only, so only its first
			// entry is played.
			return m_actions.get(i_query_param).handle(p_request, i_group, i_doc, i_list);
		}

		/**
		 * Returns the group's own entries, plus its child groups when the library has a root group
		 * for its list ID. When the union rejects the group, the shared empty list is returned.
		 */
		public static List<Object> getContentAndChildren(pMediaLibrary.pMediaDocumentGroup p_group)
		{
			// Default result when i_list.accept rejects the group.
			List<Object> i_objs = pObject.OBJECT_EMPTY_LIST;
			pFastListUnion i_list = new pFastListUnion();
			if (i_list.accept(p_group))
				{
				// Our children ?
				pMediaLibrary.pMediaDocumentGroup i_group_root = p_group.getMediaLibrary().getRootGroup(p_group.getListID());
				// No root group for this list ID means the group is a leaf and has no children to
				// merge.
				if (i_group_root == null)
					{
					// Leaf
					i_list.addList(p_group);
					// An already sorted group passes a null comparator, so the union is not sorted
					// a second time.
					if (p_group.isObjectListSorted())
						{ i_objs = i_list.getObjectArrayList(null); }
					else
						{ i_objs = i_list.getObjectArrayList(p_group.getListComparator()); }
					}
				else
					{
					// Parent
					i_list.addList(p_group);
					// A parent's own entries and its children are merged, and the result is always
					// sorted with the group's comparator.
					i_list.addList(p_group.getChildren());
					i_objs = i_list.getObjectArrayList(p_group.getListComparator());
					}
				}
			return i_objs;
		}
	}

	/**
	 * Handles URLs for a group of groups, such as a music artist. The last path element is either
	 * an ID or a "name:" form.
	 */
	private static class pHTTPRequest_Handler_View_MediaDocumentGroupGroup extends pHTTPRequest_Handler_View
	{
		public pHTTPRequest_Handler_View_MediaDocumentGroupGroup(pMediaLibraryHTTPViewer p_view, String p_url_prefix,
			pMediaLibrary p_library, String p_id, pHTTPRequest_Handler_Play p_play)
			{ super(p_view, p_url_prefix, p_library, p_id, p_play); }

		/**
		 * A "name:" id is resolved to a group and answered with a redirect to the ID URL. Any
		 * other id is looked up by ID and handled directly. A null response means nothing matched.
		 */
		@Override
		protected pHTTPMessage_Response handleDocument(pHTTPMessage_Request p_request, pHTTPUserSession i_session, String i_id)
			throws Throwable
		{
		    // Invalid or incomplete name.
		    switch (i_id)
		    {
			// "name:" with nothing after the prefix gives no name to look up.
			case "name:":	return null;
		    }
		    // Special variable.
			if (pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false))
				{ return pHTTPRequest_Handler.handleTaskStatus(p_request, getMediaLibrary()); }

			// Stays null until one of the lookups below finds a group.
			pMediaLibrary.pMediaDocumentGroupGroup i_groupgroup = null;

			// Request by name ?
			if (i_id.startsWith("name:"))
				{
				String i_name = null;
				switch (i_id)
				{
					// "name:x" reads the name from the name query parameter instead of from the
					// path.
					case "name:x":
						// The name is given as a query parameter.
						i_name = p_request.getQueryParameter("name");
						break;
	
					default:
						// For example, "name:Jazz" gives the name "Jazz".
						i_name = i_id.substring("name:".length());
				}
				// A regular library lookup by name is tried before the user filters.
				i_groupgroup = getMediaLibrary().getMediaDocumentGroupGroup(m_id, i_name);
		
				// Try username filters.
				if (i_groupgroup == null)
					{
					// Try allow filters.
					String i_username = p_request.getQueryParameter("user");
					if (pString.isValid(i_username))
						{
						// The user's allow filter matches only when the requested name equals its
						// group key's name.
						pFilter_Allow i_filter = getMediaLibrary().getFilterAllow(i_username);
						if ((i_name != null) && i_name.equals(i_filter.getGroupKey().getName()))
							{
							// createGroupList is called before getGroupList so the filter's list
							// is built before it is read.
							i_filter.createGroupList();
							i_groupgroup = i_filter.getGroupList();
							}
						}
					}
				if (i_groupgroup == null)
					{
					// Try deny filters.
					String i_username = p_request.getQueryParameter("user");
					if (pString.isValid(i_username))
						{
						// The deny filter is tried only when the allow filter gave no match, and
						// it follows the same name and build rules.
						pFilter_Deny i_filter = getMediaLibrary().getFilterDeny(i_username);
						if ((i_name != null) && i_name.equals(i_filter.getGroupKey().getName()))
							{
							i_filter.createGroupList();
							i_groupgroup = i_filter.getGroupList();
							}
						}
					}
				// Whether it is a filter or not, redirect to the group by ID.
				if (i_groupgroup != null)
					{
					// The redirect points to the prefix plus the group ID and a trailing slash, so
					// by-name requests end up on the ID form, which goes through the else branch
					// below.
					return new pHTTPRequestHandler_TemporaryRedirect(pStringUtil.concat(m_prefix_withid,
						i_groupgroup.getID(), "/")).handle(p_request);
					}
				}
			// Request by ID
			else
				{
				// Lookup by ID within the list identified by m_id.
				i_groupgroup = getMediaLibrary().getMediaDocumentGroupGroupByID(m_id, i_id);
				}
			// A null result lets the caller treat the request as not found.
			if (i_groupgroup != null)
				{ return handle(p_request, i_session, i_groupgroup); }
			return null;
		}

		/**
		 * Runs accept first and returns any non-null response it gives. Then it answers HEAD, runs
		 * a named action, plays the group or renders its page.
		 */
		private pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPUserSession i_session,
			pMediaLibrary.pMediaDocumentGroupGroup i_groupgroup) throws Throwable
		{
			// Any response from accept ends handling before content is produced.
			pHTTPMessage_Response i_response = accept(p_request, i_session, null, i_groupgroup);
			if (i_response != null) { return i_response; }

			switch (p_request.getMethod())
			{
				// Only the status is returned for HEAD, with no body built.
				case "HEAD":
					// We gave the response headers, return here before we push content.
					return pHTTPMessage_Response.RESPONSE_200;
			}

			// Action ?
			String i_paction = p_request.getQueryParameter("action");
			if (pString.isValid(i_paction))
				{
				switch (i_paction)
				{
					// "play" is not looked up as an action; it falls through to the play decision
					// below.
					case "play":
						break;
					default:
						// Action names with no registered handler are ignored, and the request
						// goes on to the play or page handling.
						pHTTPRequest_Handler_View.pHTTPRequest_Handler_Action i_action = m_actions.get(i_paction);
						if (i_action != null)
							{
							// Extended actions also receive this handler, so they can call back
							// into it.
							if (i_action instanceof pHTTPRequest_Handler_View.pHTTPRequest_Handler_ExtendedAction)
								{ return ((pHTTPRequest_Handler_View.pHTTPRequest_Handler_ExtendedAction) i_action).handle(this,
									p_request, i_groupgroup, m_handler_play); }
							return i_action.handle(p_request, i_groupgroup, m_handler_play);
							}
				}
				}

			// Single album
			boolean i_play = false;
			// An artist requested with no query string is played directly when none of its albums
			// passes FILTER_REAL_ALBUM with more than one item. For example, an artist whose only
			// albums each hold one track is played instead of listed.
			if ((i_groupgroup instanceof pMusic_Artist) && (p_request.getQuery() == null))
				{
				// Check if there are albums with real titles
				boolean i_real_album = false;
				for (Object i_obj : i_groupgroup.values())
					{
					if (pMusic_Album.FILTER_REAL_ALBUM.accept(i_obj) && (((pMusic_Album) i_obj).size() > 1))
						{ i_real_album = true; break; }
					}
				// none found, play the album.
				if (!i_real_album) { i_play = true; }
				}
			// The play query parameter forces the play view for any group of groups.
			if (i_play || pHTTPMessage_RequestUtil.getBoolean(p_request, "play", false))
				{ return handlePlay(p_request, i_session, i_groupgroup); }

			return handlePage(p_request, i_session, i_groupgroup);
		}

		/**
		 * Builds or reuses the cached HTML play view for the group of groups, then wraps it
		 * through handleHTML.
		 */
		private pHTTPMessage_Response handlePlay(pHTTPMessage_Request p_request, pHTTPUserSession i_session,
			pMediaLibrary.pMediaDocumentGroupGroup i_groupgroup) throws Throwable
		{
			// Use the cache
			Object i_cached = null;
			// The cache key combines the request and the group with the last-modified values of
			// the user, both user filters and every child that has one. A change to any of them
			// gives a different key.
			pHTTPCachedObject i_key = new pHTTPCachedObject(p_request, i_groupgroup);
			i_key.addLastModified(i_session.getRegisteredUser());
			i_key.addLastModified(getMediaLibrary().getFilterDeny(i_session.getUsername()));
			i_key.addLastModified(getMediaLibrary().getFilterAllow(i_session.getUsername()));
			for (Object i_group: i_groupgroup.getObjectList())
				{
				if (i_group instanceof pHasLastModified)
					{ i_key.addLastModified((pHasLastModified) i_group); }
				}
			pObjectCache i_cache = getCache(p_request);
			i_cached = i_cache.get(i_key);
			// A missing entry, the NULL marker or an entry whose toString is null all count as a
			// cache miss.
			if ((i_cached == null) || (i_cached == pObject.NULL) || (i_cached.toString() == null))
				{
				pHTMLUtil.pStringBuilder i_text = getTheaterHTMLView()
					.createXmlPlayView(p_request, i_session, i_groupgroup, getVariables(p_request));
				// A null view gives a null response and caches nothing. Otherwise the UTF-8 bytes
				// are cached, and the text length is given as the entry size.
				if (i_text != null)
					{ i_cache.put(i_key, i_cached = new pHTTPRequestHandler_ByteResponse("text/html; charset=\"UTF-8\"",
						i_text.getBytes(pUseEncoding.CHARSET_UTF_8), System.currentTimeMillis()), i_text.length()); }
				else
					{ return null; }
				}
			// Cached entries are byte responses, so the cached object is replayed as a handler for
			// this request.
			return handleHTML(p_request, ((pHTTPRequestHandler) i_cached).handle(p_request));
		}

		/**
		 * Renders a group of groups either as a JSON list from a template or as cached HTML.
		 */
		private pHTTPMessage_Response handlePage(pHTTPMessage_Request p_request, pHTTPUserSession i_session,
			pMediaLibrary.pMediaDocumentGroupGroup i_groupgroup) throws Throwable
		{
			// The cache key is the canonical URI, read before filterQueryParameters is applied to
			// the request.
			String i_key = p_request.getCanonicalURI();
			filterQueryParameters(p_request);

			// json Template
			if (p_request.queryParameterEquals("format", "html", "json"))
				{
				// The template name defaults to generic-tags.json and is rejected when
				// isTemplateName fails.
				String i_template_name = p_request.getQueryParameter("template", "generic-tags.json");
				if (!isTemplateName(i_template_name)) { return null; }
				// Templates are read from the json/ folder.
				String i_template = pTheaterView.getTextFileTemplate("json/".concat(i_template_name));
				return handleJSONList(p_request, i_session, i_groupgroup.getObjectList(i_groupgroup.getListComparator()), i_key, i_template);
				}

			// Use the cache
			pObjectCache i_cache = getCache(p_request);
			// The cache lookup also depends on the last-modified key of the library, request,
			// session and group, so a change makes this lookup miss.
			Object i_cached = i_cache.get(i_key, lastModifiedKey(getMediaLibrary(), p_request, i_session, i_groupgroup), null);
			if (((i_cached == null) || (i_cached == pObject.NULL) || (i_cached.toString() == null)) &&
				((i_cached == null) || (i_cached == pObject.NULL) || (i_cached.toString() == null)))
				{
				pHTMLUtil.pStringBuilder i_text = getTheaterHTMLView()
					.createXmlView(p_request, i_session, i_groupgroup, getVariables(p_request));
				// Same store and null rule as in handlePlay, with the HTML view in place of the
				// play view.
				if (i_text != null)
					{ i_cache.put(i_key, i_cached = new pHTTPRequestHandler_ByteResponse("text/html; charset=\"UTF-8\"",
						i_text.getBytes(pUseEncoding.CHARSET_UTF_8), System.currentTimeMillis()), i_text.length()); }
				else
					{ return null; }
				}
			return handleHTML(p_request, ((pHTTPRequestHandler) i_cached).handle(p_request));
		}

		/**
		 * Rejects a null name and any name with a ".." segment between / or \ separators. For
		 * example, "a/b.json" passes while "../x.json" and "a\\..\\b" fail.
		 */
		private static boolean isTemplateName(String p_name)
		{
			if (p_name == null) { return false; }
			// A limit of -1 keeps trailing empty segments, so every segment is checked.
			for (String i_segment : p_name.split("[/\\\\]", -1))
				{
				if (i_segment.equals("..")) { return false; }
				}
			return true;
		}
	}

	/*****************************************************************************
	 * JmDNS Server
	 *****************************************************************************/
	static class pJmDNS extends pDefaultServer
		{
		/**
		 * Static, so one JmDNS stack is shared by all instances; it is null until startStack
		 * succeeds and again after stopImpl.
		 */
		private static JmDNS m_data_jmdns;
		/**
		 * Set to null when no Wi-Fi address is found.
		 */
		String m_wifi_address;
		/**
		 * Makes sure the refresh timer is scheduled at most once per instance.
		 */
		private boolean m_flag_timer_done = false;

		public pJmDNS(){ super("JmDNS (bonjour/zeroconf)"); }

		/**
		 * Does nothing when JmDNS is disabled. Otherwise it creates the stack if needed and
		 * registers services only if the stack exists. The refresh timer is scheduled even when no
		 * stack could be created.
		 */
		@Override
		protected void startImpl()
			{
			// Isn't it enabled ?
			pConfigHandler i_config = DEFAULT_CONFIG;
			boolean i_enabled = i_config.getBoolean(PROP_JMDNS_ENABLED);
			if (pStaticTraceImpl.isDebugEnabled()) { pStaticTraceImpl.debug("MediaLibraryHTTPViewer", getName(), ": ", (i_enabled ? "enabled" : "disabled")); }
			if (!i_enabled) { return; }

			// Start JmDNS
			if (m_data_jmdns == null)
				{ startStack(); }
			// Register Services
			if (m_data_jmdns != null)
				{ startService(i_config); }
			// Timer
			startRefreshTimer();
			}

		/**
		 * Runs once, 30 seconds after the first start, and re-applies the server's current state.
		 */
		private void startRefreshTimer()
			{
			if (!m_flag_timer_done)
				{
				// The flag is set before scheduling, so later starts never schedule a second
				// timer.
				m_flag_timer_done = true;
				pFramework.getDefaultInstance().getDefaultTimer().schedule(new Runnable()
					{
					@Override
					public void run()
						{ setState(getState()); }
					},
					30L, TimeUnit.SECONDS);
				}
			}

		/**
		 * Creates the shared JmDNS stack on the Wi-Fi address. Without that address, or on an
		 * IOException, the stack stays null, so startImpl registers no services.
		 */
		private void startStack() {
		try
			{
			if (pStaticTraceImpl.isInfoEnabled()) { pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Starting ", getName(), " stack..."); }
			InetAddress i_wifi = getWifiAddress();
			if (i_wifi == null)
				{
				// Can't start anything else
				m_wifi_address = null;
				if (pStaticTraceImpl.isInfoEnabled()) { pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Starting ", getName(), " stack... No Wifi..."); }
				}
			else
				{
				// Start JmDNS
				m_wifi_address = getWifiAddressAsString();
				if (pStaticTraceImpl.isInfoEnabled())
					{ pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Starting ", getName(), " stack... On ", m_wifi_address, "..."); }
				// The stack is bound to the Wi-Fi address and named after its string form.
				m_data_jmdns = JmDNS.create(i_wifi, pInetAddressUtil.toString(i_wifi));
				}
			if (pStaticTraceImpl.isInfoEnabled()) { pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Starting ", getName(), " stack... Done."); }
			}
		catch (IOException ex)
			{ if (pStaticTraceImpl.isErrorEnabled()) { pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to initialize ", getName(), " stack", ex); } }
		}

		/**
		 * Registers HTTP, HTTPS and two custom service types under the configured server name.
		 * Each registration has its own try block, so one failure does not stop the others.
		 */
		private void startService(pConfigHandler i_config)
			{
			// HTTP
			HashMap<String, String> options = new HashMap<>(4);
			options.put("fn", "Selridor Media Server");
			options.put("path", "/");
			// A new random UUID is made on each call, so every start advertises a different
			// server-id.
			options.put("server-id", pUUIDUtil.toString(UUID.randomUUID()));

			ServiceInfo info = ServiceInfo.create("_http._tcp.local.",
				i_config.getString(PROP_SERVER_NAME), m_data_port_nossl, 1, 1, true, options);
			try
				{ m_data_jmdns.registerService(info); }
			catch (IOException ex)
				{ if (pStaticTraceImpl.isErrorEnabled()) { pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to register Media Server into JmDNS", ex); } }

			// HTTPS
			info = ServiceInfo.create("_https._tcp.local.",
				i_config.getString(PROP_SERVER_NAME), m_data_port_ssl, 1, 1, true, options);
			try
				{ m_data_jmdns.registerService(info); }
			catch (IOException ex)
				{ if (pStaticTraceImpl.isErrorEnabled()) { pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to register Media Server into JmDNS", ex); } }

			// SelridorHTTP
			info = ServiceInfo.create("_selridor-media-server._tcp.local.",
				i_config.getString(PROP_SERVER_NAME), m_data_port_nossl, 1, 1, true, options);
			try
				{ m_data_jmdns.registerService(info); }
			catch (IOException ex)
				{ if (pStaticTraceImpl.isErrorEnabled()) { pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to register Media Server into JmDNS", ex); } }

			// SelridorHTTPS
			info = ServiceInfo.create("_selridor-media-server-ssl._tcp.local.",
				i_config.getString(PROP_SERVER_NAME), m_data_port_ssl, 1, 1, true, options);
			try
				{ m_data_jmdns.registerService(info); }
			catch (IOException ex)
				{ if (pStaticTraceImpl.isErrorEnabled()) { pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to register Media Server into JmDNS", ex); } }
			}

		/**
		 * Unregisters all services before closing the stack, then clears the static field so the
		 * next start creates a new stack. Any Throwable is logged instead of thrown.
		 */
		@Override
		protected void stopImpl()
			{
			try
				{
				if (m_data_jmdns != null)
					{
					m_data_jmdns.unregisterAllServices();
					m_data_jmdns.close();
					}
				m_data_jmdns = null;
				}
			catch (Throwable ex)
				{ if (pStaticTraceImpl.isErrorEnabled()) { pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to stop JmDNS", ex); } }
			}
		}

	/**
	 * Tracks a media library for one folder, with its display name and run state. Changes to the
	 * library or status update the last-modified time.
	 */
	private static class pNode_MediaLibrary extends pDefaultHasLastModified
	{
		private pStateHandler m_handler_state;
		private File m_folder;
		private pMediaLibrary m_library;
		private String m_name;

		public pNode_MediaLibrary(File p_folder)
			{
			// Starts with an empty name and the creation time as the last-modified value.
			super("", System.currentTimeMillis());
			m_folder = p_folder;
			// The state handler is labelled with the folder's absolute path.
			m_handler_state = new pStateHandler(this, pStringUtil.concat("Media Library (",
				p_folder.getAbsolutePath(), ")"));
			}

		public void setMediaLibrary(pMediaLibrary p_library)
			{ m_library = p_library; updated(); }
		public File getFolder()
			{ return m_folder; }
		public pMediaLibrary getMediaLibrary()
			{ return m_library; }
		/**
		 * The name is taken from the saved name first, then from the library's name, then from the
		 * folder path.
		 */
		public String getName()
			{ return m_name != null ? m_name :
				(m_library != null ? m_library.getName() : m_folder.getAbsolutePath()); }

		public pStateHandler.STATE getStatus()
			{ return m_handler_state.getState(); }
		/**
		 * On RUNNING, the library's current name is kept in m_name, so the library must already be
		 * set before this state is reported.
		 */
		public void setStatus(pStateHandler.STATE p_state)
			{
			m_handler_state.setState(p_state);
			updated();
			if (p_state == pStateHandler.STATE.RUNNING)
				{
				m_name = m_library.getName();
				}
			}
	}
}
