/*
 * Builds a small CBZ archive in a temporary folder and checks what the library's lookups report
 * for it while the CBZ plug-in runs. start() prepares the media utilities and then registers the
 * plug-in through a manager shared by the whole class, and stop() unregisters it through that same
 * manager. The test writes two pages out of name order plus a ComicInfo.xml. It then reads them
 * back through the "virtual.folder" and "metadata.artwork" object providers and the string
 * metadata providers, each looked up by name.
 */
package tv.selridor.fwrk.cbz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tv.selridor.fwrk.document.file.pCBZImageFileDocumentType;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.plugin.pPluginManager;
import tv.selridor.ptools.io.util.pFolderUtil;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectProviders;

/**
 * Comic books in ZIP archives as the library reads them: the plug-in is registered and started by
 * class name; the pages come from the archive's virtual folder, the cover is the first page and
 * the book's data comes from its ComicInfo.xml.
 */
public class pCBZPluginTest
{
	/**
	 * As a class rule, the folder is created once before start() and removed after stop(), so
	 * every test in the class shares it.
	 */
	@ClassRule
	public static TemporaryFolder s_folder = new TemporaryFolder();

	/**
	 * One manager for the whole class, so the plug-in registered in start() is the one stop()
	 * unregisters.
	 */
	private static final pPluginManager s_manager = new pPluginManager("cbz-test");

	@BeforeClass
	public static void start()
	{
		// the program sets up the media utilities (metadata types, default providers) before it
		// starts the plug-ins
		pMediaUtil.getDefaultInstance();
		// If the registration is refused, this fails and none of the tests run.
		assertTrue(s_manager.registerPlugin(pCBZPlugin.class.getName(), true));
	}

	@AfterClass
	public static void stop()
	{
		s_manager.unregisterPlugin(pCBZPlugin.getDefaultInstance(), true);
	}

	/**
	 * Writes one zip entry holding a blank PNG of the given size; only the size tells the pages
	 * apart.
	 */
	private static void page(ZipOutputStream p_zip, String p_name, int p_width, int p_height) throws Exception
	{
		p_zip.putNextEntry(new ZipEntry(p_name));
		ImageIO.write(new BufferedImage(p_width, p_height, BufferedImage.TYPE_INT_RGB), "png", p_zip);
		p_zip.closeEntry();
	}

	@Test
	public void pagesCoverAndComicInfo() throws Exception
	{
		File i_file = new File(s_folder.getRoot(), "comic.cbz");
		try (ZipOutputStream i_zip = new ZipOutputStream(new FileOutputStream(i_file)))
		{
			// page2 (30 wide) goes in before page1 (60 wide), so entry order and name order
			// differ.
			page(i_zip, "page2.png", 30, 40);
			page(i_zip, "page1.png", 60, 80);
			// ComicInfo.xml is not an image, so the listing below, filtered by the CBZ image
			// document type, should leave it out.
			i_zip.putNextEntry(new ZipEntry("ComicInfo.xml"));
			i_zip.write("<?xml version=\"1.0\"?><ComicInfo><Title>The Comic</Title><Writer>The Writer</Writer></ComicInfo>"
					.getBytes(StandardCharsets.UTF_8));
			i_zip.closeEntry();
		}

		pFolderUtil.pVirtualFolder i_folder = (pFolderUtil.pVirtualFolder) pObjectProviders.getDefaultInstance("virtual.folder").toObject(i_file);
		// Sorted by name, the expected order is page1 then page2, whatever order the entries were
		// written in.
		File[] i_pages = pFilenameUtil.sortFiles(i_folder.listFiles(pCBZImageFileDocumentType.getDefaultInstance()));
		assertArrayEquals(new String[] { "page1.png", "page2.png" },
				Arrays.stream(i_pages).map(File::getName).toArray(String[]::new));

		try (InputStream i_cover = (InputStream) pObjectProviders.getDefaultInstance("metadata.artwork").toObject(i_file))
		{
			// Width 60 is page1's, so the cover is the first page by name, not the first entry
			// written (page2, 30 wide).
			assertEquals(60, ImageIO.read(i_cover).getWidth());
		}
		assertEquals("Book", pStringProviders.getDefaultInstance("metadata.type", false).toString(i_file));
		// Title and author come from the Title and Writer elements of ComicInfo.xml.
		assertEquals("The Comic", pStringProviders.getDefaultInstance("metadata.title", false).toString(i_file));
		assertEquals("The Writer", pStringProviders.getDefaultInstance("metadata.author", false).toString(i_file));
	}
}
