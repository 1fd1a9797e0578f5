package tv.selridor.fwrk.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tv.selridor.fwrk.document.file.pLyricFileDocumentType;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pObjectProviders;

/**
 * LRC lyrics as the library reads them: the plug-in is registered and started by class name, as
 * the framework does with its plug-in list, and the tags of a lyrics file are read through the
 * metadata providers it serves.
 */
public class pLRCPluginTest
{
	@ClassRule
	public static TemporaryFolder s_folder = new TemporaryFolder();

	private static final pPluginManager s_manager = new pPluginManager("lrc-test");

	@BeforeClass
	public static void start()
	{
		// the program sets up the media utilities (metadata types, default providers) before it
		// starts the plug-ins
		pMediaUtil.getDefaultInstance();
		assertTrue(s_manager.registerPlugin(pLRCPlugin.class.getName(), true));
	}

	@AfterClass
	public static void stop()
	{
		s_manager.unregisterPlugin(pLRCPlugin.getDefaultInstance(), true);
	}

	private static String get(String p_key, File p_file)
	{
		return pStringProviders.getDefaultInstance(p_key, false).toString(p_file);
	}

	@Test
	public void tagsAndLengthOfALyricsFile() throws Exception
	{
		File i_file = new File(s_folder.getRoot(), "song.lrc");
		Files.write(i_file.toPath(), ("[ti:Song Title]\n[ar: The Artist ]\n[al:The Album]\n[length:03:25]\n[offset:+500]\n"
				+ "[00:12.00]First line\n[00:17.20]Second line\n").getBytes(StandardCharsets.UTF_8));
		File i_text = s_folder.newFile("song.txt");

		assertEquals("Song Title", get("metadata.title", i_file));
		assertEquals("The Artist", get("metadata.artist", i_file));
		assertEquals("The Album", get("metadata.album", i_file));
		assertEquals("+500", get("metadata.time.offset", i_file));
		assertEquals("Music Lyrics", get("metadata.type", i_file));
		assertEquals(205000L, ((pDuration) pObjectProviders.getDefaultInstance("metadata.length").toObject(i_file)).getMilliseconds());
		// the plug-in makes LRC files lyrics files
		assertTrue(pLyricFileDocumentType.getDefaultInstance().accept(i_file));
		assertFalse(pLyricFileDocumentType.getDefaultInstance().accept(i_text));
	}
}
