package tv.selridor.fwrk.mediainfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pObjectProviders;

/**
 * What the mediainfo program reports on a file, as the library reads it through a MediaInfo plug-in (each
 * subclass starts its own), and the plug-in's main. The plug-in writes no tags into files. The files are
 * made by ffmpeg.
 */
public abstract class pMediaInfoPluginTestBase
{
	@ClassRule
	public static TemporaryFolder s_folder = new TemporaryFolder();

	private static File s_movie;
	private static File s_song;

	@BeforeClass
	public static void start() throws Exception
	{
		s_movie = new File(s_folder.getRoot(), "movie.avi");
		s_song = new File(s_folder.getRoot(), "song.flac");
		String[] i_movie = { "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-f", "lavfi", "-i", "color=c=red:s=64x48:d=1",
				"-map", "1:v", "-map", "0:a", "-c:v", "mpeg4", "-c:a", "mp3", "-metadata", "title=Avi Title", s_movie.getAbsolutePath() };
		String[] i_song = { "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-c:a", "flac",
				"-metadata", "title=Flac Title", s_song.getAbsolutePath() };
		assertEquals(0, new ProcessBuilder(i_movie).inheritIO().start().waitFor());
		assertEquals(0, new ProcessBuilder(i_song).inheritIO().start().waitFor());
		// the program sets up the media utilities (metadata types, default providers) before it
		// starts the plug-ins
		pMediaUtil.getDefaultInstance();
	}

	/** The plug-in's main on the file, as the framework passes it on: "-class name" first. */
	protected abstract void main(File p_file) throws Exception;

	@Test
	public void reportIsReadIntoMetadata()
	{
		assertEquals("Avi Title", pStringProviders.getDefaultInstance("metadata.title", false).toString(s_movie));
		assertEquals(new Dimension(64, 48), pObjectProviders.getDefaultInstance("metadata.dimension").toObject(s_movie));
		assertEquals("00:01", pStringProviders.getDefaultInstance("metadata.length", false).toString(s_movie));
		// audio files are music without being read
		assertEquals("Music", pStringProviders.getDefaultInstance("metadata.type", false).toString(s_song));
		assertEquals("Flac Title", pStringProviders.getDefaultInstance("metadata.title", false).toString(s_song));
	}

	@Test
	public void mainPrintsTheReport() throws Exception
	{
		PrintStream i_out = System.out;
		ByteArrayOutputStream i_buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(i_buffer, true, "UTF-8"));
		try
		{
			main(s_movie);
		}
		finally
		{
			System.setOut(i_out);
		}
		String i_text = i_buffer.toString("UTF-8");
		assertTrue(i_text, i_text.contains("metadata.title: Avi Title"));
		assertTrue(i_text, i_text.contains("metadata.frameRate: 25.000"));
	}

	@Test
	public void audioTrackKeepsTheLanguageTheFileAlsoNames() throws Exception
	{
		File i_file = new File(s_folder.getRoot(), "lang.mka");
		String[] i_cmd = { "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-c:a", "libvorbis",
				"-metadata", "language=fra", "-metadata:s:a:0", "language=fra", i_file.getAbsolutePath() };
		assertEquals(0, new ProcessBuilder(i_cmd).inheritIO().start().waitFor());
		// the file names the language too (the General section lists it before the audio track)
		String i_tracks = pStringProviders.getDefaultInstance("metadata.tracks", false).toString(i_file);
		assertTrue(i_tracks, i_tracks.contains("lang:French"));
	}
}
