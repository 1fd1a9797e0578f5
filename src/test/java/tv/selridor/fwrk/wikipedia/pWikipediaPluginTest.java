package tv.selridor.fwrk.wikipedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.fwrk.tmdb.TMDBApiClient;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.stubs.wikipedia.WikipediaStandIn;

/**
 * Episode descriptions from Wikipedia as the program joins it: the framework starts its plug-ins
 * (with pWikipediaPlugin), an episode file named "Show SxxEyy" is added to a library, and the
 * library's find-metadata job asks the plug-in's providers, which read the show's list-of-episodes
 * page from the Wikipedia stand-in (stubs/) on localhost, its base URL given as -prop gives it.
 */
public class pWikipediaPluginTest {

	private static WikipediaStandIn s_server;
	private static pMediaLibrary s_library;

	@BeforeClass
	public static void start() throws Throwable {
		s_server = WikipediaStandIn.start();
		// pFramework initialises once per JVM: start it (with its plug-in list) unless a test did.
		if (!pFramework.getDefaultInstance().isStarted()) {
			File i_home = Files.createTempDirectory("wikipedia-test").toFile();
			for (String i_name : new String[] { "config", "temp", "local" })
				System.setProperty("framework.(*).folder." + i_name, new File(i_home, i_name).getAbsolutePath());
			System.setProperty("pfwrk.user.dir", i_home.getAbsolutePath());
			pFramework.main(new String[] { "-class", NoTarget.class.getName() });
		}
		// As the plug-in list registers it (nothing more happens when the list already has it).
		pFramework.getDefaultInstance().getPluginManager().registerPlugin(pWikipediaPlugin.class.getName(), true);
		pProperties i_props = new pProperties();
		i_props.setProperty("api.(class:" + WikipediaAPIClient.class.getName() + ").url.base", s_server.getBaseUrl());
		// The TMDB plug-in of the list looks the episode up too: its base URL points at a closed localhost port.
		try (ServerSocket i_socket = new ServerSocket(0)) {
			i_props.setProperty("api.(class:" + TMDBApiClient.class.getName() + ").url.base", "https://localhost:" + i_socket.getLocalPort());
		}
		pConfigHandler.addStaticProperties(i_props);
		s_library = pMediaLibrary.openLibrary(Files.createTempDirectory("wikipedia-library").toFile(), pWikipediaPluginTest.class, true);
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

	private static String description(String p_name, String p_year) throws Exception {
		File i_file = new File(Files.createTempDirectory("wikipedia-show").toFile(), p_name);
		Files.write(i_file.toPath(), new byte[16]);
		Map<CharSequence, Object> i_metadata = new HashMap<>();
		if (p_year != null)
			i_metadata.put("metadata.year", p_year);
		s_library.add(i_file, new pMapUtil.pReadOnlyMap_Map<CharSequence, Object>(i_metadata), null).get();
		pTVShows_Episode i_episode = (pTVShows_Episode) s_library.getMediaDocument(i_file);
		assertNotNull(p_name + " added", i_episode);
		// The add queues the library's own find-metadata job; while it is queued another one for
		// the episode is refused (null), so it is asked for again until it runs.
		pMediaLibrary.pMediaLibrary_FutureTask i_task = null;
		for (int i = 0; i < 500 && (i_task = s_library.findMetadata(null, i_episode, true, true)) == null; i++)
			Thread.sleep(20);
		i_task.get();
		return String.valueOf(i_episode.getValue("async.metadata.description"));
	}

	@Test
	public void episodeGetsItsDescriptionFromTheListOfEpisodes() throws Exception {
		assertEquals("Record tides flood the harbour road while two rival skippers refuse to move their boats.", description("Harbour Watch S01E02.mkv", null));
	}

	/** A show's year names its own page ("List of Lantern Bay episodes (2005)"), not the older show's. */
	@Test
	public void showYearPicksThePageWithThatYear() throws Exception {
		assertEquals("A surfer vanishes near the reef and the station's sonar picks up something large.", description("Lantern Bay S01E02.mkv", "2005"));
	}

	/** An episode whose number's row aired on another date is found by its episode id's row, on the same page. */
	@Test
	public void episodeIdRowIsTriedWhenTheNumberRowAiredOnAnotherDate() throws Exception {
		assertEquals("A year later the station is threatened with closure as a storm builds offshore.",
				WikipediaAPIClient.getInstance().getTVEpisodeDescription2("Harbour Watch", null, "5", "2", "1", "4"));
	}
}
