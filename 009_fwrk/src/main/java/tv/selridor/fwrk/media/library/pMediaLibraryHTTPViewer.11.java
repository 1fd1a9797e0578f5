package tv.selridor.fwrk.media.library;
import java.awt.Dimension;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.document.file.pURLFileDocumentType;
import tv.selridor.fwrk.document.pFragmentPosition;
import tv.selridor.fwrk.media.cfg.pMetadataConfig;
import tv.selridor.fwrk.media.data.pMediaTrack;
import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pJSON;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {

	private static HashMap<pMediaLibrary, pHTTPRequestHandler_FileResponse> m_server_libraries_file_resources = new HashMap<>(1);

	public static class pHTTPRequest_Handler_Play extends pHTTPRequest_Handler {

		/**
		 * Reads "vlcurl" from the query, else from the "device" cookie, which holds query-style
		 * parameters. "1" and "true" give true, any other non-empty value gives false, and a
		 * missing or empty value gives true.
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
			if (pString.equals(i_param_vlcurl, "1")) {
				return true;
			}
			if (pString.equals(i_param_vlcurl, "true")) {
				return true;
			}
			if (pString.isValid(i_param_vlcurl)) {
				return false;
			}
			return true;
		}

		/**
		 * The query wins, then the play session, then the device cookie. The "auto" default maps
		 * to 0, so it falls through to the next source.
		 */
		public static int getMode(pHTTPMessage_Request p_request, pSession p_session) {
			String i_param_mode = p_request.getQueryParameter("mode", "auto");
			int i_mode = getMode(i_param_mode);
			if (i_mode != 0) {
				return i_mode;
			}
			if (p_session != null) {
				i_param_mode = p_session.getQueryParameter("mode", "auto");
				i_mode = getMode(i_param_mode);
				if (i_mode != 0) {
					return i_mode;
				}
			}
			String i_cookie_device = p_request.getHeader_Cookie("device", null);
			if (i_cookie_device != null) {
				pURIAndQueryParameters i_device = new pURIAndQueryParameters(i_cookie_device);
				// The cookie's value is returned even when it is 0, so a device cookie always ends
				// the lookup.
				return getMode(i_device.getQueryParameter("mode"));
			}
			return 0;
		}

		// 0 when the mode parameter is missing or unknown
		public static int getMode(String i_param_mode) {
			if (pString.equals(i_param_mode, "file")) {
				return 2;
			}
			if (pString.equals(i_param_mode, "local")) {
				return 1;
			}
			if (pString.equals(i_param_mode, "ios")) {
				return 3;
			}
			if (pString.equals(i_param_mode, "ios/file")) {
				return 3;
			}
			if (pString.equals(i_param_mode, "ios/local")) {
				return 3;
			}
			if (pString.equals(i_param_mode, "web")) {
				return 4;
			}
			return 0;
		}

		/**
		 * Does nothing when the user session holds no play session list.
		 */
		protected static void removeSession(String p_id, pSession p_session, pHTTPUserSession p_data_session_user, pMediaLibrary.pMediaDocument p_doc) {
			pSessionList i_play_sessions = getSessionList(p_data_session_user);
			if (i_play_sessions != null) {
				i_play_sessions.remove(p_id, p_session, p_doc);
			}
		}

		protected static void storeSession(String p_id, pSession p_session, pHTTPUserSession p_data_session_user, pMediaLibrary.pMediaDocument p_doc) {
			pSessionList i_play_sessions = getSessionList(p_data_session_user);
			if (i_play_sessions != null) {
				i_play_sessions.put(p_id, p_session, p_doc);
			}
		}

		/**
		 * Removes the list under the same "sessions.play" key that onCreateUserSession fills, and
		 * disposes it if it can be disposed.
		 */
		protected static void deletePlaySessions(pHTTPUserSession p_data_session_user) {
			pObjectCache i_user_cache = getCache(p_data_session_user);
			Object i_play_sessions = i_user_cache.remove("sessions.play");
			if (i_play_sessions instanceof pObject.pCanDispose) {
				((pObject.pCanDispose) i_play_sessions).dispose();
			}
		}

		/**
		 * A random UUID without its dashes, so 32 hex characters.
		 */
		public static String newID() {
			return pPattern.replaceMinus(UUID.randomUUID().toString(), "");
		}

		public static void onCreateUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_session_user) {
			p_session_user.putValue("sessions.play", new pSessionList());
		}

		public static pSession createPlaySession(pHTTPMessage_Request p_request,
				pMediaLibrary.pMediaDocumentGroup i_group,
				pMediaLibrary.pMediaDocument p_doc,
				pHTTPUserSession p_data_session_user) {
			return createPlaySession(p_request, i_group, p_doc, p_data_session_user, null);
		}

		/**
		 * Builds a play session for one document, or reuses a stored one. Returns null only when
		 * checking is on and the new session is invalid.
		 */
		public static pSession createPlaySession(pHTTPMessage_Request p_request,
				pMediaLibrary.pMediaDocumentGroup i_group,
				pMediaLibrary.pMediaDocument p_doc,
				pHTTPUserSession p_data_session_user,
				String p_id) {
			boolean i_check = getBoolean(p_request, "checkPlaySession", true);
			// With checking off, a session already stored for the document is returned before any
			// new one is built.
			if (!i_check) {
				pSession i_session_cached = pMediaLibraryHTTPViewer.getSession(p_data_session_user, p_doc);
				if (i_session_cached != null) {
					return i_session_cached;
				}
			}
			pSession i_session = new pSession(p_id,
					p_doc.getMediaLibrary().getID(),
					i_group,
					p_doc.getPlaylist(),
					p_data_session_user);
			if (i_check)
				if (!i_session.isValid()) {
					return null;
				}
			// A one-item playlist reuses the session stored for that item, so the item and its
			// playlist share one session.
			if (i_session.size() == 1) {
				pSession i_session_cached = pMediaLibraryHTTPViewer.getSession(p_data_session_user, i_session.get(0));
				if (i_session_cached != null) {
					return i_session_cached;
				}
			}
			pSession i_session_cached = pMediaLibraryHTTPViewer.getSession(p_data_session_user, p_doc);
			if (i_session_cached != null) {
				return i_session_cached;
			}
			// The ID is set only once the session is going to be stored, so reused sessions keep
			// their own IDs.
			i_session.setID(p_id != null ? p_id : newID());
			pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.storeSession(i_session.getID(), i_session, p_data_session_user, p_doc);
			return i_session;
		}

		/**
		 * The session is neither validated nor stored, and keeps p_id as given, even null.
		 */
		public static pSession createTempPlaySession(pHTTPMessage_Request p_request,
				pMediaLibrary.pMediaDocumentGroup i_group,
				pMediaLibrary.pMediaDocument p_doc,
				pHTTPUserSession p_data_session_user,
				String p_id) {
			pSession i_session = new pSession(p_id,
					p_doc.getMediaLibrary().getID(),
					i_group,
					p_doc.getPlaylist(),
					p_data_session_user);
			return i_session;
		}

		/**
		 * A "sid" naming a session that is still valid after check() is reused. An invalid one is
		 * removed first and then replaced by a new session with a fresh ID.
		 */
		public static pSession createPlaySession(pHTTPMessage_Request p_request,
				pMediaLibrary.pMediaDocumentGroup i_group,
				pPlaylistFileListDocument i_list,
				pHTTPUserSession p_data_session_user) {
			pSession i_session = null;
			String i_sid = p_request.getQueryParameter("sid");
			if (pString.isValid(i_sid)) {
				i_session = pMediaLibraryHTTPViewer.getSession(p_request, i_sid);
				if (i_session != null) {
					i_session.check();
					if (i_session.isValid()) {
						return i_session;
					}
					pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.removeSession(i_sid, i_session, p_data_session_user, null);
				}
			}

			String i_id = pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.newID();
			i_session = new pSession(i_id, i_group.getMediaLibrary().getID(), i_group, i_list, p_data_session_user);

			if (getBoolean(p_request, "checkPlaySession", true)) {
				if (!i_session.isValid()) {
					return null;
				}
			}
			pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.storeSession(i_id, i_session, p_data_session_user, null);
			return i_session;
		}

		// Looks the value up on the document, then the group, then the file, then the async properties
		private static String xgetMetadata(String p_id, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument i_doc, File i_file, boolean p_async) {
			String i_result = pStringProviders.getDefaultInstance(p_id, false).toString(i_doc);
			if (!pString.isValid(i_result)) {
				i_result = pStringProviders.getDefaultInstance(p_id, false).toString(p_group);
			}
			if (!pString.isValid(i_result)) {
				i_result = pStringProviders.getDefaultInstance(p_id, false).toString(i_file);
			}
			if (!pString.isValid(i_result)) {
				if (p_async) {
					i_result = i_doc.getParent().getProperty(i_doc.getID(), "async." + p_id);
					if (!pString.isValid(i_result)) {
						if (p_group != null) {
							i_result = p_group.getParentList().getProperty(p_group.getID(), "async.metadata.countries");
						}
					}
				}
			}
			return i_result;
		}
		/**
		 * Held once, since values() returns a new array on every call.
		 */
		private static final pMediaUtil.METADATA_TYPE[] m_technical_types = pMediaUtil.METADATA_TYPE.values();
		private Pattern m_pattern_path;

		/**
		 * Maps a URL or absolute path to a file inside a play session's folder. The path pattern's
		 * group 1 is the session ID and group 2 is the rest. "data:" URLs never name a file.
		 */
		public File getFile(pHTTPMessage_Request p_request, String p_url) {
			if (p_url.startsWith("data:")) {
				return null;
			}
			String i_id = null;
			String i_other = "";
			String i_path = null;
			try {
				if (p_url.charAt(0) == '/') {
					i_path = p_url;
				} else {
					i_path = pURLUtil.create(p_url).getPath();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			}
			Matcher i_matcher = this.m_pattern_path.matcher(i_path);
			if (i_matcher.matches()) {
				i_id = i_matcher.group(1);
				i_other = i_matcher.group(2);
				pSession p_session = getSession(p_request, i_id);
				if (p_session == null) {
					return null;
				}
				File i_file = p_session.m_data_files[0];
				pMediaLibrary.pMediaDocument i_doc = p_session.getFirstMediaDocument();

				// Only book and picture-folder documents serve inner files, and only when
				// listFiles gives a result for the session's first file.
				if (i_doc instanceof pBooks_Media || i_doc instanceof pPictures_PictureFolder) {
					if (i_doc.listFiles(i_file, null) != null) {
						if (i_other != null) {
							File i_result = i_doc.createFile(i_file, i_other);
							// Rejects a resolved file that lies outside the session folder, for
							// example a remainder containing "../".
							if (i_result != null && !isInsideFolder(i_file, i_result)) {
								return null;
							}
							return i_result;
						}
					}
				}
			}
			return null;
		}

		/**
		 * normalize() resolves "..", so "/a/b/../c" becomes "/a/c". Path.startsWith compares whole
		 * name elements, so "/a/bc" is not inside "/a/b".
		 */
		private static boolean isInsideFolder(File p_base, File p_file) {
			java.nio.file.Path i_base = p_base.toPath().toAbsolutePath().normalize();
			java.nio.file.Path i_path = p_file.toPath().toAbsolutePath().normalize();
			return i_path.startsWith(i_base);
		}

		private static void playJSON(pJSONObjectBuilder i_result,
				pHTTPMessage_Request p_request,
				pHTTPUserSession i_session_user, pURIAndQueryParameters p_uri,
				pMediaLibrary.pMediaDocumentGroup p_group,
				pMediaLibrary.pMediaDocument p_doc,
				File i_file) throws pUnsupportedEncodingException {
			// A local media path ("mrl_local") is offered only to clients on localhost.
			boolean i_local = p_request != null ? p_request.isRemoteHostLocalhost() : false;

			if (!i_file.exists()) {
				i_result.addMember("unavailable", true);
			}
			String i_doc_url = "/rose/" + p_doc.getMediaLibrary().getID() + '/' + p_doc.getParent().getID() + '/' + p_doc.getID();
			i_result.addMember("doc_url", i_doc_url);
			i_result.addMember("lang", p_doc.getValue("metadata.lang"));

			File i_parent = i_file.getParentFile();
			if (i_parent != null) {
				i_result.addObject("file");
				i_result.addObject("parent");
				i_result.addMember("name", i_parent.getName());
				i_result.closeObject();
				i_result.closeObject();
			}
			pDuration i_duration = p_doc.getMetadata().getDuration();
			if (i_duration != null) {
				i_result.addMember("ms", i_duration.getMilliseconds());
			}
			Object i_fragment = p_doc.getFragment();
			if (i_fragment instanceof pFragmentPosition) {
				i_result.addMember("start_time", ((pFragmentPosition) i_fragment).getStartPosition());
				i_result.addMember("stop_time", ((pFragmentPosition) i_fragment).getEndPosition());
			}
			if (p_request != null) {
				i_result.addMember("request_url", p_request.getURI());
			}
			if (pURLFileDocumentType.getDefaultInstance().accept(i_file)) {
				URL i_url = tv.selridor.ptools.util.pURLUtil.getInternetShortcutFileURL(i_file);
				if (i_url != null) {
					i_result.addMember("url", i_url.toString());
					i_result.addMember("canTranscode", false);
					i_result.addMember("provided", true);
					// The shortcut points to a remote URL, so there is no local file to hand out.
					i_local = false;
				}

			} else {

				i_result.addMember("url", p_uri.toString());
				if (i_file.isFile()) {
					// Clips of 3000 ms or less get a single transcoded MP4, and longer ones get
					// HLS. A 2500 ms clip gets "/output.mp4".
					if (i_duration != null && i_duration.getMilliseconds() <= 3000) {
						i_result.addMember("url_transcode", p_uri.getPath(), "/output.mp4?type=mp4&transcode=1");
					} else {
						i_result.addMember("url_transcode", p_uri.getPath(), "/index.m3u8?type=hls&transcode=1");
					}
				}
			}

			String i_name = i_file.getName();
			i_result.addMember("mime", pHTTPRequestHandler_FileResponse.getMimeType(i_name, null));

			String i_filename_noex = pFilenameUtil.removeExtension(i_name);
			// A sidecar subtitle must sit beside the media file with the same base name, for
			// example movie.ass for movie.mkv.
			File i_ass = new File(i_parent, i_filename_noex + ".ass");
			if (i_ass.exists())
				if (i_ass.isFile())
					if (i_ass.canRead()) {
						i_result.addArray("subtitle_files");
						i_result.addArrayObject();
						i_result.addMember("file", i_filename_noex, ".ass");
						i_result.addJSONMember("tracks", "[{\"type\":\"s\",\"metadata_format\":\"S_TEXT/ASS\",\"metadata_lang\":\"en\",\"name\":\".ass file\"}]");
						i_result.closeObject();
						i_result.closeArray();
					}

			String i_username = i_session_user.getUsername();
			i_result.addMember("play_count", p_doc.getPlayCount(i_username));
			i_result.addMember("play_time", pMetadataConfig.getStartTime(i_file, i_username));
			i_result.addMember("play_updated_url", i_doc_url);
			i_result.addMember("play_ended_url", p_uri.toString(), "/ended");

			File i_lfile = i_file;
			int i_h = 1020;
			if (p_request != null) {
				String i_sh = p_request.getQueryParameter("h", "1020");
				// Any "h" that does not parse becomes -1, and any value of 0 or less skips the
				// thumbnail lookup. Beyond that, the height's value is not used.
				i_h = pIntegerUtil.parseInt(i_sh, 0, i_sh.length(), 10, -1);
			}
			if (i_h > 0) {
				// Use the tallest "<name>-<height>" variant found in the =Thumbs folder
				int i_max = 0;
				String i_ex = pFilenameUtil.getExtension(i_name);
				File i_thumbs = new File(i_parent, "=Thumbs");
				if (i_thumbs.exists()) {
					File[] i_fthumbs = i_thumbs.listFiles();
					if (i_fthumbs != null) {
						for (File i_tfile : i_fthumbs) {
							String i_tname = i_tfile.getName();
							if (i_tname.startsWith(i_filename_noex))
								if (pFilenameUtil.extensionMatches(i_tname, i_ex) || pFilenameUtil.extensionMatches(i_tname, ".m4v")) {
									String i_size = pFilenameUtil.removeExtension(i_tname.substring(i_filename_noex.length()));
									if (i_size.charAt(0) == '-')
										try {
											int i_hh = pIntegerUtil.parseInt(i_size, 1, i_size.length(), 10);
											i_max = Math.max(i_max, i_hh);
										} catch (NumberFormatException e) {
										}
								}
						}
					}
					if (i_max > 0) {
						i_lfile = new File(i_thumbs, i_filename_noex + "-" + i_max + i_ex);
						if (!i_lfile.exists()) {
							i_lfile = new File(i_thumbs, i_filename_noex + "-" + i_max + ".m4v");
						}
					}
				}
			}
			if (i_local) {
				i_result.addMember("mrl_local", toMRL(i_lfile));
			}

			StringBuilder i_rscaled = new StringBuilder();
			// Each scaling size adds at most one entry: the first that exists among the same name,
			// then .m4v, then .mp4. Entries are joined by commas and wrapped in an array.
			for (pMediaLibraryConstants.pScalingSize i_size : pMediaLibraryConstants.SCALING_SIZES) {
				StringBuilder i_scaled = new StringBuilder();
				for (int i_variant = 0; i_variant < 3; i_variant++) {
					i_scaled.setLength(0);
					i_scaled.append(i_size.getThumbFolderName());
					if (i_variant == 0) {
						i_scaled.append(i_name);
					} else if (i_variant == 1) {
						i_scaled.append(i_filename_noex);
						i_scaled.append(".m4v");
					} else {
						i_scaled.append(i_filename_noex);
						i_scaled.append(".mp4");
					}
					String i_sscaled = i_scaled.toString();
					File i_sfile = new File(i_parent, i_sscaled);
					if (i_sfile.exists()) {
						if (i_rscaled.length() > 0) {
							i_rscaled.append(',');
						}
						i_rscaled.append("{\"screen_width\":");
						i_rscaled.append(i_size.getWidthString());
						i_rscaled.append(",\"screen_height\":");
						i_rscaled.append(i_size.getHeightString());
						// Each entry gets its own copy of the URI, so the "scaled" value does not
						// carry over to the next entry.
						pURIAndQueryParameters i_suri = new pURIAndQueryParameters(p_uri.getURI());
						i_suri.putValue("scaled", i_sscaled);
						i_rscaled.append(",\"url\":\"");
						i_rscaled.append(i_suri.toString());
						i_rscaled.append('"');
						if (i_local) {
							i_rscaled.append(",\"mrl_local\":\"");
							pJSON.appendJSON(i_rscaled, toMRL(i_sfile));
							i_rscaled.append('"');
						}
						i_rscaled.append(",\"mime\":\"");
						i_rscaled.append(pHTTPRequestHandler_FileResponse.getMimeType(i_sfile));
						i_rscaled.append("\"}");
						break;
					}
				}
			}
			if (i_rscaled.length() > 0) {
				i_result.addJSONMember("scaled", "[" + i_rscaled + "]");
			}

			Dimension i_dim = p_doc.getMetadata().getDimension();
			if (i_dim != null) {
				i_result.addMember("width", i_dim.width);
				i_result.addMember("height", i_dim.height);
			}
			i_result.addMember("hasAudio", p_doc.hasAudio());
			i_result.addMember("hasMusic", p_doc.hasMusic());
			i_result.addMember("hasVideo", p_doc.getMetadata().hasVideo());

			for (pMediaUtil.METADATA_TYPE i_type : m_technical_types) {
				switch (i_type) {
					case AUDIO_RATE_KBPS:
					case VIDEO_RATE_KBPS:
						// Bit rates are sent converted to kbps.
						i_result.addMember(i_type.getUnderscoreID(), pMediaUtil.METADATA_TYPE.toKbps(i_type.getProvider().toString(p_doc)));
						break;
					case IS_MUSIC_ALBUM: {
						String i_value = i_type.getProvider().toString(p_doc);
						// Flags are sent only when true. An absent member means false.
						if (pBooleanUtil.convertXMLvalue(i_value, false)) {
							i_result.addMember(i_type.getUnderscoreID(), true);
						}
						break;
					}
					case IS_OFFICIAL: {
						String i_value = i_type.getProvider().toString(p_doc);
						if (pBooleanUtil.convertXMLvalue(i_value, false)) {
							i_result.addMember(i_type.getUnderscoreID(), true);
						}
						break;
					}
					case FILE_DOWNLOAD_PAGE_URL:
					case WIKIPEDIA_URL:
						// These URL members are added even when the value is empty.
						i_result.addMember(i_type.getUnderscoreID(), i_type.getProvider().toString(p_doc));
						break;
					case FILE_SIZE:
						break;
					case COPYRIGHT_MUSIC_RECORD_LABEL_NAME:
						break;
					case RELEASED_DATE:
						break;
					// Other types are sent only when they have a non-empty value.
					default:
						String i_value = i_type.getProvider().toString(p_doc);
						if (pString.isValid(i_value)) {
							i_result.addMember(i_type.getUnderscoreID(), i_value);
						}
					break;
				}
			}
			pContentRating i_value = pContentRating.getContentRating(p_doc);
			if (i_value != null) {
				i_result.addMember("metadata_tv_content_rating_icon_url", i_value.getBigIconName());
			}
			i_result.addMember("metadata_provider", pStringProviders.getDefaultInstance("metadata.provider", false).toString(p_doc));

			// "tracks" is always written, even as an empty array.
			i_result.addArray("tracks");

			String i_tracks = pStringProviders.getDefaultInstance("metadata.tracks", false).toString(p_doc);
			if (pString.isValid(i_tracks)) {
				pMediaTrackList i_trackss = new pMediaTrackList(i_tracks);
				if (i_trackss.size() > 0) {
					int i_len = i_trackss.size();
					for (int i = 0; i < i_len; i++) {
						pMediaTrack i_track = i_trackss.get(i);
						i_result.addArrayObject();
						i_track.append(i_result);
						i_result.closeObject();
					}
				}
			}
			i_result.closeArray();

			String i_chapters = xgetMetadata("metadata.chapters.json", p_group, p_doc, null, false);
			// "chapters" is always an array, "[]" when no chapters are found.
			i_result.addJSONMember("chapters", pString.isValid(i_chapters) ? i_chapters : "[]");

			// This lookup may fall back to the async properties. "country" is always present,
			// holding the first listed country or "".
			String i_country = xgetMetadata("metadata.countries", p_group, p_doc, null, true);
			if (pString.isValid(i_country)) {
				String i_st = pStringList.first(i_country);
				if (pString.isValid(i_st)) {
					i_result.addMember("country", i_st);
				} else {
					i_result.addMember("country", "");
				}
			} else {
				i_result.addMember("country", "");
			}
			// The file handler is looked up per library in the static map. A library that has none
			// passes null here.
			CharSequence i_thumbnail_url = pTheaterView.getThumbnailHTTPURL(m_server_libraries_file_resources.get(p_doc.getMediaLibrary()), p_doc.getMediaLibrary(), p_doc);
			if (pString.isValid(i_thumbnail_url)) {
				i_result.addMember("metadata_thumbnail_url", "/rose/", p_doc.getMediaLibrary().getID(), "/resources/", i_thumbnail_url);
			}
		}
	}

}
