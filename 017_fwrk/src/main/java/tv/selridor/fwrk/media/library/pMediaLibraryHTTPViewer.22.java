/*
 * Defines HTTP actions, nested in a view handler, that work on a media library's documents,
 * document groups and groups of groups: removing them, converting a document's file, and adding
 * them to or removing them from a playlist. Each action gets the request and the chosen target,
 * checks access, asks the library or the conversion manager for the work, and turns the resulting
 * future task into a reply through pHTTPRequest_Handler.handle. The static user-session handler is
 * shared by all the playlist actions; they use it to find the caller's session, registered user
 * and view filter. A conversion replies at once with a status id, and it can carry a runnable that
 * re-imports the output file.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.media.transcode.pConversionManager;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
	/**
	 * Shared by every nested action that looks up a user session; it must be assigned before any
	 * playlist action runs, or the getUserSession calls throw NullPointerException.
	 */
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

	// ---------------------------------------------------------------

	static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
	{
		// ---------------------------------------------------------------

		private static class pHTTPRequest_Handler_Action_Remove extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_Remove()
			{
			}
			
			/**
			 * Access checking goes through the inherited handleAdminOrOwner with the same
			 * arguments, not through handleImpl directly.
			 */
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_plaher) throws Throwable
			{
				return handleAdminOrOwner(p_request, p_group, p_document, p_plaher);
			}
			
			@Override
			protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_plaher) throws Throwable
			{
				// Defaults to true when the parameter is absent, and applies to both document and
				// group removal.
				boolean i_recycle = pHTTPMessage_RequestUtil.getBoolean(p_request, "recycle", true);
				
				if (p_document != null)
				{
					// The document's own removal permission is checked before any other parameter
					// is read, and a refusal is a plain 403 rather than a JSON reply.
					if (!p_document.userCanRemove()) return pHTTPMessage_Response.RESPONSE_403;
					boolean i_delete = pHTTPMessage_RequestUtil.getBoolean(p_request, "delete-file", false);
					boolean i_force = pHTTPMessage_RequestUtil.getBoolean(p_request, "force", false);
					// With force the removal starts even when the document has no resolved file;
					// without it, such a document falls through to the JSON 404 below.
					if (i_force)
					{
						pMediaLibrary.pMediaLibrary_FutureTask i_task = p_document.getMediaLibrary().remove(p_document, i_delete, false, i_recycle);
						return pHTTPRequest_Handler.handle(p_request, i_task);					
					}
					else
					{
						File i_file = p_document.getResolvedFile();
						if (i_file != null)
						{
							pMediaLibrary.pMediaLibrary_FutureTask i_task = p_document.getMediaLibrary().remove(p_document, i_delete, false, i_recycle);
							return pHTTPRequest_Handler.handle(p_request, i_task);					
						}
					}
				}
				else if (p_group != null)
				{
					// The position that carries delete-file for documents is fixed to false here,
					// so a delete-file parameter has no effect on group removal.
					pMediaLibrary.pMediaLibrary_FutureTask i_task = p_group.getMediaLibrary().remove(p_group, false, false, i_recycle);
					return pHTTPRequest_Handler.handle(p_request, i_task);
				}
				
				// Reached when both targets are null, or for a non-forced document whose resolved
				// file is null.
				return RESPONSE_JSON_404;
			}

			/**
			 * Playlist targets are not supported by this action and always answer JSON 404.
			 */
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable
			{
				return RESPONSE_JSON_404;
			}

			/**
			 * Groups of groups cannot be removed through this action either.
			 */
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_plaher) throws Throwable
			{
				return RESPONSE_JSON_404;
			}		
		}

		// ---------------------------------------------------------------

		private static class pHTTPRequest_Handler_Action_Convert extends pHTTPRequest_Handler_Action
		{
			/**
			 * Query option names for sizing, with width and height each given either absolute or
			 * as a percentage.
			 */
			private static final String[] OPTIONS =
			{
				"width",
				"width-percent",
				"height",
				"height-percent",
			};
			
			public pHTTPRequest_Handler_Action_Convert()
			{
			}
			
			/**
			 * Resolves where the converted file goes, and is called twice per conversion: once
			 * before it starts and once inside the import runnable, so both calls must give the
			 * same answer for the same request. A name that fails PATTERN_PATHNAME_WITH_EXTENSION
			 * throws, and the exception propagates to the caller.
			 */
			protected static File getOutputFile(pHTTPMessage_Request p_request, File p_input_file) throws Exception
			{
		    	File i_out = null;
		    	String i_name = p_request.getQueryParameter("name");
		    	if (pString.isValid(i_name))
		    	{
		    		if (!PATTERN_PATHNAME_WITH_EXTENSION.matcher(i_name).matches()) throw new Exception("Invalid filename");
		    		i_out = new File(i_name);
		    		// A relative name is placed beside the input; for example, name "out/b.mp4"
		    		// with input /media/a.avi gives /media/out/b.mp4, while an absolute name is
		    		// used as given.
		    		if (!i_out.isAbsolute()) i_out = new File(p_input_file.getParent(), i_name);
		    	}
		    	else
		    	{
		    		// With no name, the output takes the input's name without its extension plus
		    		// ".m4v" in the same folder; for example, /media/a.avi gives /media/a.m4v.
		    		i_out = new File(p_input_file.getParent(), pFilenameUtil.getNameNoExtension("", p_input_file, ".m4v").toString());
		    	}
		    	
		    	return i_out;
			}
			
			/**
			 * Returns null when import=false, so the conversion then runs with no follow-up; the
			 * parameter defaults to true.
			 */
			protected static Runnable getImportRunnable(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocument p_document, File i_file)
			{
		    	Runnable p_runnable = null;
		    	boolean i_import = pHTTPMessage_RequestUtil.getBoolean(p_request, "import", true);
		    	if (i_import)
		    	{
		    		// Request, document and input file are passed in the data array so the
		    		// anonymous runnable can read them back by index when it runs.
		    		p_runnable = new pSwingUtil.pRunnable(new Object[] { p_request, p_document, i_file })
		    		{
						@Override
						public void run()
						{
							// These indices must match the order of the array built above:
							// request, document, input file.
							pHTTPMessage_Request p_request = (pHTTPMessage_Request)getData()[0];
							pMediaLibrary.pMediaDocument p_document = (pMediaLibrary.pMediaDocument)getData()[1];
							File p_file_input = (File)getData()[2];
							try
							{
								// The output path is computed again from the same request, and the
								// document's metadata is used for the re-import.
								pHTTPMessage_Response i_response = pHTTPRequest_Handler_Action_ReImport.reimport(p_request, p_document, getOutputFile(p_request, p_file_input), getMetadata(p_document));
								// Output data is a pair: the re-import reply and its x-status-id
								// header value.
								setOutputData(new Object[] { i_response, i_response.getHeaderValue("x-status-id") });
							}
							catch (Throwable e)
							{
								// Failures are only printed; no reply or output data is set in
								// that case.
								e.printStackTrace();
							}
						}
		    		};
		    	}
		    	return p_runnable;
			}

			/**
			 * Every failure is returned as a JSON reply rather than thrown, except what
			 * getOutputFile or the conversion manager throw other than IllegalArgumentException
			 * and IllegalStateException. The input must be a file container whose file is non-null
			 * and exists, otherwise the reply is 404 with a message.
			 */
			private Object handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMetadata p_infile, Runnable p_runnable) throws Throwable
			{
				if (!(p_infile instanceof pFileUtil.pFileContainer)) return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists");
				File i_file = ((pFileUtil.pFileContainer)p_infile).getFile();
				if (i_file == null) return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists");
				if (!i_file.exists()) return returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), pFilenameUtil.getName("Input file does not exist: ", i_file).toString());
				
		    	File i_out = getOutputFile(p_request, i_file);
		    	boolean i_replace = pHTTPMessage_RequestUtil.getBoolean(p_request, "replace", false);
		    	// Example: no name parameter, input /media/a.avi and an existing /media/a.m4v give
		    	// a conflict unless replace=true.
		    	if (i_out.exists() && !i_replace) return RESPONSE_JSON_CONFLICT;
				
				try
				{
			    	pMetadata i_data = prepareConvertionMetadata(p_request, i_file);
			    	// Duration and dimension are taken from the input metadata after preparation,
			    	// so they override whatever prepareConvertionMetadata set for them.
			    	i_data.setDuration(p_infile.getDuration());
			    	i_data.setDimension(p_infile.getDimension());
					String i_id = pConversionManager.getDefaultInstance().convert(i_data, i_out, p_runnable, null, p_library.getErrorEventHandler());
					// A null id from the conversion manager gives JSON 500; a valid id gives
					// {"async": true, "statusid":"<id>"} for the caller to poll.
					if (i_id == null) return RESPONSE_JSON_500;
					return returnJSON(p_request, pStringUtil.concat("{\"async\": true, \"statusid\":\"", i_id, "\"}"));
				}
				catch (IllegalArgumentException ex)
				{
					// Argument and state errors from preparation or conversion become status 422
					// with the exception message.
					return returnJSON(422, "Error: ".concat(ex.getMessage()));
				}
				catch (IllegalStateException ex)
				{
					return returnJSON(422, "Error: ".concat(ex.getMessage()));
				}
			}
			
		}

		// ---------------------------------------------------------------

		private static class pHTTPRequest_Handler_Action_AddToPlaylist extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_AddToPlaylist()
			{
			}

			/**
			 * Callers here return before this point when the list is empty, so the default branch
			 * always receives two or more documents and uses the array form of copyToGroup.
			 */
			private pMediaLibrary.pMediaLibrary_FutureTask handle(pMediaLibrary i_library, pMediaLibrary.pMediaDocumentGroup i_playlist, List<pMediaLibrary.pMediaDocument> i_list)
			{
				switch (i_list.size())
				{
					case 1:
						return i_library.copyToGroup(i_list.get(0), i_playlist); 
					default:
						return i_library.copyToGroup(i_list.toArray(pMediaLibrary.pMediaDocument.OBJECTDOCUMENTS_EMPTY_ARRAY), i_playlist);
				}
			}
			
			/**
			 * Authentication comes first, then the playlist-id check; a missing id is answered
			 * with status 200 and an error text, not an error code. The library comes from the
			 * document when one is given, otherwise from the group, so at least one of them must
			 * be non-null.
			 */
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_plaher) throws Throwable
			{
				pHTTPMessage_Response i_reply = checkAuth(p_request);
				if (i_reply != null) return i_reply;
				
				String i_playlist_id = p_request.getQueryParameter("playlist-id");
				if (!pString.isValid(i_playlist_id)) return new pHTTPMessage_Response(200, "Error: Missing playlist-id parameter");
				pMediaLibrary i_library = p_document != null ? p_document.getMediaLibrary() : p_group.getMediaLibrary();
				// Only the "playlists.medias" collection is searched; the id is used unchanged,
				// with no prefix parsing.
				pMediaLibrary.pMediaDocumentGroup i_playlist = i_library.getMediaDocumentGroupByID("playlists.medias", i_playlist_id);
				if (i_playlist == null) return RESPONSE_JSON_404;
				
				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				// An access-controlled playlist needs only ownership and skips the admin check;
				// any other playlist needs the admin role.
				if (i_playlist instanceof pHasSimpleAccessControl)
				{
				    if (!pRegisteredUser.isOwner(i_playlist, i_session.getRegisteredUser())) return pHTTPMessage_Response.RESPONSE_403;
					return handleImpl(p_request, i_playlist, p_group, p_document, p_plaher);
				}
				
				i_reply = checkAdminRole(p_request);
				if (i_reply != null) return i_reply;
				return handleImpl(p_request, i_playlist, p_group, p_document, p_plaher);
			}	

			/**
			 * A document takes precedence over the group; if both are null, a null task is passed
			 * on to pHTTPRequest_Handler.handle.
			 */
			private pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_playlist, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_plaher) throws Throwable
			{
				pMediaLibrary.pMediaLibrary_FutureTask i_task = null;
				if (p_document != null)
				{
					i_task = p_document.getMediaLibrary().copyToGroup(p_document, i_playlist);
				}
				else if (p_group != null)
				{
					pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
					ArrayList<pMediaLibrary.pMediaDocument> i_list = new ArrayList<pMediaLibrary.pMediaDocument>(p_group.size());
					// The caller's view filter is applied per document, and a null filter accepts
					// everything; documents are added in the group's list comparator order.
					pFilter i_filter = pTheaterView.getFilter(i_session, p_group.getMediaLibrary());
					for (Object i_doc : p_group.getObjectList(p_group.getListComparator()))
					{
						if (i_doc instanceof pMediaLibrary.pMediaDocument && (i_filter == null || i_filter.accept(i_doc))) i_list.add((pMediaLibrary.pMediaDocument)i_doc);
					}
					// When the filter leaves nothing, a JSON reply with no body is returned and no
					// task is started.
					if (i_list.isEmpty()) return returnJSON(p_request, (CharSequence)null);
					i_task = handle(p_group.getMediaLibrary(), i_playlist, i_list);
				}
				return pHTTPRequest_Handler.handle(p_request, i_task);
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable
			{
				return RESPONSE_JSON_404;
			}

			/**
			 * Same access sequence as the document and group form, with the library taken from the
			 * group of groups.
			 */
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_plaher) throws Throwable
			{
				pHTTPMessage_Response i_reply = checkAuth(p_request);
				if (i_reply != null) return i_reply;
				
				String i_playlist_id = p_request.getQueryParameter("playlist-id");
				if (!pString.isValid(i_playlist_id)) return new pHTTPMessage_Response(200, "Error: Missing playlist-id parameter");
				pMediaLibrary i_library = p_groupgroup.getMediaLibrary();
				pMediaLibrary.pMediaDocumentGroup i_playlist = i_library.getMediaDocumentGroupByID("playlists.medias", i_playlist_id);
				if (i_playlist == null) return RESPONSE_JSON_404;
				
				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				if (i_playlist instanceof pHasSimpleAccessControl)
				{
				    if (!pRegisteredUser.isOwner(i_playlist, i_session.getRegisteredUser())) return pHTTPMessage_Response.RESPONSE_403;
					return handleImpl(p_request, i_playlist, p_groupgroup, p_plaher);
				}
				
				i_reply = checkAdminRole(p_request);
				if (i_reply != null) return i_reply;
				return handleImpl(p_request, i_playlist, p_groupgroup, p_plaher);
			}	
			
			/**
			 * Gathers documents from every nested group in comparator order; a group rejected by
			 * its filter is skipped with all its documents. Example: two groups of three documents
			 * each, where the filter rejects the first group and one document of the second, gives
			 * two copied documents.
			 */
			private pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_playlist, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_plaher) throws Throwable
			{
				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				ArrayList<pMediaLibrary.pMediaDocument> i_list = new ArrayList<pMediaLibrary.pMediaDocument>();
				for (Object i_group : p_groupgroup.getObjectList(p_groupgroup.getListComparator()))
				{
					if (i_group instanceof pMediaLibrary.pMediaDocumentGroup)
					{
						// The filter is fetched for each group's own library, so groups from
						// different libraries can be filtered differently.
						pFilter i_filter = pTheaterView.getFilter(i_session, ((pMediaLibrary.pMediaDocumentGroup)i_group).getMediaLibrary());
                        if (i_filter != null && !i_filter.accept(i_group)) continue;
						for (Object i_doc : ((pMediaLibrary.pMediaDocumentGroup)i_group).getObjectList(((pMediaLibrary.pMediaDocumentGroup)i_group).getListComparator()))
						{
							if (i_doc instanceof pMediaLibrary.pMediaDocument && (i_filter == null || i_filter.accept(i_doc))) i_list.add((pMediaLibrary.pMediaDocument)i_doc);
						}
					}
				}
				if (i_list.isEmpty()) return returnJSON(p_request, (CharSequence)null);
				return pHTTPRequest_Handler.handle(p_request, handle(p_groupgroup.getMediaLibrary(), i_playlist, i_list));
			}		

		}
		
		// ---------------------------------------------------------------

		private static class pHTTPRequest_Handler_Action_RemoveFromPlaylist extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_RemoveFromPlaylist()
			{
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_plaher) throws Throwable
			{
				// The method check comes before authentication, so a non-DELETE request gets 405
				// even without a session.
				if (!p_request.getMethod().equals("DELETE")) return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
				pHTTPMessage_Response i_reply = checkAuth(p_request);
				if (i_reply != null) return i_reply;
				
				String i_playlist_id = p_request.getQueryParameter("playlist-id");
				if (!pString.isValid(i_playlist_id)) return new pHTTPMessage_Response(200, "Error: Missing playlist-id parameter");
				pMediaLibrary i_library = p_document != null ? p_document.getMediaLibrary() : p_group.getMediaLibrary();
				pMediaLibrary.pMediaDocumentGroup i_playlist = null;
				// Three id forms are accepted. For example, "playlists.medias/42" looks up "42" in
				// "playlists.medias", and a plain "42" does the same. A "playlists.default" id
				// with no slash gives indexOf -1 + 1 = 0, so the whole id is used as the key.
				if (i_playlist_id.startsWith("playlists.default"))
				{
					i_playlist = i_library.getMediaDocumentGroupByID("playlists.default", i_playlist_id.substring(i_playlist_id.indexOf('/') + 1));
				}
				else if (i_playlist_id.startsWith("playlists.medias/"))
				{
					i_playlist = i_library.getMediaDocumentGroupByID("playlists.medias", i_playlist_id.substring(i_playlist_id.indexOf('/') + 1));
				}
				else
				{
					i_playlist = i_library.getMediaDocumentGroupByID("playlists.medias", i_playlist_id);
				}
				if (i_playlist == null) return RESPONSE_JSON_404;

				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				if (i_playlist instanceof pHasSimpleAccessControl)
				{
				    if (!pRegisteredUser.isOwner(i_playlist, i_session.getRegisteredUser())) return pHTTPMessage_Response.RESPONSE_403;
					return handleImpl(p_request, i_playlist, p_group, p_document, p_plaher);
				}
				
				i_reply = checkAdminRole(p_request);
				if (i_reply != null) return i_reply;
				return handleImpl(p_request, i_playlist, p_group, p_document, p_plaher);
			}

			/**
			 * For a group, all of its objects are passed unfiltered, unlike the add path, which
			 * applies the view filter.
			 */
			private pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_playlist, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_plaher) throws Throwable
			{
				pMediaLibrary.pMediaLibrary_FutureTask i_task = null;
				if (p_document != null)
				{
					i_task = p_document.getMediaLibrary().removeFromGroup(p_document, i_playlist);
				}
				else if (p_group != null)
				{
					i_task = p_group.getMediaLibrary().removeFromGroup(p_group.getObjectList(), i_playlist);
				}
				
				return pHTTPRequest_Handler.handle(p_request, i_task);
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable
			{
				return RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_plaher) throws Throwable
			{
				// This variant takes only plain ids from "playlists.medias" and does no prefix
				// parsing.
				if (!p_request.getMethod().equals("DELETE")) return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
				pHTTPMessage_Response i_reply = checkAuth(p_request);
				if (i_reply != null) return i_reply;
				
				String i_playlist_id = p_request.getQueryParameter("playlist-id");
				if (!pString.isValid(i_playlist_id)) return new pHTTPMessage_Response(200, "Error: Missing playlist-id parameter");
				pMediaLibrary i_library = p_groupgroup.getMediaLibrary();
				pMediaLibrary.pMediaDocumentGroup i_playlist = i_library.getMediaDocumentGroupByID("playlists.medias", i_playlist_id);
				if (i_playlist == null) return RESPONSE_JSON_404;
				
				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				if (i_playlist instanceof pHasSimpleAccessControl)
				{
				    if (!pRegisteredUser.isOwner(i_playlist, i_session.getRegisteredUser())) return pHTTPMessage_Response.RESPONSE_403;
					return handleImpl(p_request, i_playlist, p_groupgroup, p_plaher);
				}
				
				i_reply = checkAdminRole(p_request);
				if (i_reply != null) return i_reply;
				return handleImpl(p_request, i_playlist, p_groupgroup, p_plaher);
			}
			
			private pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_playlist, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_plaher) throws Throwable
			{
				// The group of groups itself is passed as the only element, rather than being
				// expanded into its groups or documents.
				pMediaLibrary.pMediaLibrary_FutureTask i_task = p_groupgroup.getMediaLibrary().removeFromGroup(new Object[] { p_groupgroup }, i_playlist);
				return pHTTPRequest_Handler.handle(p_request, i_task);
			}		
		}
	}
}
