package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import tv.selridor.fwrk.media.library.data.pMusic_Album;
import tv.selridor.fwrk.media.library.data.pMusic_Artist;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.net.pHttpClient;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.data.pRegisteredObject;
import tv.selridor.ptools.lang.util.pByteUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPResponseHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_ByteResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.util.pHTTPCachedObject;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSmallHashMap_IntValues;
import tv.selridor.ptools.util.pUseEncoding;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {
    
    /* "|" separated list of the library folders to open */
    public static final pConfigProperty PROP_LIBRARIES_OPEN = new pConfigProperty("server.(${ID}).libraries.open",
        System.getProperty("user.home")+"/Music/GMS-Library",
        true, false, true, false);
    
    private static pSmallHashMap_IntValues<pMediaLibrary> m_server_libraries = new pSmallHashMap_IntValues();
    
    static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
    
    static class pHTTPRequest_Handler_View extends pMediaLibraryHTTPViewer.pHTTPRequest_Handler {
           
        private pHTTPRequest_Handler_Play m_handler_play;
        
        private static HashMap<String, pHTTPRequest_Handler_Action> m_actions = 
            new HashMap<String, pHTTPRequest_Handler_Action>();
        
        private pHTTPMessage_Response handle(pHTTPMessage_Request p_request, 
            pHTTPUserSession i_session, pMediaLibrary.pMediaDocumentGroupGroup i_groupgroup) 
            throws Throwable {

            pHTTPMessage_Response i_response = accept(p_request, i_session, null, i_groupgroup);
            if (i_response!=null) {
                return i_response;
            }
            
            if (p_request.getMethod().equals("HEAD")) {
                return pHTTPMessage_Response.RESPONSE_200;
            }

            /* named actions, other than play */
            String i_paction = p_request.getQueryParameter("action");
            if (pString.isValid(i_paction) && (!i_paction.equals("play"))) {
                pHTTPRequest_Handler_Action i_action = m_actions.get(i_paction);
                if (i_action!=null) {
                    return i_action.handle(p_request, i_groupgroup, this.m_handler_play);
                }
            }
            
            /* play the Artist directly if he has no real album with more than one entry */
            boolean i_play = false;            
            if (i_groupgroup instanceof pMusic_Artist) {
              if (p_request.getQuery()==null) {
                  boolean i_real_album = false;
                  for (Object i_obj : ((pMusic_Artist) i_groupgroup).values()) {
                      if (pMusic_Album.FILTER_REAL_ALBUM.accept(i_obj)) {
                          if (((pMusic_Album)i_obj).size()>1) {
                              i_real_album = true;
                              break;
                          }
                      }
                  }
                  if (!i_real_album) {
                      i_play = true;
                  }
              }  
            }            
           
            if ((!i_play) && 
                ((p_request.getQuery()==null) || 
                (pString.equals(p_request.getQueryParameter("play"), "0")))) {

                /*
                 * View
                 */
                final String i_key = p_request.getCanonicalURI();
                
                Object i_cached;                
                pObjectCache i_cache = getCache(p_request);               
                if (((i_cached = i_cache.get(i_key, 
                    lastModifiedKey(getMediaLibrary(), p_request, i_session, i_groupgroup), null))==null) ||
                    (i_cached==pObject.NULL) || 
                    (i_cached.toString()==null)) {
                    
                    pHTMLUtil.pStringBuilder i_text = getTheaterHTMLView().createXmlView(p_request, 
                        i_session, i_groupgroup, 
                        pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View.getVariables(p_request));
                    if (i_text!=null) {
                        i_cache.put(i_key, i_cached = new pHTTPRequestHandler_ByteResponse("text/html; charset=\"UTF-8\"", 
                            i_text.getBytes(pUseEncoding.CHARSET_UTF_8), System.currentTimeMillis()), 
                            i_text.length());
                    }
                }
                
                return handle(p_request, ((pHTTPRequestHandler) i_cached).handle(p_request));
                
            } else if (i_play || 
                pString.equals(p_request.getQueryParameter("play"), "") || 
                pString.isValid(p_request.getQueryParameter("start"))) { 

                /*
                 * Play 
                 */
                Object i_cached = null;
                pHTTPCachedObject i_key = new pHTTPCachedObject(p_request, i_groupgroup);
                
                i_key.addLastModified(i_session.getRegisteredUser());                
                i_key.addLastModified(getMediaLibrary().getFilterDeny(i_session.getUsername()));
                i_key.addLastModified(getMediaLibrary().getFilterAllow(i_session.getUsername()));
                            
                for (Object i_group : i_groupgroup.getObjectList()) {
                    if (i_group instanceof pHasLastModified) {                    
                        i_key.addLastModified((pHasLastModified)i_group);
                    }
                }
                pObjectCache i_cache =  getCache(p_request);
                if (((i_cached = i_cache.get(i_key))==null) || 
                    (i_cached==pObject.NULL) || (i_cached.toString()==null)) {
    
                    pHTMLUtil.pStringBuilder i_text = getTheaterHTMLView().createXmlPlayView(p_request, 
                        i_session, 
                        i_groupgroup, pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View.getVariables(p_request));                        
                    if (i_text!=null) {
                        i_cache.put(i_key, i_cached = new pHTTPRequestHandler_ByteResponse("text/html; charset=\"UTF-8\"", 
                            i_text.getBytes(pUseEncoding.CHARSET_UTF_8), System.currentTimeMillis()), 
                                i_text.length());
                    }
                }
                return handle(p_request, ((pHTTPRequestHandler) i_cached).handle(p_request));                		
            }
            return null;
        }
    }

    private class pHTTPRequest_Handler_ViewDevice extends pAbstractHTTPRequestHandler {
        
        public pHTTPRequest_Handler_ViewDevice() {
            addHandler(new pHTTPResponseHandler() {
                
                public void setEnabled(boolean p_set) {
                }
                public boolean isEnabled() {
                    return true;
                }
                @Override
                public pHTTPMessage_Response handle(
                    pHTTPMessage_Request p_request, pHTTPMessage_Response p_response) {
                    
                    if (pFramework.getDefaultInstance().getValue("folder.monitor")!=null) {
                        final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                        Object i_text = getTheaterHTMLView().createXmlView(p_request, 
                            i_session, 
                            pMediaLibraryHTTPViewer.this.getMediaLibrary(), "view.purchase.xml", null);
                        p_response = new pHTTPMessage_Response(200, "OK");
                        p_response.setContent(pByteUtil.getBytes(i_text, pUseEncoding.CHARSET_UTF_8));
                        p_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE.toString(), 
                            "text/html; charset=\"UTF-8\"");
                    }
                    return p_response;
                }
            });                        
            setHeaderValue(200, "Vary", 
                pHTTPRequest_Handler.HEADER_VALUE_VARY);
        }
        
        @Override
        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) 
            throws Throwable {

			pHTTPUserSession i_session = 
				m_data_server_handler_session.getUserSession(p_request);
			if (i_session == null) {
				return null;
			}
        	
            List<? extends Map<CharSequence, Object>> i_varss = 
                pHTTPRequest_Handler_View.getVariables(p_request);
            HashMap<CharSequence, Object> i_vars = new HashMap<CharSequence, Object>();
            
            pRegisteredObject i_object_user;
            String i_user = p_request.getQueryParameter("user");
            if (i_user!=null) {
                i_object_user = m_data_server_handler_session.getRegisteredUserManager().
                    getRegisteredObject(i_user);
                if (i_object_user==null) {
                    return null;
                }
                pHTTPMessage_Response i_reply = checkAdminRole(p_request);
                if (i_reply!=null) {
                    return i_reply;
                }
                if (pString.equals(i_object_user.getName(), i_session.getUsername())) {
                    i_vars.put("user", i_session);
                    i_vars.put("device-page", true);
                } else {
                    i_vars.put("user", m_data_server_handler_session.getRegisteredUserManager().
                        getRegisteredObject(i_user));
                    i_vars.put("action.manage", true);
                    i_vars.put("libraries", m_server_libraries.keyList());
                }
            } else {
                i_vars.put("user", m_data_server_handler_session.getUserSession(p_request));
                i_vars.put("device-page", true);
            }
            ((ArrayList) i_varss).add(i_vars);

            
            Object i_view = getTheaterHTMLView().createXmlView(p_request, 
               (pHTTPUserSession) m_data_server_handler_session.getUserSession(p_request), 
                getMediaLibrary(), (pSimpleList) null, "device", i_varss);
            
            return handle(p_request, pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.
                handle(p_request, new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"", 
                    i_view.toString()).handle(p_request)));
        }
        
        
    }    
    
    static class pHTTPRequest_Handler_ViewLibrary extends pMediaLibraryHTTPViewer.pHTTPRequest_Handler {     

        @SuppressWarnings("unused")
        private String m_prefix;
        
        private abstract static class pHTTPRequest_Handler_Action {

            public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, 
                pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) 
                    throws Throwable;
        }
        
        /**
         * Action reserved to authenticated administrators.
         */
        private abstract static class pHTTPRequest_Handler_Action_Admin 
            extends pHTTPRequest_Handler_Action {

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, 
                pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) 
            throws Throwable {
                pHTTPMessage_Response i_reply = checkAuth(p_request);
                if (i_reply!= null) {
                    return i_reply;
                }                      
                i_reply = checkAdminRole(p_request);
                if (i_reply!= null) {
                    return i_reply;
                }                
                
                i_reply = handleImpl(p_request, p_library, p_viewer);
                if (i_reply!= null) {
                    return i_reply;
                }                
                
                return returnJSON(p_request, null);
            }
            
            public abstract pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, 
                pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) 
                throws Throwable;
        }
        
        /**
         * Action returning one object as JSON.
         */
        private abstract static class pHTTPRequest_Handler_Action_GetObject
            extends pHTTPRequest_Handler_Action {

            protected abstract pString.pHasJSONString getObject(pHTTPMessage_Request p_request, 
                pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer);

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, 
                pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) 
                    throws Throwable {

                pString.pHasJSONString i_object = getObject(p_request, p_library, p_viewer);
                if (i_object!=null) {
                    return returnJSON(p_request, i_object.toJSONString());
                } else {
                    return pHTTPRequest_Handler.RESPONSE_JSON_404;
                }
            }
        }
        
        /**
         * Adds a file or folder to the library.
         */
        private static class pHTTPRequest_Handler_Action_AddFile 
            extends pHTTPRequest_Handler_Action {

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, 
                pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) 
                throws Throwable {

                pHTTPMessage_Response i_reply;                
                if ((i_reply = checkAuth(p_request))!=null) {
                    return i_reply;
                }
                if ((i_reply = checkAdminRole(p_request))!=null) {
                    return i_reply;
                }
                
                if (getBoolean(p_request, "status", false)) {
                    return handleTaskStatus(p_request, p_library);
                }
                

                String i_path = p_request.getQueryParameter("path");
                if (!pString.isValid(i_path)) {
                    return new pHTTPMessage_Response(200, "Error: Missing path parameter");
                } else if (i_path.equals("--itunes")) {
                    i_path = System.getProperty("user.home")+"/My Music/iTunes/iTunes Music Library.xml";
                    File i_file = new File(i_path);
                    if (!i_file.exists()) {
                        i_path = System.getProperty("user.home")+"/My Music/iTunes/iTunes Library.xml";
                    }
                }

                File i_folder = new File(i_path);
                if (!i_folder.exists()) {
                    return RESPONSE_JSON_404;
                }
             
                pMediaLibrary.pMediaLibrary_FutureTask i_task =
                    p_library.add(i_folder, getMetadata(p_request), getImportFlags(p_request));
                
                return returnJSON(p_request, i_task.getStatusJSON());
            }
        }
        
        /**
         * Adds a URL to the library, optionally attached to an existing document.
         */
        private static class pHTTPRequest_Handler_Action_AddURL 
            extends pHTTPRequest_Handler_Action {

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, 
                pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)  
                throws Throwable {

                pHTTPMessage_Response i_reply;                
                if ((i_reply = checkAuth(p_request))!=null) {
                    return i_reply;
                }
                if ((i_reply = checkAdminRole(p_request))!=null) {
                    return i_reply;
                }

                String i_path = p_request.getQueryParameter("url");
                if (!pString.isValid(i_path)) {
                    return new pHTTPMessage_Response(200, "Error: Missing url parameter");
                }
                
                String i_doc_lid = p_request.getQueryParameter("doc_lid");
                String i_doc_id = p_request.getQueryParameter("doc_id");
                pMediaLibrary.pMediaDocument i_doc = null;
                if (pString.isValid(i_doc_lid) && (pString.isValid(i_doc_id))) {
                    i_doc = p_library.getMediaDocumentByID(i_doc_lid, i_doc_id);
                    if (i_doc==null) {
                        return RESPONSE_JSON_404;
                    }
                }
                pMediaLibrary.pMediaLibrary_FutureTask i_task =
                    p_library.add(pURLUtil.create(i_path), getMetadata(p_request), i_doc);
                
                return pHTTPRequest_Handler.handle(p_request, i_task);
            }
        }
        
        /**
         * Closes the library and removes it from the libraries to open.
         */
        private static class pHTTPRequest_Handler_Action_Close 
            extends pHTTPRequest_Handler_Action {

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, 
                pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)  
                throws Throwable {

                pHTTPMessage_Response i_reply;                
                if ((i_reply = checkAuth(p_request))!=null) {
                    return i_reply;
                }
                if ((i_reply = checkAdminRole(p_request))!=null) {
                    return i_reply;
                }
                
                p_viewer.close();
                
                pConfigHandler i_handler = new pConfigHandler(pMediaLibraryHTTPViewer.class);
                String i_libs = i_handler.getString(pMediaLibraryHTTPViewer.PROP_LIBRARIES_OPEN);
                i_libs = pStringList.removeFromList(i_libs, p_library.getFolderAbsolutePath(), "|");
                i_handler.setString(pMediaLibraryHTTPViewer.PROP_LIBRARIES_OPEN, 
                    (pString.isValid(i_libs) && !i_libs.trim().equals("|")) ? i_libs : null);
                
                return returnJSON(p_request, null);
            }
        }
        
        /**
         * Downloads a URL and returns the downloaded file.
         */
        private static class pHTTPRequest_Handler_Action_DownloadURL 
            extends pHTTPRequest_Handler_Action {

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, 
                pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)  
                throws Throwable {

                pHTTPMessage_Response i_reply;                
                if ((i_reply = checkAuth(p_request))!=null) {
                    return i_reply;
                }
                
                String i_play_url = p_request.getQueryParameter("url");
                if (!pString.isValid(i_play_url)) {
                    return new pHTTPMessage_Response(200, "Error: Missing or invalid url parameter");
                }
                
                pHttpClient i_client = new pHttpClient("default");
                
                pHttpClient.pRequestAndReply i_rfile =
                    i_client.download(pURLUtil.create(i_play_url), null, null, 
                        null, pHttpClient.RELOAD.AUTO);
                
                File i_zip = i_rfile.getBody();
                return new pHTTPRequestHandler_FileResponse(i_zip).handle(p_request);
            }
        }
        
    }

}
