package tv.selridor.fwrk.media.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import tv.selridor.fwrk.media.library.data.pAutoAddFileJob;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.data.pPlaylists_Default;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist_Recommended;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupGroup;
import tv.selridor.fwrk.media.library.util.pFilter_Allow;
import tv.selridor.fwrk.media.library.util.pFilter_Deny;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pRegisteredObject;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.swing.util.pSwingUtil;

/**
 * A library folder as the program opens it (pMediaLibrary.openLibrary), with files made here:
 * songs (typed through the metadata the caller gives), a movie and a TV episode (tiny real videos
 * made with ffmpeg, typed from their names). Each test opens a new library folder.
 */
public class pMediaLibraryTest {

	@ClassRule
	public static TemporaryFolder s_folder = new TemporaryFolder();

	private static File s_video;

	private File m_media;
	private pMediaLibrary m_library;

	@BeforeClass
	public static void start() throws Exception {
		// settings and working files of the program go to the scratch folder
		for (String i_name : new String[] { "config", "temp", "local" }) {
			System.setProperty("framework.(*).folder." + i_name, new File(s_folder.getRoot(), i_name).getAbsolutePath());
		}
		pMediaUtil.getDefaultInstance();
		// one second of a 64x64 video, so the library can take its screenshot
		s_video = new File(s_folder.getRoot(), "video.mp4");
		Process i_ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=blue:s=64x64:d=1:r=5", "-c:v", "mpeg4", s_video.getAbsolutePath())
				.redirectErrorStream(true).start();
		assertEquals("ffmpeg makes the test video", 0, i_ffmpeg.waitFor());
	}

	@Before
	public void open() throws Throwable {
		File i_home = s_folder.newFolder();
		m_media = new File(i_home, "media");
		m_media.mkdirs();
		m_library = pMediaLibrary.openLibrary(new File(i_home, "library"), this, true);
	}

	@After
	public void close() {
		pMediaLibrary.closeLibrary(m_library, this);
	}

	private static pMapUtil.pReadOnlyMap<CharSequence, Object> metadata(String... p_values) {
		Map<CharSequence, Object> i_map = new HashMap<CharSequence, Object>();
		for (int i = 0; i < p_values.length; i += 2) {
			i_map.put(p_values[i], p_values[i + 1]);
		}
		return new pMapUtil.pReadOnlyMap_Map<CharSequence, Object>(i_map);
	}

	private pMediaDocument addSong(String p_name, String p_album, String p_artist) throws Exception {
		File i_file = new File(m_media, p_name);
		Files.write(i_file.toPath(), new byte[64]);
		assertTrue(m_library.add(i_file, metadata("metadata.type", "Music", "metadata.title", p_name, "metadata.album", p_album, "metadata.artist", p_artist), null).get());
		return find("music.medias", i_file);
	}

	private pMediaDocument addVideo(String p_name, String p_list) throws Exception {
		File i_file = new File(m_media, p_name);
		Files.copy(s_video.toPath(), i_file.toPath());
		assertTrue(m_library.add(i_file).get());
		return find(p_list, i_file);
	}

	private pMediaDocument find(String p_list, File p_file) {
		for (Object i_obj : m_library.getList(p_list).getObjectList()) {
			if (i_obj instanceof pMediaDocument && p_file.equals(((pMediaDocument) i_obj).getFile())) {
				return (pMediaDocument) i_obj;
			}
		}
		return null;
	}

	private static pMediaDocumentGroup group(pMediaLibrary p_library, String p_list, String p_name, String p_additional) {
		for (Object i_obj : p_library.getList(p_list).getObjectList()) {
			pMediaDocumentGroup i_group = (pMediaDocumentGroup) i_obj;
			if (i_group.getName().equals(p_name) && pString.equals(i_group.getAdditionalName(), p_additional)) {
				return i_group;
			}
		}
		return null;
	}

	private static pMediaDocumentGroupGroup groupGroup(pMediaLibrary p_library, String p_list, String p_name) {
		for (Object i_obj : p_library.getList(p_list).getObjectList()) {
			if (((pMediaDocumentGroupGroup) i_obj).getName().equals(p_name)) {
				return (pMediaDocumentGroupGroup) i_obj;
			}
		}
		return null;
	}

