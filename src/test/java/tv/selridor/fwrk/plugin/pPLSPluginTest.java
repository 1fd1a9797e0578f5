package tv.selridor.fwrk.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tv.selridor.fwrk.document.file.pMediaFileDocument;
import tv.selridor.fwrk.document.file.pPlaylistFileDocumentType;
import tv.selridor.fwrk.document.pMediaDocument;
import tv.selridor.fwrk.document.pMediaURLDocument;
import tv.selridor.fwrk.document.pObjectDocument;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.swing.util.service.pFileToPlaylist;

/**
 * PLS playlists as the library adds them: the plug-in is registered and started by class name,
 * and the library's file-to-playlist service turns a playlist file into one document per entry.
 */
public class pPLSPluginTest
{
	@ClassRule
	public static TemporaryFolder s_folder = new TemporaryFolder();

	private static final pPluginManager s_manager = new pPluginManager("pls-test");

	@BeforeClass
	public static void start()
	{
		// the program sets up the media utilities (metadata types, default providers) before it
		// starts the plug-ins
		pMediaUtil.getDefaultInstance();
		assertTrue(s_manager.registerPlugin(pPLSPlugin.class.getName(), true));
	}

	@AfterClass
	public static void stop()
	{
		s_manager.unregisterPlugin(pPLSPlugin.getDefaultInstance(), true);
	}

	@Test
	public void entriesBecomeDocuments() throws Exception
	{
		File i_file = new File(s_folder.getRoot(), "radio.pls");
		Files.write(i_file.toPath(), ("[playlist]\nNumberOfEntries=3\nVersion=2\n"
				+ "File1=http://localhost:8000/stream\nTitle1=The Stream\nLength1=-1\n"
				+ "File3=/music/song.mp3\nTitle3=The Song\nLength3=215\n").getBytes(StandardCharsets.UTF_8));

		pFileToPlaylist i_service = pFileToPlaylist.newInstance(i_file, "Radio", 0);
		assertTrue(i_service.invoke());
		List<pMediaDocument> i_docs = i_service.getResult();
		assertEquals(2, i_docs.size());

		assertTrue(i_docs.get(0) instanceof pMediaURLDocument);
		assertEquals("1", ((pObjectDocument<?>) i_docs.get(0)).getID());
		assertEquals("The Stream", i_docs.get(0).getMetadata().getString("metadata.title"));
		assertEquals("http://localhost:8000/stream", i_docs.get(0).getMetadata().getString("uri"));

		// an entry that is no URL is a file; entry 2 is missing and skipped
		assertTrue(i_docs.get(1) instanceof pMediaFileDocument);
		assertEquals(new File("/music/song.mp3"), ((pMediaFileDocument) i_docs.get(1)).getFile());
		assertEquals("3", ((pObjectDocument<?>) i_docs.get(1)).getID());
		assertEquals("The Song", i_docs.get(1).getMetadata().getString("metadata.title"));
		assertEquals(215000L, i_docs.get(1).getMetadata().getDuration().getMilliseconds());

		// the plug-in makes PLS files playlists
		assertTrue(pPlaylistFileDocumentType.getDefaultInstance().accept(i_file));
	}

	@Test
	public void relativeEntryIsInThePlaylistFolder() throws Exception
	{
		File i_file = new File(s_folder.newFolder("list"), "songs.pls");
		Files.write(i_file.toPath(), "[playlist]\nNumberOfEntries=1\nFile1=song.mp3\n".getBytes(StandardCharsets.UTF_8));

		pFileToPlaylist i_service = pFileToPlaylist.newInstance(i_file, "Songs", 0);
		assertTrue(i_service.invoke());
		assertEquals(new File(i_file.getParentFile(), "song.mp3"), ((pMediaFileDocument) i_service.getResult().get(0)).getFile());
	}
}
