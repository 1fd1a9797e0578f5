package tv.selridor.fwrk.media.library;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaLibrary_FutureTask;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.swing.util.pSwingUtil;

/**
 * Serves the HTTP view actions of the media library: playlist edits, play progress, removal and
 * conversion.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject {

	/**
	 * Shared by every action here. It must be set before any request is handled, since each
	 * handler reads the user session from it.
	 */
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

	static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler {

		/**
		 * Removes a document, a group's objects, or a group-group from the playlist named by
		 * playlist-id. Only DELETE is accepted.
		 */
		private static class pHTTPRequest_Handler_Action_RemoveFromPlaylist extends pHTTPRequest_Handler_Action {

			public pHTTPRequest_Handler_Action_RemoveFromPlaylist() {}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
				// The method is checked before authentication, so a wrong verb gets 405 even
				// without a session.
				if (!p_request.getMethod().equals("DELETE"))
					return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
				pHTTPMessage_Response i_reply = checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				String i_playlist_id = p_request.getQueryParameter("playlist-id");
				// A missing playlist-id is reported as a 200 with an error text, not as a 4xx
				// status.
				if (!pString.isValid(i_playlist_id))
					return new pHTTPMessage_Response(200, "Error: Missing playlist-id parameter");
				// Either the document or the group must be non-null, because the library is taken
				// from whichever is present.
				pMediaLibrary i_library = p_document != null ? p_document.getMediaLibrary() : p_group.getMediaLibrary();
				final pMediaDocumentGroup i_playlist = i_library.getMediaDocumentGroupByID("playlists.medias", i_playlist_id);
				if (i_playlist == null)
					return RESPONSE_JSON_404;
				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				// Playlists with access control need the caller to own them, and ownership alone
				// is enough. Any other playlist needs the admin role instead.
				if (i_playlist instanceof pHasSimpleAccessControl) {
					if (!pRegisteredUser.isOwner(i_playlist, i_session.getRegisteredUser()))
						return pHTTPMessage_Response.RESPONSE_403;
					return handleImpl(p_request, i_playlist, p_group, p_document, p_play);
				}
				i_reply = checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;
				return handleImpl(p_request, i_playlist, p_group, p_document, p_play);
			}

			private pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, final pMediaDocumentGroup i_playlist, pMediaDocumentGroup p_group, pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
				pMediaLibrary_FutureTask i_task = null;
				if (p_document != null) {
					i_task = p_document.getMediaLibrary().removeFromGroup(p_document, i_playlist);
				} else
					if (p_group != null) {
						i_task = p_group.getMediaLibrary().removeFromGroup(p_group.getObjectList(), i_playlist);
					}
				return pHTTPRequest_Handler.handle(p_request, i_task);
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pPlaylistFileListDocument i_list) throws Throwable {
				return RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
				if (!p_request.getMethod().equals("DELETE"))
					return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
				pHTTPMessage_Response i_reply = checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				String i_playlist_id = p_request.getQueryParameter("playlist-id");
				if (!pString.isValid(i_playlist_id))
					return new pHTTPMessage_Response(200, "Error: Missing playlist-id parameter");
				pMediaLibrary i_library = p_groupgroup.getMediaLibrary();
				final pMediaDocumentGroup i_playlist = i_library.getMediaDocumentGroupByID("playlists.medias", i_playlist_id);
				if (i_playlist == null)
					return RESPONSE_JSON_404;
				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				if (i_playlist instanceof pHasSimpleAccessControl) {
					if (!pRegisteredUser.isOwner(i_playlist, i_session.getRegisteredUser()))
						return pHTTPMessage_Response.RESPONSE_403;
					return handleImpl(p_request, i_playlist, p_groupgroup, p_play);
				}
				i_reply = checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;
				return handleImpl(p_request, i_playlist, p_groupgroup, p_play);
			}

			private pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, final pMediaDocumentGroup i_playlist, pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
				// The group-group itself is wrapped as the single object removed from the
				// playlist.
				pMediaLibrary_FutureTask i_task = p_groupgroup.getMediaLibrary().removeFromGroup(new Object[] { p_groupgroup }, i_playlist);
				return pHTTPRequest_Handler.handle(p_request, i_task);
			}

		}

		/**
		 * Records play progress for a document from the "time" parameter, which defaults to "0".
		 * Only POST is accepted.
		 */
		private static class pHTTPRequest_Handler_Action_PlayUpdate extends pHTTPRequest_Handler_Action {

			public pHTTPRequest_Handler_Action_PlayUpdate() {}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
				if (!p_request.getMethod().equals("POST"))
					return new pHTTPMessage_Response(pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED);
				pHTTPMessage_Response i_reply = checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				String i_time = p_request.getQueryParameter("time", "0");
				try {
					// Only the digits before the first dot are parsed, so "12.75" gives 12. A dot
					// at index 0 is not treated as a separator and the whole string is passed on.
					int i_dot = i_time.indexOf('.');
					long i_ltime = pLongUtil.parsePositiveLong(i_time, 0, i_dot > 0 ? i_dot : i_time.length(), 10);
					if (pStaticTraceImpl.isDebugEnabled())
						pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Playing update: ", pString.toString(i_ltime));
					p_document.playingUpdated(i_session.getUsername(), i_ltime, true);
				} catch (NumberFormatException ex) {
					if (pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Invalid time parameter: ", i_time);
				}
				return pHTTPRequest_Handler.RESPONSE_JSON_200;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pPlaylistFileListDocument i_list) throws Throwable {
				return null;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
				return null;
			}

		}

		/**
		 * Copies a document, or the filtered documents of a group or group-group, into the
		 * playlist named by playlist-id.
		 */
		private static class pHTTPRequest_Handler_Action_AddToPlaylist extends pHTTPRequest_Handler_Action {

			public pHTTPRequest_Handler_Action_AddToPlaylist() {}

			private pMediaLibrary_FutureTask handle(pMediaLibrary i_library, final pMediaDocumentGroup i_playlist, List<pMediaDocument> i_list) {
				// Callers never pass an empty list. One document goes through the single-object
				// copy, and two or more go through the array form.
				switch (i_list.size()) {
					case 1:
						return i_library.copyToGroup(i_list.get(0), i_playlist);
					default:
						return i_library.copyToGroup(i_list.toArray(pMediaDocument.OBJECTDOCUMENTS_EMPTY_ARRAY), i_playlist);
				}
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
				pHTTPMessage_Response i_reply = checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				String i_playlist_id = p_request.getQueryParameter("playlist-id");
				if (!pString.isValid(i_playlist_id))
					return new pHTTPMessage_Response(200, "Error: Missing playlist-id parameter");
				pMediaLibrary i_library = p_document != null ? p_document.getMediaLibrary() : p_group.getMediaLibrary();
				final pMediaDocumentGroup i_playlist = i_library.getMediaDocumentGroupByID("playlists.medias", i_playlist_id);
				if (i_playlist == null)
					return RESPONSE_JSON_404;
				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				if (i_playlist instanceof pHasSimpleAccessControl) {
					if (!pRegisteredUser.isOwner(i_playlist, i_session.getRegisteredUser()))
						return pHTTPMessage_Response.RESPONSE_403;
					return handleImpl(p_request, i_playlist, p_group, p_document, p_play);
				}
				i_reply = checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;
				return handleImpl(p_request, i_playlist, p_group, p_document, p_play);
			}

			private pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, final pMediaDocumentGroup i_playlist, pMediaDocumentGroup p_group, pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
				pMediaLibrary_FutureTask i_task = null;
				if (p_document != null) {
					i_task = p_document.getMediaLibrary().copyToGroup(p_document, i_playlist);
				} else
					if (p_group != null) {
						pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
						ArrayList<pMediaDocument> i_list = new ArrayList<pMediaDocument>(p_group.size());
						// Documents are gathered in the group's list order, so the copy keeps the
						// order the user sees. Those hidden by the session's filter are left out.
						for (Object i_doc : p_group.getObjectList(p_group.getListComparator())) {
							if ((i_doc instanceof pMediaDocument) && pTheaterView.getFilter(i_session, ((pMediaDocument) i_doc).getMediaLibrary()).accept(i_doc))
								i_list.add((pMediaDocument) i_doc);
						}
						// If the filter hides every document, an empty JSON reply is returned and
						// no task is started.
						if (i_list.isEmpty()) {
							return pHTTPRequest_Handler_View.returnJSON(p_request, null);
						}
						i_task = handle(p_group.getMediaLibrary(), i_playlist, i_list);
					}
				return pHTTPRequest_Handler.handle(p_request, i_task);
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pPlaylistFileListDocument i_list) throws Throwable {
				return RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
				pHTTPMessage_Response i_reply = checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				String i_playlist_id = p_request.getQueryParameter("playlist-id");
				if (!pString.isValid(i_playlist_id))
					return new pHTTPMessage_Response(200, "Error: Missing playlist-id parameter");
				pMediaLibrary i_library = p_groupgroup.getMediaLibrary();
				final pMediaDocumentGroup i_playlist = i_library.getMediaDocumentGroupByID("playlists.medias", i_playlist_id);
				if (i_playlist == null)
					return RESPONSE_JSON_404;
				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				if (i_playlist instanceof pHasSimpleAccessControl) {
					if (!pRegisteredUser.isOwner(i_playlist, i_session.getRegisteredUser()))
						return pHTTPMessage_Response.RESPONSE_403;
					return handleImpl(p_request, i_playlist, p_groupgroup, p_play);
				}
				i_reply = checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;
				return handleImpl(p_request, i_playlist, p_groupgroup, p_play);
			}

			private pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, final pMediaDocumentGroup i_playlist, pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				ArrayList<pMediaDocument> i_list = new ArrayList<pMediaDocument>();
				for (Object i_group : p_groupgroup.getObjectList(p_groupgroup.getListComparator())) {
					if (!(i_group instanceof pMediaDocumentGroup))
						continue;
					// The filter comes from each group's own library. A group must pass it before
					// any of its documents are looked at, and each document must pass it too.
					pFilter i_filter = pTheaterView.getFilter(i_session, ((pMediaDocumentGroup) i_group).getMediaLibrary());
					if (!i_filter.accept(i_group))
						continue;
					for (Object i_doc : ((pMediaDocumentGroup) i_group).getObjectList(((pMediaDocumentGroup) i_group).getListComparator())) {
						if ((i_doc instanceof pMediaDocument) && i_filter.accept(i_doc))
							i_list.add((pMediaDocument) i_doc);
					}
				}
				if (i_list.isEmpty()) {
					return pHTTPRequest_Handler_View.returnJSON(p_request, null);
				}
				return pHTTPRequest_Handler.handle(p_request, handle(p_groupgroup.getMediaLibrary(), i_playlist, i_list));
			}

		}

		/**
		 * Removes a document or a group from the library once the admin-or-owner check passes.
		 */
		private static class pHTTPRequest_Handler_Action_Remove extends pHTTPRequest_Handler_Action {

			public pHTTPRequest_Handler_Action_Remove() {}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
				return handleAdminOrOwner(p_request, p_group, p_document, p_play);
			}

			@Override
			protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
				// Recycling is on unless the request turns it off.
				boolean i_recycle = getBoolean(p_request, "recycle", true);
				if (p_document != null) {
					// Checked first, so neither force nor delete-file can get past a document that
					// refuses removal.
					if (!p_document.userCanRemove())
						return pHTTPMessage_Response.RESPONSE_403;
					boolean i_delete = getBoolean(p_request, "delete-file", false);
					boolean i_force = getBoolean(p_request, "force", false);
					// Force skips the resolved-file check below. Without it, a document whose file
					// cannot be resolved ends in 404.
					if (i_force) {
						pMediaLibrary_FutureTask i_task = p_document.getMediaLibrary().remove(p_document, i_delete, false, i_recycle);
						return pHTTPRequest_Handler.handle(p_request, i_task);
					}
					File i_file = p_document.getResolvedFile();
					if (i_file != null) {
						pMediaLibrary_FutureTask i_task = p_document.getMediaLibrary().remove(p_document, i_delete, false, i_recycle);
						return pHTTPRequest_Handler.handle(p_request, i_task);
					}
				} else
					if (p_group != null) {
						// Groups never delete files, whatever delete-file says.
						pMediaLibrary_FutureTask i_task = p_group.getMediaLibrary().remove(p_group, false, false, i_recycle);
						return pHTTPRequest_Handler.handle(p_request, i_task);
					}
				return RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pPlaylistFileListDocument i_list) throws Throwable {
				return RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
				return RESPONSE_JSON_404;
			}

		}

		/**
		 * Helpers for conversion: choosing the output file and building the re-import step that
		 * runs afterwards.
		 */
		static class pHTTPRequest_Handler_Action_Convert extends pHTTPRequest_Handler_Action {

			public pHTTPRequest_Handler_Action_Convert() {}

			protected static File getOutputFile(pHTTPMessage_Request p_request, File i_file) {
				File i_out = null;
				String i_name = p_request.getQueryParameter("name");
				if (pString.isValid(i_name)) {
					i_out = new File(i_name);
					if (!i_out.isAbsolute())
						i_out = new File(i_file.getParentFile(), i_name);
					// A "name" that resolves outside the source file's folder is dropped, whether
					// it was relative or absolute, and the default below is used.
					if (!isInsideFolder(i_file.getParentFile(), i_out))
						i_out = null;
				}
				if (i_out == null) {
					// The default is the input name with its extension replaced, e.g. "clip.avi"
					// gives "clip.m4v" in the same folder.
					i_out = new File(i_file.getParentFile(),
							new StringBuilder(String.valueOf(pFilenameUtil.removeExtension(i_file.getName())))
							.append(".").append("m4v").toString());
				}
				return i_out;
			}

			private static boolean isInsideFolder(File p_folder, File p_file) {
				try {
					// A null folder (a file with no parent) is checked against the current working
					// directory.
					String i_base = (p_folder != null ? p_folder : new File(".")).getCanonicalPath();
					String i_path = p_file.getCanonicalPath();
					// Without the trailing separator, a base of "/media/tv" would also match
					// "/media/tv2/x.m4v". With it, only paths under "/media/tv/" pass.
					if (!i_base.endsWith(File.separator))
						i_base = i_base + File.separator;
					return i_path.startsWith(i_base);
				} catch (IOException e) {
					return false;
				}
			}

			protected static Runnable getImportRunnable(pHTTPMessage_Request p_request, final pMediaDocument p_document, final File i_file) {
				Runnable p_runnable = null;
				// Import defaults to on. With import=false no runnable is built and null is
				// returned.
				boolean i_import = getBoolean(p_request, "import", true);
				if (i_import) {
					// The request, document and input file travel in the data array and are read
					// back by index in run().
					p_runnable = new pSwingUtil.pRunnable(new Object[] { p_request, p_document, i_file }) {

						@Override
						public void run() {
							pHTTPMessage_Request p_request = (pHTTPMessage_Request) getData()[0];
							pMediaDocument p_document = (pMediaDocument) getData()[1];
							File p_file_input = (File) getData()[2];
							try {
								// The output file is worked out again from the request at run
								// time, so it matches the one chosen by getOutputFile.
								pHTTPMessage_Response i_response = pHTTPRequest_Handler_Action_ReImport.reimport(p_request, p_document, pHTTPRequest_Handler_Action_Convert.getOutputFile(p_request, p_file_input), pMediaLibraryHTTPViewer.getMetadata(p_document));
								// Output holds the reply and its x-status-id header. On failure
								// the trace is printed and no output is set.
								setOutputData(new Object[] { i_response, i_response.getHeaderValue("x-status-id") });
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}

					};
				}
				return p_runnable;
			}

		}

	}

}
