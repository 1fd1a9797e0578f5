package tv.selridor.fwrk.media.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.BeforeClass;
import org.junit.Test;

import tv.selridor.fwrk.media.library.data.pPlaylists_Default;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.discogs.DiscogsApiClient;
import tv.selridor.fwrk.tmdb.TMDBApiClient;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.net.http.client.pHTTPProxy;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPServerConnection;

/**
 * What a user does with a library through the viewer: browse, play, metadata, organise,
 * playlists. The program is started as the README starts it, on a library folder of real files
 * the test makes with ffmpeg. The licence check stays in force: each job is asked of the
 * handlers' own work below the response handler that swaps in the purchase view (handleImpl).
 */
public class pViewerLibraryJobsTest {

	private static File s_folder_library;
	private static int s_port;
	private static String s_cookie;
	private static pMediaLibrary s_library;

	@BeforeClass
	public static void startServer() throws Exception {
		final File i_scratch = Files.createTempDirectory("pViewerLibraryJobsTest").toFile();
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
		ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-metadata", "title=Tone", "-metadata", "artist=Tester",
			"-metadata", "album=Tests", new File(s_folder_library, "tone.mp3").getPath());
		ffmpeg("-f", "lavfi", "-i", "testsrc=duration=1:size=64x48:rate=10", "-pix_fmt", "yuv420p",
			new File(s_folder_library, "clip.mp4").getPath());

		// the outside hosts the program reaches for by itself (its version file, lookups) go to a closed localhost port
		final pProperties i_settings = new pProperties();
		i_settings.setProperty(pHTTPProxy.PROP_PROXY_ENABLED.getName(), "true");
		i_settings.setProperty(pHTTPProxy.PROP_PROXY_HOST.getName(), "localhost");
		try (ServerSocket i_socket = new ServerSocket(0)) {
			i_settings.setProperty(pHTTPProxy.PROP_PROXY_PORT.getName(), String.valueOf(i_socket.getLocalPort()));
			for (Class<?> i_client : new Class<?>[] { TMDBApiClient.class, DiscogsApiClient.class })
				i_settings.setProperty("api.(class:" + i_client.getName() + ").url.base", "https://localhost:" + i_socket.getLocalPort());
		}
		pConfigHandler.addStaticProperties(i_settings);
		pFramework.main(new String[] { "-class", pMediaLibraryHTTPViewer.class.getName(), s_folder_library.getPath() });

		// First run: the first accounts are administrators; one lets itself download files.
		request("GET", "/server?action=create-user&name=tester", null, null);
		final HttpURLConnection i_login = request("POST", "/login?url=%2F", "login=tester&pwd=", null);
		final String i_set_cookie = i_login.getHeaderField("set-cookie");
		assertNotNull(i_set_cookie);
		s_cookie = i_set_cookie.substring(0, i_set_cookie.indexOf(';'));
		request("POST", "/user-update?user=tester", "canDownload=true", s_cookie);

