/*
 * Stores a table of string values keyed by row id, with one ".data" file per column inside a data
 * folder, an "others.data" file for values set without a column name, and a "simpledb.cfg" file
 * holding the table configuration. Columns are created on first use by getColumn, which reads the
 * column type from configuration and builds a plain string column (optionally with a text search
 * index), a discrete-values column that groups row ids under each shared value, or a boolean
 * column that lists only the rows differing from the default. load binds the table to its folder
 * and loads any columns already opened; columns opened later load themselves in addColumn.
 * setProperty and getProperty route each call either to a column or to the others map, and save
 * writes every opened column, then the others file.
 */
package tv.selridor.fwrk.db.impl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.fwrk.db.pSimpleDBException;
import tv.selridor.fwrk.db.pSimpleDBTable;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pOutputStreamWriter;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pHumanText;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pDefaultHashtableSimpleList;
import tv.selridor.ptools.util.pDefaultManagerView;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasDefaultValue;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pHasType;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pPropertiesUtil;
import tv.selridor.ptools.util.pProperty;

public class pSimpleDBTableImpl extends pFrameworkObject implements pSimpleDBTable
{
    /**
     * Maps a row id to its cached column value, used by pColumn_StringDiscreteValues as the
     * reverse of its value-to-ids map. get, put and remove lock on the map itself. get and put
     * ignore a null id and return null without touching the map.
     */
    private static class pStringCache extends HashMap<String, String> implements pObject.pCanDispose
    {
        private static final long serialVersionUID = -2436114307817002175L;

        public pStringCache()
        {
            super();
        }

        /**
         * Empties the cache; the map stays usable afterwards, so dispose can be followed by
         * further puts.
         */
        public void dispose()
        {
            clear();
        }

        /**
         * This takes a String, so it overloads HashMap.get(Object) rather than overriding it; a
         * call made through a Map or Object-typed reference goes to the unsynchronized HashMap
         * method.
         */
        public String get(String p_id)
        {
            if(p_id == null) return null;

            synchronized(this)
            {
                return super.get(p_id);
            }
        }

        @Override
        public String put(String p_id, String p_value)
        {
            if(p_id == null) return null;

            synchronized(this)
            {
                return super.put(p_id, p_value);
            }
        }

        /**
         * Like get, this overloads HashMap.remove(Object) rather than overriding it, and it does
         * not filter a null id.
         */
        public String remove(String p_id)
        {
            synchronized(this)
            {
                return super.remove(p_id);
            }
        }
    }

    /**
     * Property name templates: createColumn fills the "${1}" slot with a column name, and the
     * setter calls resolve the ID slot to "*" when writing values back. The table-wide default
     * type is "string" when nothing else is configured.
     */
    public static final pConfigProperty PROP_TABLE_COLUMNS_DEFAULT_TYPE = new pConfigProperty("table.(${ID}).columns.default.type", "string", true, false, true, false);
    public static final pConfigProperty PROP_TABLE_COLUMNS_DEFAULT_VALUE = new pConfigProperty("table.(${ID}).columns.default.value", null, true, false, true, false);

    /**
     * Name of the key column; function_count("*") counts the rows of this column, and
     * setUserProperties writes it back under the star-resolved name.
     */
    public static final pConfigProperty PROP_TABLE_COLUMNS_KEY = new pConfigProperty("table.(${ID}).columns.key", null, true, false, true, true);
    /**
     * Matches resolved type keys such as "table.(*).column.(title).type": group 1 is the ID part
     * and group 2 the column part. The dots are not escaped, so each one matches any single
     * character.
     */
    private static final Pattern PROP_TABLE_COLUMN_TYPE_PATTERN = Pattern.compile("table.\\((.*)\\).column.\\((.*)\\).type");
    public static final pConfigProperty PROP_TABLE_COLUMN_TYPE = new pConfigProperty("table.(${ID}).column.(${1}).type", "string", true, false, true, false);
    public static final pConfigProperty PROP_TABLE_COLUMN_DEFAULT_VALUE = new pConfigProperty("table.(${ID}).column.(${1}).default.value", "string", true, false, true, false);
    public static final pConfigProperty PROP_TABLE_COLUMN_FILTER_BY_PREFIX = new pConfigProperty("table.(${ID}).column.(${1}).filter.by.prefix", "", true, false, true, false);
    /**
     * Each dictionary property is a '|'-separated list; createDictionary joins the two lists into
     * one array, and each ".intern" flag decides whether the entries of its own list are interned.
     */
    public static final pConfigProperty PROP_TABLE_VALUES_DICTIONARY = new pConfigProperty("table.(${ID}).values.dictionary", "", true, false, true, true);
    public static final pConfigBooleanProperty PROP_TABLE_VALUES_DICTIONARY_INTERN = new pConfigBooleanProperty("table.(${ID}).values.dictionary.intern", false, true, false, true, true);
    public static final pConfigProperty PROP_TABLE_VALUES_DICTIONARY2 = new pConfigProperty("table.(${ID}).values.dictionary2", "", true, false, true, true);
    public static final pConfigBooleanProperty PROP_TABLE_VALUES_DICTIONARY_INTERN2 = new pConfigBooleanProperty("table.(${ID}).values.dictionary2.intern", false, true, false, true, true);
    /**
     * Per-column flag read by createColumn; when true, a column that is neither boolean nor
     * discrete gets a search index.
     */
    public static final pConfigBooleanProperty PROP_TABLE_COLUMN_SEARCHINDEX = new pConfigBooleanProperty("table.(${ID}).column.(${1}).searchIndex", false, true, false, true, false);

    /**
     * Storage for one column. load binds it to its file and the dictionary and must run before
     * put, get or save. function_count returns how many rows the column stores; the p_distinct
     * flag is not used by any of the column classes here.
     */
    public interface pColumn extends Closeable, pHasName, pHasDefaultValue, pHasType
    {
        File getFile();
        void load(File p_file, String[] p_dictionary) throws pSimpleDBException;

        void put(String p_id, String p_value);
        String get(String p_id);
        void save() throws pSimpleDBException;
        long function_count(boolean p_distinct);
    }

    /**
     * Holds the column name and the display strings. The abstract requiresSaving is what the
     * table's requiresSaving polls to decide whether save has any work to do.
     */
    private abstract static class pDefaultColumn implements pColumn, pString.pHasLongString
    {
        private final String m_data_name;

        public pDefaultColumn(String p_name)
        {
            super();

            m_data_name = p_name;
        }

        @Override
        public void close() throws IOException
        {
        }

        public String getName()
        {
            return m_data_name;
        }

        public abstract boolean requiresSaving();
        public abstract String getDefaultValue();

        @Override
        public String toString()
        {
            // An invalid name falls back to Object.toString, so unnamed columns still print
            // something.
            if(pString.isValid(m_data_name))
                return pStringUtil.concat("Column ", m_data_name, " (", getType(), ")");

            return super.toString();
        }

        public String toLongString()
        {
            StringBuilder i_result = new StringBuilder();
            i_result.append(toString());
            i_result.append(':');
            i_result.append("\n\tdefault: ");
            i_result.append(getDefaultValue());

            return i_result.toString();
        }
    }

    /**
     * Base for columns that write their own file instead of delegating to
     * pFilePersistentProperties. load must call setFile before save, because save writes to
     * getFile().
     */
    private abstract static class pDefaultColumn_WithFile extends pDefaultColumn
    {
        private File m_file;

        public pDefaultColumn_WithFile(String p_name)
        {
            super(p_name);
        }

        @Override
        public void close() throws IOException
        {
            // After close, getFile returns null, so a closed column can no longer be saved.
            m_file = null;
            super.close();
        }

        @Override
        public File getFile()
        {
            return m_file;
        }

        protected void setFile(File p_file)
        {
            m_file = p_file;
        }

