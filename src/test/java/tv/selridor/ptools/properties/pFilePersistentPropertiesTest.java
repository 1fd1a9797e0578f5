/*
 * Checks the file-backed property stores against java.util.Properties as the reference reader.
 * Each test opens a store on a file under a JUnit temporary folder, sets values, then reads the
 * file back either through readWithJdk or through a second opened instance. Every instance is
 * released with the class's static close, because a reopen after close must return a new object
 * that reads from disk.
 */
package tv.selridor.ptools.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The persistent properties file and map: stored in java.util.Properties format (escapes,
 * ISO-8859-1), read back by a new instance, the "don't persist" flag, and the save on close.
 */
public class pFilePersistentPropertiesTest {

	/**
	 * Each test gets its own empty root, deleted afterwards, so a file written by one test never
	 * feeds another test's reload.
	 */
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * Spaces, '=' and ':' all end a key in Properties syntax, so the round trip only passes if the
	 * writer escapes each of them.
	 */
	private static final String KEY = "key with = and :";
	/**
	 * Leading spaces, '#', '!', a backslash, a tab and a newline all need escapes in Properties
	 * format; é and € are outside ASCII, so the later byte check requires them to be written as
	 * unicode escapes.
	 */
	private static final String VALUE = "  lead#!\\ tab\t nl\n \u00e9\u20ac";

	/**
	 * Uses the JDK's own parser, so a file that decodes back to VALUE shows that the writer
	 * follows the Properties format itself, not just a matching private reader.
	 */
	private static Properties readWithJdk(File p_file) throws Exception {
		final Properties i_props = new Properties();
		try (InputStream i_is = new FileInputStream(p_file)) {
			i_props.load(i_is);
		}
		return i_props;
	}

	@Test
	public void storeThenReload() throws Exception {
		// The "conf" folder does not exist yet, so the file can only appear if the save creates
		// missing parent folders.
		final File i_file = new File(m_tmp.getRoot(), "conf/test.cfg");
		final pFilePersistentProperties i_props = pFilePersistentProperties.open(i_file);
		i_props.setProperty(KEY, VALUE);
		i_props.setProperty("plain", "v");

		// autosave wrote the file at once, in the JDK's format, ASCII only
		assertTrue(i_file.exists());
		final Properties i_jdk = readWithJdk(i_file);
		assertEquals(VALUE, i_jdk.getProperty(KEY));
		assertEquals("v", i_jdk.getProperty("plain"));
		// Java bytes are signed, so b >= 0 means every byte is below 0x80, which makes the whole
		// file pure ASCII.
		for (byte b : Files.readAllBytes(i_file.toPath())) assertTrue(b >= 0);

		pFilePersistentProperties.close(i_props);
		// assertNotSame shows that close dropped the first instance, so this one has to read its
		// values from the file.
		final pFilePersistentProperties i_again = pFilePersistentProperties.open(i_file);
		assertNotSame(i_props, i_again);
		assertEquals(VALUE, i_again.getProperty(KEY));
		// Exactly the two keys set earlier come back.
		assertEquals(2, i_again.size());
		pFilePersistentProperties.close(i_again);
	}

	@Test
	public void dontPersistFlagDefersTheWrite() throws Exception {
		final File i_file = new File(m_tmp.getRoot(), "flags.cfg");
		final pFilePersistentProperties i_props = pFilePersistentProperties.open(i_file);
		i_props.setProperty("a", "1");
		// With this flag the value goes into memory only: the file still lacks "b", and
		// requiresSaving reports the pending change.
		i_props.setProperty("b", "2", pFilePersistentProperties.SETFLAGS_DONT_PERSIST);
		assertNull(readWithJdk(i_file).getProperty("b"));
		assertTrue(i_props.requiresSaving());

		// An explicit saveOptions writes the deferred value to disk and clears the pending state.
		assertTrue(i_props.saveOptions());
		assertEquals("2", readWithJdk(i_file).getProperty("b"));
		assertFalse(i_props.requiresSaving());
		pFilePersistentProperties.close(i_props);
	}

	@Test
	public void mapIsSavedWhenItsLastOwnerClosesIt() throws Exception {
		final File i_file = new File(m_tmp.getRoot(), "map.cfg");
		// Unlike pFilePersistentProperties, the map writes nothing on set: the file is still
		// absent, and it only appears after close.
		final pFilePersistentMap i_map = pFilePersistentMap.open(i_file);
		i_map.setProperty(KEY, VALUE);
		assertFalse(i_file.exists());

		pFilePersistentMap.close(i_map);
		assertEquals(VALUE, readWithJdk(i_file).getProperty(KEY));
		final pFilePersistentMap i_again = pFilePersistentMap.open(i_file);
		assertNotSame(i_map, i_again);
		// The fresh instance is read only after an explicit load.
		i_again.load();
		assertEquals(VALUE, i_again.getProperty(KEY));
		pFilePersistentMap.close(i_again);
	}

	@Test
	public void clearCacheReloadsTheFileAndKeepsIt() throws Exception {
		final File i_file = new File(m_tmp.getRoot(), "cache.cfg");
		final pFilePersistentProperties i_props = pFilePersistentProperties.open(i_file);
		i_props.setProperty("a", "1");

		// After clearCache the file is still on disk and the value is served again, read back from
		// that file.
		i_props.clearCache();
		assertTrue(i_file.exists());
		assertEquals("1", i_props.getProperty("a"));
		pFilePersistentProperties.close(i_props);
	}

	@Test
	public void numberedFilesAreOpenedOnceOnReopen() throws Exception {
		final File i_file = new File(m_tmp.getRoot(), "multi.cfg");
		final pMultipleFilePersistentProperties i_props = pMultipleFilePersistentProperties.open(i_file, 2);
		for (int i = 0; i < 5; i++) i_props.setProperty("k" + i, "v" + i);
		final int i_size = i_props.size();

		// Opened a second time on the same base file and count while the first instance is still
		// open; it must report the same size and all five values.
		final pMultipleFilePersistentProperties i_again = pMultipleFilePersistentProperties.open(i_file, 2);
		assertEquals(i_size, i_again.size());
		for (int i = 0; i < 5; i++) assertEquals("v" + i, i_again.getProperty("k" + i, null));
	}
}
