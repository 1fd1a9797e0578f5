package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.media.cfg.pMetadataLiteConfig;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.media.transcode.pConversionManager;
import tv.selridor.fwrk.media.transcode.pMediaTranscoder;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.concurrent.util.pFutureTask;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.swing.util.pSwingUtil;

/**
 * Default media library HTTP viewer.
 * 
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject {

	static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler {
		private static class pHTTPRequest_Handler_Action_Optimize extends
				pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_Optimize() {
			}

			/**
			 * Returns the status of the task identified by the "statusid"
			 * request parameter.
			 */
			public static pHTTPMessage_Response handleTaskStatus(
					pHTTPMessage_Request p_request, pMediaLibrary p_library)
					throws Throwable {
				String i_id = p_request.getQueryParameter("statusid");
				if (!pString.isValid(i_id))
					return RESPONSE_JSON_INVALID_STATUSID_PARAM;

				pFutureTask<?> i_t = pFutureTask.getTask(i_id);
				// Also rejects unknown ids, since instanceof is false for null, and tasks that do
				// not report a JSON status.
				if (!(i_t instanceof pMediaLibrary.pFutureTask_WithJSONStatus))
					return RESPONSE_JSON_INVALID_STATUSID_PARAM;

				pMediaLibrary.pFutureTask_WithJSONStatus i_task = (pMediaLibrary.pFutureTask_WithJSONStatus) i_t;
				try {
					// A one-microsecond timeout turns get into a non-blocking poll; a
					// TimeoutException means the task is still running and its current status is
					// returned instead.
					i_task.get(1L, TimeUnit.MICROSECONDS);
				} catch (TimeoutException ex) {
					// Still running
					return returnJSON(p_request, i_task.getStatusJSON());
				}
				if (!i_task.succeeded())
					return RESPONSE_JSON_500;
				else
					return returnJSON(p_request, null);
			}

			/**
			 * Metadata that is only saved when a title is already stored for
			 * the file.
			 */
			private static final String[] p_names = {
					"metadata.title",
					"metadata.type", };

			/**
			 * Saves the editable metadata of the specified document and
			 * optimizes its pictures or video.
			 */
			private pHTTPMessage_Response optimize(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocument p_document) throws Throwable {
				// Get file
				File i_file = p_document.getResolvedFile();
				if (i_file != null) {
					ArrayList<String> i_metadata_to_save = null;

					for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE
							.values()) {
						// Only writable, non-technical metadata with String values is copied back
						// to the document.
						if (i_type.isReadOnly() || i_type.isTechnical()
								|| !i_type.getValueClass().equals(String.class))
							continue;
						// Check if stored
						if (pString.equals(i_type.getID(), p_names)) {
							String i_ovalue = pMetadataLiteConfig
									.getMetadata(i_file, "metadata.title",
											null);
							if (!pString.isValid(i_ovalue))
								continue;
						}
						// Get metadata
						String i_value = pStringProviders
								.getDefaultInstance(i_type.getID(), false)
								.toString(p_document);
						// Store metadata
						if (i_metadata_to_save == null)
							i_metadata_to_save = new ArrayList<String>();
						// The list alternates id and value, so changeMetadata receives pairs, e.g.
						// { "metadata.title", "Holiday", "metadata.type", "Movie" }.
						i_metadata_to_save.add(i_type.getID());
						i_metadata_to_save.add(i_value);
					}
					// A null list means no type qualified, so changeMetadata is not called at all.
					if (i_metadata_to_save != null) {
						p_document.changeMetadata(i_metadata_to_save
								.toArray(pString.STRINGS_EMPTY_ARRAY));
					}

					// Specific actions
					if ((p_document instanceof pPictures_PictureFolder || p_document instanceof pBooks_Media)
							&& i_file.isDirectory()) {
						File i_tf = new File(i_file, "=Thumbs");
						if (!i_tf.exists())
							try {
								pUnix.createFileFolder(new File(i_tf, "foo"));
							} catch (Exception ex) {
								// Failure to create the thumbnail folder is only traced; the
								// optimization still starts.
								if (pStaticTraceImpl.isErrorEnabled())
									pStaticTraceImpl.error("MediaLibraryHTTPViewer",
											"Failed to create folder: ",
											i_tf.getAbsolutePath(), ex);
							}
						// Do optimize
						pMediaLibrary.pFutureTask_WithJSONStatus i_task = pPictures_PictureFolder
								.optimize(
										i_file,
										getBoolean(p_request, "scale", false),
										false);
						// The reply carries the task's status JSON, which the "status" request
						// reads back through handleTaskStatus.
						return returnJSON(p_request, i_task.getStatusJSON());
					}

					// Files that are neither a matching folder nor a video fall through to 404.
					if (p_document.getMetadata().hasVideo()) {
						if (pStaticTraceImpl.isInfoEnabled())
							pStaticTraceImpl.info("MediaLibraryHTTPViewer",
									"Optmizing file: ",
									i_file.getAbsolutePath(), "...");
						// Get transcoder
						pTranscoderManager i_mgr = pTranscoderManager
								.getDefaultInstance(
										pTranscoderManager.FOLDER_STATIC, false);
						// Purging is disabled on the transcoder manager before the video
						// transcoder is requested from it.
						i_mgr.setPurgeEnabled(false);

						pMediaTranscoder i_transcoder = i_mgr
								.getVideoTranscoder(i_file,
										p_request.getQueryParameters());
						i_transcoder.setDocument(p_document);
						i_transcoder.start();
						return returnJSON(p_request, null);
					}
				}
				return RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroup p_group,
					pMediaLibrary.pMediaDocument p_document,
					pHTTPRequest_Handler_Play p_play) throws Throwable {
				// Authentication is checked before the admin role, and both apply to status
				// requests as well.
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer
						.checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;

				// Status polling is checked before any document or group work, so a status request
				// never starts a new optimization.
				if (getBoolean(p_request, "status", false)) {
					return handleTaskStatus(
							p_request,
							((pMediaLibrary.pMediaLibrary_Object) (p_document != null ? p_document
									: p_group)).getMediaLibrary());
				}

				// A document takes precedence over its group.
				if (p_document != null)
					return optimize(p_request, p_document);

				// Group
				else if (p_group != null) {
					Object[] i_docs = p_group.getObjectList();
					int i_notfound = 0;
					for (Object i_obj : i_docs) {
						if (i_obj instanceof pMediaLibrary.pMediaDocument) {
							pHTTPMessage_Response i_rep = optimize(p_request,
									(pMediaLibrary.pMediaDocument) i_obj);
							// A null reply is counted as not found as well as a 404.
							if (i_rep == null || i_rep.getCode() == 404)
								i_notfound++;
						}
					}
					// 404 is returned only when the not-found count equals the number of objects
					// in the group; any other count gives an OK reply.
					if (i_notfound == i_docs.length)
						return RESPONSE_JSON_404;
					else
						return returnJSON(p_request, null);
				}
				return RESPONSE_JSON_404;
			}

			/**
			 * This action works only on a document or a group, so playlist requests get 404.
			 */
			@Override
			public pHTTPMessage_Response handle(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroup p_group,
					pMediaLibrary.pMediaDocument p_document,
					pPlaylistFileListDocument i_list) throws Throwable {
				return RESPONSE_JSON_404;
			}

			/**
			 * Groups of groups are not optimized.
			 */
			@Override
			public pHTTPMessage_Response handle(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
					pHTTPRequest_Handler_Play p_play) throws Throwable {
				return RESPONSE_JSON_404;
			}
		}

		private static class pHTTPRequest_Handler_Action_SaveAsyncMetadata
				extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_SaveAsyncMetadata() {
			}

			/**
			 * Returns the status of the task identified by the "statusid"
			 * request parameter.
			 */
			public static pHTTPMessage_Response handleTaskStatus(
					pHTTPMessage_Request p_request, pMediaLibrary p_library)
					throws Throwable {
				String i_id = p_request.getQueryParameter("statusid");
				if (!pString.isValid(i_id))
					return RESPONSE_JSON_INVALID_STATUSID_PARAM;

				pFutureTask<?> i_t = pFutureTask.getTask(i_id);
				if (!(i_t instanceof pMediaLibrary.pFutureTask_WithJSONStatus))
					return RESPONSE_JSON_INVALID_STATUSID_PARAM;

				pMediaLibrary.pFutureTask_WithJSONStatus i_task = (pMediaLibrary.pFutureTask_WithJSONStatus) i_t;
				try {
					i_task.get(1L, TimeUnit.MICROSECONDS);
				} catch (TimeoutException ex) {
					// Still running
					return returnJSON(p_request, i_task.getStatusJSON());
				}
				if (!i_task.succeeded())
					return RESPONSE_JSON_500;
				else
					return returnJSON(p_request, null);
			}

			/**
			 * Saves the asynchronously resolved metadata of the specified
			 * document.
			 */
			private pHTTPMessage_Response save(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocument p_document) throws Throwable {
				// Get file
				File i_file = p_document.getResolvedFile();
				if (i_file != null) {
					ArrayList<String> i_metadata_to_save = null;

					for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE
							.values()) {
						if (i_type.isReadOnly() || i_type.isTechnical()
								|| !i_type.getValueClass().equals(String.class))
							continue;
						// Get metadata
						String i_value = pStringProviders
								.getDefaultInstance(i_type.getAsyncID(), false)
								.toString(p_document);
						// Store metadata
						if (i_metadata_to_save == null)
							i_metadata_to_save = new ArrayList<String>();
						i_metadata_to_save.add(i_type.getID());
						i_metadata_to_save.add(i_value);
					}
					if (i_metadata_to_save != null) {
						p_document.changeMetadata(i_metadata_to_save
								.toArray(pString.STRINGS_EMPTY_ARRAY));
					}
					return RESPONSE_JSON_404;
				} else
					return RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroup p_group,
					pMediaLibrary.pMediaDocument p_document,
					pHTTPRequest_Handler_Play p_play) throws Throwable {
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer
						.checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;

				if (getBoolean(p_request, "status", false)) {
					return handleTaskStatus(
							p_request,
							((pMediaLibrary.pMediaLibrary_Object) (p_document != null ? p_document
									: p_group)).getMediaLibrary());
				}

				if (p_document != null)
					return save(p_request, p_document);
				else
					return RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroup p_group,
					pMediaLibrary.pMediaDocument p_document, pPlaylistFileListDocument i_list)
					throws Throwable {
				// Playlists have no metadata to save.
				return RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
					pHTTPRequest_Handler_Play p_play) throws Throwable {
				// Groups of groups have no metadata to save.
				return RESPONSE_JSON_404;
			}
		}

		private static class pHTTPRequest_Handler_Action_OptimizeFile extends
				pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_OptimizeFile() {
			}

			/**
			 * Converts/optimizes the specified media document.
			 */
			private pHTTPMessage_Response optimize(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocument p_document) throws Throwable {
				File i_file = p_document.getResolvedFile();
				// Only resolved video files with an .mp4 or .m4v extension are accepted; anything
				// else gets 404.
				if (i_file == null
						|| !p_document.getMetadata().hasVideo()
						|| (!pFilenameUtil.extensionMatches(i_file.getName(),
								".mp4") && !pFilenameUtil
								.extensionMatches(i_file.getName(),
										".m4v")))
					// Cannot process this file
					return RESPONSE_JSON_404;

				if (pStaticTraceImpl.isInfoEnabled())
					pStaticTraceImpl.info("MediaLibraryHTTPViewer",
							"Optmizing file: ", i_file.getAbsolutePath(),
							"...");

				// The overload returns either a finished reply or a status id; any other result is
				// wrapped as {"async": true, "statusid":"<id>"} so the client can poll with
				// "status" and "statusid".
				Object i_response = handle(p_request,
						p_document.getMediaLibrary(), p_document.getMetadata());
				if (i_response instanceof pHTTPMessage_Response)
					return (pHTTPMessage_Response) i_response;
				else
					return returnJSON(p_request, "{\"async\": true" + ", "
							+ "\"statusid\":" + "\""
							+ i_response.toString() + "\"" + "}");
			}

			/**
			 * Starts the optimization of the specified input file.
			 * 
			 * @return An HTTP reply or the status id of the transcoding
			 *         operation.
			 */
			private Object handle(pHTTPMessage_Request p_request,
					pMediaLibrary p_library, pMetadata p_infile)
					throws Throwable {
				// The input metadata must carry its file through pFileContainer; otherwise there
				// is nothing to convert.
				if (!(p_infile instanceof pFileUtil.pFileContainer))
					return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(),
							"No input file exists");

				File i_file = ((pFileUtil.pFileContainer) p_infile).getFile();
				if (i_file == null)
					return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(),
							"No input file exists");
				if (!i_file.exists())
					return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(),
							"Input file does not exist: " + i_file.getName());

				Object i_response;
				try {
					i_response = pConversionManager.getDefaultInstance()
							.optimize(p_infile, i_file, null,
									p_library.getErrorEventHandler());
					// A null result from the conversion manager is reported as a 500 reply.
					if (i_response == null)
						i_response = RESPONSE_JSON_500;

				} catch (IllegalArgumentException ex) {
					return returnJSON(422, "Error: " + ex.getMessage());
				} catch (IllegalStateException ex) {
					return returnJSON(422, "Error: " + ex.getMessage());
				}

				return i_response;
			}

			@Override
			public pHTTPMessage_Response handle(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroup p_group,
					pMediaLibrary.pMediaDocument p_document,
					pHTTPRequest_Handler_Play p_play) throws Throwable {
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer
						.checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;

				if (getBoolean(p_request, "status", false)) {
					String i_id = p_request.getQueryParameter("statusid");
					if (!pString.isValid(i_id))
						return RESPONSE_JSON_INVALID_STATUSID_PARAM;

					try {
						// While the conversion is running, the same async JSON as the start reply
						// is echoed, so the client keeps polling with the same id.
						if (!pConversionManager.getDefaultInstance()
								.isCompleted(i_id))
							return returnJSON(p_request,
									"{\"async\":true,\"statusid\":\"" + i_id
											+ "\"}");

						Runnable i_runnable_import = pConversionManager
								.getDefaultInstance().getConversionEndRunnable(
										i_id);
						// Output slot 0 of the end runnable must hold the final HTTP reply; it is
						// returned as is.
						if (i_runnable_import instanceof pSwingUtil.pRunnable) {
							return (pHTTPMessage_Response) ((pSwingUtil.pRunnable) i_runnable_import)
									.getOutputData(0);
						}
					} catch (pDesktop.pDesktopExecutionException ex) {
						return returnJSON(pHTTPMessage_Response.RESPONSE_500.getCode(), ex);
					} catch (pSwingUtil.pRunnable.pExecutionFailure ex) {
						return RESPONSE_JSON_500;
					}
					// Completed conversions with no pRunnable end action answer with an empty JSON
					// reply.
					return returnJSON(p_request, null);
				}

				else if (p_document != null) {
					return optimize(p_request, p_document);
				} else
					return RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroup p_group,
					pMediaLibrary.pMediaDocument p_document, pPlaylistFileListDocument i_list)
					throws Throwable {
				// Playlists cannot be converted by this action.
				return RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
					pHTTPRequest_Handler_Play p_play) throws Throwable {
				// Groups of groups cannot be converted by this action.
				return RESPONSE_JSON_404;
			}
		}

		private static class pHTTPRequest_Handler_Action_GetImages extends
				pHTTPRequest_Handler_Action {
			/**
			 * Provider ids queried in order; the results of every id are merged into one "images"
			 * array.
			 */
			private String[] m_image_ids;

			public pHTTPRequest_Handler_Action_GetImages(String p_id) {
				m_image_ids = new String[] { p_id };
			}

			public pHTTPRequest_Handler_Action_GetImages(String[] p_ids) {
				m_image_ids = p_ids;
			}

			public String[] getImageIDs() {
				return m_image_ids;
			}

			@Override
			public pHTTPMessage_Response handle(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroup p_group,
					pMediaLibrary.pMediaDocument p_document,
					pHTTPRequest_Handler_Play p_play) throws Throwable {
				pJSONObjectBuilder i_result = new pJSONObjectBuilder();
				i_result.addArray("images");
				for (String i_id : m_image_ids) {
					Object i_list = pObjectProviders.getDefaultInstance(i_id)
							.toObject(p_document != null ? p_document : p_group);
					// Provider results that are not lists, and list items without a JSON form, are
					// skipped silently.
					if (i_list instanceof pSimpleList) {
						for (Object i_obj : ((pSimpleList) i_list)
								.getObjectList()) {
							if (i_obj instanceof pString.pHasJSONString) {
								i_result.addArrayObject((pString.pHasJSONString) i_obj);
							}
						}
					}
				}
				i_result.closeArray();
				return returnJSON(p_request, i_result.toString());
			}

			@Override
			public pHTTPMessage_Response handle(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroup p_group,
					pMediaLibrary.pMediaDocument p_document,
					pPlaylistFileListDocument i_list) throws Throwable {
				// For a playlist, this action plays it instead of listing images.
				return pHTTPRequest_Handler_Play.play(p_request, p_group,
						p_document, i_list);
			}

			@Override
			public pHTTPMessage_Response handle(
					pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
					pHTTPRequest_Handler_Play p_play) throws Throwable {
				// Builds the same "images" array as for a single document or group, but with the
				// group of groups as the provider input.
				pJSONObjectBuilder i_result = new pJSONObjectBuilder();
				i_result.addArray("images");
				for (String i_id : m_image_ids) {
					Object i_list = pObjectProviders.getDefaultInstance(i_id)
							.toObject(p_groupgroup);
					if (i_list != null) {
						for (Object i_obj : ((pSimpleList) i_list)
								.getObjectList()) {
							if (i_obj instanceof pString.pHasJSONString) {
								i_result.addArrayObject((pString.pHasJSONString) i_obj);
							}
						}
					}
				}
				i_result.closeArray();
				return returnJSON(p_request, i_result.toString());
			}
		}

		private static class pHTTPRequest_Handler_Action_GetArtworkImages
				extends pHTTPRequest_Handler_Action_GetImages {
			public pHTTPRequest_Handler_Action_GetArtworkImages() {
				super("metadata.images");
			}
		}

		private static class pHTTPRequest_Handler_Action_GetBackdropImages
				extends pHTTPRequest_Handler_Action_GetImages {
			public pHTTPRequest_Handler_Action_GetBackdropImages() {
				super("metadata.backdrops");
			}
		}
	}
}
