/*
 * Tests of adding pages by URL to a media library, each one in a fresh library. Class setup points
 * the framework's folders at a scratch folder and starts the local site server. It saves the JVM's
 * http proxy properties and points them at that server, so links on the sites' real hosts are
 * answered locally, and starts the media plug-in so its providers are registered. Class teardown
 * restores the proxy properties and stops the server. Two helpers find a group in a library list
 * by name and additional name, and a document in a group by title.
 */
package tv.selridor.fwrk.media.library.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.stubs.provider.ProviderSiteStandIn;

/**
 * A page added by URL, as the viewer's add-url handler does it (pMediaLibrary.add with the URL and the
 * request's metadata), through the providers the media plug-in joins. The pages come from the stand-in
 * under stubs/ (tv.selridor.stubs.provider.ProviderSiteStandIn); the providers take links on the sites'
 * own hosts, which reach the stand-in through the JVM's proxy settings pointed at localhost.
 */
public class pProviderClientTest {

	/**
	 * As a class rule, one temporary root serves every test; the framework folders set in start
	 * live under it, and each test's library takes a new subfolder of it.
	 */
	@ClassRule
	public static TemporaryFolder s_folder = new TemporaryFolder();

	/**
	 * The JVM proxy properties that start overwrites; s_proxy holds their earlier values in the
	 * same order, with null meaning the property was unset.
	 */
	private static final String[] PROXY = { "http.proxyHost", "http.proxyPort" };
	private static final String[] s_proxy = new String[PROXY.length];

	/**
	 * Started once for all tests; tests read its request log to see which paths the providers
	 * fetched.
	 */
	private static ProviderSiteStandIn s_site;

	/**
	 * Opened in open and closed in close, so no test sees entries another test added.
	 */
	private pMediaLibrary m_library;

	/**
	 * The folder properties are set before the plug-in starts, so the program's settings, caches
	 * and working files go to the scratch folder.
	 */
	@BeforeClass
	public static void start() throws Exception {
		// settings, caches and working files of the program go to the scratch folder
		for (String i_name : new String[] { "config", "temp", "local" }) {
			System.setProperty("framework.(*).folder." + i_name, new File(s_folder.getRoot(), i_name).getAbsolutePath());
		}
		s_site = new ProviderSiteStandIn(ProviderSiteStandIn.defaultData());
		// The old values are saved before they are overwritten, so stop can put them back.
		for (int i = 0; i < PROXY.length; i++) {
			s_proxy[i] = System.getProperty(PROXY[i]);
		}
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", s_site.getBaseUrl().substring(s_site.getBaseUrl().lastIndexOf(':') + 1));
		// the media plug-in joins the providers (each registers for its hosts) when it starts
		pMediaPlugin.getDefaultInstance();
	}

	@AfterClass
	public static void stop() {
		for (int i = 0; i < PROXY.length; i++) {
			// A property that had no value is cleared rather than set, because System.setProperty
			// throws a NullPointerException on a null value.
			if (s_proxy[i] == null) {
				System.clearProperty(PROXY[i]);
			}
			else {
				System.setProperty(PROXY[i], s_proxy[i]);
			}
		}
		s_site.stop();
	}

	@Before
	public void open() throws Throwable {
		// Each test gets a new folder from the class rule, and the test itself is passed as the
		// owner that close later hands back to closeLibrary.
		m_library = pMediaLibrary.openLibrary(new File(s_folder.newFolder(), "library"), this, true);
	}

	@After
	public void close() {
		pMediaLibrary.closeLibrary(m_library, this);
	}

	/** What the add-url handler passes when the request names no metadata. */
	private static pMapUtil.pReadOnlyMap<CharSequence, Object> noMetadata() {
		// An empty HashMap wrapped read-only, so the add call gets no title, year or other hints
		// from the request.
		return new pMapUtil.pReadOnlyMap_Map<CharSequence, Object>(new HashMap<CharSequence, Object>());
	}

