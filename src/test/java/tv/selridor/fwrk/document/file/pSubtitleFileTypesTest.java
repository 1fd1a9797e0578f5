/*
 * Copies sample subtitle files from this class's resources into a temporary folder and reads them
 * through the default instances of the file types. Each dialog is read with getNextDialog until it
 * returns null, and the parser is closed in a finally block. Some tests derive a variant of
 * sample.ass by text replacement, changing the wrap style or a colour, before parsing it.
 * Conversions go through the WebVTT and SRT types' saveAs, each given a newly parsed ASS file. The
 * last test starts the WebVTT plug-in, reads metadata while it runs, and stops it again.
 */
package tv.selridor.fwrk.document.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tv.selridor.fwrk.media.subtitle.pSubtitleDialog;
import tv.selridor.fwrk.media.subtitle.pSubtitleParser;
import tv.selridor.fwrk.plugin.pVTTPlugin;
import tv.selridor.ptools.string.pStringProviders;

/**
 * Subtitle files read into the program's subtitle objects by their file types, and converted as the
 * HLS transcoder does (ASS to WebVTT), or read through the WebVTT plug-in's metadata provider.
 */
public class pSubtitleFileTypesTest
{
	/**
	 * A new folder for each test, so copies and outputs of one test never meet another's.
	 */
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * The resource name is resolved relative to this class's package; an existing file of the same
	 * name is overwritten.
	 */
	private File copy(String p_name) throws IOException
	{
		final File i_file = new File(m_folder.getRoot(), p_name);
		try (InputStream i_in = getClass().getResourceAsStream(p_name))
		{
			Files.copy(i_in, i_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return i_file;
	}

	private static String read(File p_file) throws IOException
	{
		return new String(Files.readAllBytes(p_file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void assDialogsAreReadWithStylesAndConvertedToWebVTTAndSRT() throws Exception
	{
		final File i_ass = copy("sample.ass");
		final pSubtitleParser i_parser = pASSFileDocumentType.getDefaultInstance().parse(i_ass);
		try
		{
			final pSubtitleDialog i_first = i_parser.getNextDialog();
			assertEquals("<i>Hello</i>\nWorld", i_first.getText());
			assertEquals("Default", i_first.getStyle());
			assertEquals("Anna", i_first.getActor());
			// "0:00:01.50" to "0:00:03.25": hundredths of a second
			assertEquals(1750, i_first.getEnd() - i_first.getStart());
			// The style's colour is given in decimal: &H00FFFFFF is 0xFFFFFF, which is 16777215.
			assertEquals("16777215", i_parser.getStyle("Default").getValue("PrimaryColour"));
			assertEquals("Second line", i_parser.getNextDialog().getText());
			// Null marks the end: the sample holds exactly two dialogs.
			assertNull(i_parser.getNextDialog());
		}
		finally
		{
			i_parser.close();
		}

		final File i_vtt = new File(m_folder.getRoot(), "out.vtt");
		// A new parser is needed, since the first one was read to its end and closed.
		pVTTFileDocumentType.getDefaultInstance().saveAs(pASSFileDocumentType.getDefaultInstance().parse(i_ass), i_vtt);
		final String i_vtt_text = read(i_vtt);
		assertTrue(i_vtt_text, i_vtt_text.startsWith("\uFEFFWEBVTT\n"));
		// 1.50 s in the ASS file becomes 00:00:01.500, with milliseconds after a dot.
		assertTrue(i_vtt_text, i_vtt_text.contains("00:00:01.500 --> 00:00:03.250"));
		assertTrue(i_vtt_text, i_vtt_text.contains("00:01:02.000 --> 00:01:04.750"));

		final File i_srt = new File(m_folder.getRoot(), "out.srt");
		pSRTFileDocumentType.getDefaultInstance().saveAs(pASSFileDocumentType.getDefaultInstance().parse(i_ass), i_srt);
		// SRT numbers its cues from 1 and uses a comma before the milliseconds.
		assertTrue(read(i_srt).startsWith("1\n00:00:01,500 --> 00:00:03,250\n<i>Hello</i>\nWorld\n\n2\n"));
	}

	@Test
	public void assHardLineBreakIsANewlineUnderAnyWrapStyle() throws Exception
	{
		final File i_ass = new File(m_folder.getRoot(), "wrap.ass");
		// Only the WrapStyle header changes, from 0 to 2, so the hard break must still come out as
		// a newline.
		Files.write(i_ass.toPath(), read(copy("sample.ass")).replace("WrapStyle: 0", "WrapStyle: 2").getBytes(StandardCharsets.UTF_8));
		final pSubtitleParser i_parser = pASSFileDocumentType.getDefaultInstance().parse(i_ass);
		try
		{
			assertEquals("<i>Hello</i>\nWorld", i_parser.getNextDialog().getText());
		}
		finally
		{
			i_parser.close();
		}
	}

	@Test
	public void assStyleBecomesACueRuleWithASixDigitColour() throws Exception
	{
		final File i_ass = new File(m_folder.getRoot(), "green.ass");
		// ASS colours are &HAABBGGRR; 0000FF00 is full green, which reads the same in RGB order,
		// hence #00ff00.
		Files.write(i_ass.toPath(), read(copy("sample.ass")).replace("&H00FFFFFF", "&H0000FF00").getBytes(StandardCharsets.UTF_8));
		final File i_vtt = new File(m_folder.getRoot(), "green.vtt");
		pVTTFileDocumentType.getDefaultInstance().saveAs(pASSFileDocumentType.getDefaultInstance().parse(i_ass), i_vtt);
		final String i_vtt_text = read(i_vtt);
		// The ASS style name "Default" becomes the cue class in a STYLE block.
		assertTrue(i_vtt_text, i_vtt_text.contains("\nSTYLE\n::cue(.Default) {\n"));
		assertTrue(i_vtt_text, i_vtt_text.contains("  color: #00ff00;\n"));
	}

	@Test
	public void sbvCaptionsJoinTheirLinesAndSkipTheByteOrderMark() throws Exception
	{
		final pSubtitleParser i_parser = pSBVFileDocumentType.getDefaultInstance().parse(copy("sample.sbv"));
		try
		{
			final pSubtitleDialog i_first = i_parser.getNextDialog();
			assertEquals("First caption\nspans two lines", i_first.getText());
			// 1500 is the caption's length in milliseconds.
			assertEquals(1500, i_first.getEnd() - i_first.getStart());
			assertEquals("Second caption", i_parser.getNextDialog().getText());
			assertNull(i_parser.getNextDialog());
		}
		finally
		{
			i_parser.close();
		}
	}

	@Test
	public void aFileOfAnotherTypeIsRefused() throws Exception
	{
		try
		{
			// Parsing an ASS file as SBV must throw IOException; fail is reached only if it does
			// not.
			pSBVFileDocumentType.getDefaultInstance().parse(copy("sample.ass"));
			fail("an .ass file read as SBV");
		}
		catch (IOException ex)
		{
			// expected
		}
	}

	@Test
	public void webVttLanguageAndTypeComeThroughThePlugin() throws Exception
	{
		final File i_vtt = copy("sample.vtt");
		final pVTTPlugin i_plugin = pVTTPlugin.getDefaultInstance();
		// The plug-in is started before the lookups and stopped in finally, even if an assertion
		// fails.
		i_plugin.start();
		try
		{
			assertEquals("fr", pStringProviders.getDefaultInstance("metadata.lang", false).toString(i_vtt));
			assertEquals("Subtitles", pStringProviders.getDefaultInstance("metadata.type", false).toString(i_vtt));
		}
		finally
		{
			i_plugin.stop();
		}
		// Once the plug-in is stopped, the lookup returns null, which shows the language came
		// through the plug-in.
		assertNull(pStringProviders.getDefaultInstance("metadata.lang", false).toString(i_vtt));
	}
}
