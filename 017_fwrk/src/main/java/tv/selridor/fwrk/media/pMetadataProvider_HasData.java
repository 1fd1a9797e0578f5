package tv.selridor.fwrk.media;

import java.io.File;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.fwrk.document.file.pFileDocumentType;
import tv.selridor.fwrk.img.pImageSource;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.pHasUserProperties;
import tv.selridor.ptools.lang.util.pStringUtil_NoCheck;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pProperties;

/**
 * A base class for media data providers that rely on {@link pObjectCache
 * object cache} for data extraction.
 * 
 */
public class pMetadataProvider_HasData extends pMediaDataProvider
		implements
			pHasUserProperties
{
	// ------------------------------------------------------
	// inner types
	// ------------------------------------------------------
	/**
	 * A base class for line patterns
	 * 
	 */
	public static class pLinePattern
	{
		private final String[] i_ids;
		private final Pattern[] i_patterns;
		private final String m_list_separator;

		private int m_data_group = 1;

		/**
		 * A simple value line pattern
		 * 
		 * @param p_id
		 *            the ID of the associated metadata value
		 * @param p_pattern
		 *            the line pattern for the value
		 */
		public pLinePattern(String p_id, String p_pattern)
		{
			this(new String[] { p_id }, p_pattern);
		}

		/**
		 * A simple value line pattern
		 * 
		 * @param p_id
		 *            the ID of the associated metadata value
		 * @param p_pattern
		 *            the line pattern for the value
		 * @param p_index
		 *            the index of the data group within the regular expression
		 *            pattern
		 */
		public pLinePattern(String p_id, String p_pattern, int p_index)
		{
			this(new String[] { p_id }, p_pattern);
			// The group index is applied after construction, so a negative p_index keeps the
			// default of 1.
			setGroupIndex(p_index);
		}

		/**
		 * Creates a new instance for the specified IDs and pattern
		 * 
		 * @param p_ids
		 *            the data ID (first element of the array) and aliases, if
		 *            any
		 * @param p_pattern
		 *            the line pattern
		 */
		public pLinePattern(String[] p_ids, String p_pattern)
		{
			this(p_ids, new String[] { p_pattern }, null);
		}

		/**
		 * Creates a new instance for the specified IDs and patterns
		 * 
		 * @param p_ids
		 *            the data ID (first element of the array) and aliases, if
		 *            any
		 * @param p_patterns
		 *            the line patterns
		 * @param p_list_separator
		 *            the value separator
		 */
		public pLinePattern(String[] p_ids,
				String[] p_patterns,
				String p_list_separator)
		{
			i_ids = p_ids;
			i_patterns = new Pattern[p_patterns.length];
			for (int i = 0; i < p_patterns.length; i++)
			{
				// Every pattern is case-insensitive. Callers use matches(), so a pattern must
				// cover the whole line, not just part of it.
				i_patterns[i] = Pattern.compile(p_patterns[i],
						Pattern.CASE_INSENSITIVE);
			}
			m_list_separator = p_list_separator;
		}

		/**
		 * Returns the data IDs for this matcher
		 * 
		 * @return an array of 1 or more valid data IDs, first element being the
		 *         main ID for the metadata value
		 */
		public String[] getIDs()
		{
			return i_ids;
		}

		/**
		 * Returns the index of the data group within the regular expression
		 * pattern; default value is 1 (=the first group)
		 */
		public int getGroupIndex()
		{
			return m_data_group;
		}

		/**
		 * Sets the index of the data group to the specified value. Any value
		 * less than 0 is ignored, thus not changing the current group index
		 * value.
		 * 
		 * @param p_index
		 *            the index of the group within the pattern; group 0 is by
		 *            default the whole pattern, group 1 is the 1st match group
		 *            and so on.
		 */
		public void setGroupIndex(int p_index)
		{
			// Negative indexes leave the current group unchanged. Group 0 selects the whole match.
			if (p_index >= 0)
			{
				m_data_group = p_index;
			}
		}

		/**
		 * Returns the pattern matcher for the specified line
		 * 
		 * @param p_line
		 *            the line the get the matcher for
		 * @return the pattern matcher
		 */
		protected Matcher getMatcher(String p_line)
		{
			Matcher i_matcher = null;
			Pattern i_pattern;
			// Patterns are tried in order and the first full-line match wins. If none matches, the
			// last pattern's failed matcher is returned. With an empty pattern array the result is
			// null.
			for (Pattern p : i_patterns)
			{
				i_pattern = p;
				i_matcher = i_pattern.matcher(p_line);
				if (i_matcher.matches())
				{
					break;
				}
			}
			return i_matcher;
		}

		/**
		 * Tests if the specified line matches against this matcher pattern;
		 * returns true in such case, and stores the regular expression data
		 * group specified by {@link #getGroupIndex()} in the specified metadata
		 * object under the specified ID; otherwise, nothing is stored and false
		 * is returned.
		 * 
		 * @param p_data
		 *            the metadata to store data into
		 * @param p_line
		 *            the line to test
		 * @return true if the line matches the pattern
		 */
		public boolean matches(pMetadata p_data, String p_line)
		{
			final Matcher i_matcher = getMatcher(p_line);
			if (i_matcher.matches())
			{
				// Storage always uses the first ID. Aliases in the ID array are not written.
				storeValue(p_data, i_matcher.group(getGroupIndex()));
				return true;
			}
			return false;
		}

		/**
		 * Returns the metadata value for the specified line. It returns
		 * <code>null</code> if the line does not match the pattern.
		 * 
		 * @param p_data
		 *            the metadata to get data from
		 * @param p_line
		 *            the line to test
		 * @return the data value if it matches the pattern.
		 */
		public String getValue(pMetadata p_data, String p_line)
		{
			final Matcher i_matcher = getMatcher(p_line);
			if (i_matcher.matches())
			{
				// Unlike matches(), this neither applies transform nor stores anything.
				return i_matcher.group(getGroupIndex());
			}
			return null;
		}

		protected void storeValue(pMetadata p_data, String p_value)
		{
			final String i_value = transform(p_data, p_value);
			// With a separator, values add up under the first ID. For separator ";" the first
			// value "a" is stored as ";a", and a later "b" gives ";a;b". If the current value is
			// an empty string, no separator is added, so "" becomes "b".
			if (m_list_separator != null)
			{
				String i_current = p_data.getString(getIDs()[0]);
				if (i_current == null)
				{
					p_data.put(getIDs()[0], m_list_separator.concat(i_value));
				}
				else
				{
					if (i_current.length() > 0)
					{
						i_current = i_current.concat(m_list_separator);
					}
					p_data.put(getIDs()[0], i_current.concat(i_value));
				}
			}
			else
			{
				p_data.put(getIDs()[0], i_value);
			}
		}

		/**
		 * Allows subclasses to modify the value before it is stored into the
		 * metadata. Default implementation returns the original value without
		 * modification.
		 * 
		 * @param p_data
		 *            the metadata the value belongs to
		 * @param p_value
		 *            the value
		 * @return the transformed value or the original value if no
		 *         transformation is applied
		 */
		public String transform(pMetadata p_data, String p_value)
		{
			return p_value;
		}

		/**
		 * Returns the metadata value for this matcher with the specified
		 * metadata instance.
		 * 
		 * @param p_data
		 *            the metadata instance to get data from
		 * @return the data stored beneath this matcher's first ID
		 */
		public String getValue(pMetadata p_data)
		{
			return p_data.getString(getIDs()[0]);
		}
	}

	/**
	 * A name-value pair pattern for pLinePattern
	 * 
	 */
	public static class pLinePatternNVP extends pLinePattern
	{
		private final char m_sep;

		/**
		 * Creates a new instance for the specified ID, pattern and separator
		 * 
		 * @param p_id
		 *            the data ID
		 * @param p_pattern
		 *            the regular expression pattern
		 * @param p_sep
		 *            the name-value separator character
		 */
		public pLinePatternNVP(String p_id, String p_pattern, char p_sep)
		{
			super(p_id, p_pattern);
			m_sep = p_sep;
		}

		@Override
		public boolean matches(pMetadata p_data, String p_line)
		{
			// This override ignores the group index. The regex only gates the line, and the value
			// is the rest of the line after the first m_sep, trimmed. For example, "Title: Foo"
			// with ':' gives "Foo".
			final Matcher i_matcher = getMatcher(p_line);
			if (i_matcher.matches())
			{
				final int i_pos = p_line.indexOf(m_sep);
				// A separator at position 0 or no separator at all means no value is stored and
				// false is returned, even though the regex matched.
				if (i_pos > 0)
				{
					storeValue(
							p_data,
							pStringUtil_NoCheck.trim(p_line,
									i_pos + 1,
									p_line.length()));
					return true;
				}
			}
			return false;
		}
	}

	// ------------------------------------------------------
	// property properties
	// ------------------------------------------------------
	/**
	 * A configuration property for accepting data retrieval by file extension.
	 * It is a multiple extension with data key inclusion pattern available
	 * metadata keys. Default value is: <code>*</code> (= all keys). If the
	 * value is <code>*</code>: will accept all data keys.
	 */
	public final static pConfigProperty PROP_FILEEXT_INCLUDE_KEYS = new pConfigProperty(
			"provider.(${ID}).file.ext.(${1}).keys.includes",
			"*",
			true,
			true,
			true,
			true);
	/**
	 * A configuration property for rejecting data retrieval by file extension.
	 * It is a multiple extension with data key exclusion pattern available
	 * metadata keys. Default value is an empty string; if the value is
	 * <code>*</code>: rejects all metadata keys. Otherwise, rejects only the
	 * keys referenced through this property. Note that {@link
	 * #PROP_FILEEXT_INCLUDE_KEYS} has precedence over this one: if the former
	 * is not empty/null nor <code>*</code>, the latter is ignored.
	 */
	public final static pConfigProperty PROP_FILEEXT_EXCLUDE_KEYS = new pConfigProperty(
			"provider.(${ID}).file.ext.(${1}).keys.excludes",
			"",
			true,
			true,
			true,
			true);

	// ------------------------------------------------------
	// constants
	// ------------------------------------------------------
	public final static String TRACE_PREFIX = "MediaDataProvider";

	// ------------------------------------------------------
	// object providers
	// ------------------------------------------------------
	private final pObjectProviders.pObjectProvider<File> m_provider_imagedata_file = new pObjectProviders.pObjectProvider<File>()
	{
		@Override
		public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent,
				File p_file)
		{
			final pMetadata i_result = pMetadataProvider_HasData.this.getMetadata(p_file);
			if (i_result == null)
			{
				return null;
			}
			final pImageSource i_data = i_result.getCoverData();
			try
			{
				return i_data != null ? i_data.getBinaryData() : null;
			}
			catch (Exception ex)
			{
				if (pStaticTraceImpl.isErrorEnabled())
				{
					pStaticTraceImpl.error(TRACE_PREFIX,
							"Failed to get cover data: ",
							p_file.getAbsolutePath(),
							ex);
				}
				return null;
			}
		}
	};

	// ------------------------------------------------------
	// data
	// ------------------------------------------------------
	/**
	 * The object cache for media file parsing
	 */
	private pObjectCache.pObjectCache_DataFile<? extends pHasMetadata> m_data_cache;
	/**
	 * The mapping beetween metadata keys and native tags keys
	 */
	private pHashMapUtil.pConcurrentBidiMap<String, Object> m_data_mapping;
	private pProperties m_properties_user;
	/**
	 * Optional set of keys that can be explicitly provided without delegating
	 * to {@link #getMetadata(File)}
	 */
	private final Set<String> m_data_keys;
	/**
	 * The map of default values by data key
	 */
	private HashMap<String, String> m_default_values;

	/**
	 * Creates a new instance with the specified data object cache
	 * 
	 * @param p_name
	 *            the provider name
	 * @param p_type
	 *            the file type
	 * @param p_cache
	 *            the object cache for media files that expose metadata data
	 * @param p_keys
	 *            the optional set of keys for simple data values retrieved
	 *            without going through {@link #getMetadata(File)}
	 */
	public pMetadataProvider_HasData(
			String p_name,
			pFileDocumentType p_type,
			pObjectCache.pObjectCache_DataFile<? extends pHasMetadata> p_cache,
			Set<String> p_keys)
	{
		super(p_name, p_type);
		m_data_cache = p_cache;
		m_data_keys = p_keys;
	}

	/**
	 * Returns the metadata for the specified file; returns <code>null</code>
	 * if the file is not accepted (see {@link #acceptExistingFile(File)}) or
	 * its data cannot be read.
	 */
	public pMetadata getMetadata(File p_file)
	{
		return loadData(p_file);
	}

	/**
	 * Returns the metadata for the specified file without testing it with
	 * {@link #acceptExistingFile(File)}; returns <code>null</code> if the data
	 * cannot be read or parsed.
	 */
	public pMetadata getExistingFileMetadata(File p_file)
	{
		return parseData(p_file);
	}

	/**
	 * Tests if the specified file can be accepted for metadata retrieval by
	 * this class; returns true if the file exists, is readable and it is
	 * accepted according to {@link #accept(File)}; otherwise returns false;
	 * 
	 * @param p_file
	 *            the file to test
	 * @return true if the file exists, can be read and is accepted
	 */
	public boolean acceptExistingFile(File p_file)
	{
		if (!p_file.exists())
		{
			return false;
		}
		if (!p_file.canRead())
		{
			return false;
		}
		return accept(p_file);
	}

	/**
	 * Tests and returns the metadata for the specified file.
	 * 
	 * @param p_file
	 *            the file to load
	 * @return the metadata; returns null if the file does not exist, cannot be
	 *         read or the extension maps to an unsupported type
	 */
	private pMetadata loadData(File p_file)
	{
		return acceptExistingFile(p_file) ? parseData(p_file) : null;
	}

	/**
	 * Parses and returns the metadata for the specified file. Implementation
	 * uses the {@link #m_data_cache} instance.
	 * 
	 * @param p_file
	 *            the file to be read
	 * @return the metadata instance; returns null if the data cannot be read or
	 *         parsed
	 */
	private pMetadata parseData(File p_file)
	{
		Object i_result = null;
		boolean i_new = false;
		final pObjectCache i_cache = m_data_cache.getCache();
		// use cache implementation for synchronization
		synchronized (i_cache)
		{
			i_result = i_cache.get(p_file);
			// Only a pMetadata instance counts as a cache hit. Any other value, including the NULL
			// placeholder left by an earlier failed parse, causes the file to be parsed again.
			if (!(i_result instanceof pMetadata))
			{
				// not found or bad instance: parse
				i_new = true;
				// The NULL placeholder goes in before parsing. If parsing returns null or throws,
				// the placeholder stays as this file's cache entry.
				i_cache.put(p_file, pObject.NULL);
				try
				{
					if (pStaticTraceImpl.isDebugEnabled())
					{
						pStaticTraceImpl.debug(getName(),
								"Reading media file: ",
								p_file.getAbsolutePath(),
								": parsing data...");
					}
					i_result = m_data_cache.parseData(p_file, false);
					// ignore null data, witch will be null-cached
					if (i_result != null)
					{
						i_cache.put(p_file, i_result);
					}
				}
				catch (Throwable ex)
				{
					// data null: ok
					if (pStaticTraceImpl.isErrorEnabled())
					{
						pStaticTraceImpl.error(getName(),
								"Failed to read data from media file: ",
								p_file.getAbsolutePath(),
								ex);
					}
				}
			}
		}
		if (pStaticTraceImpl.isDebugEnabled())
		{
			if (i_new)
			{
				pStaticTraceImpl.debug(getName(),
						"Reading media file: ",
						p_file.getAbsolutePath(),
						": parsing data... Done.");
			}
			else
			{
				pStaticTraceImpl.debug(getName(),
						"Reading media file: ",
						p_file.getAbsolutePath(),
						": retrieved from cache");
			}
		}
		// NB a null i_result or non pHasMetadata value -> returns null
		if (i_result instanceof pHasMetadata)
		{
			return ((pHasMetadata) i_result).getMetadata();
		}
		return null;
	}

	/**
	 * Adds a data mapping to the specified value. If the data key already
	 * exists, the previous native value is overriden and replaced by the
	 * specificed native value.
	 * 
	 * @param p_key
	 *            the metadata key
	 * @param p_native
	 *            the native data type; should feature toString() method for
	 *            matching with data keys
	 */
	public void addMapping(String p_key, Object p_native)
	{
		// The map is created lazily on the first mapping. Adding a key that already exists
		// replaces its native value.
		if (m_data_mapping == null)
		{
			m_data_mapping = new pHashMapUtil.pConcurrentBidiMap<String, Object>();
		}
		m_data_mapping.put(p_key, p_native);
	}

	/**
	 * Adds a data mapping for the specified pattern. Implementation adds a
	 * mapping between the pLinePattern first id and p_pattern
	 * 
	 * @param p_pattern
	 *            the pattern for the native data type
	 * @throws NullPointerException
	 *             if p_pattern is null
	 * @see #addMapping(String, Object)
	 */
	public void addMapping(pLinePattern p_pattern)
	{
		// The pattern object itself is the native value, stored under its first ID.
		addMapping(p_pattern.getIDs()[0], p_pattern);
	}

	/**
	 * Returns the metadata key mapped to the specified native key, or null if
	 * no mapping was added
	 * */
	public String getMappingKey(Object p_native_key)
	{
		if (m_data_mapping != null)
		{
			// This is a reverse lookup in the bidirectional map, from native key to metadata key.
			return m_data_mapping.getKey(p_native_key);
		}
		return null;
	}

	public Object[] getNativeKeys()
	{
		if (m_data_mapping != null)
		{
			// Returns a new array of native values. With no mappings, the shared empty array is
			// returned.
			return m_data_mapping.valueSet().toArray();
		}
		return pObject.OBJECTS_EMPTY_ARRAY;
	}

	@Override
	public Set<String> getKeys()
	{
		// An explicit key set takes precedence over the mapping keys. With neither, the result is
		// null.
		if (m_data_keys != null)
		{
			return m_data_keys;
		}
		else if (m_data_mapping != null)
		{
			return m_data_mapping.keySet();
		}
		return null;
	}

	/**
	 * Returns true if this provider can return metadata for the specified key.
	 * Implementation tests the file against configuration properties:
	 * {@link #PROP_FILEEXT_INCLUDE_KEYS} and {@link #PROP_FILEEXT_EXCLUDE_KEYS}
	 * 
	 * @param p_file
	 *            the file to test
	 * @param p_key
	 *            the data key
	 * @return true if the value can be provided by this provider.
	 */
	public boolean canGetValue(File p_file, String p_key)
	{
		// Extension filtering applies only when the file type is a pFrameworkObject and the path
		// has a non-empty extension. In every other case the key is accepted.
		if (getFileType() instanceof pFrameworkObject)
		{
			final String i_ext = pFilenameUtil.getExtension(p_file.getPath());
			if (pString.isValid(i_ext))
			{
				final pFrameworkObject i_fwrk = (pFrameworkObject) getFileType();
				// Config lookups use the lower-cased extension, so "MP3" and "mp3" share the same
				// properties.
				final String i_extN = i_ext.toLowerCase();
				String i_includes = i_fwrk.getConfigHandler().getString(
						PROP_FILEEXT_INCLUDE_KEYS,
						i_extN,
						"*");
				// A real include list takes precedence. The key must then appear in that
				// comma-separated list, and the exclude list is never read.
				if (!pString.isValid(i_includes) || i_includes.equals("*"))
				{
					// no include list: test exlude list
					i_includes = i_fwrk.getConfigHandler().getString(
							PROP_FILEEXT_EXCLUDE_KEYS,
							i_extN,
							"");
					// Exclude rules: "*" rejects every key, a listed key is rejected, and an empty
					// list rejects nothing.
					if (pString.isValid(i_includes))
					{
						if (i_includes.equals("*"))
						{
							// all excluded
							return false;
						}
						if (pStringList.listContains(i_includes, p_key, ","))
						{
							return false;
						}
					}
				}
				else
				{
					if (pStringList.listContains(i_includes, p_key, ","))
					{
						return true;
					}
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Overridden to test this metadata provider instance keys: if the key is
	 * one of {@link #getKeys()}, the value can be provided (see
	 * {@link #canGetValue(File, String)}) and the file is accepted (see
	 * {@link #acceptExistingFile(File)}), returns the default value for the
	 * key if any, or else the corresponding metadata {@link String} value;
	 * otherwise returns null.
	 * <p/>
	 * <strong>NB.</strong> if the metadata contains non-string values for the
	 * specified key, {@link pMetadata#getString(String)} will return null and
	 * this method will return null.
	 */
	@Override
	public String getStringValue(File p_file, String p_key)
	{
		if (getKeys().contains(p_key))
		{
			// validy key: ensure we accept this file and continue
			if (!canGetValue(p_file, p_key))
			{
				return null;
			}
			if (!acceptExistingFile(p_file))
			{
				return null;
			}
			// A default value takes precedence over the file's metadata, so the file is not parsed
			// when a default exists.
			final String i_value = getDefaultStringValue(p_file, p_key);
			if (i_value != null)
			{
				return i_value;
			}
			// Acceptance was already tested above, so the variant that skips acceptExistingFile is
			// used here.
			final pMetadata i_result = getExistingFileMetadata(p_file);
			if (i_result == null)
			{
				return null;
			}
			// This is null when the stored value for the key is not a String.
			return i_result.getString(p_key);
		}
		return null;
	}

	/**
	 * Returns the default value for the specified file and key, as added
	 * through {@link #addDefaultValue(String, String)}; returns
	 * <code>null</code> if there is none.
	 * 
	 * @param p_file
	 *            the file
	 * @param p_key
	 *            the key the get the value for
	 * @return the metadata value; subclasses can override
	 */
	public String getDefaultStringValue(File p_file, String p_key)
	{
		// Defaults are looked up by key only. The file is ignored here, though subclasses may use
		// it.
		return m_default_values != null ? m_default_values.get(p_key) : null;
	}

	/**
	 * Adds the default value for the specified key
	 * 
	 * @param p_key
	 *            the metadata key
	 * @param p_value
	 *            the value to set
	 * @see {@link #getDefaultStringValue(File, String)}
	 */
	public void addDefaultValue(String p_key, String p_value)
	{
		if (m_default_values == null)
		{
			m_default_values = new HashMap<String, String>();
		}
		m_default_values.put(p_key, p_value);
	}

	/**
	 * Overridden to return typed values for the following keys:
	 * <ul>
	 * <li><code>metadata.length</code>: the metadata duration</li>
	 * <li><code>metadata.dimension</code>: the metadata dimension</li>
	 * </ul>
	 * <strong>NB.</strong> implementation is not optimal: metadata is fetched
	 * in order to get the requested value.
	 * 
	 * @param p_file
	 *            the file to extract the metadata from
	 * @param p_key
	 *            the data key to return the typed value of
	 * @return the object value for the specified key, or null
	 * @see tv.selridor.fwrk.media.pMediaDataProvider#getObjectValue(java.io.File,
	 *      java.lang.String)
	 */
	@Override
	public Object getObjectValue(File p_file, String p_key)
	{
		if (!canGetValue(p_file, p_key))
		{
			return null;
		}
		// Only these two keys give typed values. Every other key gives null.
		switch (p_key)
		{
			case "metadata.dimension" :
				// getMetadata tests acceptance again and may parse the file for a single value.
				final pMetadata i_result = getMetadata(p_file);
				return i_result == null ? null : i_result.getDimension();
			case "metadata.length" :
				final pMetadata i_result2 = getMetadata(p_file);
				return i_result2 == null ? null : i_result2.getDuration();
		}
		return null;
	}

	@Override
	public synchronized void register()
	{
		// Registering twice is a no-op. The artwork provider is added only after the superclass
		// has registered.
		if (isRegistered())
		{
			return;
		}
		super.register();
		// register providers
		pObjectProviders.getDefaultInstance("metadata.artwork")
				.addObjectProvider(File.class, m_provider_imagedata_file);
	}

	@Override
	public synchronized void unregister()
	{
		// Teardown runs in reverse order: the artwork provider is removed before the superclass
		// unregisters.
		if (!isRegistered())
		{
			return;
		}
		// unregister providers
		pObjectProviders.getDefaultInstance("metadata.artwork")
				.removeObjectProvider(File.class, m_provider_imagedata_file);
		super.unregister();
	}

	public pProperties getUserProperties()
	{
		// open, parse and store properties
		if (m_properties_user == null)
		{
			// Opened once per concrete class on first access, then kept.
			m_properties_user = pFilePersistentProperties.open(getClass());
		}
		return m_properties_user;
	}

	public void setUserProperties(pProperties p_properties)
	{
		// Null is rejected so that getUserProperties never returns null after this setter runs.
		if (p_properties == null)
		{
			throw new IllegalArgumentException(
					"User properties cannot be null");
		}
		m_properties_user = p_properties;
		// This runs only after the new properties are stored, so overrides see them.
		applyUserProperties();
	}

	/**
	 * Performs any action following a new set of user properties being set.
	 * Default implementation does nothing; subclasses can override
	 * 
	 * @see tv.selridor.ptools.config.pHasUserProperties#setUserProperties(tv.selridor.ptools.properties.pProperties)
	 */
	protected void applyUserProperties()
	{
	}
}
