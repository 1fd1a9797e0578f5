/*
 * Book group that users may rename, labeled Book Group, whose member list sorts by sort title and
 * then name, ascending; unlike the author and genre groups, its constructor stores no metadata
 * value.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

public class pBooks_Group extends pMediaLibrary.pMediaDocumentGroup_Group {
    public pBooks_Group(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs, pMediaLibrary.pGroupKey p_key, String p_id) {
        super(p_list, p_docs, p_key, p_id);
    }

    @Override
    public String getType() {
        return "Book Group";
    }

    @Override
    public Comparator<? super Object> getListComparator() {
        return pMediaUtil.COMPARATOR_TITLE_SORT_AND_NAME_ASCENDING;
    }

    @Override
    public boolean userCanRename() {
        return true;
    }
}
