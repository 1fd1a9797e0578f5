/*
 * Serves a media library over HTTP through two request handlers. The first edits an auto-add job
 * from form values, deletes user jobs, creates playlists and reads import flags from a request
 * body. The second resolves a media document group from the path id, either by name, by search or
 * by id. A name lookup redirects to the group's id URL. A resolved group is then answered with an
 * action result, a play response or a cached HTML or JSON page. Playlist creation gets the
 * caller's user session from the shared static session handler.
 */
package tv.selridor.fwrk.media.library;
import java.util.ArrayList;
import java.util.Collections;
import tv.selridor.fwrk.media.library.data.pAutoAddFileJob;
import tv.selridor.fwrk.media.library.data.pBooks_Group;
import tv.selridor.fwrk.media.library.data.pPictures_Group;
import tv.selridor.fwrk.media.library.data.pPlaylists_Default;
import tv.selridor.fwrk.media.library.util.pFilter_Allow;
import tv.selridor.fwrk.media.library.util.pFilter_Deny;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.data.pRegisteredObject;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pDuplicateNameException;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pUseEncoding;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
	/**
	 * Shared by every handler instance; handle_createPlaylist reads the user session through it,
	 * so it must be set before any playlist request arrives or that call throws
	 * NullPointerException.
	 */
	static pHTTPRequest_Handler_UserSession	m_data_server_handler_session;

	static class pHTTPRequest_Handler_ViewLibrary extends pHTTPRequest_Handler
	{
		/**
		 * Copies submitted form values onto the job and then calls update(), so update() sees
		 * every change at once. A null job is ignored.
		 */
		private void updateJob(pHTTPMessage_Request p_request, pAutoAddFileJob i_job)
		{
			if (i_job != null)
			{
				// A missing or not-valid "enabled" value leaves the flag unchanged, so a form
				// without that field does not switch the job off.
				String i_value = p_request.getBody_QueryParameter("enabled");
				if (pString.isValid(i_value))
					i_job.setEnabled(pBooleanUtil.convert(i_value));
				if (i_job instanceof pRegisteredObject)
				{
					for (String i_vid : pMediaLibrary.TASK_VALUE_IDS)
					{
						// Each value id is read from a body parameter with dots turned into
						// underscores but stored under the dotted id, e.g. "a.b" is read from
						// "a_b"; only absent parameters are skipped, so an empty value still
						// overwrites.
						i_value = p_request.getBody_QueryParameter(i_vid.replace('.', '_'));
						if (i_value != null)
							((pRegisteredObject)i_job).putValue(i_vid, i_value, "MediaLibraryHTTPViewer");
					}
					// The job itself keeps the comma-separated list of option names that the form
					// may change.
					String i_options = pString.valueOf(((pRegisteredObject)i_job).getValue("ui-options"), null);
					if (pString.isValid(i_options))
					{
						// Each comma separated option may be set directly, or through a radio group named by its ".name" value
						int[] i_data = pStringTrimTokenizer.nextSubstringData();
						// The tokenizer writes the bounds of the current option inside i_options
						// into i_data[1] and i_data[2]; the concat and equals calls below reuse
						// those bounds instead of copying substrings.
						while (pStringTrimTokenizer.nextSubstring(i_options, ',', i_data))
						{
							String i_option = pStringUtil.concat("ui-option.", i_options, i_data[1], i_data[2]);
							i_value = p_request.getBody_QueryParameter(i_option);
							if (i_value != null)
								((pRegisteredObject)i_job).putValue(i_option, i_value, "MediaLibraryHTTPViewer");
							// For a radio option, the group parameter named by its ".name" value
							// decides it. The option becomes "true" only when the submitted group
							// value equals the option's own name; otherwise it becomes "false",
							// even when the group parameter is absent. E.g. options "sd,hd" both
							// in group "quality" with quality=hd give ui-option.hd=true and
							// ui-option.sd=false. This overrides any direct value written just
							// above.
							if (pBooleanUtil.convertXMLvalue(((pRegisteredObject)i_job).getValue(pStringUtil.concat("ui-option.", i_options, i_data[1], i_data[2], ".radio")), false))
							{
								i_value = pString.valueOf(((pRegisteredObject)i_job).getValue(pStringUtil.concat("ui-option.", i_options, i_data[1], i_data[2], ".name")), null);
								if (pString.isValid(i_value))
								{
									i_value = p_request.getBody_QueryParameter(i_value);
									if (i_value != null && pCharSequenceUtil.equals(i_value, 0, i_value.length(), i_options, i_data[1], i_data[2]))
									{
										((pRegisteredObject)i_job).putValue(i_option, "true", "MediaLibraryHTTPViewer");
										// Skips the "false" write below for the option that was
										// selected.
										continue;
									}
									((pRegisteredObject)i_job).putValue(i_option, "false", "MediaLibraryHTTPViewer");
								}
							}
						}
					}
				}
				i_job.update();
			}
		}

		/**
		 * Requires the DELETE method, a signed-in user with the admin role and a job-id, checked
		 * in that order. A missing id still gets status 200, with the error as plain text.
		 */
		private pHTTPMessage_Response handle_deleteAutoAddUserJob(pHTTPMessage_Request p_request) throws Throwable
		{
			if (!p_request.getMethod().equals("DELETE"))
				return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
			pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
			if (i_reply != null)
				return i_reply;
			i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
			if (i_reply != null)
				return i_reply;
			String i_id = p_request.getQueryParameter("job-id");
			if (!pString.isValid(i_id))
				return new pHTTPMessage_Response(200, "Error: Missing or invalid job-id parameter");
			pAutoAddFileJob i_job = getMediaLibrary().getUserJob(i_id);
			// A job that is not visible gets the same JSON 404 as an unknown id, so hidden jobs
			// cannot be deleted this way.
			if (i_job != null && i_job.isVisible())
			{
				i_job.delete();
				return returnJSON(p_request, null);
			}
			return pHTTPRequest_Handler.RESPONSE_JSON_404;
		}

		/**
		 * Creates a playlist owned by the signed-in user. A duplicate name is answered with 409
		 * Conflict.
		 */
		private pHTTPMessage_Response handle_createPlaylist(pHTTPMessage_Request p_request) throws Throwable
		{
			pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
			if (i_reply != null)
				return i_reply;
			String i_name = p_request.getQueryParameter("name");
			if (!pString.isValid(i_name))
				return new pHTTPMessage_Response(200, "Error: Missing or invalid name parameter");
			// These names are reserved for the user filter lists
			switch (i_name)
			{
			case "Deny":
			case "Access":
				return new pHTTPMessage_Response(200, pCharSequenceUtil.concat("Error: Invalid name: ", i_name, " is now allowed").toString());
			}
			try
			{
				// The username is passed as the owner and also stored as the
				// "metadata.library.owner" value of the new playlist.
				pHTTPUserSession i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
				pMediaLibrary.pMediaDocumentGroup i_playlist = getMediaLibrary().addNewPlaylist(i_name, i_session.getUsername(),
						Collections.singletonMap("metadata.library.owner", i_session.getUsername()));
				// "log" defaults to true, so wait=true alone returns the task result for the new
				// playlist; wait=true with log=false falls through to the plain JSON reply.
				if (pHTTPMessage_RequestUtil.getBoolean(p_request, "wait", false)
						&& pHTTPMessage_RequestUtil.getBoolean(p_request, "log", true))
				{
					ArrayList<pMediaLibrary.pMediaLibrary_FutureTask.pAction> i_actions = new ArrayList<>(1);
					i_actions.add(new pMediaLibrary.pMediaLibrary_FutureTask.pAction(0, i_playlist));
					return pHTTPRequest_Handler.handle(p_request, null, null, i_actions);
				}
			}
			catch (pDuplicateNameException e)
			{
				e.printStackTrace();
				return pHTTPMessage_Response.RESPONSE_CONFLICT;
			}
			return returnJSON(p_request, null);
		}

		/**
		 * Starts from the default flags and lets each body boolean override one of them. Each
		 * boolean defaults to the flag's current value, so an absent parameter keeps the default.
		 */
		public static pMediaLibrary.pFlags_AddFiles getImportFlags(pHTTPMessage_Request p_request)
		{
			pMediaLibrary.pFlags_AddFiles i_flags = new pMediaLibrary.pFlags_AddFiles(false);
			i_flags.setReImportFiles(pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "import_files_imported", i_flags.reImportFiles()));
			int i = 0;
			pBaseStringBuilder i_sb = new pBaseStringBuilder();
			// LISTIDS_FOR_MEDIAS and ULISTIDS_FOR_MEDIAS are walked in parallel by index i. A true
			// "disable_<ulid>" disables the matching list id. Nothing here re-enables a list, and
			// the default of each parameter is whether the list is already disabled.
			for (String i_lid : pMediaLibraryConstants.LISTIDS_FOR_MEDIAS)
			{
				String i_ulid = pMediaLibraryConstants.ULISTIDS_FOR_MEDIAS[i];
				if (pHTTPMessage_RequestUtil.getBodyBoolean(p_request, pStringUtil.concat("disable_", i_ulid, i_sb), !i_flags.isListIDEnabled(i_lid)))
					i_flags.disableListID(i_lid);
				i++;
			}
			i_flags.setImportPlaylistFiles(pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "import_files_playlist_files", i_flags.addPlaylistFiles()));
			i_flags.setImportVideosAsHomeVideos(pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "import_videos_as_home_videos", i_flags.importVideosAsHomeVideos()));
			i_flags.setOptimizePictureFolders(pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "optimize_picture_folders", i_flags.optimizePictureFolders()));
			i_flags.setOptimizeScalePictureFolders(pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "scale", i_flags.optimizeScalePictureFolders()));
			return i_flags;
		}
	}

	private static class pHTTPRequest_Handler_View_MediaDocumentGroup extends pHTTPRequest_Handler_View
	{
		public pHTTPRequest_Handler_View_MediaDocumentGroup(pMediaLibraryHTTPViewer p_view, String p_url_prefix, pMediaLibrary p_library, String p_id, pHTTPRequest_Handler_Play p_play)
		{
			super(p_view, p_url_prefix, p_library, p_id, p_play);
		}

		/**
		 * Resolves the path id to a group. "name:<name>" looks a group up by name, "name:x" takes
		 * the name from the "name" query parameter, "search" matches by name and artist, and any
		 * other id is a group id. Returning null leaves the request unhandled.
		 */
		@Override
		protected pHTTPMessage_Response handleDocument(pHTTPMessage_Request p_request, pHTTPUserSession i_session, String i_id) throws Throwable
		{
			switch (i_id)
			{
			case "name:": return null;
			}
			// status=true without convert-to-mp4 returns the library's task status before any
			// group lookup.
			if (pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false))
			{
				if (pHTTPMessage_RequestUtil.getString(p_request, "convert-to-mp4", null) == null)
					return pHTTPRequest_Handler.handleTaskStatus(p_request, getMediaLibrary());
			}
			pMediaLibrary.pMediaDocumentGroup i_group = null;
			if (i_id.startsWith("name:"))
			{
				String i_name = null;
				switch (i_id) {
				case "name:x":
					i_name = p_request.getQueryParameter("name");
					if (i_name == null)
						return null;
					break;
				default:
					i_name = i_id.substring("name:".length());
					break;
				}
				pMediaLibrary.pGroupKey i_key = new pMediaLibrary.pGroupKey_Single(getMediaLibrary(), i_name);
				i_group = getMediaLibrary().getMediaDocumentGroup(m_id, i_key);
				// If no group has this name and a user is given, the name is tried in turn as the
				// user's Access list, the user's Deny list, and then as one of the user's default
				// playlists.
				if (i_group == null)
				{
					String i_username = p_request.getQueryParameter("user");
					if (pString.isValid(i_username))
					{
						pFilter_Allow i_filter = getMediaLibrary().getFilterAllow(i_username);
						if (i_key.getName().equals("Access"))
						{
							// The list is created before it is read, so the first request for a
							// user's Access list gets a group instead of null.
							i_filter.createDocumentList();
							i_group = i_filter.getDocumentList();
						}
						if (i_group == null)
						{
							pFilter_Deny i_dfilter = getMediaLibrary().getFilterDeny(i_username);
							if (i_key.getName().equals("Deny"))
							{
								i_dfilter.createDocumentList();
								i_group = i_dfilter.getDocumentList();
							}
						}
						if (i_group == null)
						{
							switch (i_name)
							{
							case "Continue Watching":
							{
								pMediaLibrary.pMediaLibrary_ObjectList i_olist = getMediaLibrary().getObjectList("playlists.default");
								if (i_olist instanceof pPlaylists_Default)
									i_group = ((pPlaylists_Default)i_olist).getContinueWatching(i_username);
							}
							break;
							case "Recently Played":
							{
								pMediaLibrary.pMediaLibrary_ObjectList i_olist = getMediaLibrary().getObjectList("playlists.default");
								if (i_olist instanceof pPlaylists_Default)
									i_group = ((pPlaylists_Default)i_olist).getRecentlyPlayed(i_username);
							}
							break;
							case "Recommended":
							{
								pMediaLibrary.pMediaLibrary_ObjectList i_olist = getMediaLibrary().getObjectList("playlists.default");
								if (i_olist instanceof pPlaylists_Default)
									i_group = ((pPlaylists_Default)i_olist).getRecommended(i_username);
							}
							break;
							}
						}
					}
				}
				// A group found by name is answered with a redirect to its id URL. E.g.
				// "name:Foo?start=20" redirects to m_prefix_withid + id + "/?start=20"; without
				// start, the whole original query is carried over.
				if (i_group != null)
				{
					String i_start = p_request.getQueryParameter("start");
					if (pString.isValid(i_start))
						return new pHTTPRequestHandler_TemporaryRedirect(pStringUtil.concat(m_prefix_withid,i_group.getID(),"/?start=",i_start)).handle(p_request);
					else
						return new pHTTPRequestHandler_TemporaryRedirect(pStringUtil.concat(m_prefix_withid,i_group.getID(),"/?",p_request.getQuery())).handle(p_request);
				}
			}
			else if (i_id.equals("search"))
			{
				String i_artist = p_request.getQueryParameter("artist","");
				String i_name = p_request.getQueryParameter("name");
				if (pString.isValid(i_name))
				{
					// The artist defaults to "", and an artist of exactly "Season " is treated as
					// "". A search hit redirects to the group's id URL and keeps only start.
					i_group = getMediaLibrary().getMediaDocumentGroup(m_id, new pMediaLibrary.pGroupKey_Default(getMediaLibrary(), i_name, i_artist.equals("Season ")?"":i_artist));
					if (i_group != null)
					{
						String i_start = p_request.getQueryParameter("start");
						if (pString.isValid(i_start))
							return new pHTTPRequestHandler_TemporaryRedirect(pStringUtil.concat(m_prefix_withid,i_group.getID(),"/?start=",i_start)).handle(p_request);
						else
							return new pHTTPRequestHandler_TemporaryRedirect(pStringUtil.concat(m_prefix_withid,i_group.getID(),"/")).handle(p_request);
					}
				}
			}
			else
				i_group = getMediaLibrary().getMediaDocumentGroupByID(m_id, i_id);
			if (i_group != null)
				return handle(p_request, i_session, i_group);
			return null;
		}

		/**
		 * Checks access first, and any response from accept ends the request. HEAD gets 200
		 * without building a page.
		 */
		private pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPUserSession i_session, pMediaLibrary.pMediaDocumentGroup i_group) throws Throwable
		{
			pHTTPMessage_Response i_response = accept(p_request, i_session, null, i_group);
			if (i_response != null)
				return i_response;

			switch (p_request.getMethod())
			{
			case "HEAD": return pHTTPMessage_Response.RESPONSE_200;
			}
			String i_paction = p_request.getQueryParameter("action");
			if (pString.isValid(i_paction))
			{
				switch (i_paction)
				{
				// "play" and unknown actions fall through to the play and page checks below.
				case "play": break;
				case "multiple": return handleActionMultiple(p_request);
				default:
					pHTTPRequest_Handler_Action i_action = m_actions.get(i_paction);
					if (i_action != null)
					{
						if (i_action instanceof pHTTPRequest_Handler_ExtendedAction)
							return ((pHTTPRequest_Handler_ExtendedAction)i_action).handle(this, p_request, i_group, m_handler_play);
						return i_action.handle(p_request, i_group, null, m_handler_play);
					}
				}
			}
			// play=true plays the group. With no query or no play parameter, the page is served. A
			// play parameter that is not true serves the page only for picture and book groups;
			// any other group is left unhandled.
			if (pHTTPMessage_RequestUtil.getBoolean(p_request, "play", false))
				return handlePlay(p_request, i_group, "play");
			else if (p_request.getQuery() == null || p_request.getQueryParameter("play") == null)
				return handlePage(p_request, i_session, i_group);
			else if (i_group instanceof pPictures_Group || i_group instanceof pBooks_Group)
				return handlePage(p_request, i_session, i_group);
			return null;
		}

		/**
		 * Replays each URI given in the body parameter AS[i] as a GET request carrying this
		 * request's values, and collects each response body, decoded as UTF-8, with the matching
		 * IDS[i] into a JSON "results" array. The first missing AS entry ends the batch, so later
		 * pairs are ignored. A missing response or body gives "".
		 */
		private pHTTPMessage_Response handleActionMultiple(pHTTPMessage_Request p_request) throws Throwable
		{
			pJSONObjectBuilder i_result = new pJSONObjectBuilder();
			i_result.addArray("results");
			for (int i=0, i_max=AS.length;i<i_max;++i)
			{
				String i_a = p_request.getBody_QueryParameter(AS[i]);
				if (!pString.isValid(i_a))
					break;
				String i_id = p_request.getBody_QueryParameter(IDS[i]);
				pDefaultHTTPMessage_Request i_rq = new pDefaultHTTPMessage_Request(p_request.getHTTPServerConnection(), "GET", i_a);
				p_request.copyValues(i_rq);
				pHTTPMessage_Response i_rp = handleImpl(i_rq);
				i_result.addArrayObject();
				i_result.addMember("id", i_id);
				i_result.addMember("result", i_rp != null && i_rp.getContent() != null ? new String(i_rp.getContent(), pUseEncoding.CHARSET_UTF_8) : "");
				i_result.closeObject();
			}
			i_result.closeArray();
			return returnUnprotectedJSON(p_request, i_result.toCharSequence());
		}

		/**
		 * Rejects null and any name with a ".." segment split on either slash, e.g. "a/../b.json"
		 * fails and "a/b.json" passes, so the name cannot leave the json/ template folder used in
		 * handlePage.
		 */
		private static boolean isTemplateName(String p_name)
		{
			if (p_name == null)
				return false;
			for (String i_part : p_name.split("[/\\\\]"))
			{
				if (i_part.equals(".."))
					return false;
			}
			return true;
		}

		private pHTTPMessage_Response handlePage(pHTTPMessage_Request p_request, pHTTPUserSession i_session, pMediaLibrary.pMediaDocumentGroup i_group) throws Throwable
		{
			pObjectCache i_cache = getCache(p_request);
			// Query parameters are filtered before the canonical URI is taken, so the cache key
			// reflects the filtered query.
			filterQueryParameters(p_request);
			String i_key = p_request.getCanonicalURI();
			// The last-modified key is passed with the lookup, so a changed group or library
			// yields no cached entry here and the page is rebuilt.
			Object i_cached = i_cache.get(i_key, lastModifiedKey(getMediaLibrary(), p_request, i_session, i_group), /*p_disposer*/null);
			if (i_cached == null || i_cached == pObject.NULL || i_cached.toString() == null)
			{
				boolean i_json = p_request.queryParameterEquals("format", "html", "json");
				if (i_json)
				{
					// For groups that show containers, the page lists the distinct containers of
					// the group's documents, in list order and de-duplicated, instead of the
					// documents themselves.
					if (showContainers(i_group))
					{
						ArrayList<Object> i_objs = new ArrayList<>(i_group.size());
						for (Object i_doc : i_group.getObjectList(i_group.getListComparator()))
						{
							if (i_doc instanceof pMediaLibrary.pMediaDocument)
							{
								Object i_container = ((pMediaLibrary.pMediaDocument)i_doc).getValue("container");
								if (i_container instanceof pMediaLibrary.pMediaDocumentGroup)
								{
									if (!i_objs.contains(i_container))
										i_objs.add(i_container);
								}
							}
						}
						String i_template = pTheaterView.getTextFileTemplate("json/object-movies.movies.json");
						return handleJSONList(p_request, i_session, i_objs, i_key, i_template);
					}
					// The template defaults to generic-tags.json; a name rejected by
					// isTemplateName gets a JSON 404.
					String i_template_name = p_request.getQueryParameter("template", "generic-tags.json");
					if (!isTemplateName(i_template_name))
						return pHTTPRequest_Handler.RESPONSE_JSON_404;
					String i_template = pTheaterView.getTextFileTemplate("json/".concat(i_template_name));
					return handleJSONList(p_request, i_session, i_group.getObjectList(i_group.getListComparator()), i_key, i_template);
				}
				Object i_text = getTheaterHTMLView().createXmlView(p_request, i_session, i_group, getVariables(p_request));
				// A null view leaves the request unhandled and caches nothing.
				if (i_text == null)
					return null;
				if (i_text != null)
				{
					// The HTML is cached as a text response stamped with the current time, with
					// its text length passed as the entry size.
					i_cache.put(i_key, i_cached = new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"", i_text.toString(), System.currentTimeMillis()), i_text.toString().length());
				}
			}
			// A cached or newly built response goes through handleHTML, so both paths end the same
			// way.
			return handleHTML(p_request, ((pHTTPRequestHandler)i_cached).handle(p_request));
		}
	}
}
