/*
 * Genre group for TV shows. It reports the fixed label "TV Show Genre" both through getType and
 * through a "properties.type" string provider, orders its entries with the TV show metadata
 * comparator, and refuses removal by the user.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pStringProviders;

/**
 *
 * the metadata genre of TV shows
 */
public class pTVShows_Genre extends pMediaDocumentGroupGroup_Genre {

    static {
        // Registered once at class load, so a "properties.type" lookup for this class gives the
        // same label as getType.
        pStringProviders.getDefaultInstance("properties.type", false).addStringProvider(pTVShows_Genre.class, new pStringProviders.pStringProvider<pTVShows_Genre>() {

            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pTVShows_Genre p_object) {
                return "TV Show Genre";
            }
        });
    }

    public pTVShows_Genre(pMediaLibrary.pMediaDocumentGroupGroupList p_list, pMediaLibrary.pMediaDocumentGroupList p_docs, String p_key, String p_id) {
        super(p_list, p_docs, p_key, p_id);
    }

    @Override
    public String getType() {
        return "TV Show Genre";
    }

    @Override
    public Comparator<Object> getListComparator() {
        return pMediaUtil.METADATA_TYPE.TVSHOW.getComparator(true);
    }

    @Override
    public boolean userCanRemove() {
        return false;
    }
}
