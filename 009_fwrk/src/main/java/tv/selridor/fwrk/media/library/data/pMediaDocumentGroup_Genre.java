/*
 * A genre document group that builds its custom thumbnail files under "genres" once per instance
 * and returns that same array on every call.
 */
package tv.selridor.fwrk.media.library.data;

import java.io.File;

import tv.selridor.fwrk.media.library.pMediaLibrary;

public class pMediaDocumentGroup_Genre extends pMediaLibrary.pMediaDocumentGroup {
    
    /**
     * Initialized right after the superclass constructor runs, and never reassigned afterwards.
     */
    private File[] m_data_custom_thumbnail_files = pMediaLibrary.pMediaDocumentGroup
        .createCustomThumbnailFiles(this, "genres");
    
    public pMediaDocumentGroup_Genre(
        final pMediaLibrary.pMediaDocumentGroupList p_list,
        final pMediaLibrary.pMediaDocumentList p_docs,
        final pMediaLibrary.pGroupKey p_key,
        final String p_id)
    {
        super(p_list, p_docs, p_key, p_id);
    }
    
    @Override
    public File[] getCustomThumnailFiles()
    {
        return m_data_custom_thumbnail_files;
    }
}
