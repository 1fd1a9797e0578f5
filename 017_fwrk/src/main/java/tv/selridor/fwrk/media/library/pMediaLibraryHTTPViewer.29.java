/*
 * Serves HTTP actions for a media library viewer that write files into folders on the server. The
 * picture action reads numbered form parameters naming image URIs and downloads each image into a
 * folder. It keeps every target name inside that folder and collects the names of failed
 * parameters into a JSON error body. The other actions first check the caller's authentication and
 * admin role, then copy media files into the folder named by the "to" query parameter. All
 * handlers share two static values: the user-session handler and a map of play handlers per
 * library, which the picture action consults to turn a URI into a local file before fetching it.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_JSONResponse;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.pURLDecoder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFilenameUtil;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {

    /**
     * Shared session handler from which ManageItem reads the caller's pHTTPUserSession; it must be
     * set before a ManageItem request with a document arrives, otherwise that dereference throws a
     * NullPointerException.
     */
    static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
    
    /**
     * One play handler per library; the picture download walks all values and uses the first
     * handler whose getFile resolves the URI, and since HashMap has no fixed order, either handler
     * may win when two resolve the same URI.
     */
    private static HashMap<pMediaLibrary,pHTTPRequest_Handler_Play> m_data_server_handlers_play = new HashMap<>();
    
    
    static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler {

        /**
         * Its two handle overloads both answer 404; the real work of this action is in
         * handleURLFormData.
         */
        private static class pHTTPRequest_Handler_Action_AddPictures extends pHTTPRequest_Handler_Action {

            /**
             * Parameter names for indexes 0 to 255 are built once here; indexes 256 to 999 are
             * built on demand in the loops below with the same builder call.
             */
            private static final String[] IMAGE_URI         = new String[256],
                                          IMAGE_NAME        = new String[256],
                                          IMAGE_LASTMODIFIED= new String[256];

            static {
                // One builder is reused for all three names of every index.
                pBaseStringBuilder i_sb = new pBaseStringBuilder();
                for (int i=0; i<IMAGE_URI.length; ++i) {
                    IMAGE_URI[i] = pBaseStringBuilder.append(i_sb, "image-uri", i);
                    IMAGE_NAME[i] = pBaseStringBuilder.append(i_sb, "image-name", i);
                    IMAGE_LASTMODIFIED[i] = pBaseStringBuilder.append(i_sb, "image-lastModified", i);
                }
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            /**
             * Downloads every image named in the request body into i_folder and returns null when
             * all succeed, or a JSON response naming the failed parameters. It works in two
             * passes: the first only counts valid URIs into i_n and returns any error response
             * from checkURI before anything is written, and the second downloads. Example: with
             * image-uri, image-uri0 and image-uri1 valid and only image-uri1 failing, i_n is 3,
             * i_total is 2 and the body lists only the image-uri1 parameter name.
             */
            private pHTTPMessage_Response handleURLFormData(pHTTPMessage_Request p_request, File i_folder) throws URISyntaxException, Throwable {

                int i_n = 0;
                Object i_check;
                // As the branches treat it, checkURI gives a response for an invalid value, a
                // String for a valid one and null for an absent one; the unindexed parameter never
                // stops the indexed scan.
                i_check = pHTTPRequest_Handler_Action_SetImage.checkURI(p_request, "image-uri", true);
                if (i_check instanceof pHTTPMessage_Response) return (pHTTPMessage_Response)i_check;
                else if (i_check instanceof String) ++i_n;
                pBaseStringBuilder i_sb = new pBaseStringBuilder();
                // The indexed scan stops at the first absent parameter or after 1000 indexes, so a
                // gap in numbering hides all later images; the download loop uses the same bounds
                // so that both passes see the same parameters.
                for (int i=0; i<1000; ++i) {
                    i_check = pHTTPRequest_Handler_Action_SetImage.checkURI(p_request, i<IMAGE_URI.length ? IMAGE_URI[i] : pBaseStringBuilder.append(i_sb, "image-uri", i), true);
                    if (i_check == null) break;
                    else if (i_check instanceof pHTTPMessage_Response) return (pHTTPMessage_Response)i_check;
                    else if (i_check instanceof String) ++i_n;
                }

                // These options are shared by every download; the date entry is overwritten for
                // each image just before its downloadImage call, so each download gets its own
                // date.
                HashMap<String,Object> i_options = new HashMap<>(5);
                i_options.put(pDesktop.DOWNLOAD_OPTION_CHECK_IMAGE.getName(), true);
                i_options.put(pDesktop.DOWNLOAD_OPTION_REDATE_TARGET.getName(), true);
                i_options.put(pDesktop.DOWNLOAD_OPTION_RENAME_TARGET.getName(), true);
                i_options.put(pDesktop.DOWNLOAD_OPTION_USE_LOCATION.getName(), true);

                StringBuilder i_errors = null;
                int i_errorc = 0;
                int i_total = 0;

                //URI
                i_check = pHTTPRequest_Handler_Action_SetImage.checkURI(p_request, "image-uri", true);
                if (i_check instanceof String) {
                    File i_file = null;
                    for (pHTTPRequest_Handler_Play i_handler_play : pMediaLibraryHTTPViewer.m_data_server_handlers_play.values()) {
                        if ((i_file = i_handler_play.getFile(p_request, (String)i_check)) != null) break;
                    }
                    // The unindexed image takes its name and date from the unindexed image-name
                    // and image-lastModified parameters, which default to picture-001.jpg and 0.
                    String i_name = p_request.getBody_QueryParameter("image-name", "picture-001.jpg");
                    i_options.put(pDesktop.DOWNLOAD_OPTION_DATE_TARGET.getName(), pDesktop.DOWNLOAD_OPTION_DATE_TARGET.getLong(p_request.getBody_QueryParameter("image-lastModified", "0")));
                    File i_fresult;
                    // A null target, meaning the name would land outside the folder, counts as a
                    // failure just like a failed download.
                    File i_target = resolveTarget(i_folder, i_name);
                    // A URI that a play handler maps to a local file is fetched through that
                    // file's URI; otherwise the parameter string itself is parsed, and a malformed
                    // one throws URISyntaxException out of the method.
                    if (i_target != null && (i_fresult = pDesktop.getDefaultInstance().downloadImage(null, new pImageURIDocument(i_file != null ? i_file.toURI() : new URI((String)i_check)), i_target, i_options)) != null) { //Downloader
                        // Unlike the indexed loop, the unindexed image is reported as created
                        // without checking for a =Thumbs folder.
                        tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().created(i_fresult);
                        ++i_total;
                    }
                    else {
                        // The first failure opens the JSON array, and because i_errorc then
                        // becomes 1, the indexed loop puts a comma before its own entries.
                        i_errors = new StringBuilder("{\"error_params\":[\"image-uri\"");
                        ++i_errorc;
                    }
                }
                for (int i=0; i<1000; ++i) {
                    String i_param = i<IMAGE_URI.length ? IMAGE_URI[i] : pBaseStringBuilder.append(i_sb, "image-uri", i);
                    i_check = pHTTPRequest_Handler_Action_SetImage.checkURI(p_request, i_param, true);
                    if (i_check == null) break;
                    else if (i_check instanceof String) {
                        File i_file = null;
                        for (pHTTPRequest_Handler_Play i_handler_play : pMediaLibraryHTTPViewer.m_data_server_handlers_play.values()) {
                            if ((i_file = i_handler_play.getFile(p_request, (String)i_check)) != null) break;
                        }
                        // The indexed name falls back to picture-001.jpg twice: through the
                        // default when the parameter is absent, and below when it is present but
                        // fails pString.isValid.
                        String i_name = p_request.getBody_QueryParameter(i<IMAGE_NAME.length ? IMAGE_NAME[i] : pBaseStringBuilder.append(i_sb, "image-name", i), "picture-001.jpg");
                        i_options.put(pDesktop.DOWNLOAD_OPTION_DATE_TARGET.getName(), pDesktop.DOWNLOAD_OPTION_DATE_TARGET.getLong(p_request.getBody_QueryParameter(i<IMAGE_LASTMODIFIED.length ? IMAGE_LASTMODIFIED[i] : pBaseStringBuilder.append(i_sb, "image-lastModified", i),"0")));
                        File i_fresult;
                        File i_target = resolveTarget(i_folder, pString.isValid(i_name) ? i_name : "picture-001.jpg");
                        if (i_target != null && (i_fresult = pDesktop.getDefaultInstance().downloadImage(null, new pImageURIDocument(i_file != null ? i_file.toURI() : new URI((String)i_check)), i_target, i_options)) != null) { //Downloader
                            // For indexed images the created notice is only sent when the folder
                            // has a =Thumbs subfolder, but the download counts toward i_total
                            // either way.
                            if (new File(i_folder, "=Thumbs").exists()) tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().created(i_fresult);
                            ++i_total;
                        }
                        else {
                            // The builder is opened lazily, and a comma goes before every entry
                            // after the first, so the array stays valid JSON.
                            if (i_errors == null) i_errors = new StringBuilder("{\"error_params\":[");
                            if (i_errorc > 0) i_errors.append(',');
                            i_errors.append('"');
                            i_errors.append(i_param);
                            i_errors.append('"');
                            ++i_errorc;
                        }
                    }
                }

                // When the successes fall short of the counted URIs, the error array is closed and
                // returned with an error status; when every image succeeds, null leaves the reply
                // to the caller.
                if (i_total != i_n) {
                    i_errors.append("]}");
                    pHTTPMessage_Response i_result = new pHTTPMessage_JSONResponse(i_errors.toString());
                    i_result.setStatus("Error: Some pictures could not be added");
                    return i_result;
                }
                return null;
            }

            /**
             * Returns the uncanonical target only if the folder's canonical path is a proper
             * ancestor of the target's canonical path; otherwise it returns null. Example: a
             * folder /pics with the name sub/a.jpg walks /pics/sub, then /pics, and matches; the
             * name ../etc/a.jpg walks /etc, then /, and gives null. A name that resolves to the
             * folder itself also gives null, because the walk starts at the parent. Canonicalising
             * can throw IOException.
             */
            private static File resolveTarget(File p_folder, String p_name) throws IOException {
                File i_target = new File(p_folder, p_name);
                File i_base = p_folder.getCanonicalFile();
                for (File i_parent = i_target.getCanonicalFile().getParentFile(); i_parent != null; i_parent = i_parent.getParentFile()) {
                    if (i_parent.equals(i_base)) return i_target;
                }
                return null;
            }
        }
        
        /**
         * Base for actions that take items from a document's play session and pass each one to
         * process, with a target of the same file name in the "to" folder.
         */
        private abstract static class pHTTPRequest_Handler_Action_ManageItem extends pHTTPRequest_Handler_Action {

            public pHTTPRequest_Handler_Action_ManageItem() {}

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
                
                // Authentication and then the admin role are checked before any parameter is read,
                // and a non-null reply from either is returned unchanged.
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null) return i_reply;
                
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null) return i_reply;
                
                if (p_document != null) {
                    
                    pBaseStringBuilder i_sb = new pBaseStringBuilder();
                    ArrayList<String> i_play_urls = new ArrayList<>();
                    // A single valid play_url wins; only when it is missing or invalid are indexed
                    // play_url parameters read, from index 0 up to the first invalid one.
                    String i_play_url = p_request.getBody_QueryParameter("play_url");
                    if (!pString.isValid(i_play_url)) {
                        for (int i=0; i<1000000; ++i) {
                            i_play_url = p_request.getBody_QueryParameter(pBaseStringBuilder.append(i_sb, "play_url", i));
                            if (!pString.isValid(i_play_url)) break;
                            i_play_urls.add(i_play_url);
                        }
                        // These parameter errors are sent with status 200 and a text message,
                        // unlike the 403 replies used by Copy.
                        if (i_play_urls.size() < 1) return new pHTTPMessage_Response(200, "Error: Missing or invalid play_url parameter");
                    }
                    else i_play_urls.add(i_play_url);

                    // "to" is read from the query string, while the play_url values come from the
                    // body.
                    String i_to = p_request.getQueryParameter("to");
                    if (!pString.isValid(i_to)) return new pHTTPMessage_Response(200, "Error: Missing or invalid to parameter");
                    File i_folder_to = new File(i_to);
                    if (!i_folder_to.exists()) return new pHTTPMessage_Response(200, "Error: Target folder does not exist");
                    if (!i_folder_to.isDirectory()) return new pHTTPMessage_Response(200, "Error: Target folder is not a folder");
                    
                    pHTTPUserSession i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
                    // Items are resolved inside the play session for this document and user; a
                    // missing session, or one with no first file, ends the request with a null
                    // reply and nothing processed.
                    pHTTPRequest_Handler_Play.pPlaySession i_play_session = pMediaLibraryHTTPViewer.getPlaySession(null, p_document, i_session);
                    if (i_play_session == null) return null;
                    if (i_play_session.getFirstFile() == null) return null;
                    
                    for (String i_item_url : i_play_urls) {
                        // Each URL is reduced to its path, then to its basename, and is
                        // URL-decoded as UTF-8 before the play session turns the name into a file.
                        i_item_url = new pURIAndQueryParameters(i_item_url).getPath();
                        File i_source = i_play_session.createFile(pURLDecoder.decode(pFilenameUtil.basename(i_item_url),"UTF-8"),false);
                        // The loop stops at the first failing item, and items already processed
                        // stay processed.
                        if (!i_source.exists()) return new pHTTPMessage_Response(200, "Error: Source file does not exist");
                        if (!i_source.isFile()) return new pHTTPMessage_Response(200, "Error: Source file is not a file");
                        if (!process(i_source,new File(i_folder_to, i_source.getName()))) return pHTTPRequest_Handler.RESPONSE_JSON_500;
                    }
                    return pHTTPRequest_Handler.RESPONSE_JSON_200;
                }
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
            
            /**
             * A false result becomes the JSON 500 reply; anything an implementation throws
             * propagates out of handle.
             */
            protected abstract boolean process(File p_source, File p_target) throws Throwable;
        }
        
        private static class pHTTPRequest_Handler_Action_CopyItem extends pHTTPRequest_Handler_Action_ManageItem {

            public pHTTPRequest_Handler_Action_CopyItem() {}

            @Override
            protected boolean process(File p_source, File p_target) throws Throwable {
                // Returns true whenever copyFile returns normally, so a failed copy can only reach
                // the caller as a thrown exception.
                pUnix.copyFile(p_source, p_target);
                return true;
            }
        }
        
        /**
         * Replaces the inherited play_url flow with copies of library documents' resolved files:
         * for one document, for every document in a group, or for every document in each group of
         * a group of groups.
         */
        private static class pHTTPRequest_Handler_Action_Copy extends pHTTPRequest_Handler_Action_CopyItem {

            public pHTTPRequest_Handler_Action_Copy() {}
    
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {

                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null) return i_reply;
                
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null) return i_reply;
                
                // A document takes precedence over a group; when both are null the reply is 404.
                if (p_document != null) {

                    String i_to = p_request.getQueryParameter("to");
                    if ((i_reply = checkTarget(i_to)) != null) return i_reply;
                    File i_folder_to = new File(i_to);
                    if ((i_reply = checkTarget(i_folder_to)) != null) return i_reply;

                    // The resolved file may be null, and checkSource turns that case into a 403
                    // reply.
                    File i_source = p_document.getResolvedFile();
                    i_reply = checkSource(i_source);
                    if (i_reply != null) return i_reply;

                    if (!process(i_source,new File(i_folder_to, i_source.getName()))) return pHTTPRequest_Handler.RESPONSE_JSON_500;
                    return pHTTPRequest_Handler.RESPONSE_JSON_200;
                }

                if (p_group != null) {

                    String i_to = p_request.getQueryParameter("to");
                    if ((i_reply = checkTarget(i_to)) != null) return i_reply;
                    File i_folder_to = new File(i_to);
                    if ((i_reply = checkTarget(i_folder_to)) != null) return i_reply;
                    
                    // The first pass validates every document's source before any copy, so a
                    // missing file aborts with nothing copied; entries that are not documents are
                    // skipped.
                    for (Object i_doc : p_group.getObjectList()) {
                        if (i_doc instanceof pMediaLibrary.pMediaDocument) {
                            i_reply = checkSource((pMediaLibrary.pMediaDocument)i_doc);
                            if (i_reply != null) return i_reply;
                        }
                    }
                    // The second pass copies, and rechecks each source so that a file which
                    // vanished after validation still gives 403, though earlier copies remain.
                    // Documents with the same file name map to the same target path.
                    for (Object i_doc : p_group.getObjectList()) {
                        if (i_doc instanceof pMediaLibrary.pMediaDocument) {
                            File i_source = ((pMediaLibrary.pMediaDocument)i_doc).getResolvedFile();
                            i_reply = checkSource(i_source);
                            if (i_reply != null) return i_reply;
                            if (!process(i_source,new File(i_folder_to, i_source.getName()))) return pHTTPRequest_Handler.RESPONSE_JSON_500;
                        }
                    }
                    return pHTTPRequest_Handler.RESPONSE_JSON_200;
                }

                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
            
            /**
             * An empty or invalid "to" value gives 403 before any File is built from it.
             */
            private pHTTPMessage_Response checkTarget(String i_to) {
                if (!pString.isValid(i_to)) return new pHTTPMessage_Response(403, "Error: Missing or invalid to parameter");
                return null;
            }
            
            /**
             * The folder must exist and be a directory; each failure gives 403.
             */
            private pHTTPMessage_Response checkTarget(File i_folder_to) {
                if (!i_folder_to.exists()) return new pHTTPMessage_Response(403, "Error: Target folder does not exist");
                if (!i_folder_to.isDirectory()) return new pHTTPMessage_Response(403, "Error: Target folder is not a folder");
                return null;
            }
            
            /**
             * Delegates so that both passes apply the same rules to a document's resolved file.
             */
            private pHTTPMessage_Response checkSource(pMediaLibrary.pMediaDocument i_doc) {
                return checkSource(i_doc.getResolvedFile());
            }
            
            /**
             * The null check comes first so that exists is never called on a null file.
             */
            private pHTTPMessage_Response checkSource(File i_source) {
                if (i_source == null) return new pHTTPMessage_Response(403, "Error: Source file does not exist");
                if (!i_source.exists()) return new pHTTPMessage_Response(403, "Error: Source file does not exist");
                if (!i_source.isFile()) return new pHTTPMessage_Response(403, "Error: Source file is not a file");
                return null;
            }
    
            /**
             * Same two-pass validate-then-copy flow as for a group, run across the documents of
             * every group in the group of groups.
             */
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
         
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null) return i_reply;
                
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null) return i_reply;
                
                if (p_groupgroup != null) {

                    String i_to = p_request.getQueryParameter("to");
                    if ((i_reply = checkTarget(i_to)) != null) return i_reply;
                    File i_folder_to = new File(i_to);
                    if ((i_reply = checkTarget(i_folder_to)) != null) return i_reply;

                    // The group list is fetched once so that both passes walk the same array.
                    Object[] i_groups = p_groupgroup.getObjectList();
                    for (Object i_group : i_groups) if (i_group instanceof pMediaLibrary.pMediaDocumentGroup) {
                        for (Object i_doc : ((pMediaLibrary.pMediaDocumentGroup)i_group).getObjectList()) {
                            if (i_doc instanceof pMediaLibrary.pMediaDocument) {
                                i_reply = checkSource((pMediaLibrary.pMediaDocument)i_doc);
                                if (i_reply != null) return i_reply;
                            }
                        }
                    }
                    for (Object i_group : i_groups) if (i_group instanceof pMediaLibrary.pMediaDocumentGroup) {
                        for (Object i_doc : ((pMediaLibrary.pMediaDocumentGroup)i_group).getObjectList()) {
                            if (i_doc instanceof pMediaLibrary.pMediaDocument) {
                                File i_source = ((pMediaLibrary.pMediaDocument)i_doc).getResolvedFile();
                                i_reply = checkSource(i_source);
                                if (i_reply != null) return i_reply;
                                if (!process(i_source,new File(i_folder_to, i_source.getName()))) return pHTTPRequest_Handler.RESPONSE_JSON_500;
                            }
                        }
                    }
                    return pHTTPRequest_Handler.RESPONSE_JSON_200;
                }

                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
        }
    }
}
