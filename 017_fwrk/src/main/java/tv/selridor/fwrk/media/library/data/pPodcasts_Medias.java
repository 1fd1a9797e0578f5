/*
 * Defines the "podcasts.medias" document list of pPodcasts_Media entries for a library.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

public class pPodcasts_Medias extends pMediaLibrary.pMediaDocumentList
{
    public pPodcasts_Medias(pMediaLibrary p_library)
    {
        super("podcasts.medias", p_library, pPodcasts_Media.class, true);
    }

}
