package tv.selridor.fwrk.discogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.data.pMusic_Artist;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.stubs.StandInHttp;
import tv.selridor.stubs.discogs.DiscogsStandIn;

/**
 * Artist metadata from Discogs as the program joins it: the framework starts its plug-ins (with
 * pDiscogsPlugin), an album's songs are added to a library, and the library's find-metadata job
 * asks the plug-in's providers for the artist, which ask the Discogs stand-in (stubs/) over TLS.
 * The run trusts the stand-in's key through javax.net.ssl.trustStore (src/test/resources/tls).
 * Settings are given as -prop gives them (static properties): the stand-in's base URL on localhost
 * and a plain key and secret.
 */
public class pDiscogsPluginTest {

	private static final String KEY = "stand-in-key";
	private static final String SECRET = "stand-in-secret";
	private static DiscogsStandIn s_server;
	private static pMediaLibrary s_library;

	@BeforeClass
	public static void start() throws Throwable {
		// Two entries a page, so a long release list is read through pagination.urls.next.
		s_server = DiscogsStandIn.start(new File("src/test/resources/tls/standin-localhost.p12"), "standin".toCharArray(), KEY, SECRET, 2);
		// pFramework initialises once per JVM: start it (with its plug-in list) unless a test did.
		if (!pFramework.getDefaultInstance().isStarted()) {
			File i_home = Files.createTempDirectory("discogs-test").toFile();
			for (String i_name : new String[] { "config", "temp", "local" })
				System.setProperty("framework.(*).folder." + i_name, new File(i_home, i_name).getAbsolutePath());
			System.setProperty("pfwrk.user.dir", i_home.getAbsolutePath());
			pFramework.main(new String[] { "-class", NoTarget.class.getName() });
		}
		// As the plug-in list registers it (nothing more happens when the list already has it).
		pFramework.getDefaultInstance().getPluginManager().registerPlugin(pDiscogsPlugin.class.getName(), true);
		pProperties i_props = new pProperties();
		String i_client = "api.(class:" + DiscogsApiClient.class.getName() + ").";
		i_props.setProperty(i_client + "url.base", s_server.getBaseUrl());
		i_props.setProperty(i_client + "api.key", KEY);
		i_props.setProperty(i_client + "api.secret", SECRET);
		pConfigHandler.addStaticProperties(i_props);
		s_library = pMediaLibrary.openLibrary(Files.createTempDirectory("discogs-library").toFile(), pDiscogsPluginTest.class, true);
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

	/** Adds the songs of an album and returns the artist the library made of them. */
	private static pMusic_Artist addAlbum(String p_artist, String p_album_artist, String p_album, String... p_titles) throws Exception {
		File i_folder = Files.createTempDirectory("discogs-album").toFile();
		for (String i_title : p_titles) {
			File i_file = new File(i_folder, p_artist + " - " + i_title + ".mp3");
			Files.write(i_file.toPath(), new byte[16]);
			Map<CharSequence, Object> i_metadata = new HashMap<>();
			i_metadata.put("metadata.type", "Music");
			i_metadata.put("metadata.artist", p_artist);
			i_metadata.put("metadata.albumArtist", p_album_artist);
			i_metadata.put("metadata.album", p_album);
			i_metadata.put("metadata.title", i_title);
			s_library.add(i_file, new pMapUtil.pReadOnlyMap_Map<CharSequence, Object>(i_metadata), null).get();
		}
		return (pMusic_Artist) s_library.getMediaDocumentGroupGroup("music.artists", p_artist);
	}

	/**
	 * Runs the library's find-metadata job for the artist. While one the adds queued is waiting,
	 * another is refused (null), so it is asked for again until it runs.
	 */
	private static void findMetadata(pMusic_Artist p_artist) throws Exception {
		pMediaLibrary.pMediaLibrary_FutureTask i_task = null;
		for (int i = 0; i < 500 && (i_task = s_library.findMetadata(null, p_artist, true, true)) == null; i++)
			Thread.sleep(20);
		i_task.get();
	}

	@Test
	public void albumArtistGetsProfileAndImageFromDiscogs() throws Exception {
		pMusic_Artist i_artist = addAlbum("The Quiet Harbours", "The Quiet Harbours", "Harbour Lights", "Lantern Song", "Salt Road");
		findMetadata(i_artist);
		assertEquals("discogs:101", i_artist.getValue("async.metadata.ids"));
		assertEquals("Folk trio from a fishing town, formed in 1998 by Ada Penrose and Tom Reyes; still touring.", i_artist.getValue("async.metadata.description"));
		String i_uris = String.valueOf(i_artist.getValue("async.metadata.image.uris"));
		assertTrue(i_uris, i_uris.startsWith(",discogs:" + s_server.getBaseUrl() + "/images/101/0.jpg thumb:"));
		// The library downloads the first image as the artist's artwork.
		assertTrue(s_server.getRequests().contains("/images/101/0.jpg"));
		BufferedImage i_image = ImageIO.read(i_artist.getDefaultThumbnailFile());
		assertNotNull(i_image);
		assertEquals(600, i_image.getWidth());
	}

	@Test
	public void namesakeIsToldApartByTheAlbumOnItsSecondPageOfReleases() throws Exception {
		pMusic_Artist i_artist = addAlbum("Northern Fields", "Northern Fields", "Open Country", "Open Country");
		findMetadata(i_artist);
		assertEquals("Country duo from the plains.", i_artist.getValue("async.metadata.description"));
		assertTrue(s_server.getRequests().contains("/artists/107/releases?per_page=100&page=2"));
	}

	@Test
	public void artistOnlyOnACompilationIsFoundThroughItsSong() throws Exception {
		pMusic_Artist i_artist = addAlbum("Mira Vale", "Various Artists", "Summer Tides", "Glass Coast");
		findMetadata(i_artist);
		assertEquals("Singer-songwriter heard on one summer compilation.", i_artist.getValue("async.metadata.description"));
	}

	@Test
	public void artistAfterAnUnknownOneInAProfileIsStillLinked() throws Exception {
		String i_text = "[a999] and [a102]";
		String i_html = new ArtistLinkReplacer().replace(Pattern.compile("\\[a={0,1}([0-9]+)\\]").matcher(i_text), i_text);
		assertTrue(i_html, i_html.endsWith(">Ada Penrose</a>"));
	}

	@Test
	public void labelIdInAProfileIsLookedUpAsALabel() throws Exception {
		String i_text = "[l102]";
		String i_html = new LabelLinkReplacer().replace(Pattern.compile("\\[l={0,1}([0-9]+)\\]").matcher(i_text), i_text);
		// 102 is an artist's id; the stand-in has no labels, so nothing is linked.
		assertTrue(s_server.getRequests().toString(), s_server.getRequests().contains("/labels/102"));
		assertEquals("[l102]", i_html);
	}

	@Test
	public void imageOnAnotherHostIsFetchedWithoutTheCredentials() throws Exception {
		// Another HTTPS server on localhost (another port than the API's) that keeps the Authorization it is sent.
		HttpsServer i_images = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		i_images.setHttpsConfigurator(new HttpsConfigurator(StandInHttp.tls(new File("src/test/resources/tls/standin-localhost.p12"), "standin".toCharArray())));
		List<String> i_auth = new CopyOnWriteArrayList<>();
		i_images.createContext("/", ex -> {
			i_auth.add(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
			StandInHttp.send(ex, 200, "image/jpeg", new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		});
		i_images.start();
		try (InputStream i_in = DiscogsApiClient.getInstance().downloadImage("https://localhost:" + i_images.getAddress().getPort() + "/cover.jpg", "*")) {
			assertNotNull(i_in);
			assertEquals("[null]", i_auth.toString());
		} finally {
			i_images.stop(0);
		}
	}
}
