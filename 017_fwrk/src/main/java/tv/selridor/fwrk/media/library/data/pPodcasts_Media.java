/*
 * Describes one podcast file as a media document that always reports audio and music, grouped by
 * its album value.
 */
package tv.selridor.fwrk.media.library.data;

import java.io.File;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.string.pString;

public class pPodcasts_Media extends pMediaLibrary.pMediaDocument
{
    public pPodcasts_Media(pMediaLibrary.pMediaDocumentList p_parent, File p_file, String p_id)
    {
        super(p_parent, p_file, p_id);

    }

    /**
     * Builds a new single-value key from the current "metadata.album" value on each call, so the
     * key follows later album changes.
     */
    public synchronized pMediaLibrary.pGroupKey getMovieGroupKey()
    {
        return new pMediaLibrary.pGroupKey_Single(getMediaLibrary(), pString.valueOf(getValue("metadata.album"), null));
    }

    @Override
    public boolean hasAudio()
    {
        return true;
    }

    @Override
    public boolean hasMusic()
    {
        return true;
    }

}
