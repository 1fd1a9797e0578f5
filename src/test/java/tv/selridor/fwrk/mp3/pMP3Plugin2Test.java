package tv.selridor.fwrk.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pStringProviders;

/**
 * ID3 tags as the library reads them through the MP3 plug-in (jaudiotagger), a tag written and
 * read back, and the plug-in's main. The file is made by ffmpeg.
 */
public class pMP3Plugin2Test
{
	@ClassRule
	public static TemporaryFolder s_folder = new TemporaryFolder();

	private static File s_song;

	@BeforeClass
	public static void start() throws Exception
	{
		s_song = new File(s_folder.getRoot(), "song.mp3");
		String[] i_cmd = { "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-c:a", "libmp3lame",
				"-metadata", "title=Song Title", "-metadata", "artist=The Artist", "-metadata", "album=The Album", "-metadata", "track=3",
				s_song.getAbsolutePath() };
		assertEquals(0, new ProcessBuilder(i_cmd).inheritIO().start().waitFor());
		// the program sets up the media utilities (metadata types, default providers) before it
		// starts the plug-ins
		pMediaUtil.getDefaultInstance();
		pMP3Plugin2.getDefaultInstance().start();
	}

	@AfterClass
	public static void stop()
	{
		pMP3Plugin2.getDefaultInstance().stop();
	}

	private static String get(String p_key, File p_file)
	{
		return pStringProviders.getDefaultInstance(p_key, false).toString(p_file);
	}

	/** A new file in the test folder holding the song, to write tags into. */
	private static File copy(String p_name) throws Exception
	{
		File i_copy = s_folder.newFile(p_name);
		java.nio.file.Files.copy(s_song.toPath(), i_copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		return i_copy;
	}

	@Test
	public void tagsAreReadIntoMetadata()
	{
		assertEquals("Song Title", get("metadata.title", s_song));
		assertEquals("The Artist", get("metadata.artist", s_song));
		assertEquals("The Album", get("metadata.album", s_song));
		assertEquals("3", get("metadata.track", s_song));
		assertEquals("Music", get("metadata.type", s_song));
	}

	@Test
	public void tagWrittenIsReadBack() throws Throwable
	{
		File i_copy = copy("copy.mp3");
		assertEquals("The Album", get("metadata.album", i_copy));

		Map<String, Object> i_values = new HashMap<>();
		i_values.put("metadata.album", "Other Album");
		i_values.put("metadata.genre", "Jazz");
		assertTrue(pMP3Plugin2.update(i_copy, i_values));

		assertEquals("Other Album", get("metadata.album", i_copy));
		// a known genre is kept as its name, not turned into its ID3 number
		assertEquals("Jazz", get("metadata.genre", i_copy));
		assertEquals("Song Title", get("metadata.title", i_copy));
	}

	/** A language the table does not know is not written, and the other values still are. */
	@Test
	public void unknownLanguageLeavesTheOtherValuesWritten() throws Throwable
	{
		File i_copy = copy("lang.mp3");

		Map<String, Object> i_values = new HashMap<>();
		i_values.put("metadata.album", "Other Album");
		i_values.put("metadata.lang", "Klingon");
		assertTrue(pMP3Plugin2.update(i_copy, i_values));

		assertEquals("Other Album", get("metadata.album", i_copy));
	}

	@Test
	public void everyLanguageWrittenIsReadBack() throws Throwable
	{
		File i_copy = copy("langs.mp3");
		Map<String, Object> i_values = new HashMap<>();
		i_values.put("metadata.lang", "English, French");
		assertTrue(pMP3Plugin2.update(i_copy, i_values));
		// each language of the list is written, the frame's values read back joined by ')'
		assertEquals("English)French", get("metadata.lang", i_copy));
	}

	/** ID3's language frame holds ISO 639-2 codes: each language is written as its three-letter code. */
	@Test
	public void languageIsWrittenAsItsThreeLetterCode() throws Throwable
	{
		File i_copy = copy("iso.mp3");
		Map<String, Object> i_values = new HashMap<>();
		i_values.put("metadata.lang", "English, French");
		assertTrue(pMP3Plugin2.update(i_copy, i_values));
		org.jaudiotagger.tag.id3.AbstractTagFrame i_frame = (org.jaudiotagger.tag.id3.AbstractTagFrame) org.jaudiotagger.audio.AudioFileIO.read(i_copy)
				.getTag().getFirstField(org.jaudiotagger.tag.FieldKey.LANGUAGE);
		assertEquals("[eng, fra]", ((org.jaudiotagger.tag.id3.framebody.FrameBodyTLAN) i_frame.getBody()).getValues().toString());
	}

	/** A star rating written reads back as its number of stars, not as the maximum. */
	@Test
	public void ratingWrittenIsReadBack() throws Throwable
	{
		File i_copy = copy("rating.mp3");
		Map<String, Object> i_values = new HashMap<>();
		i_values.put("metadata.rating", "\u2605");
		assertTrue(pMP3Plugin2.update(i_copy, i_values));
		assertEquals("1", get("metadata.rating", i_copy));
		i_values.put("metadata.rating", "\u2605\u2605\u2605");
		assertTrue(pMP3Plugin2.update(i_copy, i_values));
		assertEquals("3", get("metadata.rating", i_copy));
	}

	@Test
	public void mainPrintsTheTags() throws Exception
	{
		PrintStream i_out = System.out;
		ByteArrayOutputStream i_buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(i_buffer, true, "UTF-8"));
		try
		{
			pMP3Plugin2.main(new String[] { s_song.getAbsolutePath() });
		}
		finally
		{
			System.setOut(i_out);
		}
		String i_text = i_buffer.toString("UTF-8");
		assertTrue(i_text, i_text.contains("&Title: 'Song Title'"));
		assertTrue(i_text, i_text.contains("&Album: 'The Album'"));
	}
}
