/*
 * Holds a media document group keyed by a tag. Its title is the capitalized key name. Its custom
 * thumbnail files are built once, under the "tags" category, and then returned unchanged. A static
 * block registers providers that render genre, actors, author and model as empty strings for this
 * group type.
 */
package tv.selridor.fwrk.media.library.data;

import java.io.File;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.string.pHumanText;
import tv.selridor.ptools.string.pStringProviders;

public class pMediaDocumentGroup_Tag extends pMediaLibrary.pMediaDocumentGroup {
	static {
		new pStringProvider_EmptyString("metadata.genre").register();
		new pStringProvider_EmptyString("metadata.actors").register();
		new pStringProvider_EmptyString("metadata.author").register();
		new pStringProvider_EmptyString("metadata.model").register();
	}
	/**
	 * A default provider bound to this class that ignores its arguments and yields "" for whatever
	 * metadata id it is registered under.
	 */
	private static class pStringProvider_EmptyString extends pStringProviders.pDefaultStringProvider<pMediaDocumentGroup_Tag> {
		public pStringProvider_EmptyString(String p_parent_id) {
			super(p_parent_id, pMediaDocumentGroup_Tag.class);
		}
		@Override
		public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup_Tag p_object) {
			return "";
		}
	}

	// Member Variables

	private File[] m_data_custom_thumbnail_files;

	// Constructor

	public pMediaDocumentGroup_Tag(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs, pMediaLibrary.pGroupKey p_key, String p_id) {
		super(p_list, p_docs, p_key, p_id);

		this.putValue("metadata.title", pHumanText.capitalize(p_key.getName()));

		// This array is computed only here, so getCustomThumnailFiles hands back this same
		// instance without recomputing it.
		m_data_custom_thumbnail_files = pMediaLibrary.pMediaDocumentGroup.createCustomThumbnailFiles(this, "tags");
	}

	// Other Methods

	@Override
	public File[] getCustomThumnailFiles() {
		return m_data_custom_thumbnail_files;
	}
}
