/*
 * Serves HTTP actions on media library items: converting documents or groups through
 * pConversionManager, renaming a document's parent folder, starting a metadata search, and
 * building artwork and metadata JSON. Each public handle checks authentication first and then
 * dispatches on the request parameters and on which target (document, group, group of groups,
 * playlist) was resolved. A conversion yields an id string that callers wrap as {"async": true,
 * "statusid": id}, and a later request with status=true and that statusid polls the conversion
 * manager for completion. The static session handler is shared state that the play_url conversion
 * path reads.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.document.pImageDocument;
import tv.selridor.fwrk.media.impl.pMetadataAndFile;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.media.transcode.pConversionManager;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.pURLDecoder;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.swing.util.pSwingUtil;

/**
 * A media library http viewer.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject {

	/**
	 * Shared by all handlers in this class; the play_url branch of the convert action looks up the
	 * user session here, so it must be set before such requests are served.
	 */
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

	static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler {

		private static class pHTTPRequest_Handler_Action_Convert extends pHTTPRequest_Handler_Action {

			/**
			 * Parameter names copied unconditionally into the conversion metadata by
			 * prepareConvertionMetadata, whether or not the request carries them.
			 */
			private static final String[] OPTIONS = new String[] { "width", "width-percent", "height", "height-percent" };

			/**
			 * Single-output conversion: returns either an error response or the conversion id
			 * string. Checks run in this order: 404 when no input exists, 404 naming the first
			 * missing input when only some exist, conflict when the output exists without
			 * replace=true, 422 when convert throws IllegalArgumentException or
			 * IllegalStateException, and 500 when convert returns null.
			 */
			private Object handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, List<pMetadata> p_infiles,
			        File i_out, Runnable p_runnable) throws Throwable {

				// no input is existing
				if (pFileUtil.getFirstExistentFile(p_infiles) == null) { return pHTTPRequest_Handler_View.returnJSON(
				        pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists"); }

				// check for non existing input file
				File i_efile;
				// Reached only when at least one input exists, so this message separates partly
				// missing inputs from the all-missing case above.
				if ((i_efile = pFileUtil.getFirstNonExistentFile(p_infiles)) != null) { return pHTTPRequest_Handler_View
				        .returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(),
				                pFilenameUtil.getName("Input file does not exist: ", i_efile).toString()); }

				// check conflicts
				boolean i_replace = pHTTPMessage_RequestUtil.getBoolean(p_request, "replace", false);
				// replace defaults to false, so an existing output blocks the job unless the
				// request opts in; this conflict reply carries no file name, unlike the list
				// overload.
				if (i_out.exists() && !i_replace) { return pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT; }

				// call the conversion
				try {
					// p_runnable may be null when import is switched off; it is handed to the
					// manager together with the library's error handler.
					String i_id = pConversionManager.getDefaultInstance().convert(p_infiles, i_out, p_runnable,
					        p_library.getErrorEventHandler());
					if (i_id != null) { return i_id; }
				} catch (IllegalArgumentException ex) {
					// Both argument and state errors from the manager map to 422 with the
					// exception message prefixed by "Error: ".
					return pHTTPRequest_Handler_View.returnJSON(422, "Error: ".concat(ex.getMessage()));
				} catch (IllegalStateException ex) {
					return pHTTPRequest_Handler_View.returnJSON(422, "Error: ".concat(ex.getMessage()));
				}
				// Reached only when convert returned a null id without throwing.
				return pHTTPRequest_Handler.RESPONSE_JSON_500;
			}

			/**
			 * Multi-output variant used by batch mode: same input checks, but the conflict check
			 * scans every planned output and names the first one that already exists.
			 */
			private Object handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, List<pMetadata> p_infiles,
			        List<File> p_outfiles, Runnable p_runnable) throws Throwable {

				// no input is existing
				if (pFileUtil.getFirstExistentFile(p_infiles) == null) { return pHTTPRequest_Handler_View.returnJSON(
				        pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists"); }

				// check for non existing input file
				File i_efile;
				if ((i_efile = pFileUtil.getFirstNonExistentFile(p_infiles)) != null) { return pHTTPRequest_Handler_View
				        .returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(),
				                pFilenameUtil.getName("Input file does not exist: ", i_efile).toString()); }

				// check conflicts
				boolean i_replace = pHTTPMessage_RequestUtil.getBoolean(p_request, "replace", false);
				// Because of the short-circuit, outputs are only scanned when replace is false;
				// i_efile is reused to hold the clashing output.
				if (!i_replace && (i_efile = pFileUtil.getFirstExistentFile(p_outfiles)) != null) {
					return pHTTPRequest_Handler_View.returnJSON(pHTTPMessage_Response.RESPONSE_CONFLICT.getCode(),
					        pFilenameUtil.getName("Output file already exists: ", i_efile).toString());
				}

				// call the conversion
				try {
					String i_id = pConversionManager.getDefaultInstance().convert(p_infiles, p_outfiles, p_runnable,
					        p_library.getErrorEventHandler());
					if (i_id != null) { return i_id; }
				} catch (IllegalArgumentException ex) {
					return pHTTPRequest_Handler_View.returnJSON(422, "Error: ".concat(ex.getMessage()));
				} catch (IllegalStateException ex) {
					return pHTTPRequest_Handler_View.returnJSON(422, "Error: ".concat(ex.getMessage()));
				}
				return pHTTPRequest_Handler.RESPONSE_JSON_500;
			}

			/**
			 * Converts one document: a null document or one without a resolved file gives 404;
			 * otherwise a non-response result is the conversion id, returned as async status JSON.
			 */
			private pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocument p_document)
			        throws Throwable {
				if (p_document != null) {
					File i_file = p_document.getResolvedFile();
					if (i_file != null) {
						Object i_response = handle(
						        p_request,
						        p_document.getMediaLibrary(),
						        p_document.getMetadata(),
						        getImportRunnable(p_request, p_document, i_file));
						if (i_response instanceof pHTTPMessage_Response) { return (pHTTPMessage_Response) i_response; }
						return pHTTPRequest_Handler_View.returnJSON(p_request, pStringUtil.concat("{\"async\": true, \"statusid\":\"",
						        i_response.toString(), "\"}"));
					}
				}
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}

			/**
			 * Dispatch order matters: status polling is tested before any target, so a poll works
			 * whatever document or group the URL names; then play_url conversion, plain document
			 * conversion, and finally group conversion.
			 */
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group,
			        pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {

				pHTTPMessage_Response i_reply = checkAuth(p_request);
				if (i_reply != null) { return i_reply; }

				// check if status request
				if (pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false)) {

					String i_id = p_request.getQueryParameter("statusid");
					// A missing or invalid statusid cannot be polled, so it is rejected before the
					// manager is asked.
					if (!pString.isValid(i_id)) { return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_STATUSID_PARAM; }

					try {

						// While the job runs, the same async JSON is echoed back so the client
						// keeps polling with the same id.
						if (!pConversionManager.getDefaultInstance().isCompleted(i_id)) { return pHTTPRequest_Handler_View.returnJSON(p_request,
						        pStringUtil.concat("{\"async\":true,\"statusid\":\"", i_id, "\"}")); }

						// After completion the job's end runnable is inspected; when it is a
						// pRunnable, its output at index 1 is treated as a task status id and
						// answered through handleTaskStatus with the library of the document, or
						// of the group when no document was given.
						Runnable i_runnable_import = pConversionManager.getDefaultInstance()
						        .getConversionEndRunnable(i_id);
						if (i_runnable_import instanceof pSwingUtil.pRunnable) {
							Object i_status_id = ((pSwingUtil.pRunnable) i_runnable_import).getOutputData(1);
							if (i_status_id != null) { return pHTTPRequest_Handler.handleTaskStatus(p_request, pString.valueOf(i_status_id,
							        null), ((pMediaLibrary.pMediaLibrary_Object) (p_document != null ? p_document : p_group)).getMediaLibrary()); }
						}

					} catch (pDesktop.pDesktopExecutionException ex) {
						return pHTTPRequest_Handler_View.returnJSON(pHTTPMessage_Response.RESPONSE_500.getCode(), ex);
					} catch (pSwingUtil.pRunnable.pExecutionFailure ex) {
						return pHTTPRequest_Handler.RESPONSE_JSON_500;
					}
					// Reached when the end runnable is not a pRunnable or has no value at index 1.
					return pHTTPRequest_Handler_View.returnJSON(p_request, null);

				} else if (p_document != null) {

					// check if play mode
					String i_play_url = p_request.getQueryParameter("play_url");
					if (pString.isValid(i_play_url)) {

						// get play session
						pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
						// A missing play session or one without a first file makes the handler
						// return null rather than a response object.
						pHTTPRequest_Handler_Play.pPlaySession i_play_session = getPlaySession(null, p_document, i_session);
						if (i_play_session == null) { return null; }
						if (i_play_session.getFirstFile() == null) { return null; }
						// Only the basename of play_url is used, URL-decoded as UTF-8, and
						// resolved under the play session's first file. For example
						// ".../clips/a%20b.mp4" becomes "a b.mp4" inside that folder.
						File i_source = new File(i_play_session.getFirstFile(), pURLDecoder.decode(
						        pFilenameUtil.basename(i_play_url), "UTF-8"));
						// The canonical check rejects names that resolve outside the folder: a
						// basename "%2E%2E" decodes to "..", whose canonical path is the folder's
						// parent. These errors are sent as plain text with status 200.
						if (!isInFolder(i_play_session.getFirstFile(), i_source)) { return new pHTTPMessage_Response(200,
						        "Error: Invalid play_url parameter"); }
						if (!i_source.exists()) { return new pHTTPMessage_Response(200, "Error: Source file does not exist"); }
						if (!i_source.isFile()) { return new pHTTPMessage_Response(200, "Error: Source file is not a file"); }
						if (i_source.getParentFile() == null) { return new pHTTPMessage_Response(200,
						        "Error: Source file parent does not exist"); }

						// Conversion options come from query parameters; see
						// prepareConvertionMetadata.
						pMetadata i_data = prepareConvertionMetadata(p_request, i_source);

						// call the conversion
						Object i_response = handle(p_request, p_document.getMediaLibrary(), i_data, null);
						if (i_response instanceof pHTTPMessage_Response) { return (pHTTPMessage_Response) i_response; }

						return pHTTPRequest_Handler_View.returnJSON(p_request, null);

					} else { return handle(p_request, p_document); }

				} else if (p_group != null) {

					// The first document in group order, not sorted order, supplies the output
					// location and the library.
					pMediaLibrary.pMediaDocument i_first_doc = null;
					Object[] i_objs = p_group.getObjectList();

					// A group holding exactly one document takes the single-document path, so its
					// output and import match a direct document request.
					if (i_objs.length == 1 && i_objs[0] instanceof pMediaLibrary.pMediaDocument) { return handle(p_request,
					        (pMediaLibrary.pMediaDocument) i_objs[0]); }

					ArrayList<pMetadata> i_files = new ArrayList<pMetadata>(i_objs.length);
					// Objects that are not documents are skipped; a group without any documents
					// falls through to 404.
					for (Object i_obj : i_objs) {
						if (i_obj instanceof pMediaLibrary.pMediaDocument) {
							if (i_first_doc == null) {
								i_first_doc = (pMediaLibrary.pMediaDocument) i_obj;
							}
							i_files.add(((pMediaLibrary.pMediaDocument) i_obj).getMetadata());
						}
					}

					if (i_files.size() > 0) {

						// Inputs are sorted by COMPARATOR_FILEOBJECT, so concatenation follows
						// that comparator rather than the group's own order.
						Collections.sort(i_files, pFilenameUtil.COMPARATOR_FILEOBJECT);
						File i_out = getOutputFile(p_request, i_first_doc.getResolvedFile());

						// check if batch
						if (pHTTPMessage_RequestUtil.getBoolean(p_request, "batch", false)) {

							return handleBatch(p_request, i_first_doc, i_files, i_out);

						} else {

							return handleConcat(p_request, i_first_doc, i_files, i_out);
						}
					}
				}
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}

			/**
			 * Appending the separator keeps sibling folders sharing a prefix out: with folder /m/a
			 * the base is "/m/a/", so /m/ab/x fails. The folder itself also fails. Resolving
			 * canonical paths can throw IOException.
			 */
			private static boolean isInFolder(File p_folder, File p_file) throws IOException {
				String i_base = p_folder.getCanonicalPath();
				if (!i_base.endsWith(File.separator)) {
					i_base = i_base.concat(File.separator);
				}
				return p_file.getCanonicalPath().startsWith(i_base);
			}

			/**
			 * Builds conversion metadata on the source file. start and end are copied only when
			 * selecttime is true.
			 */
			private static pMetadata prepareConvertionMetadata(pHTTPMessage_Request p_request, File i_source) {

				pMetadata i_data = new pMetadataAndFile(i_source);
				if (pHTTPMessage_RequestUtil.getBoolean(p_request, "selecttime", false)) {
					i_data.put("start", p_request.getQueryParameter("start"));
					i_data.put("end", p_request.getQueryParameter("end"));
				}

				// The rotate flags are applied in order, so a later one overwrites: rotate-1 and
				// rotate-22 both true store "22".
				if (pHTTPMessage_RequestUtil.getBoolean(p_request, "rotate-1", false))
					i_data.put("rotate", "1");
				if (pHTTPMessage_RequestUtil.getBoolean(p_request, "rotate-2", false))
					i_data.put("rotate", "2");
				if (pHTTPMessage_RequestUtil.getBoolean(p_request, "rotate-22", false))
					i_data.put("rotate", "22");

				if (pHTTPMessage_RequestUtil.getBoolean(p_request, "backup", false))
					i_data.put("backup", "1");
				// Each OPTIONS key is stored even when the parameter is absent.
				for (String i_option : OPTIONS)
					i_data.put(i_option, p_request.getQueryParameter(i_option));
				return i_data;
			}

			/**
			 * Batch mode: each output sits in its input's folder, named as the input without its
			 * extension plus i_out's extension string. Input /v/clip.avi with i_out movie.mp4
			 * yields /v/clip followed by the extension taken from movie.mp4.
			 */
			private pHTTPMessage_Response handleBatch(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocument i_first_doc,
			        List<pMetadata> p_infiles, File i_out) throws Throwable {

				int i_len = p_infiles.size();
				String i_ext = pFilenameUtil.getExtension(i_out.getName());
				ArrayList<File> i_outfiles = new ArrayList<File>(i_len);

				for (int i = 0; i < i_len; i++) {
					// Every input metadata object is cast to pFileContainer to reach its file, so
					// inputs must implement it.
					File i_in = ((pFileUtil.pFileContainer) p_infiles.get(i)).getFile();
					i_outfiles.add(new File(i_in.getParent(), pFilenameUtil.removeExtension(i_in.getName()) + i_ext));
				}

				Runnable p_runnable = null;
				// import defaults to true; the runnable receives its data through the Object[]
				// given to pRunnable, indexed in run by position.
				if (pHTTPMessage_RequestUtil.getBoolean(p_request, "import", true)) {
					p_runnable = new pSwingUtil.pRunnable(new Object[] { p_request, i_first_doc, p_infiles, i_outfiles }) {
						@Override
						protected void run(Object[] p_input_data) {

							pHTTPMessage_Request i_request = (pHTTPMessage_Request) p_input_data[0];
							pMediaLibrary.pMediaDocument i_first_doc = (pMediaLibrary.pMediaDocument) p_input_data[1];
							@SuppressWarnings("unchecked")
							List<File> i_ofiles = (List<File>) p_input_data[3];

							// check if parent document replace option
							boolean i_replace = pHTTPMessage_RequestUtil.getBoolean(i_request, "import-replace", false);

							pMediaLibraryFeatureHandler i_db = (pMediaLibraryFeatureHandler) i_first_doc
							        .getMediaLibrary();
							LinkedList<pMetadata> i_metas = new LinkedList<pMetadata>();

							// Each output is imported separately: if the library already has
							// records for the file, those records are passed on; otherwise a fresh
							// record is built for it. Clearing i_metas per file keeps one file's
							// records out of the next import.
							for (File i_ofile : i_ofiles) {

								i_metas.clear();
								i_db.getAllFileRecords(i_ofile, i_metas);
								if (i_metas.size() > 0) {
									// file already imported
								} else {
									i_metas.add(new pMetadataAndFile(i_ofile));
								}
								// The import-replace flag (default false) is read from the
								// captured request when the runnable executes.
								i_db.importDocuments(i_metas, null, null, i_replace);
							}
						}
					};
				}

				// The non-response result is the conversion id, wrapped in the same async JSON as
				// the single-document path.
				Object i_response = handle(p_request, i_first_doc.getMediaLibrary(), p_infiles, i_outfiles, p_runnable);
				if (i_response instanceof pHTTPMessage_Response) { return (pHTTPMessage_Response) i_response; }
				return pHTTPRequest_Handler_View.returnJSON(p_request, pStringUtil.concat("{\"async\": true, \"statusid\":\"",
				        i_response.toString(), "\"}"));
			}

			/**
			 * Concat mode: all sorted inputs go into the single i_out, and when import is on the
			 * runnable imports just that file as one new document.
			 */
			private pHTTPMessage_Response handleConcat(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocument i_first_doc,
			        List<pMetadata> i_files, File i_out) throws Throwable {

				Runnable p_runnable = null;

				if (pHTTPMessage_RequestUtil.getBoolean(p_request, "import", true)) {
					p_runnable = new pSwingUtil.pRunnable(new Object[] { p_request, i_first_doc, i_out }) {
						@Override
						protected void run(Object[] p_input_data) {

							pHTTPMessage_Request i_request = (pHTTPMessage_Request) p_input_data[0];
							pMediaLibrary.pMediaDocument i_first_doc = (pMediaLibrary.pMediaDocument) p_input_data[1];
							File i_ofile = (File) p_input_data[2];

							// check if parent document replace option
							boolean i_replace = pHTTPMessage_RequestUtil.getBoolean(i_request, "import-replace", false);

							pMediaLibraryFeatureHandler i_db = (pMediaLibraryFeatureHandler) i_first_doc
							        .getMediaLibrary();
							i_db.importDocuments(new pMetadataAndFile(i_ofile), null, null, i_replace);
						}
					};
				}

				Object i_response = handle(p_request, i_first_doc.getMediaLibrary(), i_files, i_out, p_runnable);
				if (i_response instanceof pHTTPMessage_Response) { return (pHTTPMessage_Response) i_response; }
				return pHTTPRequest_Handler_View.returnJSON(p_request, pStringUtil.concat("{\"async\": true, \"statusid\":\"",
				        i_response.toString(), "\"}"));
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group,
			        pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable {
				// Playlist targets are not supported by convert and always answer 404.
				return pHTTPRequest_Handler.RESPONSE_JSON_404;

			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
			        pHTTPRequest_Handler_Play p_play) throws Throwable {
				// Groups of groups are likewise not convertible.
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
		}

		/**
		 * Renames the folder that holds a document's or group's file; requires an authenticated
		 * admin.
		 */
		private static class pHTTPRequest_Handler_Action_RenameParentFolder extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_RenameParentFolder() {
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group,
			        pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {

				pHTTPMessage_Response i_reply = checkAuth(p_request);
				if (i_reply != null) { return i_reply; }

				// check rights
				i_reply = checkAdminRole(p_request);
				if (i_reply != null) { return i_reply; }

				// check if status
				if (pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false)) {

					// Status polling answers through handleTaskStatus with the library of the
					// document, or of the group when no document was given.
					return pHTTPRequest_Handler.handleTaskStatus(p_request,
					        ((pMediaLibrary.pMediaLibrary_Object) (p_document != null ? p_document : p_group)).getMediaLibrary());

				} else if (p_document != null || p_group != null) {

					// The name must be valid, contain no slash or backslash, and come back
					// unchanged from pFilenameUtil.toFilename; any change by that function means
					// it held disallowed characters.
					String i_name = p_request.getQueryParameter("name");
					if (!pString.isValid(i_name)) { return new pHTTPMessage_Response(200,
					        "Error: Missing or invalid name parameter"); }
					if (i_name.indexOf('/') >= 0 || i_name.indexOf('\\') >= 0) { return new pHTTPMessage_Response(200,
					        "Error: Invalid name parameter: contains / or \\"); }
					if (!i_name.equals(pFilenameUtil.toFilename(i_name))) { return new pHTTPMessage_Response(200,
					        "Error: Invalid name parameter: contains invalid characters"); }

					// The document's file is preferred; the group's file is used only when no
					// document is given.
					File i_file = p_document != null ? p_document.getResolvedFile() : p_group.getResolvedFile();

					if (i_file != null) {
						// i_file becomes the folder to rename; it must itself have a parent, so a
						// folder directly under a filesystem root is not renamed and yields 404.
						if ((i_file = i_file.getParentFile()) != null && i_file.getParentFile() != null) {

							File i_new = new File(i_file.getParent(), i_name);

							// A conflict is returned only when the target exists, the new name
							// differs from the current folder name and rename-replace is not set.
							// Otherwise the rename goes on to renameParentFolder with that flag.
							if (i_new.exists() && !i_file.getName().equals(i_name)
							        && !pHTTPMessage_RequestUtil.getBoolean(p_request, "rename-replace", false)) { return pHTTPMessage_Response.RESPONSE_CONFLICT; }
							// The rename runs as a library task; its status JSON is returned so
							// the client can poll with status=true.
							pMediaLibrary.pMediaLibrary_FutureTask i_task = ((pMediaLibrary.pMediaLibrary_Object) (p_document != null ? p_document
							        : p_group)).getMediaLibrary().renameParentFolder(p_group,
							        i_file, i_new,
							        pHTTPMessage_RequestUtil.getBoolean(p_request, "rename-replace", false));
							return pHTTPRequest_Handler_View.returnJSON(p_request, i_task.getStatusJSON());
						}
					}
				}
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group,
			        pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable {
				// Playlist targets are not supported for renaming.
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
			        pHTTPRequest_Handler_Play p_play) throws Throwable {
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
		}

		/**
		 * Starts a metadata search on the given document, group or group of groups and replies
		 * through pHTTPRequest_Handler.handle with the resulting task.
		 */
		private static class pHTTPRequest_Handler_Action_FindMetadata extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_FindMetadata() {
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group,
			        pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {

				pHTTPMessage_Response i_reply = checkAuth(p_request);
				if (i_reply != null) { return i_reply; }

				pMediaLibrary.pMediaLibrary_FutureTask i_task = null;
				if (p_document != null) {
					// A document takes precedence over the group; with neither, a null task is
					// handed on.
					i_task = p_document.getMediaLibrary().findMetadata(null, p_document, true);
				} else if (p_group != null) {
					i_task = p_group.getMediaLibrary().findMetadata(null, p_group, true);
				}
				if (i_task != null) {
					// Only document and group searches get priority 10; the group-of-groups search
					// keeps its default priority.
					i_task.setPriority(10);
				}
				return pHTTPRequest_Handler.handle(p_request, i_task);

			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group,
			        pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable {
				// Playlist targets answer 500 here, not 404 as in the other actions.
				return pHTTPRequest_Handler.RESPONSE_JSON_500;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
			        pHTTPRequest_Handler_Play p_play) throws Throwable {
				pHTTPMessage_Response i_reply = checkAuth(p_request);
				if (i_reply != null) { return i_reply; }
				pMediaLibrary.pMediaLibrary_FutureTask i_task = p_groupgroup.getMediaLibrary()
				        .findMetadata(null, p_groupgroup, true);
				return pHTTPRequest_Handler.handle(p_request, i_task);
			}
		}

		private static class pHTTPRequest_Handler_Action_GetMetadata extends pHTTPRequest_Handler_Action {

			/**
			 * Library metadata keys kept under their dotted names.
			 */
			private static final String[] MEDIA_OTHER_KEYS = new String[] { "metadata.library.owner",
			        "metadata.library.private",
			        "metadata.library.title.sort",
			        "create.metadata.group" };

			/**
			 * Fixed JSON body pointing clients to the metadata_description entry.
			 */
			private static final String JSON_SEE_METADATA_DESCRIPTION = "{\"see\":\"metadata_description\"}";

			/**
			 * Each key is listed twice, dotted and with dots replaced by underscores, so
			 * "metadata.orientation.exif" also appears as "metadata_orientation_exif".
			 */
			public static final String[] OTHER_KEYS = new String[] {
			        "metadata.orientation.exif",
			        "metadata.orientation.exif".replace('.', '_'),
			        "metadata.right.usage.terms", "metadata.right.usage.terms".replace('.', '_') };

			public pHTTPRequest_Handler_Action_GetMetadata() {
			}

			/**
			 * Adds an "artworks" array holding one object whose "uri" is the image's data URL; the
			 * open and close calls must stay paired so the builder's nesting balances.
			 */
			private void addSingleArwork(pJSONObjectBuilder i_result, pImageDocument p_doc) {
				i_result.addArray("artworks");
				i_result.addArrayObject();
				i_result.addMember("uri", p_doc.toDataURL());
				i_result.closeObject();
				i_result.closeArray();
			}
		}
	}

}