	@Test
	public void filesLandInTheirListsAndGroupsAndStayAfterReopening() throws Throwable {
		pMediaDocument i_song = addSong("song.mp3", "Blue", "Ann");
		pMediaDocument i_movie = addVideo("The Film (2010).mp4", "movies.medias");
		pMediaDocument i_episode = addVideo("Show Name S01E02.mp4", "tvshows.medias");
		assertNotNull(i_song);
		assertNotNull(i_movie);
		assertNotNull(i_episode);

		// the song under its album, the album under its artist
		pMediaDocumentGroup i_album = group(m_library, "music.albums", "Blue", "Ann");
		assertTrue(i_album.contains(i_song));
		assertTrue(groupGroup(m_library, "music.artists", "Ann").contains(i_album));
		// the movie under its title and year, the episode under its show's season
		assertTrue(group(m_library, "movies.movies", "The Film", "2010").contains(i_movie));
		assertTrue(group(m_library, "tvshows.seasons", "Show Name", "Season 1").contains(i_episode));

		// what was added is read back from the library folder
		File i_folder = m_library.getFolder();
		pMediaLibrary.closeLibrary(m_library, this);
		m_library = pMediaLibrary.openLibrary(i_folder, this, true);
		assertEquals(1, group(m_library, "music.albums", "Blue", "Ann").size());
		assertEquals(1, group(m_library, "tvshows.seasons", "Show Name", "Season 1").size());
		assertNotNull(find("movies.medias", i_movie.getFile()));
	}

	/**
	 * A library task whose work fails (the metadata lookup keeps the error as its output) is
	 * reported as failed once run in the library's wrapper, as the viewer's wait=1 answers read it.
	 */
	@Test
	public void failedTaskIsReportedFailed() throws Throwable {
		final pSwingUtil.pRunnable i_work = new pSwingUtil.pRunnable("lookup", null) {
			@Override
			public void run() {
				setOutputData(new Object[] { new Exception("lookup failed") });
			}
		};
		final pMediaLibrary.pMediaLibrary_FutureTask i_task =
			new pMediaLibrary.pMediaLibrary_FutureTask(new pMediaLibrary.pHandler_Threads.pHandler_Threads_Runnable(m_library, null, i_work));
		i_task.run();
		assertTrue(i_task.get());
		assertFalse(i_task.succeeded());
	}

	@Test
	public void removedFileLeavesListAndGroup() throws Throwable {
		pMediaDocument i_song = addSong("a.mp3", "Blue", "Ann");
		pMediaDocument i_other = addSong("b.mp3", "Blue", "Ann");
		assertTrue(m_library.remove(i_song, false, false, false).get());

		assertNull(find("music.medias", i_song.getFile()));
		assertTrue(i_song.getFile().exists());
		pMediaDocumentGroup i_album = group(m_library, "music.albums", "Blue", "Ann");
		assertEquals(Arrays.asList((Object) i_other), Arrays.asList(i_album.getObjectList()));
	}

	@Test
	public void emptyFileIsNotAdded() throws Throwable {
		File i_file = new File(m_media, "empty.mp3");
		Files.write(i_file.toPath(), new byte[0]);
		m_library.add(i_file, metadata("metadata.type", "Music", "metadata.album", "Blue"), null).get();

		assertEquals(0, m_library.getList("music.medias").size());
		assertEquals(0, m_library.getList("music.albums").size());
	}

	@Test
	public void renamedPlaylistIsFoundUnderItsNewName() throws Throwable {
		pMediaDocumentGroup i_playlist = m_library.addNewPlaylist("Mix", null);
		m_library.renameGroup(i_playlist, "Party");

		assertEquals("Party", i_playlist.getName());
		assertNull(m_library.getMediaDocumentGroup("playlists.medias", "Mix"));
		assertEquals(i_playlist, m_library.getMediaDocumentGroup("playlists.medias", "Party"));
	}

	@Test
	public void searchFindsSongByAlbum() throws Throwable {
		pMediaDocument i_song = addSong("song.mp3", "Blue", "Ann");
		pMediaDocument i_other = addSong("other.mp3", "Red", "Bob");

		assertEquals(Arrays.asList((Object) i_song), Arrays.asList(m_library.search(new pString.pTextMatch("metadata.album:Blue")).getObjectList()));
		// plain text: a word of the title, through the search index of the columns the library searches
		assertEquals(Arrays.asList((Object) i_other), Arrays.asList(m_library.search(new pString.pTextMatch("other")).getObjectList()));
	}

