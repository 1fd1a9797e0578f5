package tv.selridor.fwrk.media.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.discogs.DiscogsApiClient;
import tv.selridor.fwrk.media.dlna.pDirectoryService;
import tv.selridor.fwrk.net.pAPIAuthenticator;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.fwrk.plugin.pLRCPlugin;
import tv.selridor.fwrk.plugin.pPlugin;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPServerConnection;
import tv.selridor.stubs.discogs.DiscogsStandIn;

/**
 * What an administrator does through the viewer's server page: users and sign-in, library
 * settings, plug-ins, status and errors, shutdown. The program is started as the README starts
 * it; the licence check stays in force, so answers are read from the handlers' own work below
 * the response handler that swaps in the purchase view (handleImpl). The tests run in name order,
 * as the last one shuts the program down.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class pViewerServerJobsTest {

	private static File s_folder_library;
	private static int s_port;
	private static String s_cookie;
	private static pMediaLibraryHTTPViewer s_viewer;
	private static DiscogsStandIn s_discogs;

	@BeforeClass
	public static void startServer() throws Exception {
		final File i_scratch = Files.createTempDirectory("pViewerServerJobsTest").toFile();
		s_folder_library = new File(i_scratch, "library");
		s_folder_library.mkdirs();
		// The Discogs plug-in's service is the stand-in, with a plain key and secret.
		s_discogs = DiscogsStandIn.start(new File("src/test/resources/tls/standin-localhost.p12"), "standin".toCharArray(), "stand-in-key", "stand-in-secret", 100);
		final pProperties i_settings = new pProperties();
		final String i_client = "api.(class:" + DiscogsApiClient.class.getName() + ").";
		i_settings.setProperty(i_client + "url.base", s_discogs.getBaseUrl());
		i_settings.setProperty(i_client + "api.key", "stand-in-key");
		i_settings.setProperty(i_client + "api.secret", "stand-in-secret");
		s_port = pViewerTestStart.start(i_scratch, s_folder_library, i_settings);
		s_cookie = pViewerTestStart.signInFirstAccount(s_port);
		assertNotNull(s_cookie);
		// A viewer on the open folder, as the handlers are given one (it opens nothing more).
		s_viewer = new pMediaLibraryHTTPViewer(s_folder_library);
	}

	@AfterClass
	public static void stopDiscogs() {
		s_discogs.stop();
	}

	private static HttpResponse<String> request(String p_method, String p_path, String p_body, String p_cookie) throws Exception {
		return pViewerTestStart.request(s_port, p_method, p_path, p_body, p_cookie);
	}

	private static String login(String p_name, String p_pwd) throws Exception {
		return pViewerTestStart.login(s_port, p_name, p_pwd);
	}

	/** A request of the signed-in administrator, as the page script sends it (cookie and CSRF token). */
	private static pDefaultHTTPMessage_Request request(String p_uri) {
		return request("GET", p_uri);
	}

	private static pDefaultHTTPMessage_Request request(String p_method, String p_uri) {
		final pDefaultHTTPMessage_Request i_request =
			new pDefaultHTTPMessage_Request(new pHTTPServerConnection(null, new InetSocketAddress("localhost", 1)), p_method, p_uri);
		i_request.setHeaderValue("cookie", s_cookie);
		i_request.setHeaderValue("x-csrf-token", s_cookie.substring(s_cookie.indexOf('=') + 1));
		return i_request;
	}

	/** The /server handler's own work on a request. */
	private static pHTTPMessage_Response server(String p_query) throws Throwable {
		return new pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Server(s_viewer)
			.handleImpl(request("/server?" + p_query));
	}

	/** The /server handler's own work on a DELETE request. */
	private static pHTTPMessage_Response serverDelete(String p_query) throws Throwable {
		return new pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Server(s_viewer)
			.handleImpl(request("DELETE", "/server?" + p_query));
	}

	/** The library page handler's own work on a request, for the library open now. */
	private static pHTTPMessage_Response library(String p_query) throws Throwable {
		final pMediaLibrary i_library = pMediaLibraryHTTPViewer.getMediaLibraries().get(0);
		final String i_prefix = "/rose/" + i_library.getID() + "/library/";
		return new pMediaLibraryHTTPViewer.pHTTPRequest_Handler_ViewLibrary(s_viewer, i_prefix, i_library)
			.handleImpl(request(i_prefix + "?" + p_query));
	}

	private static JSONObject json(pHTTPMessage_Response p_response) {
		assertEquals(200, p_response.getCode());
		final String i_text = new String(p_response.getContent(), StandardCharsets.UTF_8);
		assertTrue(i_text, i_text.startsWith("while(1);"));
		return JSONObject.fromObject(i_text.substring("while(1);".length()));
	}

	/**
	 * A user's session is listed, then ended by an administrator (DELETE only): it leaves the list
	 * and its cookie no longer opens the user's pages. Signing out ends a session the same way.
	 */
	@Test
	public void sessionListedThenDeleted() throws Throwable {
		json(server("action=create-user&name=carol"));
		final String i_cookie = login("carol", "");
		assertEquals(200, request("GET", "/device", null, i_cookie).statusCode());
		String i_id = null;
		final JSONArray i_sessions = json(server("action=get-sessions")).getJSONArray("sessions");
		for (int i = 0; i < i_sessions.size(); i++)
			if (i_sessions.getJSONObject(i).getString("name").equals("carol"))
				i_id = i_sessions.getJSONObject(i).getString("id");
		assertNotNull(i_sessions.toString(), i_id);

		assertEquals(405, server("action=delete-session&id=" + i_id).getCode());
		assertEquals(200, serverDelete("action=delete-session&id=" + i_id).getCode());
		assertFalse(json(server("action=get-sessions")).toString().contains(i_id));
		final HttpResponse<String> i_page = request("GET", "/device", null, i_cookie);
		assertEquals(307, i_page.statusCode());
		assertTrue(i_page.headers().firstValue("location").orElse("").startsWith("/login?"));

		final String i_cookie2 = login("carol", "");
		assertEquals(303, request("GET", "/logout", null, i_cookie2).statusCode());
		assertEquals(307, request("GET", "/device", null, i_cookie2).statusCode());
	}

	/**
	 * A locked user and a disabled user are refused at sign-in until unlocked or enabled again.
	 */
	@Test
	public void userLockedOrDisabledRefusedUntilReleased() throws Throwable {
		json(server("action=create-user&name=daniel"));
		assertNotNull(login("daniel", ""));
		assertEquals(200, server("action=lock-user&id=daniel&set=true").getCode());
		assertNull(login("daniel", ""));
		assertEquals(200, server("action=lock-user&id=daniel&set=false").getCode());
		assertNotNull(login("daniel", ""));

		assertEquals(200, server("action=enable-user&id=daniel&set=false").getCode());
		assertNull(login("daniel", ""));
		assertEquals(200, server("action=enable-user&id=daniel&set=true").getCode());
		assertNotNull(login("daniel", ""));
	}

	/**
	 * The page resources are kept in memory once served; clearing the cache over HTTP makes the
	 * server read them again.
	 */
	@Test
	public void cacheClearedServesResourcesAnew() throws Throwable {
		// The resources are looked up beside the viewer class, in any class-path folder; the
		// path holds the plug-in version 1.0.0.
		final File i_folder = new File(new File(pViewerServerJobsTest.class.getResource("pViewerServerJobsTest.class").toURI()).getParentFile(),
			"resources/rose/en_us");
		i_folder.mkdirs();
		final File i_css = new File(i_folder, "cache-check.css");
		i_css.deleteOnExit();
		Files.write(i_css.toPath(), "a{}".getBytes(StandardCharsets.UTF_8));
		final String i_uri = "/010000/resources/html/cache-check.css";
		assertEquals("a{}", request("GET", i_uri, null, null).body());
		Files.write(i_css.toPath(), "b{}".getBytes(StandardCharsets.UTF_8));
		assertEquals("a{}", request("GET", i_uri, null, null).body());

		request("GET", "/server?action=clear-cache", null, s_cookie);
		assertEquals("b{}", request("GET", i_uri, null, null).body());
	}

	/**
	 * The settings page's lists: the server's settings (its port, as set), the languages offered
	 * (ISO names) and the networks the server can be reached on, with the address it listens on
	 * (localhost, as set).
	 */
	@Test
	public void settingsLanguagesAndNetworksListed() throws Throwable {
		final JSONArray i_values = json(server("action=get-properties&contents=values")).getJSONArray("values");
		assertEquals(s_port, i_values.getInt(i_values.indexOf("http_port") + 1));
		assertTrue(new String(server("action=langs").getContent(), StandardCharsets.UTF_8).contains(",\"en\","));
		final JSONObject i_networks = json(server("action=get-networks"));
		assertEquals("127.0.0.1", i_networks.getString("nonssl_address"));
		assertTrue(i_networks.getBoolean("loopback"));
		assertTrue(i_networks.getJSONArray("networks").toString().contains("\"127.0.0.1\""));
	}

	/**
	 * An administrator signs the Discogs plug-in in to a Discogs account: get-properties lists its
	 * authenticator among the "auths", start-auth asks Discogs for a request token and answers the
	 * page the user consents on; the consent sends the browser back to the server page with a
	 * verifier, which the page hands to start-auth (auth-response=1) for the access token. The
	 * token is kept: the plug-in's identity check, signed with it, is answered at once.
	 */
	@Test
	public void discogsSignedInThroughStartAuth() throws Throwable {
		final JSONArray i_auths = json(server("action=get-properties&contents=values")).getJSONArray("auths");
		assertEquals(1, i_auths.size());
		final String i_id = i_auths.getString(0);
		final String i_url = json(server("action=start-auth&id=" + i_id)).getString("url");
		final String i_token = i_url.substring(i_url.indexOf("?oauth_token=") + "?oauth_token=".length());

		final HttpResponse<String> i_consent = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
			URI.create(s_discogs.getBaseUrl() + "/oauth/authorize?oauth_token=" + i_token)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(302, i_consent.statusCode());
		final String i_callback = i_consent.headers().firstValue("location").orElse("");
		assertTrue(i_callback, i_callback.contains("/server?auth-id=" + i_id + "&auth-response=1&oauth_token=" + i_token + "&oauth_verifier="));
		assertEquals(200, server("action=start-auth&id=" + i_id + i_callback.substring(i_callback.indexOf("&auth-response="))).getCode());

		final pAPIAuthenticator i_auth = DiscogsApiClient.getInstance().getAPIAuthenticator(DiscogsApiClient.getInstance().getID());
		assertTrue(i_auth.enabled());
		assertEquals(1, s_discogs.getAccessTokens().size());
		assertEquals(1, Collections.frequency(s_discogs.getRequests(), "/oauth/identity"));
	}

	/**
	 * A plug-in listed in the status is stopped, then started again, by its id.
	 */
	@Test
	public void pluginStoppedThenStarted() throws Throwable {
		String i_id = null;
		final JSONArray i_plugins = json(server("action=get-status")).getJSONObject("fwrk").getJSONObject("plugins").getJSONArray("plugins");
		for (int i = 0; i < i_plugins.size(); i++)
			if (pFramework.getDefaultInstance().getPluginManager().getPluginByID(i_plugins.getJSONObject(i).getString("id")) instanceof pLRCPlugin)
				i_id = i_plugins.getJSONObject(i).getString("id");
		assertNotNull(i_plugins.toString(), i_id);
		final pPlugin i_plugin = pFramework.getDefaultInstance().getPluginManager().getPluginByID(i_id);
		assertTrue(i_plugin.isStarted());

		assertEquals(200, server("action=stop-plugin&id=" + i_id).getCode());
		assertFalse(i_plugin.isStarted());
		assertEquals(200, server("action=start-plugin&id=" + i_id).getCode());
		assertTrue(i_plugin.isStarted());
	}

	/**
	 * A library setting saved by the settings form is there again when the library is closed and
	 * opened once more.
	 */
	@Test
	public void propertySetThenReadBackAfterReopening() throws Throwable {
		final pMediaLibrary i_library = pMediaLibraryHTTPViewer.getMediaLibraries().get(0);
		// Form posts go through the server: the handler does its work, then the purchase view
		// takes the place of its answer, which is not read here.
		request("POST", "/rose/" + i_library.getID() + "/library/?action=set-properties", "library_name=Holiday+Films", s_cookie);

		// The library's own page handler closes it (the viewer that opened it).
		request("GET", "/rose/" + i_library.getID() + "/library/?action=close", null, s_cookie);
		assertEquals(0, pMediaLibraryHTTPViewer.getMediaLibraries().size());
		json(server("action=open-library&path=" + URLEncoder.encode(s_folder_library.getPath(), "UTF-8")));
		for (int i = 0; i < 300 && pMediaLibraryHTTPViewer.getMediaLibraries().size() == 0; i++)
			Thread.sleep(100);
		assertNotSame(i_library, pMediaLibraryHTTPViewer.getMediaLibraries().get(0));

		final JSONArray i_values = json(library("action=get-properties&contents=values")).getJSONArray("values");
		final int i_name = i_values.indexOf("library_name");
		assertTrue(i_values.toString(), i_name >= 0);
		assertEquals("Holiday Films", i_values.get(i_name + 1));
	}

	/**
	 * A server setting posted by the settings form (the idle time of a connection) is in force at
	 * once: a new connection left idle is closed after the new time, not the old 30 seconds.
	 */
	@Test
	public void serverSettingPostedTakesEffectAtOnce() throws Throwable {
		request("POST", "/server?action=set-properties", "http_keepalive_timeout_ms=500", s_cookie);
		try (Socket i_socket = new Socket("localhost", s_port)) {
			i_socket.setSoTimeout(5000);
			assertEquals(-1, i_socket.getInputStream().read());
		}
		finally {
			request("POST", "/server?action=set-properties", "http_keepalive_timeout_ms=30000", s_cookie);
		}
	}

	/**
	 * The server status tells when the server started and what memory it has; the library lists
	 * its import errors, and an administrator deletes one.
	 */
	@Test
	public void statusAndErrorsListedThenDeleted() throws Throwable {
		final JSONObject i_status = json(server("action=get-status"));
		assertTrue(i_status.getLong("started") > 0);
		assertTrue(i_status.getJSONObject("memory").getLong("max") > 0);

		// An empty file is refused by the library, which keeps the error.
		final File i_empty = new File(s_folder_library, "empty.mp3");
		i_empty.createNewFile();
		pMediaLibraryHTTPViewer.getMediaLibraries().get(0).add(i_empty);
		JSONArray i_errors = null;
		for (int i = 0; i < 100 && (i_errors == null || i_errors.isEmpty()); i++) {
			Thread.sleep(100);
			i_errors = json(library("action=get-errors")).getJSONArray("errors");
		}
		assertEquals(1, i_errors.size());
		assertTrue(i_errors.toString(), i_errors.toString().contains("empty.mp3"));

		// Deleted by its id, the error leaves the list; a second delete finds nothing.
		final String i_query = "action=delete-error&id=" + URLEncoder.encode(i_errors.getJSONObject(0).getString("id"), "UTF-8");
		assertEquals(200, library(i_query).getCode());
		assertTrue(json(library("action=get-errors")).getJSONArray("errors").isEmpty());
		assertEquals(404, library(i_query).getCode());
	}

	/**
	 * A user who is no administrator, asking with an empty get-user parameter, gets get-user's
	 * answer (the user's own values), not the server action named beside it.
	 */
	@Test
	public void getUserOfAUserWhoIsNoAdminRunsNoOtherAction() throws Throwable {
		json(server("action=create-user&name=erin"));
		pMediaLibraryHTTPViewer.m_data_server_handler_session.getRegisteredUserManager().getUser("erin").putValue("role.admin", "false");
		final String i_cookie = login("erin", "");
		final pDefaultHTTPMessage_Request i_request = request("/server?get-user=&id=null&action=get-users");
		i_request.setHeaderValue("cookie", i_cookie);
		i_request.setHeaderValue("x-csrf-token", i_cookie.substring(i_cookie.indexOf('=') + 1));
		final String i_answer = json(new pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Server(s_viewer).handleImpl(i_request)).toString();
		assertTrue(i_answer, i_answer.startsWith("{\"values\":[\"name\",\"erin\""));
	}

	/**
	 * The library's owners, posted by the owners form, are listed by get-owners.
	 */
	@Test
	public void ownersPostedThenListed() throws Throwable {
		final pMediaLibrary i_library = pMediaLibraryHTTPViewer.getMediaLibraries().get(0);
		assertFalse(json(library("action=get-owners")).getString("owners").equals("tester"));
		request("POST", "/rose/" + i_library.getID() + "/library/?action=set-owners", "owners=tester", s_cookie);
		assertEquals("tester", json(library("action=get-owners")).getString("owners"));
	}

	/**
	 * An administrator creates a user, listed among the users, and sets the password; the user then
	 * signs in with it, and a wrong password is refused.
	 */
	@Test
	public void userCreatedSignsInAndWrongPasswordRefused() throws Throwable {
		json(server("action=create-user&name=alice"));
		assertTrue(json(server("action=get-users")).toString().contains("\"name\":\"alice\""));
		// The user form's post (its answer is the purchase view; the password is set below it).
		request("POST", "/user-update?user=alice", "password=s3cret", s_cookie);

		assertNotNull(login("alice", "s3cret"));
		assertNull(login("alice", "wrong"));
	}

	/**
	 * The signed-in user's device page (/device) is built to the end and answered; the licence
	 * check in force puts the purchase view in its place, inside the handler's own work, so only
	 * the answer is read. A user the server does not know gets no device page: the handler passes
	 * the request on and the server sends it home.
	 */
	@Test
	public void userDevicePageAnsweredAndUnknownUserPassedOn() throws Throwable {
		final HttpResponse<String> i_page = request("GET", "/device", null, s_cookie);
		assertEquals(200, i_page.statusCode());
		assertTrue(i_page.headers().firstValue("content-type").orElse("").startsWith("text/html"));

		final HttpResponse<String> i_unknown = request("GET", "/device?user=nobody", null, s_cookie);
		assertEquals(307, i_unknown.statusCode());
		assertEquals("/", i_unknown.headers().firstValue("location").orElse(null));
	}

	/**
	 * Refreshing the licence runs the check as written: without a licence file the server stays
	 * locked (the purchase view stays in force) and no expiry is granted.
	 */
	@Test
	public void envRefreshKeepsTheLockWithoutLicenceFile() throws Throwable {
		assertEquals(200, server("action=refresh-license").getCode());
		assertNotNull(pFramework.getDefaultInstance().getValue("folder.monitor"));
		assertNull(pFramework.getDefaultInstance().getValue("expiration"));
	}

	/**
	 * The open library is listed, its images under its resources, and among the recent ones;
	 * deleting it from the recent list (DELETE only) takes it out.
	 */
	@Test
	public void recentLibraryListedThenDeleted() throws Throwable {
		final String i_path = s_folder_library.getAbsolutePath();
		final JSONObject i_libraries = json(server("action=get-libraries"));
		assertTrue(i_libraries.getJSONArray("recents").getJSONObject(0).getString("file").equals(i_path));
		final JSONObject i_open = i_libraries.getJSONArray("libraries").getJSONObject(0);
		assertTrue(i_open.toString(), i_open.getString("backdrop_uri").startsWith("/rose/" + i_open.getString("id") + "/resources/"));
		final String i_query = pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Server.ANAME_DELETE_LIBRARY_RECENT
			+ "=&folder=" + URLEncoder.encode(i_path, "UTF-8");
		assertEquals(405, server(i_query).getCode());
		assertEquals(200, serverDelete(i_query).getCode());
		assertTrue(json(server("action=get-libraries")).getJSONArray("recents").isEmpty());
	}

	/**
	 * The library's task list is paused, shown paused, and resumed; a task that waits while it is
	 * paused is purged and never runs.
	 */
	@Test
	public void threadsPausedPurgedThenResumed() throws Throwable {
		// Each resume starts a worker while the pool has fewer than its two; the third finds it full.
		for (int i = 0; i < 3; i++) {
			assertEquals(200, library("action=pause-threads").getCode());
			assertTrue(json(library("action=get-threads")).getBoolean("paused"));
			assertEquals(200, library("action=resume-threads").getCode());
			assertFalse(json(library("action=get-threads")).getBoolean("paused"));
		}

		assertEquals(200, library("action=pause-threads").getCode());
		final File i_waiting = new File(s_folder_library, "waiting.mp3");
		i_waiting.createNewFile();
		pMediaLibraryHTTPViewer.getMediaLibraries().get(0).add(i_waiting);
		assertEquals(1, json(library("action=get-threads")).getJSONArray("threads").size());
		assertEquals(200, library("action=purge-threads").getCode());
		assertTrue(json(library("action=get-threads")).getJSONArray("threads").isEmpty());
		assertEquals(200, library("action=resume-threads").getCode());
		Thread.sleep(500);
		assertFalse(json(library("action=get-errors")).toString().contains("waiting.mp3"));

		// Two songs hold both workers (they wait for the library held here), a third waits, and a
		// resume queues the DO_NOTHING marker beside it; the list skips the marker.
		final pMediaLibrary i_library = pMediaLibraryHTTPViewer.getMediaLibraries().get(0);
		synchronized (i_library) {
			for (int i = 0; i < 3; i++) {
				final File i_song = new File(s_folder_library, "busy" + i + ".mp3");
				i_song.createNewFile();
				i_library.add(i_song);
			}
			for (int i = 0; i < 100 && !json(library("action=get-threads")).toString().matches(".*executed.*executed.*"); i++) {
				Thread.sleep(100);
			}
			assertEquals(200, library("action=pause-threads").getCode());
			assertEquals(200, library("action=resume-threads").getCode());
			assertEquals(3, json(library("action=get-threads")).getJSONArray("threads").size());
		}
	}

	/**
	 * A second library's file is served under its DLNA resources path until the library is closed.
	 */
	@Test
	public void secondLibraryClosedNoLongerServesItsFiles() throws Throwable {
		final File i_folder = new File(s_folder_library.getParentFile(), "second");
		i_folder.mkdirs();
		Files.write(new File(i_folder, "note.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		new pMediaLibraryHTTPViewer(i_folder);
		pMediaLibrary i_library = null;
		for (pMediaLibrary i_open : pMediaLibraryHTTPViewer.getMediaLibraries())
			if (i_open.getFolder().equals(i_folder))
				i_library = i_open;
		final String i_path = "/" + pDirectoryService.m_data_session.getID() + "/" + i_library.getID() + "/resources/note.txt";
		assertEquals("hello", request("GET", i_path, null, s_cookie).body());

		request("GET", "/rose/" + i_library.getID() + "/library/?action=close", null, s_cookie);
		assertNotEquals("hello", request("GET", i_path, null, s_cookie).body());
	}

	/**
	 * Shutdown from the server page stops the HTTP server (named to run last).
	 */
	@Test
	public void viewerShutdownEndsTheServer() throws Throwable {
		assertEquals(200, server("action=shutdown").getCode());
		boolean i_closed = false;
		for (int i = 0; i < 50 && !i_closed; i++) {
			try (Socket i_socket = new Socket("localhost", s_port)) {
				Thread.sleep(100);
			} catch (ConnectException ex) {
				i_closed = true;
			} catch (SocketException ex) {
				// Reset while the listening socket closes: asked again.
			}
		}
		assertTrue(i_closed);
	}
}
