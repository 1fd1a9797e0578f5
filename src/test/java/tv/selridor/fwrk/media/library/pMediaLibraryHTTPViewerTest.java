package tv.selridor.fwrk.media.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import tv.selridor.fwrk.pFramework;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.net.http.client.pHTTPProxy;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPServerConnection;
import tv.selridor.ptools.util.pProperties;

/**
 * The viewer started the way the README starts it (pFramework -class ... with a library folder),
 * with its settings in a scratch folder and its server on a free localhost port. There is no
 * licence file, so its pages are the purchase view.
 */
public class pMediaLibraryHTTPViewerTest {

	private static File s_folder_library;
	private static int s_port;
	private static String s_cookie;
	private static final HttpClient s_client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	@BeforeClass
	public static void startServer() throws Exception {
		final File i_scratch = Files.createTempDirectory("pMediaLibraryHTTPViewerTest").toFile();
		final File i_conf = new File(i_scratch, "config");
		i_conf.mkdirs();
		System.setProperty("framework.(*).folder.config", i_conf.getPath());
		System.setProperty("framework.(*).folder.temp", new File(i_scratch, "temp").getPath());
		System.setProperty("framework.(*).folder.local", new File(i_scratch, "local").getPath());
		System.setProperty("java.awt.headless", "true");
		try (ServerSocket i_socket = new ServerSocket(0)) {
			s_port = i_socket.getLocalPort();
		}
		Files.write(new File(i_conf, pMediaLibraryHTTPViewer.class.getName() + ".cfg").toPath(),
			("server.(*).http.port=" + s_port + "\nserver.(*).http.address=localhost\nserver.(*).jmdns.autostart.enabled=false\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		s_folder_library = new File(i_scratch, "library");
		s_folder_library.mkdirs();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(s_folder_library, "picture.jpg"));

		// The program's own proxy setting sends its outside requests (main()'s version download) to a
		// closed localhost port, as the command line's -prop would set it.
		final pProperties i_settings = new pProperties();
		i_settings.setProperty(pHTTPProxy.PROP_PROXY_ENABLED.getName(), "true");
		i_settings.setProperty(pHTTPProxy.PROP_PROXY_HOST.getName(), "localhost");
		try (ServerSocket i_socket = new ServerSocket(0)) {
			i_settings.setProperty(pHTTPProxy.PROP_PROXY_PORT.getName(), String.valueOf(i_socket.getLocalPort()));
		}
		pConfigHandler.addStaticProperties(i_settings);

		pFramework.main(new String[] { "-class", pMediaLibraryHTTPViewer.class.getName(), s_folder_library.getPath() });

		// First run: the server lets the first accounts be created without signing in.
		request("GET", "/server?action=create-user&name=tester", null, null);
		final HttpResponse<String> i_login = request("POST", "/login?url=%2F", "login=tester&pwd=", null);
		final String i_set_cookie = i_login.headers().firstValue("set-cookie").orElse(null);
		assertNotNull(i_set_cookie);
		s_cookie = i_set_cookie.substring(0, i_set_cookie.indexOf(';'));
	}

	/**
	 * A request as a browser sends it: only the given cookie goes with it. The program sets a
	 * process-wide cookie handler (pInetPlugin) that HttpURLConnection would use, so the requests
	 * go through an HttpClient, which has no cookie handler and follows no redirects.
	 */
	private static HttpResponse<String> request(String p_method, String p_path, String p_body, String p_cookie) throws Exception {
		final HttpRequest.Builder i_request = HttpRequest.newBuilder(URI.create("http://localhost:" + s_port + p_path))
			.method(p_method, (p_body != null) ? HttpRequest.BodyPublishers.ofString(p_body) : HttpRequest.BodyPublishers.noBody());
		if (p_cookie != null)
			i_request.header("Cookie", p_cookie);
		if (p_body != null)
			i_request.header("Content-Type", "application/x-www-form-urlencoded");
		return s_client.send(i_request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	/**
	 * A page request from a signed-in browser follows "/" to the library home and gets the
	 * purchase view, as nothing passes the licence check here.
	 */
	@Test
	public void pageRequestGetsThePurchaseView() throws Exception {
		final HttpResponse<String> i_root = request("GET", "/", null, s_cookie);
		assertEquals(307, i_root.statusCode());
		final String i_home = i_root.headers().firstValue("Location").orElse("");
		assertTrue(i_home, i_home.startsWith("/rose/"));

		final HttpResponse<String> i_page = request("GET", i_home, null, s_cookie);
		assertEquals(200, i_page.statusCode());
		assertTrue(i_page.body().contains("<h1>Licence needed</h1>"));
	}

	/**
	 * Without a session the server asks for a sign-in and shows no page.
	 */
	@Test
	public void pageRequestWithoutSessionIsSentToTheLoginPage() throws Exception {
		final HttpResponse<String> i_page = request("GET", "/server", null, null);
		assertEquals(307, i_page.statusCode());
		assertTrue(i_page.headers().firstValue("Location").orElse("").startsWith("/login?"));
	}

	/**
	 * The library home handler as openImpl makes it, and a request of the signed-in user to it.
	 */
	private static pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View homeHandler(pMediaLibrary p_library) {
		return new pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View(new pMediaLibraryHTTPViewer(s_folder_library),
			"/rose/" + p_library.getID() + "/", p_library, null, null, null);
	}

	private static pDefaultHTTPMessage_Request request(String p_path) {
		final pDefaultHTTPMessage_Request i_request =
			new pDefaultHTTPMessage_Request(new pHTTPServerConnection(null, new InetSocketAddress("localhost", 1)), "GET", p_path);
		i_request.setHeaderValue("cookie", s_cookie);
		return i_request;
	}

	/**
	 * Behind the check: a path the library handler does not know gets no answer from its own
	 * work, and its error pages handler turns that into the 404 view.
	 */
	@Test
	public void unknownPathGetsThe404View() throws Throwable {
		final pMediaLibrary i_library = pMediaLibraryHTTPViewer.getMediaLibraries().get(0);
		final pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View i_home = homeHandler(i_library);
		final pDefaultHTTPMessage_Request i_request = request("/rose/" + i_library.getID() + "/no-such-page");

		final pHTTPMessage_Response i_response = new pMediaLibraryHTTPViewer$pHTTPRequest_Handler$1(i_home).handle(i_request, i_home.handleImpl(i_request));
		assertEquals(404, i_response.getCode());
		assertTrue(new String(i_response.getContent(), StandardCharsets.UTF_8).contains("<h1>404 Page not found</h1>"));
	}

	/**
	 * Behind the check: the library home handler's own work (handleImpl, below the response
	 * handler that swaps in the purchase view) renders index.xml, which lists the library's
	 * non-empty lists with links to them.
	 */
	@Test
	public void libraryIndexListsTheLibraryLists() throws Throwable {
		final pMediaLibrary i_library = pMediaLibraryHTTPViewer.getMediaLibraries().get(0);
		// The library imports the picture in the background.
		i_library.add(new File(s_folder_library, "picture.jpg"));
		for (int i = 0; i < 300 && i_library.getList("pictures.groups").size() == 0; i++)
			Thread.sleep(100);
		assertEquals(1, i_library.getList("pictures.groups").size());

		final String i_prefix = "/rose/" + i_library.getID() + "/";
		final pHTTPMessage_Response i_response = homeHandler(i_library).handleImpl(request(i_prefix));
		assertEquals(200, i_response.getCode());
		final String i_page = new String(i_response.getContent(), StandardCharsets.UTF_8);
		assertTrue(i_page, i_page.contains("<li><a href=\"" + i_prefix + "pictures.groups/\">pictures.groups</a> (1)</li>"));
		assertTrue(i_page, !i_page.contains("movies.movies"));
	}
}
