/*
 * Handles admin-only HTTP actions on a media library view: renaming the file being played,
 * creating folders under picture or book locations, and optimizing documents or whole groups. Each
 * action first runs checkAuth and then checkAdminRole, and returns the first non-null reply before
 * touching any file. Optimizing can start background work, and later requests poll it by setting
 * the status flag with a statusid that is looked up in the pFutureTask registry. The static
 * session handler is the only state shared across requests, and rename reads it to find the
 * caller's session.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;
import tv.selridor.fwrk.media.cfg.pMetadataLiteConfig;
import tv.selridor.fwrk.media.library.data.pBooks_Group;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pPictures_Group;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.transcode.pMediaTranscoder;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.util.pFileUtil;
import tv.selridor.ptools.concurrent.util.pFutureTask;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.pURLDecoder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pBaseSimpleList;
import tv.selridor.ptools.util.pFilenameUtil;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{ 
	/**
	 * Matches one path segment of 1 to 256 characters that contains no forward slash and none of
	 * the other listed reserved characters, tab, CR, LF, characters from U+0000 to U+001F, the
	 * non-breaking space or the zero-width space.
	 */
	public final static Pattern PATTERN_FOLDERNAME = Pattern.compile("^[^/\\<>:\"|?*\t\r\n\0-\u001F\u00A0\u200B]{1,256}$");
	/**
	 * Matches exactly two such segments joined by one slash, such as "Summer/Beach". CreateFolder
	 * tries this pattern before the single-segment one.
	 */
	public final static Pattern PATTERN_2FOLDERNAME = Pattern.compile("^[^/\\<>:\"|?*\t\r\n\0-\u001F\u00A0\u200B]{1,256}/[^/\\<>:\"|?*\t\r\n\0-\u001F\u00A0\u200B]{1,256}$");

	/**
	 * Rename reads this field without a null check, so it has to be assigned before a rename
	 * request that carries a document arrives.
	 */
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
  static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
  { 
  	private static class pHTTPRequest_Handler_Action_RenameItem extends pHTTPRequest_Handler_Action
	  { 
	  	public pHTTPRequest_Handler_Action_RenameItem()
	  	{ }
	  	
	  	/**
	  	 * Needs a document, otherwise it replies 404. The source file is the URL-decoded basename
	  	 * of play_url, resolved against the play session's first file. For example,
	  	 * ".../My%20Clip.mp4" becomes "My Clip.mp4" inside that file. The target keeps the
	  	 * source's parent folder and takes the new name.
	  	 */
	  	public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{ 
	  		pHTTPMessage_Response i_reply = checkAuth(p_request);
        if (i_reply != null)
          return i_reply;
	  		i_reply = checkAdminRole(p_request);
        if (i_reply != null)
          return i_reply;
        
				if (p_document != null)
				{ 
					final String i_play_url = p_request.getQueryParameter("play_url");
					if (pString.isValid(i_play_url) == false)
						return new pHTTPMessage_Response(200, "Error: Missing or invalid play_url parameter");
					
					final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);				
					final pHTTPRequest_Handler_Play.pPlaySession i_play_session = getPlaySession(null, p_document, i_session);
					// Returns null rather than an error response when there is no play session or
					// it has no first file.
					if (i_play_session == null)
						return null;

					if (i_play_session.getFirstFile() == null)
						return null;

					// The basename is taken before UTF-8 decoding, so only the last segment of the
					// URL path picks the source.
					final File i_source = new File(i_play_session.getFirstFile(), pURLDecoder.decode(pFilenameUtil.basename(i_play_url), "UTF-8"));
					if (i_source.exists() == false)
						return new pHTTPMessage_Response(200, "Error: Source file does not exist");
					
					if (i_source.isFile() == false)
						return new pHTTPMessage_Response(200, "Error: Source file is not a file");
					
					if (i_source.getParent() == null)
						return new pHTTPMessage_Response(200, "Error: Source file parent does not exist");
					
					final String i_name = p_request.getQueryParameter("name");
					if (pString.isValid(i_name) == false)
						return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM;
					
					// The name must be a plain filename. Separators are rejected here, and the
					// next check rejects any name that pFilenameUtil.toFilename would change.
					if (i_name.indexOf('/') >= 0 || i_name.indexOf('\\') >= 0)
						return new pHTTPMessage_Response(200, "Error: Invalid name parameter: contains / or \\");
					
					if (i_name.equals(pFilenameUtil.toFilename(i_name)) == false)
						return new pHTTPMessage_Response(200, "Error: Invalid name parameter: contains invalid characters");

					final File i_new = new File(i_source.getParent(), i_name);
					// Renaming a file to its own path counts as success, and nothing is done on
					// disk.
					if (i_new.equals(i_source) && i_new.getAbsolutePath().equals(i_source.getAbsolutePath()))
						return pHTTPRequest_Handler.RESPONSE_JSON_200;
					
			  	boolean i_replace = pHTTPMessage_RequestUtil.getBoolean(p_request, "replace", false);
			  	// An existing target is a conflict unless replace=true. A change of case only,
			  	// such as "clip.mp4" to "Clip.mp4", is let through even if the target exists,
			  	// because on a case-insensitive file system that target is the source itself.
			  	if (i_new.exists() && i_name.equalsIgnoreCase(i_source.getName()) == false && i_replace == false)
						return pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT;
			  	
					// The rename result is mapped to the reply: true gives 200 and false gives
					// 500.
					if (pFileUtil.getDefaultInstance().rename(i_source, i_new, true, false))
						return pHTTPRequest_Handler.RESPONSE_JSON_200;
					return pHTTPRequest_Handler.RESPONSE_JSON_500;
				}			
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
	  	
			/**
			 * Renaming is not supported for playlists or group-of-group views, so these overloads
			 * always reply 404.
			 */
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pPlaylist p_play) throws Throwable
			{ 
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
			
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{ 
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
	  }
  	
  	private static class pHTTPRequest_Handler_Action_CreateFolder extends pHTTPRequest_Handler_Action
	  { 
	  	public pHTTPRequest_Handler_Action_CreateFolder()
	  	{ }
	  	
	  	/**
	  	 * The base folder comes from the document when it is a picture folder or book media,
	  	 * otherwise from the group when it is a picture or book group. The same choice sets
	  	 * i_book, which picks the metadata type for the new folder. Any other combination, or a
	  	 * base that is not a directory, replies 404.
	  	 */
	  	public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{ 
	  		pHTTPMessage_Response i_reply = checkAuth(p_request);
        if (i_reply != null)
          return i_reply;
	  		i_reply = checkAdminRole(p_request);
        if (i_reply != null)
          return i_reply;
        
        File i_file = null;
        boolean i_book = false;
        if (p_document instanceof pPictures_PictureFolder || p_document instanceof pBooks_Media)
        { 
        	i_file = p_document.getResolvedFile();
        	i_book = p_document instanceof pBooks_Media;
        }
        else if (p_group instanceof pPictures_Group || p_group instanceof pBooks_Group)
        { 
        	i_file = p_group.getResolvedFile();
        	i_book = p_group instanceof pBooks_Group;
        }

        if (i_file == null || i_file.isDirectory() == false)
        	return pHTTPRequest_Handler.RESPONSE_JSON_404;

        File i_child = null;
        final String i_name = p_request.getQueryParameter("name");
        // A missing name is rejected here. An empty name fails both patterns below, because they
        // require at least one character.
        if (i_name == null)
          return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM;
        // The two-segment form "A/B" creates B inside A, and A is created too if it does not
        // exist. Only an existing target gives a conflict.
        if (PATTERN_2FOLDERNAME.matcher(i_name).matches())
        { 
        	i_child = new File(i_file, i_name);
        	if (i_child.exists())
        		return pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT;
        	if (i_child.getParent() == null)
            return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM;
        }
        else if (PATTERN_FOLDERNAME.matcher(i_name).matches())
        { 
        	i_child = new File(i_file, i_name);
        	if (i_child.exists())
        		return pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT;
        	final File i_parent = i_child.getParentFile();
        	if (i_parent == null)
            return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM;
	        if (i_parent.exists() == false)
	          return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM;
	        if (i_parent.isDirectory() == false)
	          return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM;
        }
        else
          return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM;
        
        if (pStaticTraceImpl.isInfoEnabled())
        	pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Creating folder: ", i_child.getAbsolutePath(), "...");

        // creates the folders above the given placeholder file, i.e. i_child itself
        pUnix.createFileFolder(new File(i_child, "foo"));

        // Adds the new folder to the library with the empty-folders flag. The document's library
        // is used when a document is present, otherwise the group's. The group is non-null here
        // whenever the document is null, because otherwise the base folder would have been null
        // and the method would already have replied 404.
        pMediaLibrary.pMediaLibrary_FutureTask i_task = null;
        if (p_document != null)
	        i_task = p_document.getMediaLibrary().add(i_child, i_book ? pBooks_Media.METADATA_TYPE_BOOK : pPictures_PictureFolder.METADATA_TYPE_PICTUREFOLDER, pMediaLibrary.pFlags_AddFiles.ADD_EMPTY_FOLDERS);
        else
        	i_task = p_group.getMediaLibrary().add(i_child, i_book ? pBooks_Media.METADATA_TYPE_BOOK : pPictures_PictureFolder.METADATA_TYPE_PICTUREFOLDER, pMediaLibrary.pFlags_AddFiles.ADD_EMPTY_FOLDERS);
        return pHTTPRequest_Handler.handle(p_request, i_task);
	  	}
	  	
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pPlaylist p_play) throws Throwable
			{ 
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}

			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{ 
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
	  }
  	
  	private static class pHTTPRequest_Handler_Action_Optimize extends pHTTPRequest_Handler_Action
	  { 
	  	public pHTTPRequest_Handler_Action_Optimize()
	  	{ }
	  	
			/**
			 * Polls a task started earlier. It waits only 1 microsecond, so a running task replies
			 * with its current status JSON straight away. A finished task replies 500 if it failed
			 * and plain JSON if it succeeded. A statusid that is unknown, or that belongs to a
			 * task without JSON status, counts as invalid.
			 */
			public static pHTTPMessage_Response handleTaskStatus(final pHTTPMessage_Request p_request, final pMediaLibrary p_library) throws Throwable
			{ 
				final String i_id = p_request.getQueryParameter("statusid");
				
				if (pString.isValid(i_id) == false)
				  return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_STATUSID_PARAM;

				final pFutureTask<?> i_t = pFutureTask.getTask(i_id);
				if ((i_t instanceof pFutureTask_WithJSONStatus) == false)
				  return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_STATUSID_PARAM;		
				
				final pFutureTask_WithJSONStatus i_task = (pFutureTask_WithJSONStatus) i_t;
				try 
				{ 
	        i_task.get(1, TimeUnit.MICROSECONDS);
        } 
				catch (final TimeoutException ex) 
        { 
					return returnJSON(p_request, i_task.getStatusJSON());
        }
				if (i_task.succeeded() == false)
					return pHTTPRequest_Handler.RESPONSE_JSON_500;
				return returnJSON(p_request, null);
			} 		
	  	
			/**
			 * Metadata IDs that are saved only when the file already has a stored title.
			 */
			private static final String[] p_names = new String[] {"metadata.title", "metadata.type"};
			/**
			 * Gathers every metadata type that is writable, non-technical and String-valued, and
			 * saves them in one call as a flat array of alternating ID and value, for example
			 * [id1, v1, id2, v2]. The metadata is saved before the media branch is chosen, so it
			 * is written even when the method then replies 404.
			 */
			private static pHTTPMessage_Response optimize(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocument p_document) throws Throwable
			{
				final File i_file = p_document.getResolvedFile();

				if (i_file != null)
				{
					ArrayList<String> i_metadata_to_save = null;
					for (final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues())
					{
						if (i_type.isReadOnly() == false && i_type.isTechnical() == false && i_type.getValueClass().equals(String.class))
						{
							// title and type are only saved when the file already has a stored title
							if (pString.equals(i_type.getID(), p_names))
							{
								final String i_ovalue = pMetadataLiteConfig.getMetadata(i_file, "metadata.title", null);
								if (pString.isValid(i_ovalue) == false)
									continue;
							}
							
							// save optimized metadata for this document
							final String i_value = pStringProviders.getDefaultInstance(i_type.getID(), false).toString(p_document);
							
							if (i_metadata_to_save == null)
								i_metadata_to_save = new ArrayList<String>();
							i_metadata_to_save.add(i_type.getID());
							i_metadata_to_save.add(i_value);
						}
					}							
					if (i_metadata_to_save != null)
						p_document.changeMetadata(i_metadata_to_save.toArray(pString.STRINGS_EMPTY_ARRAY));
					
					// A picture or book directory gets a "=Thumbs" subfolder, and then a picture
					// optimize task starts. The scale flag defaults to false, and the reply
					// carries the task's initial status, which can be polled with a statusid.
					if ((p_document instanceof pPictures_PictureFolder || p_document instanceof pBooks_Media) && i_file.isDirectory())
					{
						final File i_tf = new File(i_file, "=Thumbs");
						if (i_tf.exists() == false)
						{
							try
              { pUnix.createFileFolder(new File(i_tf, "foo"));
              }
							catch (final Exception ex)
              { 
              	if (pStaticTraceImpl.isErrorEnabled())
              		pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to create folder: ", i_tf.getAbsolutePath(), ex);
              }
						}
						
						final pFutureTask_WithJSONStatus i_task = pPictures_PictureFolder.optimize(i_file, pHTTPMessage_RequestUtil.getBoolean(p_request, "scale", false), false);
						return returnJSON(p_request, i_task.getStatusJSON());
					}
					else if (p_document.getMetadata().hasVideo())
					{
		        if (pStaticTraceImpl.isInfoEnabled())
							pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Optmizing file: ", i_file.getAbsolutePath(), "...");

						final pTranscoderManager i_mgr = pTranscoderManager.getStaticDefaultTranscoder();				
						// The transcoder is configured from the request's query parameters and
						// started, and the method replies without waiting for it to finish.
						final pMediaTranscoder i_transcoder = i_mgr.getVideoTranscoder(i_file, p_request.getQueryParameters());
						i_transcoder.setDocument(p_document);
						i_transcoder.start();					

						return returnJSON(p_request, null);
					}
				}
				// Replies 404 when the file cannot be resolved, or when it is neither a picture or
				// book directory nor a video.
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
			
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{ 
          pHTTPMessage_Response i_reply = checkAuth(p_request);
          if (i_reply != null)
            return i_reply;
          i_reply = checkAdminRole(p_request);
          if (i_reply != null)
            return i_reply;
			  
				// Status polling is checked before anything else, so status=true never starts new
				// work. The library comes from the document if there is one, otherwise from the
				// group.
				if (pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false))
				{
					return handleTaskStatus(p_request, (p_document != null ? (pMediaLibrary.pMediaLibrary_Object)p_document : (pMediaLibrary.pMediaLibrary_Object)p_group).getMediaLibrary());
				}				
				if (p_document != null)
				{
					return optimize(p_request, p_document);
				}
				else if (p_group != null)
				{
					// Optimizing a group ignores the reply for each document and always answers
					// with plain JSON. Recursion into child groups defaults to true.
					optimize(p_request, p_group, pHTTPMessage_RequestUtil.getBoolean(p_request, "recurse", true));
					return returnJSON(p_request, null);
				}
				else
				{
					return pHTTPRequest_Handler.RESPONSE_JSON_404;
				}
			}
			
			/**
			 * Optimizes the documents directly in the group first, then, when recursing, descends
			 * depth-first into each child that is itself a group. A null child list ends the walk
			 * at that level.
			 */
			private static void optimize(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final boolean p_recurse) throws Throwable
			{ 
				for (final Object i_obj : p_group.getObjectList())
				{
					if (i_obj instanceof pMediaLibrary.pMediaDocument)
						optimize(p_request, (pMediaLibrary.pMediaDocument)i_obj);
				}
				
				if (p_recurse)
				{
					final pBaseSimpleList i_children = p_group.getChildren();
					if (i_children == null)
						return;
					
					for (final Object i_obj : i_children.getObjectList())
					{
						if (i_obj instanceof pMediaLibrary.pMediaDocumentGroup)
							optimize(p_request, (pMediaLibrary.pMediaDocumentGroup)i_obj, p_recurse);						
					}				
				}
			}

			/**
			 * Optimizing is not offered for playlists or group-of-group views, so these overloads
			 * reply 404.
			 */
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pPlaylist p_list) throws Throwable
			{
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
			
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
	  }
	}
}
