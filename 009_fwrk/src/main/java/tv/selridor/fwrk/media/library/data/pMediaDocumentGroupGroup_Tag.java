/*
 * Base tag group of groups. Its static block registers four keys so that they read as an empty
 * string for any tag group. The constructor sets a capitalized title from the key and builds the
 * custom thumbnail files under "tags".
 */
package tv.selridor.fwrk.media.library.data;

import java.io.File;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.string.pHumanText;
import tv.selridor.ptools.string.pStringProviders;

public class pMediaDocumentGroupGroup_Tag extends pMediaLibrary.pMediaDocumentGroupGroup {
    
    static
    {
        new pStringProvider_EmptyString("metadata.genre").register();
        new pStringProvider_EmptyString("metadata.actors").register();
        new pStringProvider_EmptyString("metadata.author").register();
        new pStringProvider_EmptyString("metadata.model").register();
    }
    
    /**
     * Always yields "" for its key, whatever the tag; the static block registers one instance for
     * each key it blanks out.
     */
    private static class pStringProvider_EmptyString extends
        pStringProviders.pDefaultStringProvider<pMediaDocumentGroupGroup_Tag> {
        
        public pStringProvider_EmptyString(final String p_parent_id)
        {
            super(p_parent_id, pMediaDocumentGroupGroup_Tag.class);
        }
        
        @Override
        public String toString(
            final pStringProviders.pMainStringProvider<Object> p_parent,
            final pMediaDocumentGroupGroup_Tag p_object)
        {
            return "";
        }
    }
    
    private File[] m_data_custom_thumbnail_files;
    
    public pMediaDocumentGroupGroup_Tag(
        final pMediaLibrary.pMediaDocumentGroupGroupList p_list,
        final pMediaLibrary.pMediaDocumentGroupList p_docs,
        final String p_key,
        final String p_id)
    {
        super(p_list, p_docs, p_key, p_id);
        
        // The title is the key run through the capitalizer; subclasses can still store the raw key
        // separately, as pHomeVideos_Tag does.
        putValue("metadata.title", pHumanText.pCapitalizer.capitalize(p_key));
        
        m_data_custom_thumbnail_files = pMediaLibrary.pMediaDocumentGroupGroup
            .createCustomThumbnailFiles(this, "tags");
    }
    
    @Override
    public File[] getCustomThumnailFiles()
    {
        return m_data_custom_thumbnail_files;
    }
}
