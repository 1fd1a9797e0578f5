/*
 * Makes a one-second WMA file with ffmpeg carrying title, artist and album tags, then sets up the
 * media utilities and starts the WMA plug-in once for the whole class. The first test reads the
 * tags back through the string providers looked up by metadata key. The second test captures what
 * the plug-in's main prints for the file. The class rule's folder holds the file and is removed
 * after the class.
 */
package tv.selridor.fwrk.wma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pStringProviders;

/**
 * WMA (ASF) tags as the library reads them through the WMA plug-in (jaudiotagger), and the
 * plug-in's main. The plug-in only reads. The file is made by ffmpeg.
 */
public class pWMAPluginTest
{
	@ClassRule
	public static TemporaryFolder s_folder = new TemporaryFolder();

	private static File s_song;

	@BeforeClass
	public static void start() throws Exception
	{
		s_song = new File(s_folder.getRoot(), "song.wma");
		// The lavfi sine source gives a one-second 440 Hz tone with no input file, "-v error"
		// limits ffmpeg's output to errors, and the three -metadata pairs are the tags the tests
		// read back.
		String[] i_cmd = { "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-c:a", "wmav2",
				"-metadata", "title=Song Title", "-metadata", "artist=The Artist", "-metadata", "album=The Album", s_song.getAbsolutePath() };
		// If ffmpeg does not exit with 0, class setup fails, so no test runs against a missing or
		// partial file.
		assertEquals(0, new ProcessBuilder(i_cmd).inheritIO().start().waitFor());
		// the program sets up the media utilities (metadata types, default providers) before it
		// starts the plug-ins
		pMediaUtil.getDefaultInstance();
		pWMAPlugin.getDefaultInstance().start();
	}

	@AfterClass
	public static void stop()
	{
		pWMAPlugin.getDefaultInstance().stop();
	}

	@Test
	public void tagsAreReadIntoMetadata()
	{
		// Each provider, looked up by its metadata key, turns the file into text; the one-second
		// tone gives the length "00:01".
		assertEquals("Song Title", pStringProviders.getDefaultInstance("metadata.title", false).toString(s_song));
		assertEquals("The Artist", pStringProviders.getDefaultInstance("metadata.artist", false).toString(s_song));
		assertEquals("The Album", pStringProviders.getDefaultInstance("metadata.album", false).toString(s_song));
		assertEquals("Music", pStringProviders.getDefaultInstance("metadata.type", false).toString(s_song));
		assertEquals("00:01", pStringProviders.getDefaultInstance("metadata.length", false).toString(s_song));
	}

	@Test
	public void mainPrintsTheTags() throws Exception
	{
		// System.out is swapped for a UTF-8 buffer so that main's output can be searched, and the
		// finally block restores the old stream even when main throws.
		PrintStream i_out = System.out;
		ByteArrayOutputStream i_buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(i_buffer, true, "UTF-8"));
		try
		{
			pWMAPlugin.main(new String[] { s_song.getAbsolutePath() });
		}
		finally
		{
			System.setOut(i_out);
		}
		String i_text = i_buffer.toString("UTF-8");
		// The whole printed text is passed as the assertion message, so a failure shows everything
		// main wrote.
		assertTrue(i_text, i_text.contains("metadata.title: 'Song Title'"));
		assertTrue(i_text, i_text.contains("metadata.format: 'Wma'"));
	}
}
