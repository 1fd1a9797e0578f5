/*
 * Serves HTTP actions on media library documents and groups as nested action handlers inside a
 * view handler. The save and optimize actions first require authentication and the admin role.
 * They then either start work on a document or, when the "status" parameter is true, report on
 * earlier asynchronous work named by a "statusid" query parameter. The image actions build a JSON
 * "images" array from named object providers. The all-artworks variant also adds thumbnail and
 * file URLs gathered from a group and from its same-named group in the "movies.actors" or
 * "pictures.models" category. Each action implements three handle overloads, and an overload an
 * action does not support answers with a JSON 404.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.media.library.data.pMovies_Actor;
import tv.selridor.fwrk.media.library.data.pPictures_Model;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.library.util.pMediaLibraryUtil;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.media.transcode.pConversionManager;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.concurrent.util.pFutureTask;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pBaseSimpleList;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pUseEncoding;
import tv.selridor.swing.util.pSwingUtil;

/**
 * Outer holder for the view handler; it reaches the shared helpers checkAuth, checkAdminRole and
 * getHandler_Files through static calls from the nested actions.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject {

    /**
     * Groups the action classes used when viewing library content; each action picks its response
     * from the request and from the document, group or group-of-groups passed to it.
     */
    static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler {

        /**
         * Writes a document's editable string metadata back through changeMetadata, or reports the
         * progress of an asynchronous task when status is requested.
         */
        private static class pHTTPRequest_Handler_Action_SaveAsyncMetadata extends pHTTPRequest_Handler_Action {
            /**
             * Access checks run before anything else, and the first non-null reply is returned
             * unchanged, so a failed check never reaches the save or status logic.
             */
            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable {
                pHTTPMessage_Response i_reply;
                i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null)
                    return i_reply;
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null)
                    return i_reply;

                // A missing "status" parameter counts as false, so a plain request is treated as a
                // save request.
                final boolean i_status = pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false);
                if (i_status) {
                    // The library is taken from the document when there is one and from the group
                    // otherwise; with both null the cast target is null and getMediaLibrary cannot
                    // be called.
                    return handleTaskStatus(p_request, ((pMediaLibrary.pMediaLibrary_Object) (p_document != null ? p_document : p_group)).getMediaLibrary());
                } else if (p_document != null) {
                    return save(p_request, p_document);
                }

                // Reached when status is false and no document was given, because a save needs a
                // document.
                return RESPONSE_JSON_404;
            }

            /**
             * This action does nothing for playlist requests.
             */
            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pPlaylist p_list) throws Throwable {
                return RESPONSE_JSON_404;
            }

            /**
             * A group-of-groups has no single document to save, so this overload always answers
             * 404.
             */
            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, final pHTTPRequest_Handler_Play p_play) throws Throwable {
                return RESPONSE_JSON_404;
            }

            public pHTTPRequest_Handler_Action_SaveAsyncMetadata() {
                super();
            }

            /**
             * Shared status lookup: a missing id and an id that maps to no
             * pFutureTask_WithJSONStatus both give the same invalid-statusid response. For a task
             * that is still running it returns the task's status JSON, a failed task gives 500,
             * and a task that succeeded gives a JSON reply with null content.
             */
            public static pHTTPMessage_Response handleTaskStatus(final pHTTPMessage_Request p_request, final pMediaLibrary p_library) throws Throwable {
                final String i_id = p_request.getQueryParameter("statusid");
                if (!pString.isValid(i_id))
                    return RESPONSE_JSON_INVALID_STATUSID_PARAM;
                // The task registry is keyed by the id string the client received when the work
                // started.
                final pFutureTask<?> i_t = pFutureTask.getTask(i_id);
                if (!(i_t instanceof pFutureTask_WithJSONStatus))
                    return RESPONSE_JSON_INVALID_STATUSID_PARAM;
                final pFutureTask_WithJSONStatus i_task = (pFutureTask_WithJSONStatus) i_t;
                try {
                    // A timeout means the task is still running: report its current status
                    i_task.get(1L, TimeUnit.MICROSECONDS);
                } catch (final TimeoutException ex) {
                    return returnJSON(p_request, i_task.getStatusJSON());
                }
                // Reached only after get returned without a timeout, which means the task has
                // finished.
                if (!i_task.succeeded())
                    return RESPONSE_JSON_500;
                return returnJSON(p_request, null);
            }

            /**
             * Needs a resolved file; a document without one gets 404 and nothing is changed.
             */
            private pHTTPMessage_Response save(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocument p_document) throws Throwable {
                final File i_file = p_document.getResolvedFile();
                if (i_file != null) {
                    ArrayList<String> i_metadata_to_save = null;
                    for (final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
                        // Only string-valued metadata that is neither read-only nor technical is
                        // written back.
                        if (!i_type.isReadOnly() && !i_type.isTechnical() && i_type.getValueClass().equals(String.class)) {
                            // The value is read through the type's async ID but saved under its
                            // plain ID. The list is flat pairs, so two qualifying types A and B
                            // give [idA, valA, idB, valB].
                            final String i_value = pStringProviders.getDefaultInstance(i_type.getAsyncID(), false).toString(p_document);
                            // The list is created only when the first type qualifies. If none
                            // qualifies, changeMetadata is skipped and the request still reports
                            // success.
                            if (i_metadata_to_save == null)
                                i_metadata_to_save = new ArrayList<String>();
                            i_metadata_to_save.add(i_type.getID());
                            i_metadata_to_save.add(i_value);
                        }
                    }
                    if (i_metadata_to_save != null)
                        p_document.changeMetadata(i_metadata_to_save.toArray(pString.STRINGS_EMPTY_ARRAY));
                    return returnJSON(p_request, null);
                }
                return RESPONSE_JSON_404;
            }
        }

        /**
         * Starts an optimization of an MP4/M4V video file through the conversion manager, or
         * reports whether an earlier optimization, named by its status id, has finished.
         */
        private static class pHTTPRequest_Handler_Action_OptimizeFile extends pHTTPRequest_Handler_Action {
            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable {
                pHTTPMessage_Response i_reply;
                i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null)
                    return i_reply;
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null)
                    return i_reply;

                // The status path looks only at the statusid parameter, so it works without a
                // document.
                final boolean i_status = pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false);
                if (i_status) {
                    final String i_id = p_request.getQueryParameter("statusid");
                    if (!pString.isValid(i_id))
                        return RESPONSE_JSON_INVALID_STATUSID_PARAM;
                    try {
                        final boolean i_completed = pConversionManager.getDefaultInstance().isCompleted(i_id);
                        // While the conversion is still running, the same async JSON is sent back
                        // so the client can keep polling with the same id.
                        if (!i_completed) {
                            return returnJSON(p_request, pStringUtil.concat("{\"async\":true,\"statusid\":\"", i_id, "\"}"));
                        }
                        // Once the conversion is complete, the reply is the first output datum of
                        // its end runnable, which is cast to an HTTP response when the runnable is
                        // a pRunnable.
                        final Runnable i_runnable_import = pConversionManager.getDefaultInstance().getConversionEndRunnable(i_id);
                        if (i_runnable_import instanceof pSwingUtil.pRunnable) {
                            return (pHTTPMessage_Response) ((pSwingUtil.pRunnable) i_runnable_import).getOutputData(0);
                        }
                    } catch (final pDesktop.pDesktopExecutionException ex) {
                        // A desktop execution failure is returned as a 500 carrying the exception,
                        // whereas a runnable failure gives the plain JSON 500.
                        return returnJSON(pHTTPMessage_Response.RESPONSE_500.getCode(), ex);
                    } catch (final pSwingUtil.pRunnable.pExecutionFailure ex) {
                        return RESPONSE_JSON_500;
                    }
                    // Completed, but the end runnable is not a pRunnable, so only a bare success
                    // is reported.
                    return returnJSON(p_request, null);
                } else if (p_document != null) {
                    return optimize(p_request, p_document);
                }

                // With status false, a request that names no document cannot be optimized.
                return RESPONSE_JSON_404;
            }

            /**
             * Playlists are not optimized; this overload always answers 404.
             */
            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pPlaylist p_list) throws Throwable {
                return RESPONSE_JSON_404;
            }

            /**
             * Groups of groups are not optimized either.
             */
            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, final pHTTPRequest_Handler_Play p_play) throws Throwable {
                return RESPONSE_JSON_404;
            }

            public pHTTPRequest_Handler_Action_OptimizeFile() {
                super();
            }

            /**
             * Only files that resolve, contain video and end in .mp4 or .m4v qualify; anything
             * else gets 404. The private handle returns either a ready response (an error) or a
             * conversion id to wrap.
             */
            private pHTTPMessage_Response optimize(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocument p_document) throws Throwable {
                final File i_file = p_document.getResolvedFile();
                if (i_file != null && p_document.getMetadata().hasVideo() && (pFilenameUtil.extensionMatches(i_file, ".mp4") || pFilenameUtil.extensionMatches(i_file, ".m4v"))) {
                    if (pStaticTraceImpl.isInfoEnabled())
                        pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Optmizing file: ", i_file.getAbsolutePath(), "...");
                    // Calls the private overload below, which takes a library and metadata and not
                    // the public request signature.
                    final Object i_response = this.handle(p_request, p_document.getMediaLibrary(), p_document.getMetadata());
                    if (i_response instanceof pHTTPMessage_Response) {
                        return ((pHTTPMessage_Response) i_response);
                    }
                    // An id such as "abc" becomes {"async": true, "statusid":"abc"}, which the
                    // client passes back with status=true.
                    return returnJSON(p_request, pStringUtil.concat("{\"async\": true, \"statusid\":\"", i_response.toString(), "\"}"));
                }
                return RESPONSE_JSON_404;
            }

            /**
             * Returns Object because it yields either an error response or the conversion id
             * string. The metadata must be a pFileUtil.pFileContainer whose file exists; otherwise
             * the reply is a 404 with a message.
             */
            private Object handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final pMetadata p_infile) throws Throwable {
                if (!(p_infile instanceof pFileUtil.pFileContainer)) {
                    return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists");
                }
                final pFileUtil.pFileContainer i_fc = (pFileUtil.pFileContainer) p_infile;
                final File i_file = i_fc.getFile();
                if (i_file == null)
                    return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists");
                if (!i_file.exists())
                    return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), pFilenameUtil.getName("Input file does not exist: ", i_file).toString());
                try {
                    final pConversionManager i_manager = pConversionManager.getDefaultInstance();
                    // A non-null id means a conversion was queued; a null id falls through to the
                    // 500 response.
                    final String i_id = i_manager.optimize(p_infile, i_file, null, p_library.getErrorEventHandler());
                    if (i_id != null)
                        return i_id;
                } catch (final IllegalArgumentException ex) {
                    // Argument and state errors from the conversion manager are both reported as
                    // 422 with the exception message.
                    return returnJSON(422, "Error: ".concat(ex.getMessage()));
                } catch (final IllegalStateException ex) {
                    return returnJSON(422, "Error: ".concat(ex.getMessage()));
                }

                return RESPONSE_JSON_500;
            }
        }

        /**
         * Returns a JSON object with an "images" array, filled with every pString.pHasJSONString
         * item from the lists produced by the object providers named in m_image_ids, in array
         * order.
         */
        private static class pHTTPRequest_Handler_Action_GetImages extends pHTTPRequest_Handler_Action {
            /**
             * Provider ids queried for each request; subclasses fix them through the constructors.
             */
            private final String[] m_image_ids;

            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable {
                // The builder is created with the "while(1);" prefix and sent as UTF-8 bytes,
                // unlike the all-artworks subclass, which uses a plain builder and a string.
                final pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
                i_result.addArray("images");
                for (final String i_id : this.m_image_ids) {
                    // The document is preferred over the group as the provider's source object.
                    // Results that are not pSimpleList instances are skipped, and so are list
                    // items without JSON form.
                    final Object i_list = pObjectProviders.getDefaultInstance(i_id).toObject(p_document != null ? p_document : p_group);
                    if (i_list instanceof pSimpleList) {
                        for (final Object i_obj : ((pSimpleList) i_list).getObjectList()) {
                            if (i_obj instanceof pString.pHasJSONString) {
                                i_result.addArrayObject((pString.pHasJSONString) i_obj);
                            }
                        }
                    }
                }
                i_result.closeArray();
                return returnJSON(p_request, i_result.getBytes(pUseEncoding.CHARSET_UTF_8), null, null);
            }

            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pPlaylist p_list) throws Throwable {
                // Playlist requests are passed to the play handler and not answered with images.
                return pHTTPRequest_Handler_Play.play(p_request, p_group, p_document, p_list);
            }

            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, final pHTTPRequest_Handler_Play p_play) throws Throwable {
                final pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
                i_result.addArray("images");
                for (final String i_id : this.m_image_ids) {
                    // For a group-of-groups the provider result is checked only for null before
                    // the cast to pSimpleList.
                    final Object i_list = pObjectProviders.getDefaultInstance(i_id).toObject(p_groupgroup);
                    if (i_list != null) {
                        for (final Object i_obj : ((pSimpleList) i_list).getObjectList()) {
                            if (i_obj instanceof pString.pHasJSONString) {
                                i_result.addArrayObject((pString.pHasJSONString) i_obj);
                            }
                        }
                    }
                }
                i_result.closeArray();
                return returnJSON(p_request, i_result.getBytes(pUseEncoding.CHARSET_UTF_8), null, null);
            }

            public pHTTPRequest_Handler_Action_GetImages(final String p_id) {
                super();
                // The single id is wrapped in a one-element array, so both constructors leave the
                // handlers with the same loop.
                this.m_image_ids = new String[]{p_id};
            }

            public pHTTPRequest_Handler_Action_GetImages(final String[] p_ids) {
                super();
                // The array is stored as given, so later changes by the caller also change the ids
                // queried.
                this.m_image_ids = p_ids;
            }

            public String[] getImageIDs() {
                return this.m_image_ids;
            }
        }

        /**
         * Artwork images come from the "metadata.images" provider.
         */
        private static class pHTTPRequest_Handler_Action_GetArtworkImages extends pHTTPRequest_Handler_Action_GetImages {
            public pHTTPRequest_Handler_Action_GetArtworkImages() {
                super("metadata.images");
            }
        }

        /**
         * Backdrop images come from the "metadata.backdrops" provider.
         */
        private static class pHTTPRequest_Handler_Action_GetBackdropImages extends pHTTPRequest_Handler_Action_GetImages {
            public pHTTPRequest_Handler_Action_GetBackdropImages() {
                super("metadata.backdrops");
            }
        }

        /**
         * Adds to the poster-provider items the file-based image URLs of the group, its documents
         * and its child groups. When a group is given, it also extends to the same-named group in
         * the other category.
         */
        private static class pHTTPRequest_Handler_Action_GetAllArtworksImages extends pHTTPRequest_Handler_Action_GetImages {
            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable {
                final pJSONObjectBuilder i_result = new pJSONObjectBuilder();
                i_result.addArray("images");
                for (final String i_id : this.getImageIDs()) {
                    final Object i_list = pObjectProviders.getDefaultInstance(i_id).toObject(p_document != null ? p_document : p_group);
                    if (i_list instanceof pSimpleList) {
                        for (final Object i_obj : ((pSimpleList) i_list).getObjectList()) {
                            if (i_obj instanceof pString.pHasJSONString) {
                                i_result.addArrayObject((pString.pHasJSONString) i_obj);
                            }
                        }
                    }
                }
                // File URLs are added only for group requests; a request for just a document gets
                // provider items alone.
                if (p_group != null) {
                    this.addFiles(i_result, p_group, true);
                }
                i_result.closeArray();
                return returnJSON(p_request, i_result.toString());
            }

            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, final pHTTPRequest_Handler_Play p_play) throws Throwable {
                final pJSONObjectBuilder i_result = new pJSONObjectBuilder();
                i_result.addArray("images");
                // For a group-of-groups only file URLs are listed, with extend true so that an
                // actor's models group is included.
                this.addFiles(i_result, p_groupgroup, true);
                i_result.closeArray();
                return returnJSON(p_request, i_result.toString());
            }

            /**
             * Adds the thumbnail of each member group in list-comparator order. For an actor with
             * model listing enabled, it also adds the same-named "pictures.models" group: its
             * thumbnail only if its default thumbnail file exists, then its contents.
             */
            private void addFiles(final pJSONObjectBuilder i_result, final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, final boolean p_extend) throws MalformedURLException {
                for (final Object i_doc : p_groupgroup.getObjectList(p_groupgroup.getListComparator())) {
                    final pMediaLibrary.pMediaDocumentGroup i_document = (pMediaLibrary.pMediaDocumentGroup) i_doc;
                    this.addFile(i_result, i_document, pTheaterView.getThumbnailHTTPURL(pMediaLibraryHTTPViewer.getHandler_Files(), i_document.getMediaLibrary(), i_document));
                }
                if (p_extend && p_groupgroup instanceof pMovies_Actor) {
                    final pMediaLibrary i_library = p_groupgroup.getMediaLibrary();
                    if (pMediaLibraryUtil.listPicturesModelsEnabled(i_library)) {
                        final pMediaLibrary.pMediaDocumentGroup i_group = i_library.getMediaDocumentGroup("pictures.models", ((pMovies_Actor) p_groupgroup).getName());
                        if (i_group != null) {
                            if (i_group.getDefaultThumbnailFile().exists()) {
                                this.addFile(i_result, i_group, pTheaterView.getThumbnailHTTPURL(pMediaLibraryHTTPViewer.getHandler_Files(), i_group.getMediaLibrary(), i_group));
                            }
                            // The linked group is walked with extend false, so the model-to-actor
                            // link is not followed back and the two cannot recurse into each
                            // other.
                            this.addFiles(i_result, i_group, false);
                        }
                    }
                }
            }

            /**
             * For each document in comparator order, adds up to three entries: the thumbnail URL,
             * the default screenshot and the default image, the last two only if their files
             * exist. It then adds child-group thumbnails and, for a model, the same-named
             * "movies.actors" group.
             */
            private void addFiles(final pJSONObjectBuilder i_result, final pMediaLibrary.pMediaDocumentGroup p_group, final boolean p_extend) throws MalformedURLException {
                for (final Object i_doc : p_group.getObjectList(p_group.getListComparator())) {
                    final pMediaLibrary.pMediaDocument i_document = (pMediaLibrary.pMediaDocument) i_doc;
                    this.addFile(i_result, i_document, pTheaterView.getThumbnailHTTPURL(pMediaLibraryHTTPViewer.getHandler_Files(), i_document.getMediaLibrary(), i_document));
                    this.addFile(i_result, i_document, i_document.getDefaultScreenshotFile());
                    this.addFile(i_result, i_document, i_document.getDefaultImageFile());
                }
                final pBaseSimpleList i_children = p_group.getChildren();
                if (i_children != null) {
                    for (final Object i_ogroup : i_children.getObjectList()) {
                        this.addFile(i_result, (pMediaLibrary.pMediaDocumentGroup) i_ogroup, pTheaterView.getThumbnailHTTPURL(pMediaLibraryHTTPViewer.getHandler_Files(), ((pMediaLibrary.pMediaDocumentGroup) i_ogroup).getMediaLibrary(), (pMediaLibrary.pMediaDocumentGroup) i_ogroup));
                    }
                }
                // Mirror of the actor extension above; extend false on the nested call again stops
                // the back-link.
                if (p_extend && p_group instanceof pPictures_Model) {
                    final pMediaLibrary i_library = p_group.getMediaLibrary();
                    if (pMediaLibraryUtil.listMoviesActorsEnabled(i_library)) {
                        final pMediaLibrary.pMediaDocumentGroupGroup i_groupgroup = i_library.getMediaDocumentGroupGroup("movies.actors", p_group.getName());
                        if (i_groupgroup != null) {
                            if (i_groupgroup.getDefaultThumbnailFile().exists()) {
                                this.addFile(i_result, i_groupgroup, pTheaterView.getThumbnailHTTPURL(pMediaLibraryHTTPViewer.getHandler_Files(), i_groupgroup.getMediaLibrary(), i_groupgroup));
                            }
                            this.addFiles(i_result, i_groupgroup, false);
                        }
                    }
                }
            }

            /**
             * Only files that exist on disk are listed; each is turned into a resource URL for its
             * document.
             */
            private void addFile(final pJSONObjectBuilder i_result, final pMediaLibrary.pMediaDocument i_doc, final File i_file) throws MalformedURLException {
                if (i_file.exists()) {
                    this.addFile(i_result, i_doc, pTheaterView.getResourceHTTPURL(i_doc, i_file));
                }
            }

            /**
             * Empty or invalid URLs add no entry. A library id "lib1" and a URL "x.jpg" give
             * {"uri":"/rose/lib1/resources/x.jpg"}.
             */
            private void addFile(final pJSONObjectBuilder i_result, final pMediaLibrary.pMediaLibrary_Object i_doc, final CharSequence i_url) throws MalformedURLException {
                if (pString.isValid(i_url)) {
                    i_result.addArrayObject();
                    i_result.addMember("uri", "/rose/", i_doc.getMediaLibrary().getID(), "/resources/", i_url);
                    i_result.closeObject();
                }
            }

            public pHTTPRequest_Handler_Action_GetAllArtworksImages() {
                // Uses the same two provider ids as the poster action, and the file walk adds the
                // further images.
                super(new String[]{"metadata.posters", "metadata.season.posters"});
            }
        }

        /**
         * Poster images come from the "metadata.posters" and "metadata.season.posters" providers,
         * with no file walk.
         */
        private static class pHTTPRequest_Handler_Action_GetPosterImages extends pHTTPRequest_Handler_Action_GetImages {
            public pHTTPRequest_Handler_Action_GetPosterImages() {
                super(new String[]{"metadata.posters", "metadata.season.posters"});
            }
        }
    }
}
