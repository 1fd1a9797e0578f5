package tv.selridor.fwrk.swing.util.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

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

	/** A key with a changed value and an unchanged one reaches the provider with the changed value. */
	@Test
	public void setMetadataChangedValueWinsOverUnchangedOne() throws Exception
	{
		final File i_file = m_folder.newFile("song.test");
		final Map<String, Object> i_given = new HashMap<String, Object>();
		final pFileSetMetadata.pAbstractServiceProvider i_provider = new pFileSetMetadata.pAbstractServiceProvider()
		{
			@Override
			public boolean provide(File p_file, Map<String, Object> p_values)
			{
				if (!i_file.equals(p_file)) return false;
				i_given.putAll(p_values);
				return true;
			}
		};
		i_provider.register();
		try
		{
			final pFileSetMetadata i_service = pFileSetMetadata.newInstance(i_file);
			i_service.putValue("metadata.title", "New");
			i_service.putUnchangedValue("metadata.title", "Old");
			i_service.putUnchangedValue("metadata.artist", "Band");
			assertTrue(i_service.invoke());
			assertEquals("New", i_given.get("metadata.title"));
			assertEquals("Band", i_given.get("metadata.artist"));
		}
		finally
		{
			i_provider.unregister();
		}
	}
}
