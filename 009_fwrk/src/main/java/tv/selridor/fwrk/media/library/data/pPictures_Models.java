/*
 * Groups picture folders into pPictures_Model groups keyed by MODELS metadata, under the list id
 * "pictures.models".
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

public class pPictures_Models extends pMediaLibrary.pMediaDocumentGroupList_Genres
{
	public pPictures_Models(final pPictures_PictureFolders p_pictures)
	{
		super("pictures.models",p_pictures,pMediaUtil.METADATA_TYPE.MODELS,pPictures_Model.class,true);
	}
}
