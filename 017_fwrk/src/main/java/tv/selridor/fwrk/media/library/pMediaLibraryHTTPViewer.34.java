/*
 * Answers media library HTTP requests with thumbnail redirects and JSON listings of image files.
 * The thumbnail action resolves a thumbnail URL from view metadata for a group or group of groups
 * and replays the request internally against the library's resource path. The contents formatter
 * reads per-request flags from query parameters and the Accept header, then loads metadata
 * property files from the play session folder: the main file, the '=Thumbs' file and one file per
 * scaling size. For each accepted image it writes a JSON object with its URI, MIME type,
 * thumbnail, dimensions, date, orientation and scaled variants.
 */
package tv.selridor.fwrk.media.library;
import java.awt.Dimension;
import java.io.File;
import java.util.Properties;

import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.fwrk.document.file.pWebImageFileDocumentType;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pAcceptSet;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pPropertiesUtil;

/**
 * Framework object that holds the HTTP handler classes for viewing a media library.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject {

    /**
     * View handler whose nested actions answer thumbnail and contents requests for library groups.
     */
    static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler {

        /**
         * Actions that also receive the calling handler, so they can reach its HTML view and media
         * library.
         */
        protected interface pHTTPRequest_Handler_ExtendedAction {

            /**
             * Handles the request for a single document group; a null result means the action
             * produced no response.
             */
            public pHTTPMessage_Response handle(pHTTPRequest_Handler p_handler, pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pHTTPRequest_Handler_Play p_play) throws Throwable;

            /**
             * Same as the group form, but for a group of groups.
             */
            public pHTTPMessage_Response handle(pHTTPRequest_Handler p_handler, pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable;
        }

        /**
         * Answers a thumbnail request by serving whatever resource the group's
         * "metadata.thumbnail.url" value names; only the overloads that take a handler do any
         * work.
         */
        private static class pHTTPRequest_Handler_Action_GetThumbnail extends pHTTPRequest_Handler_Action implements pHTTPRequest_Handler_ExtendedAction {

            /**
             * Without the handler there is no view to resolve the URL against, so no response is
             * produced.
             */
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
                return null;
            }

            /**
             * Per-document playlist form: no thumbnail lookup is done here and null is returned.
             */
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist i_list) throws Throwable {
                return null;
            }

            /**
             * Resolves the thumbnail URL against the group of groups; a null value means no
             * thumbnail is configured, and the result is null with no request made.
             */
            public pHTTPMessage_Response handle(pHTTPRequest_Handler p_handler, pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
                Object i_url = p_handler.getTheaterHTMLView().resolve("metadata.thumbnail.url", p_groupgroup);

                if (i_url != null) {
                    String i_surl = i_url.toString();
                    return redirect(p_handler, p_request, i_surl);
                } else {
                    return null;
                }
            }

            /**
             * Per-document form without a handler: returns null.
             */
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
                return null;
            }

            /**
             * Same as the group-of-groups form, resolved against a single group; a URL of "a.jpg"
             * leads to an internal GET of /rose/<library id>/resources/a.jpg.
             */
            public pHTTPMessage_Response handle(pHTTPRequest_Handler p_handler, pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pHTTPRequest_Handler_Play p_play) throws Throwable {
                Object i_url = p_handler.getTheaterHTMLView().resolve("metadata.thumbnail.url", p_group);

                if (i_url != null) {
                    String i_surl = i_url.toString();
                    return redirect(p_handler, p_request, i_surl);
                } else {
                    return null;
                }
            }

            /**
             * Builds a new GET request on the same server connection and hands it to the server's
             * own dispatcher, so the client gets the resource response directly and not an HTTP
             * redirect.
             */
            private pHTTPMessage_Response redirect(pHTTPRequest_Handler p_handler, pHTTPMessage_Request p_request, String i_surl) throws Throwable {
                pDefaultHTTPMessage_Request i_request = new pDefaultHTTPMessage_Request(p_request.getHTTPServerConnection(), "GET", new StringBuilder("/rose/").append(p_handler.getMediaLibrary().getID()).append("/resources/").append(i_surl).toString());

                // The cookie is copied so the internal request carries the same session as the
                // original; otherwise it could be handled as a request without that session.
                i_request.setHeaderValue("Cookie", p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_COOKIE));

                return p_request.getHTTPServerConnection().getHTTPServer().handle(i_request);
            }
        }

        /**
         * Contents action; its pFormat helper turns a folder's image files and their metadata
         * files into JSON array entries.
         */
        private static class pHTTPRequest_Handler_Action_GetContents extends pHTTPRequest_Handler_Action {

            /**
             * Per-request formatting state: output flags, cached date formats and reusable
             * property containers. The containers are shared between calls, so each load replaces
             * what an earlier call put in them.
             */
            private static class pFormat {

                /**
                 * Decides which names and files count as web images; anything it rejects is
                 * skipped in the listing.
                 */
                private static final pWebImageFileDocumentType WEBIMAGE_FILETYPE = pWebImageFileDocumentType.getDefaultInstance();

                /**
                 * Lazily created by its getter and then reused for the life of this pFormat.
                 */
                private pDateUtil.pDateFormat m_data_format_imm;
                private pDateUtil.pDateTimeFormat_JSON m_data_format_json;

                /**
                 * These defaults apply until init reads the request; most are then overridden by
                 * query parameters.
                 */
                private boolean m_flag_date = true;
                private boolean m_flag_width = true;
                private boolean m_flag_height = true;
                private boolean m_flag_orientation = true;
                private boolean m_flag_verbose = false;     // adds the file size
                /**
                 * The field starts false, but init defaults the "get_orientation" parameter to
                 * true, so after init the file is consulted unless the request turns it off.
                 */
                private boolean m_flag_orientation_from_file = false;     // get orientation (orientation.exif) from image file, if not found in metadata file
                private boolean m_flag_tags = false;
                /**
                 * Set by init only when the client's Accept header gives image/webp a positive
                 * weight.
                 */
                private boolean m_flag_webp = false;
                /**
                 * Containers for metadata.cfg and the '=Thumbs' metadata file; loadProperties
                 * clears them before each load.
                 */
                private pProperties m_props = new pProperties();
                private pProperties m_props_thumbs = new pProperties();
                /**
                 * Reusable containers indexed in parallel with SCALING_SIZES, one for each size's
                 * folder metadata and one for its thumb metadata.
                 */
                private pProperties[] m_props_sizes = new pProperties[pMediaLibraryConstants.SCALING_SIZES.length];
                private pProperties[] m_props_sizes_thumbs = new pProperties[pMediaLibraryConstants.SCALING_SIZES.length];
                /**
                 * For the current call, the container actually loaded for each size index, or null
                 * when that size has no metadata or loading failed.
                 */
                private pProperties[] i_props_sizes = new pProperties[pMediaLibraryConstants.SCALING_SIZES.length];
                private pProperties[] i_props_sizes_thumbs = new pProperties[pMediaLibraryConstants.SCALING_SIZES.length];

                /**
                 * Only the reusable m_ containers are created here; the i_ arrays are filled
                 * during each appendFileList call.
                 */
                public pFormat() {
                    for (int i = 0; i < m_props_sizes.length; i++) {
                        m_props_sizes[i] = new pProperties();
                    }

                    for (int i = 0; i < m_props_sizes_thumbs.length; i++) {
                        m_props_sizes_thumbs[i] = new pProperties();
                    }
                }

                /**
                 * Reads the output flags from the request's parameters, using the defaults shown,
                 * e.g. "?tags=true&date=false" adds empty tags and omits dates.
                 */
                public void init(pHTTPMessage_Request p_request) {
                    m_flag_date = pHTTPMessage_RequestUtil.getBoolean(p_request, "date", true);
                    m_flag_width = pHTTPMessage_RequestUtil.getBoolean(p_request, "width", true);
                    m_flag_height = pHTTPMessage_RequestUtil.getBoolean(p_request, "height", true);
                    m_flag_orientation = pHTTPMessage_RequestUtil.getBoolean(p_request, "orientation", true);
                    m_flag_tags = pHTTPMessage_RequestUtil.getBoolean(p_request, "tags", false);
                    m_flag_verbose = pHTTPMessage_RequestUtil.getBoolean(p_request, "verbose", false);
                    m_flag_orientation_from_file = pHTTPMessage_RequestUtil.getBoolean(p_request, "get_orientation", true);
                    // Reset first so a reused pFormat does not keep WebP from an earlier request
                    // whose Accept header allowed it.
                    m_flag_webp = false;

                    pAcceptSet i_accept = pMediaLibraryHTTPViewer.getAccept(p_request);

                    if ((i_accept != null) && (i_accept.weight("image/webp", 0.0f) > 0.0f)) {
                        m_flag_webp = true;
                    }
                }

                /**
                 * Date format with colon-separated date parts, created on first use and then
                 * cached.
                 */
                public pDateUtil.pDateFormat getDateFormat_ImageMagik() {
                    if (m_data_format_imm == null) {
                        m_data_format_imm = new pDateUtil.pDateFormat("yyyy:MM:dd HH:mm:ss");
                    }
                    return m_data_format_imm;
                }

                /**
                 * JSON date-time format, created on first use and then cached.
                 */
                public pDateUtil.pDateTimeFormat_JSON getDateFormat_JSON() {
                    if (m_data_format_json == null) {
                        m_data_format_json = new pDateUtil.pDateTimeFormat_JSON();
                    }
                    return m_data_format_json;
                }

                /**
                 * Finds the MIME type from the file name extension; when indexOfExtension returns
                 * zero or less, no type is looked up and the result is null.
                 */
                public String getMimeType(String p_filename) {
                    int i_start = pFilenameUtil.indexOfExtension(p_filename);

                    if (i_start > 0) {
                        return pHTTPRequestHandler_FileResponse.getMimeTypeByExtension(p_filename, i_start, p_filename.length(), null);
                    }
                    return null;
                }

                /**
                 * Clears the target first so keys from a previously loaded file cannot survive; on
                 * failure it reports to the library's error handler when a library is given,
                 * traces the path, and returns false.
                 */
                private boolean loadProperties(pMediaLibrary p_library, Properties p_props, File p_file) {
                    try {
                        p_props.clear();
                        pPropertiesUtil.load(p_props, p_file);
                        return true;
                    } catch (Exception ex) {
                        if (p_library != null) {
                            p_library.getErrorEventHandler().addError(ex, "Failed to load property file: ".concat(p_file.getAbsolutePath()), new Object[]{p_file});
                        }
                        if (pStaticTraceImpl.isErrorEnabled()) {
                            pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to load property file: ", p_file.getAbsolutePath());
                        }
                    }
                    return false;
                }

                /**
                 * Returns false at once for an empty file array; otherwise it returns true only if
                 * every accepted file got a date. With three images where one has no date, the
                 * result is false, yet all three are still written.
                 */
                public boolean appendFileList(pJSONObjectBuilder p_json, pMediaLibrary p_library, pHTTPRequest_Handler_Play.pPlaySession p_play_session, String p_prefix, File i_first_parent, Object[] i_files, String p_doc_url) {
                    if (i_files.length < 1) {
                        return false;
                    }

                    // Metadata files are resolved relative to the play session; passing false to
                    // createFile here and below comes before every exists check.
                    File i_folder_thumb = p_play_session.createFile("=Thumbs", false);
                    boolean i_exists_thumb_folder = i_folder_thumb.exists();
                    boolean i_exists_scaled_folder = false;
                    pProperties i_props_thumbs = null;
                    pProperties i_props = null;
                    File i_metadata = p_play_session.createFile("metadata.cfg", false);
                    pProperties i_props_1024;

                    // The load result is ignored here: on failure the cleared container is still
                    // used, so lookups in it simply find nothing.
                    if (i_metadata.exists()) {
                        i_props = m_props;
                        loadProperties(p_library, i_props, i_metadata);
                    }

                    if (i_exists_thumb_folder) {   // without an '=Thumbs' folder, assume no thumbnails, no thumb metadata and no scaled folders
                        i_metadata = p_play_session.createFile(pMediaPlugin.FILE_THUMB_PREFIX_AND_METADATA, false);

                        if (i_metadata.exists()) {
                            i_props_thumbs = m_props_thumbs;
                            loadProperties(p_library, i_props_thumbs, i_metadata);
                        }

                        // Index into the per-size arrays, kept in step with the for-each over
                        // SCALING_SIZES.
                        int i = 0;

                        for (pMediaLibraryConstants.pScalingSize i_size : pMediaLibraryConstants.SCALING_SIZES) {
                            i_props_1024 = null;

                            // Cleared each pass so a size without metadata in this folder does not
                            // reuse a container from an earlier call.
                            i_props_sizes[i] = null;
                            i_props_sizes_thumbs[i] = null;

                            i_metadata = p_play_session.createFile(i_size.getThumbFolderMetadataCfgName(), false);

                            // A size's own folder metadata is preferred; its thumb metadata file
                            // is read only when the folder metadata is missing.
                            if (i_metadata.exists()) {
                                i_exists_scaled_folder = true;
                                i_props_1024 = m_props_sizes[i];
                                
                                // The container is stored only after a successful load, so a
                                // failed load leaves this size's slot null and lookups skip it.
                                if (loadProperties(p_library, i_props_1024, i_metadata)) {
                                    i_props_sizes[i] = i_props_1024;
                                }
                            } else {
                                i_metadata = p_play_session.createFile(i_size.getThumbFolderThumbMetadataCfgName(), false);

                                if (i_metadata.exists()) {
                                    i_exists_scaled_folder = true;
                                    i_props_1024 = m_props_sizes_thumbs[i];
                                    
                                    if (loadProperties(p_library, i_props_1024, i_metadata)) {
                                        i_props_sizes_thumbs[i] = i_props_1024;
                                    }
                                }
                            }

                            // With no metadata file found, the scaled folder still counts as
                            // present if the parent of the last checked metadata path exists. Once
                            // any size sets the flag it stays true for the rest of the loop.
                            if (!i_exists_scaled_folder) {
                                i_exists_scaled_folder = i_metadata.getParentFile().exists();
                            }

                            i++;
                        }
                    }

                    boolean i_result = true;
                    File i_file = null;
                    String i_name = null;

                    // Entries may be names relative to the session folder or File objects;
                    // anything else, or any file the web image type rejects, is skipped without
                    // writing JSON.
                    for (Object i_obj : i_files) {
                        i_file = null;
                        i_name = null;

                        if (i_obj instanceof String) {
                            if (!WEBIMAGE_FILETYPE.accept(i_first_parent, (String) i_obj)) {    // skip invalid files
                                continue;
                            }

                            i_name = (String) i_obj;
                            i_file = p_play_session.createFile(i_name, false);
                        } else if ((i_obj instanceof File) && WEBIMAGE_FILETYPE.accept((File) i_obj)) {
                            i_file = (File) i_obj;
                            i_name = i_file.getName();
                        } else {
                            continue;
                        }

                        // Each accepted file gets one JSON object, opened here and closed after
                        // its scaled list.
                        p_json.addArrayObject();

                        // The &= keeps a single missing date visible in the overall result while
                        // later files are still processed.
                        i_result &= appendFile(p_json, p_play_session, p_prefix, i_props, i_props_thumbs, i_file, i_name, i_first_parent, i_exists_thumb_folder, true, p_doc_url);

                        // A "scaled" array is written for every file whenever any scaled folder
                        // exists, even if it ends up empty for this file.
                        if (i_exists_scaled_folder) {   // scaled sizes
                            p_json.addArray("scaled");

                            int i = 0;

                            for (pMediaLibraryConstants.pScalingSize i_size : pMediaLibraryConstants.SCALING_SIZES) {
                                String i_prefix = i_size.getThumbFolderName();
                                // With prefix "albums/x" and folder name F, the URI prefix becomes
                                // "albums/x/F"; without a prefix it is just F.
                                String i_url_prefix = p_prefix != null ? pStringUtil.concat(p_prefix, "/", i_prefix) : i_prefix;
                                File i_sfile = pMediaPlugin.getScaledFile(p_play_session.createFile(i_prefix, false), i_name);

                                // Only sizes whose scaled file exists for this name produce an
                                // entry, so entries are not positionally tied to SCALING_SIZES.
                                if (i_sfile.exists()) {
                                    p_json.addArrayObject();

                                    appendScaled(p_json, i_url_prefix, i_props_sizes[i], i_props_sizes_thumbs[i], i_sfile);

                                    p_json.closeObject();
                                }

                                i++;
                            }

                            p_json.closeArray();
                        }

                        p_json.closeObject();
                    }

                    return i_result;
                }

                /**
                 * Writes one file's members into the object already opened by the caller. It
                 * returns true only when a date was written, since i_result is set solely in the
                 * date branch.
                 */
                private boolean appendFile(pJSONObjectBuilder p_json, pHTTPRequest_Handler_Play.pPlaySession p_play_session, String p_prefix, pProperties i_props, pProperties i_props_thumbs, File i_file, String i_name, File i_parent, boolean p_thumb, boolean p_get_orientation, String p_doc_url) {
                    boolean i_result = false;
                    File i_thumb = null;
                    String i_value = null;
                    String i_tname = null;

                    p_json.addMemberURLEncoded("uri", p_prefix, i_name);
                    p_json.addMember("name", i_name);

                    // The document URL and absolute path are written only when the caller supplies
                    // a document URL.
                    if (p_doc_url != null) {
                        p_json.addMember("doc_url", p_doc_url);
                        p_json.addMember("path", i_file.getAbsoluteFile());
                    }

                    if (m_flag_verbose) {
                        p_json.addMember("size", i_file.length());
                    }

                    // canWrite is written only when false, so a missing member means the file is
                    // writable.
                    if (!i_file.canWrite()) {
                        p_json.addMember("canWrite", false);
                    }

                    i_value = getMimeType(i_name);

                    if (i_value != null) {
                        // JPEG is the implied default and is not written; an unknown type (null)
                        // is omitted as well.
                        switch (i_value) {
                            case "image/jpeg":
                                break;
                            default:
                                p_json.addMember("mime", i_value);
                        }
                    }

                    //
                    // thumbnail
                    //
                    if (p_thumb) {
                        // When the client accepts WebP, a WebP thumbnail is tried first; a missing
                        // one falls back to the regular thumbnail file.
                        i_thumb = m_flag_webp ? pMediaPlugin.getThumbnailFile_WEBP(p_play_session, i_parent, i_name) : null;

                        if ((i_thumb == null) || !i_thumb.exists()) {
                            i_thumb = pMediaPlugin.getThumbnailFile(p_play_session, i_parent, i_name);
                        }

                        boolean i_exists = i_thumb.exists();

                        // The thumbs array is written only for an existing thumbnail, and it
                        // always holds exactly one object.
                        if (i_exists) {   // thumbnail
                            i_tname = i_thumb.getName();

                            p_json.addArray("thumbs");
                            p_json.addArrayObject();
                            p_json.addMemberURLEncoded("uri", p_prefix, "=Thumbs/", i_tname);

                            i_value = pHTTPRequestHandler_FileResponse.getMimeType(i_tname, null);

                            if (!i_value.equals("image/jpeg")) {     // jpeg is the default thumb mime type
                                p_json.addMember("thumb_mime", i_value);
                            }

                            Dimension i_dim = null;

                            // The thumbnail's size comes from its own width and height keys in the
                            // '=Thumbs' metadata, with no second source. It is written whatever
                            // the width and height flags say.
                            i_dim = appendWidth(p_json, i_props_thumbs, null, i_thumb, i_tname, 0, i_tname.length(), null);
                            appendHeight(p_json, i_props_thumbs, null, i_thumb, i_tname, 0, i_tname.length(), i_dim);

                            p_json.addMember("lastModified", i_thumb.lastModified());
                            p_json.closeObject();
                            p_json.closeArray();
                        }
                    }

                    //
                    // file contents
                    //
                    p_json.addMember("lastModified", i_file.lastModified());

                    if (m_flag_date) {
                        String i_date = getDateTaken(i_file, i_name, i_props, i_props_thumbs);

                        // The value "-1" means no date, so the date member is omitted and this
                        // file counts as false in the overall result.
                        switch (i_date) {
                            case "-1":
                                break;
                            default:
                                p_json.addMember("date", i_date);
                                i_result = true;
                        }
                    }

                    Dimension i_dim = null;

                    // The Dimension returned by appendWidth is passed to appendHeight, so a file
                    // probed for its width is not probed again for its height.
                    if (m_flag_width) {
                        i_dim = appendWidth(p_json, i_props, i_props_thumbs, i_file, i_name, 0, i_name.length(), null);
                    }

                    if (m_flag_height) {
                        appendHeight(p_json, i_props, i_props_thumbs, i_file, i_name, 0, i_name.length(), i_dim);
                    }

                    if (m_flag_orientation) {
                        i_value = getOrientation(i_file, i_name, i_props, i_props_thumbs);

                        // Orientation "1" is the default and is omitted; any other value, e.g.
                        // "6", is written as "o":"6".
                        switch (i_value) {
                            case "1":
                                break;
                            default:
                                p_json.addMember("o", i_value);
                        }
                    }

                    // When requested, tags is always written as an empty string.
                    if (m_flag_tags) {
                        p_json.addMember("tags", "");
                    }
                    return i_result;
                }

                /**
                 * Looks up width under "(" + the name range + ").metadata.width", then under
                 * ".metadata.owidth" in the thumb metadata, then a given Dimension, then the
                 * dimension provider. It returns a Dimension only when one of the last two
                 * supplied the value, otherwise null.
                 */
                private Dimension appendWidth(pJSONObjectBuilder p_json, pProperties i_props, pProperties i_props_thumbs, File i_file, String i_name, int p_start, int p_end, Dimension i_dim) {
                    String i_value = null;

                    if (i_props != null) {
                        i_value = i_props.getProperty("(", i_name, p_start, p_end, ").metadata.width", null);
                    }

                    if (!pString.isValid(i_value) && i_props_thumbs != null) {
                        i_value = i_props_thumbs.getProperty("(", i_name, p_start, p_end, ").metadata.owidth", null);
                    }

                    // Example: with no metadata width and a provider result of 800x600, "w":800 is
                    // written and the 800x600 Dimension is returned for appendHeight to use.
                    if (!pString.isValid(i_value)) {
                        if (i_dim != null) {
                            p_json.addMember("w", (int) i_dim.getWidth());
                            return i_dim;
                        }

                        if (((i_dim = pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.image.dimension").toObject(i_file))) != null)) {
                            p_json.addMember("w", (int) i_dim.getWidth());
                            return i_dim;
                        }
                    }

                    // No source produced a width, including a null provider result, so -1 marks it
                    // as unknown.
                    if (!pString.isValid(i_value)) {   // width not known
                        p_json.addMember("w", -1);
                    } else {
                        // A decimal string like "1920" is written as the number 1920; a
                        // non-numeric or negative value such as "abc" is written as the original
                        // string.
                        long i_val = pLongUtil.parseLong(i_value, 10, -1L);

                        if (i_val >= 0) {
                            p_json.addMember("w", i_val);
                        } else {
                            p_json.addMember("w", i_value);
                        }
                    }
                    return null;
                }

                /**
                 * Mirror of appendWidth for height, using the ".metadata.height" and
                 * ".metadata.oheight" keys and writing "h". A Dimension from appendWidth is used
                 * before probing the file again.
                 */
                private Dimension appendHeight(pJSONObjectBuilder p_json, pProperties i_props, pProperties i_props_thumbs, File i_file, String i_name, int p_start, int p_end, Dimension i_dim) {
                    String i_value = null;

                    if (i_props != null) {
                        i_value = i_props.getProperty("(", i_name, p_start, p_end, ").metadata.height", null);
                    }

                    if (!pString.isValid(i_value) && i_props_thumbs != null) {
                        i_value = i_props_thumbs.getProperty("(", i_name, p_start, p_end, ").metadata.oheight", null);
                    }

                    if (!pString.isValid(i_value)) {
                        if (i_dim != null) {
                            p_json.addMember("h", (int) i_dim.getHeight());
                            return i_dim;
                        }

                        if (((i_dim = pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.image.dimension").toObject(i_file))) != null)) {
                            p_json.addMember("h", (int) i_dim.getHeight());
                            return i_dim;
                        }
                    }

                    if (!pString.isValid(i_value)) {   // height not known
                        p_json.addMember("h", -1);
                    } else {
                        long i_val = pLongUtil.parseLong(i_value, 10, -1L);

                        if (i_val >= 0) {
                            p_json.addMember("h", i_val);
                        } else {
                            p_json.addMember("h", i_value);
                        }
                    }
                    return null;
                }

                /**
                 * Writes a scaled variant entry, with the name taken as the basename range of its
                 * absolute path, plus size, MIME type, timestamp and dimensions. Scaled entries
                 * carry no date, orientation or thumbnail.
                 */
                private void appendScaled(pJSONObjectBuilder p_json, String p_prefix, pProperties i_props, pProperties i_props_thumbs, File i_file) {
                    String i_value = null;
                    String i_path = i_file.getAbsolutePath();
                    int i_len = i_path.length();
                    int i_pos = pFilenameUtil.indexOfBasename(i_path);

                    // The URI and name use the substring from the basename start to the end of the
                    // path, so the directory part never reaches the JSON.
                    p_json.addMemberURLEncoded("uri", p_prefix, i_path, i_pos, i_len);
                    p_json.addMember("name", i_path, i_pos, i_len);

                    if (m_flag_verbose) {
                        p_json.addMember("size", i_file.length());
                    }

                    i_value = getMimeType(i_path);

                    if (i_value != null) {
                        switch (i_value) {
                            case "image/jpeg":
                                break;
                            default:
                                p_json.addMember("mime", i_value);
                        }
                    }

                    p_json.addMember("lastModified", i_file.lastModified());

                    Dimension i_dim = null;

                    if (m_flag_width) {
                        // Looks up the size's folder metadata first, then its thumb metadata, then
                        // the file itself, as in appendFile.
                        i_dim = appendWidth(p_json, i_props, i_props_thumbs, i_file, i_path, i_pos, i_len, null);
                    }

                    if (m_flag_height) {
                        appendHeight(p_json, i_props, i_props_thumbs, i_file, i_path, i_pos, i_len, i_dim);
                    }
                }

                /**
                 * Orientation comes from the main metadata, then the thumb metadata, then the
                 * orientation provider when reading from the file is allowed; if all fail, "1" is
                 * returned. The i_name argument is not used: the key is built from the basename of
                 * the file's path.
                 */
                public String getOrientation(File i_file, String i_name, pProperties i_props, pProperties i_props_thumbs) {
                    String i_path = i_file.getPath();
                    int i_pos = pFilenameUtil.indexOfBasename(i_path);

                    String i_value = i_props != null ? i_props.getProperty("(", i_path, i_pos, i_path.length(), ").metadata.orientation.exif", null) : null;

                    if (!pString.isValid(i_value)) {   // fallback to thumbs metadata
                        i_value = i_props_thumbs != null ? i_props_thumbs.getProperty("(", i_path, i_pos, i_path.length(), ").metadata.orientation.exif", null) : null;
                    }

                    // Reading orientation from the file is the last and most expensive source; the
                    // "get_orientation" parameter can turn it off.
                    if (!pString.isValid(i_value) && m_flag_orientation_from_file) {   // last resort is provider
                        i_value = pStringProviders.getDefaultInstance("metadata.orientation.exif", false).toString(i_file);
                    }

                    if (!pString.isValid(i_value)) {   // orientation not known, assume default orientation
                        return "1";
                    }
                    return i_value;
                }
            }
        }
    }
}
