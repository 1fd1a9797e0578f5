package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * The picture groups: a hierarchy of pPictures_Group under one root, built over the picture
 * folders.
 */
public class pPictures_Groups extends pMediaLibrary.pMediaDocumentGroupList_Groups
{
	public pPictures_Groups(pPictures_PictureFolders p_pictures)
	{
		super("pictures.groups", p_pictures, pPictures_Group.class, true);
	}
}
