package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pUseEncoding;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {

	/**
	 * Both play methods dereference this without a check, so it must be set before either is
	 * called.
	 */
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

	// ############################################################
	// BEGIN:	pHTTPRequest_Handler_Play
	// ############################################################

	public static class pHTTPRequest_Handler_Play extends pHTTPRequest_Handler {

		public static final String[] PLAY_QUERY_PARAMETERS = { "vlcurl", "mode", "transcode", "autoscale" };

		public static pHTTPMessage_Response play(
				pHTTPMessage_Request p_request,
				pMediaLibrary.pMediaDocumentGroup i_group,
				pMediaLibrary.pMediaDocument i_doc,
				pHTTPRequest_Handler_Play p_play) throws Throwable {

			String i_id = p_request.getHeaderValue("x-playback-session-id");
			// With a playback session id header and a handler, the play session is keyed by that
			// id and the request goes straight to the handler; no redirect or JSON is built.
			if (pString.isValid(i_id) && p_play != null) {

				pHTTPUserSession i_session_user = m_data_server_handler_session.getUserSession(p_request);
				createPlaySession(p_request, i_group, i_doc, i_session_user, "x-playback-session-id:" + i_id);
				return p_play.handleImpl(p_request);
			}

			pHTTPUserSession i_session_user = m_data_server_handler_session.getUserSession(p_request);
			pSession i_session = createPlaySession(p_request, i_group, i_doc, i_session_user);
			if (i_session != null) {
				// markAsPlayed defaults to "true"; a value that cannot be converted counts as
				// false.
				boolean i_markAsPlayed = pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("markAsPlayed", "true"), false);
				if (i_markAsPlayed) {

					i_doc.playing(i_session_user.getUsername(), true);
				}
				pURIAndQueryParameters i_uri = new pURIAndQueryParameters(i_session.getURL());

				// With urlformat=simple the parameters are stored on the session, leaving the
				// session URL bare; otherwise they are appended to its query.
				if (pString.equals(p_request.getQueryParameter("urlformat", "normal"), "simple")) {

					for (String i_name : PLAY_QUERY_PARAMETERS) {

						i_session.setQueryParameter(i_name, p_request.getQueryParameter(i_name));
					}
				} else {

					for (String i_name : PLAY_QUERY_PARAMETERS) {

						i_uri.putValue(i_name, p_request.getQueryParameter(i_name));
					}
				}

				if (pString.equals(p_request.getQueryParameter("format"), "json")) {

					pJSONObjectBuilder i_result = new pJSONObjectBuilder();
					i_result.addMember("sid", i_session.getID());

					// Only the first file of the session is reported here.
					playJSON(i_result, p_request, i_session_user, i_uri, i_group, i_doc, i_session.m_data_files[0]);

					return returnJSON(p_request, "{\"files\":[" + i_result + "]}");
				} else {

					String i_redirect = i_uri.toString();
					// A directory session is played through its list.ais listing, with the
					// document title as an optional UTF-8 encoded query value.
					if (i_session.m_data_files[0].isDirectory()) {

						i_redirect += "/list.ais";
						String i_title = pString.valueOf(i_doc.getValue("metadata.title"), null);
						if (pString.isValid(i_title)) {

							i_redirect += "?title=" + pURLEncoder.encode(i_title, pUseEncoding.CHARSET_UTF_8);
						}
					}
					return new pHTTPRequestHandler_TemporaryRedirect(i_redirect).handle(p_request);
				}
			}
			// No play session could be created.
			return null;
		}

		public static pHTTPMessage_Response play(
				pHTTPMessage_Request p_request,
				pMediaLibrary.pMediaDocumentGroup i_group,
				pMediaLibrary.pMediaDocument i_doc,
				pPlaylistFileListDocument i_list) throws Throwable {

			pHTTPUserSession i_session_user = m_data_server_handler_session.getUserSession(p_request);

			pSession i_session = createPlaySession(p_request, i_group, i_list, i_session_user);

			if (i_session != null) {

				boolean i_markAsPlayed = pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("markAsPlayed", "true"), false);
				if (i_markAsPlayed) {

					i_doc.playing(i_session_user.getUsername(), true);
				}
				pURIAndQueryParameters i_uri = new pURIAndQueryParameters(i_session.getURL());

				if (pString.equals(p_request.getQueryParameter("urlformat", "normal"), "simple")) {

					for (String i_name : PLAY_QUERY_PARAMETERS) {

						i_session.setQueryParameter(i_name, p_request.getQueryParameter(i_name));
					}
				} else {

					for (String i_name : PLAY_QUERY_PARAMETERS) {

						i_uri.putValue(i_name, p_request.getQueryParameter(i_name));
					}
				}

				if (pString.equals(p_request.getQueryParameter("format"), "json")) {

					// first.only comes from the playlist values, not from the request.
					boolean i_first_only = pBooleanUtil.convert(i_session.m_data_list.getValue("first.only"));

					int i = 0;
					pJSONObjectBuilder i_result = new pJSONObjectBuilder();
					pSession i_ssession = null;

					i_result.addArray("files");
					for (File i_file : i_session.m_data_files) {

						i_result.addArrayObject();
						// For entries after the first, the sid comes from the play session created
						// for this file in the previous iteration, not from the list session.
						i_result.addMember("sid", i_ssession != null ? i_ssession.getID() : i_session.getID());

						playJSON(i_result, p_request, i_session_user, i_uri, i_group, (pMediaLibrary.pMediaDocument) i_session.m_data_list.elementAt(i), i_file);

						// alternatives: the session's own alternatives if present, otherwise
						// (first only) all further files of the list, after which the loop ends
						if (i_first_only || i_session.m_alts != null && i_session.m_alts.get(i) != null && ((ArrayList<?>) i_session.m_alts.get(i)).size() > 0) {

							i_result.addArray("alt");
							int j = 0;
							// Without session alternatives this is the first.only case: every
							// later file of the list becomes an alternative of the first. Because
							// of the break, this branch closes the entry object itself and the
							// loop ends after one entry.
							if (i_session.m_alts == null || i_session.m_alts.get(i) == null || ((ArrayList<?>) i_session.m_alts.get(i)).size() <= 0) {

								for (File i_afile : i_session.m_data_files) {

									if (j == 0) {

										j++;
										continue;
									}
									i_result.addArrayObject();
									json(i_result, p_request, i_session_user, i_group, (pMediaLibrary.pMediaDocument) i_session.m_data_list.elementAt(j), i_afile);
									i_result.closeObject();
									j++;
								}
								i_result.closeArray();
								i_result.closeObject();
								break;
							} else {

								// m_alts and m_alt_docs are read with the same i and j, so both
								// lists must stay aligned by index.
								for (; j < ((ArrayList<?>) i_session.m_alts.get(i)).size(); j++) {

									i_result.addArrayObject();
									json(
											i_result,
											p_request,
											i_session_user,
											i_group,
											(pMediaLibrary.pMediaDocument) ((ArrayList<?>) i_session.m_alt_docs.get(i)).get(j),
											(File) ((ArrayList<?>) i_session.m_alts.get(i)).get(j));
									i_result.closeObject();
								}
								i_result.closeArray();
							}
						} else {

							// multifile list: each following file gets a play session of its own
							if (i_session.m_data_files.length > 1 && i + 1 < i_session.m_data_files.length) {

								// Reassigns i_doc and i_uri, so the next iteration's playJSON uses
								// this file's own session URL.
								i_doc = (pMediaLibrary.pMediaDocument) i_session.m_data_list.elementAt(i + 1);
								i_ssession = createPlaySession(p_request, i_group, new pPlaylistFileListDocument(i_doc), i_session_user);
								i_uri = new pURIAndQueryParameters(i_ssession.getURL());
							}
						}
						i_result.closeObject();
						i++;
					}
					// Closes the "files" array opened before the loop.
					i_result.closeArray();

					return returnJSON(p_request, i_result.toString());
				} else {

					String i_redirect = i_uri.toString();
					if (i_session.m_data_files[0].isDirectory()) {

						i_redirect += "/list.ais";
						String i_title = pString.valueOf(i_doc.getValue("metadata.title"), null);
						if (pString.isValid(i_title)) {

							i_redirect += "?title=" + pURLEncoder.encode(i_title, pUseEncoding.CHARSET_UTF_8);
						}
					}
					return new pHTTPRequestHandler_TemporaryRedirect(i_redirect).handle(p_request);
				}
			}
			// Only JSON callers get a 404 body; other callers get null.
			if (pString.equals(p_request.getQueryParameter("format"), "json")) {

				return pHTTPMessage_Response.RESPONSE_404_JSON;
			}
			return null;
		}

		/**
		 * Each alternative gets its own play session built from its document's playlist, so it has
		 * its own sid.
		 */
		private static void json(
				pJSONObjectBuilder i_result,
				pHTTPMessage_Request p_request,
				pHTTPUserSession i_session_user,
				pMediaLibrary.pMediaDocumentGroup i_group,
				pMediaLibrary.pMediaDocument p_doc,
				File i_file) throws pUnsupportedEncodingException
		{
			pSession i_ssession = createPlaySession(p_request, i_group, p_doc.getPlaylist(), i_session_user);
			pURIAndQueryParameters i_uri = new pURIAndQueryParameters(i_ssession.getURL());
			i_result.addMember("sid", i_ssession.getID());

			playJSON(i_result,	p_request, i_session_user, i_uri, i_group, p_doc, i_file);
		}

		/**
		 * Builds one JSON object for an existing session from its group, first document and first
		 * file.
		 */
		private static String json(
				pHTTPMessage_Request p_request,
				pHTTPUserSession i_session_user,
				pSession i_ssession) throws pUnsupportedEncodingException
		{
			pJSONObjectBuilder i_result = new pJSONObjectBuilder();

			pURIAndQueryParameters i_uri = new pURIAndQueryParameters(i_ssession.getURL());
			i_result.addMember("sid", i_ssession.getID());

			playJSON(i_result,	p_request, i_session_user, i_uri, i_ssession.getGroup(), i_ssession.getFirstMediaDocument(), i_ssession.getFirstFile());

			return i_result.toString();
		}

	}

	// ############################################################
	// END:		pHTTPRequest_Handler_Play
	// ############################################################
}
