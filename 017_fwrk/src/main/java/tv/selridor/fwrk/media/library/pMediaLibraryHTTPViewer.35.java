/*
 * Serves media library pictures over HTTP as JSON and runs two admin-only edit actions. A view
 * handler keeps action objects in static maps keyed by string. The contents action lists the image
 * files of a picture folder or book, or of every such document in a group. When the "compare"
 * parameter is set, it instead gathers pictures recursively and keeps only files whose bytes match
 * another file. All actions find the caller's session through one shared static handler. Each
 * thread reuses one pFormat, which is re-initialised per request before it writes entries.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaLibrary_FutureTask;
import tv.selridor.fwrk.media.library.pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.pPlaySession;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pProperties;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {


    /**
     * Shared by every action here to resolve the user session of a request; the session it returns
     * may be null, as the play URL check in the contents action shows.
     */
    static pHTTPRequest_Handler_UserSession m_data_server_handler_session;


    /**
     * Sous-classe de <code>pHTTPRequest_Handler</code> implémentant
     * le traitement des demandes de visualisation d'un document.
     */
    static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler {

        /**
         * Action that receives a document together with its id string; instances are held in
         * m_actions_docs.
         */
        private static abstract class pHTTPRequest_Handler_Action_Document {
            public pHTTPRequest_Handler_Action_Document() {
            }

            public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String d_id, pMediaDocument p_document) throws Throwable;

        }


        private static class pHTTPRequest_Handler_Action_GetContents
                extends pHTTPRequest_Handler_Action {

            private static class pFormat {

                /**
                 * Looks up the date in the library properties first, then in the thumbnail
                 * properties, then asks the default string provider. It returns "-1" when none
                 * gives a valid string, so the result is never null or empty.
                 */
                public String getDateTaken(File i_file, String i_name, pProperties i_props, pProperties i_props_thumbs) {
                    String i_path = i_file.getPath();
                    int i_pos = pFilenameUtil.indexOfBasename(i_path);
                    // The key is "(" plus the part of the path from the index returned by
                    // indexOfBasename to its end plus ").metadata.release.date"; for "/pics/a.jpg"
                    // with index 6 this is "(a.jpg).metadata.release.date".
                    String i_value = (i_props != null) ? i_props.getProperty("(",i_path,i_pos,i_path.length(),").metadata.release.date",null) : null;
                    if(!pString.isValid(i_value)) i_value = (i_props_thumbs != null) ? i_props_thumbs.getProperty("(",i_path,i_pos,i_path.length(),").metadata.release.date",null) : null;
                    if(pString.isValid(i_value)) {
                    // A value that parses as an ImageMagick date is rewritten in the JSON date
                    // format; if parsing yields null, the raw property string is kept.
                    Date i_date = getDateFormat_ImageMagik().parse(i_value);
                        if(i_date != null) i_value = getDateFormat_JSON().format(i_date);
                    }
                    if(!pString.isValid(i_value)) i_value = pStringProviders.getDefaultInstance("metadata.image.release.date",false).toString(i_file);
                    if(!pString.isValid(i_value)) i_value = "-1";
                    return i_value;
                }

            }

            /**
             * The action objects are static and shared across requests, so each thread gets its
             * own pFormat; callers must call init with the current request before appendFileList.
             */
            private static final ThreadLocal<pFormat> m_data_format = new ThreadLocal<pFormat>() {
                protected pFormat initialValue(){
                    return new pFormat();
            }};

            public pHTTPRequest_Handler_Action_GetContents() {
            }

            /**
             * Renvoie en JSON la liste des images du document, ou celles du groupe
             * si le document n'est ni un dossier d'images ni un livre.
             */
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
                // Only picture folders and books have their own file list; any other document
                // falls back to its group.
                if((p_document instanceof pPictures_PictureFolder) || (p_document instanceof pBooks_Media)) {
            	    pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                    // Each response builder starts with a 64*1024 capacity and the "while(1);"
                    // prefix, as in the other handlers below.
                    pJSONObjectBuilder i_result = new pJSONObjectBuilder(64*1024,"while(1);");
                    pPlaySession i_play_session = getPlaySession(null,p_document,i_session);
                    // Null means the folder content could not be read, which is reported as
                    // "exists": false instead of an empty list.
                    Object[] i_sfiles = getPictureFolderContent(p_request,p_document,i_play_session);
                    if(i_sfiles != null) {
                        // A fresh play session with a new id is created for the response, but its
                        // URL is sent as baseurl only when a user session exists.
                        pPlaySession i_psession = pHTTPRequest_Handler_Play.createPlaySession(null,null,p_document,i_session,pHTTPRequest_Handler_Play.newID());
                        String i_play_url = (i_session != null) ? i_psession.getURL() : null;
                        // Duplicate filtering runs only with the "compare" flag and at least two
                        // entries. The array is then replaced by File objects of the duplicated
                        // pictures rather than by names.
                        if((i_sfiles.length > 1) && pHTTPMessage_RequestUtil.getBoolean(p_request,"compare",false)) {
                            ArrayList<File> i_files = new ArrayList<File>(i_sfiles.length);
                            ArrayList<File> i_ifiles = new ArrayList<File>(i_sfiles.length);
                            listAllPictures(p_request,i_session,p_document,i_files,null);
                            compareFiles(i_files,null,i_ifiles,null);
                            i_sfiles = i_ifiles.toArray(pObject.OBJECTS_EMPTY_ARRAY);
                        }
                        pFormat i_format = m_data_format.get();
                        i_format.init(p_request);
                        // canWrite reflects whether the new play session's first file is a
                        // directory.
                        i_result.addMember("canWrite",i_psession.getFirstFile().isDirectory());
                        i_result.addMember("baseurl",i_play_url,"/");
                        i_result.addArray("images");
                        // appendFileList reports whether it wrote dates; "dates": true is added
                        // after the images array only in that case.
                        boolean i_dates = i_format.appendFileList(i_result,p_document.getMediaLibrary(),i_psession,null,i_play_session.getFirstFile(),i_sfiles,null);
                        i_result.closeArray();
            	        if(i_dates) i_result.addMember("dates",true);
                    }
                    else {
                        i_result.addMember("exists",false);
                    }
                    return returnUnprotectedJSON(p_request,i_result);
                }
                else if(p_group != null) {
                    // The casts select the playlist overload, so a non-picture document yields its
                    // whole group's list.
                    return handle(p_request,p_group,(pMediaDocument)null,(pPlaylist)null);
                }
                // With no picture document and no group, an empty success JSON is returned.
                return pHTTPRequest_Handler.RESPONSE_JSON_200;
            }

            /**
             * Appends only names accepted by the web image filter. When p_sessions is given, it
             * receives the same play session once per added file, so both lists stay
             * index-aligned.
             */
            private void listAllPictures(pHTTPMessage_Request p_request, pHTTPUserSession i_session, pMediaDocument p_document, List<File> p_files, List<pPlaySession> p_sessions) {
                pPlaySession i_play_session = getPlaySession(null,p_document,i_session);
                String[] i_sfiles = getPictureFolderContent(p_request,p_document,i_play_session);
                if(i_sfiles != null) {
                    for(String i_name : i_sfiles) {
            	   	    if(pFormat.WEBIMAGE_FILETYPE.accept(i_play_session.getFirstFile(),i_name)) {
                	   	    p_files.add(i_play_session.createFile(i_name,true));
                            if(p_sessions != null) p_sessions.add(i_play_session);
                	    }
            	    }
                }
            }

            /**
             * Recurses through nested groups. Each picture folder or book found is expanded
             * through the document overload, so files from all levels land in one flat list.
             */
            private void listAllPictures(pHTTPMessage_Request p_request, pHTTPUserSession i_session, pMediaDocumentGroup p_group, List<File> p_files, List<pPlaySession> p_sessions) {
                List<Object> i_contents = pHTTPRequest_Handler_View_MediaDocumentGroup.getContentAndChildren(p_group);
                if(i_contents != null) {
                	int i_len = i_contents.size();
                    if(i_len > 0) {
                	    for(int i=0; i < i_len; i++) {
                	    	Object i_doc = i_contents.get(i);
                            if(i_doc instanceof pPictures_PictureFolder) listAllPictures(p_request,i_session,(pMediaDocument)i_doc,p_files,p_sessions);
                            if(i_doc instanceof pBooks_Media) listAllPictures(p_request,i_session,(pMediaDocument)i_doc,p_files,p_sessions);
                            if(i_doc instanceof pMediaDocumentGroup) listAllPictures(p_request,i_session,(pMediaDocumentGroup)i_doc,p_files,p_sessions);
                        }
                    }
                }
            }

            /**
             * Pairwise compares files, checking lengths first so contents are read only for equal
             * sizes. i_files is shrunk as matches are removed, so each file joins at most one
             * group. Output groups are contiguous: first file, then its copies. Example: A,B,C,D
             * with A=C and B=D gives A,C then B,D, so i_ifiles is A,C,B,D. If i_ipsessions is
             * given, i_psessions must be non-null and the same size as i_files.
             */
            private void compareFiles(List<File> i_files, List<pPlaySession> i_psessions,List<File> i_ifiles, List<pPlaySession> i_ipsessions) {
    	 	    boolean i_info = pStaticTraceImpl.isInfoEnabled();
                int i_len = i_files.size();
            	if(i_len > 1) {
    	       	    // The bound uses the live size because removals inside the inner loop shorten
    	       	    // the list; i_len is the starting size and is used only in the trace message.
    	       	    for(int i=0; i < i_files.size()-1; i++) {
            	   		boolean i_found = false;
        	   	   		File i_a = i_files.get(i);
			   			for(int j=i+1; j < i_files.size(); j++) {
        				    File i_b = i_files.get(j);
        				    if((i_a.length() == i_b.length())) {
        				    	if(i_info) pStaticTraceImpl.info("MediaLibraryHTTPViewer",pString.toString(i),"/",pString.toString(i_len),": Comparing ",i_a.getAbsolutePath()," and ",i_b.getAbsolutePath(),"...");
                                if(tv.selridor.fwrk.util.pFileUtil.fileContentEquals(i_a,i_b)) {
                                    if(!i_found) {
                                        // The first file of a group is added only once, when its
                                        // first match is found.
                                        i_ifiles.add(i_a);
                                        if(i_ipsessions != null) i_ipsessions.add(i_psessions.get(i));
                                    }
                                    i_found = true;
                                    i_ifiles.add(i_b);
                                    if(i_ipsessions != null) i_ipsessions.add(i_psessions.get(j));
                                    // The session entry is removed at the same index so the
                                    // parallel lists stay aligned for later iterations.
                                    i_files.remove(j);
                                    if(i_psessions != null) i_psessions.remove(j);
                                    // l'élément suivant occupe désormais l'indice j
                                    j--;
                                }
                            }
			    		}
		   		    }
    			}
            }

            /**
             * Collects every picture under the group, keeps the duplicates, then writes them in
             * runs. Each run is a stretch of consecutive files sharing one play session and
             * becomes a single appendFileList call, using that session's URL plus "/" and its
             * document URL. Returns true if any call wrote dates.
             */
            private boolean findDuplicates(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pHTTPUserSession i_session, pJSONObjectBuilder i_result) {
        	    boolean i_dates = false;
                pFormat i_format = null;
       	 	    ArrayList<File> i_files = new ArrayList<File>();
       	 	    ArrayList<pPlaySession> i_psessions = new ArrayList<pPlaySession>();
       	 	    ArrayList<File> i_ifiles = new ArrayList<File>();
       	 	    ArrayList<pPlaySession> i_ipsessions = new ArrayList<pPlaySession>();
       	 	    listAllPictures(p_request,i_session,p_group,i_files,i_psessions);
       	 	    compareFiles(i_files,i_psessions,i_ifiles,i_ipsessions);
                int i_len = i_ifiles.size();
                if(i_len > 0) {
                    ArrayList<String> i_names = new ArrayList<String>();
                    pPlaySession i_current = null;
                    for(int p=0; p < i_ipsessions.size(); p++) {
                        pPlaySession i_psession = i_ipsessions.get(p);
                        // A run is flushed when the session changes. One duplicate group can
                        // therefore be split across several calls if its files come from different
                        // folders.
                        if((i_current != null) && (i_psession != i_current) && (i_names.size() > 0)) {
                            if(i_format == null) {
                                i_format = m_data_format.get();
                                i_format.init(p_request);
                            }
                            boolean i_idates = i_format.appendFileList(i_result,p_group.getMediaLibrary(),i_current,i_current.getURL().concat("/"),i_current.getFirstFile(),i_names.toArray(pString.STRINGS_EMPTY_ARRAY),getDocURL(i_current.getFirstMediaDocument()));
                            i_dates = i_dates || i_idates;
                            i_names.clear();
                        }
                        // Only the bare name is kept, because the run's play session supplies the
                        // folder and base URL.
                        i_names.add(i_ifiles.get(p).getName());
                        i_current = i_psession;
        	   	    }
        	   	    // The last run is never flushed inside the loop, so it is written here.
        	   	    if(i_names.size() > 0) {
                        if(i_format == null) {
                            i_format = m_data_format.get();
                            i_format.init(p_request);
                        }
                        boolean i_idates = i_format.appendFileList(i_result,p_group.getMediaLibrary(),i_current,i_current.getURL().concat("/"),i_current.getFirstFile(),i_names.toArray(pString.STRINGS_EMPTY_ARRAY),getDocURL(i_current.getFirstMediaDocument()));
                        i_dates = i_dates || i_idates;
                        i_names.clear();
                    }
                }
                return i_dates;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pPlaylist p_list) throws Throwable {
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                pJSONObjectBuilder i_result = new pJSONObjectBuilder(64*1024,"while(1);");
                boolean i_dates = false;
                i_result.addArray("images");
                if(!pHTTPMessage_RequestUtil.getBoolean(p_request,"compare",false)) {
                    pFormat i_format = null;
                    for(Object i_doc : p_group.getObjectList(p_group.getListComparator())) {
                            if((i_doc instanceof pPictures_PictureFolder) || (i_doc instanceof pBooks_Media)){
                        		pPlaySession i_play_session = getPlaySession(null,(pMediaDocument)i_doc,i_session);
                                String[] i_sfiles = getPictureFolderContent(p_request,(pMediaDocument)i_doc,i_play_session);
                                if(i_sfiles != null) {
                                    String i_play_url = i_play_session.getURL();
                                    if(i_format == null) {
                                        i_format = m_data_format.get();
                                        i_format.init(p_request);
                                    }
                                boolean i_idates = i_format.appendFileList(i_result,p_group.getMediaLibrary(),i_play_session,i_play_url.concat("/"),i_play_session.getFirstFile(),i_sfiles,getDocURL(i_play_session.getFirstMediaDocument()));
                                i_dates = i_dates || i_idates;
                                }
                        }
                    }
                }
                else {
                    i_dates = findDuplicates(p_request,p_group,i_session,i_result);
                }
                i_result.closeArray();
        	    if(i_dates) i_result.addMember("dates",true);
                return returnUnprotectedJSON(p_request,i_result);
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
                pJSONObjectBuilder i_result = new pJSONObjectBuilder(64*1024,"while(1);");
                boolean i_dates = false;
                i_result.addArray("images");
                i_result.closeArray();
        	    if(i_dates) i_result.addMember("dates",true);
                return returnUnprotectedJSON(p_request,i_result);
            }
        }


        /**
         * Admin-only action that applies a file path from the "file" query parameter to a single
         * document.
         */
        private static class pHTTPRequest_Handler_Action_SetFile extends pHTTPRequest_Handler_Action {

            public pHTTPRequest_Handler_Action_SetFile() {
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
                // Authentication is checked before the admin role, and either failure reply is
                // returned as is.
                pHTTPMessage_Response i_reply = checkAuth(p_request);
                if(i_reply != null) return i_reply;
                i_reply = checkAdminRole(p_request);
                if(i_reply != null) return i_reply;
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                String i_file = p_request.getQueryParameter("file");
                if(pString.isValid(i_file)) {
                    // Passes the document and the given file to changeMetadata with the
                    // "rename-replace" flag (default false). The resulting future task is handed
                    // to the generic handler to build the reply.
                    pMediaLibrary_FutureTask i_task = p_document.getMediaLibrary().changeMetadata(i_session.getUsername(),new Object[]{p_document},null,new File(i_file),pHTTPMessage_RequestUtil.getBoolean(p_request,"rename-replace",false),false);
                    return pHTTPRequest_Handler.handle(p_request,i_task);
                }
                // A missing or invalid "file" parameter changes nothing and still returns success.
                return pHTTPRequest_Handler.RESPONSE_JSON_200;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pPlaylist p_list) throws Throwable {
                // Playlist and group-of-groups requests are not supported by this action.
                return RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
                return RESPONSE_JSON_404;
            }

        }


        /**
         * Admin-only action that moves an entry inside a playlist.
         */
        private static class pHTTPRequest_Handler_Action_SetPosition extends pHTTPRequest_Handler_Action {

            public pHTTPRequest_Handler_Action_SetPosition() {
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
                pHTTPMessage_Response i_reply = checkAuth(p_request);
                if(i_reply != null) return i_reply;
                i_reply = checkAdminRole(p_request);
                if(i_reply != null) return i_reply;
                // A missing "old" or "new" parameter becomes -1 through the conversion default.
                int i_old = pIntegerUtil.convert(p_request.getQueryParameter("old"),-1);
                int i_new = pIntegerUtil.convert(p_request.getQueryParameter("new"),-1);
                // Only playlist groups are handled; any other group, or a move setPosition
                // rejects, yields 404.
                if((p_group instanceof pPlaylists_Playlist) && (((pPlaylists_Playlist)p_group).setPosition(i_old,i_new))) return pHTTPRequest_Handler.RESPONSE_JSON_200;
                return RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pPlaylist p_list) throws Throwable {
                // Only the document and group form of the request can reorder entries; this form
                // always yields 404.
                return RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
                return RESPONSE_JSON_404;
            }

        }


        /**
         * Registry of group and document actions, looked up by a string key.
         */
        protected static HashMap<String,pHTTPRequest_Handler_Action> m_actions = new HashMap<String,pHTTPRequest_Handler_Action>();

        /**
         * Registry of document actions that also receive the document id string.
         */
        protected static HashMap<String,pHTTPRequest_Handler_Action_Document> m_actions_docs = new HashMap<String,pHTTPRequest_Handler_Action_Document>();

        protected static final String[] AS;
        protected static final String[] IDS;

    }
}
