/*
 * Genre group for books: the constructor copies the group key's name into the genre metadata
 * value, and its member list sorts by sort title and then name, ascending.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

public class pBooks_Genre extends pMediaDocumentGroup_Genre {
    public pBooks_Genre(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs, pMediaLibrary.pGroupKey p_key, String p_id) {
        super(p_list, p_docs, p_key, p_id);
        putValue("metadata.genre", p_key.getName());
    }

    @Override
    public String getType() {
        return "Book Genre";
    }

    @Override
    public Comparator<Object> getListComparator() {
        return pMediaUtil.COMPARATOR_TITLE_SORT_AND_NAME_ASCENDING;
    }
}
