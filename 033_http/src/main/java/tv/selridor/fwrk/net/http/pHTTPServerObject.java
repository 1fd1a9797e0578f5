/*
 * Wraps a pHTTPServer that is built lazily, on the first call to start or to any handler
 * registration, from settings read through the config handler: the daemon flag, an optional
 * user-session handler and the HSTS header. A trace or session handler set before the server
 * exists is held in a field and applied when it is built. Once the server exists, these setters
 * act on it directly. Removal and reload calls never build a server; they return or skip when none
 * exists yet.
 */
package tv.selridor.fwrk.net.http;

import java.util.regex.Pattern;

import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPServer;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.trace.pTrace;

public class pHTTPServerObject
	extends
		pFrameworkObject
{
	private pHTTPServer m_data_server;
		public pHTTPServer getServer()							{ return m_data_server; }
		/**
		 * Before the server exists the trace is only stored and is handed over in
		 * createHTTPServer; afterwards it goes straight to the server and m_trace_access is left
		 * as it was.
		 */
		public void setTrace_Access(pTrace p_trace)
		{
			if ( m_data_server != null )
			{
				m_data_server.setTrace_Access(p_trace);
			}
			else
			{
				m_trace_access = p_trace;
			}
		}
		private pTrace m_trace_access;
	private pHTTPUserSessionHandler m_data_user_session_handler;
		public pHTTPUserSessionHandler getUserSessionHandler()							{ return m_data_user_session_handler; }
		/**
		 * With a live server the old handler is unregistered and the new one registered, whatever
		 * the session property says; without one, createHTTPServer later registers it only if user
		 * sessions are enabled in config.
		 */
		public void setUserSessionHandler(pHTTPUserSessionHandler p_handler)
		{
			if ( m_data_server != null )
			{
				m_data_server.removeInternalHandler(m_data_user_session_handler);
				m_data_user_session_handler = p_handler;
				m_data_server.addInternalHandler(m_data_user_session_handler);
			}
			else
			{
				m_data_user_session_handler = p_handler;
			}
		}

	/**
	 * This property and the three below are read only inside createHTTPServer, so they shape a
	 * server at the moment it is built.
	 */
	private static final pConfigBooleanProperty PROP_DAEMON = new pConfigBooleanProperty(
		"server.(${ID}).http.daemon",
		true,
		true,
		true,
		true,
		false
	);
	
	private static final pConfigBooleanProperty PROP_HSTS_ENABLED = new pConfigBooleanProperty(
		"server.(${ID}).http.hsts.enabled",
		false,
		true,
		true,
		true,
		false
	);
	
	private static final pConfigProperty PROP_HSTS_HEADER_VALUE = new pConfigProperty(
		"server.(${ID}).http.hsts.header.value",
		"max-age=31536000; includeSubDomains",
		true,
		true,
		true,
		false
	);
	
	private static final pConfigBooleanProperty PROP_USER_SESSION_ENABLED = new pConfigBooleanProperty(
		"server.(${ID}).http.session.user.enabled",
		false,
		true,
		true,
		true,
		false
	);
	
	public pHTTPServerObject()	{ ; }
	
	/**
	 * A failure while building the server is thrown before start is reached, and the next call
	 * tries the build again.
	 */
	public void start()
		throws Throwable
	{
		createHTTPServer();
		m_data_server.start();
	}
	
	public void stop()
		throws Throwable
	{
		if ( m_data_server != null )
		{
			m_data_server.stop();
		}
	}
	
	/**
	 * A null handler returns null without building a server; any other handler builds and
	 * initialises the server but does not start it.
	 */
	public pHTTPRequestHandler
		addHandler
		(
			String p_method
			, String p_uri
			, pHTTPRequestHandler p_handler
		)
		throws Throwable
	{
		if ( p_handler == null )
		{
			return null;
		}
		createHTTPServer();
		return m_data_server.addHandler(p_method, p_uri, p_handler);
	}
	
	public pHTTPRequestHandler
		addHandler
		(
			String p_method,
			pDefaultHTTPMessage_Request.pHTTPMessage_RequestFilter p_filter,
			pHTTPRequestHandler p_handler
		)
	throws Throwable
	{
		if ( p_handler == null )
		{
			return null;
		}
		createHTTPServer();
		return m_data_server.addHandler(p_method, p_filter, p_handler);
	}
	
	public pHTTPRequestHandler addHandler(String p_method, Pattern p_uri, pHTTPRequestHandler p_handler)
		throws Throwable
	{
		if ( p_handler == null )
		{
			return null;
		}
		createHTTPServer();
		return m_data_server.addHandler(p_method, p_uri, p_handler);
	}

	public void addHandler(pHTTPRequestHandler p_handler)
		throws Throwable
	{
		if ( p_handler == null )
		{
			return;
		}
		createHTTPServer();
		m_data_server.addHandler(p_handler);
	}
	
	/**
	 * The early return means removal never builds a server, so the createHTTPServer call below
	 * always returns at once.
	 */
	public void removeHandler(pHTTPRequestHandler p_handler)
		throws Throwable
	{
		if ( p_handler == null )
		{
			return;
		}
		if ( m_data_server == null )
		{
			return;
		}
		createHTTPServer();
		m_data_server.removeHandler(p_handler);
	}

	public void removeAllHandlers(boolean p_candispose)
		throws Throwable
	{
		if ( m_data_server == null )
		{
			return;
		}
		createHTTPServer();
		m_data_server.removeAllHandlers(p_candispose);
	}

	/**
	 * Repeated calls return early, so every path may call this before touching m_data_server. Init
	 * runs after the assignment, so if init throws, the server stays stored and later calls skip
	 * the whole setup.
	 */
	private void createHTTPServer()
		throws Throwable
	{
		if ( m_data_server != null )
		{
			return;
		}
		final pHTTPServer i_server = new pHTTPServer(getConfigHandler());
		i_server.setDaemon( getConfigHandler().getBoolean(PROP_DAEMON) );
		if ( getConfigHandler().getBoolean(PROP_USER_SESSION_ENABLED) )
		{
			if ( m_data_user_session_handler == null )
			{
				// The default handler is kept in the field so that a later setUserSessionHandler
				// can unregister it.
				m_data_user_session_handler = new pHTTPUserSessionHandler("0", "User Session Handler");
			}
			i_server.addInternalHandler(m_data_user_session_handler);
		}
		pHTTPServer.pConfig i_config = i_server.getConfig();
		i_config.setHSTSHeaderEnabled( getConfigHandler().getBoolean(PROP_HSTS_ENABLED) );
		i_config.setHSTSHeaderValue( getConfigHandler().getString(PROP_HSTS_HEADER_VALUE) );
		i_server.setTrace_Access(m_trace_access);
		// Kept only once its settings applied, so a setup that failed is made again on the next call.
		m_data_server = i_server;
		m_data_server.init();
	}
	
	public int getPort()
	{
		return pHTTPServerUtil.getPort(m_data_server);
	}

	public int getSSLPort()
	{
		return pHTTPServerUtil.getSecurePort(m_data_server);
	}

	/**
	 * Gives 0 when no server has been built yet.
	 */
	public long getDateStarted()
	{
		return
		m_data_server != null
			? m_data_server.getDateStarted()
			: 0
		;
	}

	/**
	 * Forwards the reload to a built server before the superclass reads its own configuration.
	 */
	@Override
	public void readConfigHandler()
	{
		if ( m_data_server != null )
		{
			m_data_server.readConfigHandler();
		}
		super.readConfigHandler();
	}
}
