/*
 * Collects picture folders from the given list into pPictures_Author groups keyed by AUTHOR
 * metadata, and orders the resulting groups with the AUTHOR comparator.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

public class pPictures_Authors extends pMediaLibrary.pMediaDocumentGroupList_Genres
{
		
	public pPictures_Authors(final pPictures_PictureFolders p_pictures)
	{
		super("pictures.authors",p_pictures,pMediaUtil.METADATA_TYPE.AUTHOR,pPictures_Author.class,true);
	}


	//
	//	OVERRIDES
	//
	
	public Comparator<Object> getListComparator()
	{
		return(pMediaUtil.METADATA_TYPE.AUTHOR.getComparator(true));
	}
}