	@Test
	public void playlistKeepsItsOrderAfterReopening() throws Throwable {
		pMediaDocument i_a = addSong("a.mp3", "Blue", "Ann");
		pMediaDocument i_b = addSong("b.mp3", "Blue", "Ann");
		pMediaDocument i_c = addSong("c.mp3", "Red", "Bob");
		pMediaDocumentGroup i_playlist = m_library.addNewPlaylist("Mix", null);
		assertTrue(m_library.copyToGroup(new Object[] { i_c, i_a, i_b }, i_playlist).get());

		File i_folder = m_library.getFolder();
		pMediaLibrary.closeLibrary(m_library, this);
		m_library = pMediaLibrary.openLibrary(i_folder, this, true);

		List<File> i_files = new ArrayList<File>();
		pMediaDocumentGroup i_read = m_library.getMediaDocumentGroup("playlists.medias", "Mix");
		for (Object i_obj : i_read.getObjectList(i_read.getListComparator())) {
			i_files.add(((pMediaDocument) i_obj).getFile());
		}
		assertEquals(Arrays.asList(i_c.getFile(), i_a.getFile(), i_b.getFile()), i_files);
	}

	@Test
	public void denyFilterRejectsOnlyWhatItNames() throws Throwable {
		pMediaDocument i_song = addSong("song.mp3", "Blue", "Ann");
		pMediaDocument i_other = addSong("other.mp3", "Red", "Bob");
		pFilter_Deny i_deny = m_library.getFilterDeny("kid");
		assertTrue(i_deny.accept(i_song));

		pMediaDocumentGroup i_album = group(m_library, "music.albums", "Blue", "Ann");
		assertTrue(i_deny.add(i_album));
		assertFalse(i_deny.accept(i_album));
		assertFalse(i_deny.accept(i_song));
		assertTrue(i_deny.accept(i_other));
		// an artist is rejected only when all of its albums are
		assertFalse(i_deny.accept(groupGroup(m_library, "music.artists", "Ann")));
		assertTrue(i_deny.accept(groupGroup(m_library, "music.artists", "Bob")));
		// another user's filter is not touched
		assertTrue(m_library.getFilterDeny("adult").accept(i_song));
	}

	@Test
	public void denyFilterRejectsADeniedSongWithNoDeniedGroup() throws Throwable {
		pMediaDocument i_song = addSong("song.mp3", "Blue", "Ann");
		pFilter_Deny i_deny = m_library.getFilterDeny("kid");
		assertTrue(i_deny.add(i_song));
		assertFalse(i_deny.accept(i_song));
	}

	@Test
	public void allowFilterAcceptsOnlyWhatItNames() throws Throwable {
		pMediaDocument i_song = addSong("song.mp3", "Blue", "Ann");
		pMediaDocument i_other = addSong("other.mp3", "Red", "Bob");
		pFilter_Allow i_allow = m_library.getFilterAllow("kid");
		assertFalse(i_allow.accept(i_song));

		pMediaDocumentGroup i_album = group(m_library, "music.albums", "Blue", "Ann");
		assertTrue(i_allow.add(i_album));
		assertTrue(i_allow.accept(i_album));
		assertTrue(i_allow.accept(i_song));
		assertFalse(i_allow.accept(i_other));
		// a single document can be granted on its own
		assertTrue(i_allow.add(i_other));
		assertTrue(i_allow.accept(i_other));
	}

