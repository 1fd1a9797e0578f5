/*
 * Tests of how metadata providers answer "metadata.*" keys for media files. A provider built on
 * the parse cache CACHE is registered, and the global default string and object providers then
 * answer for files of its type, with the values normalised. Unregistering removes those answers. A
 * provider whose parse throws gives null, and base metadata returns tracks stored as text
 * unchanged.
 */
package tv.selridor.fwrk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tv.selridor.fwrk.document.file.pFileDocumentTypeImpl;
import tv.selridor.fwrk.media.impl.pBaseMetadataImpl;
import tv.selridor.fwrk.media.impl.pMetadataImpl;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pObjectProviders;

/**
 * The metadata of media files as the library reads it: a plug-in's provider, once registered,
 * answers the "metadata.*" keys of the files of its type from the file's parsed metadata, which
 * normalises the values put into it.
 */
public class pMediaDataProviderTest
{
	/**
	 * A new folder for each test, so the files made never clash.
	 */
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/** Parses "a file" the way the tag-reading plug-ins do: values put into a pMetadataImpl. */
	private static final pObjectCache.pObjectCache_DataFile<pMetadataImpl> CACHE = new pObjectCache.pObjectCache_DataFile<pMetadataImpl>("Test", "0", "Test Tags")
	{
		@Override
		public pMetadataImpl parseData(File p_file, boolean p_parse_siblings)
		{
			final pMetadataImpl i_data = new pMetadataImpl();
			// The padding is there to be trimmed: the title comes back as the bare name
			// "song.tst".
			i_data.put("metadata.title", "  " + p_file.getName() + "  ");
			i_data.put("metadata.channels", "Stereo");
			// An episode number of 0 comes back as no value at all.
			i_data.put("metadata.tv.episode", "0");
			// "1:30" is read as minutes and seconds, 90 000 ms, as asserted below.
			i_data.put("metadata.length", "1:30");
			// Added in this order, the duplicate Rock and the "(Unknown)" entry are dropped,
			// leaving "Rock|Pop".
			i_data.add("metadata.genre", "Rock");
			i_data.add("metadata.genre", "(Unknown)");
			i_data.add("metadata.genre", "Pop");
			i_data.add("metadata.genre", "Rock");
			return i_data;
		}
	};

	@Test
	public void registeredProviderAnswersTheKeysOfItsFilesOnly() throws Exception
	{
		final File i_file = m_folder.newFile("song.tst");
		// Same base name but another extension, so this file is not of the provider's type.
		final File i_other = m_folder.newFile("song.txt");
		// The Music variant is used, and metadata.type reads "Music" for its files.
		final pMetadataProvider_DataFile i_provider = new pMetadataProvider_DataFile.pMetadataProvider_DataFile_Music("Test",
				new pFileDocumentTypeImpl(new String[] { "tst", "Test Files" }), CACHE,
				new HashSet<String>(Arrays.asList("metadata.title", "metadata.channels", "metadata.tv.episode", "metadata.genre", "metadata.type")));

		// Registration is global, so the finally block unregisters even when an assertion fails,
		// keeping later tests unaffected.
		i_provider.register();
		try
		{
			assertEquals("song.tst", pStringProviders.getDefaultInstance("metadata.title", false).toString(i_file));
			assertEquals("2", pStringProviders.getDefaultInstance("metadata.channels", false).toString(i_file));
			assertNull(pStringProviders.getDefaultInstance("metadata.tv.episode", false).toString(i_file));
			assertEquals("Rock|Pop", pStringProviders.getDefaultInstance("metadata.genre", false).toString(i_file));
			assertEquals("Music", pStringProviders.getDefaultInstance("metadata.type", false).toString(i_file));
			assertEquals(90000,
					((pDuration) pObjectProviders.getDefaultInstance("metadata.length").toObject(i_file)).getMilliseconds());

			assertNull(pStringProviders.getDefaultInstance("metadata.title", false).toString(i_other));
			assertNull(pStringProviders.getDefaultInstance("metadata.type", false).toString(i_other));
		}
		finally
		{
			i_provider.unregister();
		}
		// After unregistering, the same file gets no title.
		assertNull(pStringProviders.getDefaultInstance("metadata.title", false).toString(i_file));
	}

	/** A file whose parsing fails gives no metadata, also when it is asked for again. */
	@Test
	public void fileThatFailsToParseGivesNoMetadataTwice() throws Exception
	{
		final File i_file = m_folder.newFile("bad.tst");
		// The parse always throws; getMetadata gives null instead of passing the exception on, and
		// the second call asserts the same.
		final pDefaultMediaDataProvider i_provider = new pDefaultMediaDataProvider("Test", new pFileDocumentTypeImpl(new String[] { "tst", "Test Files" }), new pObjectCache())
		{
			@Override
			protected pMetadata parseDataImpl(File p_file) throws Exception
			{
				throw new java.io.IOException("unreadable");
			}
		};
		assertNull(i_provider.getMetadata(i_file));
		assertNull(i_provider.getMetadata(i_file));
	}

	/** Tracks stored as text are read back the same every time. */
	@Test
	public void tracksStoredAsTextStayAfterReading()
	{
		final pBaseMetadataImpl i_data = new pBaseMetadataImpl();
		i_data.put("metadata.tracks", "video:h264|audio:aac");
		assertEquals("video:h264|audio:aac", i_data.getString("metadata.tracks"));
		// A second read checks that reading did not change the stored text.
		assertEquals("video:h264|audio:aac", i_data.getString("metadata.tracks"));
	}
}
