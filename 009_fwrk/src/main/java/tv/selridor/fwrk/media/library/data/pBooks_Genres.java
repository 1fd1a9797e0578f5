/*
 * Genre group list over the books media, keyed by GENRE metadata, building pBooks_Genre groups and
 * set to hierarchical mode.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

public class pBooks_Genres extends pMediaLibrary.pMediaDocumentGroupList_Genres {
    public pBooks_Genres(pBooks_Medias p_books) {
        super("books.genres", p_books, pMediaUtil.METADATA_TYPE.GENRE, pBooks_Genre.class, true);
        setHierarchy(true);
    }
}
