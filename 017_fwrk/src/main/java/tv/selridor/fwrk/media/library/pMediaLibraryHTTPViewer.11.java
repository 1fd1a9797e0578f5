/*
 * Serves media-library items to HTTP clients for playback and records how far each user has played
 * them. The play handler answers in one of three ways: an HTML page for an embedded VLC player
 * built from a template, a one-line M3U playlist, or a redirect to a file URL. The static helpers
 * find, create, store and remove play sessions in the list kept on the user's HTTP session.
 * playIncr and playUpdate write play progress for a session's documents and their alternates, and
 * getFile resolves a URL path inside a session to a file. The static user-session handler is
 * dereferenced without a check, so it must be assigned before any method that uses it runs.
 */
package tv.selridor.fwrk.media.library;
import java.awt.Dimension;
import java.io.File;
import java.net.MalformedURLException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import tv.selridor.fwrk.document.pFragmentPosition;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pUUIDUtil;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {

	/**
	 * Shared by every handler instance and every static helper here; it maps a request to its user
	 * session, from which the username and the play-session list are taken.
	 */
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

	public static class pHTTPRequest_Handler_Play extends pHTTPRequest_Handler {

		/**
		 * getFile reads group 1 of this pattern as the play-session ID and group 2 as the path of
		 * an item inside that session.
		 */
		private final Pattern m_pattern_path;

		public pHTTPRequest_Handler_Play(final Pattern p_pattern_path) {
			m_pattern_path = p_pattern_path;
		}

		public pHTTPMessage_Response play_local(final pHTTPMessage_Request p_request, final pPlaySession p_session) throws Throwable {
			// A client whose User-Agent contains "VLC" gets the plain playlist from play_playlist
			// instead of the HTML page.
			if (p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_USER_AGENT).indexOf("VLC") >= 0) {
				if (pStaticTraceImpl.isInfoEnabled())
					pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", p_session.getFirstFile().getAbsolutePath(), " as local HTML playlist page - User Agent is VLC...");
				return play_playlist(p_request, p_session);
			}
			pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
			// The template is rendered first and then edited by regular-expression replacement.
			// Each replacement only takes effect if the template holds the exact placeholder text,
			// such as "m_width = -1;"; if a placeholder is absent, the page passes through
			// unchanged.
			String i_page = getTheaterHTMLView().createXmlView(p_request, i_session, getMediaLibrary(), "vlc-local.xml", getVariables(p_request)).toString();
			pMediaLibrary.pMediaDocument i_doc = p_session.getFirstMediaDocument();
			// Builds a JavaScript array literal of the session's MRLs in session order, such as [
			// "mrl0", "mrl1". The closing bracket is added when the array is substituted below.
			pBaseStringBuilder i_files = new pBaseStringBuilder("[ ");
			for (int i = 0, i_len = p_session.size(); i < i_len; i++) {
				File i_file = p_session.get(i);
				if (i > 0)
					i_files.append(", ");
				i_files.append('"');
				i_files.append(toMRL(i_file));
				i_files.append('"');
			}
			// quoteReplacement is needed because an MRL can contain '$' or '\', which replaceAll
			// would otherwise read as group references or escapes.
			i_page = i_page.replaceAll("m_mrl = \".*\";", Matcher.quoteReplacement("m_mrl = " + i_files + " ];"));
			Object i_dim = pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_doc);
			// Width and height are written only when the metadata provider returns a Dimension;
			// otherwise the template keeps -1 for both.
			if (i_dim instanceof Dimension) {
				i_page = i_page.replaceAll("m_width = -1;", "m_width = " + ((Dimension) i_dim).width + ";");
				i_page = i_page.replaceAll("m_height = -1;", "m_height = " + ((Dimension) i_dim).height + ";");
			}
			String i_pac = pStringProviders.getDefaultInstance("metadata.purchase.account", false).toString(i_doc);
			if (pString.isValid(i_pac))
				i_page = i_page.replaceAll("m_pac = null;", "m_pac = \"" + i_pac + "\";");
			// The French audio-language option is always present. A pFragmentPosition on the first
			// document adds start and stop times. Its positions are divided by 1000 with integer
			// division, so a start of 90500 gives start-time=90.
			String i_options = "[ \":audio-language=fr\"";
			if (i_doc != null) {
				Object i_fragment = i_doc.getFragment();
				if (i_fragment instanceof pFragmentPosition) {
					pFragmentPosition i_position = (pFragmentPosition) i_fragment;
					i_options += ", \"start-time=" + (i_position.getStartPosition() / 1000L) + "\"";
					i_options += ", \"stop-time=" + (i_position.getEndPosition() / 1000L) + "\"";
				}
			}
			i_page = i_page.replaceAll("m_mrl_options = .*;", "m_mrl_options = " + i_options + " ];");
			pHTTPRequestHandler_TextResponse i_handler = new pHTTPRequestHandler_TextResponse("text/html", i_page);
			if (pStaticTraceImpl.isInfoEnabled())
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", p_session.getFirstFile().getAbsolutePath(), " as local HTML playlist page");
			// The text response is produced first and then passed through the inherited handle
			// method, which receives both the request and that response.
			return handle(p_request, i_handler.handle(p_request));
		}

		public pHTTPMessage_Response play_playlist(pHTTPMessage_Request p_request, pPlaySession p_session) throws Throwable {
			// The playlist holds only the first file's absolute path followed by a newline. Any
			// later files in the session are not listed.
			pHTTPRequestHandler_TextResponse i_handler = new pHTTPRequestHandler_TextResponse("audio/x-mpegurl", p_session.getFirstFile().getAbsolutePath() + "\n");
			if (pStaticTraceImpl.isInfoEnabled())
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", p_session.getFirstFile().getAbsolutePath(), " as local playlist: \n", i_handler.getText());
			return handle(p_request, i_handler.handle(p_request));
		}

		public pHTTPMessage_Response play_file(pHTTPMessage_Request p_request, File i_file) throws Throwable {
			if (pStaticTraceImpl.isInfoEnabled())
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_file.getAbsolutePath(), " as local file");
			return new pHTTPRequestHandler_TemporaryRedirect("file:///" + i_file.getAbsolutePath()).handle(p_request);
		}

		@Override
		public String toString() {
			return "Request Handler: Media Library: " + getMediaLibrary().getName() + " (play)";
		}

		public Pattern getPath() {
			return m_pattern_path;
		}

		/**
		 * The vlcurl flag is read from the query string first. If it is absent there, it is read
		 * from the query part of the "device" cookie. "1" and "true" give true, any other value
		 * that pString.isValid accepts gives false, and an absent value gives true.
		 */
		public static boolean getVLCURL(pHTTPMessage_Request p_request) {
			String i_param_vlcurl = p_request.getQueryParameter("vlcurl");
			if (i_param_vlcurl == null) {
				String i_cookie_device = p_request.getHeader_Cookie("device", null);
				if (i_cookie_device != null) {
					pURIAndQueryParameters i_device = new pURIAndQueryParameters(i_cookie_device);
					i_param_vlcurl = i_device.getQueryParameter("vlcurl");
				}
			}
			if (pString.fastEquals(i_param_vlcurl, "1"))
				return true;
			if (pString.fastEquals(i_param_vlcurl, "true"))
				return true;
			if (pString.isValid(i_param_vlcurl))
				return false;
			return true;
		}

		protected static void removeSession(final pPlaySession p_session, final pHTTPUserSession p_data_session_user, final pMediaLibrary.pMediaDocument p_doc) {
			// If the user session has no play-session list, nothing is removed.
			pPlaySessionList i_play_sessions = getSessionList(p_data_session_user);
			if (i_play_sessions != null)
				i_play_sessions.remove(p_session, p_doc);
		}

		protected static void storeSession(final pPlaySession p_session, final pHTTPUserSession p_data_session_user, final pMediaLibrary.pMediaDocument p_doc) {
			pPlaySessionList i_play_sessions = getSessionList(p_data_session_user);
			if (i_play_sessions != null)
				i_play_sessions.put(p_session, p_doc);
		}

		/**
		 * Each call yields a fresh random UUID, formatted by pUUIDUtil, for use as a play-session
		 * ID.
		 */
		public static String newID() {
			return pUUIDUtil.toStringNoSpace(UUID.randomUUID());
		}

		public static pPlaySession createPlaySession(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup i_group, final pMediaLibrary.pMediaDocument p_doc, final pHTTPUserSession p_data_session_user) {
			return createPlaySession(p_request, i_group, p_doc, p_data_session_user, null);
		}

		public static pPlaySession createPlaySession(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup i_group, final pMediaLibrary.pMediaDocument p_doc, final pHTTPUserSession p_data_session_user, final String p_id) {
			// The user's existing session for this document is returned if one exists. Repeated
			// calls for the same document therefore return the same session instead of creating a
			// new one each time.
			pPlaySession i_session = getSession(p_data_session_user, p_doc);
			if (i_session != null)
				return i_session;
			i_session = new pPlaySession_SingleDocument(newID(), p_doc.getMediaLibrary().getID(), i_group, p_doc);
			storeSession(i_session, p_data_session_user, p_doc);
			return i_session;
		}

		public static pPlaySession createTempPlaySession(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup i_group, final pMediaLibrary.pMediaDocument p_doc, final pHTTPUserSession p_data_session_user, final String p_id) {
			// Unlike createPlaySession, the session is not stored in the user's list. It uses the
			// caller's ID, so it cannot be found again through the list.
			return new pPlaySession_SingleDocument(p_id, p_doc.getMediaLibrary().getID(), i_group, p_doc);
		}

		public static pPlaySession createPlaySession(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup i_group, final pPlaylist i_list, final pHTTPUserSession p_data_session_user) {
			pPlaySession i_session = null;
			// A "sid" query parameter lets a client continue an earlier playlist session. The
			// session is re-checked first, and if it is no longer valid it is removed and replaced
			// by a new one.
			String i_sid = p_request.getQueryParameter("sid");
			if (pString.isValid(i_sid)) {
				i_session = getSession(p_request, i_sid);
				if (i_session != null) {
					i_session.check();
					if (i_session.isValid())
						return i_session;
					removeSession(i_session, p_data_session_user, null);
				}
			}
			pHTTPUserSession i_session_user = m_data_server_handler_session.getUserSession(p_request);
			String i_id = newID();
			i_session = new pPlaySession_Default(i_id, i_group.getMediaLibrary().getID(), i_session_user, i_group, i_list);
			// Playlist sessions are stored with a null document key, unlike single-document
			// sessions, which are keyed by their document.
			storeSession(i_session, p_data_session_user, null);
			return i_session;
		}

		/**
		 * Looks up a metadata value in order from the document, then the group, then the file, and
		 * returns the first valid result. Only when p_async is set does it fall back to "async."
		 * properties, first on the document's parent and then on the group's parent list.
		 */
		private static String xgetMetadata(String p_id, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_doc, File i_file, boolean p_async) {
			String i_result = pStringProviders.getDefaultInstance(p_id, false).toString(p_doc);
			if (!pString.isValid(i_result))
				i_result = pStringProviders.getDefaultInstance(p_id, false).toString(p_group);
			if (!pString.isValid(i_result))
				i_result = pStringProviders.getDefaultInstance(p_id, false).toString(i_file);
			if ((!pString.isValid(i_result)) && p_async) {
				i_result = p_doc.getParent().getProperty(p_doc.getID(), "async." + p_id);
				if ((!pString.isValid(i_result)) && (p_group != null))
					i_result = p_group.getParentList().getProperty(p_group.getID(), "async." + p_id);
			}
			return i_result;
		}

		private static pHTTPMessage_Response playIncr(final pHTTPMessage_Request p_request, final pPlaySession p_session) {
			// Only an authenticated POST is accepted. Either check returns its own error response,
			// which is passed back unchanged.
			pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil.checkPostMethod(p_request);
			if (i_reply != null)
				return i_reply;
			i_reply = checkAuth(p_request);
			if (i_reply != null)
				return i_reply;
			pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
			// "pos" is parsed in base 10, with 0 as the fallback argument. A position outside the
			// session still gets the JSON 200 reply, but nothing is recorded.
			int i_pos = pIntegerUtil.parseInteger(p_request.getQueryParameter("pos"), 10, 0);
			if ((i_pos >= 0) && (i_pos < p_session.size())) {
				String i_username = i_session.getUsername();
				pMediaLibrary.pMediaDocument i_doc = p_session.getDocument(i_pos);
				i_doc.playing(i_username, false);
				pArrayListUtil.pLowMemoryArrayList<pPlaySession> i_alt_docs = p_session.getAltSessions(i_pos);
				if (i_alt_docs != null) {
					for (int j = 0; j < i_alt_docs.size(); j++)
						i_alt_docs.get(j).getFirstMediaDocument().playing(i_username, false);
				}
				p_session.updated();
			}
			return pHTTPRequest_Handler.RESPONSE_JSON_200;
		}

		private static pHTTPMessage_Response playUpdate(final pHTTPMessage_Request p_request, final pPlaySession p_session) {
			pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil.checkPostMethod(p_request);
			if (i_reply != null)
				return i_reply;
			// Uses the two-argument checkAuth with false, unlike playIncr's one-argument call.
			i_reply = checkAuth(p_request, false);
			if (i_reply != null)
				return i_reply;
			pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
			pArrayListUtil.pLowMemoryArrayList<pPlaySession> i_alt_docs;
			String i_time = p_request.getQueryParameter("time", "0");
			try {
				// Fractional times are cut at the dot, so "12.75" is parsed as 12. A string that
				// starts with a dot has i_dot equal to 0 and is parsed whole.
				int i_dot = i_time.indexOf('.');
				long i_ltime = pLongUtil.parsePositiveLong(i_time, 0, (i_dot > 0 ? i_dot : i_time.length()), 10);
				if (pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Playing update: ", pString.toString(i_ltime));
				int i_pos = pIntegerUtil.parseInteger(p_request.getQueryParameter("pos"), 10, 0);
				int i_size = p_session.size();
				if ((i_pos >= 0) && (i_pos < i_size)) {
					String i_username = i_session.getUsername();
					// Progress is rewritten for the whole session, not only the reported item.
					// With three documents, pos=1 and time=30: document 0 is set to its duration
					// minus 1 ms, document 1 to 30, and document 2 to 0. Alternates of earlier
					// items get their full duration, and alternates of later items get 0.
					for (int i = 0; i < i_size; i++) {
						pMediaLibrary.pMediaDocument i_doc = p_session.getDocument(i);
						if (i < i_pos) {
							pDuration i_duration = i_doc.getMetadata().getDuration();
							// An earlier document without a known duration keeps its previous
							// progress.
							if (i_duration != null)
								i_doc.playingUpdated(i_username, i_duration.getMilliseconds() - 1, true);
							i_alt_docs = p_session.getAltSessions(i);
							if (i_alt_docs != null) {
								for (int j = 0; j < i_alt_docs.size(); j++) {
									i_duration = i_alt_docs.get(j).getFirstMediaDocument().getMetadata().getDuration();
									if (i_duration != null)
										i_alt_docs.get(j).getFirstMediaDocument().playingUpdated(i_username, i_duration.getMilliseconds(), true);
								}
							}
							continue;
						}
						if (i == i_pos) {
							i_doc.playingUpdated(i_username, i_ltime, true);
							i_alt_docs = p_session.getAltSessions(i);
							if (i_alt_docs != null) {
								for (int j = 0; j < i_alt_docs.size(); j++)
									i_alt_docs.get(j).getFirstMediaDocument().playingUpdated(i_username, i_ltime, true);
							}
							continue;
						}
						i_doc.playingUpdated(i_username, 0L, true);
						i_alt_docs = p_session.getAltSessions(i);
						if (i_alt_docs != null) {
							for (int j = 0; j < i_alt_docs.size(); j++)
								i_alt_docs.get(j).getFirstMediaDocument().playingUpdated(i_username, 0L, true);
						}
					}
					p_session.updated();
				}
			} catch (NumberFormatException ex) {
				if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Invalid time parameter: ", i_time);
			}
			return pHTTPRequest_Handler.RESPONSE_JSON_200;
		}

		/**
		 * Maps a URL to a file inside a play session. data: URLs, paths that do not match
		 * m_pattern_path, unknown session IDs and malformed URLs all return null. A file is
		 * created only for sessions whose first document is a book or a picture folder.
		 */
		public File getFile(final pHTTPMessage_Request p_request, String p_url) {
			if (p_url.startsWith("data:"))
				return null;
			String i_id = null;
			String i_other = "";
			String i_path = null;
			try {
				// A value that starts with '/' is already a path. Anything else is parsed as a
				// full URL and only its path part is kept.
				if (p_url.charAt(0) == '/')
					i_path = p_url;
				else
					i_path = pURLUtil.create(p_url).getPath();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				return null;
			}
			Matcher i_matcher = m_pattern_path.matcher(i_path);
			if (i_matcher.matches()) {
				i_id = i_matcher.group(1);
				i_other = i_matcher.group(2);
				pPlaySession p_session = getSession(p_request, i_id);
				if (p_session == null)
					return null;
				pMediaLibrary.pMediaDocument i_doc = p_session.getFirstMediaDocument();
				if ((i_doc instanceof pBooks_Media) || (i_doc instanceof pPictures_PictureFolder))
					if (i_other != null)
						return p_session.createFile(i_other, false);
			}
			return null;
		}
	}
}
