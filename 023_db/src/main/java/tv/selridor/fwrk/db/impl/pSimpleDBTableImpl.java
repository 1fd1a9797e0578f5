/*
 * Stores one table as a folder of files: each column lives in "<column>.data", rows set without a
 * column go to "others.data", and "simpledb.cfg" holds the table's configuration. A column object
 * is created on first access through getColumn, and createColumn picks its kind from that
 * configuration: boolean, discrete (value to id list), or string with an optional search index.
 * getProperty, setProperty, getIDs, search and function_count all go through getColumn, while save
 * writes every column, then the others file, then the configuration. load(folder) sets the folder
 * that column files are read from and written to, so it must run before data is read or saved.
 */
package tv.selridor.fwrk.db.impl;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.fwrk.db.pIDList;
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
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.properties.pFilePersistentMap;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pHumanText;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDefaultHashtableSimpleList;
import tv.selridor.ptools.util.pDefaultManagerView;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasDefaultValue;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pHasType;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pPropertiesUtil;
import tv.selridor.ptools.util.pProperty;

public class pSimpleDBTableImpl extends pFrameworkObject implements pSimpleDBTable
   {
   /**
    * Map from row id to value that ignores null ids: get and put with a null id return null and
    * leave the map unchanged. dispose empties it.
    */
   private static class pStringCache extends HashMap<String, String> implements pObject.pCanDispose
      {
	private static final long serialVersionUID = -2436114307817002175L;

      public pStringCache() {}

      @Override
		public void dispose()
	      {
	      clear();
	      }

	public String get(final String p_id)
      	{
      	if (p_id == null) return(null);
      	return(super.get(p_id));
      	}

      @Override
	public String put(final String p_id, final String p_value)
      	{
      	if (p_id == null) return(null);
      	return(super.put(p_id, p_value));
      	}
      }

	/**
	 * Config keys are templates in which ${ID} stands for the table and ${1}, where present, for
	 * the column name that callers pass to getString or getBoolean.
	 */
	public static final pConfigProperty PROP_TABLE_COLUMNS_DEFAULT_TYPE  = new pConfigProperty ("table.(${ID}).columns.default.type"
	     , "string", true, false, true, false);
	public static final pConfigProperty PROP_TABLE_COLUMNS_DEFAULT_VALUE = new pConfigProperty ("table.(${ID}).columns.default.value"
	     , null, true, false, true, false);

	public static final pConfigProperty  PROP_TABLE_COLUMNS_KEY           = new pConfigProperty ("table.(${ID}).columns.key"
		 , null, true, false, true, true);
	public static final pConfigProperty  PROP_TABLE_COLUMN_TYPE           = new pConfigProperty ("table.(${ID}).column.(${1}).type"
		 , "string", true, false, true, false);
	/**
	 * Same key as PROP_TABLE_COLUMN_TYPE but with one flag different. createColumn reads it a
	 * second time for a column that the first read called "discrete", and converts the column's
	 * data when this read yields "string".
	 */
	public static final pConfigProperty  COMPPROP_TABLE_COLUMN_TYPE           = new pConfigProperty ("table.(${ID}).column.(${1}).type"
		 , "string", true, false, false, false);
	public static final pConfigProperty  PROP_TABLE_COLUMN_DEFAULT_VALUE  = new pConfigProperty ("table.(${ID}).column.(${1}).default.value"
		 , "string", true, false, true, false);
	public static final pConfigProperty  PROP_TABLE_COLUMN_FILTER_BY_PREFIX  = new pConfigProperty ("table.(${ID}).column.(${1}).filter.by.prefix"
            , "", true, false, true, false);
	/**
	 * A '|' separated word list. createDictionary splits it, together with the second list, into
	 * the dictionary handed to every column load.
	 */
	public static final pConfigProperty
		PROP_TABLE_VALUES_DICTIONARY						= new pConfigProperty ("table.(${ID}).values.dictionary"
         , "", true, false, true, true);
	public static final pConfigBooleanProperty PROP_TABLE_VALUES_DICTIONARY_INTERN		= new pConfigBooleanProperty ("table.(${ID}).values.dictionary.intern"
		 , false, true, false, true, true);
	public static final pConfigProperty
		PROP_TABLE_VALUES_DICTIONARY2						= new pConfigProperty ("table.(${ID}).values.dictionary2"
		 , "", true, false, true, true);
	public static final pConfigBooleanProperty
		PROP_TABLE_VALUES_DICTIONARY_INTERN2					= new pConfigBooleanProperty ("table.(${ID}).values.dictionary2.intern"
		 , false, true, false, true, true);
	public static final pConfigBooleanProperty PROP_TABLE_COLUMN_SEARCHINDEX	= new pConfigBooleanProperty ("table.(${ID}).column.(${1}).searchIndex"
		 , false, true, false, true, false);

	/**
	 * Default implementation of a pColumn.
	 */
	private static abstract class pDefaultColumn implements pColumn, pString.pHasLongString
	   {
		private final String m_data_name;

		public pDefaultColumn(final String p_name)
			{
			m_data_name = p_name;
			}

		@Override
		public void close() throws IOException {}

		@Override
		public String getName() {return(m_data_name);}

		/**
		 * Polled by the table's requiresSaving. A column whose data changed since its last load or
		 * save reports true here.
		 */
		public abstract boolean requiresSaving();

		public abstract String getDefaultValue();

		/**
		 * Returning null means the column cannot look up rows by value. Only
		 * pColumn_StringDiscreteValues overrides this.
		 */
		@Override
		public pIDList getIDs(final String p_value)
	   	{
	   	return (null);
	   	}

   	@Override
	public String toString()
   		{
   		if (pString.isValid(m_data_name)) return(pStringUtil.concat("Column ", m_data_name, " (", getType(), ")"));
   		return(super.toString());
   		}

		public String toLongString()
			{
		   return(pStringUtil.concat (toString(),
		   				":\n\tdefault: ", getDefaultValue()));
			}

	   }

	/**
	 * Keeps the file given to load so that save can write back to the same place. close forgets
	 * it.
	 */
	private static abstract class pDefaultColumn_WithFile extends pDefaultColumn
		{

      	private File m_file;
		public pDefaultColumn_WithFile(final String p_name)
         {
         super(p_name);
         }


      @Override
		public void close() throws IOException
         {
         m_file = null;
         super.close();
         }


		@Override
		public File getFile() {return(m_file);}
		protected void setFile(final File p_file) {m_file = p_file;}

		@Override
		public String toLongString()
			{
		   pBaseStringBuilder i_result = new pBaseStringBuilder();
		   i_result.append(toString());
		   i_result.append (':');

		   if (getFile() != null) {
	         i_result.append ("\n\tfile: ");
	         i_result.append (getFile().getAbsolutePath());
		   }

         i_result.append ("\n\tdefault: ");
         i_result.append (getDefaultValue());
			return(i_result.toString());
		   }

		}

	/**
	 * Stores rows as id to value in a pFilePersistentMap. m_props is only set by load, and put,
	 * get and getFile use it without a null check, so load must run first.
	 */
	private static class pColumn_String extends pDefaultColumn
	   {
	   private final String m_default;

		protected pFilePersistentMap m_props;

		public pColumn_String(final String p_name, final String p_default)
			{
			super(p_name);
			m_default = p_default;
			}

      /**
       * Tries to save before closing the map. A save failure is logged rather than thrown, so the
       * map is still closed and released.
       */
      @Override
		public void close() throws IOException
	      {
         if (m_props != null) {
            try
               {
               m_props.saveOptions();
               }
            catch (final Exception ex)
               {
               if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("Object", "Failed to save data for column: ", getName(), ex);
               }

	         pFilePersistentMap.close(m_props);
	         m_props = null;
            }
	      super.close();
	      }

		@Override
		public boolean requiresSaving()
			{
			return((m_props == null) ? false : m_props.requiresSaving());
			}

		@Override
		public String getDefaultValue() {return(m_default);}

		@Override
		public String getType() {return("string");}

		@Override
		public void load(final File p_file, final String[] p_dictionary) throws pSimpleDBException
			{
			m_props = pFilePersistentMap.open (p_file);
			m_props.setDictionary(p_dictionary);
			m_props.load();
			}

		@Override
		public File getFile()
			{
			return(m_props.getFile());
			}

		/**
		 * Null, or a value equal to the default, removes the entry, so the file only ever holds
		 * non-default values. For example, with default "x", put("5","x") deletes key 5 and
		 * get("5") then returns "x" through the fallback in get.
		 */
		@Override
		public void put(final String p_id, final String p_value)
			{
			m_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE.getName(), "false");
         if (m_default != null && p_value != null &&m_default.equals(p_value)) m_props.remove(p_id);
         else if (p_value == null) m_props.remove(p_id);
         else m_props.setProperty(p_id, p_value);
			}

		@Override
		public String get(final String p_id)
			{
			return(m_props.getProperty (p_id, m_default));
			}

		@Override
		public void save() throws pSimpleDBException
			{
			if (m_props != null)
				{
				try
					{
					m_props.saveOptions();
					}
				catch (final Exception ex)
					{
					throw new pSimpleDBException ("Failed to save column data: ".concat(m_props.getFile().getAbsolutePath())
						 , ex);
					}
		      }
			}

		/**
		 * p_distinct is ignored. The count is the number of stored entries, which are the rows
		 * whose value differs from the default.
		 */
		@Override
		public long function_count (final boolean p_distinct)
			{
			return (m_props != null ? m_props.size() : 0);
			}

	   }

	/**
	 * A string column that keeps a pHumanText.pSearchIndex beside its map. The index is saved to
	 * "<column file>.idx" and is what the table's search methods query.
	 */
	private static class pColumn_StringWithIndex extends pColumn_String
   	{
   	private final pHumanText.pSearchIndex m_search_index = new pHumanText.pSearchIndex();
   	private boolean m_index_requires_saving = false;

      public pColumn_StringWithIndex(final String p_name, final String p_default)
         {
         super(p_name, p_default);
         }

   	@Override
      public boolean requiresSaving()
         {
   		// Reports changes only when the index flag and the map both say so.
   		if (m_index_requires_saving && (m_props != null) && m_props.requiresSaving() == true) return(true);
         return(false);
         }

      /**
       * The saved index is reused only when its file is newer than the column file. Otherwise, and
       * also when the index loads empty while the map has rows, or when loading throws, it is
       * rebuilt from the map.
       */
      @Override
      public void load(final File p_file, final String[] p_dictionary) throws pSimpleDBException
         {
   		super.load(p_file, p_dictionary);

   		final File i_idx = new File(p_file.getAbsolutePath().concat(".idx"));
   		if (i_idx.exists() == true && i_idx.lastModified() > p_file.lastModified())
   			{
   			try
		         {
		         m_search_index.load(i_idx);
		         if (m_search_index.size() < 1 && m_props.size() > 0) loadIndex();
		         }
	   		catch (final Throwable ex)
	   			{
	   			// The index is invalid; rebuild it from the column data
	   			if (pStaticTraceImpl.isWarningEnabled()) pStaticTraceImpl.warn ("Object", "Failed to load index for column ", getName(),
	   						"... Index will be rebuilt on next load...");
	   			m_search_index.clear();
	   			loadIndex();
	   			}
   			}
   		else loadIndex();
         }

      /**
       * Each key is parsed as a base-10 document id, with -1 used when it is not a number. A
       * failing entry is printed and skipped, so the rebuild always finishes and marks the index
       * for saving.
       */
      private void loadIndex()
         {
		   for (final Object i_key: m_props.keySet())
		      {
		      try {
					m_search_index.addDocument (m_props.getProperty(i_key.toString()),
							pIntegerUtil.parseInteger(i_key.toString(), 10, -1));
		         }
		      catch (final Throwable ex)
		         {
		         ex.printStackTrace();
		         }
		      }
			m_index_requires_saving = true;
         }

      /**
       * A removed or default value still adds a document for the id, using the default text (null
       * when no default is set). A new value is indexed only when it differs from the previous
       * one.
       */
      @Override
      public void put(final String p_id, final String p_value)
      	{
         final String i_default = getDefaultValue();
         m_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE.getName(), "false");
         if (i_default != null && p_value != null && i_default.equals(p_value))
				{
				m_props.remove(p_id);
				m_search_index.addDocument(i_default, pIntegerUtil.parseInteger(p_id, 10, -1));
				m_index_requires_saving = true;
				}
         else if (p_value == null)
				{
				m_props.remove(p_id);
				m_search_index.addDocument(i_default, pIntegerUtil.parseInteger(p_id, 10, -1));
				m_index_requires_saving = true;
				}
         else
				{
				final String i_old = m_props.setProperty(p_id, p_value);
				if (i_old == null || !i_old.equals(p_value))
					{
					// Indexing starts at the offset returned by pFilenameUtil.indexOfBasename,
					// except when the value contains exactly one backslash, in which case it
					// starts at 0 and the whole value is indexed.
					final int i_base = (pCharSequenceUtil.count(p_value, '\\') == 1) ? 0 : pFilenameUtil.indexOfBasename (p_value);

					try
						{
						m_search_index.addDocument (p_value, i_base, p_value.length()
							 , pIntegerUtil.parseInteger(p_id, 10, -1));
						m_index_requires_saving = true;
						}
					catch (final Exception ex)
						{
						// An index failure is only logged. The map already holds the new value,
						// and m_index_requires_saving keeps its previous state.
						if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error ("Object", "Failed to update index for column: "
							 , getName()
							 , ", value: ", p_value
							 , ", document id: ", p_id);
						}
					}
				}
      	}

		/**
		 * Writes the map first and the index second. The index flag is cleared only when both
		 * writes succeed, and any failure is wrapped with the column file's path.
		 */
		@Override
		public void save() throws pSimpleDBException
			{
			try
				{
				m_props.saveOptions();
				final File i_idx = new File(m_props.getFile().getAbsolutePath().concat(".idx"));
				m_search_index.save(i_idx);
				m_index_requires_saving = false;
				}
			catch (final Exception ex)
				{
				throw new pSimpleDBException ("Failed to save column data: ".concat(m_props.getFile().getAbsolutePath())
					 , ex);
				}
			}

		/**
		 * Delegates to the index, passing the number of stored rows plus one as an extra argument.
		 */
		public List<String> search (final String p_value, final int p_start, final int p_end, final List<String> p_matches
			 , final boolean p_exact)
			{
			return(m_search_index.search (p_value, p_start, p_end, p_matches, m_props.size() + 1, p_exact));
			}

		public List<String> search (final pHumanText.pSearchIndex.pSearchText p_value, final List<String> p_matches, final boolean p_exact)
			{
			return(m_search_index.search(p_value, p_matches, m_props.size() + 1, p_exact));
			}

   	}

	/**
	 * Inverted storage: each file line maps one value to a comma-separated list of row ids.
	 * m_sorted_values holds value to ids, and m_cache holds id to value so that get and put can
	 * skip scanning every list.
	 */
	static class pColumn_StringDiscreteValues extends pDefaultColumn_WithFile implements pPropertiesUtil.pPropertyLoader
		{
		private final String m_default;
		private final HashMap<String, pIDList> m_sorted_values = new HashMap<>();
		private final pStringCache m_cache = new pStringCache();
		private boolean m_flag_requires_saving = false;
		/**
		 * When set, every stored value starting with this prefix is dropped while loading, and the
		 * column is flagged so the load's closing save rewrites the file without those values.
		 */
		String m_filter_by_prefix;

		public pColumn_StringDiscreteValues(final String p_name, final String p_default)
			{
			super(p_name);
			m_default = p_default;
			}

		@Override
		public void close() throws IOException
	      {
			if (m_sorted_values != null)
				{
				for (final pIDList i_ids: m_sorted_values.values())
					{
					i_ids.dispose();
					}
				m_sorted_values.clear();
				}

			if (m_cache != null) m_cache.dispose();

			super.close();
	      }

		@Override
		public boolean requiresSaving() {return(m_flag_requires_saving);}
		public void setRequiresSaving(final boolean p_set) {m_flag_requires_saving = p_set;}

		@Override
		public String getDefaultValue() {return(m_default);}

      public void setFilterByPrefix(final String p_filter)
			{
			m_filter_by_prefix = p_filter;
			}

		@Override
		public String getType() {return("string ; discrete values");}

		/**
		 * Callback for pPropertiesUtil. A null value is skipped, and a filtered key only raises
		 * the save flag.
		 */
		@Override
		public boolean loadProperty (final pBaseStringBuilder p_name, final pBaseStringBuilder p_value, final int p_line_number)
		throws Exception
			{
			if (p_value == null) return (true);

			final String i_key = p_name.toString();
			if (m_filter_by_prefix != null && i_key.startsWith(m_filter_by_prefix))
				{
				setRequiresSaving(true);
				return (true);
				}

			loadProperty(i_key, p_value);

			return (true);
			}

		/**
		 * Rewrites the file from value=ids lines into id=value lines, the layout pColumn_String
		 * reads. For example, "red=3,7" becomes "3=red" and "7=red". The overridden put fills
		 * i_new and stores nothing in i_props, and a missing file means nothing is written.
		 */
		public void convertToString(final File p_file)
		throws pSimpleDBException
		   {
		   if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("Object", "Converting from discrete to string: ", p_file.getAbsolutePath(), "...");

		   final java.util.Properties i_new = new java.util.Properties();
		   final java.util.Properties i_props = new java.util.Properties()
		      {
				private static final long serialVersionUID = -1320430162813725249L;

				@Override
				public Object put(final Object p_key, final Object p_value)
		         {
		         if (p_value != null)
		            {
		            final String i_key = p_key.toString();
		            if (m_filter_by_prefix != null && i_key.startsWith(m_filter_by_prefix)) return (null);

		            final pIDList i_ids = new pIDList(p_value.toString());
		            final int i_len = i_ids.size();
		            for (int i=0; i<i_len; i++)
		               {
		               i_new.put (i_ids.get(i), i_key);
		               }
		            return(null);
		            }
		         return(null);
		         }
		      };

		   try
		      {
		      pPropertiesUtil.load(i_props, p_file);
		      pPropertiesUtil.save(i_new, p_file, null);
		      }
		   catch (final pFileNotFoundException ex)
		      {
		      // ignore that error...
		      }
		   catch (final Throwable ex)
		      {
		      throw new pSimpleDBException ("Failed to convert property file: "
		         .concat(p_file.getAbsolutePath()), ex);
		      }

		   }

		/**
		 * The same put override builds the column while the file is parsed, so no intermediate
		 * Properties content is kept.
		 */
		@Override
		public void load(final File p_file, final String[] p_dictionary)
   		throws pSimpleDBException
			{
			setFile(p_file);

			final Properties i_props = new Properties()
				{
	         private static final long serialVersionUID = 1L;

	         @Override
				public Object put(final Object p_key, final Object p_value)
					{
					if (p_value != null)
						{
						final String i_key = p_key.toString();
						if (m_filter_by_prefix != null && i_key.startsWith(m_filter_by_prefix)) setRequiresSaving(true);
						else loadProperty(i_key, p_value.toString());
						}
					return(null);
					}
				};

			try
				{
				pPropertiesUtil.load(i_props, p_file);
				}
			catch (final pFileNotFoundException ex)
			   {
			   // ignore that error...
			   }
         catch (final Throwable ex)
            {
            throw new pSimpleDBException ("Failed to load property file: "
               .concat(p_file.getAbsolutePath()), ex);
            }

			// rewrites the file if it has to be saved after loading
			save();
			}

		/**
		 * Replaces any list already held for this value. If an id appears under two values, the
		 * cache keeps whichever was read last.
		 */
		final void loadProperty(final String p_key, final CharSequence p_value)
		   {
	      final pIDList i_ids = new pIDList(p_value);
	      m_sorted_values.put(p_key, i_ids);
	      final int i_len = i_ids.size();
	      for (int i=0; i<i_len; i++)
	         {
	         // Speeding up the Index...
	         m_cache.put (i_ids.get(i), p_key);
	         }
		   }

		/**
		 * First finds the id's current value, through the cache or by scanning every list, and
		 * removes the id from that list, dropping the value once its list is empty. It then adds
		 * the id under the new value unless that value equals the default. For example, id "4"
		 * under "red" and put("4","blue") leaves "red" without 4 and adds 4 to "blue".
		 */
		@Override
      public void put(final String p_id, final String p_value)
	   	{
	   	// this call populates the cache automatically...
	   	try
   	   	{
   			if (p_value == null)
   		      {
   		      final String i_value = m_cache.remove(p_id);
   		      if (i_value != null)
   		         {
   		         final pIDList i_ids = m_sorted_values.get(i_value);
   		         if (i_ids != null && i_ids.contains(p_id))
   		            {
   		            i_ids.remove(p_id);
   	   	         if (i_ids.size() < 1) m_sorted_values.remove(i_value);
   	   	         setRequiresSaving(true);
   		            return;
   		            }
   		         }

      	   	// Reached when the cache had no value for the id or its hint was out of date. The
      	   	// first list found holding the id loses it.
      	   	for (final String i_value2: keySet())
   	            {
   	            final pIDList i_ids = m_sorted_values.get(i_value2);
   	            if (i_ids.contains(p_id))
   	               {
   	               i_ids.remove(p_id);
   	   	         if (i_ids.size() < 1) m_sorted_values.remove(i_value2);
   	   	         setRequiresSaving(true);
      	         	return;
   	               }
   		         }
   		      return;
   		      }

      	final String i_value = m_cache.get(p_id);
   		if (i_value == null)
   		   {
   		   // Not in the cache...
   		   // query the Maps...
      	   for (final String i_value2: keySet())
   	         {
   	         final pIDList i_ids = m_sorted_values.get(i_value2);
   	         if (i_ids.contains(p_id))
   	            {
   	            // Exists....
   	            if (i_value2.equals(p_value)) return;
   	            // Cleanup...
   	            i_ids.remove(p_id);
   	   	      if (i_ids.size() < 1) m_sorted_values.remove(i_value2);
   	            setRequiresSaving(true);
   	            break;
   	            }
   		      }
   		   }
   		else
   	      {
   	      final pIDList i_ids = m_sorted_values.get(i_value);
   	      if (i_ids != null && i_ids.contains(p_id))
   	         {
   	         if (i_value.equals(p_value)) return;

   	         i_ids.remove(p_id);
   	   	   if (i_ids.size() < 1) m_sorted_values.remove(i_value);
   	         setRequiresSaving(true);
   	         }
   	      }

      	// Default values are not stored in any list. The finally block caches the default for the
      	// id, so get still returns it.
      	if (getDefaultValue() != null && p_value.equals(getDefaultValue())) return;
      	pIDList i_ids = m_sorted_values.get(p_value);
	     	if (i_ids == null)
	    	 	{
	    	 	m_sorted_values.put(p_value, i_ids = new pIDList(1));
	    	 	}
	     	i_ids.add(p_id);
	     	setRequiresSaving(true);
   	   	}
   	   finally
   	   	{
   	   	// Runs on every exit, including the early returns: the cache ends up holding the new value
   	   	// for the id, or nothing for it when p_value is null.
   	   	m_cache.remove(p_id);
   	   	if (p_value != null)
   	   		m_cache.put (p_id, p_value);
   	   	}
	   	}

	   private Set<String> keySet()
	   	{
	   	return(m_sorted_values.keySet());
	   	}

      /**
       * On a cache miss, every value's list is scanned and a hit is cached. A row with no stored
       * value returns the default without caching it, so each later lookup of that row rescans.
       */
      @Override
	public String get(final String p_id)
         {
         final String i_cvalue = m_cache.get(p_id);
         if (i_cvalue != null) return(i_cvalue);

   	   for (final String i_value: keySet())
            {
            final pIDList i_ids = m_sorted_values.get(i_value);
            if (i_ids.contains(p_id))
               {
            	// Speeding up the Index...
               m_cache.put(p_id, i_value);
               return (i_value);
               }
   	      }
         return(getDefaultValue());
         }

      /**
       * Returns the list held in m_sorted_values itself, or null when no row has the value. Rows
       * left at the default are never listed.
       */
      @Override
	public pIDList getIDs(final String p_value)
	   	{
	    	return(m_sorted_values.get(p_value));
	   	}

		/**
		 * Writes one line per value: the escaped value, '=', then its escaped ids separated by
		 * commas, in HashMap iteration order. Parent folders are created first, the flag is
		 * cleared only after flushing, and both streams are closed in finally.
		 */
		@Override
		public void save() throws pSimpleDBException
			{
			if (!requiresSaving()) return;
			if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("Object", "Saving file ", getFile().getAbsolutePath());

			pOutputStreamWriter i_writer = null;
			FileOutputStream i_fos = null;
			try
				{
				pUnix.createFileFolder(getFile());
				i_fos = new FileOutputStream(getFile());
				i_writer = new pOutputStreamWriter(i_fos);
				final pBaseStringBuilder i_buffer = new pBaseStringBuilder();
				for (final String i_value: keySet())
					{
					final pIDList i_ids = m_sorted_values.get(i_value);
					i_buffer.setLength(0);
					pPropertiesUtil.saveConvert (i_buffer, i_value, true, true);
					i_buffer.write(i_writer);
					i_writer.write ('=');
					// Writing the IDs here Directly in order to avoid recopying a String object entirely
					final int i_len = i_ids.size();
					for (int i=0; i<i_len; i++)
						{
						if (i > 0) i_writer.write (',');
						i_buffer.setLength(0);
						pPropertiesUtil.saveConvert (i_buffer, i_ids.get(i), false, true);
						i_buffer.write(i_writer);
						}
					i_writer.write ("\n");
					}

				i_writer.flush();
				i_fos.flush();

				setRequiresSaving(false);
				}
			catch (final Exception ex)
				{
	    		throw new pSimpleDBException (pStringUtil.concat("Failed to save file: "
	    			 , getFile().getAbsolutePath()), ex);
				}
			finally
				{
				pCloseableUtil.close(i_writer, "File Writer");
				pCloseableUtil.close(i_fos, "File Writer");
				}
			}

		/**
		 * Counts distinct stored values, whatever p_distinct says. Rows at the default are not
		 * counted.
		 */
		@Override
		public long function_count (final boolean p_distinct)
			{
			return (m_sorted_values.size());
			}

		}

	/**
	 * Stores only the ids whose value differs from the default. With default true the list holds
	 * the false rows, and with default false it holds the true rows.
	 */
	private static class pColumn_Boolean extends pDefaultColumn_WithFile implements pPropertiesUtil.pPropertyLoader
		{
		private final boolean m_default;
		private pIDList m_data_ids;

		public pColumn_Boolean(final String p_name, final boolean p_def)
			{
			super(p_name);
			m_default = p_def;
			}

		@Override
		public void close() throws IOException
	      {
            if (m_data_ids != null) m_data_ids.dispose();
	      super.close();
	      }

		@Override
		public String getDefaultValue() {return(m_default ? "true" : "false");}

		@Override
		public boolean requiresSaving() {return(m_data_ids == null ? false : m_data_ids.requiresSaving());}

		@Override
		public String getType() {return("boolean");}

		/**
		 * Used for files in property form. Only a line named with the non-default literal ("false"
		 * or "0" when the default is true, "true" or "1" otherwise) supplies ids, and a later
		 * matching line re-initialises the list.
		 */
		@Override
		public boolean loadProperty (final pBaseStringBuilder p_name, final pBaseStringBuilder p_value, final int p_line_number)
		throws Exception
			{
			if (m_default)
			   {
				if (pCharSequenceUtil.equals(p_name, "false") || pCharSequenceUtil.equals(p_name, "0"))
					{
					if (m_data_ids == null) m_data_ids = new pIDList(p_value);
					else m_data_ids.initIDList(p_value);
			 	}
			   }
			else
	         {
			   if (pCharSequenceUtil.equals(p_name, "true") || pCharSequenceUtil.equals(p_name, "1"))
	            {
	            if (m_data_ids == null) m_data_ids = new pIDList(p_value);
	            else m_data_ids.initIDList(p_value);
	            }
	         }
			return (true);
			}

		/**
		 * Content without a newline is read directly as one id list. Content with one is parsed as
		 * properties, so "true=1,2\nfalse=3" with default false yields ids 1 and 2. A missing file
		 * gives an empty list.
		 */
		@Override
		public void load(final File p_file, final String[] p_dictionary) throws pSimpleDBException
			{
			setFile(p_file);

			if (p_file.exists())
				{
				try
					{
					final String i_ids = pUnix.readTextFile(p_file).trim();
					if (i_ids.indexOf('\n', 0) >= 0)
						{
						pPropertiesUtil.load (this, i_ids);
						if (m_data_ids == null) m_data_ids = new pIDList(0);
			 			}
					else
						{
						m_data_ids = new pIDList(i_ids);
						}
					}
				catch (final Exception ex)
					{
					throw new pSimpleDBException ("Failed to load file: "
						.concat(p_file.getAbsolutePath()), ex);
					}
				}
			else
				{
				m_data_ids = new pIDList(0);
				}
			}

		/**
		 * Only "1" or "true" (any case) count as true, and anything else is false. With default
		 * false, put("9","yes") removes 9, and a null value also reverts the row to the default.
		 */
		@Override
		public void put(final String p_id, final String p_value)
			{
			if (p_value == null)
			   {
			   m_data_ids.remove(p_id);
			   return;
			   }

			final boolean i_value = (p_value.equals("1") || p_value.equalsIgnoreCase("true"));
			if (i_value != m_default) m_data_ids.add(p_id);
			else m_data_ids.remove(p_id);
			}

		@Override
		public String get(final String p_id)
			{
			return (m_data_ids.contains(p_id) ? (m_default ? "false" : "true") : (m_default ? "true" : "false"));
			}

		/**
		 * Nothing is written unless the id list reports changes. Its flag is cleared only after
		 * the file write succeeds.
		 */
		@Override
		public void save() throws pSimpleDBException
			{
			if (!requiresSaving()) return;
			try
				{
		      if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("Object", "Saving file ", getFile().getAbsolutePath());
				if (m_data_ids != null)
					m_data_ids.writeToFile(getFile());
               else pUnix.writeTextFile ("", getFile());

				m_data_ids.setRequiresSaving(false);
				}
			catch (final Exception ex)
				{
	    		throw new pSimpleDBException ("Failed to save file: "
			      .concat(getFile().getAbsolutePath()), ex);
				}
			}


		/**
		 * Number of rows whose value differs from the default. p_distinct is ignored.
		 */
		@Override
		public long function_count(final boolean p_distinct)
			{
			return (m_data_ids != null ? m_data_ids.size() : 0);
			}

		}

	/**
	 * Rows set with a null column name. They are loaded from and saved to others.data.
	 */
	private final pProperties m_data_others = new pProperties();
	/**
	 * Column name to column, filled lazily by getColumn. Guarded by m_lock_columns as well as by
	 * the table's own monitor in the synchronized methods.
	 */
	private final pHashMapUtil.pHashMap_CharSequence<pColumn>  m_data_columns = new pHashMapUtil.pHashMap_CharSequence<>();
	private pDefaultHashtableSimpleList<CharSequence, pColumn> m_data_columns_all;

	private final Object m_lock_columns = new Object();
	/**
	 * Time of the last setProperty. It stays 0 until one happens, and lastModified then falls back
	 * to the others file's timestamp.
	 */
	private long m_date_lastModified = 0;
	private File m_data_folder;
	private boolean m_flag_requires_saving = false;
	private pFilePersistentProperties m_data_props;
	/**
	 * Built once by createDictionary and passed to every column load. It stays null when neither
	 * dictionary setting is configured.
	 */
	private String[] m_dictionary;

	public pSimpleDBTableImpl (final String p_name)
		{
		super(p_name, p_name);

		pDefaultManagerView.addRuntimeList(getManagerView(), "columns", m_data_columns);
		m_data_others.setName("Other Properties");
		pDefaultManagerView.addRuntimeList (getManagerView(), "properties.other", m_data_others);
		}

	/**
	 * After the properties are applied, writes the key column setting back under
	 * PROP_TABLE_COLUMNS_KEY.resolveStarID().
	 */
	@Override
	public void setUserProperties(final pProperties p_props)
	   {
	   super.setUserProperties(p_props);

	   String i_key = getKeyColumn();
	   if (i_key == null)
	   	{
	   	i_key = getKeyColumn();
	   	}
	   getConfigHandler().setString(PROP_TABLE_COLUMNS_KEY.resolveStarID(), getKeyColumn());

	   }

	/**
	 * True when the table itself changed or any column reports unsaved data. Every column class
	 * here extends pDefaultColumn, so all of them are checked.
	 */
	public synchronized boolean requiresSaving()
		{
		if (m_flag_requires_saving) return(true);

		synchronized (m_lock_columns)
			{
			if (m_data_columns != null)
				{
				for (final pColumn i_column: m_data_columns.values())
					{
					if (i_column instanceof pDefaultColumn)
						{
						if (((pDefaultColumn)i_column).requiresSaving()) return(true);
						}
					}
				}
			}
		return(false);
		}

	/**
	 * Registers the same runtime lists on a newly created view, adding columns.all, which the
	 * constructor does not register.
	 */
	@Override
		public boolean createManagerView()
			{
			final boolean i_result = super.createManagerView();
			if (i_result)
				{
				pDefaultManagerView.addRuntimeList(getManagerView(), "columns", m_data_columns);
				pDefaultManagerView.addRuntimeList (getManagerView(), "properties.other", m_data_others);
				pDefaultManagerView.addRuntimeList(getManagerView(), "columns.all", m_data_columns_all);
				}
			return(i_result);
			}

	public String getKeyColumn()
   	{
    	return(getConfigHandler().getString(PROP_TABLE_COLUMNS_KEY));
   	}

   /**
    * Loads the column's file only once a folder is known. Columns added earlier are loaded by
    * load(folder), which walks every registered column.
    */
   private void addColumn (final String p_name, final pColumn p_column) throws pSimpleDBException
		{
		synchronized (m_lock_columns)
			{
			m_data_columns.put (p_name, p_column);
			if (m_data_folder != null)
				{
				p_column.load(getColumnFile(p_name), m_dictionary);
				}
			}
		}

	/**
	 * Creates and registers an unknown column on first use, so any read of a new name also records
	 * its type in the configuration and marks the table as needing a save. The second lookup under
	 * m_lock_columns returns a column registered in the meantime and discards the new one.
	 */
	private synchronized pColumn getColumn(final CharSequence p_name) throws pSimpleDBException
		{
		pColumn i_column = m_data_columns.get(p_name);
		if (i_column != null) return(i_column);

		final String i_cname = p_name.toString();
		i_column = createColumn(i_cname);
		synchronized (m_lock_columns)
			{
			final pColumn i_column2 = m_data_columns.get(p_name);
			if (i_column2 == null)
				{
				addColumn (i_cname, i_column);
				}
			else
				{
				return (i_column2);
				}
			}
		return(i_column);
		}

	/**
	 * The type comes from the column's own setting, otherwise from the table default ("string"
	 * when that is unset), and is lowercased. The default value comes from the column setting,
	 * otherwise from the table-wide one.
	 */
	private pColumn createColumn(final String p_name)
	   {
	   createDictionary();

      pColumn i_column = null;

      final String i_default_type = getConfigHandler().getString(PROP_TABLE_COLUMNS_DEFAULT_TYPE);
      String i_column_type = getConfigHandler().getString (PROP_TABLE_COLUMN_TYPE,  p_name
                , i_default_type).toLowerCase();

      {
       	final String i_default_value = getConfigHandler().getString (PROP_TABLE_COLUMN_DEFAULT_VALUE,  p_name
		               , getConfigHandler().getString(PROP_TABLE_COLUMNS_DEFAULT_VALUE));

         String i_type_name = i_column_type;
         columnCreated: switch (i_type_name)
         {
         case "boolean":
            // pBooleanUtil.convert turns the configured default text into the column's boolean
            // default.
            i_column = new pColumn_Boolean(p_name, pBooleanUtil.convert(i_default_value));
            break columnCreated;

         case "discrete":
        	 i_column = new pColumn_StringDiscreteValues (p_name, i_default_value);
            final String i_filter = getConfigHandler().getString(PROP_TABLE_COLUMN_FILTER_BY_PREFIX, p_name, "");
            if (pString.isValid(i_filter))
               {
               ((pColumn_StringDiscreteValues)i_column).setFilterByPrefix(i_filter);
               }
        	 
            // When the second read of the type says "string", the file is rewritten as id=value
            // and the discrete column is replaced by a string column, indexed if searchIndex is
            // set. If the conversion fails, a warning is logged and the discrete column is kept.
            if (pString.equalsIgnoreCase(getConfigHandler().getString(COMPPROP_TABLE_COLUMN_TYPE, p_name, i_default_type), "string"))
               {
               try
                  {
                  ((pColumn_StringDiscreteValues)i_column).convertToString(getColumnFile(p_name));
                  i_column = new pColumn_String (p_name, i_default_value);
                  i_column_type = "string";
                  if (getConfigHandler().getBoolean(PROP_TABLE_COLUMN_SEARCHINDEX, p_name)) i_column = new pColumn_StringWithIndex (p_name, i_default_value);

                  // The configuration's autosave option is switched on only while "string" is
                  // recorded as the converted column's type, then switched off again.
                  m_data_props.setProperty ("autosave", "true", null);
                  getConfigHandler().setString(pProperty.resolveID(PROP_TABLE_COLUMN_TYPE.getName(p_name)
                        , pDefaultHasID.DEFAULT_STAR), i_column_type);
                  m_data_props.setProperty ("autosave", "false", null);
                  }
               catch (final pSimpleDBException ex)
                  {
                  if (pStaticTraceImpl.isWarningEnabled()) pStaticTraceImpl.warn ("Object"
                        , "Failed to convert discrete column to string column: "
                           , p_name
                           , ": ", ex.getMessage());
                  }
               }
            break columnCreated;

         default:
            if (getConfigHandler().getBoolean(PROP_TABLE_COLUMN_SEARCHINDEX, p_name)) i_column = new pColumn_StringWithIndex (p_name, i_default_value);
            else i_column = new pColumn_String (p_name, i_default_value);
         }

         // Records the type actually chosen, and the default when there is one, under the
         // star-resolved column keys. This is why creating a column marks the table as changed.
         m_flag_requires_saving = true;
	      getConfigHandler().setString(pProperty.resolveID(PROP_TABLE_COLUMN_TYPE.getName(p_name)
	            , pDefaultHasID.DEFAULT_STAR), i_column_type);
	      if (i_default_value != null)
	         getConfigHandler().setString (pProperty.resolveID (PROP_TABLE_COLUMN_DEFAULT_VALUE.getName(p_name)
	            , pDefaultHasID.DEFAULT_STAR), i_default_value);
      }
      return(i_column);
      }

   /**
    * Returns early once built. When neither list is configured m_dictionary stays null, so each
    * later call reads the settings again.
    */
   private void createDictionary()
      {
      if (m_dictionary != null) return;

      final String i_dict = getConfigHandler().getString(PROP_TABLE_VALUES_DICTIONARY);
      final boolean i_intern = getConfigHandler().getBoolean(PROP_TABLE_VALUES_DICTIONARY_INTERN);

      final String i_dict2 = getConfigHandler().getString(PROP_TABLE_VALUES_DICTIONARY2);
      final boolean i_intern2 = getConfigHandler().getBoolean(PROP_TABLE_VALUES_DICTIONARY_INTERN2);

      if (pString.isValid(i_dict) || pString.isValid(i_dict2))
      	{
  	      final int n1   = pStringTrimTokenizer.countTokens(i_dict, '|');
  	    	final int n2   = pStringTrimTokenizer.countTokens(i_dict2, '|');

      	// The array is sized to the token counts of both lists and filled first list first. For
      	// example, "a|b" and "c" give ["a","b","c"], each interned only if its own list's intern
      	// flag is set.
      	m_dictionary = new String [n1 + n2];
      	int i=0;
    	  	pStringTrimTokenizer.pStringTrimToken i_tokenizer = new pStringTrimTokenizer.pStringTrimToken();
      	for (CharSequence i_token: i_tokenizer.init (i_dict, '|'))
      	   {
      	   m_dictionary[i] = i_token.toString();
      	   if (i_intern) m_dictionary[i] = m_dictionary[i].intern();
      	   i++;
      	   }
      	for (CharSequence i_token: i_tokenizer.init (i_dict2, '|'))
      	   {
      	   m_dictionary[i] = i_token.toString();
      	   if (i_intern2) m_dictionary[i] = m_dictionary[i].intern();
      	   i++;
      	   }
      	}
      }

   /**
    * Migrates one properties file whose keys look like "<id>.<column>" into per-column files. The
    * folder must already be set, because it is reloaded first. For example, "12.title=Foo" becomes
    * setProperty("12","title","Foo"), and the greedy group turns "12.a.b" into column "a.b".
    */
   public void convert (final File p_file) throws pSimpleDBException
		{
		if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("Object", "Converting storage file into enhanced multi-file storage v"
			 , getVersion(), ": ", p_file.getAbsolutePath(), "...");

		load (m_data_folder);
		m_data_folder.mkdirs();

		final Pattern i_propname = Pattern.compile("([0-9]+)\\.(.*)");

		final pProperties i_props = new pProperties();
		try
			{
			pPropertiesUtil.load(i_props, p_file);
			}
		catch (final Exception ex)
			{
			throw new pSimpleDBException ("Failed to load source properties from file: "
				 .concat(p_file.getAbsolutePath()), ex);
			}
		for (final Object i_key: i_props.keySet())
			{
			final String i_name = i_key.toString();
			final Object i_value = i_props.get(i_name);
			if (i_value == null) continue;

			final Matcher i_matcher = i_propname.matcher(i_name);

			String i_metadata = "others";
			if (i_matcher.matches())
				{
				final String i_id = i_matcher.group(1);
				i_metadata = i_matcher.group(2);

				setProperty(i_id, i_metadata, i_value.toString());
			 	}
			else
				{
				// A key without a numeric prefix is stored whole as a row in the others
				// properties.
				setProperty(i_name, null, i_value.toString());
				}
			}

		save();

		if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("Object", "Converting storage file into enhanced multi-file storage v", getVersion()
			 , ": ", p_file.getAbsolutePath(), "... Done.");
		}

	public static String getVersion()
		{
		return("0.1.0");
		}

	/**
	 * Fixed word list passed as the dictionary when reading simpledb.cfg and others.data.
	 */
	private static final String[] PROPS_DICTIONARY = new String[]
	    {
	    "boolean",
	    "discrete",
	    "string",
		"pDefaultColumn_DiscreteValues",
		"pBooleanColumn",
		"pColumn_DiscreteValues"
		, "pColumn_StringDiscreteValues"
		, "pBooleanColumn"
	    };

   private File m_file_others;

	/**
	 * The configuration is opened first, so that column types, defaults and dictionaries resolve
	 * from it. The others file is created if absent, registered columns are then loaded, and the
	 * others properties come last.
	 */
	public synchronized void load(final File p_folder) throws pSimpleDBException
		{
		m_data_folder = p_folder;

		m_data_props = pFilePersistentProperties.open(new File (p_folder, "simpledb.cfg"), this, false);
		m_data_props.setDictionary(PROPS_DICTIONARY);
		m_data_props.setName(pStringUtil.concat ("User Properties (",
					 		m_data_props.getFile().getAbsolutePath(), ")"));
		m_data_props.setProperty ("autosave", "false", null);
		setUserProperties (m_data_props);

		final File i_file_others = getColumnFile("others");
		try
			{
			pUnix.createFileFolder(i_file_others);
			if (!i_file_others.exists()) pUnix.writeTextFile("", i_file_others);
			}
		catch (final Exception ex)
			{
			throw new pSimpleDBException ("Failed to access table data folder: "
				 .concat(m_data_folder.getAbsolutePath()), ex);
			}

		synchronized (m_lock_columns)
			{
			for (final CharSequence i_name: m_data_columns.keySet())
				{
				m_data_columns.get(i_name).load(getColumnFile(i_name), m_dictionary);
				}
			}

		try
			{
			pPropertiesUtil.load(m_data_others, i_file_others, PROPS_DICTIONARY);
			}
		catch (final Exception ex)
			{
			throw new pSimpleDBException ("Failed to load other properties from file: "
				 .concat(i_file_others.getAbsolutePath()), ex);
			}
		}

	/**
	 * For example, "title" maps to "<folder>/title.data". The "others" file is built once and
	 * reused on later calls.
	 */
	private File getColumnFile(final CharSequence p_cname)
		{
		if (pCharSequenceUtil.equals(p_cname, "others"))
		   {
		   return (this.m_file_others != null?
		         this.m_file_others :
		            (this.m_file_others = new File(m_data_folder, "others.data")));
		   }
		return(new File(m_data_folder, pCharSequenceUtil.concat(p_cname
			 , ".data").toString()));
		}

	/**
	 * Nothing is done when nothing changed. Otherwise every column is saved, then the others
	 * properties, and the configuration's autosave is toggled on and off, the same pattern
	 * createColumn uses around a type change.
	 */
	@Override
	public synchronized void save() throws pSimpleDBException
		{
		if (!requiresSaving()) return;

		synchronized (m_lock_columns)
			{
			for (final pColumn i_column: m_data_columns.values())
				{
				i_column.save();
				}
			}

		pFilePersistentProperties.saveOptions(m_data_others, getColumnFile("others"), null);

		m_data_props.setProperty ("autosave", "true", null);
		m_data_props.setProperty ("autosave", "false", null);
		m_flag_requires_saving = false;
		}

	/**
	 * A null column name reads the others properties. Otherwise the column is fetched or created
	 * and read under its own monitor, and a null result falls back to p_default.
	 */
	@Override
	public String getProperty(final String p_id, final CharSequence p_name, final String p_default)
	   throws pSimpleDBException
		{
		if (p_name == null) return(m_data_others.getProperty(p_id, p_default));

		final pColumn i_column = getColumn(p_name);
		String i_value = null;
		synchronized (i_column)
			{
			i_value = i_column.get (p_id);

			return(i_value == null ? p_default : i_value);
			}
		}

	/**
	 * Only discrete columns return ids. Other column kinds give null.
	 */
	@Override
	public pIDList getIDs(final CharSequence p_name, final String p_value)
		throws pSimpleDBException
		{
		final pColumn i_column = getColumn(p_name);
		synchronized (i_column)
			{
			return (i_column.getIDs(p_value));
			}
		}

	/**
	 * A null value removes the row's entry. Each change stamps m_date_lastModified and marks the
	 * table for saving, with the column updated under its own monitor and the flag under the
	 * table's.
	 */
	@Override
	public void setProperty (final String p_id, final CharSequence p_name, final String p_value)
		throws pSimpleDBException
		{
		if (p_name == null)
			{
			synchronized (this)
				{
				if (p_value == null) m_data_others.remove (p_id);
				else m_data_others.setProperty(p_id, p_value);
				m_date_lastModified = System.currentTimeMillis();
				m_flag_requires_saving = true;
				}
			return;
			}

		final pColumn i_column = getColumn (p_name);
		if (i_column != null)
			{
			synchronized (i_column)
				{
				i_column.put(p_id, p_value);
				}

			synchronized (this)
				{
				m_date_lastModified = System.currentTimeMillis();
				m_flag_requires_saving = true;
				}
			}
		}

	/**
	 * "*" counts through the configured key column and gives 0 when no key is set. What is counted
	 * depends on the column kind: stored non-default rows for string and boolean columns, distinct
	 * values for discrete ones.
	 */
	@Override
	public long function_count(final CharSequence p_name, final boolean p_distinct)
		throws pSimpleDBException
		{
		if (pString.equals(p_name, "*"))
			{
			final String i_key = getKeyColumn();
			if (i_key != null)
			   {
				final pColumn i_column = getColumn(i_key);
				if (i_column != null)
				   {
				   return i_column.function_count(p_distinct);
				   }
			   }
			}
		else
			{
			final pColumn i_column = getColumn(p_name);
			if (i_column != null)
				{
				return i_column.function_count(p_distinct);
				}
			}
		return(0);
		}

	/**
	 * Before any setProperty this session, the modification time of others.data is returned
	 * instead.
	 */
	public long lastModified()
		{
		synchronized (this)
			{
			return(m_date_lastModified <= 0 ? getColumnFile("others").lastModified() : m_date_lastModified);
			}
		}

   public void updated()
      {
      }

   /**
    * Only indexed string columns are searched. Any other column returns p_matches unchanged,
    * although the column is still created if it is new.
    */
   @Override
	public List<String> search(final CharSequence p_name, final String p_value, final int p_start, final int p_end, final List<String> p_matches
	   , final boolean p_exact)
		throws pSimpleDBException
		{
		final pColumn i_column = getColumn(p_name);
		if (i_column instanceof pColumn_StringWithIndex)
			{
			return(((pColumn_StringWithIndex)i_column).search(p_value, p_start, p_end, p_matches, p_exact));
			}
		return(p_matches);
		}

	public List<String> search(final CharSequence p_name, final pHumanText.pSearchIndex.pSearchText p_value, final List<String> p_matches, final boolean p_exact)
		throws pSimpleDBException
		{
		final pColumn i_column = getColumn(p_name);
		if (i_column instanceof pColumn_StringWithIndex)
			{
			return(((pColumn_StringWithIndex)i_column).search(p_value, p_matches, p_exact));
			}
		return(p_matches);
		}

	/**
	 * Closes every column, which for string columns also saves their data, logs close failures and
	 * continues, then clears the maps. The others properties are not written here.
	 */
	@Override
	public void close()
		{
		if (m_data_columns != null)
			{
			for (final CharSequence i_name: m_data_columns.keySet())
				{
				try
					{
					m_data_columns.get(i_name).close();
					}
				catch (final IOException ex)
					{
					if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error ("Object", "Failed to close column: ", i_name, ex);
					}
				}
			m_data_columns.clear();
			}

		if (m_data_columns_all != null) m_data_columns_all.clear();
		}

	/**
	 * Contract shared by the column kinds. Ids and values are strings, and load must be called
	 * before put, get or save.
	 */
	public interface pColumn extends Closeable, pHasName, pHasDefaultValue, pHasType
		{
		File getFile();
		void load(final File p_db_index_file, final String[] p_dictionary) throws pSimpleDBException;
		void put (String p_id, String p_value);
		String get (String p_id);
		void save() throws pSimpleDBException;
		long function_count (final boolean p_distinct);
		pIDList getIDs(final String p_value);
		}

   }
