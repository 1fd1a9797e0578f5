/*
 * Holds the library's picture folder documents. Every add passes through addPictureFolder, so each
 * stored document's metadata includes "metadata.picturefolder" set to "true".
 */
package tv.selridor.fwrk.media.library.data;

import java.io.File;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.util.pMapUtil;

public class pPictures_PictureFolders extends pMediaLibrary.pMediaDocumentList
{
	public final static pMapUtil.pReadOnlyMap<CharSequence,Object> METADATA_PICTUREFOLDER=new pMapUtil.pSingletonReadOnlyMap<CharSequence,Object>("metadata.picturefolder","true");

	//
	//	CONSTRUCTORS
	//
	
	public pPictures_PictureFolders(final pMediaLibrary p_library)
	{
		super("pictures.medias",p_library,pPictures_PictureFolder.class,true);
	}
	

	//
	//	pMEDIA_DOCUMENT
	//

	protected pMediaLibrary.pMediaDocument add(final pMediaLibrary.pRunnable_Add p_transaction,final File p_file,final String i_id,final int i_mid,final pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata,final String p_type)
	{
		// Overrides the base add only to mark the metadata before it is delegated.
		return(super.add(p_transaction,p_file,i_id,i_mid,addPictureFolder(p_metadata),p_type));
	}

	public static pMapUtil.pReadOnlyMap<CharSequence,Object> addPictureFolder(final pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata)
	{
		pMapUtil.pReadOnlyMap<CharSequence,Object> i_result=METADATA_PICTUREFOLDER;
		
		// If p_metadata is null or has size 0, the shared singleton map is returned unchanged. For
		// a map with two entries, the result is a combined view of those entries plus the marker.
		// No new map is built for the empty case.
		if((p_metadata!=null)&&(p_metadata.size()>0))
		{
			i_result=new pMapUtil.pReadOnlyMap_pReadOnlyMap<CharSequence,Object>(p_metadata,METADATA_PICTUREFOLDER);
		}
		
		return(i_result);
	}
}
