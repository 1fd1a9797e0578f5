package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import tv.selridor.fwrk.media.dlna.pDirectoryService;
import tv.selridor.fwrk.media.library.data.pHandler_ObjectImages;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.library.util.pFilter_Allow;
import tv.selridor.fwrk.media.library.util.pFilter_Deny;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.io.pTempFile;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pObject;

/**
 * HTTP viewer of the media library.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject {
   // ************************************************************************************************

   /**
	* Property instances for HTTP user sessions across all servers instantiated.
	*/
   static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

   /**
	* The playing handler instances.
	*/
   private static HashMap<pMediaLibrary, pHTTPRequest_Handler_Play> m_data_server_handlers_play = new HashMap<pMediaLibrary, pHTTPRequest_Handler_Play>();

   // ************************************************************************************************

   /**
	* This object handles HTTP requests for viewing media library metadata.
	*/
   static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler {
      // ********************************************************************************************

      /**
	   * This action handler sets metadata.
	   */
      private static class pHTTPRequest_Handler_Action_SetMetadata extends pHTTPRequest_Handler_Action {

         /**
		  * Get the metadata values to change from the request.
		  * @param p_request The request.
		  * @return The values by key.
          */
		private HashMap<String, Object> getValues(pHTTPMessage_Request p_request) {
            pHTTPMessageHeaderUtil.pContentType i_content = pHTTPMessageHeaderUtil.getHeader_ContentType(p_request);
            boolean i_post = p_request.getMethod().equals("POST") && i_content != null && pString.equals(i_content.getMIMEType(), "application/x-www-form-urlencoded");
            HashMap<String, Object> i_values = new HashMap<String, Object>();

            for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
               String i_key = i_type.getID();
               String i_value = i_post ? p_request.getBody_QueryParameter(i_type.getUnderscoreID()) : p_request.getQueryParameter(i_type.getUnderscoreID());
               if (i_value != null) {
                  i_values.put(i_key, i_value);
               }
            }

            if (pBooleanUtil.convertXMLvalue(i_post ? p_request.getBody_QueryParameter("rename_file") : p_request.getQueryParameter("rename_file"), false)) {
               String i_filename_new = i_post ? p_request.getBody_QueryParameter("filename_new") : p_request.getQueryParameter("filename_new");
               if (pString.isValid(i_filename_new)) {
                  i_values.put("filename_new", i_filename_new);
               }
            }

            String i_value = "metadata.artwork".replace('.', '_');
            i_value = i_post ? p_request.getBody_QueryParameter(i_value) : p_request.getQueryParameter(i_value);
            if (i_value != null) {
               File i_file = null;

               // The artwork property might contain an local HTTP URI, try to convert it to a file system URI:
               if (i_value.startsWith("http")) {
                  for (pHTTPRequest_Handler_Play i_handler_play : pMediaLibraryHTTPViewer.m_data_server_handlers_play.values()) {
                     if ((i_file = i_handler_play.getFile(p_request, i_value)) != null) {
                        break;
                     }
                  }
               }

               // Resolve the image URI to a local file:
               i_file = pHandler_ObjectImages.imageURItoFile(i_file != null ? tv.selridor.ptools.util.pURLUtil.toURL(i_file).toString() : i_value, 600);
               if (i_file != null) {
                  i_values.put("metadata.artwork", i_file);
               }
            } else if (pBooleanUtil.convertXMLvalue(i_post ? p_request.getBody_QueryParameter("remove_artwork") : p_request.getQueryParameter("remove_artwork"), false)) {
               i_values.put("metadata.artwork", pObject.NULL);
            }

            i_values.put(pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_ENABLED.getName(), Boolean.valueOf(pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("savetofile"), false)));

            for (int i_type = 0; i_type < pMediaLibraryConstants.MNAME_PRES.length; i_type += 2) {
               String i_key = pMediaLibraryConstants.MNAME_PRES[i_type];
               i_value = i_post ? p_request.getBody_QueryParameter(pMediaLibraryConstants.MNAME_PRES[i_type + 1]) : p_request.getQueryParameter(pMediaLibraryConstants.MNAME_PRES[i_type + 1]);
               if (pString.isValid(i_value)) {
                  i_values.put(i_key, pBooleanUtil.convertXMLvalue(i_value, false));
               }
            }

            return i_values;
         }

         /**
		  * Delete the temporary artwork file of the metadata values, if any.
		  * @param p_values The values by key.
          */
         private void deleteArtwork(HashMap<String, Object> p_values) {
            if (p_values.get("metadata.artwork") instanceof pTempFile) {
               ((File)p_values.get("metadata.artwork")).delete();
            }
         }

         /**
 	      * Get item to change.
 	      * @param p_request The request.
		  * @param p_library The media library.
 	      * @return The items or null.
	      */
         private Object[] getItems(pHTTPMessage_Request p_request, pMediaLibrary p_library) {
            String i_items = p_request.getBody_QueryParameter("targets");
            ArrayList<Object> i_list = null;

            if (pString.isValid(i_items)) {
               int[] i_data = pStringTrimTokenizer.nextSubstringData();
               String i_token = null;

               // Targets are comma separated "list/id" pairs:
               while ((i_token = pStringTrimTokenizer.nextToken(i_items, ',', i_data)) != null) {
                  int i_pos = i_token.indexOf('/');
                  if (i_pos > 0) {
	                  pMediaLibrary.pMediaDocument i_doc = p_library.getMediaDocumentByID(pString.create(i_token, 0, i_pos, pMediaLibraryConstants.LISTIDS), pCharSequenceUtil_NoRangeCheck.substring(i_token, i_pos + 1, i_token.length()));
    	              if (i_doc != null) {
       	              if (i_list == null) {
          	              i_list = new ArrayList<Object>();
   	                  }
      	              if (i_list.contains(i_doc) == false) {
         	              i_list.add(i_doc);
	                     }
    	              }
                  }
               }
            }

            return i_list != null ? i_list.toArray() : null;
         }

         /**
	      * Handle URL.
	      * @param p_request The request.
	      * @param p_group The media group.
	      * @param p_document The optional media document.
	      * @param p_play The playing handler.
	      * @return The response or null.
	      * @throws Throwable in case of an exception.
          */
         @Override
         public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
            pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
            if (i_reply != null) {
               return i_reply;
            }

            if (pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false)) {
               return pHTTPRequest_Handler.handleTaskStatus(p_request, (p_document != null ? p_document : p_group).getMediaLibrary());
            }

            pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
            pMediaLibrary.pMediaLibrary_FutureTask i_task = null;
            HashMap<String, Object> i_values = null;

            if (p_document != null) {
               i_values = this.getValues(p_request);

               String i_filename = pString.valueOf(i_values.get("filename_new"), null);
               File i_rename = pString.isValid(i_filename) ? new File(i_filename) : null;
               boolean i_replace = pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "rename-replace", false);

               // If the rename option is used, check it first:
               if (i_rename != null && p_document.getMediaLibrary().canRenameFile(p_document, i_rename, i_replace) == false) {
                  this.deleteArtwork(i_values);
                  return new pHTTPMessage_Response(409, "Error: File cannot be renamed into: " + i_filename);
               }

               // Anything but a plain rating change requires an admin:
               if (i_rename != null || i_values.size() != 2 || i_values.get("metadata.rating") == null) {
                  i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                  if (i_reply != null) {
                     this.deleteArtwork(i_values);
                     return i_reply;
                  }
               }

               File i_file_old = p_document.getFile();

               i_task = p_document.getMediaLibrary().changeMetadata(i_session.getUsername(), p_document, i_values, i_rename, i_replace, pHTTPMessage_RequestUtil.getBoolean(p_request, "add", false));
               i_task.setFiles(p_document, i_file_old, i_rename);
               i_task.putValue("target", p_document);
            } else if (p_group != null) {
               // Groups with access control may be changed by their owner, other groups require an admin:
               if (p_group instanceof pHasSimpleAccessControl) {
                  if (pRegisteredUser.isOwner(p_group, i_session.getRegisteredUser()) == false) {
                     return pHTTPMessage_Response.RESPONSE_403;
                  }
               } else {
                  i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                  if (i_reply != null) {
                     return i_reply;
                  }
               }

               i_values = this.getValues(p_request);

               boolean p_addvalues = pHTTPMessage_RequestUtil.getBoolean(p_request, "add", false);
               boolean i_children = pHTTPMessage_RequestUtil.getBoolean(p_request, "children", false);

               if (i_children) {
                  Object[] i_items = this.getItems(p_request, p_group.getMediaLibrary());
                  if (i_items == null || i_items.length <= 0) {
	                  if (pHTTPMessage_RequestUtil.getBoolean(p_request, "recurse", true)) {
	                     i_task = p_group.getMediaLibrary().changeMetadataRecursive(i_session.getUsername(), p_group, i_values, null, false, p_addvalues);
                     }
                     else
                     {
          	            i_task = p_group.getMediaLibrary().changeMetadata(i_session.getUsername(), p_group.getObjectList(), i_values, null, false, p_addvalues);
                     }
                  } else {
                     i_task = p_group.getMediaLibrary().changeMetadata(i_session.getUsername(), i_items, i_values, null, false, p_addvalues);
                  }
               } else {
                  String i_filename = pString.valueOf(i_values.get("filename_new"), null);
                  File i_rename = pString.isValid(i_filename) ? new File(i_filename) : null;
                  boolean i_replace = pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "rename-replace", false);

                  // If the rename option is used, check it first:
                  if (i_rename != null && p_group.getMediaLibrary().canRenameFile(p_group, i_rename, i_replace) == false) {
                     return new pHTTPMessage_Response(409, "Error: File cannot be renamed into: " + i_filename);
                  }

                  i_task = p_group.getMediaLibrary().changeMetadata(i_session.getUsername(), p_group, i_values, i_rename, i_replace, p_addvalues);
               }

               i_task.putValue("target", p_group);

               // Rating changes are answered through the task with the group as target:
               if (i_values.containsKey("metadata.rating")) {
                  if (i_values.get("metadata.artwork") instanceof pTempFile) {
                     i_task.addFileToDelete((File)i_values.get("metadata.artwork"));
                  }
                  return pHTTPRequest_Handler.handle(p_request, i_task, p_group);
               }
            }

            if (i_values != null && i_values.get("metadata.artwork") instanceof pTempFile) {
               i_task.addFileToDelete((File)i_values.get("metadata.artwork"));
            }

            if (pHTTPMessage_RequestUtil.getBoolean(p_request, "sync", false)) {
               return pHTTPRequest_Handler.handle(p_request, i_task, null);
            } else {
               return pHTTPRequest_Handler_View.returnJSON(p_request, i_task.getStatusJSON());
            }
         }

         /**
	      * Handle URL.
	      * @param p_request The request.
	      * @param p_group The media group.
	      * @param p_document The optional media document.
	      * @param p_list The optional playlist.
	      * @return The response or null.
	      * @throws Throwable in case of an exception.
          */
         @Override
         public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable {
            return pHTTPRequest_Handler.RESPONSE_JSON_404;
         }

         /**
	      * Handle URL.
	      * @param p_request The request.
	      * @param p_groupgroup The media group.
	      * @param p_play The playing handler.
	      * @return The response or null.
	      * @throws Throwable in case of an exception.
          */
         @Override
         public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
            pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
            if (i_reply != null) {
               return i_reply;
            }

            pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
            pMediaLibrary.pMediaLibrary_FutureTask i_task = null;
            HashMap<String, Object> i_values = null;

            if (p_groupgroup != null) {
               // Requires an admin role:
               i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
               if (i_reply != null) {
                  return i_reply;
               }

               boolean p_addvalues = pHTTPMessage_RequestUtil.getBoolean(p_request, "add", false);
               boolean i_children = pHTTPMessage_RequestUtil.getBoolean(p_request, "children", false);

               i_values = this.getValues(p_request);

               if (i_children) {
                  ArrayList<Object> i_objects = new ArrayList<Object>();
                  for (Object i_group : p_groupgroup.getObjectList()) {
                     if (i_group instanceof pMediaLibrary.pMediaDocumentGroup) {
                        for (Object i_obj : ((pMediaLibrary.pMediaDocumentGroup)i_group).getObjectList()) {
                           i_objects.add(i_obj);
                        }
                     }
                  }
                  if (!i_objects.isEmpty()) {
                     i_task = p_groupgroup.getMediaLibrary().changeMetadata(i_session.getUsername(), i_objects.toArray(), i_values, null, false, p_addvalues);
                  }
               } else {
                  i_task = p_groupgroup.getMediaLibrary().changeMetadata(i_session.getUsername(), p_groupgroup, i_values, null, false, p_addvalues);
               }
            }

            if (i_values != null && i_values.get("metadata.artwork") instanceof pTempFile) {
               if (i_task == null) {
                  this.deleteArtwork(i_values);
               } else {
                  i_task.addFileToDelete((File)i_values.get("metadata.artwork"));
               }
            }

            return pHTTPRequest_Handler.handle(p_request, i_task, null);
         }

      }

      /**
	   * This action handler provides the user access rights in JSON format.
	   */
         private static class pHTTPRequest_Handler_Action_GetAccess extends pHTTPRequest_Handler_Action {

         /**
 		 * Construct handler.
		 */
		 public pHTTPRequest_Handler_Action_GetAccess() {
         }

         /**
 		  * Append allowed user.
 		  * @param i_result The JSON object builder.
 		  * @param i_user The user.
 		  * @param p_group The media document group.
 		  * @param p_document The optional media document.
          */
    	  private void appendAllow(pJSONObjectBuilder i_result, pRegisteredUser i_user, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document) {
            if (p_group != null) {
               pFilter_Allow i_filter = p_group.getMediaLibrary().getFilterAllow(i_user.getName());
               if (i_filter.contains(p_group)) {
                  i_result.addArrayValue(i_user.getName());
               }
            } else if (p_document != null) {
               pFilter_Allow i_filter = p_document.getMediaLibrary().getFilterAllow(i_user.getName());
               if (i_filter.contains(p_document)) {
                  i_result.addArrayValue(i_user.getName());
               }
            }
         }

         /**
 		  * Append denied user.
 		  * @param i_result The JSON object builder.
 		  * @param i_user The user.
 		  * @param p_group The media document group.
 		  * @param p_document The optional media document.
          */
    	  private void appendDeny(pJSONObjectBuilder i_result, pRegisteredUser i_user, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document) {
            if (p_group != null) {
               pFilter_Deny i_filter = p_group.getMediaLibrary().getFilterDeny(i_user.getName());
               if (i_filter.contains(p_group)) {
                  i_result.addArrayValue(i_user.getName());
               }
            } else if (p_document != null) {
               pFilter_Deny i_filter = p_document.getMediaLibrary().getFilterDeny(i_user.getName());
               if (i_filter.contains(p_document)) {
                  i_result.addArrayValue(i_user.getName());
               }
            }
         }

         /**
	      * Handle URL.
	      * @param p_request The request.
	      * @param p_group The media group.
	      * @param p_document The optional media document.
	      * @param p_play The playing handler.
	      * @return The response or null.
	      * @throws Throwable in case of an exception.
          */
         @Override
         public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
            return this.handleAdminOrOwner(p_request, p_group, p_document, p_play);
         }

         /**
 		  * Handle URL.
 		  * @param p_request The request.
 		  * @param p_group The media group.
 		  * @param p_document The optional media document.
 		  * @param p_play The playing handler.
 		  * @return The response or null.
 		  * @throws Throwable in case of an exception.
          */
         @Override
         protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
            pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");

            // Users allowed access:
            i_result.addArray("allow");
            for (Object i_obj : m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList()) {
               this.appendAllow(i_result, (pRegisteredUser)i_obj, p_group, p_document);
            }
            this.appendAllow(i_result, pDirectoryService.getUser(), p_group, p_document);
            i_result.closeArray();

            // Users denied access:
            i_result.addArray("deny");
            for (Object i_obj : m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList()) {
               this.appendDeny(i_result, (pRegisteredUser)i_obj, p_group, p_document);
            }
            this.appendDeny(i_result, pDirectoryService.getUser(), p_group, p_document);
            i_result.closeArray();

            // Append user array as well:
            i_result.addArray("users");
            pMediaLibraryHTTPViewer.appendJSONUserArray(i_result);
            i_result.closeArray();

            return pHTTPRequest_Handler_View.returnJSON(p_request, i_result.toString());
         }

         /**
	      * Handle URL.
	      * @param p_request The request.
	      * @param p_group The media group.
	      * @param p_document The optional media document.
	      * @param p_list The optional playlist.
	      * @return The response or null.
	      * @throws Throwable in case of an exception.
          */
         @Override
         public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable {
            return pHTTPRequest_Handler_View.returnJSON(p_request, null);
         }

         /**
	      * Handle URL.
	      * @param p_request The request.
	      * @param p_groupgroup The media group.
	      * @param p_play The playing handler.
	      * @return The response or null.
	      * @throws Throwable in case of an exception.
          */
         @Override
         public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
            pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
            if (i_reply != null) {
               return i_reply;
            }
            i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
            if (i_reply != null) {
               return i_reply;
            }

            pJSONObjectBuilder i_result = new pJSONObjectBuilder();

            // Who can see this object?
            i_result.addArray("allow");
            String i_allow = p_groupgroup.getProperty("allowed");
            if (pString.isValid(i_allow)) {
               List<String> i_users = pStringList.split(i_allow, ",");
               int i_len = i_users.size();
               for (int i = 0; i < i_len; i += 1) {
                  String i_user = i_users.get(i);
                  if (m_data_server_handler_session.getRegisteredUserManager().getRegisteredObject(i_user) != null) {
                     i_result.addArrayValue(i_user);
                  }
               }
            }
            i_result.closeArray();

            // Who cannot see this object?
            i_result.addArray("deny");
            String i_deny = p_groupgroup.getProperty("denied");
            if (pString.isValid(i_deny)) {
               List<String> i_users = pStringList.split(i_deny, ",");
               int i_len = i_users.size();
               for (int i = 0; i < i_len; i += 1) {
                  String i_user = i_users.get(i);
                  if (m_data_server_handler_session.getRegisteredUserManager().getRegisteredObject(i_user) != null) {
                     i_result.addArrayValue(i_user);
                  }
               }
            }
            i_result.closeArray();

            // Append user array as well:
            i_result.addArray("users");
            pMediaLibraryHTTPViewer.appendJSONUserArray(i_result);
            i_result.closeArray();

            return pHTTPRequest_Handler_View.returnJSON(p_request, i_result.toString());
         }

      }
   }
}
