package tv.selridor.fwrk.media.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tv.selridor.fwrk.media.pUserRatings;
import tv.selridor.fwrk.media.library.data.pAutoAddFileJob;
import tv.selridor.fwrk.media.library.data.pPlaylists_Default;
import tv.selridor.fwrk.media.library.provider.pNetflixMedia;
import tv.selridor.fwrk.media.transcode.pMediaTranscoder;
import tv.selridor.fwrk.media.transcode.pVideoTranscoder_HLS;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.discogs.DiscogsApiClient;
import tv.selridor.fwrk.tmdb.TMDBApiClient;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.net.http.client.pHTTPProxy;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPServerConnection;
import tv.selridor.stubs.provider.ProviderSiteStandIn;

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
	/** The streaming sites, reached through the program's proxy setting. */
	private static ProviderSiteStandIn s_site;
	private static pMediaLibrary s_streams;

	@BeforeClass
	public static void startServer() throws Exception {
		final File i_scratch = Files.createTempDirectory("pViewerLibraryJobsTest").toFile();
		s_folder_library = new File(i_scratch, "library");
		s_folder_library.mkdirs();
		ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-metadata", "title=Tone", "-metadata", "artist=Tester",
			"-metadata", "album=Tests", new File(s_folder_library, "tone.mp3").getPath());
		ffmpeg("-f", "lavfi", "-i", "testsrc=duration=1:size=64x48:rate=10", "-pix_fmt", "yuv420p",
			new File(s_folder_library, "clip.mp4").getPath());

		// the lookups the program makes by itself go to a closed localhost port
		final pProperties i_settings = new pProperties();
		final int i_closed = pViewerTestStart.freePort();
		for (Class<?> i_client : new Class<?>[] { TMDBApiClient.class, DiscogsApiClient.class })
			i_settings.setProperty("api.(class:" + i_client.getName() + ").url.base", "https://localhost:" + i_closed);
		// the streaming sites' pages come from the stand-in: the sites' own hosts through the proxy
		// setting, Netflix's pages at the base URL of its settings file
		s_site = new ProviderSiteStandIn(ProviderSiteStandIn.defaultData());
		i_settings.setProperty(pHTTPProxy.PROP_PROXY_PORT.getName(), s_site.getBaseUrl().substring(s_site.getBaseUrl().lastIndexOf(':') + 1));
		final File i_netflix = new File(i_scratch, "config/" + pNetflixMedia.class.getName() + ".cfg");
		i_netflix.getParentFile().mkdirs();
		Files.write(i_netflix.toPath(), ("api.(*).url.base=" + s_site.getBaseUrl() + "\napi.(*).url.search=" + s_site.getBaseUrl() + "/seed\n")
			.getBytes(StandardCharsets.ISO_8859_1));
		s_port = pViewerTestStart.start(i_scratch, s_folder_library, i_settings);

		// First run: the first accounts are administrators; one lets itself download files.
		s_cookie = pViewerTestStart.signInFirstAccount(s_port);
		assertNotNull(s_cookie);
		pViewerTestStart.request(s_port, "POST", "/user-update?user=tester", "canDownload=true", s_cookie);

		// The library imports the files in the background.
		s_library = pMediaLibraryHTTPViewer.getMediaLibraries().get(0);
		// this library's Netflix task is turned off: on its timer it would add the stand-in's titles here
		final pAutoAddFileJob i_netflix_task = s_library.getUserJob("tasks.10");
		i_netflix_task.setEnabled(false);
		i_netflix_task.update();
		s_library.add(new File(s_folder_library, "tone.mp3"));
		s_library.add(new File(s_folder_library, "clip.mp4"));
		for (int i = 0; i < 300 && (s_library.getList("music.medias").size() == 0 || s_library.getList("movies.medias").size() == 0); i++)
			Thread.sleep(100);
		assertEquals(1, s_library.getList("music.medias").size());
		assertEquals(1, s_library.getList("movies.medias").size());
	}

	@AfterClass
	public static void stopSites() {
		s_site.stop();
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

	/** A request of the signed-in user, with the CSRF token the pages' scripts send (the session cookie's value). */
	private static pDefaultHTTPMessage_Request request(String p_method, String p_uri) {
		return request(p_method, p_uri, s_cookie);
	}

	private static pDefaultHTTPMessage_Request request(String p_method, String p_uri, String p_cookie) {
		final pDefaultHTTPMessage_Request i_request =
			new pDefaultHTTPMessage_Request(new pHTTPServerConnection(null, new InetSocketAddress("localhost", 1)), p_method, p_uri);
		i_request.setHeaderValue("cookie", p_cookie);
		i_request.setHeaderValue("x-csrf-token", p_cookie.substring(p_cookie.indexOf('=') + 1));
		return i_request;
	}

	/** The session cookie of a new user who is no administrator. */
	private static String loginUserWhoIsNoAdmin(String p_name) throws Exception {
		pViewerTestStart.request(s_port, "GET", "/server?action=create-user&name=" + p_name, null, s_cookie);
		pMediaLibraryHTTPViewer.m_data_server_handler_session.getRegisteredUserManager().getUser(p_name).putValue("role.admin", "false");
		return pViewerTestStart.login(s_port, p_name, "");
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

	/** A list's page as handleList asks the view for it (handleImpl passes it through the licence wrapper). */
	private static String listView(pDefaultHTTPMessage_Request p_request, String p_list_id) {
		return handler(p_list_id).getTheaterHTMLView().createXmlView(p_request, pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request),
			s_library, s_library.getList(p_list_id), p_list_id, pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View.getVariables(p_request));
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
	 * Browse: a list's page, its text (?script=true: a line per child) and a document's page as the
	 * list handler renders them (handleList and the document's page pass them through the licence
	 * wrapper inside handleImpl, so the view is asked here as they ask it), and search (by file
	 * extension), whose JSON answer handleImpl gives as is.
	 */
	@Test
	public void browseListDocumentAndSearch() throws Throwable {
		final pMediaLibrary.pMediaDocument i_song = first("music.medias");
		final pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View i_handler = handler("music.medias");
		final pDefaultHTTPMessage_Request i_request = request("GET", prefix() + "music.medias/");
		final pHTTPUserSession i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(i_request);

		final String i_list = listView(i_request, "music.medias");
		assertTrue(i_list, i_list.contains("<a href=\"" + prefix() + "music.medias/" + i_song.getID() + "\">"));
		final String i_script = listView(request("GET", prefix() + "music.medias/?script=true"), "music.medias");
		assertTrue(i_script, ("\n" + i_script + "\n").contains("\n" + prefix() + "music.medias/" + i_song.getID() + "\n"));

		final String i_page = i_handler.getTheaterHTMLView().createXmlView(i_request, i_session, i_song,
			pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View.getVariables(i_request)).toString();
		assertTrue(i_page, i_page.contains("<a href=\"" + prefix() + "music.medias/\">music.medias</a>"));
		assertTrue(i_page, i_page.contains("<a href=\"" + prefix() + "play/"));

		final pHTTPMessage_Response i_search = i_handler.handleImpl(request("GET", prefix() + "music.medias/search?text=ext:mp3"));
		assertEquals(200, i_search.getCode());
		assertTrue(text(i_search), text(i_search).contains("\"id\":\"" + i_song.getID() + "\",\"lid\":\"music.medias\""));
	}

	/**
	 * Group pages name their items: a TV show's season page its episode (the episodes pTheaterView
	 * lists for a season), an artist's play page its song.
	 */
	@Test
	public void seasonPageNamesItsEpisodeAndArtistPlayPageItsSong() throws Throwable {
		final File i_file = new File(s_folder_library, "Show Name S01E02.mp4");
		ffmpeg("-f", "lavfi", "-i", "testsrc=duration=1:size=64x48:rate=10", "-pix_fmt", "yuv420p", i_file.getPath());
		s_library.add(i_file);
		final pMediaLibrary.pMediaDocument i_episode = imported("tvshows.medias", i_file.getName());
		for (int i = 0; i < 100 && s_library.getList("tvshows.seasons").size() == 0; i++)
			Thread.sleep(100);
		final pMediaLibrary.pMediaDocumentGroup i_season = (pMediaLibrary.pMediaDocumentGroup)s_library.getList("tvshows.seasons").getObjectList()[0];
		final pDefaultHTTPMessage_Request i_request = request("GET", prefix() + "tvshows.seasons/" + i_season.getID());
		final pHTTPUserSession i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(i_request);
		final pTheaterView i_view = handler("tvshows.seasons").getTheaterHTMLView();
		final String i_page = i_view.createXmlView(i_request, i_session, i_season, pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View.getVariables(i_request)).toString();
		assertTrue(i_page, i_page.contains("<a href=\"" + prefix() + "tvshows.medias/" + i_episode.getID() + "\">Show Name S01E02</a>"));

		final pMediaLibrary.pMediaDocumentGroupGroup i_artist = (pMediaLibrary.pMediaDocumentGroupGroup)s_library.getList("music.artists").getObjectList()[0];
		final String i_play = i_view.createXmlPlayView(i_request, i_session, i_artist, pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View.getVariables(i_request)).toString();
		assertTrue(i_play, i_play.contains("?play=1\">Tone</a>"));
	}

	/** A season page lists each episode whose number is not a plain integer ("3a", "4a"), not the first only. */
	@Test
	public void seasonPageListsEpisodesWithNonIntegerNumbers() throws Throwable {
		final pMediaLibrary.pMediaDocument[] i_episodes = new pMediaLibrary.pMediaDocument[2];
		try {
			for (int i = 0; i < 2; i++) {
				final File i_file = new File(s_folder_library, "Show Name S01E0" + (i + 3) + ".mp4");
				ffmpeg("-f", "lavfi", "-i", "testsrc=duration=1:size=64x48:rate=10", "-pix_fmt", "yuv420p", i_file.getPath());
				s_library.add(i_file);
				i_episodes[i] = imported("tvshows.medias", i_file.getName());
				assertEquals(200, action("GET", "tvshows.medias", i_episodes[i], "action=set-metadata&metadata_tv_episode=" + (i + 3) + "a&sync=1&wait=1").getCode());
			}
			final pMediaLibrary.pMediaDocumentGroup i_season = season(i_episodes);
			final pDefaultHTTPMessage_Request i_request = request("GET", prefix() + "tvshows.seasons/" + i_season.getID());
			final String i_page = handler("tvshows.seasons").getTheaterHTMLView().createXmlView(i_request,
				pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(i_request), i_season, pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View.getVariables(i_request)).toString();
			for (pMediaLibrary.pMediaDocument i_episode : i_episodes)
				assertTrue(i_page, i_page.contains("<a href=\"" + prefix() + "tvshows.medias/" + i_episode.getID() + "\">"));
		} finally {
			for (pMediaLibrary.pMediaDocument i_episode : i_episodes)
				if (i_episode != null)
					action("GET", "tvshows.medias", i_episode, "action=delete&delete-file=1&recycle=0&wait=1");
		}
	}

	/** A movie genre's play page (a group of groups other than music artists) names its movie: clip.mp4, with no genre, is in (Unknown). */
	@Test
	public void genrePlayPageNamesItsMovie() throws Throwable {
		pMediaLibrary.pMediaDocumentGroupGroup i_genre = null;
		for (int i = 0; i < 100 && i_genre == null; i++, Thread.sleep(100))
			for (Object i_object : s_library.getList("movies.genres").getObjectList())
				if (((pMediaLibrary.pMediaDocumentGroupGroup)i_object).getName().equals("(Unknown)"))
					i_genre = (pMediaLibrary.pMediaDocumentGroupGroup)i_object;
		final pDefaultHTTPMessage_Request i_request = request("GET", prefix() + "movies.genres/" + i_genre.getID() + "?play=");
		final String i_play = handler("movies.genres").getTheaterHTMLView().createXmlPlayView(i_request,
			pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(i_request), i_genre, pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View.getVariables(i_request)).toString();
		assertTrue(i_play, i_play.contains(prefix() + "movies.medias/" + first("movies.medias").getID() + "?play=1\">clip</a>"));
	}

	/**
	 * Play: the play action opens a play session and sends the player to it, the song is then
	 * recently played; as JSON it describes the file by its technical metadata only; download
	 * streams the file whole and by range.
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
		final String i_json = text(action("GET", "music.medias", i_song, "action=play&format=json&markAsPlayed=false"));
		assertTrue(i_json, i_json.contains("\"metadata_format\":\"Mp3\"") && !i_json.contains("metadata_title"));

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
	 * Metadata: get-metadata gives the tags read from the file, and as values the provider from
	 * its string provider though the song stores none; set-metadata with savetofile writes the new
	 * title into the file through the MP3 plug-in.
	 */
	@Test
	public void getAndSetMetadataWrittenToTheFile() throws Throwable {
		final pMediaLibrary.pMediaDocument i_song = first("music.medias");
		assertEquals("Tone", i_song.getValue("metadata.title"));
		final String i_metadata = text(action("GET", "music.medias", i_song, "action=get-metadata"));
		assertTrue(i_metadata, i_metadata.contains("\"metadata_album\":\"Tests\""));
		assertTrue(i_metadata, i_metadata.contains("\"metadata_artist\":\"Tester\""));
		final String i_values = text(action("GET", "music.medias", i_song, "action=get-metadata&contents=values"));
		assertTrue(i_values, i_values.contains("\"metadata_provider\",\"(Unknown)\""));

		assertEquals(200, action("GET", "music.medias", i_song, "action=set-metadata&metadata_title=Sine&savetofile=1&sync=1&wait=1").getCode());
		assertEquals("Sine", i_song.getValue("metadata.title"));
		assertEquals("Sine", AudioFileIO.read(new File(s_folder_library, "tone.mp3")).getTag().getFirst(FieldKey.TITLE));
	}

	/**
	 * Access: an administrator denies a user the song; get-access lists the user as denied, and a
	 * set-access naming nobody takes the denial back.
	 */
	@Test
	public void accessOfASongDeniedThenCleared() throws Throwable {
		final pMediaLibrary.pMediaDocument i_song = first("music.medias");
		pViewerTestStart.request(s_port, "GET", "/server?action=create-user&name=other", null, s_cookie);
		assertEquals(200, action("POST", "music.medias", i_song, "action=set-access&deny=other").getCode());
		final String i_access = text(action("GET", "music.medias", i_song, "action=get-access"));
		assertTrue(i_access, i_access.contains("\"allow\":[],\"deny\":[\"other\"]"));
		assertTrue(s_library.getFilterDeny("other").contains(i_song));

		assertEquals(200, action("POST", "music.medias", i_song, "action=set-access").getCode());
		assertTrue(text(action("GET", "music.medias", i_song, "action=get-access")).contains("\"allow\":[],\"deny\":[]"));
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

	/** A POST of a form, its fields given to the handler as the server gives them (read from the body). */
	private static pHTTPMessage_Response form(String p_list_id, pMediaLibrary.pMediaDocument p_document, String p_query, String p_body) throws Throwable {
		final pDefaultHTTPMessage_Request i_request = request("POST", prefix() + p_list_id + "/" + p_document.getID() + "?" + p_query);
		setBody(i_request, p_body);
		return handler(p_list_id).handleImpl(i_request);
	}

	private static void setBody(pDefaultHTTPMessage_Request p_request, String p_body) throws Exception {
		p_request.setHeaderValue("content-type", "application/x-www-form-urlencoded");
		final Method i_set = pDefaultHTTPMessage_Request.class.getDeclaredMethod("setBody_QueryParameters", pQueryParameters.class);
		i_set.setAccessible(true);
		i_set.invoke(p_request, new pQueryParameters(p_body));
	}

	private static String encode(Object p_value) throws Exception {
		return URLEncoder.encode(p_value.toString(), "UTF-8");
	}

	private static File jpeg(File p_file) throws Exception {
		ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", p_file);
		return p_file;
	}

	/** The document of a list whose file has the given name, once the library has imported it. */
	private static pMediaLibrary.pMediaDocument imported(String p_list_id, String p_filename) throws Exception {
		for (int i = 0; i < 300; i++) {
			for (Object i_object : s_library.getList(p_list_id).getObjectList())
				if (p_filename.equals(((pMediaLibrary.pMediaDocument)i_object).getResolvedFile().getName()))
					return (pMediaLibrary.pMediaDocument)i_object;
			Thread.sleep(100);
		}
		throw new AssertionError("not imported: " + p_filename);
	}

	/** The season that holds both episodes, once the library has grouped them. */
	private static pMediaLibrary.pMediaDocumentGroup season(pMediaLibrary.pMediaDocument[] p_episodes) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Object i_object : s_library.getList("tvshows.seasons").getObjectList())
				if (((pMediaLibrary.pMediaDocumentGroup)i_object).contains(p_episodes[0]) && ((pMediaLibrary.pMediaDocumentGroup)i_object).contains(p_episodes[1]))
					return (pMediaLibrary.pMediaDocumentGroup)i_object;
			Thread.sleep(100);
		}
		throw new AssertionError("no season holds both episodes");
	}

	/** A list that the import form disables (disable_<list>=1) is left out of an add-file. */
	@Test
	public void addFileLeavesOutTheListTheFormDisables() throws Throwable {
		final File i_off = new File(s_folder_library, "pics-off");
		final File i_on = new File(s_folder_library, "pics-on");
		i_off.mkdirs();
		i_on.mkdirs();
		jpeg(new File(i_off, "a.jpg"));
		jpeg(new File(i_on, "a.jpg"));
		assertEquals(200, library(s_library, "action=add-file&path=" + encode(i_off), "disable_pictures_medias=1").getCode());
		assertEquals(200, library(s_library, "action=add-file&path=" + encode(i_on), "disable_pictures_medias=0").getCode());
		imported("pictures.medias", "pics-on");
		for (Object i_object : s_library.getList("pictures.medias").getObjectList())
			assertNotEquals("pics-off", ((pMediaLibrary.pMediaDocument)i_object).getResolvedFile().getName());
	}

	/**
	 * Organise the files of a picture folder added by add-file: an item renamed, copied and moved
	 * on disk, a folder created in it, a picture added to it from a URI (named as its source).
	 */
	@Test
	public void organiseTheItemsOfAPictureFolder() throws Throwable {
		final File i_pics = new File(s_folder_library, "pics");
		i_pics.mkdirs();
		jpeg(new File(i_pics, "a.jpg"));
		jpeg(new File(i_pics, "b.jpg"));
		final File i_source = jpeg(new File(s_folder_library.getParentFile(), "source.jpg"));
		final File i_to = new File(s_folder_library.getParentFile(), "pictures-to");
		i_to.mkdirs();
		assertEquals(200, library("action=add-file&path=" + encode(i_pics)).getCode());
		final pMediaLibrary.pMediaDocument i_folder = imported("pictures.medias", "pics");

		assertEquals(200, action("GET", "pictures.medias", i_folder, "action=rename-item&play_url=a.jpg&name=c.jpg").getCode());
		assertTrue(new File(i_pics, "c.jpg").isFile());
		assertFalse(new File(i_pics, "a.jpg").exists());
		assertEquals(200, form("pictures.medias", i_folder, "action=copy-item&to=" + encode(i_to), "play_url=c.jpg").getCode());
		assertTrue(new File(i_to, "c.jpg").isFile());
		assertTrue(new File(i_pics, "c.jpg").isFile());
		assertEquals(200, form("pictures.medias", i_folder, "action=move-item&to=" + encode(i_to), "play_url=b.jpg").getCode());
		assertTrue(new File(i_to, "b.jpg").isFile());
		assertFalse(new File(i_pics, "b.jpg").exists());

		assertEquals(200, action("GET", "pictures.medias", i_folder, "action=create-folder&name=sub&wait=1").getCode());
		assertTrue(new File(i_pics, "sub").isDirectory());
		assertEquals(200, form("pictures.medias", i_folder, "action=add-picture", "image-uri=" + encode(i_source.toURI())).getCode());
		assertTrue(new File(i_pics, "source.jpg").isFile());
	}

	/**
	 * Organise a song: copy puts its file into a folder; suggest-filename builds a name from the
	 * metadata fields sent.
	 */
	@Test
	public void copyASongAndSuggestItsFilename() throws Throwable {
		final pMediaLibrary.pMediaDocument i_song = first("music.medias");
		final File i_to = new File(s_folder_library.getParentFile(), "music-to");
		i_to.mkdirs();
		assertEquals(200, action("GET", "music.medias", i_song, "action=copy&to=" + encode(i_to)).getCode());
		assertArrayEquals(Files.readAllBytes(i_song.getResolvedFile().toPath()), Files.readAllBytes(new File(i_to, "tone.mp3").toPath()));

		final String i_name = text(action("GET", "music.medias", i_song, "action=suggest-filename&metadata_type=Music&metadata_artist=Band&metadata_title=Song"));
		assertTrue(i_name, i_name.contains("Band") && i_name.contains("Song.mp3"));
	}

	/** suggest-filename of an album, with no metadata sent, suggests the album's name (not a made-up path). */
	@Test
	public void suggestFilenameOfAnAlbumIsItsName() throws Throwable {
		final pMediaLibrary.pMediaDocumentGroup i_album = (pMediaLibrary.pMediaDocumentGroup)s_library.getList("music.albums").getObjectList()[0];
		final String i_reply = text(handler("music.albums").handleImpl(request("GET", prefix() + "music.albums/" + i_album.getID() + "?action=suggest-filename")));
		assertTrue(i_reply, i_reply.endsWith("{\"filename\":\"" + i_album.getName() + "\"}"));
	}

	/**
	 * Play counts: incr-play counts a play of the user, reset-play clears them, both only by POST;
	 * play-update keeps where the user stopped, so the song is in the user's Continue Watching.
	 */
	@Test
	public void playCountsAndResumePosition() throws Throwable {
		final pMediaLibrary.pMediaDocument i_song = first("music.medias");
		assertEquals(405, action("GET", "music.medias", i_song, "action=incr-play").getCode());
		assertEquals(200, action("POST", "music.medias", i_song, "action=incr-play").getCode());
		assertEquals(200, action("POST", "music.medias", i_song, "action=incr-play").getCode());
		assertEquals(2, i_song.getPlayCount("tester"));
		assertEquals(200, action("POST", "music.medias", i_song, "action=reset-play").getCode());
		assertEquals(0, i_song.getPlayCount("tester"));
		assertEquals(200, action("POST", "music.medias", i_song, "action=play-update&time=1000.5").getCode());
		final pMediaLibrary.pMediaDocumentGroup i_continue = ((pPlaylists_Default)s_library.getObjectList("playlists.default")).getContinueWatching("tester");
		for (int i = 0; i < 50 && !i_continue.contains(i_song); i++)
			Thread.sleep(100);
		assertTrue(i_continue.contains(i_song));
	}

	/**
	 * The default playlists' list page (linked from the index page), once the user has played a
	 * song and stopped a movie partway, names both playlists; asked of the view as handleList asks it.
	 */
	@Test
	public void defaultPlaylistsPageNamesRecentlyPlayedAndContinueWatching() throws Throwable {
		assertEquals(307, action("GET", "music.medias", first("music.medias"), "action=play").getCode());
		assertEquals(200, action("POST", "movies.medias", first("movies.medias"), "action=play-update&time=500").getCode());
		// The plays are recorded in the background.
		String i_page = null;
		for (int i = 0; i < 50 && (i_page == null || !i_page.contains(">tester\\Continue Watching<") || !i_page.contains(">tester\\Recently Played<")); i++, Thread.sleep(100))
			i_page = listView(request("GET", prefix() + "playlists.default/"), "playlists.default");
		assertTrue(i_page, i_page != null && i_page.contains(">tester\\Recently Played<") && i_page.contains(">tester\\Continue Watching<"));
	}

	/** set-image: a picture sent by URI (a form's POST) becomes the song's image. */
	@Test
	public void setImageOfASong() throws Throwable {
		final pMediaLibrary.pMediaDocument i_song = first("music.medias");
		final File i_source = jpeg(new File(s_folder_library.getParentFile(), "cover.jpg"));
		assertEquals(405, action("GET", "music.medias", i_song, "action=set-image").getCode());
		final pHTTPMessage_Response i_response = form("music.medias", i_song, "action=set-image", "image-uri=" + encode(i_source.toURI()));
		assertEquals(200, i_response.getCode());
		final File i_image = pMediaLibrary.getSourceFile(pMediaLibrary.IMAGE_TYPE.IMAGE, i_song);
		assertTrue(i_image.isFile());
		assertEquals(String.valueOf(i_image.lastModified()), text(i_response));
	}

	/** convert-to-mp4 makes an MP4 beside the video with ffmpeg (not imported when asked so). */
	@Test
	public void convertAVideoToMp4() throws Throwable {
		final File i_video = new File(s_folder_library, "convert.avi");
		ffmpeg("-f", "lavfi", "-i", "testsrc=duration=1:size=64x48:rate=10", "-c:v", "mpeg4", i_video.getPath());
		s_library.add(i_video);
		final pMediaLibrary.pMediaDocument i_document = imported("movies.medias", "convert.avi");
		try {
			assertEquals(200, action("GET", "movies.medias", i_document, "action=convert-to-mp4&import=0").getCode());
			final File i_mp4 = new File(s_folder_library, "convert.m4v");
			int i_probe = -1;
			for (int i = 0; i < 300 && i_probe != 0; i++) {
				Thread.sleep(100);
				if (i_mp4.isFile())
					i_probe = new ProcessBuilder("ffprobe", "-v", "error", i_mp4.getPath()).start().waitFor();
			}
			assertEquals(0, i_probe);
		} finally {
			action("GET", "movies.medias", i_document, "action=delete&delete-file=1&recycle=0&wait=1");
		}
	}

	/** An MP4 movie with sound, made by ffmpeg into the library (a title, no album or artist), once imported. */
	private static pMediaLibrary.pMediaDocument movie(String p_filename) throws Exception {
		final File i_file = new File(s_folder_library, p_filename);
		ffmpeg("-f", "lavfi", "-i", "testsrc=duration=4:size=64x48:rate=10", "-f", "lavfi", "-i", "sine=duration=4", "-pix_fmt", "yuv420p",
			"-metadata", "title=Movie", i_file.getPath());
		s_library.add(i_file);
		return imported("movies.medias", p_filename);
	}

	/**
	 * An MP4 movie's length is read from the file (MP4 plug-in), and its HLS play (index.m3u8?transcode=1)
	 * starts: the play session's HLS transcoder writes its start playlist (the index itself is sent
	 * through the licence wrapper). The play is not marked as played, so the user's playlists stay
	 * as the other tests expect them.
	 */
	@Test
	public void mp4MovieLengthReadAndPlayedAsHLS() throws Throwable {
		final pMediaLibrary.pMediaDocument i_movie = movie("length.mp4");
		try {
			assertEquals(4000L, i_movie.getMetadata().getDuration().getMilliseconds());
			final String i_location = action("GET", "movies.medias", i_movie, "action=play&markAsPlayed=0").getHeaderValue("location");
			final pDefaultHTTPMessage_Request i_request = request("GET", i_location + "/index.m3u8?transcode=1");
			assertEquals(200, pMediaLibraryHTTPViewer.getPlayHandler(s_library).handleImpl(i_request).getCode());
			final pMediaTranscoder i_hls = pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.getSession(
				pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(i_request), i_movie).getMediaTranscoder();
			assertTrue(i_hls instanceof pVideoTranscoder_HLS);
			assertFalse(i_hls.failed());
			assertTrue(new File(i_hls.getOutputFolder(), "start.m3u8").isFile());
		} finally {
			action("GET", "movies.medias", i_movie, "action=delete&delete-file=1&recycle=0&wait=1");
		}
	}

	/** set-metadata with savetofile on an MP4 movie writes the new title, and no placeholder for the album or artist it lacks. */
	@Test
	public void setMetadataOfAnMp4WritesNoPlaceholders() throws Throwable {
		final pMediaLibrary.pMediaDocument i_movie = movie("tags.mp4");
		try {
			assertEquals(200, action("GET", "movies.medias", i_movie, "action=set-metadata&metadata_title=Saved&metadata_year=2001&savetofile=1&sync=1&wait=1").getCode());
			final Process i_process = new ProcessBuilder("AtomicParsley", i_movie.getResolvedFile().getPath(), "-t").redirectErrorStream(true).start();
			final String i_tags = new String(i_process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(i_tags, i_tags.contains("\"\u00a9nam\" contains: Saved"));
			assertFalse(i_tags, i_tags.contains("(Unknown)"));
		} finally {
			action("GET", "movies.medias", i_movie, "action=delete&delete-file=1&recycle=0&wait=1");
		}
	}

	/** Waits until movies.genres files the movie group of the document under the genre of that name. */
	private static boolean inGenre(String p_genre, pMediaLibrary.pMediaDocument p_movie) throws Exception {
		for (int i = 0; i < 50; i++) {
			for (Object i_genre : s_library.getList("movies.genres").getObjectList())
				if (((pMediaLibrary.pMediaDocumentGroupGroup)i_genre).getName().equals(p_genre))
					for (Object i_group : ((pMediaLibrary.pMediaDocumentGroupGroup)i_genre).getObjectList())
						if (((pMediaLibrary.pMediaDocumentGroup)i_group).contains(p_movie))
							return true;
			Thread.sleep(100);
		}
		return false;
	}

	/**
	 * set-metadata of a movie's genre files its movie under that genre (the genre list is told of
	 * the movie group's update); the second change comes after the import's own lookup, which
	 * also files the movie anew.
	 */
	@Test
	public void setGenreFilesTheMovieUnderIt() throws Throwable {
		final pMediaLibrary.pMediaDocument i_movie = movie("genre.mp4");
		try {
			for (String i_genre : new String[] { "Drama", "Comedy" }) {
				assertEquals(200, action("GET", "movies.medias", i_movie, "action=set-metadata&metadata_genre=" + i_genre + "&sync=1&wait=1").getCode());
				assertTrue(i_genre, inGenre(i_genre, i_movie));
			}
		} finally {
			action("GET", "movies.medias", i_movie, "action=delete&delete-file=1&recycle=0&wait=1");
		}
	}

	/** download-url: the file at a URL (the provider stand-in's poster, on localhost) is fetched and sent back. */
	@Test
	public void downloadUrlSendsTheFileFetched() throws Throwable {
		final ProviderSiteStandIn i_site = new ProviderSiteStandIn(ProviderSiteStandIn.defaultData());
		try {
			final pHTTPMessage_Response i_response = library("action=download-url&url=" + encode(i_site.getBaseUrl() + "/img/70001.jpg"));
			assertEquals(200, i_response.getCode());
			assertNotNull(ImageIO.read(new ByteArrayInputStream(body(i_response))));
			assertEquals(Arrays.asList("/img/70001.jpg"), i_site.getRequests());
		} finally {
			i_site.stop();
		}
	}

	/** download-url of an item: fetching a URL is an administrator's step, as the library's; a user who is none is refused. */
	@Test
	public void downloadUrlOfAnItemRefusedToAUserWhoIsNoAdmin() throws Throwable {
		final String i_cookie = loginUserWhoIsNoAdmin("viewer");
		final ProviderSiteStandIn i_site = new ProviderSiteStandIn(ProviderSiteStandIn.defaultData());
		try {
			final pDefaultHTTPMessage_Request i_request = request("GET", prefix() + "music.medias/" + first("music.medias").getID()
				+ "?action=download-url&url=" + encode(i_site.getBaseUrl() + "/img/70001.jpg"), i_cookie);
			assertEquals(403, handler("music.medias").handleImpl(i_request).getCode());
			assertTrue(i_site.getRequests().isEmpty());
		} finally {
			i_site.stop();
		}
	}

	/** set-metadata with a rating alone is a user's own step: a user who is no administrator rates the song. */
	@Test
	public void ratingSetByAUserWhoIsNoAdmin() throws Throwable {
		final String i_cookie = loginUserWhoIsNoAdmin("rater");
		final pMediaLibrary.pMediaDocument i_song = first("music.medias");
		final pDefaultHTTPMessage_Request i_request = request("GET", prefix() + "music.medias/" + i_song.getID()
			+ "?action=set-metadata&metadata_rating=" + encode(pUserRatings.RATING_4STARS) + "&sync=1&wait=1", i_cookie);
		assertEquals(200, handler("music.medias").handleImpl(i_request).getCode());
		assertEquals(80, i_song.getUserRating("rater"));
	}

	/**
	 * convert-to-mp4 of a season in batch mode, with no output there yet, makes an MP4 beside
	 * each of its episodes (not imported when asked so).
	 */
	@Test
	public void convertASeasonInBatch() throws Throwable {
		final pMediaLibrary.pMediaDocument[] i_episodes = new pMediaLibrary.pMediaDocument[2];
		try {
			for (int i = 0; i < 2; i++) {
				final File i_file = new File(s_folder_library, "Batch Show S01E0" + (i + 1) + ".avi");
				ffmpeg("-f", "lavfi", "-i", "testsrc=duration=1:size=64x48:rate=10", "-c:v", "mpeg4", i_file.getPath());
				s_library.add(i_file);
				i_episodes[i] = imported("tvshows.medias", i_file.getName());
			}
			final pMediaLibrary.pMediaDocumentGroup i_season = season(i_episodes);
			final pHTTPMessage_Response i_response = handler("tvshows.seasons").handleImpl(
				request("GET", prefix() + "tvshows.seasons/" + i_season.getID() + "?action=convert-to-mp4&batch=1&import=0"));
			assertEquals(text(i_response), 200, i_response.getCode());
			for (int j = 1; j <= 2; j++) {
				final File i_mp4 = new File(s_folder_library, "Batch Show S01E0" + j + ".m4v");
				int i_probe = -1;
				for (int i = 0; i < 300 && i_probe != 0; i++) {
					Thread.sleep(100);
					if (i_mp4.isFile())
						i_probe = new ProcessBuilder("ffprobe", "-v", "error", i_mp4.getPath()).start().waitFor();
				}
				assertEquals(0, i_probe);
			}
		} finally {
			for (pMediaLibrary.pMediaDocument i_episode : i_episodes)
				if (i_episode != null)
					action("GET", "tvshows.medias", i_episode, "action=delete&delete-file=1&recycle=0&wait=1");
			for (int j = 1; j <= 2; j++)
				new File(s_folder_library, "Batch Show S01E0" + j + ".m4v").delete();
		}
	}

	/** save-as-playlist-file: an M3U of a song, and of a playlist with the song. */
	@Test
	public void saveASongAndAPlaylistAsPlaylistFile() throws Throwable {
		final pMediaLibrary.pMediaDocument i_song = first("music.medias");
		final String i_line = i_song.getResolvedFile().getAbsolutePath() + "\r\n";
		assertEquals(i_line, text(action("GET", "music.medias", i_song, "action=save-as-playlist-file")));
		final pMediaLibrary.pMediaDocumentGroup i_playlist = playlist("Saved");
		assertEquals(200, action("GET", "music.medias", i_song, "action=add-to-playlist&playlist-id=" + i_playlist.getID() + "&wait=1").getCode());
		final pHTTPMessage_Response i_file = handler("playlists.medias").handleImpl(request("GET", prefix() + "playlists.medias/" + i_playlist.getID() + "?action=save-as-playlist-file"));
		assertEquals(i_line, text(i_file));
	}

	/** The work of an action of the library handler, below the licence wrapper. */
	private static pHTTPMessage_Response library(String p_query) throws Throwable {
		return library(s_library, p_query);
	}

	private static pHTTPMessage_Response library(pMediaLibrary p_library, String p_query) throws Throwable {
		return library(p_library, p_query, null);
	}

	/** With a body, the action is posted as a form. */
	private static pHTTPMessage_Response library(pMediaLibrary p_library, String p_query, String p_body) throws Throwable {
		final String i_prefix = "/rose/" + p_library.getID() + "/library/";
		final pMediaLibraryHTTPViewer.pHTTPRequest_Handler_ViewLibrary i_handler = new pMediaLibraryHTTPViewer.pHTTPRequest_Handler_ViewLibrary(
			pMediaLibraryHTTPViewer.getPlayHandler(p_library).getViewer(), i_prefix, p_library);
		final pDefaultHTTPMessage_Request i_request = request(p_body == null ? "GET" : "POST", i_prefix + "?" + p_query);
		if (p_body != null)
			setBody(i_request, p_body);
		return i_handler.handleImpl(i_request);
	}

	/** A second library, for the streaming sites' movies, opened as open-library opens one. */
	private static synchronized pMediaLibrary streams() throws Exception {
		if (s_streams == null) {
			final File i_folder = new File(s_folder_library.getParentFile(), "streams");
			i_folder.mkdirs();
			new pMediaLibraryHTTPViewer(i_folder);
			for (pMediaLibrary i_library : pMediaLibraryHTTPViewer.getMediaLibraries())
				if (i_library.getFolder().equals(i_folder))
					s_streams = i_library;
		}
		return s_streams;
	}

	/** Waits until the library's movie of that title and year lists the provider. */
	private static boolean hasMovie(pMediaLibrary p_library, String p_title, String p_year, String p_provider) throws Exception {
		for (int i = 0; i < 300; i++) {
			for (Object i_object : p_library.getList("movies.movies").getObjectList()) {
				final pMediaLibrary.pMediaDocumentGroup i_movie = (pMediaLibrary.pMediaDocumentGroup)i_object;
				if (i_movie.getName().equals(p_title) && p_year.equals(i_movie.getAdditionalName()) && p_library.hasProvider(i_movie, p_provider))
					return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/**
	 * add-url: a title page of each streaming site whose provider reads the page itself becomes
	 * the movie of the page's title and year, from that provider.
	 */
	@Test
	public void addUrlOfATitlePageOfEachSite() throws Throwable {
		final String[][] i_pages = { { "http://play.google.com/store/movies/details/70002", "Google Play" },
			{ "http://rakuten.tv/uk/movies/70002", "Rakuten TV" }, { "http://www.hulu.com/movie/70002", "hulu" },
			{ "http://www.my5.tv/watch/70002", "my5" } };
		for (String[] i_page : i_pages)
			assertEquals(i_page[0], 200, library(streams(), "action=add-url&wait=1&url=" + encode(i_page[0])).getCode());
		for (String[] i_page : i_pages)
			assertTrue(i_page[1], hasMovie(streams(), "Paper Harbour", "2019", i_page[1]));
	}

	/**
	 * The library's Netflix task (tasks.10), started from the library page, reads the seed page of
	 * its settings and adds the titles it links, on the host of its base URL setting (Paper
	 * Harbour may be there already, from add-url, and is then left as it is).
	 */
	@Test
	public void netflixTaskAddsTheTitlesItsSeedPageLinks() throws Throwable {
		assertEquals(200, library(streams(), "action=start-autoadd-user-job&job-id=tasks.10").getCode());
		assertTrue(hasMovie(streams(), "The Lighthouse Keeper", "2016", "netflix"));
		assertTrue(hasMovie(streams(), "Night Signal", "2021", "netflix"));
	}

	private static pMediaLibrary.pMediaDocumentGroup playlist(String p_name) throws Throwable {
		assertEquals(200, library("action=create-playlist&name=" + p_name + "&wait=1").getCode());
		for (Object i_object : s_library.getList("playlists.medias").getObjectList())
			if (((pMediaLibrary.pMediaDocumentGroup)i_object).getName().equals("tester\\" + p_name))
				return (pMediaLibrary.pMediaDocumentGroup)i_object;
		throw new AssertionError("no playlist " + p_name);
	}
}
