/*
 * A genre group of groups that builds its custom thumbnail files under "genres" once per instance
 * and returns that same array on every call.
 */
package tv.selridor.fwrk.media.library.data;

import java.io.File;

import tv.selridor.fwrk.media.library.pMediaLibrary;

public class pMediaDocumentGroupGroup_Genre extends pMediaLibrary.pMediaDocumentGroupGroup {
    
    /**
     * The field initializer runs right after the superclass constructor, so this instance is fully
     * initialized by its parent before it is passed in.
     */
    private File[] m_data_custom_thumbnail_files = pMediaLibrary.pMediaDocumentGroupGroup
        .createCustomThumbnailFiles(this, "genres");
    
    public pMediaDocumentGroupGroup_Genre(
        final pMediaLibrary.pMediaDocumentGroupGroupList p_list,
        final pMediaLibrary.pMediaDocumentGroupList p_docs,
        final String p_key,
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
