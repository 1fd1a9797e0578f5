/*
 * A group of groups for a tag whose title is its key capitalized. The static block registers, for
 * this class, providers that render metadata.genre, metadata.actors, metadata.author and
 * metadata.model as empty strings.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.string.pHumanText;
import tv.selridor.ptools.string.pStringProviders;

public class pMediaDocumentGroupGroup_Tag extends pMediaLibrary.pMediaDocumentGroupGroup {
	static {
		new pStringProvider_EmptyString("metadata.genre").register();
		new pStringProvider_EmptyString("metadata.actors").register();
		new pStringProvider_EmptyString("metadata.author").register();
		new pStringProvider_EmptyString("metadata.model").register();
	}
	private static class pStringProvider_EmptyString extends pStringProviders.pDefaultStringProvider<pMediaDocumentGroupGroup_Tag> {
		public pStringProvider_EmptyString(String p_parent_id) {
			super(p_parent_id, pMediaDocumentGroupGroup_Tag.class);
		}
		/**
		 * Returns empty text for any object, whatever key the provider was registered under.
		 */
		@Override public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup_Tag p_object) {
			return "";
		}
	}
	public pMediaDocumentGroupGroup_Tag(pMediaLibrary.pMediaDocumentGroupGroupList p_list, pMediaLibrary.pMediaDocumentGroupList p_docs, String p_key, String p_id) {
		super(p_list, p_docs, p_key, p_id);
		putValue("metadata.title", pHumanText.pCapitalizer.capitalize(p_key));
	}
}