	/**
	 * The library's import task (tasks.0) takes the shortcuts dropped in its "import" folder: the
	 * file a shortcut names, here one with a '+' in its name, is added and the shortcut removed.
	 */
	@Test
	public void shortcutInTheImportFolderAddsItsFile() throws Throwable {
		File i_file = new File(m_media, "Salt+Pepper (2012).mp4");
		Files.copy(s_video.toPath(), i_file.toPath());
		File i_import = new File(m_library.getFolder(), "import");
		i_import.mkdirs();
		File i_shortcut = new File(i_import, "film.url");
		Files.write(i_shortcut.toPath(), ("[InternetShortcut]\r\nURL=" + i_file.toURI() + "\r\n").getBytes(StandardCharsets.US_ASCII));
		i_shortcut.setLastModified(System.currentTimeMillis() - 1000);

		assertTrue(m_library.getUserJob("tasks.0").execute(true));
		assertFalse(i_shortcut.exists());
		// the add runs in the background
		for (int i = 0; i < 300 && find("movies.medias", i_file) == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull(find("movies.medias", i_file));
	}

	/** A task of the user's that imports a folder leaves out the media list its values disable. */
	@Test
	public void userTaskLeavesOutTheListItDisables() throws Throwable {
		File i_file = new File(m_media, "The Film (2010).mp4");
		Files.copy(s_video.toPath(), i_file.toPath());
		pAutoAddFileJob i_job = m_library.createUserJob();
		i_job.setFolder(m_media);
		((pRegisteredObject) i_job).putValue("disabled.movies.medias", "true");
		assertTrue(i_job.execute(true));
		assertNull(find("movies.medias", i_file));
	}

	@Test
	public void playlistHoldsItsMaximumSize() throws Throwable {
		pMediaDocument i_a = addSong("a.mp3", "Blue", "Ann");
		pMediaDocument i_b = addSong("b.mp3", "Blue", "Ann");
		Map<String, Object> i_properties = new HashMap<String, Object>();
		i_properties.put("maxsize", "2");
		pMediaDocumentGroup i_playlist = m_library.addNewPlaylist("Mix", i_properties);
		assertTrue(m_library.copyToGroup(new Object[] { i_a, i_b }, i_playlist).get());
		assertEquals(2, i_playlist.size());
	}

	/** An episode asked for by its id ("mid-" and the id) is found only by its whole id. */
	@Test
	public void seasonPlaylistOfAnEpisodeIdTakesOnlyThatEpisode() throws Throwable {
		pMediaDocument i_episode = addVideo("Show Name S01E02.mp4", "tvshows.medias");
		pMediaDocumentGroup i_season = group(m_library, "tvshows.seasons", "Show Name", "Season 1");
		Map<String, Object> i_options = new HashMap<String, Object>();
		i_options.put("param.episode", "mid-" + i_episode.getID());
		assertEquals(1, i_season.toFileListDocument(i_options).size());
		i_options.put("param.episode", "mid-" + i_episode.getID() + "2");
		assertEquals(0, i_season.toFileListDocument(i_options).size());
	}

	/** Playing the next-to-last episode of a season recommends the last one. */
	@Test
	public void nextToLastEpisodePlayedRecommendsTheLast() throws Throwable {
		pMediaDocument i_first = addVideo("Show Name S01E01.mp4", "tvshows.medias");
		pMediaDocument i_last = addVideo("Show Name S01E02.mp4", "tvshows.medias");
		pPlaylists_Playlist_Recommended i_recommended = ((pPlaylists_Default) m_library.getObjectList("playlists.default")).getRecommended("ann");
		i_recommended.played(i_first);
		assertTrue(i_recommended.contains(i_last));
	}

	/** A web page added with the caller's title, year and provider is filed under them, not the page's title. */
	@Test
	public void webPageTakesTheCallersTitleYearAndProvider() throws Throwable {
		HttpServer i_site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		i_site.createContext("/", p_exchange -> {
			byte[] i_page = "<html><head><title>Watch Now</title></head></html>".getBytes(StandardCharsets.UTF_8);
			p_exchange.sendResponseHeaders(200, i_page.length);
			p_exchange.getResponseBody().write(i_page);
			p_exchange.close();
		});
		i_site.start();
		try {
			pMediaLibrary.pMediaLibrary_FutureTask i_task = m_library.add(new URL("http://localhost:" + i_site.getAddress().getPort() + "/alien"),
					metadata("metadata.title", "Alien", "metadata.year", "1979", "metadata.provider", "web"), null);
			assertNotNull(i_task);
			assertTrue(i_task.get());
		}
		finally {
			i_site.stop(0);
		}
		assertTrue(new File(m_library.getFolder(), "medias/Movies/Alien (1979)/Alien (1979)-web.url").isFile());
	}

	/** A movie part without a year in its name takes the year of its folder. */
	@Test
	public void moviePartTakesTheYearOfItsFolder() {
		assertEquals("1979", pMovies_Media.getDefaultYear(new File("Alien (1979)", "Alien (1).mkv")));
	}

	/** A text column without a comparison of its own (copyright) sorts its songs by their text. */
	@Test
	public void songsSortByCopyright() throws Throwable {
		pMediaDocument[] i_songs = new pMediaDocument[2];
		for (int i = 0; i < 2; i++) {
			File i_file = new File(m_media, i + ".mp3");
			Files.write(i_file.toPath(), new byte[64]);
			assertTrue(m_library.add(i_file, metadata("metadata.type", "Music", "metadata.title", "t" + i, "metadata.copyright", i == 0 ? "(c) Ann" : "(c) Bob"), null).get());
			i_songs[i] = find("music.medias", i_file);
		}
		assertTrue(pMediaUtil.METADATA_TYPE.COPYRIGHT.compare(i_songs[0], i_songs[1]) < 0);
		assertTrue(pMediaUtil.METADATA_TYPE.COPYRIGHT.compare(i_songs[1], i_songs[0]) > 0);
	}
}
