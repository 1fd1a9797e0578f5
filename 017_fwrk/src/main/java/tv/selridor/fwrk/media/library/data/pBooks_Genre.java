/*
 * Represents one genre group of books. It registers a picturefolder provider for its class at load
 * time and records the key's name as genre metadata on construction.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pStringProviders;

public class pBooks_Genre extends pMediaDocumentGroup_Genre
{

	static
	{
		pStringProviders.getDefaultInstance("metadata.picturefolder", false)
				.addStringProvider(pBooks_Genre.class, DEFAULT_PROVIDER_BOOLEAN_FIRST_CHILDREN);
	}

	public pBooks_Genre(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs, pMediaLibrary.pGroupKey p_key, String p_id)
	{
		super(p_list, p_docs, p_key, p_id);

		// The genre value is taken from the key, so a group keyed "Fantasy" reports "Fantasy" as
		// its metadata.genre.
		this.putValue("metadata.genre", p_key.getName());
	}

	@Override
	public String getType()
	{
		return "Book Genre";
	}

	@Override
	public Comparator<Object> getListComparator()
	{
		// Orders documents by title sort and then by name, ascending.
		return pMediaUtil.COMPARATOR_TITLE_SORT_AND_NAME_ASCENDING;
	}

}
