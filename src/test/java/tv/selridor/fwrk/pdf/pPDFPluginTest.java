package tv.selridor.fwrk.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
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
 * PDF documents as the library reads them (PDFBox): the plug-in is registered and started by class
 * name; the title and author come from the document information and the artwork is a thumbnail of
 * the first page, 600 pixels high. pPDFUtil's main prints titles and writes thumbnails.
 */
public class pPDFPluginTest
{
	@ClassRule
	public static TemporaryFolder s_folder = new TemporaryFolder();

	private static final pPluginManager s_manager = new pPluginManager("pdf-test");

	@BeforeClass
	public static void start()
	{
		// the program sets up the media utilities (metadata types, default providers) before it
		// starts the plug-ins
		pMediaUtil.getDefaultInstance();
		assertTrue(s_manager.registerPlugin(pPDFPlugin.class.getName(), true));
	}

	@AfterClass
	public static void stop()
	{
		s_manager.unregisterPlugin(pPDFPlugin.getDefaultInstance(), true);
	}

	/** A one-page PDF of 2 x 1 inches, half of it filled. */
	private static File write(String p_name, String p_title) throws Exception
	{
		File i_file = new File(s_folder.newFolder(), p_name);
		PDDocument i_doc = new PDDocument();
		try
		{
			PDPage i_page = new PDPage(new PDRectangle(144, 72));
			i_doc.addPage(i_page);
			PDPageContentStream i_content = new PDPageContentStream(i_doc, i_page);
			i_content.setNonStrokingColor(Color.BLUE);
			i_content.fillRect(0, 0, 72, 72);
			i_content.close();
			i_doc.getDocumentInformation().setTitle(p_title);
			i_doc.getDocumentInformation().setAuthor("The Author");
			i_doc.save(i_file);
		}
		finally
		{
			i_doc.close();
		}
		return i_file;
	}

	@Test
	public void titleAuthorAndThumbnail() throws Exception
	{
		File i_file = write("book.pdf", "The Title");

		assertEquals("The Title", pStringProviders.getDefaultInstance("metadata.title", false).toString(i_file));
		assertEquals("The Author", pStringProviders.getDefaultInstance("metadata.author", false).toString(i_file));
		try (InputStream i_in = (InputStream) pObjectProviders.getDefaultInstance("metadata.artwork").toObject(i_file))
		{
			BufferedImage i_thumb = ImageIO.read(i_in);
			assertEquals(600, i_thumb.getHeight());
			assertEquals(1200, i_thumb.getWidth());
		}
		assertTrue(new File(i_file.getParentFile(), "=Thumbs/book.pdf.jpg").isFile());
	}

	@Test
	public void mainPrintsTitlesAndWritesThumbnails() throws Exception
	{
		File i_file = write("other.pdf", "Other Title");

		PrintStream i_out = System.out;
		ByteArrayOutputStream i_buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(i_buffer, true, "UTF-8"));
		try
		{
			pPDFUtil.main(new String[] { "-title", i_file.getAbsolutePath() });
		}
		finally
		{
			System.setOut(i_out);
		}
		assertEquals("Other Title", i_buffer.toString("UTF-8").trim());

		pPDFUtil.main(new String[] { "-thumb", i_file.getAbsolutePath() });
		assertEquals(600, ImageIO.read(new File(i_file.getParentFile(), "=Thumbs/other.pdf.jpg")).getHeight());
	}
}