        @Override
        public String toLongString()
        {
            StringBuilder i_result = new StringBuilder();
            i_result.append(toString());
            i_result.append(':');
            if(getFile() != null)
            {
                i_result.append("\n\tfile: ");
                i_result.append(getFile().getAbsolutePath());
            }
            i_result.append("\n\tdefault: ");
            i_result.append(getDefaultValue());

            return i_result.toString();
        }
    }

    /**
     * Compact list of row ids. m_data_ids is null for no ids, a single String for one id, or a
     * read-write list for two or more, so the common one-id case needs no list object.
     * Comma-separated text is split by the inherited tokenizer, which hands each piece to
     * processToken. The dirty flag is set by add and by any remove that actually removes
     * something.
     */
    static class pIDList extends pStringTrimTokenizer.pStringTrimTokenizer_Protected implements pObject.pCanDispose
    {
        /**
         * Holds one of three forms: null, a String, or a pListUtil.pReadWriteList<String>; every
         * accessor below branches on these three forms in the same order.
         */
        private Object m_data_ids;
        private boolean m_flag_requires_saving = false;

        /**
         * A capacity above 1 creates the list up front; 0 or 1 leaves storage null so the first
         * add stores a plain String.
         */
        public pIDList(int p_capacity)
        {
            super();

            // This is normally used when the list is initialized by adding one by one.
            initIDList(p_capacity);
        }

        public pIDList(CharSequence p_ids)
        {
            super();

            // This is normally used to initialize the list with the contents of file.
            initIDList(p_ids);
            // Each add during parsing set the dirty flag; it is cleared because these ids came
            // straight from the file.
            setRequiresSaving(false);
        }

        /**
         * Appends the ids from comma-separated text. When storage is still empty, the comma count
         * chooses the form: 0 commas adds the whole text, trimmed by index, as one id without
         * tokenizing; 1 comma leaves storage null, so the first add stores a String and the second
         * promotes it to an optimized list; 2 commas creates an optimized list; n of 3 or more
         * creates a default list with capacity n. Example: "4,7,9" has 2 commas, so an optimized
         * list is made and parseTokens adds 4, 7 and 9.
         */
        private void initIDList(CharSequence p_ids)
        {
            // Text that is not valid, such as null, adds nothing and leaves the dirty flag
            // unchanged.
            if(!pString.isValid(p_ids)) return;

            if(m_data_ids == null)
            {
                int n = pCharSequenceUtil.count(p_ids, ',');
                switch(n)
                {
                    case 0 :
                        add(pCharSequenceUtil_NoRangeCheck.substring(p_ids, pStringUtil.trimStart(p_ids), pStringUtil.trimEnd(p_ids)));
                        return;

                    case 1 : break;

                    case 2 : m_data_ids = new pArrayListUtil.pOptimizedArrayList(); break;
                    default : m_data_ids = new pArrayListUtil.pDefaultArrayList(n);
                }
            }

            // When the list already holds ids, even text without commas goes through the tokenizer
            // and is appended.
            parseTokens(p_ids, 0, p_ids.length(), ',');
        }

        /**
         * Called by the tokenizer for each comma-separated piece; returning true keeps tokenizing.
         */
        protected boolean processToken(CharSequence p_str, int p_start, int p_end)
        {
            add(pCharSequenceUtil_NoRangeCheck.substring(p_str, p_start, p_end));
            return true;
        }

        private void initIDList(int p_capacity)
        {
            if(p_capacity > 1)
                m_data_ids = new pArrayListUtil.pDefaultArrayList(p_capacity);
        }

        public void dispose()
        {
            m_data_ids = null;
        }

        public boolean requiresSaving()
        {
            return m_flag_requires_saving;
        }
        public void setRequiresSaving(boolean p_set)
        {
            m_flag_requires_saving = p_set;
        }

        /**
         * With the single-String form this is a plain equals, so a null id never matches; an empty
         * list returns false.
         */
        @SuppressWarnings("unchecked")
        public boolean contains(String p_id)
        {
            if(m_data_ids instanceof pListUtil.pReadWriteList)
                return ((pListUtil.pReadWriteList<String>)m_data_ids).contains(p_id);
            else
            if(m_data_ids != null)
                return ((String)m_data_ids).equals(p_id);

            return false;
        }

        @SuppressWarnings("unchecked")
        public int size()
        {
            // The String form counts as one id and null as zero.
            if(m_data_ids instanceof pListUtil.pReadWriteList) return ((pListUtil.pReadWriteList<String>)m_data_ids).size();
            return m_data_ids != null ? 1 : 0;
        }

        @SuppressWarnings("unchecked")
        public String get(int i)
        {
            // In the String form only index 0 returns the id; any other index returns null instead
            // of throwing.
            if(m_data_ids instanceof pListUtil.pReadWriteList)
                return ((pListUtil.pReadWriteList<String>)m_data_ids).get(i);
            else
            if(i == 0)
                return (String)m_data_ids;

            return null;
        }

        @SuppressWarnings("unchecked")
        public void add(String p_id)
        {
            if(m_data_ids instanceof pListUtil.pReadWriteList)
                ((pListUtil.pReadWriteList<String>)m_data_ids).add(p_id);
            else
            if(m_data_ids == null)
                m_data_ids = p_id;
            else
            {
                // The second id promotes the single String into an optimized list that holds both
                // ids in insertion order.
                String i_first = (String)m_data_ids;
                m_data_ids = new pArrayListUtil.pOptimizedArrayList();
                ((pArrayListUtil.pOptimizedArrayList<String>)m_data_ids).add(i_first);
                ((pArrayListUtil.pOptimizedArrayList<String>)m_data_ids).add(p_id);
            }

            m_flag_requires_saving = true;
        }

        /**
         * Returns true only when an id was actually removed, and sets the dirty flag only then.
         * Removing the only id of the String form sets storage back to null.
         */
        @SuppressWarnings("unchecked")
        public boolean remove(String p_id)
        {
            if(m_data_ids instanceof pListUtil.pReadWriteList)
            {
                if(((pListUtil.pReadWriteList<String>)m_data_ids).remove(p_id))
                    m_flag_requires_saving = true;
                else
                    return false;
            }
            else
            if(m_data_ids != null)
            {
                if(((String)m_data_ids).equals(p_id))
                {
                    m_data_ids = null;
                    m_flag_requires_saving = true;
                }
                else
                    return false;
            }
            else
                return false;

            return true;
        }

        /**
         * The list form is comma-joined, the single form is wrapped in brackets, and an empty list
         * gives "[]".
         */
        @SuppressWarnings("unchecked")
        @Override
        public String toString()
        {
            if(m_data_ids instanceof pListUtil.pReadWriteList)
                return pString.format((pListUtil.pReadWriteList<String>)m_data_ids, ',').toString();
            else
            if(m_data_ids != null)
                return pStringUtil.concat("[", (String)m_data_ids, "]");

            return "[]";
        }

        /**
         * Writes all ids as one comma-separated line with no trailing newline, which is the layout
         * pColumn_Boolean.load reads back when the file has no newline; an empty list gives an
         * empty file. The dirty flag is not reset here; the caller clears it after a successful
         * write.
         */
        @SuppressWarnings("unchecked")
        public void writeToFile(File p_file) throws IOException
        {
            pOutputStreamWriter i_writer = null;
            FileOutputStream i_fos = null;

            try
            {
                i_fos = new FileOutputStream(p_file);
                i_writer = new pOutputStreamWriter(i_fos);

                if(m_data_ids instanceof pListUtil.pReadWriteList)
                {
                    int i_len = ((pListUtil.pReadWriteList<String>)m_data_ids).size();
                    if(i_len > 0)
                    {
                        for(int i=0;i<i_len;i++)
                        {
                            if(i > 0) i_writer.write(',');
                            i_writer.write(((pListUtil.pReadWriteList<String>)m_data_ids).get(i));
                        }
                    }
                    else
                        i_writer.write("");
                }
                else
                if(m_data_ids != null)
                    i_writer.write((String)m_data_ids);
                else
                    i_writer.write("");

                i_writer.flush();
                i_fos.flush();
            }
            finally
            {
                // Runs even when writing fails, closing the writer first and then the underlying
                // stream.
                pCloseableUtil.close(i_writer, "File Writer");
                pCloseableUtil.close(i_fos, "File Writer");
            }
        }
    }

