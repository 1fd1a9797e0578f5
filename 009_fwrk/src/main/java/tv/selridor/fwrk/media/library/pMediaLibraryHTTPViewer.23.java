package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.Objects;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.data.pMusic_Albums;
import tv.selridor.fwrk.media.library.data.pMusic_Song;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.ptools.io.pRelatedFile;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTokenizer;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pHasName;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {
    /**
     * Read once when the class loads, lowercased, and "us" when the property is unset.
     */
    private static final String VALUE_USER_COUNTRY = System.getProperty("user.country", "us").toLowerCase();
    static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
    private static final StringBuilder JSON_CONTENT_RATINGS;
    private static final StringBuilder JSON_MEDIA_TYPES;
    private static final StringBuilder JSON_LANGS;
    private static final StringBuilder JSON_MEDIA_TYPES2;

    static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler {
    private static class pHTTPRequest_Handler_Action_GetMetadata extends pHTTPRequest_Handler_Action {
        @Override
        protected pHTTPMessage_Response handleImpl(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable {
            // Any "contents" value other than "values", including a missing one, gives the object
            // form.
            boolean i_values = pString.equals(p_request.getQueryParameter("contents", "object"), "values");
            final String i_file = p_request.getQueryParameter("file");
            pRelatedFile file = null;
            // A "file" parameter with no document is ignored: file stays null and the answer
            // describes the group or document as usual.
            if(pString.isValid(i_file)) {
                if(p_document != null) {
                    File i_dfile = p_document.getResolvedFile();
                    // Falls back to the unresolved file so that a base folder can still be found.
                    if(i_dfile == null) i_dfile = p_document.getFile();
                    // When the document is a folder, the requested file is looked up inside it;
                    // otherwise it is looked up next to the document's file.
                    final File i_base = i_dfile.isDirectory() ? i_dfile : i_dfile.getParentFile();
                    final File i_target = new File(i_base, i_file);
                    // A "file" value that resolves outside the base folder, through ".." or a
                    // link, gets a 404 rather than being read.
                    if(!isInside(i_base, i_target)) return RESPONSE_JSON_404;
                    file = new pRelatedFile(i_target, i_dfile);
                }
            }
            final pJSONObjectBuilder i_result = new pJSONObjectBuilder();
            if(!i_values) {
                if(p_document instanceof pHasName) i_result.addMember("name", ((pHasName)p_document).getName());
                else if(p_group instanceof pHasName) i_result.addMember("name", ((pHasName)p_group).getName());
                // With a document, every metadata type is written, as "" when unset, so callers
                // always see the same keys; the "async" object below repeats them from the async
                // IDs.
                for(final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values())
                    if(p_document != null) i_result.addMember(i_type.getUnderscoreID(), pString.valueOf(p_document.getValue(i_type.getID()), "").trim());
                i_result.addObject("async");
                for(final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values())
                    if(p_document != null) i_result.addMember(i_type.getUnderscoreID(), pString.valueOf(p_document.getValue(i_type.getAsyncID()), "").trim());
                i_result.closeObject();
            } else {
                final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                if(file != null) getJSONValues(i_session.getUsername(), i_result, file, false);
                else getJSONValues(i_session.getUsername(), i_result, p_group, p_document, false);
            }
            // Suggestions are built from the resolved file, not from stored metadata, and are left
            // out when the document has no resolved file.
            if(getBoolean(p_request, "suggestions", true) && (p_document != null)) {
                final File i_dfile = p_document.getResolvedFile();
                if(i_dfile != null) {
                    i_result.addObject("suggestions");
                    
                    i_result.addObject("book");
                    i_result.addMember("author", pBooks_Media.getDefaultAuthor(i_dfile));
                    i_result.addMember("title", pBooks_Media.getDefaultTitle(i_dfile));
                    i_result.closeObject();
                    
                    i_result.addObject("music");
                    i_result.addMember("album", pMusic_Song.getDefaultAlbum(i_dfile));
                    String i_value = pMusic_Song.getDefaultAlbumArtist(i_dfile);
                    if(pString.isValid(i_value)) {
                        // The name is split on featuring separators, and an array is written only
                        // when it splits into more than one token. A single artist adds no member,
                        // and empty tokens are skipped, so the array can hold fewer entries than
                        // were counted.
                        final pStringTokenizer i_st = new pStringTokenizer(i_value, pMusic_Albums.ARTIST_NAME_SEPARATORS_FT, true).safe();
                        i_st.rewind();
                        if(i_st.countTokens() > 1) {
                            i_result.addArray("albumArtist");
                            while(i_st.hasMoreTokens()) {
                                final String i_artist = i_st.nextToken();
                                if(pString.isValid(i_artist)) i_result.addArrayValue(i_artist);
                            }
                            i_result.closeArray();
                        }
                    }
                    i_value = pMusic_Song.getDefaultArtist(i_dfile);
                    if(pString.isValid(i_value)) {
                        final pStringTokenizer i_st = new pStringTokenizer(i_value, pMusic_Albums.ARTIST_NAME_SEPARATORS_FT, true).safe();
                        i_st.rewind();
                        if(i_st.countTokens() > 1) {
                            i_result.addArray("artist");
                            while(i_st.hasMoreTokens()) {
                                final String i_artist = i_st.nextToken();
                                if(pString.isValid(i_artist)) i_result.addArrayValue(i_artist);
                            }
                            i_result.closeArray();
                        }
                    }
                    i_result.addMember("title", pMusic_Song.getDefaultTitle(i_dfile));
                    i_result.closeObject();
                    
                    i_result.addObject("movie");
                    i_result.addMember("genre", pMovies_Media.getDefaultGenre(i_dfile));
                    i_result.addMember("title", pMovies_Media.getDefaultTitle(i_dfile));
                    i_result.addMember("year", pMovies_Media.getDefaultYear(i_dfile));
                    i_result.closeObject();
                    
                    i_result.closeObject();
                }
            }
            // The document's rating takes precedence; the group's is used only when there is no
            // document.
            String i_content_rating = Objects.toString((p_document != null) ? p_document.getValue("metadata.tv.content.rating") : p_group.getValue("metadata.tv.content.rating"), "").trim();
            if(pString.isValid(i_content_rating)) {
                final pContentRating i_rating = pContentRating.getInstance(i_content_rating);
                if(i_rating != null) i_result.addObjectMember("content_rating", i_rating);
            }
            // Async ratings are ';'-separated. Pieces that give no rating are skipped, and repeats
            // are written once, so "a;a;b" gives two entries. The list is only created once a
            // first valid rating is found.
            i_content_rating = Objects.toString((p_document != null) ? p_document.getValue("async.metadata.tv.content.rating") : p_group.getValue("async.metadata.tv.content.rating"), "").trim();
            if(pString.isValid(i_content_rating)) {
                i_result.addArray("async_content_ratings");
                ArrayList<pContentRating> i_ratings = null;
                final int [] i_data = pStringTrimTokenizer.nextSubstringData();
                while(pStringTrimTokenizer.nextSubstring(i_content_rating, ';', i_data)) {
                    // The whole string is passed along with the substring data filled in by
                    // nextSubstring, so no piece is copied out.
                    final pContentRating i_rating = pContentRating.getInstance(i_content_rating, i_data[1], i_data[2]);
                    if(i_rating != null) {
                        if((i_ratings != null) && i_ratings.contains(i_rating)) continue;
                        i_result.addArrayObject(i_rating);
                        if(i_ratings == null) i_ratings = new ArrayList<pContentRating>();
                        i_ratings.add(i_rating);
                    }
                }
                i_result.closeArray();
            }
            if(getBoolean(p_request, "content_ratings", true)) i_result.addJSONMember("content_ratings", JSON_CONTENT_RATINGS);
            if(getBoolean(p_request, "user_country", true)) i_result.addMember("user_country", VALUE_USER_COUNTRY);
            // A related file takes precedence over the document. It uses the second media type
            // list and carries no added or lastModified dates.
            if(file != null) {
                i_result.addObject("file");
                getHandler_Files().getFolderJSON(file, i_result, false, 0, false);
                i_result.closeObject();
                if(getBoolean(p_request, "artwork", true)) addArtwork(i_result, file);
                if(getBoolean(p_request, "langs", true)) i_result.addJSONMember("langs", JSON_LANGS);
                if(getBoolean(p_request, "types", true)) i_result.addJSONMember("types", JSON_MEDIA_TYPES2);
            } else if(p_document != null) {
                final File i_dfile = p_document.getResolvedFile();
                // Artwork is added only for a resolved file, but the file object still falls back
                // to the unresolved file.
                if((i_dfile != null) && getBoolean(p_request, "artwork", true)) addArtwork(i_result, i_dfile);
                i_result.addObject("file");
                getHandler_Files().getFolderJSON((i_dfile != null) ? i_dfile : p_document.getFile(), i_result, false, 0, false);
                i_result.closeObject();
                if(getBoolean(p_request, "langs", true)) i_result.addJSONMember("langs", JSON_LANGS);
                if(getBoolean(p_request, "types", true)) i_result.addJSONMember("types", JSON_MEDIA_TYPES);
                i_result.addDateMember("added", p_document.getAdded());
                i_result.addDateMember("lastModified", p_document.lastModified());
            } else if(p_group != null) {
                final File i_gfile = p_group.getResolvedFile();
                if(i_gfile != null) {
                    i_result.addObject("file");
                    getHandler_Files().getFolderJSON(i_gfile, i_result, false, 0, false);
                    i_result.closeObject();
                }
                // The child file list is off unless requested, and it only includes documents that
                // have a resolved file.
                if(getBoolean(p_request, "files", false)) {
                    i_result.addArray("files");
                    for(final Object i_doc : p_group.getObjectList(p_group.getListComparator())) {
                        if(i_doc instanceof pMediaLibrary.pMediaDocument) {
                            final File i_dfile = ((pMediaLibrary.pMediaDocument)i_doc).getResolvedFile();
                            if(i_dfile != null) {
                                i_result.addArrayObject();
                                getHandler_Files().getFolderJSON(i_dfile, i_result, false, 0, false);
                                i_result.closeObject();
                            }
                        }
                    }
                    i_result.closeArray();
                }
                i_result.addDateMember("added", p_group.getAdded());
                i_result.addDateMember("lastModified", p_group.lastModified());
            }
            return returnUnprotectedJSON(p_request, i_result.toString());
        }
        
        private static boolean isInside(final File p_base, final File p_file) throws java.io.IOException {
            // A null base compares against the canonical working directory.
            final String i_base = ((p_base != null) ? p_base : new File("")).getCanonicalPath();
            final String i_path = p_file.getCanonicalPath();
            // Canonical paths remove ".." and links before comparing. The separator is appended so
            // that "/a/bc" is not taken to be inside "/a/b"; the base itself counts as inside.
            return i_path.equals(i_base) || i_path.startsWith(i_base.endsWith(File.separator) ? i_base : i_base + File.separator);
        }
        
        @Override
        public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pPlaylistFileListDocument i_list) throws Throwable {
            return RESPONSE_JSON_404;
        }
        @Override
        public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, final pHTTPRequest_Handler_Play p_play) throws Throwable {
            // Only a request without "children" reaches the admin check below. With "children",
            // the answer comes from the document handler for the first child group that holds a
            // document.
            if(getBoolean(p_request, "children", false)) {
                // answers with the metadata of the first document found in the child groups
                for(final Object i_group : p_groupgroup.getObjectList(p_groupgroup.getListComparator()))
                    if(i_group instanceof pMediaLibrary.pMediaDocumentGroup)
                        for(final Object i_doc : ((pMediaLibrary.pMediaDocumentGroup)i_group).getObjectList(((pMediaLibrary.pMediaDocumentGroup)i_group).getListComparator()))
                            if(i_doc instanceof pMediaLibrary.pMediaDocument) return handle(p_request, (pMediaLibrary.pMediaDocumentGroup)i_group, (pMediaLibrary.pMediaDocument)i_doc, (pHTTPRequest_Handler_Play)null);
                // No child group holds a document.
                return RESPONSE_JSON_404;
            }
            // A non-null reply means the request is refused, and that reply is returned as is.
            pHTTPMessage_Response i_reply = checkAdminRole(p_request);
            if(i_reply != null) return i_reply;
            final boolean i_values = pString.equals(p_request.getQueryParameter("contents", "object"), "values");
            final pJSONObjectBuilder i_result = new pJSONObjectBuilder();
            if(i_values) {
                final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                getJSONValues(i_session.getUsername(), i_result, p_groupgroup, false);
            } else if(p_groupgroup instanceof pHasName) i_result.addMember("name", ((pHasName)p_groupgroup).getName());
            String i_content_rating = Objects.toString(p_groupgroup.getValue("metadata.tv.content.rating"), "").trim();
            if(pString.isValid(i_content_rating)) {
                final pContentRating i_rating = pContentRating.getInstance(i_content_rating);
                if(i_rating != null) i_result.addObjectMember("content_rating", i_rating);
            }
            i_content_rating = Objects.toString(p_groupgroup.getValue("async.metadata.tv.content.rating"), "").trim();
            if(pString.isValid(i_content_rating)) {
                i_result.addArray("async_content_ratings");
                ArrayList<pContentRating> i_ratings = null;
                final int [] i_data = pStringTrimTokenizer.nextSubstringData();
                while(pStringTrimTokenizer.nextSubstring(i_content_rating, ';', i_data)) {
                    final pContentRating i_rating = pContentRating.getInstance(i_content_rating, i_data[1], i_data[2]);
                    if(i_rating != null) {
                        if((i_ratings != null) && i_ratings.contains(i_rating)) continue;
                        i_result.addArrayObject(i_rating);
                        if(i_ratings == null) i_ratings = new ArrayList<pContentRating>();
                        i_ratings.add(i_rating);
                    }
                }
                i_result.closeArray();
            }
            // Unlike the document view, these members are always sent, whatever the query flags
            // say.
            i_result.addJSONMember("content_ratings", JSON_CONTENT_RATINGS);
            i_result.addMember("user_country", VALUE_USER_COUNTRY);
            i_result.addDateMember("added", p_groupgroup.getAdded());
            i_result.addDateMember("lastModified", p_groupgroup.lastModified());
            return returnUnprotectedJSON(p_request, i_result.toString());
        }
    }
    }
}
