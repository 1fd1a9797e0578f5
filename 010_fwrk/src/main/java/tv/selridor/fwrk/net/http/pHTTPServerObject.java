/*
 * Wraps a pHTTPServer as a framework object that builds its server lazily from this object's
 * config handler, on the first start or handler registration. An access trace or user session
 * handler given before that is held in fields and handed over when createHTTPServer builds the
 * server. Once the server exists, those setters forward straight to it. Per-ID config properties
 * decide the daemon flag, the HSTS header and whether a user session handler is installed. stop,
 * removal, getDateStarted and readConfigHandler do nothing server-side until a server exists.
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

public class pHTTPServerObject extends pFrameworkObject {

	private static final pConfigBooleanProperty PROP_DAEMON = new pConfigBooleanProperty(
			"server.(${ID}).http.daemon", true, true, true, true, false);

	private static final pConfigBooleanProperty PROP_HSTS_ENABLED = new pConfigBooleanProperty(
			"server.(${ID}).http.hsts.enabled", false, true, true, true, false);

	private static final pConfigProperty PROP_HSTS_HEADER_VALUE = new pConfigProperty(
			"server.(${ID}).http.hsts.header.value",
			"max-age=31536000; includeSubDomains", true, true, true, false);

	private static final pConfigBooleanProperty PROP_USER_SESSION_ENABLED = new pConfigBooleanProperty(
			"server.(${ID}).http.session.user.enabled", false, true, true,
			true, false);

	/**
	 * Null until createHTTPServer assigns it; most methods treat null as "not built yet" and skip
	 * or build accordingly.
	 */
	private pHTTPServer m_data_server;

	private pHTTPUserSessionHandler m_data_user_session;

	/**
	 * Read only inside createHTTPServer; a trace set after the server exists goes to the server
	 * and leaves this field unchanged.
	 */
	private pTrace m_trace_access;

	public pHTTPServerObject() {
		super();
	}

	public pHTTPServer getServer() {
		return this.m_data_server;
	}

	public void setTrace_Access(pTrace p_trace) {
		if (this.m_data_server != null) {
			this.m_data_server.setTrace_Access(p_trace);
		} else {
			this.m_trace_access = p_trace;
		}
	}

	public pHTTPUserSessionHandler getUserSessionHandler() {
		return this.m_data_user_session;
	}

	/**
	 * With a live server the old handler is removed before the new one is added, so the server
	 * keeps one session handler from this object; before creation the handler is only stored, and
	 * it is installed only if the session property is enabled.
	 */
	public void setUserSessionHandler(pHTTPUserSessionHandler p_handler) {
		if (this.m_data_server != null) {
			this.m_data_server.removeInternalHandler(this.m_data_user_session);
			this.m_data_user_session = p_handler;
			this.m_data_server.addInternalHandler(this.m_data_user_session);
		} else {
			this.m_data_user_session = p_handler;
		}
	}

	/**
	 * Building first lets start be the very first call; if handlers were added earlier the server
	 * already exists and createHTTPServer returns at once.
	 */
	public void start() throws Throwable {
		this.createHTTPServer();
		this.m_data_server.start();
	}

	public void stop() throws Throwable {
		if (this.m_data_server != null) {
			this.m_data_server.stop();
		}
	}

	/**
	 * Registering builds the server without starting it, so handlers can be added before start; a
	 * null handler returns null without building anything.
	 */
	public pHTTPRequestHandler addHandler(String p_method, String p_uri,
			pHTTPRequestHandler p_handler) throws Throwable {

		if (p_handler == null) {
			return null;
		}
		this.createHTTPServer();
		return this.m_data_server.addHandler(p_method, p_uri, p_handler);
	}

	public pHTTPRequestHandler addHandler(String p_method,
			pDefaultHTTPMessage_Request.pHTTPMessage_RequestFilter p_filter,
			pHTTPRequestHandler p_handler) throws Throwable {

		if (p_handler == null) {
			return null;
		}
		this.createHTTPServer();
		return this.m_data_server.addHandler(p_method, p_filter, p_handler);
	}

	public pHTTPRequestHandler addHandler(String p_method, Pattern p_uri,
			pHTTPRequestHandler p_handler) throws Throwable {

		if (p_handler == null) {
			return null;
		}
		this.createHTTPServer();
		return this.m_data_server.addHandler(p_method, p_uri, p_handler);
	}

	public void addHandler(pHTTPRequestHandler p_handler) throws Throwable {

		if (p_handler == null) {
			return;
		}
		this.createHTTPServer();
		this.m_data_server.addHandler(p_handler);
	}

	/**
	 * With no server built nothing can be registered, so removal returns without creating one.
	 */
	public void removeHandler(pHTTPRequestHandler p_handler) throws Throwable {

		if (p_handler == null) {
			return;
		}
		if (this.m_data_server == null) {
			return;
		}
		this.createHTTPServer();
		this.m_data_server.removeHandler(p_handler);
	}

	public void removeAllHandlers(boolean p_candispose) throws Throwable {
		if (this.m_data_server == null) {
			return;
		}
		this.createHTTPServer();
		this.m_data_server.removeAllHandlers(p_candispose);
	}

	/**
	 * Only the first call whose settings apply does work; later calls return at once. The daemon,
	 * session and HSTS settings are read only here.
	 */
	private void createHTTPServer() throws Throwable {

		if (this.m_data_server != null) {
			return;
		}

		final pHTTPServer i_server = new pHTTPServer(this.getConfigHandler());
		i_server.setDaemon(this.getConfigHandler().getBoolean(
				PROP_DAEMON));

		// A handler passed earlier to setUserSessionHandler is reused; otherwise one with ID "0"
		// is made and kept in the field so getUserSessionHandler returns it.
		if (this.getConfigHandler().getBoolean(PROP_USER_SESSION_ENABLED)) {
			if (this.m_data_user_session == null) {
				this.m_data_user_session = new pHTTPUserSessionHandler("0",
						"User Session Handler");
			}
			i_server.addInternalHandler(this.m_data_user_session);
		}

		pHTTPServer.pConfig i_config = i_server.getConfig();
		i_config.setHSTSHeaderEnabled(this.getConfigHandler().getBoolean(
				PROP_HSTS_ENABLED));
		i_config.setHSTSHeaderValue(this.getConfigHandler().getString(
				PROP_HSTS_HEADER_VALUE));
		i_server.setTrace_Access(this.m_trace_access);
		// Kept only once its settings applied, so a setup that failed is made again on the next call.
		this.m_data_server = i_server;
		this.m_data_server.init();
	}

	public int getPort() {
		return pHTTPServerUtil.getPort(this.m_data_server);
	}

	public int getSSLPort() {
		return pHTTPServerUtil.getSecurePort(this.m_data_server);
	}

	/**
	 * Returns 0 when no server has been built.
	 */
	public long getDateStarted() {
		return (this.m_data_server != null) ? this.m_data_server
				.getDateStarted() : 0;
	}

	/**
	 * Forwards to the server only if it exists; the daemon, session and HSTS values set in
	 * createHTTPServer are not re-applied by this method.
	 */
	@Override
	public void readConfigHandler() {

		if (this.m_data_server != null) {
			this.m_data_server.readConfigHandler();
		}
		super.readConfigHandler();
	}
}
