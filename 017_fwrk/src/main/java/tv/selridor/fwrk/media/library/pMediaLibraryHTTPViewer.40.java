/*
 * Serves one media library over HTTP through a request handler bound to a URL prefix. That handler
 * answers the library page and a set of actions chosen by the 'action' query parameter. An action
 * name is looked up first in a static table of action objects shared by all handler instances,
 * then in a switch covering playlist, auto-add job and event-stream requests. Any other request
 * falls through to rendering the library HTML view. The job, thread-listing and property-setting
 * actions shown here run checkAuth and then checkAdminRole before touching the library. Replies
 * are JSON built by returnJSON, or RESPONSE_JSON_404 when the target is missing.
 */
package tv.selridor.fwrk.media.library;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import tv.selridor.fwrk.media.library.data.pAutoAddFileJob;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_ByteStream;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pProperty;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * Holds the viewer-level session handler that the library request handler uses to find the
 * caller's user session.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject
{

	/**
	 * The views handler to handle access to this media library.
	 */
	static class pHTTPRequest_Handler_ViewLibrary extends pHTTPRequest_Handler
	{

		/**
		 * Base of every entry in the action table. One instance per action name serves all
		 * requests, so any per-request data has to stay in locals.
		 */
		private static abstract class pHTTPRequest_Handler_Action
		{

			public pHTTPRequest_Handler_Action()
			{
				super();
			}

			/**
			 * Receives the request together with the library and viewer of the handler that
			 * dispatched it, and returns the reply to send.
			 */
			public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws
							Throwable;
		}

		/**
		 * Template for read-only actions: a subclass only builds the object, and handle turns it
		 * into a JSON reply.
		 */
		private static abstract class pHTTPRequest_Handler_Action_GetObject extends pHTTPRequest_Handler_Action
		{

			public pHTTPRequest_Handler_Action_GetObject()
			{
				super();
			}

			/**
			 * Returning null makes handle answer with RESPONSE_JSON_404.
			 */
			protected abstract pString.pHasJSONString getObject(pHTTPMessage_Request r_request, pMediaLibrary r_library,
							pMediaLibraryHTTPViewer r_viewer);

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request r_request, pMediaLibrary r_library, pMediaLibraryHTTPViewer r_viewer) throws
							Throwable
			{
				final pString.pHasJSONString i_object = getObject(r_request, r_library, r_viewer);
				if (i_object != null)
					return returnJSON(r_request, i_object.toJSONString());
				else
					return RESPONSE_JSON_404;
			}
		}

		/**
		 * Writes configuration values posted as form fields into the config handlers of the
		 * library and of its metadata cache. It finds the settable properties by reflection over
		 * public fields.
		 */
		private static class pHTTPRequest_Handler_Action_SetProperties extends pHTTPRequest_Handler_Action
		{

			public pHTTPRequest_Handler_Action_SetProperties()
			{
				super();
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				// Method and content type are checked before authentication. A non-POST request
				// therefore gets 405, and a body that is not form-encoded gets the JSON 404,
				// whatever the credentials.
				if (!p_request.getMethod().equals("POST"))
					return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
				if (pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null)
					return RESPONSE_JSON_404;
				if (!pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(), "application/x-www-form-urlencoded"))
					return RESPONSE_JSON_404;
				pHTTPMessage_Response i_reply = checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				i_reply = checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;

				// Only public fields whose declared type is a pConfigHandlerProperty are treated
				// as settable, and get(null) reads them as static fields.
				Field[] i_fields = pMediaLibraryConstants.class.getFields();
				if (i_fields != null)
				{
					for (final Field i_field : i_fields)
					{
						if (pConfigHandler.pConfigHandlerProperty.class.isAssignableFrom(i_field.getType()))
						{
							final Object i_value = i_field.get(null);
							// A name containing ${1} is a template with one copy per list id. For
							// each id in LISTIDS, the name returned by getName(i_id), with dots
							// turned into underscores, is looked up as a body parameter. For
							// example, a name x.y is read from parameter x_y, and the value is
							// stored under that id.
							if (((pProperty) i_value).getName().indexOf("${1}") >= 0)
							{
								for (final String i_id : pMediaLibraryConstants.LISTIDS)
								{
									final String p_name = ((pProperty) i_value).getName(i_id);
									final String i_pvalue = p_request.getBody_QueryParameter(p_name.replace('.', '_'));
									if (i_pvalue != null)
									{
										// The property's default is passed to the converter as the
										// fallback value. Fields whose values are none of these
										// three types are skipped.
										if (i_value instanceof pConfigBooleanProperty)
											p_library.getConfigHandler().setBoolean(
															(pConfigBooleanProperty) i_value,
															new String[] { i_id },
															pBooleanUtil.convertXMLvalue(i_pvalue,
																			((pConfigBooleanProperty) i_value).getDefaultBoolean()));
										else if (i_value instanceof pConfigIntegerProperty)
											p_library.getConfigHandler().setInteger(
															(pConfigIntegerProperty) i_value,
															new String[] { i_id },
															pIntegerUtil.convert(i_pvalue, ((pConfigIntegerProperty) i_value).getDefaultInteger()));
										else if (i_value instanceof pConfigProperty)
											p_library.getConfigHandler().setString(
															(pConfigProperty) i_value,
															new String[] { i_id },
															i_pvalue);
									}
								}
							}
							else
							{
								updateProperty(p_request, p_library.getConfigHandler(), i_value, ((pHasName) i_value).getName());
							}
						}
					}
				}

				// Metadata cache properties get no per-list template handling and are written to
				// the cache's own config handler.
				i_fields = pMetadataCache.class.getFields();
				if (i_fields != null)
				{
					// n counts matching fields, not changed values. So applyAnyProperties runs
					// whenever the cache declares any property, even if the request set none.
					int n = 0;
					for (final Field i_field : i_fields)
					{
						if (pConfigHandler.pConfigHandlerProperty.class.isAssignableFrom(i_field.getType()))
						{
							final Object i_value = i_field.get(null);
							updateProperty(p_request, p_library.getMetadataCache().getConfigHandler(), i_value, ((pHasName) i_value).getName());
							++n;
						}
					}
					if (n > 0)
						p_library.getMetadataCache().applyAnyProperties();
				}

				return returnJSON(p_request, null);
			}

			/**
			 * Reads the body parameter named after p_name with dots turned into underscores. An
			 * absent parameter leaves the property unchanged.
			 */
			private void updateProperty(pHTTPMessage_Request p_request, pConfigHandler p_config, final Object i_value, final String p_name)
			{
				final String i_pvalue = p_request.getBody_QueryParameter(p_name.replace('.', '_'));
				if (i_pvalue == null)
					return;
				if (i_value instanceof pConfigBooleanProperty)
					p_config.setBoolean((pConfigBooleanProperty) i_value, pBooleanUtil.convertXMLvalue(i_pvalue,
									((pConfigBooleanProperty) i_value).getDefaultBoolean()));
				else if (i_value instanceof pConfigIntegerProperty)
					p_config.setInteger((pConfigIntegerProperty) i_value, pIntegerUtil.convert(i_pvalue,
									((pConfigIntegerProperty) i_value).getDefaultInteger()));
				else if (i_value instanceof pConfigProperty)
					p_config.setString((pConfigProperty) i_value, i_pvalue);
			}
		}

		/**
		 * The exact URL path this handler answers.
		 */
		private final String													m_prefix;

		/**
		 * Maps action names to handlers. It is filled once when the class loads and shared by all
		 * library handlers; 'allartworks' and 'artworks' map to separate instances of the same
		 * class.
		 */
		private static HashMap<String, pHTTPRequest_Handler_Action>	m_actions	= new HashMap<>();
		static
		{
			m_actions.put("add-file", new pHTTPRequest_Handler_Action_AddFile());
			m_actions.put("add-url", new pHTTPRequest_Handler_Action_AddURL());
			m_actions.put("close", new pHTTPRequest_Handler_Action_Close());
			m_actions.put("download-url", new pHTTPRequest_Handler_Action_DownloadURL());
			m_actions.put("rename", new pHTTPRequest_Handler_Action_Rename());
			m_actions.put("allartworks", new pHTTPRequest_Handler_Action_GetArtworkImages());
			m_actions.put("artworks", new pHTTPRequest_Handler_Action_GetArtworkImages());
			m_actions.put("set-artwork", new pHTTPRequest_Handler_Action_SetArtworkImage());
			m_actions.put("backdrops", new pHTTPRequest_Handler_Action_GetBackdropImages());
			m_actions.put("set-backdrop", new pHTTPRequest_Handler_Action_SetBackdropImage());
			m_actions.put("get-errors", new pHTTPRequest_Handler_Action_GetErrors());
			m_actions.put("delete-error", new pHTTPRequest_Handler_Action_DeleteError());
			m_actions.put("get-owners", new pHTTPRequest_Handler_Action_GetOwners());
			m_actions.put("set-owners", new pHTTPRequest_Handler_Action_SetOwners());
			m_actions.put("get-properties", new pHTTPRequest_Handler_Action_GetProperties());
			m_actions.put("set-properties", new pHTTPRequest_Handler_Action_SetProperties());
			m_actions.put("get-recents", new pHTTPRequest_Handler_Action_GetRecents());
			m_actions.put("get-status", new pHTTPRequest_Handler_Action_GetStatus());
			// Lists the library's task list and its visible user jobs, after the same auth and
			// admin-role checks as the job actions.
			m_actions.put("get-threads", new pHTTPRequest_Handler_Action_GetObject()
			{
				@Override
				public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws
								Throwable
				{
					/* security */
					pHTTPMessage_Response i_reply = checkAuth(p_request);
					if (i_reply != null)
						return i_reply;
					i_reply = checkAdminRole(p_request);
					if (i_reply != null)
						return i_reply;
					return super.handle(p_request, p_library, p_viewer);
				}

				@Override
				protected pString.pHasJSONString getObject(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)
				{
					final pJSONObjectBuilder i_result = new pJSONObjectBuilder();
					// The optional 'max' parameter caps list lengths in the JSON output, and a
					// result of -1 leaves the builder's own limit in place.
					final int i_list_max_size = pIntegerUtil.parseInteger(p_request.getQueryParameter("max"), 10, -1);
					if (i_list_max_size > -1)
						i_result.getOptions().setListMaxSize(i_list_max_size);
					// The task list is appended first, so its output comes before the 'jobs' array
					// in the object.
					p_library.getJSONTaskList().append(i_result);
					i_result.addArray("jobs");
					pListUtil.pListIterator<String> i_it = p_library.getUserJobIds();
					final int i_len = i_it.size();
					for (int i = 0; i < i_len; ++i)
					{
						final String i_id = i_it.get(i);
						pAutoAddFileJob i_job = p_library.getUserJob(i_id);
						// Jobs that are hidden or cannot render themselves as JSON are left out of
						// the array.
						if (i_job.isVisible() && i_job instanceof pString.pHasJSONString)
							i_result.addArrayObject((pString.pHasJSONString) i_job);
					}
					i_result.closeArray();
					return i_result;
				}
			});
			// Pause, resume and purge each just call the library's matching task-list method, and
			// handleImpl returns null instead of building a reply.
			m_actions.put("pause-threads", new pHTTPRequest_Handler_Action_Admin()
			{
				@Override
				public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws
								Throwable
				{
					p_library.pauseTaskList();
					return null;
				}
			});
			m_actions.put("resume-threads", new pHTTPRequest_Handler_Action_Admin()
			{
				@Override
				public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws
								Throwable
				{
					p_library.resumeTaskList();
					return null;
				}
			});
			m_actions.put("purge-threads", new pHTTPRequest_Handler_Action_Admin()
			{
				@Override
				public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws
								Throwable
				{
					p_library.purgeTaskList();
					return null;
				}
			});
		}

		/**
		 * Create a library UI handler with the specified library.
		 * 
		 * @param p_library
		 *            the library to be viewed
		 */
		public pHTTPRequest_Handler_ViewLibrary(pMediaLibraryHTTPViewer p_view, String p_url_prefix, pMediaLibrary p_library)
		{
			// Adds a fixed HTML snippet that sets the client-side LIBRARY_URL_PREFIX and is passed
			// through handleHTML, then adds the shared HTML headers handler. The prefix is the
			// viewer URL prefix, the context name, '/' and the library ID; for example '/v/',
			// 'lib' and '7' give '/v/lib/7'. The snippet text and its timestamp are fixed when the
			// handler is built.
			super(p_view, p_library);

			m_prefix = p_url_prefix;
			addHandler(new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"",
							"<script type=\"text/javascript\">LIBRARY_URL_PREFIX='" + getViewer().getURLPrefix() + getContextName() + "/" + p_library.getID() + "';</script>",
							System.currentTimeMillis())
			{
				@Override
				public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
				{
					return pHTTPRequest_Handler_ViewLibrary.this.handleHTML(p_request, super.handle(p_request));
				}
			});
			addHandler(m_handler_headers_html);
		}

		/**
		 * Handle a request on the library's URL prefix: dispatch its action or show the library view.
		 * 
		 * @param p_request
		 * @throws Throwable
		 */
		@Override
		public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) throws Throwable
		{
			// Only an exact match with m_prefix is handled here; every other path, including paths
			// below the prefix, returns null.
			final String i_path = p_request.getPath();

			if (i_path.equals(m_prefix))
			{
				final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

				// A non-null reply from accept, given the caller's session, ends the request
				// before any action runs.
				pHTTPMessage_Response i_response = accept(p_request, i_session, null, null);
				if (i_response != null)
					return i_response;

				final String i_paction = p_request.getQueryParameter("action");
				// The action 'play' and names missing from the table skip this lookup. Those names
				// then reach the switch, and if it matches nothing either, the library HTML view
				// is rendered.
				if (pString.isValid(i_paction) && !i_paction.equals("play"))
				{
					pHTTPRequest_Handler_Action i_action = m_actions.get(i_paction);
					if (i_action != null)
						return i_action.handle(p_request, getMediaLibrary(), getViewer());
				}

				if (i_paction != null)
				{
					switch (i_paction)
					{
						case "create-playlist":
							return handle_createPlaylist(p_request);
						case "create-autoadd-user-job":
							return handle_createAutoAddUserJob(p_request);
						case "update-autoadd-user-job":
							return handle_updateAutoAddUserJob(p_request);
						case "get-autoadd-user-job":
							return handle_getAutoAddUserJob(p_request);
						case "get-autoadd-user-jobs":
							return handle_getAutoAddUserJobs(p_request);
						case "start-autoadd-user-job":
							return handle_startAutoAddUserJob(p_request);
						case "stop-autoadd-user-job":
							return handle_stopAutoAddUserJob(p_request);
						case "delete-autoadd-user-job":
							return handle_deleteAutoAddUserJob(p_request);
						case "events":
						{
							// Opens a server-sent event stream and registers it as a listener for
							// changes of the library name. Its first event carries the stream's
							// id, which the client sends back as 'streamid' to close-events.
							pHTTPRequestHandler_ByteStream i_rep = new pHTTPRequestHandler_ByteStream("text/event-stream")
							{
							};
							getMediaLibrary().getConfigHandler().addPropertyChangeListener(pMediaLibraryConstants.PROP_LIBRARY_NAME, i_rep);

							i_rep.addContent(
											pStringUtil.concat("data: {\"streamid\":\"", i_rep.getID(), "\"}\n\n").
													getBytes(pUseEncoding.CHARSET_UTF_8));
							return i_rep.handle(p_request);
						}
						case "close-events":
							// Closes the stream by the id it announced in its first event, then
							// replies with a JSON success.
							pHTTPRequestHandler_ByteStream.close(p_request.getQueryParameter("streamid"));
							return returnJSON(p_request, null);
					}
				}

				/* always show HTML if needed, even if content-type is JSON or whatever */
				Object i_cached = null;

				// The view is built for every request that reaches this point, whatever its
				// content type, using the 'library' template name and the request's variables.
				i_cached = getTheaterHTMLView().createXmlView(p_request, i_session, getMediaLibrary(), (Collection) null,
								"library",
								getVariables(p_request));

				// Like the constructor's snippet, the rendered view is passed through handleHTML
				// before it is returned.
				return handleHTML(p_request,
								new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"", i_cached.toString(), System.currentTimeMillis()).handle(p_request));
			}
			return null;
		}

		/**
		 * Gives the same job listing as the get-threads action, but without the task list or the
		 * 'max' option, and serializes the builder with toString.
		 */
		private pHTTPMessage_Response handle_getAutoAddUserJobs(pHTTPMessage_Request p_request) throws Throwable
		{
			/* security */
			pHTTPMessage_Response i_reply = checkAuth(p_request);
			if (i_reply != null)
				return i_reply;
			i_reply = checkAdminRole(p_request);
			if (i_reply != null)
				return i_reply;

			final pJSONObjectBuilder i_result = new pJSONObjectBuilder();
			i_result.addArray("jobs");
			pListUtil.pListIterator<String> i_it = getMediaLibrary().getUserJobIds();
			final int i_len = i_it.size();
			for (int i = 0; i < i_len; ++i)
			{
				final String i_id = i_it.get(i);
				pAutoAddFileJob i_job = getMediaLibrary().getUserJob(i_id);
				if (i_job.isVisible() && i_job instanceof pString.pHasJSONString)
					i_result.addArrayObject((pString.pHasJSONString) i_job);
			}
			i_result.closeArray();

			return returnJSON(p_request, i_result.toString());
		}

		private pHTTPMessage_Response handle_getAutoAddUserJob(pHTTPMessage_Request p_request) throws Throwable
		{
			/* security */
			pHTTPMessage_Response i_reply = checkAuth(p_request);
			if (i_reply != null)
				return i_reply;
			i_reply = checkAdminRole(p_request);
			if (i_reply != null)
				return i_reply;

			final String i_id = p_request.getQueryParameter("job-id");

			// A job-id that pString.isValid rejects gets status 200 with a plain error text, not
			// JSON. An unknown or hidden job gets the JSON 404.
			if (!pString.isValid(i_id))
				return new pHTTPMessage_Response(200, "Error: Missing or invalid job-id parameter");
			pAutoAddFileJob i_job = getMediaLibrary().getUserJob(i_id);
			if (i_job != null && i_job.isVisible() && i_job instanceof pString.pHasJSONString)
				return returnJSON(p_request, ((pString.pHasJSONString) i_job).toJSONString());
			return RESPONSE_JSON_404;
		}

		private pHTTPMessage_Response handle_startAutoAddUserJob(pHTTPMessage_Request p_request) throws Throwable
		{
			/* security */
			pHTTPMessage_Response i_reply = checkAuth(p_request);
			if (i_reply != null)
				return i_reply;
			i_reply = checkAdminRole(p_request);
			if (i_reply != null)
				return i_reply;

			final String i_id = p_request.getQueryParameter("job-id");
			if (!pString.isValid(i_id))
				return new pHTTPMessage_Response(200, "Error: Missing or invalid job-id parameter");
			pAutoAddFileJob i_job = getMediaLibrary().getUserJob(i_id);
			// Hidden jobs are treated as nonexistent, so they cannot be started, updated or
			// stopped through these actions.
			if (i_job != null && i_job.isVisible())
			{
				i_job.execute(true);
				return returnJSON(p_request, null);
			}
			return RESPONSE_JSON_404;
		}

		private pHTTPMessage_Response handle_createAutoAddUserJob(pHTTPMessage_Request p_request) throws Throwable
		{
			/* security */
			pHTTPMessage_Response i_reply = checkAuth(p_request);
			if (i_reply != null)
				return i_reply;
			i_reply = checkAdminRole(p_request);
			if (i_reply != null)
				return i_reply;

			// The new job is filled from the request before its id is returned, and a null result
			// from createUserJob yields a 500.
			pAutoAddFileJob i_job = getMediaLibrary().createUserJob();
			if (i_job != null)
			{
				updateJob(p_request, i_job);
				// The JSON object carrying job_id is preceded by while(1); in the same string, so
				// a client has to strip that prefix before parsing.
				return returnJSON(p_request, pStringUtil.concat("while(1);", "{\"job_id\":\"", i_job.getID(), "\"}"));
			}
			else
				return pHTTPMessage_Response.RESPONSE_500;
		}

		private pHTTPMessage_Response handle_updateAutoAddUserJob(pHTTPMessage_Request p_request) throws Throwable
		{
			// Unlike create, update checks the method and the form content type before
			// authentication, in the same order as set-properties.
			if (!p_request.getMethod().equals("POST"))
				return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
			if (pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null)
				return RESPONSE_JSON_404;
			if (!pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(), "application/x-www-form-urlencoded"))
				return RESPONSE_JSON_404;

			/* security */
			pHTTPMessage_Response i_reply = checkAuth(p_request);
			if (i_reply != null)
				return i_reply;
			i_reply = checkAdminRole(p_request);
			if (i_reply != null)
				return i_reply;

			final String i_id = p_request.getQueryParameter("job-id");
			if (!pString.isValid(i_id))
				return new pHTTPMessage_Response(200, "Error: Missing or invalid job-id parameter");
			pAutoAddFileJob i_job = getMediaLibrary().getUserJob(i_id);
			if (i_job != null && i_job.isVisible())
			{
				updateJob(p_request, i_job);
				return returnJSON(p_request, null);
			}
			return RESPONSE_JSON_404;
		}

		private pHTTPMessage_Response handle_stopAutoAddUserJob(pHTTPMessage_Request p_request) throws Throwable
		{
			/* security */
			pHTTPMessage_Response i_reply = checkAuth(p_request);
			if (i_reply != null)
				return i_reply;
			i_reply = checkAdminRole(p_request);
			if (i_reply != null)
				return i_reply;

			final String i_id = p_request.getQueryParameter("job-id");
			if (!pString.isValid(i_id))
				return new pHTTPMessage_Response(200, "Error: Missing or invalid job-id parameter");
			pAutoAddFileJob i_job = getMediaLibrary().getUserJob(i_id);
			if (i_job != null && i_job.isVisible())
			{
				// Stopping a visible job replies with a JSON success; an unknown or hidden id gets
				// the JSON 404.
				i_job.stop();
				return returnJSON(p_request, null);
			}
			return RESPONSE_JSON_404;
		}
	}

	/**
	 * A session handler for access by UI data provider.
	 */
	static pHTTPRequest_Handler_UserSession						m_data_server_handler_session;

}