    /**
     * Keeps the values in a pFilePersistentProperties keyed by row id. A value equal to the
     * default is not stored, so get falls back to the default for it. m_props stays null until
     * load, so put, get and getFile need load to have run first.
     */
    private static class pColumn_String extends pDefaultColumn
    {
        private final String m_default;
        /**
         * Protected so pColumn_StringWithIndex can attach its listener and read the stored keys.
         */
        protected pFilePersistentProperties m_props;

        public pColumn_String(String p_name, String p_default)
        {
            super(p_name);

            m_default = p_default;
        }

        /**
         * Writes pending changes before closing; a failed write is logged, not thrown, so close
         * always goes on to release the properties.
         */
        @Override
        public void close() throws IOException
        {
            if(m_props != null)
            {
                try
                {
                    m_props.saveOptions();
                }
                catch(Exception ex)
                {
                    if(pStaticTraceImpl.isErrorEnabled())
                        pStaticTraceImpl.error("Object", "Failed to save data for column: ", getName(), ex);
                }

                pFilePersistentProperties.close(m_props);
                m_props = null;
            }

            super.close();
        }

        @Override
        public boolean requiresSaving()
        {
            // An unloaded column has nothing to save.
            return (m_props == null ? false : m_props.requiresSaving());
        }

        @Override
        public String getDefaultValue()
        {
            return m_default;
        }

        @Override
        public String getType()
        {
            return "string";
        }

        @Override
        public void load(File p_file, String[] p_dictionary) throws pSimpleDBException
        {
            // Opening the file reads its entries; the dictionary is handed to the properties
            // afterwards.
            m_props = pFilePersistentProperties.open(p_file);
            m_props.setDictionary(p_dictionary);
        }

        @Override
        public  File getFile()
        {
            return m_props.getFile();
        }

        @Override
        public void put(String p_id, String p_value)
        {
            // Autosave is switched off before each change, so changes stay in memory until save()
            // calls saveOptions.
            m_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, "false");
            // Both a value equal to the default and a null value delete the entry. Example: with
            // default "n/a", put("5", "n/a") removes key 5, and get("5") still returns "n/a".
            if((m_default != null && p_value != null) && m_default.equals(p_value))
                m_props.remove(p_id);
            else
            if(p_value == null)
                m_props.remove(p_id);
            else
                m_props.setProperty(p_id, p_value);
        }

        @Override
        public String get(String p_id)
        {
            // A missing row returns the column default, which may itself be null.
            return m_props.getProperty(p_id, m_default);
        }

        @Override
        public void save() throws pSimpleDBException
        {
            if(m_props != null)
            {
                try
                {
                    m_props.saveOptions();
                }
                catch(Exception ex)
                {
                    throw new pSimpleDBException("Failed to save column data: ".concat(m_props.getFile().getAbsolutePath()), ex);
                }
            }
        }

