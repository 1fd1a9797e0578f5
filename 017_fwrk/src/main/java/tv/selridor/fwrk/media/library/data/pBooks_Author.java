/*
 * Represents one author group of book documents. It stores the key's name as author metadata,
 * sorts its list by release ascending and compares by AUTHOR and AUTHOR_SORT.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pStringProviders;

public class pBooks_Author extends pMediaLibrary.pMediaDocumentGroup
{

	static
	{
		// Runs once when the class loads, so the picturefolder provider is registered for this
		// class before any instance exists.
		pStringProviders.getDefaultInstance("metadata.picturefolder", false)
				.addStringProvider(pBooks_Author.class, DEFAULT_PROVIDER_BOOLEAN_FIRST_CHILDREN);
	}

	public static final pMediaUtil.METADATA_TYPE[] COMPARABLE_STRING_IDS_BOOKS_AUTHOR = { pMediaUtil.METADATA_TYPE.AUTHOR, pMediaUtil.METADATA_TYPE.AUTHOR_SORT };

	public pBooks_Author(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs, pMediaLibrary.pGroupKey p_key, String p_id)
	{
		super(p_list, p_docs, p_key, p_id);

		// The key's name becomes the author value, so the group's author always matches the key it
		// was grouped under.
		this.putValue("metadata.author", p_key.getName());
	}

	@Override
	public String getType()
	{
		return "Book Author";
	}

	@Override
	public Comparator<? super Object> getListComparator()
	{
		return pMediaUtil.COMPARATOR_RELEASES_ASCENDING;
	}

	public pMediaUtil.METADATA_TYPE[] getComparableStringIDs()
	{
		return COMPARABLE_STRING_IDS_BOOKS_AUTHOR;
	}
	
}
