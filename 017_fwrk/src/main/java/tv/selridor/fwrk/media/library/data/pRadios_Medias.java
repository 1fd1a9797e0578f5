/*
 * The flat list of radio media documents in a library, created as pRadios_Media instances and
 * sorted by title ascending.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

public class pRadios_Medias extends pMediaLibrary.pMediaDocumentList
{


	public pRadios_Medias(pMediaLibrary p_library)
	{
		super("radios.medias",p_library,pRadios_Media.class,true);
	}

	@Override
	public Comparator<Object>	getListComparator() {return pMediaUtil.METADATA_TYPE.TITLE.getComparator(true);}

}
