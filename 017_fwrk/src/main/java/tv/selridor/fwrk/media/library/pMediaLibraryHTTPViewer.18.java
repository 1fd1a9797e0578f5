/*
 * Serves a media library's server control endpoints over HTTP through small action objects, each
 * turning a request and the viewer into a response: status and network reports, user API
 * authentication, transcoding removal, memory reclaim, log download and settings updates. The
 * actions share static state rather than instance fields: the server object for addresses, start
 * date and config reload, the session handler for user names in trace lines, the authenticator map
 * keyed by id, and the JmDNS and DLNA services. Requests with a bad method, a missing id or an
 * unknown target get a shared JSON 404, a 405 or a plain-text error rather than an exception.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.net.pAPIAuthenticator;
import tv.selridor.fwrk.net.pUserAPIAuthenticator;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pHasConfigHandler;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.net.http.client.pHTTPProxy;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPServerConstants;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.util.pInetAddressUtil;
import tv.selridor.ptools.net.util.pInetSocketAddressUtil;
import tv.selridor.ptools.string.pJSONArrayBuilder;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pPropertiesUtil;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * Holds the server-wide static state and config properties that the nested request actions read
 * and change.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject
	{
		// Server: config properties

		public static final pConfigBooleanProperty		PROP_JMDNS_ENABLED = pConfigBooleanProperty.inSystem ( new pConfigBooleanProperty ( "server.(${ID}).jmdns.enabled", true, true, true, true, false, true ) );
		/**
		 * Same role as the JmDNS flag but for the DLNA service; its second constructor argument is
		 * false where the JmDNS one passes true.
		 */
		public static final pConfigBooleanProperty		PROP_DLNA_ENABLED = pConfigBooleanProperty.inSystem ( new pConfigBooleanProperty ( "server.(${ID}).dlna.enabled", false, true, true, true, false, true ) );

		/**
		 * Read by the status, networks and settings actions for addresses, start date and config
		 * reload; it must be assigned before any of them runs, as they dereference it without a
		 * null check.
		 */
		private static pHTTPServerObject				m_server;

		/**
		 * Maps a request to its user session, whose user name appears in the trace lines written
		 * by ReclaimMemory and SetProperties.
		 */
		static pHTTPRequest_Handler_UserSession			m_data_server_handler_session;

		/**
		 * Single shared instance, started or stopped only when a settings update flips the JmDNS
		 * flag.
		 */
		private static final pJmDNS						m_data_jmdns = new pJmDNS ();
		/**
		 * Single shared instance, started or stopped only when a settings update flips the DLNA
		 * flag.
		 */
		private static final pDLNA						m_data_dlna = new pDLNA ();

		/**
		 * Groups the action implementations together with the authenticator and action maps they
		 * use.
		 */
		static class pHTTPRequest_Handler_Server extends pHTTPRequest_Handler
			{
				/**
				 * Contract for one endpoint: build a response from the request, using the viewer
				 * for its config handler where needed; any exception is passed to the caller.
				 */
				private abstract static class pHTTPRequest_Handler_Action
					{
						public abstract pHTTPMessage_Response handle ( pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer ) throws Throwable;
					}
				private static class pHTTPRequest_Handler_Action_GetStatus extends pHTTPRequest_Handler_Action
					{
						/**
						 * Built once from the process environment when the class loads and reused
						 * for every loopback status request.
						 */
						private static pJSONArrayBuilder				m_data_env = new pJSONArrayBuilder ( System.getenv () );
						/**
						 * One builder per thread, reused across requests on that thread, so handle
						 * must clear it before writing; each is created with a 5 * 1024 = 5120
						 * size argument and the "while(1);" string.
						 */
						private static final ThreadLocal<pJSONObjectBuilder>	m_data_jsonbuilder = new ThreadLocal<pJSONObjectBuilder> ()
							{
								@Override
								protected pJSONObjectBuilder initialValue ()
									{
										return ( new pJSONObjectBuilder ( 5 * 1024, "while(1);" ) );
									}
							};

						@Override
						public pHTTPMessage_Response handle ( pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer ) throws Throwable
							{
								// Only callers connecting over loopback see system properties,
								// environment variables and local folder paths; remote callers get
								// memory, addresses, product data and expiry only.
								boolean i_localhost = pInetSocketAddressUtil.isLoopbackAddress ( p_request.getHTTPServerConnection ().getRemoteInetSocketAddress () );
								pJSONObjectBuilder i_result = m_data_jsonbuilder.get ();
								// Required because the thread-local builder still holds the
								// previous request's output from this thread.
								i_result.clear ();
								i_result.setBuildFilepaths ( false );
								i_result.addMember ( "started", m_server.getDateStarted () );
								// Nests free, max and total heap bytes under a "memory" object,
								// read at the moment of the request.
								i_result.addObject ( "memory" );
								i_result.addMember ( "free", Runtime.getRuntime ().freeMemory () );
								i_result.addMember ( "max", Runtime.getRuntime ().maxMemory () );
								i_result.addMember ( "total", Runtime.getRuntime ().totalMemory () );
								i_result.closeObject ();
										
								if ( i_localhost ) 
									{
										i_result.addArray ( "properties" );
										Properties i_props = System.getProperties ();
										// Writes keys and values as alternating entries in one
										// flat array, e.g. ["k1","v1","k2","v2"], not as an
										// object.
										for ( Object i_key: pPropertiesUtil.getPropertyNames ( i_props ) )
											{
												i_result.addArrayValue ( i_key.toString () );
												i_result.addArrayValue ( i_props.get ( i_key ).toString () );
											}
										i_result.closeArray ();
									}

								if ( i_localhost ) i_result.addMember ( "env", m_data_env );	

								i_result.addMember ( "fwrk", pFramework.getDefaultInstance () );
								if ( i_localhost )
									{
										i_result.addMember ( "fwrk_folder_temp", pConfigUtil.getTempFolder () );
										i_result.addMember ( "fwrk_folder_conf", pConfigUtil.getConfFolder () );
										i_result.addMember ( "fwrk_folder_local", pConfigUtil.getLocalFolder () );
									}
								i_result.addMember ( "nonssl_address", pHTTPServerUtil.getNormalAddress ( m_server.getServer () ) );
								i_result.addMember ( "ssl_address", pHTTPServerUtil.getSecureAddress ( m_server.getServer () ) );
								i_result.addMember ( "website", "www.vendor.example" );
								i_result.addMember ( "company", "Example Vendor Co" );
								i_result.addMember ( "name", "Example Streaming App" );
								i_result.addMember ( "version", pMediaPlugin.getDefaultInstance ().getVersion () );
								// The expiry fields appear only when the framework has an
								// "expiration" value; it is converted to epoch milliseconds.
								Object i_expires = pFramework.getDefaultInstance ().getValue ( "expiration" );
								if ( i_expires != null )
									{
										long i_expiration = pLongUtil.convert ( i_expires );
										i_result.addDateMember ( "expires", i_expiration );
										// Whole days left, truncated toward zero: an expiry
										// 302,400,000 ms (3.5 days) ahead gives 3, and one half a
										// day past gives 0, not -1.
										i_result.addMember ( "expire_days", (int)( ( i_expiration - System.currentTimeMillis () ) / 86400000 ) );
									}

								// Encodes the reused builder's text as UTF-8 bytes, so the
								// response does not depend on the builder after this call.
								return ( pHTTPRequest_Handler_Server.returnJSON ( p_request, i_result.getBytes ( pUseEncoding.CHARSET_UTF_8 ), null, null ) );
							}
					}
				/**
				 * Reports the server addresses, whether the caller is local, and every network
				 * interface with its addresses.
				 */
				private static class pHTTPRequest_Handler_Action_GetNetworks extends pHTTPRequest_Handler_Action
					{
						@Override
						public pHTTPMessage_Response handle ( pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer ) throws Throwable
							{
								// Uses a fresh builder each call, unlike the status action, so
								// nothing needs clearing.
								pJSONObjectBuilder i_result = new pJSONObjectBuilder ();
								i_result.addMember ( "nonssl_address", pInetAddressUtil.toString ( pHTTPServerUtil.getNormalAddress ( m_server.getServer () ) ) );
								i_result.addMember ( "ssl_address", pInetAddressUtil.toString ( pHTTPServerUtil.getSecureAddress ( m_server.getServer () ) ) );
								i_result.addMember ( "loopback", pInetSocketAddressUtil.isLoopbackAddress ( p_request.getHTTPServerConnection ().getRemoteInetSocketAddress () ) );
								
								i_result.addArray ( "networks" );
								// Each interface becomes one object with its display name, name
								// and an "addresses" array of address strings; an interface
								// without addresses yields an empty array.
								for ( Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces (); nets.hasMoreElements (); )
									{
										NetworkInterface netint = nets.nextElement ();
										i_result.addArrayObject ();
										i_result.addMember ( "display", netint.getDisplayName () );
										i_result.addMember ( "name", netint.getName () );
										
										i_result.addArray ( "addresses" );
										for ( Enumeration<InetAddress> inetAddresses = netint.getInetAddresses (); inetAddresses.hasMoreElements (); )
											i_result.addArrayValue ( pInetAddressUtil.toString ( inetAddresses.nextElement () ) );
										i_result.closeArray ();
										
										i_result.closeObject ();
									}
								i_result.closeArray ();

								return ( pHTTPRequest_Handler_Server.returnJSON ( p_request, i_result.toString () ) );
							}
					}
				/**
				 * Subclasses supply the object to serialize; a null object gives the shared JSON
				 * 404.
				 */
				private static abstract class pHTTPRequest_Handler_Action_GetObject extends pHTTPRequest_Handler_Action
					{
						abstract protected pString.pHasJSONString getObject ();

						@Override
						public pHTTPMessage_Response handle ( pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer ) throws Throwable
							{
								pString.pHasJSONString i_object = getObject ();
								if ( i_object != null )
									return ( pHTTPRequest_Handler_Server.returnJSON ( p_request, i_object.toJSONString () ) );
								else return ( pHTTPRequest_Handler.RESPONSE_JSON_404 );
							}
					}
				/**
				 * Works in two calls: the first returns the provider's authentication URL, and a
				 * later request carrying auth-response=1 hands that request to the authenticator
				 * to finish.
				 */
				private static class pHTTPRequest_Handler_Action_StartAuth extends pHTTPRequest_Handler_Action
					{
						@Override
						public pHTTPMessage_Response handle ( pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer ) throws Throwable
							{
								// A missing or invalid id returns status 200 with a plain-text
								// error, not JSON.
								String i_id = p_request.getQueryParameter ( "id" );
								if ( pString.isValid ( i_id ) == false ) return ( new pHTTPMessage_Response ( 200, "Error: Missing or invalid id parameter" ) );
								if ( m_authenticators != null )
									{
										// Get user API authenticator.

										pUserAPIAuthenticator i_auth = m_authenticators.get ( i_id );
										if ( i_auth != null )
											{
												// The per-user authenticator is fetched by the
												// entry's own id, not by the query id.
												pAPIAuthenticator i_user_auth = i_auth.getAPIAuthenticator ( i_auth.getID () );
												if ( pHTTPMessage_RequestUtil.getBoolean ( p_request, "auth-response", false ) )
													{
														i_user_auth.handleAuthenticationResponse ( p_request );
														return ( pHTTPRequest_Handler_Server.returnJSON ( p_request, null ) );
													}
												// The callback URL points at localhost port 14080
												// and carries the id and auth-response=1.
												String i_url = i_user_auth.startAuthentication ( new StringBuilder ( "http://localhost:14080/server?auth-id=" ).append ( i_id ).append ( "&auth-response=1" ).toString () );
												// Replies with a single-member object whose "url"
												// member holds the URL the client should open.
												return ( pHTTPRequest_Handler_Server.returnJSON ( p_request, new pJSONObjectBuilder.pSingleMemberJSONObjectBuilder ( "while(1);", "url", i_url ).toJSONString () ) );
											}
									}

								return ( pHTTPRequest_Handler.RESPONSE_JSON_404 );
							}
					}
				/**
				 * Looks up the authenticator exactly as StartAuth does and disables it; an unknown
				 * id gives the JSON 404.
				 */
				private static class pHTTPRequest_Handler_Action_DisableAuth extends pHTTPRequest_Handler_Action
					{
						@Override
						public pHTTPMessage_Response handle ( pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer ) throws Throwable
							{
								String i_id = p_request.getQueryParameter ( "id" );
								if ( pString.isValid ( i_id ) == false ) return ( new pHTTPMessage_Response ( 200, "Error: Missing or invalid id parameter" ) );
								if ( m_authenticators != null )
									{
										// Get user API authenticator.

										pUserAPIAuthenticator i_auth = m_authenticators.get ( i_id );
										if ( i_auth != null )
											{
												pAPIAuthenticator i_user_auth = i_auth.getAPIAuthenticator ( i_auth.getID () );
												i_user_auth.disable ();
												return ( pHTTPRequest_Handler.RESPONSE_JSON_200 );
											}
									}

								return ( pHTTPRequest_Handler.RESPONSE_JSON_404 );
							}
					}
				/**
				 * Accepts only DELETE; an id of "*" removes every transcoding and any other id
				 * removes one, and a false result from the manager gives a 404.
				 */
				private static class pHTTPRequest_Handler_Action_RemoveTranscoding extends pHTTPRequest_Handler_Action
					{
						/**
						 * Overridable hook that returns the default manager.
						 */
						protected pTranscoderManager getTranscoderManager () { return ( pTranscoderManager.getDefaultInstance () ); }

						@Override
						public pHTTPMessage_Response handle ( pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer ) throws Throwable
							{
								if ( p_request.getMethod ().equals ( "DELETE" ) == false ) return ( pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED );
								String i_id = p_request.getQueryParameter ( "id" );
								if ( pString.isValid ( i_id ) == false ) return ( new pHTTPMessage_Response ( 200, "Error: Missing or invalid id parameter" ) );

								pTranscoderManager i_mgr = getTranscoderManager ();
									
								// Only "*" has a case; any other id falls through to the single
								// removal below.
								switch ( i_id )
									{
										case "*":
											if ( i_mgr.removeAll () ) return ( pHTTPRequest_Handler_Server.returnJSON ( p_request, null ) );
											return ( pHTTPRequest_Handler.RESPONSE_JSON_404 );
									}
								if ( i_mgr.removeByID ( i_id ) ) return ( pHTTPRequest_Handler_Server.returnJSON ( p_request, null ) );
								return ( pHTTPRequest_Handler.RESPONSE_JSON_404 );
							}
					}
				/**
				 * Requests a garbage collection and returns 200 at once; Runtime.gc is a request,
				 * so no memory is guaranteed to be freed.
				 */
				private static class pHTTPRequest_Handler_Action_ReclaimMemory extends pHTTPRequest_Handler_Action
					{
						@Override
						public pHTTPMessage_Response handle ( pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer ) throws Throwable
							{
								// The session is used only to put the user name in the trace
								// lines.
								pHTTPUserSession i_session = m_data_server_handler_session.getUserSession ( p_request );
								if ( pStaticTraceImpl.isInfoEnabled () ) pStaticTraceImpl.info ( "MediaLibraryHTTPViewer", "Server (", i_session.getUsername (), "): Reclaiming memory..." );
								Runtime.getRuntime ().gc ();
								if ( pStaticTraceImpl.isInfoEnabled () ) pStaticTraceImpl.info ( "MediaLibraryHTTPViewer", "Server (", i_session.getUsername (), "): Reclaiming memory... Done." );
								return ( pHTTPRequest_Handler.RESPONSE_JSON_200 );
							}
					}
				private static class pHTTPRequest_Handler_Action_GetLogFile extends pHTTPRequest_Handler_Action
					{
						@Override
						public pHTTPMessage_Response handle ( pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer ) throws Throwable
							{
								// The log path is fixed under the conf folder; a missing file or a
								// directory at that path gives the JSON 404.
								File i_file_log = new File ( pConfigUtil.getConfFolder (), "logs/pMediaLibraryHTTPViewer.log" );
								if ( i_file_log.exists () == false || i_file_log.isDirectory () ) return ( pHTTPRequest_Handler.RESPONSE_JSON_404 );

								// Streams the file as text/plain and sets Cache-Control: no-cache
								// on status 200 responses, so clients fetch the current log each
								// time.
								pHTTPRequestHandler_FileResponse i_response = new pHTTPRequestHandler_FileResponse ( "text/plain", i_file_log, "/" );
								i_response.setHeaderValue ( 200, pHTTPMessage.LHEADER_NAME_CACHE_CONTROL, "no-cache" );
								return ( i_response.handle ( p_request ) );
							}
					}
				/**
				 * Applies a URL-encoded form to several config handlers in a fixed order, then
				 * reconciles tracing and discovery services.
				 */
				private static class pHTTPRequest_Handler_Action_SetProperties extends pHTTPRequest_Handler_Action
					{
						@Override
						public pHTTPMessage_Response handle ( pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer ) throws Throwable
							{
								if ( p_request.getMethod ().equals ( "POST" ) == false ) return ( pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED );
								// A POST without a Content-Type or with a non-form type gets the
								// JSON 404, not a 415.
								if ( pHTTPMessageHeaderUtil.getHeader_ContentType ( p_request ) == null ) 
									return ( pHTTPRequest_Handler.RESPONSE_JSON_404 );
								if ( pString.equals ( pHTTPMessageHeaderUtil.getHeader_ContentType ( p_request ).getMIMEType (), "application/x-www-form-urlencoded" ) == false )
									return ( pHTTPRequest_Handler.RESPONSE_JSON_404 );
								
								pHTTPUserSession i_session = m_data_server_handler_session.getUserSession ( p_request );
								if ( pStaticTraceImpl.isInfoEnabled () ) pStaticTraceImpl.info ( "MediaLibraryHTTPViewer", "Server (", i_session.getUsername (), "): Updating properties..." );
								
								// Snapshot taken before any update, so the flags read after the
								// updates show whether the form toggled JmDNS or DLNA.
								boolean i_jmdns = p_viewer.getConfigHandler ().getBoolean ( PROP_JMDNS_ENABLED );
								boolean i_dlna = p_viewer.getConfigHandler ().getBoolean ( PROP_DLNA_ENABLED );

								// Proxy settings come from unprefixed form keys, and apply() must
								// run after the update to take effect.
								pMediaLibraryHTTPViewer.updateValues ( p_request, null, "", pHTTPProxy.class, pHTTPProxy.getDefaultInstance ().getConfigHandler () );
								pHTTPProxy.getDefaultInstance ().apply ();

								// Keys with the "server_(*)_" form apply to both the viewer and
								// the HTTP server constants; readConfigHandler must come after
								// both updates, or the server keeps the old values.
								pMediaLibraryHTTPViewer.updateValues ( p_request, null, "server_(*)_", pMediaLibraryHTTPViewer.class, p_viewer.getConfigHandler () );
								pMediaLibraryHTTPViewer.updateValues ( p_request, null, "server_(*)_", pHTTPServerConstants.class, p_viewer.getConfigHandler () );
								m_server.readConfigHandler ();
								// Preferred languages are reset only when the form contains
								// langs_preferred, even with an empty value.
								if ( p_request.getBody_QueryParameter ( "langs_preferred" ) != null ) pMediaLibraryHTTPViewer.resetPreferredLangs ();
								// Transcoder keys use the "transcoder_" prefix and are written
								// through a new handler built for the transcoder manager class.
								pMediaLibraryHTTPViewer.updateValues ( p_request, "transcoder_", null, pTranscoderManager.class, new pConfigHandler ( pTranscoderManager.class ) );

									{
										// Extra objects from the named provider are updated too;
										// objects without a config handler are skipped, and each
										// uses its simple class name plus "_" as its key prefix,
										// e.g. class FooCache reads FooCache_ keys.
										for ( Object i_obj: pObjectProviders.getDefaultInstance ( "pMediaLibraryHTTPViewer.object.provider.server.setproperties" ).toObjects ( this ) )
											{
												if ( i_obj instanceof pHasConfigHandler == false ) continue;
												pMediaLibraryHTTPViewer.updateValues ( p_request, new StringBuilder ( i_obj.getClass ().getSimpleName () ).append ( "_" ).toString (), null, i_obj.getClass (), ( (pHasConfigHandler)i_obj ).getConfigHandler () );
											}
									}
								
								// Each trace level keeps its current state when the form lacks its
								// key, so a partial form changes only the levels it sends.
								pStaticTraceImpl.getTracer ().setLevel ( "DEBUG", pHTTPMessage_RequestUtil.getBodyBoolean ( p_request, "trace_debug", pStaticTraceImpl.isDebugEnabled ()  ) );
								pStaticTraceImpl.getTracer ().setLevel ( "ERROR", pHTTPMessage_RequestUtil.getBodyBoolean ( p_request, "trace_error", pStaticTraceImpl.isErrorEnabled ()  ) );
								pStaticTraceImpl.getTracer ().setLevel ( "INFO", pHTTPMessage_RequestUtil.getBodyBoolean ( p_request, "trace_info", pStaticTraceImpl.isInfoEnabled ()  ) );
								pStaticTraceImpl.getTracer ().setLevel ( "WARN", pHTTPMessage_RequestUtil.getBodyBoolean ( p_request, "trace_warn", pStaticTraceImpl.isWarningEnabled ()  ) );

								// Apply servers' changes.
								
								boolean i_jmdns_new = p_viewer.getConfigHandler ().getBoolean ( PROP_JMDNS_ENABLED );
								boolean i_dlna_new = p_viewer.getConfigHandler ().getBoolean ( PROP_DLNA_ENABLED );
								// Starts a service only on a false-to-true change and stops it on
								// true-to-false; an unchanged flag leaves the running service
								// alone.
								if ( i_jmdns == false && i_jmdns_new ) m_data_jmdns.start ();
								else if ( i_jmdns != i_jmdns_new ) m_data_jmdns.stop ();
								if ( i_dlna == false && i_dlna_new ) m_data_dlna.start ();
								else if ( i_dlna != i_dlna_new ) m_data_dlna.stop ();
								
								if ( pStaticTraceImpl.isInfoEnabled () ) pStaticTraceImpl.info ( "MediaLibraryHTTPViewer", "Server (", i_session.getUsername (), "): Updating properties... Done." );

								return ( pHTTPRequest_Handler_Server.returnJSON ( p_request, null ) );
							}
					}

				/**
				 * Keyed by the id query parameter of the auth actions; an unknown id gives the
				 * JSON 404.
				 */
				private static final HashMap<String, pUserAPIAuthenticator> 	m_authenticators = new HashMap<String, pUserAPIAuthenticator> ();
				
				/**
				 * Holds action instances keyed by string.
				 */
				private static HashMap<String, pHTTPRequest_Handler_Action>		m_actions = new HashMap<String, pHTTPRequest_Handler_Action> ();
			}
	}
