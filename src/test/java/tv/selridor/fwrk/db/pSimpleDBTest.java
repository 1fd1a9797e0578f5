/*
 * Each test gets a fresh temporary folder, opens it as a db through pSimpleDBManager and writes
 * through a table. reopen() then closes the db and gets it again from the same folder, so the
 * checks read what was stored rather than what was still held. The tests cover table names that
 * differ only in case, removing a value by setting null, a row key with no column, conversion of
 * an old .properties file, and a boolean column declared in the table's simpledb.cfg. Each test
 * ends by closing the db it got from the manager.
 */
package tv.selridor.fwrk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A simple db is a folder with one sub-folder per table and one file per column; values written
 * through a table come back after the db is closed and opened again.
 */
public class pSimpleDBTest
{
    /**
     * As a per-test rule, each test gets its own empty folder, so no table carries over from
     * another test.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * The close comes before getDB, so the table returned belongs to a db opened after the old one
     * was closed.
     */
    private pSimpleDBTable reopen(pSimpleDB p_db, String p_table) throws Exception
    {
        pSimpleDBManager.getDefaultInstance().close(p_db);
        return pSimpleDBManager.getDefaultInstance().getDB(m_folder.getRoot()).getTable(p_table);
    }

    @Test
    public void tableValuesAreStoredAndReloaded() throws Exception
    {
        final pSimpleDB i_db = pSimpleDBManager.getDefaultInstance().getDB(m_folder.getRoot());
        final pSimpleDBTable i_table = i_db.getTable("Movies");
        assertSame(i_table, i_db.getTable("movies"));

        i_table.setProperty("1", "metadata.title", "Alien");
        i_table.setProperty("2", "metadata.title", "Heat");
        // Setting null removes id 2's title, so after the reload it reads as null and falls back
        // to the given default "none".
        i_table.setProperty("2", "metadata.title", null);
        // A null column stores a value under the row key alone, read back with getProperty(key,
        // null).
        i_table.setProperty("library.version", null, "3");
        // Values reach the files on save, before reopen() closes the db.
        i_table.save();

        final pSimpleDBTable i_reloaded = reopen(i_db, "Movies");
        assertEquals("Alien", i_reloaded.getProperty("1", "metadata.title"));
        assertNull(i_reloaded.getProperty("2", "metadata.title"));
        assertEquals("none", i_reloaded.getProperty("2", "metadata.title", "none"));
        assertEquals("3", i_reloaded.getProperty("library.version", null));
        // The count is 1: id 1 has a title, and id 2's was removed.
        assertEquals(1, i_reloaded.function_count("metadata.title", false));
        // Each column is a file named column + ".data" inside the table's folder.
        assertTrue(new File(new File(m_folder.getRoot(), "movies"), "metadata.title.data").isFile());
        pSimpleDBManager.getDefaultInstance().close(pSimpleDBManager.getDefaultInstance().getDB(m_folder.getRoot()));
    }

    /** An old single-file storage file is converted into the table's own folder. */
    @Test
    public void oldStorageFileIsConvertedIntoTheTable() throws Exception
    {
        // The old format is one file per table, with keys "id.column=value" and keys that have no
        // column.
        final File i_old = m_folder.newFile("movies.properties");
        try (FileWriter i_out = new FileWriter(i_old))
        {
            i_out.write("1.metadata.title=Alien\nlibrary.version=3\n");
        }

        final pSimpleDB i_db = pSimpleDBManager.getDefaultInstance().getDB(m_folder.getRoot());
        ((tv.selridor.fwrk.db.impl.pSimpleDBTableImpl) i_db.getTable("movies")).convert(i_old);

        // Reopening shows the converted values were written into the table's own storage, not just
        // held in memory.
        final pSimpleDBTable i_reloaded = reopen(i_db, "movies");
        assertEquals("Alien", i_reloaded.getProperty("1", "metadata.title"));
        assertEquals("3", i_reloaded.getProperty("library.version", null));
        pSimpleDBManager.getDefaultInstance().close(pSimpleDBManager.getDefaultInstance().getDB(m_folder.getRoot()));
    }

    @Test
    public void booleanColumnKeepsOnlyTheIdsAwayFromTheDefault() throws Exception
    {
        // The table folder and its config exist before the db is opened, so the table is read with
        // "seen" typed as boolean.
        final File i_table_folder = m_folder.newFolder("tags");
        try (FileWriter i_cfg = new FileWriter(new File(i_table_folder, "simpledb.cfg")))
        {
            i_cfg.write("table.(tags).column.(seen).type=boolean\n");
        }

        final pSimpleDB i_db = pSimpleDBManager.getDefaultInstance().getDB(m_folder.getRoot());
        final pSimpleDBTable i_table = i_db.getTable("tags");
        i_table.setProperty("1", "seen", "true");
        // "true" and "TRUE" both set id 1; after the reload it reads "true".
        i_table.setProperty("1", "seen", "TRUE");
        i_table.setProperty("2", "seen", "1");
        // "1" and then "false" leave id 2 at the default, so function_count below counts only id
        // 1.
        i_table.setProperty("2", "seen", "false");
        i_table.save();

        final pSimpleDBTable i_reloaded = reopen(i_db, "tags");
        assertEquals("true", i_reloaded.getProperty("1", "seen"));
        assertEquals("false", i_reloaded.getProperty("2", "seen"));
        assertEquals(1, i_reloaded.function_count("seen", false));

        // A boolean set twice is stored once, so a single reset clears it.
        i_reloaded.setProperty("1", "seen", "0");
        // After one reset with "0", id 1 is back at "false".
        assertEquals("false", i_reloaded.getProperty("1", "seen"));
        pSimpleDBManager.getDefaultInstance().close(pSimpleDBManager.getDefaultInstance().getDB(m_folder.getRoot()));
    }

    @Test
    public void booleanColumnReadFromLinesOfDefaultValuesTakesNewValues() throws Exception
    {
        final File i_table_folder = m_folder.newFolder("tags");
        try (FileWriter i_cfg = new FileWriter(new File(i_table_folder, "simpledb.cfg")))
        {
            i_cfg.write("table.(tags).column.(seen).type=boolean\n");
        }
        try (FileWriter i_data = new FileWriter(new File(i_table_folder, "seen.data")))
        {
            // The data file already lists two ids at the default "false"; id 3 is not among them.
            i_data.write("false=1\nfalse=2\n");
        }

        final pSimpleDBTable i_table = pSimpleDBManager.getDefaultInstance().getDB(m_folder.getRoot()).getTable("tags");
        // A new id must still take true over a file that only held default values.
        i_table.setProperty("3", "seen", "true");
        assertEquals("true", i_table.getProperty("3", "seen"));
        pSimpleDBManager.getDefaultInstance().close(pSimpleDBManager.getDefaultInstance().getDB(m_folder.getRoot()));
    }
}