	/**
	 * A linear scan of the list's objects that casts each one to a group; it returns the first
	 * group whose name and additional name both match, or null when none does.
	 */
	private pMediaLibrary.pMediaDocumentGroup group(String p_list, String p_name, String p_additional) {
		for (Object i_obj : m_library.getList(p_list).getObjectList()) {
			pMediaLibrary.pMediaDocumentGroup i_group = (pMediaLibrary.pMediaDocumentGroup) i_obj;
			if (i_group.getName().equals(p_name) && pString.equals(i_group.getAdditionalName(), p_additional)) {
				return i_group;
			}
		}
		return null;
	}

	private static pMediaLibrary.pMediaDocument document(pMediaLibrary.pMediaDocumentGroup p_group, String p_title) {
		for (Object i_obj : p_group.getObjectList()) {
			// Objects that are not documents are skipped; a null title takes the first document,
			// otherwise metadata.title must equal it.
			if (i_obj instanceof pMediaLibrary.pMediaDocument
					&& (p_title == null || p_title.equals(((pMediaLibrary.pMediaDocument) i_obj).getValue("metadata.title")))) {
				return (pMediaLibrary.pMediaDocument) i_obj;
			}
		}
		return null;
	}

	@Test
	public void titlePageAddedByURLBecomesAMovieWithTitleYearSummaryAndImage() throws Exception {
		// add returns a task only when a provider takes the URL, and the task's result is true
		// once the entry has been added.
		pMediaLibrary.pMediaLibrary_FutureTask i_task = m_library.add(new URL("http://www.amazon.co.uk/gp/video/detail/70001"), noMetadata(), null);
		assertNotNull("the Amazon provider takes the page", i_task);
		assertTrue(i_task.get());

		// Movies are grouped under the page's title as name and its year as additional name.
		pMediaLibrary.pMediaDocumentGroup i_movie = group("movies.movies", "The Lighthouse Keeper", "2016");
		assertNotNull("a movie under the page's title and year", i_movie);
		pMediaLibrary.pMediaDocument i_doc = document(i_movie, null);
		assertEquals("amazon", i_doc.getValue("metadata.provider"));
		assertEquals("A keeper on a remote island finds a logbook that rewrites the history of the coast.", i_doc.getValue("metadata.description"));
		// the page's packshot is kept beside the entry's shortcut as the folder image
		File i_image = new File(i_doc.getResolvedFile().getParentFile(), "Folder.jpg");
		assertTrue(i_image.isFile());
		assertNotNull(ImageIO.read(i_image));
	}

	@Test
	public void pageWithoutTheTitleBlockLeavesTheLibraryUnchanged() throws Exception {
		// Counts taken before the add, so the comparisons below are against the library as it was.
		int i_movies = m_library.getList("movies.movies").getObjectList().length;
		int i_medias = m_library.getList("movies.medias").getObjectList().length;

		// A null task means no entry was made, although the request log shows that the provider
		// did fetch the page.
		assertNull(m_library.add(new URL("http://www.amazon.co.uk/gp/video/detail/70009"), noMetadata(), null));

		assertTrue(s_site.getRequests().contains("/gp/video/detail/70009"));
		assertEquals(i_movies, m_library.getList("movies.movies").getObjectList().length);
		assertEquals(i_medias, m_library.getList("movies.medias").getObjectList().length);
		// A .url file anywhere under the library folder would mean a shortcut was written despite
		// the refusal.
		assertFalse("no shortcut written", hasShortcut(m_library.getFolder()));
	}

