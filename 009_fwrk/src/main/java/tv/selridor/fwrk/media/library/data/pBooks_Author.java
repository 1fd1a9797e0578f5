/*
 * Represents one author group in the books library: the constructor stores the group key's name as
 * the author metadata value, and the class gives its type label, its member list order and the
 * metadata fields used for string comparison. A static block registers a provider that labels the
 * description field of author groups as Profile.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pStringProviders;

public class pBooks_Author extends pMediaLibrary.pMediaDocumentGroup {
    public static final pMediaUtil.METADATA_TYPE[] COMPARABLE_STRING_IDS_BOOKS_AUTHOR = new pMediaUtil.METADATA_TYPE[]{pMediaUtil.METADATA_TYPE.AUTHOR, pMediaUtil.METADATA_TYPE.AUTHOR_SORT};

    static {
        // Runs once when the class is loaded, so the label is registered before any author group
        // can be built.
        pStringProviders.getDefaultInstance("metadata.description.label", false).addStringProvider(pBooks_Author.class, new pStringProviders.pStringProvider<pBooks_Author>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pBooks_Author p_object) {
                return "Profile";
            }
        });
    }

    public pBooks_Author(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs, pMediaLibrary.pGroupKey p_key, String p_id) {
        super(p_list, p_docs, p_key, p_id);
        putValue("metadata.author", p_key.getName());
    }

    @Override
    public String getType() {
        return "Book Author";
    }

    @Override
    public Comparator<? super Object> getListComparator() {
        return pMediaUtil.COMPARATOR_RELEASES_ASCENDING;
    }

    /**
     * Returns the shared array of AUTHOR and AUTHOR_SORT, the fields this group is compared on.
     */
    public pMediaUtil.METADATA_TYPE[] getComparableStringIDs() {
        return COMPARABLE_STRING_IDS_BOOKS_AUTHOR;
    }
}
