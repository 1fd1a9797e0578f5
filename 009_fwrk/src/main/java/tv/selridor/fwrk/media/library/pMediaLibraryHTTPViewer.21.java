package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.media.impl.pMetadataAndFile;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.media.transcode.pConversionManager;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
	/**
	 * Used to find the user session for play_url requests. It is read without a null check.
	 */
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
	
	static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
	{
		
		/**
		 * Starts conversions through the conversion manager for a document, a group (one
		 * concatenated output or one output per input in batch mode) or a file from a play
		 * session. Each conversion runs asynchronously and is polled by statusid.
		 */
		static class pHTTPRequest_Handler_Action_Convert extends pHTTPRequest_Handler_Action
		{
			// Returns an error response, or the id of the started conversion
			private Object handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final pMetadata p_infile, final Runnable p_runnable) throws Throwable
			{
				if(!(p_infile instanceof pFileUtil.pFileContainer))
					return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists");
				final File i_file = ((pFileUtil.pFileContainer)p_infile).getFile();
				if(i_file==null)
					return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists");
				if(i_file.exists()==false)
					return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "Input file does not exist: "+i_file.getName());
				final File i_out = getOutputFile(p_request, i_file);
				// When the output resolves to the input file itself, nothing is converted and the
				// File is returned in place of an id.
				if(i_out.equals(i_file))
					return i_out;
				// An existing output is overwritten only with replace=true. Otherwise the reply is
				// a conflict.
				final boolean i_replace = getBoolean(p_request, "replace", false);
				if(i_out.exists() && i_replace==false)
					return pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT;
				else
				{
					try
					{
						final pMetadataAndFile i_data = new pMetadataAndFile(i_file);
						i_data.setDuration(p_infile.getDuration());
						i_data.setDimension(p_infile.getDimension());
						// start and end are copied unparsed from the query, and only when
						// selecttime=true.
						if(getBoolean(p_request, "selecttime", false))
						{
							i_data.put("start", p_request.getQueryParameter("start"));
							i_data.put("end", p_request.getQueryParameter("end"));
						}
						final String i_id = pConversionManager.getDefaultInstance().convert(i_data, i_out, p_runnable, p_library.getErrorEventHandler());
						// A null id from the conversion manager is reported as 500.
						if(i_id != null)
							return i_id;
						return pHTTPRequest_Handler.RESPONSE_JSON_500;
					}
					catch(final IllegalArgumentException ex)
					{
						return returnJSON(422, "Error: "+ex.getMessage());
					}
					catch(final IllegalStateException ex)
					{
						return returnJSON(422, "Error: "+ex.getMessage());
					}
				}
			}
			private Object handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final List<pMetadata> p_infiles, final File i_out, final Runnable p_runnable) throws Throwable
			{
				File i_efile;
				// This check gives the generic message when no input exists at all. The next check
				// names the first missing input when only some are absent.
				if(pFileUtil.getFirstExistentFile(p_infiles)==null)
					return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists");
				if((i_efile = pFileUtil.getFirstNonExistentFile(p_infiles))!=null)
					return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "Input file does not exist: "+i_efile.getName());
				final boolean i_replace = getBoolean(p_request, "replace", false);
				if(i_out.exists() && i_replace==false)
					return pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT;
				else
				{
					try
					{
						final String i_id = pConversionManager.getDefaultInstance().convert(p_infiles, i_out, p_runnable, p_library.getErrorEventHandler());
						if(i_id != null)
							return i_id;
						return pHTTPRequest_Handler.RESPONSE_JSON_500;
					}
					catch(final IllegalArgumentException ex)
					{
						return returnJSON(422, "Error: "+ex.getMessage());
					}
					catch(final IllegalStateException ex)
					{
						return returnJSON(422, "Error: "+ex.getMessage());
					}
				}
			}
			private Object handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final List<pMetadata> p_infiles, final List<File> p_outfiles, final Runnable p_runnable) throws Throwable
			{
				File i_efile;
				if(pFileUtil.getFirstExistentFile(p_infiles)==null)
					return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists");
				if((i_efile = pFileUtil.getFirstNonExistentFile(p_infiles))!=null)
					return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "Input file does not exist: "+i_efile.getName());
				final boolean i_replace = getBoolean(p_request, "replace", false);
				if(i_replace==false && (i_efile = pFileUtil.getFirstNonExistentFile(p_outfiles))!=null)
					return returnJSON(pHTTPMessage_Response.RESPONSE_CONFLICT.getCode(), "Output file already exists: "+i_efile.getName());
				else
				{
					try
					{
						final String i_id = pConversionManager.getDefaultInstance().convert(p_infiles, p_outfiles, p_runnable, p_library.getErrorEventHandler());
						if(i_id != null)
							return i_id;
						return pHTTPRequest_Handler.RESPONSE_JSON_500;
					}
					catch(final IllegalArgumentException ex)
					{
						return returnJSON(422, "Error: "+ex.getMessage());
					}
					catch(final IllegalStateException ex)
					{
						return returnJSON(422, "Error: "+ex.getMessage());
					}
				}
			}
			
			private pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocument p_document) throws Throwable
			{
				if(p_document!=null)
				{
					final File i_file = p_document.getResolvedFile();
					if(i_file!=null)
					{
						final Object i_response = handle(p_request, p_document.getMediaLibrary(), p_document.getMetadata(), getImportRunnable(p_request, p_document, i_file));
						// Any result that is not a response is a conversion id. It is wrapped as
						// an async reply whose statusid the client polls with status=true.
						if(i_response instanceof pHTTPMessage_Response)
							return (pHTTPMessage_Response)i_response;
						else
							return returnJSON(p_request, "{\"async\": true, \"statusid\":\""+i_response.toString()+"\"}");
					}
				}
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
			
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				pHTTPMessage_Response i_reply;
				// Authentication is checked before everything else, including status polling.
				if((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request))!=null)
					return i_reply;
				if(getBoolean(p_request, "status", false))
				{
					final String i_id = p_request.getQueryParameter("statusid");
					if(pString.isValid(i_id)==false)
						return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_STATUSID_PARAM;
					try
					{
						// While the conversion runs, the same async reply is sent back so the
						// client keeps polling with the same id.
						if(pConversionManager.getDefaultInstance().isCompleted(i_id)==false)
							return returnJSON(p_request, "{\"async\":true,\"statusid\":\""+i_id+"\"}");
						final Runnable i_runnable_import = pConversionManager.getDefaultInstance().getConversionEndRunnable(i_id);
						if(i_runnable_import instanceof pSwingUtil.pRunnable)
						{
							// Slot 1 of the end runnable is read as the id of a follow-up task,
							// and that task's status is reported. With no end runnable, the
							// library's general task status is returned instead.
							final Object i_status_id = (((pSwingUtil.pRunnable)i_runnable_import).getOutputData(1));
							return pHTTPRequest_Handler.handleTaskStatus(p_request, pString.valueOf(i_status_id, null), ((pMediaLibrary.pMediaLibrary_Object)(p_document!=null ? p_document : p_group)).getMediaLibrary());
						}
						else if(i_runnable_import==null)
							return pHTTPRequest_Handler.handleTaskStatus(p_request, ((pMediaLibrary.pMediaLibrary_Object)(p_document!=null ? p_document : p_group)).getMediaLibrary());
					}
					catch(final pDesktop.pDesktopExecutionException ex)
					{
						return returnJSON(pHTTPMessage_Response.RESPONSE_500.getCode(), ex);
					}
					catch(final pSwingUtil.pRunnable.pExecutionFailure ex)
					{
						return pHTTPRequest_Handler.RESPONSE_JSON_500;
					}
					return returnJSON(p_request, null);
				}
				if(p_document!=null)
				{
					final String i_play_url = p_request.getQueryParameter("play_url");
					if(pString.isValid(i_play_url)==true)
					{
						final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
						// Without a play session or a first file, no response object is built
						// here.
						final pHTTPRequest_Handler_Play.pSession i_play_session = pMediaLibraryHTTPViewer.getPlaySession(null, p_document, i_session);
						if(i_play_session==null)
							return null;
						else if(i_play_session.getFirstFile()==null)
							return null;
						// Only the basename of play_url is used. It is resolved against the play
						// session's first file, not as a path of its own.
						final File i_source = new File(i_play_session.getFirstFile(), pFilenameUtil.basename(i_play_url));
						if(i_source.exists()==false)
							return new pHTTPMessage_Response(200, "Error: Source file does not exist");
						else if(i_source.isFile()==false)
							return new pHTTPMessage_Response(200, "Error: Source file is not a file");
						else if(i_source.getParentFile()==null)
							return new pHTTPMessage_Response(200, "Error: Source file parent does not exist");
						final pMetadata i_data = new pMetadataAndFile(i_source);
						if(getBoolean(p_request, "selecttime", false))
						{
							i_data.put("start", p_request.getQueryParameter("start_min")+':'+p_request.getQueryParameter("start_s"));
							i_data.put("end", p_request.getQueryParameter("end_min")+'+'+p_request.getQueryParameter("end_s"));
						}
						// No runnable is passed, so a file converted from a play session is not
						// imported. Success returns an empty JSON reply, not a statusid.
						final Object i_response = handle(p_request, p_document.getMediaLibrary(), i_data, null);
						if(i_response instanceof pHTTPMessage_Response)
							return (pHTTPMessage_Response)i_response;
						else
							return returnJSON(p_request, null);
					}
					return handle(p_request, p_document);
				}
				else if(p_group!=null)
				{
					pMediaLibrary.pMediaDocument i_first_doc = null;
					final Object[] i_objs = p_group.getObjectList();
					// A group holding exactly one document takes the single-file path. That path
					// uses the document's own metadata and import runnable instead of a
					// one-element concatenation.
					if(i_objs.length==1 && i_objs[0] instanceof pMediaLibrary.pMediaDocument)
						return handle(p_request, (pMediaLibrary.pMediaDocument)i_objs[0]);
					final ArrayList<pMetadata> i_files = new ArrayList<pMetadata>(i_objs.length);
					for(Object i_obj : i_objs)
					{
						if(i_obj instanceof pMediaLibrary.pMediaDocument)
						{
							if(i_first_doc==null)
								i_first_doc = (pMediaLibrary.pMediaDocument)i_obj;
							i_files.add(((pMediaLibrary.pMediaDocument)i_obj).getMetadata());
						}
					}
					if(i_files.size()>0)
					{
						// The concatenation order is by file name, not group order. i_first_doc
						// was picked before sorting, so the output path comes from the first
						// document in group order.
						Collections.sort(i_files, pFilenameUtil.COMPARATOR_FILEOBJECT);
						// i_first_doc is non-null here, because i_files only grows when a document
						// is found.
						final File i_out = getOutputFile(p_request, i_first_doc.getResolvedFile());
						if(getBoolean(p_request, "batch", false))
							return handleBatch(p_request, i_first_doc, i_files, i_out);
						return handleConcat(p_request, i_first_doc, i_files, i_out);
					}
				}
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
			
			private pHTTPMessage_Response handleBatch(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocument i_first_doc, final List<pMetadata> p_infiles, final File i_out) throws Throwable
			{
				final int i_len = p_infiles.size();
				final String i_ext = pFilenameUtil.getExtension(i_out.getName());
				final ArrayList<File> i_outfiles = new ArrayList<File>(i_len);
				for(int i=0; i<i_len; i++)
				{
					// Every input metadata must be a pFileContainer. Any other type fails this
					// cast.
					final File i_in = ((pFileUtil.pFileContainer)p_infiles.get(i)).getFile();
					// Each output goes next to its input, using the input's name without its
					// extension plus the extension taken from i_out's name.
					i_outfiles.add(new File(i_in.getParentFile(), pFilenameUtil.removeExtension(i_in.getName())+i_ext));
				}
				Runnable p_runnable = null;
				// import defaults to true. With import=false no runnable is passed and converted
				// files are not added to the library.
				if(getBoolean(p_request, "import", true))
					p_runnable = new pSwingUtil.pRunnable(p_request, i_first_doc, p_infiles, i_outfiles)
					{
						@Override
						public void runImpl() throws Throwable
						{
							// getOutputData indices follow the constructor arguments: 0 request, 1
							// first document, 2 input list, 3 output list.
							final pMediaLibrary.pMediaDocument i_doc = getOutputData(1, pMediaLibrary.pMediaDocument.class);
							for(final Object i_file : getOutputData(3, List.class))
								pConversionManager.getDefaultInstance().getMetadataHelper().putAndImport((File)i_file, p_request, i_doc);
						}
					};
				final Object i_response = handle(p_request, i_first_doc.getMediaLibrary(), p_infiles, i_outfiles, p_runnable);
				if(i_response instanceof pHTTPMessage_Response)
					return (pHTTPMessage_Response)i_response;
				else
					return returnJSON(p_request, "{\"async\": true, \"statusid\":\""+i_response.toString()+"\"}");
			}
			
			private pHTTPMessage_Response handleConcat(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocument i_first_doc, final List<pMetadata> i_files, final File i_out) throws Throwable
			{
				Runnable p_runnable = null;
				if(getBoolean(p_request, "import", true))
					p_runnable = new pSwingUtil.pRunnable(p_request, i_first_doc, i_out)
					{
						@Override
						public void runImpl() throws Throwable
						{
							// Index 2 is i_out and index 1 is the first document, matching the
							// constructor argument order.
							pConversionManager.getDefaultInstance().getMetadataHelper().putAndImport(getOutputData(2, File.class), p_request, getOutputData(1, pMediaLibrary.pMediaDocument.class));
						}
					};
				final Object i_response = handle(p_request, i_first_doc.getMediaLibrary(), i_files, i_out, p_runnable);
				if(i_response instanceof pHTTPMessage_Response)
					return (pHTTPMessage_Response)i_response;
				else
					return returnJSON(p_request, "{\"async\": true, \"statusid\":\""+i_response.toString()+"\"}");
			}
			
			/**
			 * Playlist targets are not handled by this action.
			 */
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pPlaylistFileListDocument i_list) throws Throwable
			{
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
			
			/**
			 * Groups of groups are not handled by this action.
			 */
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
		}
		
		private static class pHTTPRequest_Handler_Action_RenameParentFolder extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_RenameParentFolder()
			{
				super();
			}
			
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				pHTTPMessage_Response i_reply;
				if((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request))!=null)
					return i_reply;
				// Renaming needs the admin role as well as a signed-in user.
				if((i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request))!=null)
					return i_reply;
				// A status request returns the library task status before any name parameter is
				// checked.
				if(getBoolean(p_request, "status", false))
					return pHTTPRequest_Handler.handleTaskStatus(p_request, ((pMediaLibrary.pMediaLibrary_Object)(p_document!=null ? p_document : p_group)).getMediaLibrary());
				else if(p_document!=null || p_group!=null)
				{
					final String i_name = p_request.getQueryParameter("name");
					// name must be non-empty, contain no slash or backslash and come back
					// unchanged from toFilename.
					if(pString.isValid(i_name)==false)
						return new pHTTPMessage_Response(200, "Error: Missing or invalid name parameter");
					else if(i_name.indexOf('/')>=0 || i_name.indexOf('\\')>=0)
						return new pHTTPMessage_Response(200, "Error: Invalid name parameter: contains / or \\");
					else if(i_name.equals(pFilenameUtil.toFilename(i_name))==false)
						return new pHTTPMessage_Response(200, "Error: Invalid name parameter: contains invalid characters");
					File i_file = p_document!=null ? p_document.getResolvedFile() : p_group.getResolvedFile();
					if(i_file!=null)
					{
						// The folder renamed is the parent of the resolved file. It needs a parent
						// of its own so the new name is placed beside it.
						i_file = i_file.getParentFile();
						if(i_file!=null && i_file.getParentFile()!=null)
						{
							final File i_new = new File(i_file.getParentFile(), i_name);
							if(i_new.exists() && i_file.getName().equals(i_name))
								return pHTTPMessage_Response.RESPONSE_CONFLICT;
							// rename-replace defaults to false. The reply is the status JSON of
							// the rename task.
							final pMediaLibrary.pMediaLibrary_FutureTask i_task = ((pMediaLibrary.pMediaLibrary_Object)(p_document!=null ? p_document : p_group)).getMediaLibrary().renameParentFolder(p_group, i_file, i_new, getBoolean(p_request, "rename-replace", false));
							return pHTTPRequest_Handler_View.returnJSON(p_request, i_task.getStatusJSON());
						}
					}
				}
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
			
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pPlaylistFileListDocument i_list) throws Throwable
			{
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
			
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
		}
		
		private static class pHTTPRequest_Handler_Action_FindMetadata extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_FindMetadata()
			{
				super();
			}
			
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				pHTTPMessage_Response i_reply;
				if((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request))!=null)
					return i_reply;
				pMediaLibrary.pMediaLibrary_FutureTask i_task = null;
				if(p_document!=null)
					i_task = p_document.getMediaLibrary().findMetadata(null, p_document, true);
				else if(p_group!=null)
					i_task = p_group.getMediaLibrary().findMetadata(null, p_group, true);
				if(i_task!=null)
					i_task.setPriority(Thread.MAX_PRIORITY);
				return pHTTPRequest_Handler.handle(p_request, i_task);
			}
			
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pPlaylistFileListDocument i_list) throws Throwable
			{
				// Playlist targets are answered with 500 here, while the other actions answer 404.
				return pHTTPRequest_Handler.RESPONSE_JSON_500;
			}
			
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				pHTTPMessage_Response i_reply;
				if((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request))!=null)
					return i_reply;
				final pMediaLibrary.pMediaLibrary_FutureTask i_task = p_groupgroup.getMediaLibrary().findMetadata(null, p_groupgroup, true);
				return pHTTPRequest_Handler.handle(p_request, i_task);
			}
		}
		
		private static class pHTTPRequest_Handler_Action_GetMetadata extends pHTTPRequest_Handler_Action
		{
			/**
			 * Keys of the library's own bookkeeping, kept apart from media metadata.
			 */
			private static final String[] MEDIA_OTHER_KEYS = new String[]{"metadata.library.owner", "metadata.library.private", "metadata.library.title.sort", "create.metadata.group"};
			private static final String JSON_SEE_METADATA_DESCRIPTION = "{\"see\":\"metadata_description\"}";
			/**
			 * Each key appears in dotted and underscored form, for example
			 * "metadata.right.usage.terms" and "metadata_right_usage_terms", so either spelling
			 * matches.
			 */
			public static final String[] OTHER_KEYS = new String[]{"metadata.orientation.exif", "metadata.orientation.exif".replace('.', '_'), "metadata.right.usage.terms", "metadata.right.usage.terms".replace('.', '_')};
		}
	}
}
