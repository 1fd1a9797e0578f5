/*
 * Contract for an API login flow: start it for a redirect URI, then feed back the HTTP request the
 * flow returns with.
 */
package tv.selridor.fwrk.net;

import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;

public interface pAPIAuthenticator {

	boolean isAuthenticated();

	String startAuthentication(String p_redirect_uri) throws Exception;

	boolean handleAuthenticationResponse(pHTTPMessage_Request p_request) throws Exception;

	boolean enabled();

	void disable();

	}