		// The library imports the files in the background.
		s_library = pMediaLibraryHTTPViewer.getMediaLibraries().get(0);
		s_library.add(new File(s_folder_library, "tone.mp3"));
		s_library.add(new File(s_folder_library, "clip.mp4"));
		for (int i = 0; i < 300 && (s_library.getList("music.medias").size() == 0 || s_library.getList("movies.medias").size() == 0); i++)
			Thread.sleep(100);
		assertEquals(1, s_library.getList("music.medias").size());
		assertEquals(1, s_library.getList("movies.medias").size());
	}

	private static void ffmpeg(String... p_args) throws Exception {
		final String[] i_command = new String[p_args.length + 4];
		i_command[0] = "ffmpeg";
		i_command[1] = "-y";
		i_command[2] = "-loglevel";
		i_command[3] = "error";
		System.arraycopy(p_args, 0, i_command, 4, p_args.length);
		assertEquals(0, new ProcessBuilder(i_command).inheritIO().start().waitFor());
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

	/** A request of the signed-in user, with the CSRF token the pages' scripts send (the session cookie's value). */
	private static pDefaultHTTPMessage_Request request(String p_method, String p_uri) {
		final pDefaultHTTPMessage_Request i_request =
			new pDefaultHTTPMessage_Request(new pHTTPServerConnection(null, new InetSocketAddress("localhost", 1)), p_method, p_uri);
		i_request.setHeaderValue("cookie", s_cookie);
		i_request.setHeaderValue("x-csrf-token", s_cookie.substring(s_cookie.indexOf('=') + 1));
		return i_request;
	}

	private static String prefix() {
		return "/rose/" + s_library.getID() + "/";
	}

	/** The handler openImpl registers for a list, with the library's play handler. */
	private static pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View handler(String p_list_id) {
		final pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play i_play = pMediaLibraryHTTPViewer.getPlayHandler(s_library);
		Class<?> i_class = null;
		for (int i = 0; i < pMediaLibraryConstants.LISTIDS_AND_CLASSES.length; i += 2)
			if (p_list_id.equals(pMediaLibraryConstants.LISTIDS_AND_CLASSES[i]))
				i_class = (Class<?>)pMediaLibraryConstants.LISTIDS_AND_CLASSES[i + 1];
		return new pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View(i_play.getViewer(), prefix(), s_library, p_list_id, i_play, i_class);
	}

	/** The work of a document's action in a list, below the licence wrapper. */
	private static pHTTPMessage_Response action(String p_method, String p_list_id, pMediaLibrary.pMediaDocument p_document, String p_query) throws Throwable {
		return handler(p_list_id).handleImpl(request(p_method, prefix() + p_list_id + "/" + p_document.getID() + "?" + p_query));
	}

	private static pMediaLibrary.pMediaDocument first(String p_list_id) {
		return (pMediaLibrary.pMediaDocument)s_library.getList(p_list_id).getObjectList()[0];
	}

	private static byte[] body(pHTTPMessage_Response p_response) throws Exception {
		if (p_response.getBody() == null)
			return p_response.getContent();
		final ByteArrayOutputStream i_out = new ByteArrayOutputStream();
		p_response.getBody().write(i_out);
		return i_out.toByteArray();
	}

	private static String text(pHTTPMessage_Response p_response) throws Exception {
		return new String(body(p_response), StandardCharsets.UTF_8);
	}

	/**
	 * Browse: a list's page and a document's page as the list handler renders them (handleList and
	 * the document's page pass them through the licence wrapper inside handleImpl, so the view is
	 * asked here as they ask it), and search (by file extension), whose JSON answer handleImpl
	 * gives as is.
	 */
	@Test
	public void browseListDocumentAndSearch() throws Throwable {
		final pMediaLibrary.pMediaDocument i_song = first("music.medias");
		final pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View i_handler = handler("music.medias");
		final pDefaultHTTPMessage_Request i_request = request("GET", prefix() + "music.medias/");
		final pHTTPUserSession i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(i_request);

		final String i_list = i_handler.getTheaterHTMLView().createXmlView(i_request, i_session, s_library, s_library.getList("music.medias"),
			"music.medias", pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View.getVariables(i_request));
		assertTrue(i_list, i_list.contains("<a href=\"" + prefix() + "music.medias/" + i_song.getID() + "\">"));

		final String i_page = i_handler.getTheaterHTMLView().createXmlView(i_request, i_session, i_song,
			pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View.getVariables(i_request)).toString();
		assertTrue(i_page, i_page.contains("<a href=\"" + prefix() + "music.medias/\">music.medias</a>"));
		assertTrue(i_page, i_page.contains("<a href=\"" + prefix() + "play/"));

		final pHTTPMessage_Response i_search = i_handler.handleImpl(request("GET", prefix() + "music.medias/search?text=ext:mp3"));
		assertEquals(200, i_search.getCode());
		assertTrue(text(i_search), text(i_search).contains("\"id\":\"" + i_song.getID() + "\",\"lid\":\"music.medias\""));
	}

	/**
	 * Play: the play action opens a play session and sends the player to it, the song is then
	 * recently played; download streams the file whole and by range.
	 */
	@Test
	public void playAndDownloadWholeAndByRange() throws Throwable {
		final pMediaLibrary.pMediaDocument i_song = first("music.medias");
		final pHTTPMessage_Response i_play = action("GET", "music.medias", i_song, "action=play");
		assertEquals(307, i_play.getCode());
		assertTrue(i_play.getHeaderValue("location"), i_play.getHeaderValue("location").startsWith(prefix() + "play/"));
		// The play is recorded in the background.
		final pMediaLibrary.pMediaDocumentGroup i_recent = ((pPlaylists_Default)s_library.getObjectList("playlists.default")).getRecentlyPlayed("tester");
		for (int i = 0; i < 50 && !i_recent.contains(i_song); i++)
			Thread.sleep(100);
		assertTrue(i_recent.contains(i_song));

		final byte[] i_file = Files.readAllBytes(new File(s_folder_library, "tone.mp3").toPath());
		final pHTTPMessage_Response i_whole = action("GET", "music.medias", i_song, "action=download");
		assertEquals(200, i_whole.getCode());
		assertArrayEquals(i_file, body(i_whole));

		final pDefaultHTTPMessage_Request i_range = request("GET", prefix() + "music.medias/" + i_song.getID() + "?action=download");
		i_range.setHeaderValue("range", "bytes=0-99");
		final pHTTPMessage_Response i_part = handler("music.medias").handleImpl(i_range);
		assertEquals(206, i_part.getCode());
		assertEquals("bytes 0-99/" + i_file.length, i_part.getHeaderValue("content-range"));
		assertArrayEquals(Arrays.copyOf(i_file, 100), body(i_part));
	}

	/**
	 * Metadata: get-metadata gives the tags read from the file; set-metadata with savetofile
	 * writes the new title into the file through the MP3 plug-in.
	 */
	@Test
	public void getAndSetMetadataWrittenToTheFile() throws Throwable {
		final pMediaLibrary.pMediaDocument i_song = first("music.medias");
		assertEquals("Tone", i_song.getValue("metadata.title"));
		final String i_metadata = text(action("GET", "music.medias", i_song, "action=get-metadata"));
		assertTrue(i_metadata, i_metadata.contains("\"metadata_album\":\"Tests\""));
		assertTrue(i_metadata, i_metadata.contains("\"metadata_artist\":\"Tester\""));

		assertEquals(200, action("GET", "music.medias", i_song, "action=set-metadata&metadata_title=Sine&savetofile=1&sync=1&wait=1").getCode());
		assertEquals("Sine", i_song.getValue("metadata.title"));
		assertEquals("Sine", AudioFileIO.read(new File(s_folder_library, "tone.mp3")).getTag().getFirst(FieldKey.TITLE));
	}

	/**
	 * Organise: delete with delete-file takes the video out of the library and off the disk.
	 */
	@Test
	public void deleteRemovesTheItemAndItsFile() throws Throwable {
		final pMediaLibrary.pMediaDocument i_clip = first("movies.medias");
		assertEquals(200, action("GET", "movies.medias", i_clip, "action=delete&delete-file=1&recycle=0&wait=1").getCode());
		assertFalse(new File(s_folder_library, "clip.mp4").exists());
		assertEquals(0, s_library.getList("movies.medias").size());
	}

	/**
	 * Playlists: a playlist made through the library handler, a song added to it and removed again.
	 */
	@Test
	public void addToPlaylistThenRemove() throws Throwable {
		final pMediaLibrary.pMediaDocument i_song = first("music.medias");
		final pMediaLibrary.pMediaDocumentGroup i_playlist = playlist("Mix");
		assertEquals(0, i_playlist.size());

		assertEquals(200, action("GET", "music.medias", i_song, "action=add-to-playlist&playlist-id=" + i_playlist.getID() + "&wait=1").getCode());
		assertTrue(i_playlist.contains(i_song));

		assertEquals(200, action("DELETE", "music.medias", i_song, "action=remove-from-playlist&playlist-id=" + i_playlist.getID() + "&wait=1").getCode());
		assertEquals(0, i_playlist.size());
	}

	/**
	 * add-to-playlist without playlist-id is answered with the handler's error and adds nothing.
	 */
	@Test
	public void addToPlaylistWithoutPlaylistIdIsRefused() throws Throwable {
		final pMediaLibrary.pMediaDocumentGroup i_playlist = playlist("Empty");
		final pHTTPMessage_Response i_response = action("GET", "music.medias", first("music.medias"), "action=add-to-playlist&playlist-id=");
		assertEquals(200, i_response.getCode());
		assertEquals("Error: Missing playlist-id parameter", i_response.getStatus());
		assertEquals(0, i_playlist.size());
	}

	private static pMediaLibrary.pMediaDocumentGroup playlist(String p_name) throws Throwable {
		final pMediaLibraryHTTPViewer.pHTTPRequest_Handler_ViewLibrary i_handler = new pMediaLibraryHTTPViewer.pHTTPRequest_Handler_ViewLibrary(
			pMediaLibraryHTTPViewer.getPlayHandler(s_library).getViewer(), prefix() + "library/", s_library);
		assertEquals(200, i_handler.handleImpl(request("GET", prefix() + "library/?action=create-playlist&name=" + p_name + "&wait=1")).getCode());
		for (Object i_object : s_library.getList("playlists.medias").getObjectList())
			if (((pMediaLibrary.pMediaDocumentGroup)i_object).getName().equals("tester\\" + p_name))
				return (pMediaLibrary.pMediaDocumentGroup)i_object;
		throw new AssertionError("no playlist " + p_name);
	}
}
