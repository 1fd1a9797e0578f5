package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import tv.selridor.fwrk.media.dlna.pDirectoryService;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.io.pFileBrowserImpl;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessageHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.runtime.pBooleanUsageArg;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDefaultHasLastModified;
import tv.selridor.ptools.util.pDefaultHashtableSimpleList;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pSmallHashMap_IntValues;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
	//config and runtime options
	public static pBooleanUsageArg UARG_HTTP_FILE_CACHE =
		new pBooleanUsageArg("http-file-cache", null, "Caches static files in memory for faster HTTP streaming (default is on/true).", true);
	//properties
	private static final pConfigBooleanProperty PROP_PAGE_HEADERS_ENABLED =
		new pConfigBooleanProperty("server.(${ID}).page.headers.enabled", true, true, true, true, false, false);


	//instance data
	private static HashMap<pMediaLibrary, pMediaLibraryHTTPViewer> m_data_viewers = new HashMap<pMediaLibrary, pMediaLibraryHTTPViewer>();
	private static pHTTPServerObject m_server;

	private static pDefaultHashtableSimpleList<File, pNode_MediaLibrary> m_libraries = new pDefaultHashtableSimpleList<File, pNode_MediaLibrary>(1);

	private static HashMap<pMediaLibrary, pHTTPRequestHandler_FileResponse> m_server_libraries_file_resources =
		new HashMap<pMediaLibrary, pHTTPRequestHandler_FileResponse>(1);
	private static pSmallHashMap_IntValues<pMediaLibrary> m_server_libraries = new pSmallHashMap_IntValues<pMediaLibrary>();
	private static ArrayList<pMediaLibrary> m_server_libraries_ready = new ArrayList<pMediaLibrary>(1);
	private pHTTPMessageHandler m_data_server_http_handlers;
	private pHTTPMessageHandler m_data_server_http_handlers2;
	private static pHTTPMessageHandler m_data_server_http_global_handlers1 = new pHTTPMessageHandler()
	{
		public String getName() { return "Library Handler"; }

		@Override
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request)
		throws Throwable
		{
			return super.handle(p_request);
		}
	};
	private static pHTTPMessageHandler m_data_server_http_global_handlers2 = new pHTTPMessageHandler()
	{
		public String getName() { return "DLNA Handler"; }

		@Override
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request)
		throws Throwable
		{
			return super.handle(p_request);
		}
	};
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
	private static pHTTPRequest_Handler_Server m_data_server_handler_server;
	private static HashMap<pMediaLibrary, pHTTPRequest_Handler_Play> m_data_server_handlers_play =
		new HashMap<pMediaLibrary, pHTTPRequest_Handler_Play>();
	private static pHTTPRequestHandler_FileResponse m_data_handler_files;
	private pHTTPRequestHandler_FileResponse m_data_handler_file_resources;
	private pMediaLibrary m_data_library;
	private pHTTPRequestHandler m_handler_dlna_play_get;
	private pHTTPRequestHandler m_handler_dlna_play_head;
	private String[] m_data_page_headers;
	private boolean m_flag_page_headers = false;
	static ScheduledExecutorService m_main_timer;


	private static class pNode_MediaLibrary extends pDefaultHasLastModified
	{
		private pStateHandler m_handler_state;
		private File m_folder;
		private pMediaLibrary m_library;

		public pNode_MediaLibrary(File p_folder)
		{
			super("", System.currentTimeMillis());
			m_folder = p_folder;
			m_handler_state = new pStateHandler(this, "Media Library (" + p_folder.getAbsolutePath() + ")");
		}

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

	private static synchronized pHTTPRequestHandler_FileResponse getHandler_Files()
	{
		if(m_data_handler_files == null)
		{
			try
			{
				m_data_handler_files = new pHTTPRequestHandler_FileResponse(pFileBrowserImpl.DEFAULT_FILESYSTEMVIEW.getRoot(), "/files/");
			}
			catch(Throwable ex)
			{
				if(pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to get root file: ", ex);
				m_data_handler_files = new pHTTPRequestHandler_FileResponse(new File("/"), "/files/");
			}
			m_data_handler_files.addAccessRights(Pattern.compile(".*"), pHTTPRequestHandler_FileResponse.pDefaultAccessRights.DEFAULT_FOLDER);
			m_data_handler_files.setAllowAnyFile(true);
			m_data_handler_files.setFileBrowser(pFileBrowserImpl.DEFAULT_FILESYSTEMVIEW);
			m_data_handler_files.setIgnoreIfModifiedSince(true);
		}
		return(m_data_handler_files);
	}

	private void openImpl(pMediaLibrary p_library)
	{
		m_data_library = p_library;
		try
		{
			pDefaultHTTPMessage_Request.pHTTPMessage_RequestFilter i_filter = null;
			final String i_url_prefix_library = "/rose/" + getMediaLibrary().getID() + "/";

			createServer();
			createLibraryHandler();
			Integer i_count = m_server_libraries.get(getMediaLibrary());
			if(i_count == null || i_count.intValue() == 0)
				m_server_libraries.put(getMediaLibrary(), 1);
			else
				m_server_libraries.put(getMediaLibrary(), i_count.intValue() + 1);
			if(!m_server_libraries_ready.contains(p_library))
				m_server_libraries_ready.add(p_library);
			m_data_viewers.put(p_library, this);

			//setup default server
			m_data_server_http_handlers.removeHandler(this.getHandler_Files());
			m_data_server_http_handlers.removeAllHandlers(true);

			//server info page
			i_filter = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter("/server");
			m_data_server_http_handlers.addHandler("GET", i_filter, m_data_server_handler_server);
			m_data_server_http_handlers.addHandler("POST", i_filter, m_data_server_handler_server);
			m_data_server_http_handlers.addHandler("DELETE", i_filter, m_data_server_handler_server);

			// add files to http handlers
			m_data_server_http_handlers.addHandler(this.getHandler_Files());

			//default to correct folder
			m_data_server_http_handlers.addHandler("GET", Pattern.compile(i_url_prefix_library + ".+"), new pHTTPRequestHandler_TemporaryRedirect(i_url_prefix_library));

			//create handlers
			pHTTPRequest_Handler_Play i_play = new pHTTPRequest_Handler_Play(this, i_url_prefix_library, this.getMediaLibrary());
			m_data_server_handlers_play.put(getMediaLibrary(), i_play);
			int i_len = pMediaLibraryConstants.LISTIDS_AND_CLASSES.length;
			int i;

			for(i = 0; i < i_len; i += 2)
			{
				String i_id = (String)pMediaLibraryConstants.LISTIDS_AND_CLASSES[i];
				pHTTPRequest_Handler_View i_handler = new pHTTPRequest_Handler_View(this, i_url_prefix_library, this.getMediaLibrary(), i_id, i_play, (Class)pMediaLibraryConstants.LISTIDS_AND_CLASSES[i + 1]);
				String i_prefix = i_url_prefix_library + i_id;
				m_data_server_http_handlers.addHandler("HEAD", i_prefix.hashCode(), i_handler);
				m_data_server_http_handlers.addHandler("GET", i_prefix.hashCode(), i_handler);
				m_data_server_http_handlers.addHandler("POST", i_prefix.hashCode(), i_handler);
				m_data_server_http_handlers.addHandler("DELETE", i_prefix.hashCode(), i_handler);
				m_data_server_http_global_handlers1.addHandler("HEAD", i_prefix.hashCode(), m_data_server_http_handlers);
				m_data_server_http_global_handlers1.addHandler("GET", i_prefix.hashCode(), m_data_server_http_handlers);
				m_data_server_http_global_handlers1.addHandler("POST", i_prefix.hashCode(), m_data_server_http_handlers);
				m_data_server_http_global_handlers1.addHandler("DELETE", i_prefix.hashCode(), m_data_server_http_handlers);

				//same list with a trailing slash
				i_prefix = i_url_prefix_library + i_id + '/';
				m_data_server_http_handlers.addHandler("HEAD", i_prefix.hashCode(), i_handler);
				m_data_server_http_handlers.addHandler("GET", i_prefix.hashCode(), i_handler);
				m_data_server_http_handlers.addHandler("POST", i_prefix.hashCode(), i_handler);
				m_data_server_http_handlers.addHandler("DELETE", i_prefix.hashCode(), i_handler);
				m_data_server_http_global_handlers1.addHandler("HEAD", i_prefix.hashCode(), m_data_server_http_handlers);
				m_data_server_http_global_handlers1.addHandler("GET", i_prefix.hashCode(), m_data_server_http_handlers);
				m_data_server_http_global_handlers1.addHandler("POST", i_prefix.hashCode(), m_data_server_http_handlers);
				m_data_server_http_global_handlers1.addHandler("DELETE", i_prefix.hashCode(), m_data_server_http_handlers);

				i_filter = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(i_url_prefix_library + i_id, null);

				m_data_server_http_handlers.addHandler("HEAD", i_filter, i_handler);
				m_data_server_http_handlers.addHandler("GET", i_filter, i_handler);
				m_data_server_http_handlers.addHandler("POST", i_filter, i_handler);
				m_data_server_http_handlers.addHandler("DELETE", i_filter, i_handler);
			}
			pHTTPRequest_Handler_View i_handler_home = new pHTTPRequest_Handler_View(this, i_url_prefix_library, this.getMediaLibrary(), null, null, null);
			i_handler_home.addHandler(m_handler_errors);
			m_data_server_http_handlers.addHandler("GET", i_url_prefix_library, i_handler_home);

			//library info
			i_filter = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter(i_url_prefix_library + "library/");
			pHTTPRequest_Handler_ViewLibrary i_handler_library = new pHTTPRequest_Handler_ViewLibrary(this, ((pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter)i_filter).getURI(), this.getMediaLibrary());
			i_handler_library.addHandler(m_handler_errors);
			m_data_server_http_handlers.addHandler("GET", i_filter, i_handler_library);
			m_data_server_http_handlers.addHandler("POST", i_filter, i_handler_library);
			m_data_server_http_handlers.addHandler("DELETE", i_filter, i_handler_library);

			//library resource files
			m_data_handler_file_resources = new pHTTPRequest_Handler_Images(this.getMediaLibrary(), i_url_prefix_library + "resources/");
			m_data_handler_file_resources.setDefaultMIMEType("image/jpeg");
			m_data_handler_file_resources.setTraceFileNotFound(false);
			m_data_handler_file_resources.addAccessRights(new File("foo"), pHTTPRequestHandler_FileResponse.pDefaultAccessRights.DEFAULT_HIDE);
			m_data_handler_file_resources.ensureAccessRightCapacity(32000);
			i_filter = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(i_url_prefix_library + "resources/", null);

			m_data_server_http_handlers.addHandler("HEAD", i_filter, m_data_handler_file_resources);
			m_data_server_http_handlers.addHandler("GET", i_filter, m_data_handler_file_resources);
			this.getTheaterHTMLView().setResourceFileHandler(m_data_handler_file_resources);
			m_server_libraries_file_resources.put(p_library, m_data_handler_file_resources);

			//used for html resources
			pHTTPRequestHandler_FileResponse i_handler_file = new pHTTPRequestHandler_FileResponse(getTheaterHTMLView().getTemplateFolder(), i_url_prefix_library + "resources/html/");
			i_handler_file.setDefaultMIMEType("image/jpeg");
			m_data_server_http_handlers.addHandler("GET", new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(i_url_prefix_library + "resources/html/", null), i_handler_file);

			//used for playing files
			i_handler_file = new pHTTPRequestHandler_FileResponse(getMediaLibrary().getFolder(), "/resources/");
			i_handler_file.setMemoryCache(this.UARG_HTTP_FILE_CACHE.getValue());

			m_data_server_http_handlers.addHandler("GET", new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename("/resources/", null), i_handler_file);

			//play handlers
			m_data_server_http_handlers2.addHandler("GET", i_play.getPath(), i_play);
			m_data_server_http_handlers2.addHandler("HEAD", i_play.getPath(), i_play);

			//dlna resources handler
			i_play = new pHTTPRequest_Handler_Play(this, "/" + pDirectoryService.m_data_session.getID() + "/" + this.getMediaLibrary().getID() + "/", this.getMediaLibrary());
			m_handler_dlna_play_get = m_data_server_http_global_handlers2.addHandler("GET", i_play.getPath(), i_play);
			m_handler_dlna_play_head = m_data_server_http_global_handlers2.addHandler("HEAD", i_play.getPath(), i_play);

			i_filter = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename("/" + pDirectoryService.m_data_session.getID() + "/" + this.getMediaLibrary().getID() + "/resources/", null);
			m_data_handler_file_resources = new pHTTPRequestHandler_FileResponse(this.getMediaLibrary().getFolder(), ((pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename)i_filter).getPrefix());
			m_data_handler_file_resources.setDefaultMIMEType("image/jpeg");
			m_data_handler_file_resources.setTraceFileNotFound(false);
			m_data_handler_file_resources.addAccessRights(new File("foo"), pHTTPRequestHandler_FileResponse.pDefaultAccessRights.DEFAULT_HIDE);
			m_data_handler_file_resources.ensureAccessRightCapacity(32000);
			m_data_server_http_global_handlers2.addHandler("HEAD", i_filter, m_data_handler_file_resources);
			m_data_server_http_global_handlers2.addHandler("GET", i_filter, m_data_handler_file_resources);

			pAbstractHTTPRequestHandler i_handler = null;

			m_data_server_http_handlers.addHandler("GET", "/", m_data_handler_root);

			i_handler = new pHTTPRequest_Handler_User();
			i_handler.addHandler(m_handler_errors);
			m_data_server_http_handlers.addHandler("GET", "/user", i_handler);

			i_handler = new pHTTPRequest_Handler_ViewDevice();
			i_handler.addHandler(m_handler_errors);
			m_data_server_http_handlers.addHandler("GET", "/device", i_handler);

			i_handler = new pHTTPRequest_Handler_UpdateUser();
			i_handler.addHandler(m_handler_errors);
			m_data_server_http_handlers.addHandler("POST", new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter("/user-update"), i_handler);

			m_server.start();
			if(pStaticTraceImpl.isInfoEnabled())
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Updated HTTP Server");
		}
		catch(Throwable ex)
		{
			if(pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Updated HTTP Server Failed", ex);
		}
	}

	public synchronized void close()
	{
		if(m_data_library == null)
			return;
		synchronized(m_libraries)
		{
			m_libraries.get(m_data_library.getFolder()).setStatus(pStateHandler.STATE.STOPPING);
			m_libraries.get(m_data_library.getFolder()).setMediaLibrary(null);
			m_libraries.updated();
		}

		try
		{
			if(m_server != null)
			{
				//remove the dynamic handlers
				m_data_server_http_handlers.removeHandler(this.getHandler_Files());
				m_data_server_http_handlers.removeAllHandlers(true);
				m_data_server_http_handlers2.removeAllHandlers(true);
				Integer i_count = m_server_libraries.get(getMediaLibrary());
				if(i_count != null)
				{
					if(i_count.intValue() - 1 <= 0)
					{
						m_server_libraries.remove(getMediaLibrary());
						m_server_libraries_ready.remove(getMediaLibrary());
						pHTTPRequest_Handler_Play i_handler = m_data_server_handlers_play.remove(getMediaLibrary());
						if(i_handler != null)
							i_handler.dispose();
					}
					else
					{
						m_server_libraries.put(getMediaLibrary(), i_count.intValue() - 1);
					}
				}
				if(m_handler_dlna_play_get != null)
				{
					m_data_server_http_global_handlers2.removeHandler(m_handler_dlna_play_get);
					m_handler_dlna_play_get = null;
				}
				if(m_handler_dlna_play_head != null)
				{
					m_data_server_http_global_handlers2.removeHandler(m_handler_dlna_play_head);
					m_handler_dlna_play_head = null;
				}
			}

			m_server_libraries_file_resources.remove(m_data_library);
			if(pStaticTraceImpl.isInfoEnabled())
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Updated HTTP Server");

			//remove user session data and cached views that belong to the closed library
			ArrayList<pHTTPRequest_Handler_View.pHTTPCachedObject_Key> i_keys = null;
			for(Object i_obj : m_data_server_handler_session.getSessions().getObjectList())
			{
				if(i_obj instanceof pHTTPUserSession)
				{
					pTheaterView.removeFilter((pHTTPUserSession)i_obj, this.m_data_library);
					pHTTPRequest_Handler_Play.pSessionList i_play_sessions = pHTTPRequest_Handler_Play.getSessionList((pHTTPUserSession)i_obj);
					if(i_play_sessions != null)
						i_play_sessions.removeByLibraryID(this.m_data_library.getID());
					pObjectCache i_user_cache = pHTTPRequest_Handler.getCache((pHTTPUserSession)i_obj);
					synchronized(i_user_cache)
					{
						if(i_keys != null)
							i_keys.clear();
						for(Object i_key : i_user_cache.keySet())
						{
							if(i_key instanceof pHTTPRequest_Handler_View.pHTTPCachedObject_Key)
							{
								pMediaLibrary i_lib = ((pHTTPRequest_Handler_View.pHTTPCachedObject_Key)i_key).getMediaLibrary();
								if((i_lib == null) || (i_lib.equals(m_data_library)))
								{
									if(i_keys == null)
										i_keys = new ArrayList<pHTTPRequest_Handler_View.pHTTPCachedObject_Key>();
									i_keys.add((pHTTPRequest_Handler_View.pHTTPCachedObject_Key)i_key);
								}
							}
						}
						if(i_keys != null)
						{
							int i_len = i_keys.size();
							for(int i = 0; i < i_len; i++)
								i_user_cache.remove(i_keys.get(i));
						}
					}
				}
			}
			m_data_viewers.remove(m_data_library);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		pMediaLibrary.closeLibrary(m_data_library, this);
		synchronized(m_libraries)
		{
			m_libraries.get(m_data_library.getFolder()).setStatus(pStateHandler.STATE.STOPPED);
			m_libraries.updated();
		}
		m_data_library = null;

		dispose();
	}

	public synchronized void stop()
	{
		if(m_server != null)
		{
			try
			{
				m_server.stop();
			}
			catch(Throwable ex)
			{
				if(pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Stop failed", ex);
			}
		}
	}

	//methods
	public void readConfigHandler()
	{
		m_flag_page_headers = getConfigHandler().getBoolean(PROP_PAGE_HEADERS_ENABLED);
		m_data_page_headers = pStringTrimTokenizer.splitToArray(getConfigHandler().getString(PROP_PAGE_HEADERS), '|');
	}

	protected static void createShutdownFile()
	{
		try
		{
			m_main_timer.scheduleAtFixedRate(new UpdateRunnable(), 0L, 2000L, TimeUnit.MILLISECONDS);
		}
		catch(Throwable ex)
		{
			if(pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to start file service", ex);
		}
	}
}
