package tv.selridor.fwrk.media;

import java.io.File;
import java.util.Set;

import tv.selridor.fwrk.document.file.pFileDocumentType;
import tv.selridor.ptools.util.pObjectCache;

/**
 * Media data provider over a data file cache whose parsed data is the file's metadata: the values
 * of the given keys are read from the cached metadata of each file the file type accepts.
 */
public class pMetadataProvider_DataFile extends pMediaDataProvider
{
	/**
	 * The provider for music files: their "metadata.type" is "Music".
	 */
	public static class pMetadataProvider_DataFile_Music extends pMetadataProvider_DataFile
	{
		public pMetadataProvider_DataFile_Music(String p_name,
				pFileDocumentType p_type,
				pObjectCache.pObjectCache_DataFile<? extends pMetadata> p_cache,
				Set<String> p_keys)
		{
			super(p_name, p_type, p_cache, p_keys);
		}

		@Override
		public String getStringValue(File p_file, String p_key)
		{
			if ("metadata.type".equals(p_key)) return accept(p_file) ? "Music" : null;
			return super.getStringValue(p_file, p_key);
		}
	}

	private final pObjectCache.pObjectCache_DataFile<? extends pMetadata> m_data_cache;
	private final Set<String> m_data_keys;

	public pMetadataProvider_DataFile(String p_name,
			pFileDocumentType p_type,
			pObjectCache.pObjectCache_DataFile<? extends pMetadata> p_cache,
			Set<String> p_keys)
	{
		super(p_name, p_type);
		m_data_cache = p_cache;
		m_data_keys = p_keys;
	}

	/**
	 * The cached metadata of the file, parsed on first use; null when the file is not of this
	 * provider's type or cannot be read.
	 */
	public pMetadata getMetadata(File p_file)
	{
		return accept(p_file) ? m_data_cache.getData(p_file) : null;
	}

	@Override
	public Set<String> getKeys()
	{
		return m_data_keys;
	}

	@Override
	public String getStringValue(File p_file, String p_key)
	{
		if (m_data_keys == null || !m_data_keys.contains(p_key)) return null;
		final pMetadata i_data = getMetadata(p_file);
		return i_data != null ? i_data.getString(p_key) : null;
	}

	@Override
	public Object getObjectValue(File p_file, String p_key)
	{
		final pMetadata i_data;
		switch (p_key)
		{
			case "metadata.dimension":
				i_data = getMetadata(p_file);
				return i_data != null ? i_data.getDimension() : null;
			case "metadata.length":
				i_data = getMetadata(p_file);
				return i_data != null ? i_data.getDuration() : null;
		}
		return null;
	}
}
