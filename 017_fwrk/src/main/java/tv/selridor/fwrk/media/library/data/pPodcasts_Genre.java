/*
 * Represents a podcast genre group that stores its key as the "metadata.genre" value, reports the
 * type "Podcast Genre" and cannot be removed by the user.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

public class pPodcasts_Genre extends pMediaDocumentGroupGroup_Genre
{
    public pPodcasts_Genre(pMediaLibrary.pMediaDocumentGroupGroupList p_list, pMediaLibrary.pMediaDocumentGroupList p_docs
                           , String p_key, String p_id)
    {
        super(p_list, p_docs, p_key, p_id);
        // The key text itself becomes the genre value.
        putValue("metadata.genre", p_key);
    }

    @Override
    public String getType()
    {
        return "Podcast Genre";
    }

    @Override
    public boolean userCanRemove()
    {
        return false;
    }
}