        @Override
        public long function_count(boolean p_distinct)
        {
            // Counts the stored keys only, so rows holding the default value are not counted.
            return (m_props != null ? m_props.size() : 0);
        }
    }

    /**
     * String column that also keeps a pHumanText.pSearchIndex over its values. The document id is
     * the row id parsed as a base-10 integer, or -1 when it is not numeric. The index is read from
     * "<column file>.idx" when that file is newer than the data file and is rebuilt from all
     * stored values otherwise; later non-null values reach the index through LISTENER.
     */
    static class pColumn_StringWithIndex extends pColumn_String
    {
        final pHumanText.pSearchIndex m_search_index = new pHumanText.pSearchIndex();
        boolean m_index_requires_saving = false;

        public pColumn_StringWithIndex(String p_name, String p_default)
        {
            super(p_name, p_default);
        }

        @Override
        public boolean requiresSaving()
        {
            if(m_index_requires_saving && m_props != null && m_props.requiresSaving())
                return true;

            return false;
        }

        @Override
        public void load(File p_file, String[] p_dictionary) throws pSimpleDBException
        {
            super.load(p_file, p_dictionary);
            // The listener is attached after super.load has read the file, so entries already on
            // disk are indexed by loadIndex below rather than one by one through the listener.
            m_props.addPropertyChangeListener(LISTENER);

            // try to load index from file...
            File i_idx = new File(p_file.getAbsolutePath().concat(".idx"));
            // An index file that is not newer than the data file is treated as stale and the index
            // is rebuilt; an index that loads with no entries is rebuilt as well.
            if(i_idx.exists() && i_idx.lastModified() > p_file.lastModified())
            {
                try
                {
                    m_search_index.load(i_idx);
                    if(m_search_index.size() < 1)
                        loadIndex();
                }
                catch(Throwable ex)
                {
                    if(pStaticTraceImpl.isWarningEnabled())
                        pStaticTraceImpl.warn("Object", "Failed to load index for column ", getName(), "... Index will be rebuilt on next load...");

                    // A failed load may leave part of the index behind, so it is cleared before
                    // the rebuild.
                    m_search_index.clear();
                    loadIndex();
                }
            }
            else
                loadIndex();
        }

        /**
         * Adds every stored value as a document under its parsed row id. A key that fails is
         * printed and skipped, and the index is marked dirty so the next save writes the ".idx"
         * file.
         */
        private void loadIndex()
        {
            for(Object i_key : m_props.keySet())
            {
                try
                {
                    m_search_index.addDocument(m_props.getProperty(i_key.toString()), pIntegerUtil.parseInteger(i_key.toString(), 10, -1));
                }
                catch(Throwable ex)
                {
                    ex.printStackTrace();
                }
            }

            m_index_requires_saving = true;
        }

        @Override
        public void put(String p_id, String p_value)
        {
            // Default and null values remove the stored entry and index the default text under the
            // row id. Any other value is stored through setProperty, and LISTENER, registered on
            // m_props in load, indexes it.
            final String i_default = getDefaultValue();
            m_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, "false");
            if((i_default != null && p_value != null) && i_default.equals(p_value))
            {
                m_props.remove(p_id);
                m_search_index.addDocument(i_default, pIntegerUtil.parseInteger(p_id, 10, -1));
                m_index_requires_saving = true;
            }
            else
            if(p_value == null)
            {
                m_props.remove(p_id);
                m_search_index.addDocument(i_default, pIntegerUtil.parseInteger(p_id, 10, -1));
                m_index_requires_saving = true;
            }
            else
                m_props.setProperty(p_id, p_value);
        }

        @Override
        public void save() throws pSimpleDBException
        {
            try
            {
                // The properties are written first and the index second; the index flag is cleared
                // only after both succeed, and any failure is wrapped in a pSimpleDBException.
                m_props.saveOptions();

                m_search_index.save(new File(m_props.getFile().getAbsolutePath().concat(".idx")));
                m_index_requires_saving = false;
            }
            catch(Exception ex)
            {
                throw new pSimpleDBException("Failed to save column data: ".concat(m_props.getFile().getAbsolutePath()), ex);
            }
        }

        /**
         * Indexes only changes whose new value is non-null. When the text holds exactly one
         * backslash, it is indexed from position 0; otherwise indexing starts at the position
         * pFilenameUtil.indexOfBasename returns. An indexing failure is logged and the flag is
         * left as it was.
         */
        private final PropertyChangeListener LISTENER = new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent p_event)
            {
                if(p_event.getNewValue() != null)
                {
                    String i_text = (String)p_event.getNewValue();
                    int i_base = (pCharSequenceUtil.count(i_text, '\\') == 1 ? 0 : pFilenameUtil.indexOfBasename(i_text));

                    try
                    {
                        m_search_index.addDocument(i_text, i_base, i_text.length(), pIntegerUtil.parseInteger(p_event.getPropertyName(), 10, -1));
                        m_index_requires_saving = true;
                    }
                    catch(Exception ex)
                    {
                        if(pStaticTraceImpl.isErrorEnabled())
                            pStaticTraceImpl.error("Object", "Failed to update index for column: ", getName(), ", value: ", i_text, ", document id: ", p_event.getPropertyName());
                    }
                }
            }
        };

        /**
         * Passes the stored row count plus one to the index along with the query, and returns
         * whatever list the index returns.
         */
        public List<String> search(String p_value, int p_start, int p_end, List<String> p_matches, boolean p_exact)
        {
            return m_search_index.search(p_value, p_start, p_end, p_matches, m_props.size()+1, p_exact);
        }

        public List<String> search(pHumanText.pSearchIndex.pSearchText p_value, List<String> p_matches, boolean p_exact)
        {
            return m_search_index.search(p_value, p_matches, m_props.size()+1, p_exact);
        }

        @Override
        public void close() throws IOException
        {
            // LISTENER is detached before the parent close saves and closes the properties.
            m_props.removePropertyChangeListener(LISTENER);
            super.close();
        }
    }

    /**
     * Column for values shared by many rows. The file holds one line per distinct value,
     * "value=id1,id2,...". In memory, m_sorted_values maps each value to a pIDList of row ids, and
     * m_cache maps a row id back to its value. Rows holding the default value are not stored at
     * all. When a prefix filter is set, values starting with it are dropped during loading, and
     * the column is marked dirty so the next save removes them from the file.
     */
    static class pColumn_StringDiscreteValues extends pDefaultColumn_WithFile implements pPropertiesUtil.pPropertyLoader
    {
        private final String m_default;
        /**
         * Invariant kept by put: no value is kept with an empty id list, so save never writes a
         * value line with no ids.
         */
        private final HashMap<String, pIDList> m_sorted_values = new HashMap<String, pIDList>();
        private final pStringCache m_cache = new pStringCache();
        private boolean m_flag_requires_saving = false;
        String m_filter_by_prefix;

        public pColumn_StringDiscreteValues(String p_name, String p_default)
        {
            super(p_name);

            m_default = p_default;
        }

        @Override
        public void close() throws IOException
        {
            if(m_sorted_values != null)
            {
                for(pIDList i_ids : m_sorted_values.values())
                    i_ids.dispose();

                m_sorted_values.clear();
            }

            if(m_cache != null)
                m_cache.dispose();

            super.close();
        }

        @Override
        public boolean requiresSaving()
        {
            return m_flag_requires_saving;
        }

        public void setRequiresSaving(boolean p_set)
        {
            m_flag_requires_saving = p_set;
        }

        @Override
        public String getDefaultValue()
        {
            return m_default;
        }

        public void setFilterByPrefix(String p_filter)
        {
            m_filter_by_prefix = p_filter;
        }

        @Override
        public String getType()
        {
            return "string ; discrete values";
        }

        /**
         * Loader callback with the same prefix filtering as the Properties override in load; a
         * null value is skipped, and true is always returned so loading continues.
         */
        public boolean loadProperty(pBaseStringBuilder p_name, pBaseStringBuilder p_value, int p_line_number) throws Exception
        {
            if(p_value == null) return true;

            final String i_key = p_name.toString();
            if(m_filter_by_prefix != null && i_key.startsWith(m_filter_by_prefix))
            {
                setRequiresSaving(true);
                return true;
            }

            loadProperty(i_key, p_value);
            return true;
        }

        /**
         * Rewrites the file from the discrete layout into one "id=value" entry per row, the layout
         * pColumn_String reads. The overridden put receives each loaded entry, fans it out into
         * i_new and keeps nothing itself. Example: the line "red=3,8" becomes "3=red" and "8=red";
         * values matching the filter prefix are dropped. A missing file is left as it is.
         */
        public void convertToString(File p_file) throws pSimpleDBException
        {
            final Properties i_new = new Properties();
            Properties i_props = new Properties()
            {
                private static final long serialVersionUID = -1320430162813725249L;

                @Override
                public Object put(Object p_key, Object p_value)
                {
                    if(p_value != null)
                    {
                        String i_key = p_key.toString();
                        if(m_filter_by_prefix != null && i_key.startsWith(m_filter_by_prefix))
                            return null;

                        pIDList i_ids = new pIDList(p_value.toString());
                        int i_len = i_ids.size();
                        for(int i=0;i<i_len;i++)
                            i_new.put(i_ids.get(i), i_key);
                    }

                    return null;
                }
            };

            try
            {
                pPropertiesUtil.load(i_props, p_file);
                pPropertiesUtil.save(i_new, p_file, null);
            }
            catch(pFileNotFoundException e)
            {
                // This is normal for non-existing columns just leave it alone...
            }
            catch(Throwable ex)
            {
                throw new pSimpleDBException("Failed to convert property file: ".concat(p_file.getAbsolutePath()), ex);
            }
        }

        /**
         * Each loaded entry goes through the overridden put into m_sorted_values and m_cache;
         * existing in-memory entries are not cleared first. A missing file gives an empty column.
         * The closing save writes only if the column is already dirty, for example after the
         * filter dropped values.
         */
        @Override
        public void load(File p_file, String[] p_dictionary) throws pSimpleDBException
        {
            setFile(p_file);

            Properties i_props = new Properties()
            {
                private static final long serialVersionUID = -1320430162813725249L;

                @Override
                public Object put(Object p_key, Object p_value)
                {
                    if(p_value != null)
                    {
                        String i_key = p_key.toString();
                        if(m_filter_by_prefix != null && i_key.startsWith(m_filter_by_prefix))
                        {
                            setRequiresSaving(true);
                            return null;
                        }

                        loadProperty(i_key, p_value.toString());
                    }

                    return null;
                }
            };

            try
            {
                pPropertiesUtil.load(i_props, p_file);
            }
            catch(pFileNotFoundException e)
            {
                // This is normal for non-existing columns just leave it alone...
            }
            catch(Throwable ex)
            {
                throw new pSimpleDBException("Failed to load property file: ".concat(p_file.getAbsolutePath()), ex);
            }

            save();
        }

        /**
         * Replaces any earlier id list for this value and caches each id with that value; an id
         * listed under two values ends up cached under the one read last.
         */
        final void loadProperty(String p_key, CharSequence p_value)
        {
            pIDList i_ids = new pIDList(p_value);
            m_sorted_values.put(p_key, i_ids);
            int i_len = i_ids.size();
            for(int i=0;i<i_len;i++)
                m_cache.put(i_ids.get(i), p_key);
        }

        /**
         * Moves a row id from its current value's list to p_value's list. The current value is
         * found through m_cache, with a scan of every list as a fallback, and a list left empty is
         * removed together with its value. A null p_value only removes the id. Setting the value
         * the row already has changes nothing. Example: default "none" and id 5 under "red":
         * put("5", "blue") removes 5 from red (dropping red if it is now empty), adds 5 under blue
         * and caches 5 as blue; a later put("5", "none") removes 5 from blue and stops before
         * adding it anywhere.
         */
        @Override
        public void put(String p_id, String p_value)
        {
            try
            {
                if(p_value == null)
                {
                    // The cache entry is dropped first; the cached value only points to the list
                    // to check.
                    String i_value = m_cache.remove(p_id);
                    if(i_value != null)
                    {
                        pIDList i_ids = m_sorted_values.get(i_value);
                        if(i_ids != null && i_ids.contains(p_id))
                        {
                            i_ids.remove(p_id);
                            if(i_ids.size()<1)
                                m_sorted_values.remove(i_value);

                            setRequiresSaving(true);
                            return;
                        }
                    }

                    // The scan covers a missing or stale cache entry; the method returns right
                    // after removing, so the key set is not iterated after the map changes.
                    for(String i_value2 : keySet())
                    {
                        pIDList i_ids = m_sorted_values.get(i_value2);
                        if(i_ids.contains(p_id))
                        {
                            i_ids.remove(p_id);
                            if(i_ids.size()<1)
                                m_sorted_values.remove(i_value2);

                            setRequiresSaving(true);
                            return;
                        }
                    }

                    return;
                }

                String i_value = m_cache.get(p_id);
                if(i_value == null)
                {
                    for(String i_value2 : keySet())
                    {
                        pIDList i_ids = m_sorted_values.get(i_value2);
                        if(i_ids.contains(p_id))
                        {
                            // The row already holds this value; the finally block still refreshes
                            // the cache.
                            if(i_value2.equals(p_value))
                                return;

                            i_ids.remove(p_id);
                            if(i_ids.size()<1)
                                m_sorted_values.remove(i_value2);

                            setRequiresSaving(true);
                            break;
                        }
                    }
                }
                else
                {
                    pIDList i_ids = m_sorted_values.get(i_value);
                    if(i_ids != null && i_ids.contains(p_id))
                    {
                        if(i_value.equals(p_value))
                            return;

                        i_ids.remove(p_id);
                        if(i_ids.size()<1)
                            m_sorted_values.remove(i_value);

                        setRequiresSaving(true);
                    }
                }

                // if the new value is the default, stop here, we are done...
                if(getDefaultValue() != null && p_value.equals(getDefaultValue()))
                    return;

                {
                    // A value seen for the first time gets a list with capacity 1, which stores
                    // its first id as a single String.
                    pIDList i_ids = m_sorted_values.get(p_value);
                    if(i_ids == null)
                        m_sorted_values.put(p_value, i_ids = new pIDList(1));

                    i_ids.add(p_id);

                    setRequiresSaving(true);
                }
            }
            finally
            {
                // Runs on every exit, including the early returns, so the cache ends up holding
                // the latest non-null value for the id, or nothing after a null put.
                m_cache.remove(p_id);
                if(p_value != null)
                    m_cache.put(p_id, p_value);
            }
        }

        private Set<String> keySet()
        {
            return m_sorted_values.keySet();
        }

        @Override
        public String get(String p_id)
        {
            // Checks the cache first; on a miss, each value's list is scanned and a hit is cached.
            // A row not found anywhere returns the default without caching, so repeated misses
            // scan again.
            String i_cvalue = m_cache.get(p_id);
            if(i_cvalue != null) return i_cvalue;

            for(String i_value : keySet())
            {
                pIDList i_ids = m_sorted_values.get(i_value);
                if(i_ids.contains(p_id))
                {
                    m_cache.put(p_id, i_value);
                    return i_value;
                }
            }

            return getDefaultValue();
        }

        /**
         * Rewrites the whole file, creating its folder if needed, with one line per value.
         * saveConvert escapes the value as a key and each id as a value, so a value such as "red"
         * with ids 3 and 8 gives "red=3,8". Nothing is written when the column is clean, and the
         * flag is cleared only after the flush succeeds.
         */
        @Override
        public void save() throws pSimpleDBException
        {
            if(!requiresSaving()) return;
            if(pStaticTraceImpl.isDebugEnabled())
                pStaticTraceImpl.debug("Object", "Saving file ", getFile().getAbsolutePath());

            pOutputStreamWriter i_writer = null;
            FileOutputStream i_fos = null;

            try
            {
                pUnix.createFileFolder(getFile());
                i_fos = new FileOutputStream(getFile());
                i_writer = new pOutputStreamWriter(i_fos);
                pBaseStringBuilder i_buffer = new pBaseStringBuilder();

                for(String i_value : keySet())
                {
                    pIDList i_ids = m_sorted_values.get(i_value);

                    i_buffer.setLength(0);
                    pPropertiesUtil.saveConvert(i_buffer, i_value, true, true);
                    i_buffer.write(i_writer);
                    i_writer.write('=');

                    int i_len = i_ids.size();
                    for(int i=0;i<i_len;i++)
                    {
                        if(i > 0) i_writer.write(',');
                        i_buffer.setLength(0);
                        pPropertiesUtil.saveConvert(i_buffer, i_ids.get(i), false, true);
                        i_buffer.write(i_writer);
                    }

                    i_writer.write("\n");
                }

                i_writer.flush();
                i_fos.flush();
                setRequiresSaving(false);
            }
            catch(Exception ex)
            {
                throw new pSimpleDBException(pStringUtil.concat("Failed to save file: ", getFile().getAbsolutePath()), ex);
            }
            finally
            {
                pCloseableUtil.close(i_writer, "File Writer");
                pCloseableUtil.close(i_fos, "File Writer");
            }
        }

        /**
         * Sums the ids over all values, which is the number of rows holding a non-default value.
         * Example: red has {3,8} and blue has {5}, giving 3.
         */
        @Override
        public long function_count(boolean p_distinct)
        {
            if(m_sorted_values != null)
            {
                long i_total = 0;
                for(String i_name : keySet())
                    i_total += (long)m_sorted_values.get(i_name).size();

                return i_total;
            }

            return 0;
        }
    }

    /**
     * Keeps only the ids whose value differs from the default, in one pIDList, and get derives
     * every value from membership in that list. The file is either one comma-separated line of
     * ids, or properties lines named "true"/"1" and "false"/"0", of which only those naming the
     * non-default value are read.
     */
    private static class pColumn_Boolean extends pDefaultColumn_WithFile implements pPropertiesUtil.pPropertyLoader
    {
        private final boolean m_default;
        private pIDList m_data_ids;

        public pColumn_Boolean(String p_name, boolean p_def)
        {
            super(p_name);

            m_default = p_def;
        }

        @Override
        public void close() throws IOException
        {
            if(m_data_ids != null)
                m_data_ids.dispose();

            super.close();
        }

        @Override
        public String getDefaultValue()
        {
            // The default is stored as a boolean, so this always returns "true" or "false"
            // whatever default text was configured.
            return (m_default ? "true" : "false");
        }

        @Override
        public boolean requiresSaving()
        {
            return (m_data_ids == null ? false : m_data_ids.requiresSaving());
        }

        @Override
        public String getType()
        {
            return "boolean";
        }

        /**
         * With default true only lines named "false" or "0" are read; with default false only
         * "true" or "1". Several matching lines append to the same list.
         */
        public boolean loadProperty(pBaseStringBuilder p_name, pBaseStringBuilder p_value, int p_line_number) throws Exception
        {
            if(m_default)
            {
                if(pCharSequenceUtil.equals(p_name, "false") || pCharSequenceUtil.equals(p_name, "0"))
                {
                    if(m_data_ids == null)
                        m_data_ids = new pIDList(p_value);
                    else
                        m_data_ids.initIDList(p_value);
                }
            }
            else
            if(pCharSequenceUtil.equals(p_name, "true") || pCharSequenceUtil.equals(p_name, "1"))
            {
                if(m_data_ids == null)
                    m_data_ids = new pIDList(p_value);
                else
                    m_data_ids.initIDList(p_value);
            }

            return true;
        }

        /**
         * The file text is trimmed. If it still holds a newline, it is parsed as properties
         * through loadProperty; otherwise the whole text is the id list. A missing file gives an
         * empty list. Example with default false: "1=3,8\n0=5" makes rows 3 and 8 true and leaves
         * 5 at the default.
         */
        @Override
        public void load(File p_file, String[] p_dictionary) throws pSimpleDBException
        {
            setFile(p_file);
            if(p_file.exists())
            {
                try
                {
                    String i_ids = pUnix.readTextFile(p_file).trim();
                    if(i_ids.indexOf('\n') >= 0)
                    {
                        pPropertiesUtil.load(this, i_ids);
                        // Ensures the list exists even when no line named the non-default value.
                        if(m_data_ids == null)
                            m_data_ids = new pIDList(0);
                    }
                    else
                        m_data_ids = new pIDList(i_ids);
                }
                catch(Exception ex)
                {
                    throw new pSimpleDBException("Failed to load file: ".concat(p_file.getAbsolutePath()), ex);
                }
            }
            else
                m_data_ids = new pIDList(0);
        }

        @Override
        public void put(String p_id, String p_value)
        {
            // A null value removes the id, so the row reads as the default again.
            if(p_value == null)
            {
                m_data_ids.remove(p_id);
                return;
            }

            // Only "1" or "true" in any case counts as true; any other text, such as "yes", counts
            // as false. Example with default false: put("4", "TRUE") adds 4, and put("4", "0")
            // removes it.
            boolean i_value = (p_value.equals("1") || p_value.equalsIgnoreCase("true"));
            // An id already in the list is not added twice, so one reset clears it.
            if(i_value != m_default)
            {
                if(!m_data_ids.contains(p_id))
                    m_data_ids.add(p_id);
            }
            else
                m_data_ids.remove(p_id);
        }

        @Override
        public String get(String p_id)
        {
            // Being in the list means the opposite of the default; not being in it means the
            // default.
            return (m_data_ids.contains(p_id) ? (m_default ? "false" : "true") : (m_default ? "true" : "false"));
        }

        /**
         * Always writes the single-line form, so a file read in the properties layout is converted
         * on its first save. The flag is cleared only after the write succeeds.
         */
        @Override
        public void save() throws pSimpleDBException
        {
            if(!requiresSaving()) return;

            try
            {
                if(pStaticTraceImpl.isDebugEnabled())
                    pStaticTraceImpl.debug("Object", "Saving file ", getFile().getAbsolutePath());

                if(m_data_ids != null)
                    m_data_ids.writeToFile(getFile());
                else
                    pUnix.writeTextFile("", getFile());

                m_data_ids.setRequiresSaving(false);
            }
            catch(Exception ex)
            {
                throw new pSimpleDBException(pStringUtil.concat("Failed to save file: ", getFile().getAbsolutePath()), ex);
            }
        }

        @Override
        public long function_count(boolean p_distinct)
        {
            // The number of rows holding the non-default value.
            return (m_data_ids != null ? (long)m_data_ids.size() : 0);
        }
    }

    /**
     * Values set or read with a null column name; save writes them to "others.data".
     */
    private final pProperties m_data_others = new pProperties();
    /**
     * Columns opened so far, keyed by name and filled by getColumn. Additions and iteration lock
     * m_lock_columns.
     */
    private final pHashMapUtil.pHashMap_CharSequence<pColumn> m_data_columns = new pHashMapUtil.pHashMap_CharSequence<pColumn>();
    /**
     * Built once by createDefaultLists_AllColumns for the manager view; null until then.
     */
    private pDefaultHashtableSimpleList<CharSequence, pColumn> m_data_columns_all;
    private final Object m_lock_columns = new Object();
    /**
     * Time of the last setProperty in milliseconds; while it is 0, lastModified falls back to the
     * time of the others file.
     */
    private long m_date_lastModified = 0;
    private File m_data_folder;
    /**
     * Set by setProperty and createColumn and cleared by save; columns keep their own dirty state.
     */
    private boolean m_flag_requires_saving = false;
    /**
     * The opened "simpledb.cfg" properties; null until load.
     */
    private pFilePersistentProperties m_data_props;
    /**
     * Stays null until createDictionary finds a configured dictionary; columns loaded before that
     * receive null.
     */
    private String[] m_dictionary;

    /**
     * Publishes the columns map and the others properties as runtime lists of the manager view.
     */
    public pSimpleDBTableImpl(String p_name)
    {
        super(p_name, p_name);

        pDefaultManagerView.addRuntimeList(getManagerView(), "columns", m_data_columns);
        m_data_others.setName("Other Properties");
        pDefaultManagerView.addRuntimeList(getManagerView(), "properties.other", m_data_others);
    }

    /**
     * load calls this with the opened simpledb.cfg properties, so the key column is written back
     * each time the table is loaded.
     */
    @Override
    public void setUserProperties(pProperties p_props)
    {
        super.setUserProperties(p_props);

        String i_key = getKeyColumn();
        if(i_key == null)
            i_key = getKeyColumn();

        // Writes the key column back under the star-resolved property name. A table without a key
        // column has nothing to write (the user properties take no null value).
        if(i_key != null)
            getConfigHandler().setString(PROP_TABLE_COLUMNS_KEY.resolveStarID(), i_key);
    }

    /**
     * True when the table flag is set or any opened column reports unsaved changes; the flag is
     * checked first, so the column lock is taken only when needed. The table monitor is taken
     * before m_lock_columns, the same order getColumn, load and save use, and new code must keep
     * that order.
     */
    public synchronized boolean requiresSaving()
    {
        if(m_flag_requires_saving) return true;
        synchronized(m_lock_columns)
        {
            if(m_data_columns != null)
            {
                for(pColumn i_column : m_data_columns.values())
                {
                    if((i_column instanceof pDefaultColumn) && ((pDefaultColumn)i_column).requiresSaving())
                        return true;
                }

                return false;
            }
        }

        return false;
    }

    /**
     * Runs only once. It scans the user property keys for column type entries, collects the column
     * names, opens each through getColumn (creating any column not yet opened) and publishes the
     * result as "columns.all". Example: "table.(*).column.(title).type" has ID part "*", so the
     * column part "title" is used. A name that is the unresolved "${1}" template is skipped.
     */
    private void createDefaultLists_AllColumns()
    {
        if(m_data_columns_all != null)
            return;

        m_data_columns_all = new pDefaultHashtableSimpleList<CharSequence, pColumn>();
        ArrayList<String> i_names = new ArrayList<String>();

        for(Object i_key : getUserProperties().keySet())
        {
            final String i_skey = i_key.toString();

            Matcher i_matcher = PROP_TABLE_COLUMN_TYPE_PATTERN.matcher(i_skey);
            if(i_matcher.matches())
            {
                String i_name = i_matcher.group(1);

                if(i_name.equals("*"))
                    i_name = i_matcher.group(2);

                if(i_name.equals("${1}"))
                    continue;

                i_names.add(i_name);
            }
        }

        for(String i_name : i_names)
        {
            try
            {
                // A column that fails to open is printed and left out of the list; the other names
                // are still processed.
                pColumn i_column = getColumn(i_name);
                if(i_column != null)
                    m_data_columns_all.put(i_name, i_column);
            }
            catch(pSimpleDBException e)
            {
                e.printStackTrace();
            }
        }

        m_data_columns_all.setName("Columns (All)");
        pDefaultManagerView.addRuntimeList(getManagerView(), "columns.all", m_data_columns_all);
    }

    /**
     * A newly created view gets the same three runtime lists the constructor and
     * createDefaultLists_AllColumns register.
     */
    @Override
    public boolean createManagerView()
    {
        boolean i_result = super.createManagerView();
        if(i_result)
        {
            pDefaultManagerView.addRuntimeList(getManagerView(), "columns", m_data_columns);
            pDefaultManagerView.addRuntimeList(getManagerView(), "properties.other", m_data_others);
            pDefaultManagerView.addRuntimeList(getManagerView(), "columns.all", m_data_columns_all);
        }

        return i_result;
    }

    /**
     * Returns the configured key column name, or null when none is set.
     */
    public String getKeyColumn()
    {
        return getConfigHandler().getString(PROP_TABLE_COLUMNS_KEY);
    }

    /**
     * getColumn already holds m_lock_columns when calling this; the monitor is re-entrant. When
     * the table is already loaded the column reads its file at once; otherwise load reads it
     * later.
     */
    private void addColumn(String p_name, pColumn p_column) throws pSimpleDBException
    {
        synchronized(m_lock_columns)
        {
            m_data_columns.put(p_name, p_column);
            if(m_data_folder != null)
                p_column.load(getColumnFile(p_name), m_dictionary);
        }
    }

    /**
     * Returns an opened column directly. Otherwise it creates one and checks the map again under
     * m_lock_columns before adding it; if a column with that name was registered meanwhile, that
     * column is returned and the new one is dropped. Creating a column also writes its type into
     * the configuration and marks the table dirty.
     */
    private synchronized pColumn getColumn(CharSequence p_name) throws pSimpleDBException
    {
        pColumn i_column = m_data_columns.get(p_name);
        if(i_column != null) return i_column;

        final String i_cname = p_name.toString();
        i_column = createColumn(i_cname);
        synchronized(m_lock_columns)
        {
            pColumn i_column2 = m_data_columns.get(p_name);
            if(i_column2 == null)
            {
                addColumn(i_cname, i_column);
                return i_column;
            }

            return i_column2;
        }
    }

    /**
     * Chooses the column class from the type text, compared without case: "boolean" gives
     * pColumn_Boolean with the default turned into a boolean; "discrete" gives the discrete-values
     * column with an optional prefix filter; any other text gives a string column, with a search
     * index when the column's searchIndex flag is set. The type and default are then written back
     * under star-resolved names and the table is marked dirty. Any other type text still gives a
     * string column, and that text is written back as the type.
     */
    private pColumn createColumn(String p_name)
    {
        createDictionary();

        pColumn i_column = null;
        // The per-column type falls back to the table-wide default type, which is "string" unless
        // configured; the default value falls back the same way.
        String i_column_type = getConfigHandler().getString(PROP_TABLE_COLUMN_TYPE, p_name, getConfigHandler().getString(PROP_TABLE_COLUMNS_DEFAULT_TYPE));
        String i_default_value = getConfigHandler().getString(PROP_TABLE_COLUMN_DEFAULT_VALUE, p_name, getConfigHandler().getString(PROP_TABLE_COLUMNS_DEFAULT_VALUE));

        if(pString.equalsIgnoreCase(i_column_type, "boolean"))
            i_column = new pColumn_Boolean(p_name, pBooleanUtil.convert(i_default_value));
        else
        if(pString.equalsIgnoreCase(i_column_type, "discrete"))
        {
            i_column = new pColumn_StringDiscreteValues(p_name, i_default_value);

            String i_filter = getConfigHandler().getString(PROP_TABLE_COLUMN_FILTER_BY_PREFIX, p_name, "");
            if(pString.isValid(i_filter))
                ((pColumn_StringDiscreteValues)i_column).setFilterByPrefix(i_filter);

            // If the component's own properties declare the column as a plain string, convert the
            // discrete values file into a string column.
            if(pString.equalsIgnoreCase(PROP_TABLE_COLUMN_TYPE.getValue(getComponentProperties(), new pDefaultHasID(p_name), getConfigHandler().getString(PROP_TABLE_COLUMNS_DEFAULT_TYPE)), "string"))
            {
                try
                {
                    ((pColumn_StringDiscreteValues)i_column).convertToString(getColumnFile(p_name));
                    // After a successful conversion the column becomes a plain string column and
                    // "string" is recorded as its type; if conversion fails, the error is printed
                    // and the discrete column is kept.
                    i_column = new pColumn_String(p_name, i_default_value);
                    i_column_type = "string";
                }
                catch (pSimpleDBException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        if(getConfigHandler().getBoolean(PROP_TABLE_COLUMN_SEARCHINDEX, p_name))
            i_column = new pColumn_StringWithIndex(p_name, i_default_value);
        else
            i_column = new pColumn_String(p_name, i_default_value);

        m_flag_requires_saving = true;
        // Recording under the "*" ID gives keys such as "table.(*).column.(title).type", which the
        // "*" case in createDefaultLists_AllColumns picks up.
        getConfigHandler().setString(pProperty.resolveID(PROP_TABLE_COLUMN_TYPE.getName(p_name), pDefaultHasID.DEFAULT_STAR), i_column_type);
        if(i_default_value != null)
            getConfigHandler().setString(pProperty.resolveID(PROP_TABLE_COLUMN_DEFAULT_VALUE.getName(p_name), pDefaultHasID.DEFAULT_STAR), i_default_value);

        return i_column;
    }

    /**
     * Builds the dictionary once, while m_dictionary is null, from the two '|'-separated lists,
     * with the first list's entries placed before the second's. Example: "a|b" and "c" give ["a",
     * "b", "c"]. If neither list is valid, m_dictionary stays null and the check runs again on the
     * next createColumn.
     */
    private void createDictionary()
    {
        if(m_dictionary == null)
        {
            final String i_dict = getConfigHandler().getString(PROP_TABLE_VALUES_DICTIONARY);
            final boolean i_intern = getConfigHandler().getBoolean(PROP_TABLE_VALUES_DICTIONARY_INTERN);
            final String i_dict2 = getConfigHandler().getString(PROP_TABLE_VALUES_DICTIONARY2);
            final boolean i_intern2 = getConfigHandler().getBoolean(PROP_TABLE_VALUES_DICTIONARY_INTERN2);

            if(pString.isValid(i_dict) || pString.isValid(i_dict2))
            {
                int n1 = pStringTrimTokenizer.countTokens(i_dict, '|');
                int n2 = pStringTrimTokenizer.countTokens(i_dict2, '|');
                // The array is sized from the two token counts, so the loops below fill it exactly
                // with one running index.
                m_dictionary = new String[n1 + n2];

                int i = 0;
                pStringTrimTokenizer.pStringTrimToken i_tokenizer = new pStringTrimTokenizer.pStringTrimToken();
                for(CharSequence i_token : i_tokenizer.init(i_dict, '|'))
                {
                    m_dictionary[i] = i_token.toString();
                    if(i_intern)
                        m_dictionary[i] = m_dictionary[i].intern();

                    i++;
                }

                for(CharSequence i_token : i_tokenizer.init(i_dict2, '|'))
                {
                    m_dictionary[i] = i_token.toString();
                    if(i_intern2)
                        m_dictionary[i] = m_dictionary[i].intern();

                    i++;
                }
            }
        }
    }

    /**
     * Imports a single properties file into the table. Keys of the form "<digits>.<column>" set
     * that column for that row id, and any other key goes to the others map; the table is saved
     * afterwards. Example: "12.title=Foo" calls setProperty("12", "title", "Foo"), while "motd=hi"
     * becomes an others entry.
     */
    public void convert(File p_file) throws pSimpleDBException
    {
        if(pStaticTraceImpl.isInfoEnabled())
            pStaticTraceImpl.info("Object", "Converting storage file into enhanced multi-file storage v", getVersion(), ": ", p_file.getAbsolutePath(), "...");

        // first load the table's own data folder; the old file is read below
        load(m_data_folder);
        m_data_folder.mkdirs();
        // Digits, then the first dot; the rest is the column name, so "12.a.b" gives id 12 and
        // column "a.b".
        Pattern i_propname = Pattern.compile("([0-9]+)\\.(.*)");

        pProperties i_props = new pProperties();
        try
        {
            pPropertiesUtil.load(i_props, p_file);
        }
        catch(Exception ex)
        {
            throw new pSimpleDBException("Failed to load source properties from file: ".concat(p_file.getAbsolutePath()), ex);
        }

        for(Object i_key : i_props.keySet())
        {
            String i_name = i_key.toString();
            Object i_value = i_props.get(i_name);
            // Keys without a value are skipped.
            if(i_value == null) continue;

            Matcher i_matcher = i_propname.matcher(i_name);
            String i_metadata = "others";
            if(i_matcher.matches())
            {
                String i_id = i_matcher.group(1);
                i_metadata = i_matcher.group(2);
                setProperty(i_id, i_metadata, i_value.toString());
            }
            else
                setProperty(i_name, null, i_value.toString());
        }

        // Writes the imported values; save returns at once if nothing changed.
        save();

        if(pStaticTraceImpl.isInfoEnabled())
            pStaticTraceImpl.info("Object", "Converting storage file into enhanced multi-file storage v", getVersion(), ": ", p_file.getAbsolutePath(), "... Done.");
    }

    /**
     * Get version number for this storage
     *
     * @return current version
     */
    public static String getVersion()
    {
        return "0.1.0";
    }

    /**
     * Dictionary handed to simpledb.cfg and to the others file when they are read.
     */
    private static final String[] PROPS_DICTIONARY = { "boolean", "discrete", "string", "pDefaultColumn_DiscreteValues", "pBooleanColumn", "pColumn_DiscreteValues", "pColumn_StringDiscreteValues", "pBooleanColumn" };
    /**
     * File of the "others" column, created on the first getColumnFile("others") call and reused
     * after that.
     */
    private File m_file_others;

    /**
     * The order matters: the folder is set first so getColumnFile works; simpledb.cfg is opened
     * with autosave off and installed as the user properties; "others.data" and its folder are
     * created if missing; columns opened before load read their files; and the others map is read
     * last. Columns opened after this load themselves in addColumn.
     */
    public synchronized void load(File p_folder) throws pSimpleDBException
    {
        m_data_folder = p_folder;
        m_data_props = pFilePersistentProperties.open(new File(p_folder, "simpledb.cfg"), this, false);
        m_data_props.setDictionary(PROPS_DICTIONARY);

        m_data_props.setName("User Properties (".concat(m_data_props.getFile().getAbsolutePath()).concat(")"));
        // With autosave off, configuration changes stay in memory until save handles m_data_props.
        m_data_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, false);
        setUserProperties(m_data_props);

        File i_file_others = getColumnFile("others");
        try
        {
            pUnix.createFileFolder(i_file_others);
            if(!i_file_others.exists())
                pUnix.writeTextFile("", i_file_others);
        }
        catch(Exception ex)
        {
            throw new pSimpleDBException("Failed to access table data folder: ".concat(m_data_folder.getAbsolutePath()), ex);
        }

        synchronized(m_lock_columns)
        {
            for(CharSequence i_name : m_data_columns.keySet())
                m_data_columns.get(i_name).load(getColumnFile(i_name), m_dictionary);
        }

        try
        {
            pPropertiesUtil.load(m_data_others, i_file_others, PROPS_DICTIONARY);
        }
        catch(Exception ex)
        {
            throw new pSimpleDBException("Failed to load other properties from file: ".concat(i_file_others.getAbsolutePath()), ex);
        }
    }

    /**
     * Maps a column name to "<folder>/<name>.data", so the column "title" uses "title.data". The
     * name "others" returns the cached File, which is also where m_data_others is saved.
     */
    private File getColumnFile(CharSequence p_cname)
    {
        if(pCharSequenceUtil.equals(p_cname, "others"))
            return (m_file_others != null ? m_file_others : (m_file_others = new File(m_data_folder, "others.data")));

        return new File(m_data_folder, pCharSequenceUtil.concat(p_cname, ".data").toString());
    }

    /**
     * Returns early when nothing is dirty. Otherwise each opened column is saved (discrete and
     * boolean columns skip themselves when clean), then the others file is written. Autosave on
     * the configuration is switched on and straight back off, so it stays off as load set it. A
     * failing column save throws before the flag is cleared, leaving the table dirty.
     */
    @Override
    public synchronized void save() throws pSimpleDBException
    {
        if(!requiresSaving()) return;

        synchronized(m_lock_columns)
        {
            for(pColumn i_column : m_data_columns.values())
                i_column.save();
        }

        pFilePersistentProperties.saveOptions(m_data_others, getColumnFile("others"), null);
        m_data_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, true);
        m_data_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, false);
        m_flag_requires_saving = false;
    }

    @Override
    public String getProperty(String p_id, CharSequence p_name) throws pSimpleDBException
    {
        return getProperty(p_id, p_name, null);
    }

    /**
     * A null column name reads the others map. Otherwise the column's value is read under the
     * column's monitor, and a null result is replaced by p_default. Example: a string column with
     * default "n/a" returns "n/a" for a missing row even when p_default is "x", since p_default
     * only shows when the column default is null too.
     */
    @Override
    public String getProperty(String p_id, CharSequence p_name, String p_default) throws pSimpleDBException
    {
        if(p_name == null)
            return m_data_others.getProperty(p_id, p_default);

        // Reading an unknown column name creates and registers that column.
        pColumn i_column = getColumn(p_name);
        String i_value = null;
        synchronized(i_column)
        {
            i_value = (i_column != null ? i_column.get(p_id) : p_default);
            return (i_value == null ? p_default : i_value);
        }
    }

    /**
     * A null column name writes to the others map, and a null value removes the entry. Otherwise
     * the column put runs under the column's monitor, and the time stamp and dirty flag are
     * updated afterwards under the table monitor. As with getProperty, an unknown column name
     * creates the column.
     */
    @Override
    public void setProperty(String p_id, CharSequence p_name, String p_value) throws pSimpleDBException
    {
        if(p_name == null)
        {
            synchronized(this)
            {
                if(p_value == null)
                    m_data_others.remove(p_id);
                else
                    m_data_others.setProperty(p_id, p_value);

                m_date_lastModified = System.currentTimeMillis();
                m_flag_requires_saving = true;
            }

            return;
        }

        pColumn i_column = getColumn(p_name);
        if(i_column != null)
        {
            synchronized(i_column)
            {
                i_column.put(p_id, p_value);
            }

            synchronized(this)
            {
                m_date_lastModified = System.currentTimeMillis();
                m_flag_requires_saving = true;
            }
        }
    }

    /**
     * "*" counts the rows of the key column and gives 0 when no key column is set; any other name
     * counts that column, creating it if needed. Rows holding a column's default are not counted
     * by any of the column types.
     */
    @Override
    public long function_count(CharSequence p_cname, boolean p_distinct) throws pSimpleDBException
    {
        if(pString.equals(p_cname, "*"))
        {
            String i_key = getKeyColumn();
            if(i_key != null)
            {
                pColumn i_column = getColumn(i_key);
                if(i_column != null)
                return i_column.function_count(p_distinct);
            }
        }
        else
        {
            pColumn i_column = getColumn(p_cname);
            if(i_column != null)
            return i_column.function_count(p_distinct);
        }

        return 0;
    }

    /**
     * Until the first setProperty of this run, this returns the time of the others file, which
     * File.lastModified reports as 0 when the file does not exist.
     */
    public long lastModified()
    {
        synchronized(this)
        {
            return(m_date_lastModified <= 0 ? getColumnFile("others").lastModified() : m_date_lastModified);
        }
    }

    public void updated()
    {
        // currently pointless...
    }

    /**
     * Only indexed string columns can search; for any other column p_matches is returned
     * unchanged. Naming a column that is not open yet creates it.
     */
    @Override
    public List<String> search(CharSequence p_name, String p_value, int p_start, int p_end, List<String> p_matches, boolean p_exact) throws pSimpleDBException
    {
        pColumn i_column = getColumn(p_name);
        if(i_column instanceof pColumn_StringWithIndex)
            return ((pColumn_StringWithIndex)i_column).search(p_value, p_start, p_end, p_matches, p_exact);

        return p_matches;
    }

    public List<String> search(CharSequence p_name, pHumanText.pSearchIndex.pSearchText p_value, List<String> p_matches, boolean p_exact) throws pSimpleDBException
    {
        pColumn i_column = getColumn(p_name);
        if(i_column instanceof pColumn_StringWithIndex)
            return ((pColumn_StringWithIndex)i_column).search(p_value, p_matches, p_exact);

        return p_matches;
    }

    /**
     * Closes every opened column and logs each failure, then clears both column maps. String
     * columns write their changes while closing; discrete and boolean columns only release memory,
     * and neither the others map nor the configuration is written here.
     */
    @Override
    public void close()
    {
        if(m_data_columns != null)
        {
            for(CharSequence i_name : m_data_columns.keySet())
            {
                try
                {
                    m_data_columns.get(i_name).close();
                }
                catch(IOException ex)
                {
                    if(pStaticTraceImpl.isErrorEnabled())
                        pStaticTraceImpl.error("Object", "Failed to close column: ", i_name, ex);
                }
            }

            m_data_columns.clear();
        }

        if(m_data_columns_all != null)
            m_data_columns_all.clear();
    }
}
