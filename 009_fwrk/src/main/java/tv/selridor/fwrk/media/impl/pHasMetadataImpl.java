package tv.selridor.fwrk.media.impl;

import java.util.Set;

import tv.selridor.fwrk.media.pHasMetadata;
import tv.selridor.fwrk.media.pMetadata;

/**
 * Base of objects that hold their own metadata. The metadata is made on first use by
 * createMetadata(); by default a pMetadataImpl whose supported keys are this object's and whose
 * puts are reported to onMetadataPut.
 */
public abstract class pHasMetadataImpl implements pHasMetadata
{
	private pMetadata m_data_metadata;

	@Override
	public synchronized pMetadata getMetadata()
	{
		if (m_data_metadata == null)
		{
			m_data_metadata = createMetadata();
		}
		return m_data_metadata;
	}

	protected pMetadata createMetadata()
	{
		return new pMetadataImpl()
		{
			@Override
			public Set<String> getSupportedKeys()
			{
				return pHasMetadataImpl.this.getMetadataSupportedKeys();
			}

			@Override
			public void put(String p_key, String p_value)
			{
				super.put(p_key, p_value);
				onMetadataPut(p_key, p_value);
			}
		};
	}

	/**
	 * Called after each put on the metadata made by createMetadata(); does nothing by default.
	 */
	protected void onMetadataPut(final String p_key, final String p_value)
	{
	}

	public abstract Set<String> getMetadataSupportedKeys();
}
