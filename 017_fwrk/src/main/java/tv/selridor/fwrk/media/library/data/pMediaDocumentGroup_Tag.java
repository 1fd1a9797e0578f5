/*
 * Tag groups get a display title and four metadata keys that print as nothing. When the class
 * loads, it registers string providers so that genre, actors, author and model render as empty
 * text for these groups. Each new group stores its key's name, capitalized, as its title.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.string.pHumanText;
import tv.selridor.ptools.string.pStringProviders;

public class pMediaDocumentGroup_Tag extends pMediaLibrary.pMediaDocumentGroup
{
	private static class pStringProvider_EmptyString extends pStringProviders.pDefaultStringProvider<pMediaDocumentGroup_Tag>
	{
		/**
		 * Constructor.
		 */
		public pStringProvider_EmptyString(String p_parent_id)
		{
			super(p_parent_id, pMediaDocumentGroup_Tag.class);
		}

		@Override
		public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup_Tag p_object)
		{
			return "";
		}
	}
	static
	{
		// Each provider is bound to its metadata id and to this class through the constructor's
		// super call, so register() applies it only to tag groups.
		new pStringProvider_EmptyString("metadata.genre").register();
		new pStringProvider_EmptyString("metadata.actors").register();
		new pStringProvider_EmptyString("metadata.author").register();
		new pStringProvider_EmptyString("metadata.model").register();
	}

	/**
	 * Constructor.
	 */
	public pMediaDocumentGroup_Tag(
		pMediaLibrary.pMediaDocumentGroupList p_list,
		pMediaLibrary.pMediaDocumentList p_docs,
		pMediaLibrary.pGroupKey p_key,
		String p_id)
	{
		super(p_list, p_docs, p_key, p_id);
		// The title comes from the group key, so two groups whose key names differ only in case
		// end up with the same displayed title.
		putValue("metadata.title", pHumanText.pCapitalizer.capitalize(p_key.getName()));
	}
}
