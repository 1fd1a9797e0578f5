/*
 * Makes one Matroska file with ffmpeg and checks what the MKV plug-in gives the library's metadata
 * and track providers: tags, track ids, codec, no bitrate, and chapter start times. It also checks
 * that tags written through the plug-in's update are read back. Each test that writes works on its
 * own copy, so the shared movie keeps its original tags for the read tests. The class setup must
 * run pMediaUtil.getDefaultInstance() before it starts the plug-in, and the plug-in is stopped
 * once after all tests.
 */
package tv.selridor.fwrk.mkv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import tv.selridor.fwrk.media.data.pMediaTrack;
import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pObjectProviders;

/**
 * Matroska tags as the library reads them through the MKV plug-in (the file read by pMatroskaFile
 * on the EBML stand-in), a tag written through mkvpropedit and read back, and the plug-in's main.
 * The files are made by ffmpeg.
 */
public class pMKVPluginTest
{
	@ClassRule
	public static TemporaryFolder s_folder = new TemporaryFolder();

	/**
	 * Built once in start() and only read afterwards: video track 64x48, AAC audio tagged French,
	 * and title, artist and genre tags.
	 */
	private static File s_movie;

	/**
	 * Merges stderr into stdout and discards both, so a chatty tool cannot block on a full pipe.
	 * The assertion message is the joined command line, so a failure shows which command failed.
	 */
	static void run(String... p_cmd) throws Exception
	{
		Process i_process = new ProcessBuilder(p_cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(String.join(" ", p_cmd), 0, i_process.waitFor());
	}

	@BeforeClass
	public static void start() throws Exception
	{
		s_movie = new File(s_folder.getRoot(), "movie.mkv");
		// Maps input 1 (the colour video) before input 0 (the sine audio), so the video becomes
		// track 0 and the audio track 1, which is the order the track-id asserts expect.
		run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-f", "lavfi", "-i", "color=c=blue:s=64x48:d=1",
				"-map", "1:v", "-map", "0:a", "-c:v", "mpeg4", "-c:a", "aac", "-metadata", "title=Test Movie", "-metadata", "artist=Some Artist",
				"-metadata", "genre=Drama", "-metadata:s:a:0", "language=fra", s_movie.getAbsolutePath());
		// the program sets up the media utilities (metadata types, default providers) before it
		// starts the plug-ins
		pMediaUtil.getDefaultInstance();
		// Started only after pMediaUtil is set up, as the comment above explains.
		pMKVPlugin.getDefaultInstance().start();
	}

	@AfterClass
	public static void stop()
	{
		pMKVPlugin.getDefaultInstance().stop();
	}

	/**
	 * Reads one metadata value of a file through the default string provider for the key. It gives
	 * null when the file has no value, as the bitrate test relies on.
	 */
	private static String get(String p_key, File p_file)
	{
		return pStringProviders.getDefaultInstance(p_key, false).toString(p_file);
	}

	@Test
	public void tagsAndTracksAreReadIntoMetadata()
	{
		assertEquals("Test Movie", get("metadata.title", s_movie));
		assertEquals("Some Artist", get("metadata.artist", s_movie));
		assertEquals("Drama", get("metadata.genre", s_movie));

		// The "track.list" provider returns a plain Object, which is cast to the track list the
		// plug-in builds for this file.
		pMediaTrackList i_tracks = (pMediaTrackList) pObjectProviders.getDefaultInstance("track.list").toObject(s_movie);
		assertNotNull(i_tracks);
		// ids are the zero-based mkvextract track ids: video first, then audio
		assertEquals("0", pMediaTrack.getID(i_tracks.getFirstVideoTrack()));
		assertEquals("1", pMediaTrack.getID(i_tracks.getFirstAudioTrack()));
		assertEquals(64, i_tracks.getFirstVideoTrack().getWidth());
		// A_AAC is the Matroska codec id for the AAC audio that ffmpeg wrote with -c:a aac.
		assertEquals("A_AAC", i_tracks.getFirstAudioTrack().getString("metadata.format"));
	}

	/** A Matroska audio track carries no bitrate: its bits per sample are not reported as one. */
	@Test
	public void audioTrackReportsNoBitrate()
	{
		// Neither the file-level value nor the audio track's own value may hold a bitrate.
		assertNull(get("metadata.bitrate", s_movie));
		pMediaTrackList i_tracks = (pMediaTrackList) pObjectProviders.getDefaultInstance("track.list").toObject(s_movie);
		assertNull(i_tracks.getFirstAudioTrack().getString("metadata.bitrate"));
	}

