package tv.selridor.fwrk.media.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import tv.selridor.fwrk.pFramework;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPServerConnection;

/**
 * The viewer started the way the README starts it (pFramework -class ... with a library folder),
 * with its settings in a scratch folder and its server on a free localhost port. There is no
 * licence file, so its pages are the purchase view.
 */
public class pMediaLibraryHTTPViewerTest {

	private static File s_folder_library;
	private static int s_port;
	private static String s_cookie;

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

		pFramework.main(new String[] { "-class", pMediaLibraryHTTPViewer.class.getName(), s_folder_library.getPath() });

		// First run: the server lets the first accounts be created without signing in.
		request("GET", "/server?action=create-user&name=tester", null, null);
		final HttpURLConnection i_login = request("POST", "/login?url=%2F", "login=tester&pwd=", null);
		final String i_set_cookie = i_login.getHeaderField("set-cookie");
		assertNotNull(i_set_cookie);
		s_cookie = i_set_cookie.substring(0, i_set_cookie.indexOf(';'));
	}

	private static HttpURLConnection request(String p_method, String p_path, String p_body, String p_cookie) throws Exception {
		final HttpURLConnection i_connection = (HttpURLConnection)new URL("http://localhost:" + s_port + p_path).openConnection();
		i_connection.setInstanceFollowRedirects(false);
		i_connection.setRequestMethod(p_method);
		if (p_cookie != null)
			i_connection.setRequestProperty("Cookie", p_cookie);
		if (p_body != null) {
			i_connection.setDoOutput(true);
			i_connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream i_out = i_connection.getOutputStream()) {
				i_out.write(p_body.getBytes(StandardCharsets.UTF_8));
			}
		}
		i_connection.getResponseCode();
		return i_connection;
	}

	private static String body(HttpURLConnection p_connection) throws Exception {
		final InputStream i_in = (p_connection.getResponseCode() < 400) ? p_connection.getInputStream() : p_connection.getErrorStream();
		if (i_in == null)
			return "";
		final ByteArrayOutputStream i_buf = new ByteArrayOutputStream();
		i_in.transferTo(i_buf);
		return i_buf.toString("UTF-8");
	}

	/**
	 * A page request from a signed-in browser follows "/" to the library home and gets the
	 * purchase view, as nothing passes the licence check here.
	 */
	@Test
	public void pageRequestGetsThePurchaseView() throws Exception {
		final HttpURLConnection i_root = request("GET", "/", null, s_cookie);
		assertEquals(307, i_root.getResponseCode());
		final String i_home = i_root.getHeaderField("Location");
		assertTrue(i_home, i_home.startsWith("/rose/"));

		final HttpURLConnection i_page = request("GET", i_home, null, s_cookie);
		assertEquals(200, i_page.getResponseCode());
		assertTrue(body(i_page).contains("<h1>Licence needed</h1>"));
	}

	/**
	 * Without a session the server asks for a sign-in and shows no page.
	 */
	@Test
	public void pageRequestWithoutSessionIsSentToTheLoginPage() throws Exception {
		final HttpURLConnection i_page = request("GET", "/server", null, null);
		assertEquals(307, i_page.getResponseCode());
		assertTrue(i_page.getHeaderField("Location").startsWith("/login?"));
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
