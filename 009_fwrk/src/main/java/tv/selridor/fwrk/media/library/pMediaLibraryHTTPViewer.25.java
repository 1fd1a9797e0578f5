package tv.selridor.fwrk.media.library;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.StringTokenizer;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.media.dlna.pDirectoryService;
import tv.selridor.fwrk.media.library.data.pHandler_ObjectImages;
import tv.selridor.fwrk.media.library.util.pFilter_Allow;
import tv.selridor.fwrk.media.library.util.pFilter_Deny;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.io.pTempFile;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pObject;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
    //===============================================================================================
    // Implementation.

    static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

    private static HashMap<pMediaLibrary,pHTTPRequest_Handler_Play> m_data_server_handlers_play = new HashMap<>();

    static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
    {
        private static class pHTTPRequest_Handler_Action_SetMetadata extends pHTTPRequest_Handler_Action
        {
            private HashMap<String,Object> getValues(pHTTPMessage_Request p_request)
            {
                pHTTPMessageHeaderUtil.pContentType i_content = pHTTPMessageHeaderUtil.getHeader_ContentType(p_request);
                boolean i_post = p_request.getMethod().equals("POST") && i_content != null && pString.equals(i_content.getMIMEType(),"application/x-www-form-urlencoded");

                HashMap<String,Object> i_values = new HashMap<>();
                for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values())
                {
                    String i_key = i_type.getID();
                    String i_value = i_post ? p_request.getBody_QueryParameter(i_type.getUnderscoreID()) : p_request.getQueryParameter(i_type.getUnderscoreID());
                    if (i_value != null) i_values.put(i_key,i_value);
                }

                // Rename the file.
                boolean i_rename = pBooleanUtil.convertXMLvalue(i_post ? p_request.getBody_QueryParameter("rename_file") : p_request.getQueryParameter("rename_file"),false);
                if (i_rename)
                {
                    String i_filename_new = i_post ? p_request.getBody_QueryParameter("filename_new") : p_request.getQueryParameter("filename_new");
                    if (pString.isValid(i_filename_new)) i_values.put("filename_new",i_filename_new);
                }

                String i_id = "metadata.artwork".replace('.','_');
                String i_artwork = i_post ? p_request.getBody_QueryParameter(i_id) : p_request.getQueryParameter(i_id);
                if (i_artwork != null)
                {
                	File i_file = null;
    				if (i_artwork.startsWith("http"))
    				{
    	                for (pHTTPRequest_Handler_Play i_handler_play : m_data_server_handlers_play.values()) if ((i_file = i_handler_play.getFile(p_request,i_artwork)) != null) break;
    				}    	
                	
                	i_file = pHandler_ObjectImages.imageURItoFile((i_file != null) ? tv.selridor.ptools.util.pURLUtil.toURL(i_file).toString() : i_artwork,600);
                	if (i_file != null) i_values.put("metadata.artwork",i_file);
                }
                else if (pBooleanUtil.convertXMLvalue(i_post ? p_request.getBody_QueryParameter("remove_artwork") : p_request.getQueryParameter("remove_artwork"),false)) i_values.put("metadata.artwork",pObject.NULL);

                i_values.put(pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_ENABLED.getName(),pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("savetofile"),false));
                for (int i = 0; i < pMediaLibraryConstants.MNAME_PRES.length; i += 2)
                {
                	String i_key = pMediaLibraryConstants.MNAME_PRES[i];
                	String i_value = i_post ? p_request.getBody_QueryParameter(pMediaLibraryConstants.MNAME_PRES[i + 1]) : p_request.getQueryParameter(pMediaLibraryConstants.MNAME_PRES[i + 1]);
	                if (pString.isValid(i_value)) i_values.put(i_key,pBooleanUtil.convertXMLvalue(i_value,false));
                }
                return i_values;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document,pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				pHTTPMessage_Response i_reply = checkAuth(p_request);
				if (i_reply != null) return i_reply;
	
				if (getBoolean(p_request,"status",false)) return handleTaskStatus(p_request,((pMediaLibrary.pMediaLibrary_Object)((p_document != null) ? p_document : p_group)).getMediaLibrary());
		
				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				pMediaLibrary.pMediaLibrary_FutureTask i_task = null;

				HashMap<String,Object> i_values = null;
				if (p_document != null)
				{
					i_values = getValues(p_request);

	    			String i_filename = pString.valueOf(i_values.get("filename_new"),null);
	    			File i_rename = (pString.isValid(i_filename)) ? new File(i_filename) : null;
					boolean i_replace = getBodyBoolean(p_request,"rename-replace",false);

	    			if ((i_rename != null) && !p_document.getMediaLibrary().canRenameFile(p_document,i_rename,i_replace)) return new pHTTPMessage_Response(HttpURLConnection.HTTP_CONFLICT,"Error: File cannot be renamed into: " + i_filename);

					if ((i_rename != null) || (i_values.size() != 1) || (i_values.get("metadata.rating") == null))
					{
						if ((i_reply = checkAdminRole(p_request)) != null) return i_reply;
					}

					File i_file_old = p_document.getFile();
					i_task = p_document.getMediaLibrary().changeMetadata(i_session.getUsername(),p_document,i_values,i_rename,i_replace,getBoolean(p_request,"add",false));
					i_task.setFiles(p_document,i_file_old,i_rename);
					i_task.putValue("target",p_document);
				}
				else if (p_group != null)
				{
					// Is this allowed?
					if (p_group instanceof pHasSimpleAccessControl)
					{
						if (!pRegisteredUser.isOwner(p_group,i_session.getRegisteredUser())) return pHTTPMessage_Response.RESPONSE_403;
					}
					else if ((i_reply = checkAdminRole(p_request)) != null) return i_reply;

					i_values = getValues(p_request);
					boolean p_addvalues = getBoolean(p_request,"add",false);

					boolean i_children = getBoolean(p_request,"children",false);
					if (i_children) i_task = p_group.getMediaLibrary().changeMetadata(i_session.getUsername(),p_group.getObjectList(),i_values,null,false,p_addvalues);
					else
					{
		    			String i_filename = pString.valueOf(i_values.get("filename_new"),null);
		    			File i_rename = (pString.isValid(i_filename)) ? new File(i_filename) : null;
						boolean i_replace = getBodyBoolean(p_request,"rename-replace",false);

		    			if ((i_rename != null) && !p_group.getMediaLibrary().canRenameFile(p_group,i_rename,i_replace)) return new pHTTPMessage_Response(HttpURLConnection.HTTP_CONFLICT,"Error: File cannot be renamed into: " + i_filename);

						i_task = p_group.getMediaLibrary().changeMetadata(i_session.getUsername(),p_group,i_values,i_rename,i_replace,p_addvalues);
					}
					i_task.putValue("target",p_group);

					if (i_values.containsKey("metadata.rating")) return pHTTPRequest_Handler.handle(p_request,i_task,p_group);
				}
				if ((i_values != null) && (i_values.get("metadata.artwork") instanceof pTempFile)) i_task.addFileToDelete((File)i_values.get("metadata.artwork"));
				if (getBoolean(p_request,"sync",false)) return pHTTPRequest_Handler.handle(p_request,i_task,null);
				return returnJSON(p_request,i_task.getStatusJSON());
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document,pPlaylistFileListDocument p_list) throws Throwable
			{
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				pHTTPMessage_Response i_reply = checkAuth(p_request);
				if (i_reply != null) return i_reply;

				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				pMediaLibrary.pMediaLibrary_FutureTask i_task = null;

				HashMap<String,Object> i_values = null;
				if (p_groupgroup != null)
				{
					if ((i_reply = checkAdminRole(p_request)) != null) return i_reply;
					i_values = getValues(p_request);

					boolean p_addvalues = getBoolean(p_request,"add",false);
					boolean i_children = getBoolean(p_request,"children",false);
					if (i_children)
					{
						for (Object i_group: p_groupgroup.getObjectList())
						{
							if (i_group instanceof pMediaLibrary.pMediaDocumentGroup) i_task = p_groupgroup.getMediaLibrary().changeMetadata(i_session.getUsername(),((pMediaLibrary.pMediaDocumentGroup)i_group).getObjectList(),i_values,null,false,p_addvalues);
						}
					}
					else i_task = p_groupgroup.getMediaLibrary().changeMetadata(i_session.getUsername(),p_groupgroup,i_values,null,false,p_addvalues);
				}
				if ((i_values != null) && (i_values.get("metadata.artwork") instanceof pTempFile)) i_task.addFileToDelete((File)i_values.get("metadata.artwork"));
				return pHTTPRequest_Handler.handle(p_request,i_task,null);
			}
        };

        private static class pHTTPRequest_Handler_Action_GetAccess extends pHTTPRequest_Handler_Action
        {
    		public pHTTPRequest_Handler_Action_GetAccess() {}

    		@Override
    		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document,pHTTPRequest_Handler_Play p_play) throws Throwable
    		{
    			return handleAdminOrOwner(p_request,p_group,p_document,p_play);
    		}

    		private void appendAllow(pJSONObjectBuilder i_result,pRegisteredUser i_user,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document)
    		{
    			if (p_group != null)
    			{
					pFilter_Allow i_filter = p_group.getMediaLibrary().getFilterAllow(i_user.getName());
					if (i_filter.contains(p_group)) i_result.addArrayValue(i_user.getName());
    			}
    			else if (p_document != null)
    			{
					pFilter_Allow i_filter = p_document.getMediaLibrary().getFilterAllow(i_user.getName());
					if (i_filter.contains(p_document)) i_result.addArrayValue(i_user.getName());
    			}
    		}

    		private void appendDeny(pJSONObjectBuilder i_result,pRegisteredUser i_user,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document)
    		{
    			if (p_group != null)
    			{
					pFilter_Deny i_filter = p_group.getMediaLibrary().getFilterDeny(i_user.getName());
					if (i_filter.contains(p_group)) i_result.addArrayValue(i_user.getName());
    			}
    			else if (p_document != null)
    			{
					pFilter_Deny i_filter = p_document.getMediaLibrary().getFilterDeny(i_user.getName());
					if (i_filter.contains(p_document)) i_result.addArrayValue(i_user.getName());
    			}
    		}
    		
			@Override
			protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document,pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				pJSONObjectBuilder i_result = new pJSONObjectBuilder();
			
				i_result.addArray("allow");
				for (Object i_obj : m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList())
				{
					pRegisteredUser i_user = (pRegisteredUser)i_obj;
					appendAllow(i_result,i_user,p_group,p_document);
				}
				appendAllow(i_result,pDirectoryService.getUser(),p_group,p_document);
				i_result.closeArray();
				
				i_result.addArray("deny");
				for (Object i_obj : m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList())
				{
					pRegisteredUser i_user = (pRegisteredUser)i_obj;
					appendDeny(i_result,i_user,p_group,p_document);
				}
				appendDeny(i_result,pDirectoryService.getUser(),p_group,p_document);
				i_result.closeArray();

				i_result.addJSONMember("users",getJSONUserArray().toString());

				return returnJSON(p_request,i_result.toString());
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document,pPlaylistFileListDocument p_list) throws Throwable
			{
				return returnJSON(p_request,null);
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				return returnJSON(p_request,null);
			}
		};

        private static class pHTTPRequest_Handler_Action_SetAccess extends pHTTPRequest_Handler_Action
        {
    		public pHTTPRequest_Handler_Action_SetAccess() {}

    		@Override
    		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document,pHTTPRequest_Handler_Play p_play) throws Throwable
    		{
    			return handleAdminOrOwner(p_request,p_group,p_document,p_play);
    		}

    		private String getQueryParameter(pHTTPMessage_Request p_request,String p_name)
    		{
				pHTTPMessageHeaderUtil.pContentType i_content = pHTTPMessageHeaderUtil.getHeader_ContentType(p_request);
				boolean i_post = p_request.getMethod().equals("POST") && i_content != null && pString.equals(i_content.getMIMEType(),"application/x-www-form-urlencoded");
				return i_post ? p_request.getBody_QueryParameter(p_name) : p_request.getQueryParameter(p_name);
			}

    		private void removeFromAllowFilter(pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document,String i_username)
    		{
    			if (p_group != null)
    			{
					pFilter_Allow i_filter = p_group.getMediaLibrary().getFilterAllow(i_username);
					i_filter.remove(p_group);
    			}
    			else if (p_document != null)
    			{
					pFilter_Allow i_filter = p_document.getMediaLibrary().getFilterAllow(i_username);
					i_filter.remove(p_document);
    			}
    		}

    		private void removeFromDenyFilter(pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document,String i_username)
    		{
    			if (p_group != null)
    			{
					pFilter_Deny i_filter = p_group.getMediaLibrary().getFilterDeny(i_username);
					i_filter.remove(p_group);
    			}
    			else if (p_document != null)
    			{
					pFilter_Deny i_filter = p_document.getMediaLibrary().getFilterDeny(i_username);
					i_filter.remove(p_document);
    			}
    		}

    		@Override
			protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document,pHTTPRequest_Handler_Play p_play) throws Throwable
			{
    			String i_allow = getQueryParameter(p_request,"allow");
    			if (pString.isValid(i_allow))
    			{
        			StringTokenizer i_st = new StringTokenizer(i_allow,",");
        			while (i_st.hasMoreTokens())
        			{
        				String i_username = i_st.nextToken().trim();
        				if (!pString.isValid(i_username)) continue;
        				if (m_data_server_handler_session.getUser(i_username) == null) continue;

        				if (p_group != null)
        				{
    						pFilter_Allow i_filter = p_group.getMediaLibrary().getFilterAllow(i_username);
    						i_filter.add(p_group);
        				}
        				else if (p_document != null)
        				{
    						pFilter_Allow i_filter = p_document.getMediaLibrary().getFilterAllow(i_username);
    						i_filter.add(p_document);
        				}
					}
    			}
    			else
    			{
    				for (Object i_obj : m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList())
    				{
						pRegisteredUser i_user = (pRegisteredUser)i_obj;
						removeFromAllowFilter(p_group,p_document,i_user.getName());
    				}
					removeFromAllowFilter(p_group,p_document,pDirectoryService.getUser().getName());
    			}

    			String i_deny = getQueryParameter(p_request,"deny");
    			if (pString.isValid(i_deny))
    			{
        			StringTokenizer i_st = new StringTokenizer(i_deny,",");
        			while (i_st.hasMoreTokens())
        			{
        				String i_username = i_st.nextToken().trim();
        				if (!pString.isValid(i_username)) continue;
        				if (m_data_server_handler_session.getUser(i_username) == null) continue;

        				if (p_group != null)
        				{
    						pFilter_Deny i_filter = p_group.getMediaLibrary().getFilterDeny(i_username);
    						i_filter.add(p_group);
        				}
        				else if (p_document != null)
        				{
    						pFilter_Deny i_filter = p_document.getMediaLibrary().getFilterDeny(i_username);
    						i_filter.add(p_document);
        				}
					}
    			}
    			else
    			{
    				for (Object i_obj : m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList())
    				{
    					pRegisteredUser i_user = (pRegisteredUser)i_obj;
						removeFromDenyFilter(p_group,p_document,i_user.getName());
    				}
					removeFromDenyFilter(p_group,p_document,pDirectoryService.getUser().getName());
    			}
 
				return pHTTPRequest_Handler.RESPONSE_JSON_200;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_document,pPlaylistFileListDocument p_list) throws Throwable
			{
				return returnJSON(p_request,null);
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				return returnJSON(p_request,null);
			}
		};
    }
}
