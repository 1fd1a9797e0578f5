package tv.selridor.fwrk.tmdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroup;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.plugin.pPluginManager;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.stubs.tmdb.TMDBStandInServer;

/**
 * Movie metadata from TMDB through pTMDBPlugin, as the program gets it: the plug-in is started by
 * the plug-in manager, a movie file is added to a library, and the library looks the movie up
 * through the providers the plug-in registered (on its own once the file is added, and through
 * its find-metadata). TMDB itself is the stand-in server of stubs/ (HTTPS on localhost, trusted
 * through the trust store this run sets), reached through the settings api.(*).url.base and
 * api.(*).api.key.
 */
public class pTMDBPluginTest {

	private static final String KEY = "test-key";
	private static final long TIMEOUT = 60000L;
	private static TMDBStandInServer s_server;
	private static pMediaLibrary s_library;

	@BeforeClass
	public static void start() throws Throwable {
		File i_home = Files.createTempDirectory("tmdb-test").toFile();
		for (String i_name : new String[] { "config", "temp", "local" }) {
			if (System.getProperty("framework.(*).folder." + i_name) == null) {
				System.setProperty("framework.(*).folder." + i_name, new File(i_home, i_name).getAbsolutePath());
			}
		}
		File[] i_stores = TMDBStandInServer.createKeyStores(new File(i_home, "tls"), "stand-in");
		System.setProperty("javax.net.ssl.trustStore", i_stores[1].getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
		s_server = TMDBStandInServer.start(0, i_stores[0], "stand-in".toCharArray(), KEY, new File(TMDBStandInServer.DEFAULT_DATA_FILE));

		// The same settings layer as the command line's -prop name=value.
		pProperties i_settings = new pProperties();
		i_settings.setProperty("api.(*).url.base", s_server.getBaseURL());
		i_settings.setProperty("api.(*).api.key", KEY);
		i_settings.setProperty("client.http.(default).cache.folder", new File(i_home, "cache").getAbsolutePath());
		pConfigHandler.addStaticProperties(i_settings);

		// Started from the framework's plug-in list when the framework runs; else as -plugin does.
		pPluginManager i_manager = pFramework.getDefaultInstance().getPluginManager();
		if (i_manager == null || i_manager.getPlugin(pTMDBPlugin.class) == null) {
			assertTrue(new pPluginManager("tmdb-test").registerPlugin(pTMDBPlugin.class.getName(), true));
		}

		s_library = pMediaLibrary.openLibrary(new File(i_home, "library"), pTMDBPluginTest.class, true);
	}

	@AfterClass
	public static void stop() {
		pMediaLibrary.closeLibrary(s_library, pTMDBPluginTest.class);
		s_server.stop();
	}

	private static pMediaDocument addMovie(String p_name) throws Exception {
		File i_file = new File(s_library.getFolder(), p_name);
		Files.write(i_file.toPath(), new byte[1024]);
		s_library.add(i_file).get();
		pMediaDocument i_doc = s_library.getMediaDocument("movies.medias", i_file);
		assertNotNull(i_doc);
		return i_doc;
	}

	/** The movie (list movies.movies) the file belongs to. */
	private static pMediaDocumentGroup movieOf(pMediaDocument p_doc) {
		for (Object i_movie : s_library.getObjectList("movies.movies").getList().getObjectList()) {
			for (Object i_doc : ((pMediaDocumentGroup) i_movie).getObjectList()) {
				if (i_doc == p_doc) {
					return (pMediaDocumentGroup) i_movie;
				}
			}
		}
		return null;
	}

	@Test
	public void movieAddedToTheLibraryGetsItsMetadataFromTMDB() throws Exception {
		pMediaDocument i_doc = addMovie("The Lighthouse Keeper (2019).mkv");
		pMediaDocumentGroup i_movie = movieOf(i_doc);
		assertNotNull(i_movie);

		// The library looks the new movie up on its own; its poster is saved last.
		File i_poster = i_movie.getDefaultPosterFile();
		for (long i_end = System.currentTimeMillis() + TIMEOUT; !i_poster.isFile() && System.currentTimeMillis() < i_end;) {
			Thread.sleep(100);
		}

		assertEquals("The Lighthouse Keeper", i_movie.getValue("async.metadata.title"));
		assertEquals("2019", i_movie.getValue("async.metadata.year"));
		assertEquals("A retired sailor takes the night watch on a remote island & finds the light keeps its own log.",
				i_movie.getValue("async.metadata.description"));
		assertEquals("|Drama|Mystery", i_movie.getValue("async.metadata.genre"));
		assertEquals("|Edmund Hale|Mara Lindqvist", i_movie.getValue("async.metadata.actors"));
		assertEquals(",tmdb:/lk-poster-en.jpg dim:500x750 iso639-1:en,tmdb:/lk-poster-fr.jpg dim:500x750 iso639-1:fr",
				i_movie.getValue("async.metadata.poster.uris"));

		// The poster saved is the stand-in's first poster, at its original size.
		BufferedImage i_image = ImageIO.read(i_poster);
		assertEquals(500, i_image.getWidth());
		assertEquals(750, i_image.getHeight());

		// The find-metadata action answers the same.
		assertEquals("The Lighthouse Keeper", s_library.findMetadata(i_doc, "async.metadata.title"));
	}

	@Test
	public void titleMatchesAreToldApartByTheirDirector() throws Exception {
		// Two movies are titled Harbor Lights; 9104 is the one Ruth Okafor directed (she acts in neither).
		Map<String, Object> i_hint = new HashMap<>();
		i_hint.put("metadata.directors", "Ruth Okafor");
		TMDBMovie i_movie = TMDBApiClient.getDefaultInstance().getMovieByTitle2("Harbor Lights", "Harbor Lights", null, null, i_hint);
		assertEquals("9104", i_movie.getID());
	}

	@Test
	public void nameTheDataSetLacksLeavesTheMetadataAsItWas() throws Exception {
		pMediaDocument i_doc = addMovie("Nothing Like This (2001).mkv");
		String i_title = pStringProviders.getDefaultInstance("metadata.title", false).toString(i_doc);

		// TMDB is asked for the name, and finds nothing.
		for (long i_end = System.currentTimeMillis() + TIMEOUT; !s_server.getRequests().contains("GET /3/search/movie?query=Nothing Like This")
				&& System.currentTimeMillis() < i_end;) {
			Thread.sleep(100);
		}
		assertTrue(s_server.getRequests().contains("GET /3/search/movie?query=Nothing Like This"));
		assertNull(s_library.findMetadata(i_doc, "async.metadata.title"));
		assertNull(s_library.findMetadata(i_doc, "async.metadata.description"));

		assertEquals(i_title, pStringProviders.getDefaultInstance("metadata.title", false).toString(i_doc));
		assertNull(i_doc.getValue("async.metadata.title"));
		assertFalse(movieOf(i_doc).getDefaultPosterFile().isFile());
	}
}
