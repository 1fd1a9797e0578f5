/*
 * The flat list of TV show episode documents in a library, created as pTVShows_Episode instances.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

public class pTVShows_Episodes extends pMediaLibrary.pMediaDocumentList
{
	public pTVShows_Episodes(pMediaLibrary p_library)
	{
		super("tvshows.medias",p_library,pTVShows_Episode.class,true);
	}

}
