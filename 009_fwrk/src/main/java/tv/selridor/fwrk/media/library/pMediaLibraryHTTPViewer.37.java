package tv.selridor.fwrk.media.library;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import tv.selridor.fwrk.media.library.data.pAutoAddFileJob;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.data.pRegisteredObject;
import tv.selridor.ptools.lang.pDuplicateNameException;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.util.pInetAddressUtil;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDefaultHasLastModified;
import tv.selridor.ptools.util.pDefaultServer;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
    public static final pConfigBooleanProperty PROP_JMDNS_ENABLED = pConfigBooleanProperty.inSystem(
        new pConfigBooleanProperty("server.(${ID}).jmdns.enabled", true, true, true, true, false, true)
        );

    /**
     * The default name is built from the user.name system property, e.g. "admin's Media Server";
     * String.valueOf turns a missing property into the text "null".
     */
    public static final pConfigProperty PROP_SERVER_NAME = new pConfigProperty(
        "server.(${ID}).name",
        String.valueOf(System.getProperty("user.name")) + "'s Media Server",
        true, false, true, false
        );

    private static int m_data_port_nossl;
    private static int m_data_port_ssl;

    /**
     * Used to look up the caller's user session when a playlist is created; it must be set before
     * requests arrive.
     */
    static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

    /**
     * Used by pJmDNS to schedule the address watcher; it must be set before startImpl runs.
     */
    static ScheduledExecutorService m_main_timer;

	static class pHTTPRequest_Handler_ViewLibrary extends pHTTPRequest_Handler
	{
        private pHTTPMessage_Response handle_startAutoAddUserJob(final pHTTPMessage_Request p_request) throws Throwable
        {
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

            // A job that is not visible is answered exactly like a missing one, with the JSON 404.
            // The same rule applies to update, stop and delete.
            if ( (i_job!=null) && i_job.isVisible() )
            {
                i_job.execute(true);
                return returnJSON(p_request, null);
            }

            return pHTTPRequest_Handler.RESPONSE_JSON_404;
        }

        private pHTTPMessage_Response handle_createAutoAddUserJob(final pHTTPMessage_Request p_request) throws Throwable
        {
            pHTTPMessage_Response i_reply = checkAuth(p_request);
            if (i_reply != null)
                return i_reply;

            i_reply = checkAdminRole(p_request);
            if (i_reply != null)
                return i_reply;

            final pAutoAddFileJob i_job = getMediaLibrary().createUserJob();

            if ( i_job != null )
            {
                updateJob(p_request, i_job);
                // The while(1); prefix keeps the reply from being run as a script if it is loaded
                // directly; clients must strip everything before the opening brace before parsing
                // the job_id.
                return returnJSON(p_request, "while(1);{\"job_id\":\"" + i_job.getID() + "\"}");
            }

            return pHTTPMessage_Response.RESPONSE_500;
        }

        private pHTTPMessage_Response handle_updateAutoAddUserJob(final pHTTPMessage_Request p_request) throws Throwable
        {
            // Method and content type are checked before authentication, so a wrong method or
            // non-form body gets 405 or the JSON 404 without any credential check. The null check
            // must come first because the MIME type is read from the same header on the next test.
            if (!p_request.getMethod().equals("POST"))
                return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;

            if ( pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null)
                return pHTTPRequest_Handler.RESPONSE_JSON_404;

            if (!pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(), "application/x-www-form-urlencoded"))
                return pHTTPRequest_Handler.RESPONSE_JSON_404;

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

            if ( (i_job!=null) && i_job.isVisible() )
            {
                updateJob(p_request, i_job);
                return returnJSON(p_request, null);
            }

            return pHTTPRequest_Handler.RESPONSE_JSON_404;
        }

        private pHTTPMessage_Response handle_stopAutoAddUserJob(final pHTTPMessage_Request p_request) throws Throwable
        {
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

            if ( (i_job!=null) && i_job.isVisible() )
            {
                i_job.stop();
                return returnJSON(p_request, null);
            }

            return pHTTPRequest_Handler.RESPONSE_JSON_404;
        }

    	/**
    	 * A null job is ignored. "enabled" is changed only when a valid value is submitted, and
    	 * update() runs even if no field changed.
    	 */
    	private void updateJob(final pHTTPMessage_Request p_request, final pAutoAddFileJob i_job)
    	{
    		if (i_job != null)
    		{
    			String i_value;

    			i_value = p_request.getBody_QueryParameter("enabled");
				if (pString.isValid(i_value))
					i_job.setEnabled(pBooleanUtil.convert(i_value));

				if (i_job instanceof pRegisteredObject)
				{
					for (String i_vid : pMediaLibrary.TASK_VALUE_IDS)
					{
						// Form field names use underscores where the value ids use dots, so an id
						// "x.y" is read from the body field "x_y". Only a null result is skipped;
						// an empty submitted value is still stored.
						i_value = p_request.getBody_QueryParameter(
							i_vid.replace('.', '_')
							);
						if (i_value != null)
							((pRegisteredObject) i_job).putValue(i_vid, i_value, "MediaLibraryHTTPViewer");
					}

					// ui-options is a comma-separated list of option tokens. For each token t, the
					// body field "ui-option.t" is stored as is; if "ui-option.t.radio" is true,
					// the field named by "ui-option.t.name" decides it instead. For example, with
					// tokens "a,b" both in radio group "g", a body with g=b stores
					// ui-option.a=false and ui-option.b=true.
					final String i_options = pString.valueOf(((pRegisteredObject) i_job).getValue("ui-options"), null);
					if (pString.isValid(i_options))
					{
						// i_data[1] and i_data[2] bound the current token inside i_options; every
						// concat below reuses those bounds rather than a copied substring.
						final int[] i_data = pStringTrimTokenizer.nextSubstringData();
						while (pStringTrimTokenizer.nextSubstring(i_options, ',', i_data))
						{
							final String i_option = pSubString.concat("ui-option.", i_options, i_data[1], i_data[2]);

							i_value = p_request.getBody_QueryParameter(i_option);
							if (i_value != null)
								((pRegisteredObject) i_job).putValue(i_option, i_value, "MediaLibraryHTTPViewer");

	    					// The radio pass runs after the plain ui-option.t field is read, so
	    					// for a radio option the group's value overrides any direct
	    					// ui-option.t field in the same request.
	    					if (pBooleanUtil.convertXMLvalue(
									((pRegisteredObject) i_job).getValue(
										pSubString.concat("ui-option.", i_options, i_data[1], i_data[2], ".radio")
										), false
									))
	    					{
	    						i_value = pString.valueOf(((pRegisteredObject) i_job).getValue(
									pSubString.concat("ui-option.", i_options, i_data[1], i_data[2], ".name")
									), null);
		    					if (pString.isValid(i_value))
		    					{
			            			i_value = p_request.getBody_QueryParameter(i_value);
			            			// Radio group not submitted: leave the option as it is
			            			if (i_value != null)
			            			{
				            			if ( pString.equals(i_value, 0, i_value.length(), i_options, i_data[1], i_data[2])  )
				            				((pRegisteredObject) i_job).putValue(i_option, "true", "MediaLibraryHTTPViewer");
				            			else
				            				((pRegisteredObject) i_job).putValue(i_option, "false", "MediaLibraryHTTPViewer");
			            			}
		    					}
	    					}
						}
					}
				}

	    		i_job.update();
    		}
    	}

        private pHTTPMessage_Response handle_deleteAutoAddUserJob(final pHTTPMessage_Request p_request) throws Throwable
        {
            if (!p_request.getMethod().equals("DELETE"))
                return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;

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

            if ( (i_job!=null) && i_job.isVisible() )
            {
            	i_job.delete();
                return returnJSON(p_request, null);
            }

            return pHTTPRequest_Handler.RESPONSE_JSON_404;
        }

        private pHTTPMessage_Response handle_createPlaylist(final pHTTPMessage_Request p_request) throws Throwable
        {
            pHTTPMessage_Response i_reply = checkAuth(p_request);
            if (i_reply != null)
                return i_reply;

            final String i_name = p_request.getQueryParameter("name");
            if ( !pString.isValid(i_name) )
                return new pHTTPMessage_Response(200, "Error: Missing or invalid name parameter");

            try
            {
                final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
	            // The playlist name is the username, a backslash, then the requested name; for
	            // example, user "u" asking for "Mix" gets "u\Mix". An existing name raises
	            // pDuplicateNameException, which is answered with 409 Conflict.
	            final pMediaLibrary.pMediaDocumentGroup i_playlist = getMediaLibrary().addNewPlaylist(
	            	String.valueOf(i_session.getUsername()) + "\\" + i_name,
	            	Collections.singletonMap( "metadata.library.owner", i_session.getUsername() )
	            	);

	            // Only wait=true together with log=true (the default) returns the action-tracking
	            // response; wait=true with log=false falls through to the plain JSON reply.
	            boolean i_wait = pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("wait", "false"), false);
	            if (i_wait)
	            {
		            boolean i_log = pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("log", "true"), true);
		            if (i_log)
		            {
				        ArrayList<pMediaLibrary.pMediaLibrary_FutureTask.pAction> i_actions = new ArrayList<pMediaLibrary.pMediaLibrary_FutureTask.pAction>(1);
				        i_actions.add( new pMediaLibrary.pMediaLibrary_FutureTask.pAction(0, i_playlist) );

		            	return pHTTPRequest_Handler.handle(p_request, null, null, i_actions);
		            }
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
		 * Every flag defaults to the value already held by a fresh pFlags_AddFiles(false) when its
		 * body field is absent.
		 */
		public static pMediaLibrary.pFlags_AddFiles getImportFlags(final pHTTPMessage_Request p_request)
		{
            final pMediaLibrary.pFlags_AddFiles i_flags = new pMediaLibrary.pFlags_AddFiles(false);

            i_flags.setReImportFiles( getBodyBoolean(p_request, "import_files_imported", i_flags.reImportFiles()) );

            int i_index = 0;
            // LISTIDS_FOR_MEDIAS and ULISTIDS_FOR_MEDIAS are parallel arrays read with the same
            // index, so the second must be at least as long as the first. A list id is only ever
            // disabled here, never re-enabled.
            for (String i_lid : pMediaLibraryConstants.LISTIDS_FOR_MEDIAS)
            {
                final String i_ulid = pMediaLibraryConstants.ULISTIDS_FOR_MEDIAS[i_index];

                if ( !getBodyBoolean(p_request, "disable_" + i_ulid, i_flags.isListIDEnabled(i_lid)) )
                    i_flags.disableListID(i_lid);

                ++i_index;
            }

            i_flags.setImportPlaylistFiles(
                getBodyBoolean(p_request, "import_files_playlist_files", i_flags.addPlaylistFiles())
                );

            i_flags.setImportVideosAsHomeVideos(
                getBodyBoolean(p_request, "import_videos_as_home_videos", i_flags.importVideosAsHomeVideos())
                );

            i_flags.setOptimizePictureFolders(
                getBodyBoolean(p_request, "optimize_picture_folders", i_flags.optimizePictureFolders())
                );

            // The body field for this flag is named just "scale".
            i_flags.setOptimizeScalePictureFolders(
                getBodyBoolean(p_request, "scale", i_flags.optimizeScalePictureFolders())
                );

            return i_flags;
        }
	}

    static class pJmDNS extends pDefaultServer
    {
        private static JmDNS m_data_jmdns;

        String m_wifi_address;

        public pJmDNS()
        {
            super("JmDNS (bonjour/zeroconf)");
        }

        protected void startImpl()
        {
            final pConfigHandler i_config = new pConfigHandler(pMediaLibraryHTTPViewer.class);
            final boolean i_enabled = i_config.getBoolean(PROP_JMDNS_ENABLED);

            if ( pStaticTraceImpl.isDebugEnabled() )
                pStaticTraceImpl.debug("MediaLibraryHTTPViewer", getName(), ": ", i_enabled ? "enabled" : "disabled");

            // A disabled stack returns before the watcher is scheduled, so it is never restarted
            // automatically.
            if (!i_enabled) return;

            // The JmDNS instance is static and shared by every pJmDNS. It is created only while
            // null, and stopImpl resets it to null so the next start builds a new one.
            if ( m_data_jmdns == null )
            {
                try
                {
                    if ( pStaticTraceImpl.isInfoEnabled() )
                        pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Starting ", getName(), " stack...");

                    final InetAddress i_wifi = getWifiAddress();
                    // With no Wifi address nothing is registered, but the watcher below is still
                    // scheduled. A later change of address then triggers a restart.
                    if (i_wifi == null)
                    {
                        m_wifi_address = null;

	                    if ( pStaticTraceImpl.isInfoEnabled() )
	                        pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Starting ", getName(), " stack... No Wifi...");
                    }
                    else
                    {
                    	m_wifi_address = getWifiAddressAsString();
                        // The stack is bound to the Wifi address and named after that address in
                        // text form.
                        m_data_jmdns = JmDNS.create(i_wifi, pInetAddressUtil.toString(i_wifi));
                    }

                    if ( pStaticTraceImpl.isInfoEnabled() )
                        pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Starting ", getName(), " stack... Done.");
                }
                catch (IOException ex)
                {
                    if ( pStaticTraceImpl.isErrorEnabled() )
                        pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to initialize ", getName(), " stack", ex);
                }
            }

            if ( m_data_jmdns != null )
            {
                HashMap<String, String> options = new HashMap<String, String>(4);
                options.put("fn", "Selridor Media Server");
                options.put("path", "/");
                // A new server-id is drawn on every start, so it changes after each restart. All
                // four registrations share this one options map and advertise the same id.
                options.put("server-id", UUID.randomUUID().toString());

                // Register HTTP
                ServiceInfo i_si = ServiceInfo.create(
                    "_http._tcp.local.",
                    i_config.getString(PROP_SERVER_NAME),
                    m_data_port_nossl,
                    1,
                    1,
                    true,
                    options);

                // Each registration has its own try block so that a failure on one service type
                // still lets the others register.
                try
                {
                    m_data_jmdns.registerService(i_si);
                }
                catch (IOException ex)
                {
                    if ( pStaticTraceImpl.isErrorEnabled() )
                        pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to register Media Server into JmDNS", ex);
                }

                // Register HTTPS
                i_si = ServiceInfo.create(
                    "_https._tcp.local.",
                    i_config.getString(PROP_SERVER_NAME),
                    m_data_port_ssl,
                    1,
                    1,
                    true,
                    options);

                try
                {
                    m_data_jmdns.registerService(i_si);
                }
                catch (IOException ex)
                {
                    if ( pStaticTraceImpl.isErrorEnabled() )
                        pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to register Media Server into JmDNS", ex);
                }

                // Register selridor HTTP
                i_si = ServiceInfo.create(
                    "_selridor-media-server._tcp.local.",
                    i_config.getString(PROP_SERVER_NAME),
                    m_data_port_nossl,
                    1,
                    1,
                    true,
                    options);

                try
                {
                    m_data_jmdns.registerService(i_si);
                }
                catch (IOException ex)
                {
                    if ( pStaticTraceImpl.isErrorEnabled() )
                        pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to register Media Server into JmDNS", ex);
                }

                // Register selridor HTTPS
                i_si = ServiceInfo.create(
                    "_selridor-media-server-ssl._tcp.local.",
                    i_config.getString(PROP_SERVER_NAME),
                    m_data_port_ssl,
                    1,
                    1,
                    true,
                    options);

                try
                {
                    m_data_jmdns.registerService(i_si);
                }
                catch (IOException ex)
                {
                    if ( pStaticTraceImpl.isErrorEnabled() )
                        pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to register Media Server into JmDNS", ex);
                }
            }

            // Watch the Wifi address and restart the stack when it changes
            m_main_timer.schedule(new Runnable()
            {
            	// Holds the outer server so the watcher reads its current address and stops it.
            	pJmDNS  mySelf = pJmDNS.this;

                @Override
                public void run()
                {
                    String i_old_wifi_address = mySelf.m_wifi_address;
                    String i_wifi_address = getWifiAddressAsString();

                    if (!pString.equals(i_wifi_address, i_old_wifi_address))
                    {
		                pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Wifi Address changed. Restarting JmDNS...");
                        mySelf.stopImpl();

                        // STOPPED must be set before STARTING so the server goes through a full
                        // stop and start cycle after stopImpl has already dropped the stack.
                        setState(pStateHandler.STATE.STOPPED, null, true);
                        setState(pStateHandler.STATE.STARTING, null, true);
        			}
                    else
                    {
                        m_main_timer.schedule(this, 30, TimeUnit.SECONDS);
                    }
                }
            },
            30, TimeUnit.SECONDS
            );
        }

        protected void stopImpl()
        {
            try
            {
                if ( m_data_jmdns != null )
                    m_data_jmdns.unregisterAllServices();

                // The static reference is cleared even when no stack exists, so the next startImpl
                // always tries to create a new one.
                m_data_jmdns = null;

                // Quick hack: get rid of the lingering SocketListener and JmDNS threads
                Thread i_thread = Thread.currentThread();
                ThreadGroup i_group = i_thread.getThreadGroup();
                // Climbs to the thread group named "main", or to the root group if none is found
                // on the way up.
                if (i_group != null)
                    while ( (i_group.getParent() != null) && !i_group.getName().equals("main") )
                        i_group = i_group.getParent();

                if (i_group != null)
                {
                    // activeCount is only an estimate, so the array can have null slots, which the
                    // loop skips. enumerate with false scans only this group, not its subgroups,
                    // and misses threads started after the snapshot.
                    Thread[] i_activeThreads = new Thread[i_group.activeCount()];
                    i_group.enumerate(i_activeThreads, false);

                    for (int i = 0; i < i_activeThreads.length; i++)
                        if ( (i_activeThreads[i] != null) &&
                             (i_activeThreads[i].getName().startsWith("SocketListener") || i_activeThreads[i].getName().startsWith("JmDNS")) )
                        {
                            i_activeThreads[i].interrupt();
                            i_activeThreads[i].stop();
                        }
                }
            }
            catch (Throwable ex)
            {
                if ( pStaticTraceImpl.isErrorEnabled() )
                    pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to stop JmDNS", ex);
            }
        }
    }

    private static class pNode_MediaLibrary extends pDefaultHasLastModified
    {
        private pStateHandler m_handler_state;

        private File m_folder;
        private pMediaLibrary m_library;

        public pNode_MediaLibrary(File p_folder)
        {
            // Starts with an empty name and the creation time as its last-modified stamp.
            super("", System.currentTimeMillis());

            m_folder = p_folder;
            m_handler_state = new pStateHandler(this, "Media Library (" + p_folder.getAbsolutePath() + ")");
        }

        /**
         * Setting the library and setting the status both call updated(), so either change counts
         * as a modification.
         */
        public void setMediaLibrary(pMediaLibrary p_library)
        {
        	m_library = p_library;
            updated();
        }

        public File getFolder()
        {
            return m_folder;
        }

        public pMediaLibrary getMediaLibrary()
        {
            return m_library;
        }

        public pStateHandler.STATE getStatus()
        {
            return m_handler_state.getState();
        }

        public void setStatus(pStateHandler.STATE p_state)
        {
            m_handler_state.setState(p_state);
            updated();
        }
    }
}
