/*
 * One genre group of radios, sorted by sort title then name, which the user is not allowed to
 * remove.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

public class pRadios_Genre extends pMediaDocumentGroupGroup_Genre {

	public pRadios_Genre(pMediaLibrary.pMediaDocumentGroupGroupList p_list ,pMediaLibrary.pMediaDocumentGroupList p_docs , String p_key ,String p_id)
	{
		super(p_list,p_docs,p_key,p_id);

		// The genre key is stored as the group's genre metadata, so the group shows the value it
		// is keyed by.
		putValue("metadata.genre" , p_key);
	}
	@Override public String getType(){return "Radio Genre"; }

	@Override
	public Comparator<Object>	getListComparator() {return pMediaUtil.COMPARATOR_TITLE_SORT_AND_NAME_ASCENDING;}
	@Override
	public boolean	userCanRemove(){return false;}
}
