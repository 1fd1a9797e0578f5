/*
 * Builds a small EPUB in a temporary folder and reads its metadata through the shared string and
 * object providers. The EPUB is a zip holding an OPF package document and a PNG cover. Class setup
 * first creates the default pMediaUtil and then registers the plug-in by class name with a private
 * manager. Class teardown unregisters the plug-in's default instance. The test never calls the
 * plug-in directly; it asks the provider registries by metadata key.
 */
package tv.selridor.fwrk.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.plugin.pPluginManager;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pObjectProviders;

/**
 * EPUB books as the library reads them: the plug-in is registered and started by class name; the
 * title and author come from the book's OPF package document and the artwork is its cover image.
 */
public class pEPUBPluginTest
{
	@ClassRule
	public static TemporaryFolder s_folder = new TemporaryFolder();

	private static final pPluginManager s_manager = new pPluginManager("epub-test");

	@BeforeClass
	public static void start()
	{
		// the program sets up the media utilities (metadata types, default providers) before it
		// starts the plug-ins
		pMediaUtil.getDefaultInstance();
		// The manager answers whether registration worked, so a failure stops the class here
		// instead of showing up later as wrong lookups.
		assertTrue(s_manager.registerPlugin(pEPUBPlugin.class.getName(), true));
	}

	@AfterClass
	public static void stop()
	{
		s_manager.unregisterPlugin(pEPUBPlugin.getDefaultInstance(), true);
	}

	/**
	 * Looks up the string provider registered for the key and turns the book file into that
	 * value's text.
	 */
	private static String get(String p_key, File p_file)
	{
		return pStringProviders.getDefaultInstance(p_key, false).toString(p_file);
	}

	@Test
	public void titleAuthorAndCoverFromTheOPF() throws Exception
	{
		File i_file = new File(s_folder.getRoot(), "book.epub");
		try (ZipOutputStream i_zip = new ZipOutputStream(new FileOutputStream(i_file)))
		{
			i_zip.putNextEntry(new ZipEntry("OEBPS/content.opf"));
			// The illustrator creator comes before the author, so the author and illustrator
			// checks show that opf:role, not document order, decides which creator fills which
			// key.
			i_zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf\">"
					+ "<dc:title>The Book</dc:title>"
					+ "<dc:creator opf:role=\"ill\">The Illustrator</dc:creator>"
					+ "<dc:creator opf:role=\"aut\">The Author</dc:creator>"
					+ "<dc:language>en</dc:language>"
					+ "</metadata>"
					+ "<manifest><item id=\"cover-image\" href=\"images/cover.png\" media-type=\"image/png\"/></manifest>"
					+ "</package>").getBytes(StandardCharsets.UTF_8));
			// Each entry is closed before the next is opened, so the OPF and the image are stored
			// as separate zip entries.
			i_zip.closeEntry();
			i_zip.putNextEntry(new ZipEntry("OEBPS/images/cover.png"));
			// The cover is 30 wide and 45 high, so reading back a height of 45 shows that the
			// artwork stream holds this entry's image.
			ImageIO.write(new BufferedImage(30, 45, BufferedImage.TYPE_INT_RGB), "png", i_zip);
			i_zip.closeEntry();
		}

		assertEquals("The Book", get("metadata.title", i_file));
		assertEquals("The Author", get("metadata.author", i_file));
		assertEquals("The Illustrator", get("metadata.illustrator", i_file));
		// No element in the OPF gives a type; the expected Book comes from the provider for this
		// file.
		assertEquals("Book", get("metadata.type", i_file));
		// The artwork provider hands back an InputStream that the test must close, so it is opened
		// in try-with-resources.
		try (InputStream i_cover = (InputStream) pObjectProviders.getDefaultInstance("metadata.artwork").toObject(i_file))
		{
			assertEquals(45, ImageIO.read(i_cover).getHeight());
		}
	}
}
