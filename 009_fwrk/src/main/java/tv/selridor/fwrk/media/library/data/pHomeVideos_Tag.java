/*
 * A tag group for home videos. It sorts its members in the home-video movie order and cannot be
 * removed by the user. "metadata.genre" is handled specially: setting it also stores a
 * library-wide default grouping under this tag's name, and reads fall back to that default when
 * the group has no value of its own.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.string.pString;

public class pHomeVideos_Tag extends pMediaDocumentGroupGroup_Tag {
    
    public pHomeVideos_Tag(final pMediaLibrary.pMediaDocumentGroupGroupList p_list, final pMediaLibrary.pMediaDocumentGroupList p_docs, final String p_key, final String p_id)
    {
        super(p_list, p_docs, p_key, p_id);
        
        // The raw key is stored as "metadata.tag", while the parent constructor sets a capitalized
        // title from the same key.
        putValue("metadata.tag", p_key);
    }
    
    @Override
    public String getType()
    {
        return "Home Video Tag";
    }
    
    @Override
    public Comparator<Object> getListComparator()
    {
        return pHomeVideos_Movie.COMPARATOR_ASCENDING_HOME_VIDEOS;
    }
    
    @Override
    public boolean userCanRemove()
    {
        return false;
    }
    
    @Override
    public void setProperty(final CharSequence p_name, final String p_value)
    {
        super.setProperty(p_name, p_value);
        if (p_name.equals("metadata.genre")) getMediaLibrary().setDefaultTagGrouping(getName(), p_value);
    }
    
    /**
     * Falls back to the library default only when the own value is null, then to p_default. By
     * contrast, getValue also falls back when the value is present but not valid, such as an empty
     * string.
     */
    public String getProperty(final String p_name, final String p_default)
    {
        if (p_name.equals("metadata.genre"))
        {
            String i_result = super.getProperty(p_name, null);
            if (i_result == null) i_result = getMediaLibrary().getDefaultTagGrouping(getName());
            return (i_result == null) ? p_default : i_result;
        }
        return super.getProperty(p_name, p_default);
    }
    
    @Override
    public Object getValue(final CharSequence p_name)
    {
        if (p_name.equals("metadata.genre"))
        {
            String i_result = pString.valueOf(super.getValue(p_name), null);
            if (!pString.isValid(i_result)) i_result = getMediaLibrary()
                .getDefaultTagGrouping(getName());
            // If neither the own value nor the default is valid, the superclass value is returned
            // as it is.
            if (pString.isValid(i_result)) return i_result;
        }
        return super.getValue(p_name);
    }
}
