/*
 * Checks MP4 tag reading and writing through the library's metadata providers, using files made by
 * ffmpeg. An M4A song made once in setup is read for title, artist, album, genre and track, and a
 * copy of it is written through pMP4Update and read back. A separate MP4 video is changed through
 * pMP4Plugin.main with "-set", and the result is checked with AtomicParsley's tag listing.
 * pMediaUtil must be set up before the plug-in starts.
 */
package tv.selridor.fwrk.mp4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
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
 * MP4 tags as the library reads them through the MP4 plug-in (jaudiotagger for MP4 audio), a tag
 * written into an M4A file and read back, and pMP4Update's "-set" main on an MP4 video, which
 * AtomicParsley writes. The files are made by ffmpeg.
 */
public class pMP4PluginTest
{
	@ClassRule
	public static TemporaryFolder s_folder = new TemporaryFolder();

	/**
	 * Made once in start() and only read afterwards; the write test works on a copy of it.
	 */
	private static File s_song;

	/**
	 * Reads all output before waitFor, so the process cannot stall on a full pipe. The output goes
	 * into the failure message and is returned, so callers such as the AtomicParsley check can
	 * search it.
	 */
	static String run(String... p_cmd) throws Exception
	{
		Process i_process = new ProcessBuilder(p_cmd).redirectErrorStream(true).start();
		String i_output = new String(i_process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(String.join(" ", p_cmd) + "\n" + i_output, 0, i_process.waitFor());
		return i_output;
	}

	@BeforeClass
	public static void start() throws Exception
	{
		s_song = new File(s_folder.getRoot(), "song.m4a");
		// track=3/12 gives both a track number and a total, which the read test expects to come
		// back together.
		run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-c:a", "aac",
				"-metadata", "title=Song Title", "-metadata", "artist=The Artist", "-metadata", "album=The Album",
				"-metadata", "track=3/12", "-metadata", "genre=Rock", s_song.getAbsolutePath());
		// the program sets up the media utilities (metadata types, default providers) before it
		// starts the plug-ins
		pMediaUtil.getDefaultInstance();
		// Started only after pMediaUtil is set up, as the comment above explains.
		pMP4Plugin.getDefaultInstance().start();
	}

	@AfterClass
	public static void stop()
	{
		pMP4Plugin.getDefaultInstance().stop();
	}

	private static String get(String p_key, File p_file)
	{
		return pStringProviders.getDefaultInstance(p_key, false).toString(p_file);
	}

	@Test
	public void tagsAreReadIntoMetadata()
	{
		assertEquals("Song Title", get("metadata.title", s_song));
		assertEquals("The Artist", get("metadata.artist", s_song));
		assertEquals("The Album", get("metadata.album", s_song));
		assertEquals("Rock", get("metadata.genre", s_song));
		// The total is kept: "3/12", not "3".
		assertEquals("3/12", get("metadata.track", s_song));
	}

	@Test
	public void yearOnlyDateGivesTheYear() throws Exception
	{
		File i_song = new File(s_folder.getRoot(), "year.m4a");
		// A date of just "2010" must still yield the year.
		run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-c:a", "aac",
				"-metadata", "date=2010", i_song.getAbsolutePath());

		assertEquals("2010", get("metadata.year", i_song));
	}

	@Test
	public void tagWrittenIntoM4AIsReadBack() throws Throwable
	{
		File i_copy = s_folder.newFile("copy.m4a");
		// REPLACE_EXISTING is needed because newFile has already created the target as an empty
		// file.
		java.nio.file.Files.copy(s_song.toPath(), i_copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		assertEquals("Song Title", get("metadata.title", i_copy));

		Map<String, Object> i_values = new HashMap<>();
		// The title is padded with spaces; it reads back as "New Title", so the padding is not
		// kept.
		i_values.put("metadata.title", " New Title ");
		i_values.put("metadata.album.sort", "Album, The");
		assertTrue(pMP4Update.getDefaultInstance().update(i_copy, i_values));

		assertEquals("New Title", get("metadata.title", i_copy));
		assertEquals("Album, The", get("metadata.album.sort", i_copy));
		// Artist was not in the map, so the update leaves it as it was.
		assertEquals("The Artist", get("metadata.artist", i_copy));
	}

	@Test
	public void mainSetsATagOfAnMP4VideoWithAtomicParsley() throws Exception
	{
		File i_video = new File(s_folder.getRoot(), "video.mp4");
		// A video MP4, which main then changes.
		run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-f", "lavfi", "-i", "color=c=green:s=64x48:d=1",
				"-map", "1:v", "-map", "0:a", "-c:v", "mpeg4", "-c:a", "aac", "-metadata", "title=Video One", i_video.getAbsolutePath());

		// as the framework passes it on: "-class name" first
		pMP4Plugin.main(new String[] { "-class", pMP4Plugin.class.getName(), "-set", "metadata.title", "Video Two", i_video.getAbsolutePath() });

		// AtomicParsley -t lists the tags; ©nam is the MP4 title atom.
		assertTrue(run("AtomicParsley", i_video.getAbsolutePath(), "-t").contains("\"\u00a9nam\" contains: Video Two"));
		// the file before the change is kept beside it
		assertTrue(new File(s_folder.getRoot(), "video.mp4.org").isFile());
	}
}
