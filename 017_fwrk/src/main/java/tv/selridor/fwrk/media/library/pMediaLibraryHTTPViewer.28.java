/*
 * Defines HTTP action handlers nested in a view handler; each answers a request aimed at a media
 * library document, document group or group of groups. One action rewrites per-user allow and deny
 * filters, one suggests a file name from posted metadata, one exports matching media as playlist
 * text, and one takes form-posted pictures into a folder. All of them reach registered users and
 * user sessions through the one static session handler. The filename and picture actions, and
 * access changes on a group of groups, check authentication and then the admin role before any
 * other work.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import tv.selridor.fwrk.document.file.pURLFileDocumentType;
import tv.selridor.fwrk.media.dlna.pDirectoryService;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.data.pMusic_Song;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessageHeader;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.string.pContentTypeString;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pFilter;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {

	/**
	 * Shared by every nested handler for the registered-user list and per-request user sessions;
	 * it must be assigned before any request reaches these handlers, since they dereference it
	 * without a null check.
	 */
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

	static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler {

		private static class pHTTPRequest_Handler_Action_SetAccess extends pHTTPRequest_Handler_Action {

			public pHTTPRequest_Handler_Action_SetAccess() {
			}

			/**
			 * Reads from the urlencoded form body only for a POST whose Content-Type MIME type is
			 * application/x-www-form-urlencoded; every other request, including a POST with
			 * another or no content type, is read from the URL query string.
			 */
			private String getQueryParameter(pHTTPMessage_Request p_request, String p_name) {
				final pHTTPMessageHeaderUtil.pContentType i_content = pHTTPMessageHeaderUtil.getHeader_ContentType(p_request);
				final boolean i_post = p_request.getMethod().equals("POST") && (i_content != null) && pString.equals(i_content.getMIMEType(), "application/x-www-form-urlencoded");
				return i_post ? p_request.getBody_QueryParameter(p_name) : p_request.getQueryParameter(p_name);
			}

			/**
			 * Only one target is touched: a non-null group wins over the document, and with both
			 * null nothing happens.
			 */
			private void removeFromAllowFilter(final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final String i_username) {
				if (p_group != null) {
					p_group.getMediaLibrary().getFilterAllow(i_username).remove(p_group);
				} else if (p_document != null) {
					p_document.getMediaLibrary().getFilterAllow(i_username).remove(p_document);
				}
			}

			private void removeFromDenyFilter(final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final String i_username) {
				if (p_group != null) {
					p_group.getMediaLibrary().getFilterDeny(i_username).remove(p_group);
				} else if (p_document != null) {
					p_document.getMediaLibrary().getFilterDeny(i_username).remove(p_document);
				}
			}

			/**
			 * Document and group requests are passed to the inherited handleAdminOrOwner; the
			 * filter changes themselves live in handleImpl.
			 */
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
				return handleAdminOrOwner(p_request, p_group, p_document, p_play);
			}

			private void allow(String i_username, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document) {
				if (p_group != null) {
					p_group.getMediaLibrary().getFilterAllow(i_username).add(p_group);
				} else if (p_document != null) {
					p_document.getMediaLibrary().getFilterAllow(i_username).add(p_document);
				}
			}

			@Override
			protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
				// The allow list replaces the old one instead of extending it: each registered
				// user named in the comma-separated value is added to the target's allow filter
				// and every other registered user is removed. For example allow=u1,u2 with
				// registered users u1, u2 and u3 leaves only u1 and u2 allowed.
				final String i_allow = getQueryParameter(p_request, "allow");
				if (pString.isValid(i_allow)) {
					final List<String> i_users = pStringList.split(i_allow, ",");
					for (final Object i_obj : pMediaLibraryHTTPViewer.m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList()) {
						final pRegisteredUser i_user = (pRegisteredUser) i_obj;
						final String i_username = i_user.getName();
						if (i_users.contains(i_username)) {
							allow(i_username, p_group, p_document);
						} else {
							removeFromAllowFilter(p_group, p_document, i_username);
						}
					}
				} else {
					// A missing or invalid allow value clears the target from the allow filter of
					// every registered user and of the directory-service user; that user is
					// handled in this branch only.
					for (final Object i_obj : pMediaLibraryHTTPViewer.m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList()) {
						final pRegisteredUser i_user = (pRegisteredUser) i_obj;
						removeFromAllowFilter(p_group, p_document, i_user.getName());
					}
					removeFromAllowFilter(p_group, p_document, pDirectoryService.getUser().getName());
				}
				// Deny is processed like allow, and i_denied_once records whether at least one
				// registered user was actually added to a deny filter.
				final String i_deny = getQueryParameter(p_request, "deny");
				boolean i_denied_once = false;
				if (pString.isValid(i_deny)) {
					final List<String> i_users = pStringList.split(i_deny, ",");
					for (final Object i_obj : pMediaLibraryHTTPViewer.m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList()) {
						final pRegisteredUser i_user = (pRegisteredUser) i_obj;
						final String i_username = i_user.getName();
						if (i_users.contains(i_username)) {
							if (p_group != null) {
								p_group.getMediaLibrary().getFilterDeny(i_username).add(p_group);
								i_denied_once = true;
							} else if (p_document != null) {
								p_document.getMediaLibrary().getFilterDeny(i_username).add(p_document);
								i_denied_once = true;
							}
						} else {
							removeFromDenyFilter(p_group, p_document, i_username);
						}
					}
				} else {
					for (final Object i_obj : pMediaLibraryHTTPViewer.m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList()) {
						removeFromDenyFilter(p_group, p_document, ((pRegisteredUser) i_obj).getName());
					}
					removeFromDenyFilter(p_group, p_document, pDirectoryService.getUser().getName());
				}
				// The "deny" property holds "true" or "false" from i_denied_once, so a deny value
				// that names no registered user still stores "false".
				if (p_group != null) {
					p_group.setProperty("deny", Boolean.toString(i_denied_once));
					p_group.updated();
				} else if (p_document != null) {
					p_document.setProperty("deny", Boolean.toString(i_denied_once));
					p_document.updated();
				}
				return pHTTPRequest_Handler.RESPONSE_JSON_200;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable {
				return pHTTPRequest_Handler_View.returnJSON(p_request, null);
			}

			/**
			 * For a group of groups, the raw allow and deny strings are stored as properties, null
			 * when absent, with no per-user filter changes, and the library is saved here, which
			 * handleImpl does not do.
			 */
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if (i_reply != null) {
					return i_reply;
				}
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null) {
					return i_reply;
				}
				p_groupgroup.setProperty("allowed", getQueryParameter(p_request, "allow"));
				p_groupgroup.setProperty("denied", getQueryParameter(p_request, "deny"));
				p_groupgroup.updated();
				p_groupgroup.getMediaLibrary().save();
				return pHTTPRequest_Handler.RESPONSE_JSON_200;
			}
		}

		private static class pHTTPRequest_Handler_Action_SuggestFilename extends pHTTPRequest_Handler_Action {

			public pHTTPRequest_Handler_Action_SuggestFilename() {
			}

			/**
			 * Collects each metadata value that was sent, read under the type's underscore ID but
			 * keyed by its plain ID, plus filename_new; parameters that were not sent leave no
			 * key, so later lookups return null.
			 */
			private HashMap<String, String> getValues(pHTTPMessage_Request p_request) {
				final pHTTPMessageHeaderUtil.pContentType i_content = pHTTPMessageHeaderUtil.getHeader_ContentType(p_request);
				final boolean i_post = p_request.getMethod().equals("POST") && (i_content != null) && i_content.getMIMEType().equals("application/x-www-form-urlencoded");
				final HashMap<String, String> i_values = new HashMap<>();
				for (final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
					final String i_key = i_type.getID();
					final String i_value = i_post ? p_request.getBody_QueryParameter(i_type.getUnderscoreID()) : p_request.getQueryParameter(i_type.getUnderscoreID());
					if (i_value != null) {
						i_values.put(i_key, i_value);
					}
				}
				final String i_filename_new = i_post ? p_request.getBody_QueryParameter("filename_new") : p_request.getQueryParameter("filename_new");
				if (i_filename_new != null) {
					i_values.put("filename_new", i_filename_new);
				}
				return i_values;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if (i_reply != null) {
					return i_reply;
				}
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null) {
					return i_reply;
				}
				final HashMap<String, String> i_values = getValues(p_request);
				// The three type checks below are not chained; at most one builder is expected to
				// match the given type, and each gets the current name plus the metadata fields it
				// uses.
				final String i_type = pString.valueOf(i_values.get("metadata.type"), null);
				final String i_current = pString.valueOf(i_values.get("filename_new"), null);
				CharSequence i_new = null;
				if (pString.equals(i_type, pMediaLibraryConstants.getTypesForTVShowMedias())) {
					i_new = pTVShows_Episode.getFilename(p_document, i_current, i_type, i_values.get("metadata.title"), i_values.get("metadata.show"), i_values.get("metadata.season"), i_values.get("metadata.tv.episode"));
				}
				if (pString.fastEquals(i_type, "Movie")) {
					i_new = pMovies_Media.getFilename(p_document, i_current, i_values.get("metadata.title"), i_values.get("metadata.year"), i_values.get("metadata.lang"));
				}
				if (pString.fastEquals(i_type, "Music")) {
					i_new = pMusic_Song.getFilename(p_document, i_current, i_values.get("metadata.artist"), i_values.get("metadata.title"), i_values.get("metadata.album"), i_values.get("metadata.albumArtist"), i_values.get("metadata.track"));
				}
				// Without a suggestion, fall back to the current file or folder name
				if (!pString.isValid(i_new)) {
					if (p_document != null) {
						final File i_file = p_document.getFile();
						i_new = i_file.getName();
					} else if (p_group != null) {
						i_new = p_group.getName();
					}
				}
				// A suggestion comes back as a one-member JSON object under "filename", built with
				// the "while(1);" prefix; with no suggestion and no document or group, an empty
				// JSON reply is sent instead.
				if (pString.isValid(i_new)) {
					return pHTTPRequest_Handler_View.returnUnprotectedJSON(p_request, new pJSONObjectBuilder.pSingleMemberJSONObjectBuilder("while(1);", "filename", i_new).toJSONString());
				}
				return pHTTPRequest_Handler_View.returnJSON(p_request, null);
			}

			/**
			 * Suggestions only apply to a document or group, so playlist and group-of-groups
			 * requests get a 404.
			 */
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable {
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
		}

		private static class pHTTPRequest_Handler_Action_SaveAsPlaylistFile extends pHTTPRequest_Handler_Action {

			public pHTTPRequest_Handler_Action_SaveAsPlaylistFile() {
			}

			/**
			 * Writes one CRLF-terminated line, and only when the filter is null or accepts the
			 * document and it resolves to a file. An internet shortcut yields its target URL; any
			 * other file yields its absolute path with backslashes as forward slashes, so
			 * C:\Media\a.mp3 becomes C:/Media/a.mp3.
			 */
			private void append(pFilter i_filter, pAppendable i_result, pMediaLibrary.pMediaDocument i_doc) {
				if ((i_filter == null) || i_filter.accept(i_doc)) {
					final File i_file = i_doc.getResolvedFile();
					if (i_file != null) {
						// Internet shortcuts are written as their target URL
						if (pURLFileDocumentType.getDefaultInstance().accept(i_file)) {
							i_result.append(tv.selridor.ptools.util.pURLUtil.getInternetShortcutFileURL(i_file).toString());
							i_result.append('\r');
							i_result.append('\n');
						} else {
							i_result.append(i_file.getAbsolutePath().replace('\\', '/'));
							i_result.append('\r');
							i_result.append('\n');
						}
					}
				}
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
				// i_pls chooses the numbered "FileN=" layout with a leading "[playlist]" header
				// over plain one-path-per-line text.
				final boolean i_pls = p_request.queryParameterEquals("format", "m3u", "pls");
				// A single document gives a one-entry playlist named after the document.
				if (p_document != null) {
					final pFilter i_filter = pTheaterView.getFilter(pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request), p_document.getMediaLibrary());
					final pBaseStringBuilder i_result = new pBaseStringBuilder();
					if (i_pls) {
						i_result.append("File1=");
					}
					append(i_filter, i_result, p_document);
					if (i_pls) {
						i_result.insert(0, "[playlist]\r\nNumberOfEntries=1\r\n");
					}
					return handle(p_request, i_result, p_document.getName());
				}
				// Group members are written in the order of the group's own list comparator.
				if (p_group != null) {
					final pFilter i_filter = pTheaterView.getFilter(pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request), p_group.getMediaLibrary());
					final pBaseStringBuilder i_result = new pBaseStringBuilder();
					int n = 0;
					final Iterator iterator = p_group.getObjectList(p_group.getListComparator()).iterator();
					while (true) {
						if (!iterator.hasNext()) {
							if (i_pls) {
								// The header goes in at position 0 only after the loop, because
								// the entry count is known only once every member has been seen.
								i_result.insert(0, pStringUtil.concat("[playlist]\r\nNumberOfEntries=", pString.toString(n), "\r\n"));
							}
							return handle(p_request, i_result, p_group.getName());
						}
						final Object i_doc = iterator.next();
						// Filter and resolved-file checks happen before the "FileN=" prefix is
						// written, so numbering counts only written entries: three documents with
						// one rejected give File1, File2 and NumberOfEntries=2.
						if ((i_doc instanceof pMediaLibrary.pMediaDocument) && ((i_filter == null) || i_filter.accept(i_doc)) && (((pMediaLibrary.pMediaDocument) i_doc).getResolvedFile() != null)) {
							if (i_pls) {
								i_result.append("File");
								i_result.append(n + 1);
								i_result.append('=');
							}
							append(i_filter, i_result, (pMediaLibrary.pMediaDocument) i_doc);
							n++;
						}
					}
				}
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable {
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
				// Only documents one level below each member group are listed; members that are
				// not groups and deeper nesting are skipped.
				if (p_groupgroup == null) {
					return pHTTPRequest_Handler.RESPONSE_JSON_404;
				}
				final boolean i_pls = p_request.queryParameterEquals("format", "m3u", "pls");
				final pFilter i_filter = pTheaterView.getFilter(pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request), p_groupgroup.getMediaLibrary());
				final pBaseStringBuilder i_result = new pBaseStringBuilder();
				int n = 0;
				final Iterator iterator = p_groupgroup.getObjectList(p_groupgroup.getListComparator()).iterator();
				while (true) {
					if (!iterator.hasNext()) {
						if (i_pls) {
							i_result.insert(0, pStringUtil.concat("[playlist]\r\nNumberOfEntries=", pString.toString(n), "\r\n"));
						}
						return handle(p_request, i_result, p_groupgroup.getName());
					}
					final Object i_group = iterator.next();
					if (i_group instanceof pMediaLibrary.pMediaDocumentGroup) {
						for (final Object i_doc : ((pMediaLibrary.pMediaDocumentGroup) i_group).getObjectList(((pMediaLibrary.pMediaDocumentGroup) i_group).getListComparator())) {
							if (i_doc instanceof pMediaLibrary.pMediaDocument) {
								if (i_pls) {
									i_result.append("File");
									i_result.append(n + 1);
									i_result.append('=');
								}
								append(i_filter, i_result, (pMediaLibrary.pMediaDocument) i_doc);
								n++;
							}
						}
					}
				}
			}

			/**
			 * Wraps the playlist text in a text response with an inline Content-Disposition file
			 * name made from p_name.
			 */
			private pHTTPMessage_Response handle(pHTTPMessage_Request p_request, CharSequence i_result, String p_name) throws Throwable {
				final String i_sresult = i_result.toString();
				// Text with any non-ASCII character is sent as application/text under an .m3u8
				// file name, built from p_name from the basename index to the end with ' ' as the
				// replacement character.
				final boolean i_utf8 = pString.hasNonASCIIChars(i_result);
				pHTTPRequestHandler_TextResponse i_response = null;
				if (i_utf8) {
					final pBaseStringBuilder i_sb = new pBaseStringBuilder("inline; filename=\"");
					pFilenameUtil.toFilename(i_sb, p_name, pFilenameUtil.indexOfBasename(p_name), p_name.length(), ' ');
					i_sb.append(".m3u8\"");
					i_response = new pHTTPRequestHandler_TextResponse("application/text", i_sresult, System.currentTimeMillis());
					i_response.setHeaderValue(200, pHTTPMessage.LHEADER_NAME_CONTENT_DISPOSITION, i_sb.toString());
				} else {
					try {
						// Pure ASCII text is declared as text/x-mpegurl in CP1252 under an .m3u
						// file name, built from the start of p_name up to the basename index with
						// '-' as the replacement character.
						final String i_cp = new String(i_sresult.getBytes(), "CP1252");
						i_response = new pHTTPRequestHandler_TextResponse("text/x-mpegurl; charset=\"CP1252\"", i_cp, System.currentTimeMillis());
					} catch (final UnsupportedEncodingException ex) {
						ex.printStackTrace();
						i_response = new pHTTPRequestHandler_TextResponse("application/text", i_result.toString(), System.currentTimeMillis());
					}
					final pBaseStringBuilder i_inline = new pBaseStringBuilder();
					i_inline.append("inline; filename=\"");
					pFilenameUtil.toFilename(i_inline, p_name, 0, pFilenameUtil.indexOfBasename(p_name, 0, p_name.length()), '-');
					i_inline.append(".m3u\"");
					i_response.setHeaderValue(200, pHTTPMessage.LHEADER_NAME_CONTENT_DISPOSITION, i_inline.toString());
				}
				return i_response.handle(p_request);
			}
		}

		private static class pHTTPRequest_Handler_Action_AddPictures extends pHTTPRequest_Handler_Action {

			/**
			 * The three tables hold 256 precomputed indexed field names each, indices 0 to 255,
			 * one table per field prefix, built once when the class loads.
			 */
			private static final String[] IMAGE_URI = new String[256];

			private static final String[] IMAGE_NAME = new String[256];

			private static final String[] IMAGE_LASTMODIFIED = new String[256];

			// Precomputed indexed form field names
			static {
				// One builder is shared across all three loops and passed into each append call.
				final pBaseStringBuilder i_sb = new pBaseStringBuilder();
				for (int i = 0; i < IMAGE_URI.length; i++) {
					IMAGE_URI[i] = pBaseStringBuilder.append(i_sb, "image-uri", i);
				}
				for (int i = 0; i < IMAGE_NAME.length; i++) {
					IMAGE_NAME[i] = pBaseStringBuilder.append(i_sb, "image-name", i);
				}
				for (int i = 0; i < IMAGE_LASTMODIFIED.length; i++) {
					IMAGE_LASTMODIFIED[i] = pBaseStringBuilder.append(i_sb, "image-lastModified", i);
				}
			}

			public pHTTPRequest_Handler_Action_AddPictures() {
			}

			/**
			 * Only this overload is defined here, so pictures are added for document requests
			 * alone; group and playlist requests use the inherited handlers.
			 */
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
				// Checks run in a fixed order, each able to end the request: POST method,
				// Content-Type present, urlencoded form, authentication, then admin role.
				pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil.checkPostMethod(p_request);
				if (i_reply != null) {
					return i_reply;
				}
				if (pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null) {
					return pHTTPRequest_Handler.RESPONSE_JSON_404;
				}
				if (!pContentTypeString.valueEquals(p_request.getHeaderValue(pHTTPMessageHeader.LHEADER_NAME_CONTENT_TYPE), "application/x-www-form-urlencoded")) {
					return pHTTPRequest_Handler.RESPONSE_JSON_404;
				}
				i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if (i_reply != null) {
					return i_reply;
				}
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null) {
					return i_reply;
				}
				// The document must resolve to an existing directory; the group argument is
				// ignored, and a missing document, a missing file or a plain file gives a 404.
				if (p_document != null) {
					final File i_folder = p_document.getResolvedFile();
					if ((i_folder != null) && i_folder.isDirectory()) {
						// A non-null reply from handleURLFormData is returned as is; otherwise an
						// empty JSON reply is sent.
						if ((i_reply = handleURLFormData(p_request, i_folder)) != null) {
							return i_reply;
						}
						return pHTTPRequest_Handler_View.returnJSON(p_request, null);
					}
				}
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
		}
	}
}
