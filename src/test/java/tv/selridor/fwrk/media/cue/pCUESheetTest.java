/*
 * Copies an album.cue resource into a fresh temporary folder before each test and creates an empty
 * album.flac beside it. The first test has pFileToPlaylist, given the media file and a media
 * length, find the sheet and answer one pMediaFileDocument per track. Each document is a fragment
 * of the media file and carries the sheet's metadata. The second test writes values into the sheet
 * with pCUESheet.update and reads them back through a new pCUESheet. It also checks that a file
 * which is not a sheet is left unchanged.
 */
package tv.selridor.fwrk.media.cue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tv.selridor.fwrk.document.file.pMediaFileDocument;
import tv.selridor.fwrk.document.pFragmentPosition;
import tv.selridor.fwrk.document.pMediaDocument;
import tv.selridor.fwrk.swing.util.service.pFileToPlaylist;

/**
 * A media file with a CUE sheet beside it, read into one document per track by the program's
 * file-to-playlist service, and sheet values written back.
 */
public class pCUESheetTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private File m_cue;
	private File m_media;

	@Before
	public void setUp() throws Exception
	{
		m_cue = new File(m_folder.getRoot(), "album.cue");
		try (InputStream i_in = getClass().getResourceAsStream("album.cue"))
		{
			// REPLACE_EXISTING lets the copy overwrite a file already at the target path.
			Files.copy(i_in, m_cue.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The media file stays empty, so every value checked below comes from the sheet or from
		// the length passed in.
		m_media = m_folder.newFile("album.flac");
	}

	@Test
	public void eachTrackBecomesAFragmentDocumentWithItsMetadata()
	{
		// The third argument is the media length in milliseconds; the last track has no next
		// index, so its end becomes 900000.
		final pFileToPlaylist i_service = pFileToPlaylist.newInstance(m_media, null, 900000);
		// invoke reports success, and the documents are read only after it has returned true.
		assertTrue(i_service.invoke());
		final List<pMediaDocument> i_docs = i_service.getResult();
		assertEquals(2, i_docs.size());

		final pMediaFileDocument i_first = (pMediaFileDocument) i_docs.get(0);
		assertEquals(m_media, i_first.getFile());
		assertEquals("1", i_first.getID());
		assertEquals(0, ((pFragmentPosition) i_first.getFragment()).getStartPosition());
		// 09:22:37 = 9 min 22 s and 37 of 75 frames
		assertEquals(562493, ((pFragmentPosition) i_first.getFragment()).getEndPosition());
		assertEquals("So What", i_first.getMetadata().getString("metadata.title"));
		assertEquals("The Quintet", i_first.getMetadata().getString("metadata.artist"));
		assertEquals("Blue Album", i_first.getMetadata().getString("metadata.album"));
		assertEquals("Jazz", i_first.getMetadata().getString("metadata.genre"));
		// 9 × 60000 + 22 × 1000 + 37 × 1000 / 75 gives 562493 once the fraction is dropped; as the
		// first track starts at zero, this equals both its end and its duration.
		assertEquals(562493, i_first.getMetadata().getDuration().getMilliseconds());
		// The document's metadata names the sheet by its absolute path, not the media file.
		assertEquals(m_cue.getAbsolutePath(), i_first.getMetadata().getString("metadata.tracks.file"));

		final pMediaFileDocument i_last = (pMediaFileDocument) i_docs.get(1);
		assertEquals("2", i_last.getID());
		// The second track's own performer becomes its artist, and the sheet-wide performer is
		// kept as albumArtist.
		assertEquals("Guest Player", i_last.getMetadata().getString("metadata.artist"));
		assertEquals("The Quintet", i_last.getMetadata().getString("metadata.albumArtist"));
		// the last track ends at the media length given
		assertEquals(900000, ((pFragmentPosition) i_last.getFragment()).getEndPosition());
	}

	@Test
	public void sheetValuesAreWrittenBackAndOtherFilesAreLeft() throws Exception
	{
		final HashMap<String, Object> i_values = new HashMap<String, Object>();
		i_values.put("metadata.title", "Kind of Blue");
		// An empty string removes the year, so it reads back as null.
		i_values.put("metadata.year", "");
		i_values.put("metadata.rating", "5");
		assertTrue(pCUESheet.update(m_cue, i_values));

		// The second argument is the media length; 0 gives the sheet no length to end the last
		// track with.
		final pCUESheet i_sheet = new pCUESheet(m_cue, 0);
		assertEquals("Kind of Blue", i_sheet.getMetadata().getString("metadata.title"));
		assertEquals(null, i_sheet.getMetadata().getString("metadata.year"));
		assertEquals("Jazz", i_sheet.getMetadata().getString("metadata.genre"));
		assertEquals(2, i_sheet.getTracks().size());
		// The sheet's title also becomes the album of each track.
		assertEquals("Kind of Blue", i_sheet.getTracks().get(1).getMetadata().getString("metadata.album"));
		// no media length: the end of the last track is unknown
		assertEquals(-1, i_sheet.getTracks().get(1).getEnd());

		// A file that is not a sheet gives false, and the empty media file keeps its length of
		// zero.
		assertFalse(pCUESheet.update(m_media, i_values));
		assertEquals(0, m_media.length());
	}
}
