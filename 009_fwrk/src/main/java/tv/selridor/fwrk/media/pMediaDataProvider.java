package tv.selridor.fwrk.media;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import tv.selridor.fwrk.document.file.pFileDocumentType;
import tv.selridor.ptools.data.pCanRegister;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pObjectProviders;

/**
 * Supplies the metadata values of the files of one file type. Registering it adds, for each of its
 * keys, a File string provider (pStringProviders) and a File object provider (pObjectProviders)
 * under the key, answered by getStringValue and getObjectValue for the files the type accepts.
 * Subclasses give the keys and the values.
 */
public class pMediaDataProvider implements pCanRegister
{
	private final String m_name;
	private final pFileDocumentType m_type;
	private boolean m_flag_registered = false;
	private final ArrayList<pCanRegister> m_providers = new ArrayList<pCanRegister>();

	public pMediaDataProvider(String p_name, pFileDocumentType p_type)
	{
		m_name = p_name;
		m_type = p_type;
	}

	public String getName()
	{
		return m_name;
	}

	public pFileDocumentType getFileType()
	{
		return m_type;
	}

	/**
	 * Tells if the file is one of this provider's file type; with no file type, no file is.
	 */
	public boolean accept(File p_file)
	{
		final pFileDocumentType i_type = getFileType();
		return i_type != null && p_file != null && i_type.accept(p_file);
	}

	/**
	 * The metadata keys this provider answers, or null for none.
	 */
	public Set<String> getKeys()
	{
		return null;
	}

	public String getStringValue(File p_file, String p_key)
	{
		return null;
	}

	public Object getObjectValue(File p_file, String p_key)
	{
		return null;
	}

	/**
	 * Registering twice is a no-op. The keys are read once, here: "metadata.length" and
	 * "metadata.dimension" always get an object provider, as their values are objects.
	 */
	@Override
	public synchronized void register()
	{
		if (m_flag_registered) return;

		final LinkedHashSet<String> i_object_keys = new LinkedHashSet<String>();
		final Set<String> i_keys = getKeys();
		if (i_keys != null)
		{
			for (final String i_key : i_keys)
			{
				m_providers.add(new pStringProviders.pDefaultStringProvider<File>(i_key, File.class)
				{
					@Override
					public String toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_file)
					{
						return accept(p_file) ? getStringValue(p_file, i_key) : null;
					}
				});
				i_object_keys.add(i_key);
			}
		}
		i_object_keys.add("metadata.length");
		i_object_keys.add("metadata.dimension");
		for (final String i_key : i_object_keys)
		{
			m_providers.add(new pObjectProviders.pDefaultObjectProvider<File>(i_key, File.class)
			{
				@Override
				public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, File p_file)
				{
					return accept(p_file) ? getObjectValue(p_file, i_key) : null;
				}
			});
		}
		for (final pCanRegister i_provider : m_providers)
		{
			i_provider.register();
		}
		m_flag_registered = true;
	}

	@Override
	public synchronized void unregister()
	{
		if (!m_flag_registered) return;

		for (final pCanRegister i_provider : m_providers)
		{
			i_provider.unregister();
		}
		m_providers.clear();
		m_flag_registered = false;
	}

	public synchronized boolean isRegistered()
	{
		return m_flag_registered;
	}
}
