package tv.selridor.fwrk.ttvdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.fwrk.tmdb.TMDBApiClient;
import tv.selridor.fwrk.wikipedia.WikipediaAPIClient;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.stubs.ttvdb.TTVDBStandInServer;

/**
 * TheTVDB look-up as the program joins it: the framework starts the plug-ins of its list (with
 * pTTVDBPlugin), an episode file named "Show SxxEyy" is added to a library, and the library's
 * find-metadata job asks the plug-in's providers, which ask the TheTVDB stand-in (stubs/) over TLS.
 * The run trusts the stand-in's key through javax.net.ssl.trustStore (src/test/resources/tls).
 * The client logs in once per run, so the failed login runs first (name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class pTTVDBPluginTest {

	private static final String KEY = "stand-in-key";
	private static TTVDBStandInServer s_server;
	private static pMediaLibrary s_library;

	@BeforeClass
	public static void start() throws Throwable {
		s_server = TTVDBStandInServer.start(0, new File("src/test/resources/tls/standin-localhost.p12"), "standin".toCharArray(), KEY, null, 2);
		// The other plug-ins of the list look the episode up too (TMDB, Wikipedia): their base URLs
		// point at a closed localhost port.
		pProperties i_props = new pProperties();
		try (ServerSocket i_socket = new ServerSocket(0)) {
			for (Class<?> i_client : new Class<?>[] { TMDBApiClient.class, WikipediaAPIClient.class })
				i_props.setProperty("api.(class:" + i_client.getName() + ").url.base", "https://localhost:" + i_socket.getLocalPort());
		}
		pConfigHandler.addStaticProperties(i_props);
		// pFramework initialises once per JVM: start it (with its plug-in list) unless a test did.
		if (!pFramework.getDefaultInstance().isStarted()) {
			File i_home = Files.createTempDirectory("ttvdb-test").toFile();
			for (String i_name : new String[] { "config", "temp", "local" })
				System.setProperty("framework.(*).folder." + i_name, new File(i_home, i_name).getAbsolutePath());
			System.setProperty("pfwrk.user.dir", i_home.getAbsolutePath());
			pFramework.main(new String[] { "-class", NoTarget.class.getName() });
		}
		// The client's settings: both base URLs point at the stand-in on localhost.
		TTVDBClient.getInstance().getUserProperties().setProperty("api.(*).api.url.base", s_server.getBaseURL());
		TTVDBClient.getInstance().getUserProperties().setProperty("api.(*).url.base", s_server.getBaseURL());
		s_library = pMediaLibrary.openLibrary(Files.createTempDirectory("ttvdb-library").toFile(), pTTVDBPluginTest.class, true);
		// The library's own look-up of each added episode is off: a queued one would make the
		// tests' findMetadata a duplicate (null), and the tests ask for the look-up themselves.
		s_library.getUserProperties().setProperty(pMediaLibraryConstants.PROP_LIBRARY_FIND_METADATA_ENABLED, "false");
	}

	public static class NoTarget {
		public static void main(String[] p_args) {
		}
	}

	@AfterClass
	public static void stop() {
		if (s_server != null)
			s_server.stop();
	}

	/** The API key, a plain setting of the client's user properties (no '#': used as it is). */
	private static void apiKey(String p_key) {
		TTVDBClient.getInstance().getUserProperties().setProperty("api.(*).api.key", p_key);
	}

	private static pTVShows_Episode addEpisode(String p_name) throws Exception {
		File i_file = new File(Files.createTempDirectory("ttvdb-show").toFile(), p_name);
		Files.write(i_file.toPath(), new byte[16]);
		s_library.add(i_file).get();
		return (pTVShows_Episode) s_library.getMediaDocument(i_file);
	}

	@Test
	public void a_failedLoginLeavesMetadataAsItWas() throws Exception {
		apiKey("not-the-key");
		pTVShows_Episode i_episode = addEpisode("Quiet Orbit S01E02.mkv");
		String i_show = pStringProviders.getDefaultInstance("metadata.show", false).toString(i_episode);
		s_library.findMetadata(null, i_episode, true, true).get();
		assertNull(i_episode.getValue("async.metadata.title"));
		assertNull(i_episode.getValue("async.metadata.description"));
		assertEquals(i_show, pStringProviders.getDefaultInstance("metadata.show", false).toString(i_episode));
		assertTrue(s_server.getRequests().contains("POST /login"));
		assertTrue(s_server.getRequests().stream().noneMatch(r -> r.startsWith("GET /series")));
	}

	@Test
	public void b_episodeGetsShowSeasonEpisodeAndBannerFromTheTVDB() throws Exception {
		apiKey(KEY);
		pTVShows_Episode i_episode = addEpisode("Harbor Lights S01E02.mkv");
		s_library.findMetadata(null, i_episode, true, true).get();
		assertEquals("Harbor Lights", i_episode.getValue("async.metadata.show"));
		assertEquals("1", i_episode.getValue("async.metadata.season"));
		assertEquals("02", i_episode.getValue("async.metadata.tv.episode"));
		assertEquals("Low Tide", i_episode.getValue("async.metadata.title"));
		assertEquals("A stranded whale splits the town while the harbor master hides a letter.", i_episode.getValue("async.metadata.description"));
		assertEquals("A coastguard crew and a fishing town keep each other afloat through storms, debts and a lighthouse nobody wants to sell.", i_episode.getValue("async.metadata.tvshow.description"));
		String i_uris = String.valueOf(i_episode.getValue("async.metadata.image.uris"));
		assertTrue(i_uris, i_uris.startsWith(",ttvdb:" + s_server.getBaseURL() + "/banners/episodes/81189/349233.jpg"));
		String i_thumb = pStringProviders.getDefaultInstance("resolve.thumbnail.async.metadata.image.uris", false).toString(i_uris.substring(1));
		BufferedImage i_image = ImageIO.read(new URL(i_thumb));
		assertNotNull(i_image);
		assertEquals(400, i_image.getWidth());
	}

	/** The season's own image uris are the series banners the season's series has. */
	@Test
	public void c_seasonGetsTheSeriesBanners() throws Exception {
		apiKey(KEY);
		pTVShows_Episode i_episode = addEpisode("Harbor Lights S01E03.mkv");
		s_library.findMetadata(null, i_episode, true, true).get();
		pTVShows_Season i_season = pTVShows_Episode.getTVShowSeason(i_episode);
		String i_uris = pStringProviders.getDefaultInstance("async.metadata.image.uris", false).toString(i_season);
		assertTrue(i_uris, String.valueOf(i_uris).startsWith(",ttvdb:" + s_server.getBaseURL() + "/banners/graphical/81189-g1.jpg"));
	}

	/** A fetch of the episode list that fails (no server) is made again on the next look-up. */
	@Test
	public void d_episodesAreFetchedAgainAfterAFailedFetch() throws Exception {
		apiKey(KEY);
		SeriesEpisodes i_episodes = ((TvdbSeries) TTVDBClient.getInstance().getTVShowByID("81189", "en")).getEpisodes("en");
		try (ServerSocket i_socket = new ServerSocket(0)) {
			TTVDBClient.getInstance().getUserProperties().setProperty("api.(*).api.url.base", "https://localhost:" + i_socket.getLocalPort());
		}
		try {
			assertNull(i_episodes.getEpisodeById("349234"));
		} finally {
			TTVDBClient.getInstance().getUserProperties().setProperty("api.(*).api.url.base", s_server.getBaseURL());
		}
		assertEquals("Fog Bank", ((TTVDBEpisode) i_episodes.getEpisodeById("349234")).getString("episodeName"));
	}
}
