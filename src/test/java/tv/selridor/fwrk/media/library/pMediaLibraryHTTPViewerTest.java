package tv.selridor.fwrk.media.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import tv.selridor.fwrk.pFramework;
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

	@BeforeClass
	public static void startServer() throws Exception {
		final File i_scratch = Files.createTempDirectory("pMediaLibraryHTTPViewerTest").toFile();
		s_folder_library = new File(i_scratch, "library");
		s_folder_library.mkdirs();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(s_folder_library, "picture.jpg"));
		s_port = pViewerTestStart.start(i_scratch, s_folder_library, new pProperties());
		s_cookie = pViewerTestStart.signInFirstAccount(s_port);
		assertNotNull(s_cookie);
	}

	private static HttpResponse<String> request(String p_method, String p_path, String p_body, String p_cookie) throws Exception {
		return pViewerTestStart.request(s_port, p_method, p_path, p_body, p_cookie);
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
	 * While the first accounts may still be made without signing in (server?action=create-user),
	 * another page asked with that action still asks for a sign-in.
	 */
	@Test
	public void firstRunCreateUserActionOpensNoOtherPage() throws Exception {
		final String i_home = "/rose/" + pMediaLibraryHTTPViewer.getMediaLibraries().get(0).getID() + "/";
		final HttpResponse<String> i_page = request("GET", i_home + "?action=create-user", null, null);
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
