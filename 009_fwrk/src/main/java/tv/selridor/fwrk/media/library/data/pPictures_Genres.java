/*
 * Groups picture folders into pPictures_Genre groups by GENRE metadata, and switches on hierarchy
 * once the base constructor has finished.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

public class pPictures_Genres extends pMediaLibrary.pMediaDocumentGroupList_Genres
{
	
	public pPictures_Genres(final pPictures_PictureFolders p_pictures)
	{
		super("pictures.genres",p_pictures,pMediaUtil.METADATA_TYPE.GENRE,pPictures_Genre.class,true);
		setHierarchy(true);
	}

}