	/**
	 * Recursive walk; listFiles returns null for a path that is not a readable folder, which
	 * counts as having no shortcut.
	 */
	private static boolean hasShortcut(File p_folder) {
		File[] i_files = p_folder.listFiles();
		if (i_files != null) {
			for (File i_file : i_files) {
				if (i_file.isDirectory() ? hasShortcut(i_file) : i_file.getName().endsWith(".url")) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void scheduledIPlayerTaskAddsTheTitlesItsSeedPageLinks() throws Exception {
		// the provider's settings, as the viewer's set-properties action writes them
		pBBCiPlayerMedia.m_data_default_client.getConfigHandler().setString(pBBCiPlayerMedia.PROP_API_URL_BASE, s_site.getBaseUrl());
		// Both settings go to the provider's shared default client: the API base at the site
		// server and the search at its /seed page.
		pBBCiPlayerMedia.m_data_default_client.getConfigHandler().setString(pBBCiPlayerMedia.PROP_API_URL_SEARCH, s_site.getBaseUrl() + "/seed");

		// what the library's scheduled iPlayer task runs
		AtomicBoolean i_continue = new AtomicBoolean(true);
		// The flag stays true, so the purge-and-add run is never told to stop; the client map it
		// returns is what findMovies then works from.
		Map<String, pProviderClient> i_cache = new pBBCiPlayerMedia(null).purgeAndAdd(m_library, i_continue);
		pBBCiPlayerMedia.findMovies(m_library, i_cache);
		// each title found is added by a library task of its own
		for (long i_end = System.currentTimeMillis() + 20000; m_library.getList("movies.movies").getObjectList().length < 3
				&& System.currentTimeMillis() < i_end;) {
			// The loop polls every 100 ms for up to 20 s until three movies are listed; if time
			// runs out it just ends, and the assertions below name the missing title.
			Thread.sleep(100);
		}

		for (String[] i_title : new String[][] { { "The Lighthouse Keeper", "2016" }, { "Paper Harbour", "2019" }, { "Night Signal", "2021" } }) {
			pMediaLibrary.pMediaDocumentGroup i_movie = group("movies.movies", i_title[0], i_title[1]);
			assertNotNull(i_title[0], i_movie);
			assertTrue(m_library.hasProvider(i_movie, "iplayer"));
		}
		// The exact count, taken once the loop has ended, shows that no fourth title was added.
		assertEquals("the article the seed page does not link stays out", 3, m_library.getList("movies.movies").getObjectList().length);
	}

	@Test
	public void showAddedByURLBecomesItsFeedsEpisodes() throws Exception {
		pMediaLibrary.pMediaLibrary_FutureTask i_task = m_library.add(new URL("http://www.crunchyroll.com/tide-runners"), noMetadata(), null);
		assertNotNull("the Crunchyroll provider takes the show", i_task);
		assertTrue(i_task.get());

		// The provider reads the show's episodes from its RSS feed rather than from the show page.
		assertTrue("read from the show's feed", s_site.getRequests().contains("/tide-runners.rss"));
		// Episodes are grouped into seasons, with the show's title as name and the season as
		// additional name.
		pMediaLibrary.pMediaDocumentGroup i_season = group("tvshows.seasons", "Tide Runners", "Season 1");
		assertNotNull(i_season);
		pMediaLibrary.pMediaDocument i_episode = document(i_season, "Spring Tide");
		assertNotNull(i_episode);
		// The episode number is stored and read back as text.
		assertEquals("2", i_episode.getValue("metadata.tv.episode"));
		assertEquals("crunchyroll", i_episode.getValue("metadata.provider"));
		assertNotNull(document(i_season, "Low Water"));
		assertTrue(new File(i_episode.getResolvedFile().getParentFile(), "Folder.jpg").isFile());
	}

	@Test
	public void showWhosePathBeginsWithASiteSectionWordIsAShow() {
		// "i" and "home" name site sections; "/inlet-ferry" is a show's page
		assertTrue(new pCrunchyrollMedia((String) null).create("http://www.crunchyroll.com/inlet-ferry") instanceof pCrunchyrollTVShow);
	}

	@Test
	public void filmPageGivesTheRunningTimeOfItsDurationElement() throws Exception {
		String i_body = "<html><body><time datetime=\"PT1H45M\">1 hour, 45 minutes</time></body></html>";
		// PT1H45M, an ISO 8601 duration of 1 hour 45 minutes, is expected as 1:45:00 in hours,
		// minutes and seconds.
		assertEquals("1:45:00", new pITVHubMedia("http://www.itv.com/hub/inlet-ferry", i_body).getDuration());
	}
}
