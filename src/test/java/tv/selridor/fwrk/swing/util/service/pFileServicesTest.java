package tv.selridor.fwrk.swing.util.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file services of this package, run as their callers run them: newInstance on a file, invoke,
 * then the result.
 */
public class pFileServicesTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/** A slideshow line naming a picture by a relative path gives the picture beside the .ais file. */
	@Test
	public void slideshowRelativeImageIsInTheSlideshowFolder() throws Exception
	{
		final File i_ais = new File(m_folder.getRoot(), "show.ais");
		Files.write(i_ais.toPath(), "pics/a.jpg 5\n".getBytes("UTF-8"));

		final pFileToSlideshow i_service = pFileToSlideshow.newInstance(i_ais);
		assertTrue(i_service.invoke());
		assertEquals(1, i_service.getResult().size());
		assertEquals(new File(m_folder.getRoot(), "pics/a.jpg").toURI(), i_service.getResult().get(0).getURI());
	}
}
