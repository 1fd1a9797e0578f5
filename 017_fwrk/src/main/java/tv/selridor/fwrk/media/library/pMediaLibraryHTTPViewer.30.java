/*
 * Handles HTTP actions on media library items: moving and deleting files in a document's folder,
 * downloading a document's own file, and fetching a remote or data URL to send back, optionally as
 * a JPEG made by the transcoder. Every action first checks authentication through checkAuth.
 * Moving, deleting and fetching a remote URL also require checkAdminRole. Move and delete look up
 * the caller's session through the shared static m_data_server_handler_session and get the
 * document's play session from getPlaySession. They then join each posted play_url's decoded
 * basename onto the session's first file. The static handler is dereferenced without a null check,
 * so it has to be assigned before any move, download or delete runs.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.transcode.pMediaTranscoder;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.net.pDataURL;
import tv.selridor.fwrk.net.pHttpClient;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.io.pExtendedFileOutputStream;
import tv.selridor.ptools.io.pHasOutputFile;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.pDefaultQueryParameters;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.pURLDecoder;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.trace.pTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {
	/**
	 * Config key for the download log, with an ${ID} placeholder in its name. The default value is
	 * a path under the conf folder followed by colon-separated options for appending and rolling
	 * the log file.
	 */
	private static final pConfigProperty PROP_LOGFILE_DOWNLOADS = new pConfigProperty("server.(${ID}).logfile.downloads", "/logs/pMediaLibraryHTTPViewer-downloads.log:append=true:roll=true:folder=true:maxsize=4194304:maxfiles=10:rollnaming=standard", true, true, true, false, false);

	/**
	 * Parameters passed to the transcoder when a fetched URL is requested with transcode=jpg,
	 * asking for image output in jpg format.
	 */
	public static final pQueryParameters QUERY_PARAMS_TRANSCODE_IMAGE = new pDefaultQueryParameters("type=img&format=jpg");

	/**
	 * Session handler shared by all actions to map a request to its user session and registered
	 * user. It stays null until assigned outside this class.
	 */
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session = null;
	
	static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler {
		/**
		 * Base for actions that work on a single document. They also receive the URL prefix, which
		 * is needed to turn a to_url into a list ID and an object ID.
		 */
		private abstract static class pHTTPRequest_Handler_Action_Document {
			public pHTTPRequest_Handler_Action_Document() {
			} 
			
	        public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_url_prefix, pMediaLibrary.pMediaDocument p_document) throws Throwable;
		} 
		
		/**
		 * Moves one or more files from the document's play-session folder into a target folder
		 * that is given by path or by library URL.
		 */
		private static class pHTTPRequest_Handler_Action_MoveItem extends pHTTPRequest_Handler_Action_Document {
			public pHTTPRequest_Handler_Action_MoveItem() {
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_url_prefix, pMediaLibrary.pMediaDocument p_document) throws Throwable {
				// Authentication is checked before the admin role, so an anonymous caller gets the
				// authentication reply rather than a role error.
				pHTTPMessage_Response i_reply = checkAuth(p_request);
				
				if (i_reply != null) {
					return i_reply;
				} 
				
				i_reply = checkAdminRole(p_request);
				
				if (i_reply != null) {
					return i_reply;
				} 
				
				if (p_document != null) {
			        pBaseStringBuilder i_sb = new pBaseStringBuilder();
			        ArrayList<String> i_play_urls = new ArrayList<String>();
			        
		        	// A single play_url body parameter wins. Otherwise numbered play_url
		        	// parameters built from the index are read from 0 upward until the first
		        	// missing one, so with entries 0, 1 and 3 only the first two are used.
		        	String i_play_url = p_request.getBody_QueryParameter("play_url");
		        	
			    	if (!pString.isValid(i_play_url)) {
				        for (int i = 0; i < 1000000; i++) {
					        i_play_url = p_request.getBody_QueryParameter(pBaseStringBuilder.append(i_sb, "play_url", i));
					        
					        if (!pString.isValid(i_play_url)) {
					        	break;
					        } 
					        
					        i_play_urls.add(i_play_url);
				        } 
				        
				        // Validation errors here are sent with status 200 and a plain text message
				        // rather than an error status.
				        if (i_play_urls.size() < 1) {
				        	return new pHTTPMessage_Response(200, "Error: Missing or invalid play_url parameter");
				        } 
			    	} 
			    	else {
			    		i_play_urls.add(i_play_url);
			    	} 
				   
			    	// With no play session or no first file there is no folder to resolve sources
			    	// against, and the method returns null instead of a response.
			    	pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				    pHTTPRequest_Handler_Play.pPlaySession i_play_session = pMediaLibraryHTTPViewer.getPlaySession(null, p_document, i_session);
				
					if (i_play_session == null) {
				        return null;
					} 
					
					if (i_play_session.getFirstFile() == null) {
				        return null;
					} 
					
					// The target comes from to_url if valid, otherwise from to. A to_url is looked
					// up first as a document and then as a group. If it names neither, i_folder_to
					// stays null and the request ends with 422 below.
					File i_folder_to = null; 
					String i_to_url = p_request.getQueryParameter("to_url");
					String i_to = p_request.getQueryParameter("to");
					
			    	if (!pString.isValid(i_to_url) && !pString.isValid(i_to)) {
			    		return new pHTTPMessage_Response(200, "Error: Missing or invalid to parameter");
			    	} 
			    	else 
			    	if (pString.isValid(i_to_url)) {
			    		String i_list_id = getListIDFromURL(p_url_prefix, i_to_url);

			    		if (!pString.isValid(i_list_id)) {
				    		return new pHTTPMessage_Response(200, "Error: Missing or invalid to_url parameter");
			    		} 
			    		
			    		String i_id = getObjectIDFromURL(p_url_prefix, i_to_url);

			    		if (!pString.isValid(i_id)) {
				    		return new pHTTPMessage_Response(200, "Error: Missing or invalid to_url parameter");
			    		} 
			    		
			        	pMediaLibrary.pMediaDocument i_doc = p_document.getMediaLibrary().getMediaDocumentByID(i_list_id, i_id);
			        	
			        	if (i_doc != null) {
			        		i_folder_to = i_doc.getResolvedFile();
			        		
			        		if (i_folder_to == null) {
			        			return new pHTTPMessage_Response(200, "Error: Target folder cannot be found");
			        		} 
			        	} 
			        	else {
				        	pMediaLibrary.pMediaDocumentGroup i_group = p_document.getMediaLibrary().getMediaDocumentGroupByID(i_list_id, i_id);
				        
				        	if (i_group != null) {
				        		i_folder_to = i_group.getResolvedFile();
				        		
				        		if (i_folder_to == null) {
				        			return new pHTTPMessage_Response(200, "Error: Target folder cannot be found");
				        		} 
				        	} 
			        	} 
			    	} 
			    	else 
			    	if (pString.isValid(i_to)) {
			    		// The to parameter is taken as a filesystem path exactly as given.
			    		i_folder_to = new File(i_to);
			    	} 

			    	if (i_folder_to != null) {
			    		if (!i_folder_to.exists()) {
			    			return new pHTTPMessage_Response(200, "Error: Target folder does not exist");
			    		} 
			
			    		if (!i_folder_to.isDirectory()) {
			    			return new pHTTPMessage_Response(200, "Error: Target folder is not a folder");
			    		} 	
					            	
						// By default an existing target name is neither overwritten nor left as a
						// conflict at once; a numbered name is tried first.
						boolean i_replace = pHTTPMessage_RequestUtil.getBoolean(p_request, "replace", false);
						boolean i_rename = pHTTPMessage_RequestUtil.getBoolean(p_request, "rename", true);

			        	for (String i_item_url : i_play_urls) {
			        		// Only the last path segment of each URL counts: the query is dropped
			        		// and the basename is URL-decoded. For example,
			        		// ".../videos/My%20Clip.mp4?x=1" becomes "My Clip.mp4" inside the
			        		// session's first file.
			        		i_item_url = new pURIAndQueryParameters(i_item_url).getPath();
			        		
					    	File i_source = new File(i_play_session.getFirstFile(), pURLDecoder.decode(pFilenameUtil.basename(i_item_url), "UTF-8"));
		
					    	// The first bad source stops the loop with an error. Files moved by
					    	// earlier iterations stay moved.
					    	if (!i_source.exists()) {
					    		return new pHTTPMessage_Response(200, "Error: Source file does not exist");
					    	} 
					    	else 
					    	if (!i_source.isFile()) {
					    		return new pHTTPMessage_Response(200, "Error: Source file is not a file");
					    	} 
					    	else {					    		
					    		File i_new = new File(i_folder_to, i_source.getName());
					    		
					    		// A source that is already in the target folder is skipped rather
					    		// than renamed onto itself.
					    		if (i_new.equals(i_source)) {
					    			continue;
					    		}
					    		
					            if (i_new.exists()) {
					            	if (!i_replace && i_rename) {
						            	// Tries suffixes " (2)" up to " (99)" before the
						            	// extension, so clip.mp4 becomes "clip (2).mp4" if that
						            	// name is free. If all are taken, i_new still exists and
						            	// the conflict check below applies.
						            	for (int i = 2; i < 100; i++) {
						            		String i_name = pFilenameUtil.removeExtension(i_source.getName());
						            		String i_ext = pFilenameUtil.getExtension(i_source.getName());
						            		
						            		i_new = new File(i_folder_to, i_name + " (" + i + ")" + i_ext);
						            		
						            		if (!i_new.exists()) {
						            			break;
						            		}
						            	} 
					            	} 
					            }
					            
					            // File already exists and must not be replaced.
					            if (i_new.exists() && !i_replace) {
					            	return RESPONSE_JSON_CONFLICT;
					            }
					            
					            // Fully qualified because the imported pFileUtil is a different
					            // class with the same simple name. A failed rename ends the
					            // request with 500.
					            if (!tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().rename(i_source, i_new)) {
							        	return RESPONSE_JSON_500;
							        } 
					    	} 
			        	} 
			            
				        return RESPONSE_JSON_200;
					} 
					else {
						// Reached when to_url resolved to neither a document nor a group.
						return new pHTTPMessage_Response(422, "Error: Target folder cannot be found");
					} 
				} 
				
				return RESPONSE_JSON_404;
			} 
		} 
		
		/**
		 * Sends a document's resolved file to users whose account allows downloads, writing every
		 * attempt and its outcome to a separate download log.
		 */
		private static class pHTTPRequest_Handler_Action_Download extends pHTTPRequest_Handler_Action {
			public static final String TRACE_PREFIX = "Download";

			private static final pTraceImpl m_data_trace = new pTraceImpl();

			static {
				// Sets up the download log once per class load. If the file cannot be opened the
				// stack trace is printed, and the trace is kept without that output stream.
				try {
					m_data_trace.setLevelTracing(false);
					m_data_trace.setOutputStream(new pExtendedFileOutputStream(pConfigUtil.getConfFolder().getAbsolutePath() + new pConfigHandler(pMediaLibraryHTTPViewer.class).getString(PROP_LOGFILE_DOWNLOADS)));
				} 
				catch (Exception ex) {
					ex.printStackTrace();
				} 
			} 
			
	        public pHTTPRequest_Handler_Action_Download() {
			} 

			@Override
	        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
		        // No admin role is needed here; permission comes from the user's canDownload value
		        // checked below.
		        pHTTPMessage_Response i_reply = checkAuth(p_request, false);
		        
		        if (i_reply != null) {
		        	return i_reply;
		        } 
	        	 
				if (p_document != null) {
					File i_file = p_document.getResolvedFile();
		
					pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
			        pRegisteredUser i_user = i_session.getRegisteredUser();
					
					// A missing or unconvertible canDownload value counts as false, so the default
					// is denial. The log falls back to the document's unresolved file when no
					// resolved file exists.
					if (pBooleanUtil.convert(i_user.getValue("canDownload"), false) == false) {
						if (m_data_trace != null) {
							m_data_trace.info(TRACE_PREFIX, ": User ", i_user.getFullName(), " (", i_user.getName(), ") cannot download file ", ((i_file != null) ? i_file.getAbsolutePath() : p_document.getFile().getAbsolutePath()), " (not authorized)");
						} 
						
						return pHTTPMessage_Response.RESPONSE_403;
					} 
					
					// Permission is checked before existence, so an unauthorized user gets 403
					// even for a missing file.
					if ((i_file == null) || !i_file.isFile() || !i_file.exists()) {
						if (m_data_trace != null) {
							m_data_trace.info(TRACE_PREFIX, ": User ", i_user.getFullName(), " (", i_user.getName(), ") cannot download file ", ((i_file != null) ? i_file.getAbsolutePath() : p_document.getFile().getAbsolutePath()), " (not found)");
						} 
		                
						return RESPONSE_JSON_404;
					}
					else {
						if (m_data_trace != null) {
							m_data_trace.info(TRACE_PREFIX, ": User ", i_user.getFullName(), " (", i_user.getName(), ") downloading file ", i_file.getAbsolutePath());
						} 
					} 
					
					pHTTPRequestHandler_FileResponse i_handler = new pHTTPRequestHandler_FileResponse(i_file);
					
					// The header is set for 200 replies and asks the client to show the file
					// inline under its own name.
					i_handler.setHeaderValue(200, pHTTPMessage.LHEADER_NAME_CONTENT_DISPOSITION, (pFilenameUtil.getName("inline; filename=\"", i_file, "\"")).toString());

					return i_handler.handle(p_request);
				} 
	                
				return RESPONSE_JSON_404;
			} 
			
			@Override
	        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable {
				return RESPONSE_JSON_404;
			} 
			
			@Override
	        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
				return RESPONSE_JSON_404;
			} 
		} 
		
		/**
		 * Fetches content from a data URL or a remote URL and sends it back as a file, optionally
		 * first turning it into a JPEG with the transcoder.
		 */
		private static class pHTTPRequest_Handler_Action_DownloadURL extends pHTTPRequest_Handler_Action {	
	        public pHTTPRequest_Handler_Action_DownloadURL() {
			}
	        
			@Override
	        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
		        pHTTPMessage_Response i_reply = checkAuth(p_request);
		        
		        if (i_reply != null) {
		        	return i_reply;
		        }	
	
		        // The request must resolve to a document or a group, even though the URL to fetch
		        // comes from the parameters.
		        if ((p_document == null) && (p_group == null)) {
					return RESPONSE_JSON_404;
		        } 
				
				// The url query parameter takes precedence over a url in the body.
				String i_play_url = p_request.getQueryParameter("url");
	
				if (!pString.isValid(i_play_url)) {
					i_play_url = p_request.getBody_QueryParameter("url");
				} 
				
	        	if (!pString.isValid(i_play_url)) {
	        		return new pHTTPMessage_Response(200, "Error: Missing or invalid url parameter");
	        	}
	        	
	        	File i_zip = null;
	        	
	        	// A data URL is decoded into a temp file under download/, with no admin check. The
	        	// suffix is the extension of the name parameter if given, otherwise ".data".
	        	if (i_play_url.startsWith("data:")) {
					String i_name = p_request.getQueryParameter("name");
	        		
	        		i_zip = pFileUtil.createTempFile("download/download", (pString.isValid(i_name)) ? pFilenameUtil.getExtension(i_name) : ".data");
	        	
		        	pUnix.writeFile(pDataURL.getInputStream(i_play_url), i_zip);
	        	} 
				else {
					// Fetching a URL is an administrator's step, as the library's download-url
					i_reply = checkAdminRole(p_request);

					if (i_reply != null) {
						return i_reply;
					}

					URL i_url = pURLUtil.create(i_play_url);
		            pHttpClient i_client = new pHttpClient("default");
					String[] i_headers = null;

					// Accept and Accept-Language are forwarded only when present, as a flat
					// name-value array. When neither is given, no extra headers are sent.
					String i_accept = p_request.getQueryParameter("accept");
					String i_accept_lang = p_request.getQueryParameter("accept-language");

					if ((i_accept != null) && (i_accept_lang != null)) {
						i_headers = new String[] {
							"Accept", i_accept, 
							"Accept-Language", i_accept_lang
						};
					} 
					else if (i_accept != null) {
						i_headers = new String[] { "Accept", i_accept };
					} 
					else if (i_accept_lang != null) {
						i_headers = new String[] { "Accept-Language", i_accept_lang };
					} 
					
					try {
						// The downloaded body arrives as a file. Only an unknown host is mapped to
						// a reply, 521, and any other failure propagates to the caller.
						pHttpClient.pRequestAndReply i_rfile = i_client.download(i_url, null, i_headers, null, pHttpClient.RELOAD.AUTO);
		        	
						i_zip = i_rfile.getBody();
					} 
					catch (UnknownHostException ex) {
						if (pStaticTraceImpl.isErrorEnabled()) {
							pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to download: ", i_play_url, ex);
						} 
						
						return new pHTTPMessage_Response(521, pStringUtil.concat("Unknown host exception: ", ex.getMessage(), " (Network Unavailable?)"));
					} 
	        	} 
	        	
				String i_transcode = p_request.getQueryParameter("transcode");
				
				// With transcode=jpg the transcoder is started and its output file checked right
				// afterwards. If no usable output exists at that moment, the code falls through
				// and sends the downloaded file unchanged.
				if (pString.fastEquals(i_transcode, "jpg")) {
	               	pMediaTranscoder i_transcoder = pTranscoderManager.getDefaultInstance().getVideoTranscoder(i_zip, QUERY_PARAMS_TRANSCODE_IMAGE);
	                	
	               	i_transcoder.start();
	                	
	               	if (i_transcoder instanceof pHasOutputFile) {
	               		File i_result = ((pHasOutputFile) i_transcoder).getOutputFile();
	               	
	               		if ((i_result != null) && i_result.exists() && i_result.isFile()) {
	               			return new pHTTPRequestHandler_FileResponse(i_zip, null).handleImpl(p_request, i_result, null);
	               		} 
	               	} 
				} 
	        	
	            return new pHTTPRequestHandler_FileResponse(i_zip).handle(p_request);
			}
			
			@Override
	        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable {
				return RESPONSE_JSON_404;
			} 
			
			@Override
	        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
				return RESPONSE_JSON_404;
			} 
		} 
		
		/**
		 * Deletes one or more files from the document's play-session folder. It accepts only the
		 * DELETE method and requires both authentication and the admin role.
		 */
		private static class pHTTPRequest_Handler_Action_DeleteItem extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_DeleteItem() {
			}
				
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
				// The method is checked before authentication, so a wrong method gets 405 whatever
				// the caller's credentials.
				if (!p_request.getMethod().equals("DELETE")) {
					return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
				} 
					
				pHTTPMessage_Response i_reply = checkAuth(p_request);
			    	
			    if (i_reply != null) {
			    	return i_reply;
				} 
				
				i_reply = checkAdminRole(p_request);
				
				if (i_reply != null) {
					return i_reply;
				} 
				
				if (p_document != null) {
		        	pBaseStringBuilder i_sb = new pBaseStringBuilder();
		        	ArrayList<String> i_play_urls = new ArrayList<String>();
		        	// Same play_url gathering as for moving, but a missing list here is answered
		        	// with 403 rather than 200.
		        	String i_play_url = p_request.getBody_QueryParameter("play_url");
		    
		        	if (!pString.isValid(i_play_url)) {
		        		for (int i = 0; i < 1000000; i++) {
		        			i_play_url = p_request.getBody_QueryParameter(pBaseStringBuilder.append(i_sb, "play_url", i));
		        			
		        			if (!pString.isValid(i_play_url)) {
		        				break;
		        			} 
		        			
		        			i_play_urls.add(i_play_url);
		        		} 
		        		
		        		if (i_play_urls.size() < 1) {
		        			return new pHTTPMessage_Response(403, "Error: Missing or invalid play_url parameter");
		        		} 
		        	} 
		        	else {
		        		i_play_urls.add(i_play_url);
		        	} 
		     	 
		        	pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
		            pHTTPRequest_Handler_Play.pPlaySession i_play_session = pMediaLibraryHTTPViewer.getPlaySession(null, p_document, i_session);
		
		         	// As with moving, no play session or first file gives a null return rather
		         	// than a response.
		         	if (i_play_session == null) {
		         		return null;
		         	} 
			        
		         	if (i_play_session.getFirstFile() == null) {
		         		return null;
		         	} 
		        	
		        	for (String i_item_url : i_play_urls) {
		        		i_item_url = new pURIAndQueryParameters(i_item_url).getPath();
		        		
		        		// Each URL is reduced to its decoded basename inside the session's first
		        		// file, the same way as for moving.
		        		File i_source = new File(i_play_session.getFirstFile(), pURLDecoder.decode(pFilenameUtil.basename(i_item_url), "UTF-8"));
		
		            	if (!i_source.exists()) {
		            		return new pHTTPMessage_Response(403, "Error: Source file does not exist");
		            	} 
		            	else 
		            	if (!i_source.isFile()) {
		            		return new pHTTPMessage_Response(403, "Error: Source file is not a file");
		            	} 
			            else 
			            if (i_source.getParent() == null) {
				            return new pHTTPMessage_Response(403, "Error: Missing or invalid path parameter");
			            } 
		
			            // Recycling is on by default, and recycle=false asks for permanent
			            // deletion. The first failure returns 500, and files deleted earlier in
			            // the loop stay deleted.
			            boolean i_recycle = pHTTPMessage_RequestUtil.getBoolean(p_request, "recycle", true);
			            
			            if (!tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().delete(i_source, false, i_recycle)) {
					        return RESPONSE_JSON_500;
			            } 
					} 
	
		        	return RESPONSE_JSON_200;
				} 
			        
			    return RESPONSE_JSON_404;
			} 
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable {
				return RESPONSE_JSON_404;
			} 
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
				return RESPONSE_JSON_404;
			} 
		} 
	} 
}