	@Test
	public void tagWrittenByMkvpropeditIsReadBack() throws Throwable
	{
		File i_copy = s_folder.newFile("copy.mkv");
		// REPLACE_EXISTING is needed because newFile has already created the target as an empty
		// file.
		java.nio.file.Files.copy(s_movie.toPath(), i_copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		assertEquals("Drama", get("metadata.genre", i_copy));

		Map<String, Object> i_values = new HashMap<>();
		i_values.put("metadata.genre", "Comedy");
		// the sort key goes under the title's tag, which the title (put first) makes
		i_values.put("metadata.title.sort", "Title, New");
		i_values.put("metadata.title", "New Title");
		// Both sort key and title go in one update call; a true result is what the test requires
		// before it reads back.
		assertTrue(pMKVPlugin.getDefaultInstance().update(i_copy, i_values));

		assertEquals("Comedy", get("metadata.genre", i_copy));
		assertEquals("New Title", get("metadata.title", i_copy));
		assertEquals("Title, New", get("metadata.title.sort", i_copy));
		// Artist was not in the map, so this shows that an update keeps the tags it was not given.
		assertEquals("Some Artist", get("metadata.artist", i_copy));
	}

	/** A new list of actors replaces the written one, entry by entry. */
	@Test
	public void actorsWrittenTwiceKeepTheNewListOnly() throws Throwable
	{
		File i_copy = s_folder.newFile("actors.mkv");
		java.nio.file.Files.copy(s_movie.toPath(), i_copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

		Map<String, Object> i_values = new HashMap<>();
		i_values.put("metadata.actors", "Ann|Bob");
		assertTrue(pMKVPlugin.getDefaultInstance().update(i_copy, i_values));
		// Reuses the same map, so the second update carries only the new actors list.
		i_values.put("metadata.actors", "Cid|Dee");
		assertTrue(pMKVPlugin.getDefaultInstance().update(i_copy, i_values));

		// Gives "Cid|Dee", not all four names, so the first list is replaced and not appended to.
		assertEquals("Cid|Dee", get("metadata.actors", i_copy));
	}

	/** An unknown language on a file with one audio track leaves the other values written. */
	@Test
	public void unknownLanguageLeavesTheOtherValuesWritten() throws Throwable
	{
		File i_copy = s_folder.newFile("lang.mkv");
		java.nio.file.Files.copy(s_movie.toPath(), i_copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

		Map<String, Object> i_values = new HashMap<>();
		// An unknown language name; update must still return true and write the genre beside it.
		i_values.put("metadata.lang", "Klingon");
		i_values.put("metadata.genre", "Comedy");
		assertTrue(pMKVPlugin.getDefaultInstance().update(i_copy, i_values));

		assertEquals("Comedy", get("metadata.genre", i_copy));
	}

	@Test
	public void mainPrintsTheElementTreeWithInfo() throws Exception
	{
		PrintStream i_out = System.out;
		ByteArrayOutputStream i_buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(i_buffer, true, "UTF-8"));
		try
		{
			// Called with "-info" and the path only, without a "-class" prefix.
			pMKVPlugin.main(new String[] { "-info", s_movie.getAbsolutePath() });
		}
		finally
		{
			System.setOut(i_out);
		}
		String i_text = i_buffer.toString("UTF-8");
		// Each expected line holds an element name, a bracketed pair of numbers and the value; the
		// CodecID line also carries a "--" prefix.
		assertTrue(i_text, i_text.contains("DocType (11:8) matroska"));
		assertTrue(i_text, i_text.contains("Title (13:10) Test Movie"));
		assertTrue(i_text, i_text.contains("--CodecID (7:5) A_AAC"));
	}

	@Test
	public void chaptersAreReadWithTheirStartTimes() throws Exception
	{
		File i_meta = s_folder.newFile("chapters.txt");
		// TIMEBASE=1/1000 makes START and END milliseconds, so the chapters start at 0 and 500.
		java.nio.file.Files.write(i_meta.toPath(), (";FFMETADATA1\n[CHAPTER]\nTIMEBASE=1/1000\nSTART=0\nEND=500\ntitle=Opening\n"
				+ "[CHAPTER]\nTIMEBASE=1/1000\nSTART=500\nEND=1000\ntitle=Ending\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
		File i_movie = new File(s_folder.getRoot(), "chapters.mkv");
		// -map_chapters 1 takes the chapters from the second input, the metadata text file; only
		// audio is written, with no video track.
		run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-i", i_meta.getAbsolutePath(),
				"-map", "0:a", "-map_chapters", "1", "-c:a", "aac", i_movie.getAbsolutePath());

		String i_json = get("metadata.chapters.json", i_movie);
		// The trailing comma checks that the start value ends there: 500 matches, while a value
		// such as 5000 would not.
		assertTrue(i_json, i_json.contains("\"name\":\"Opening\",\"startms\":0,"));
		assertTrue(i_json, i_json.contains("\"name\":\"Ending\",\"startms\":500,"));
	}
}
