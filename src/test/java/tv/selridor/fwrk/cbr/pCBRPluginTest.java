package tv.selridor.fwrk.cbr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tv.selridor.fwrk.document.file.pCBRImageFileDocumentType;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.plugin.pPluginManager;
import tv.selridor.ptools.io.util.pFolderUtil;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectProviders;

/**
 * Comic books in RAR archives as the library reads them: the plug-in is registered and started by
 * class name; the pages come from the archive's virtual folder and the cover is the first page.
 * comic.cbr (test data: no tool here writes RAR) holds page2.png (2x3), page1.png (4x6) and a
 * ComicInfo.xml titled "The Comic", stored uncompressed.
 */
public class pCBRPluginTest
{
	@ClassRule
	public static TemporaryFolder s_folder = new TemporaryFolder();

	private static final pPluginManager s_manager = new pPluginManager("cbr-test");

	@BeforeClass
	public static void start()
	{
		// the program sets up the media utilities (metadata types, default providers) before it
		// starts the plug-ins
		pMediaUtil.getDefaultInstance();
		assertTrue(s_manager.registerPlugin(pCBRPlugin.class.getName(), true));
	}

	@AfterClass
	public static void stop()
	{
		s_manager.unregisterPlugin(pCBRPlugin.getDefaultInstance(), true);
	}

	@Test
	public void pagesCoverAndComicInfo() throws Exception
	{
		File i_file = new File(s_folder.getRoot(), "comic.cbr");
		try (InputStream i_in = pCBRPluginTest.class.getResourceAsStream("comic.cbr"))
		{
			Files.copy(i_in, i_file.toPath());
		}

		pFolderUtil.pVirtualFolder i_folder = (pFolderUtil.pVirtualFolder) pObjectProviders.getDefaultInstance("virtual.folder").toObject(i_file);
		File[] i_pages = pFilenameUtil.sortFiles(i_folder.listFiles(pCBRImageFileDocumentType.getDefaultInstance()));
		assertArrayEquals(new String[] { "page1.png", "page2.png" },
				Arrays.stream(i_pages).map(File::getName).toArray(String[]::new));

		try (InputStream i_cover = (InputStream) pObjectProviders.getDefaultInstance("metadata.artwork").toObject(i_file))
		{
			assertEquals(4, ImageIO.read(i_cover).getWidth());
		}
		assertEquals("Book", pStringProviders.getDefaultInstance("metadata.type", false).toString(i_file));
		assertEquals("The Comic", pStringProviders.getDefaultInstance("metadata.title", false).toString(i_file));
	}
}
