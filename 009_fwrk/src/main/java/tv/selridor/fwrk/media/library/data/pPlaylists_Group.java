/*
 * Registers string providers that let shared metadata key lookups answer for playlist groups. The
 * title and sort-title keys both yield the group's display name. Each count key yields a sum: the
 * group's own handler-counters value, plus that key's value for every playlist element, plus that
 * key's value for every child group. Because a child group is answered by this same provider,
 * totals add up through the whole group tree. The class also marks the group as removable and
 * renamable, typed "Playlist Group", with its contents sorted by title descending.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pBaseSimpleList;

public class pPlaylists_Group extends pMediaLibrary.pMediaDocumentGroupGroup {
    static {
        // Title and sort title resolve to the same display name, so sorting a group by title
        // follows the name the user sees.
        pStringProviders.getDefaultInstance("metadata.title", false).addStringProvider(pPlaylists_Group.class, new pStringProviders.pStringProvider<pPlaylists_Group>() {
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pPlaylists_Group p_object) {
                return p_object.getDisplayName();
            }
        });
        pStringProviders.getDefaultInstance("metadata.title.sort", false).addStringProvider(pPlaylists_Group.class, new pStringProviders.pStringProvider<pPlaylists_Group>() {
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pPlaylists_Group p_object) {
                return p_object.getDisplayName();
            }
        });
        // One provider is registered for each listed key with the same body. p_parent carries the
        // key being resolved, so one body answers book counts, song counts and the rest.
        for (String i_key : new String[]{"metadata.book.count", "metadata.episode.count", "metadata.image.count", "metadata.movie.count", "metadata.musicVideo.count", "metadata.pictureFolder.count", "metadata.playlist.count", "metadata.songs.count", "metadata.track.count", "metadata.video.count"}) {
            pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pPlaylists_Group.class, new pStringProviders.pStringProvider<pPlaylists_Group>() {
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pPlaylists_Group p_object) {
                    // A part adds nothing when its value is null or its parse throws
                    // NumberFormatException, so one unreadable part does not abort the total.
                    // Example: counters "3", one playlist answering "2" and a child group
                    // answering "abc" give "5".
                    long i_total = 0;
                    String i_value = p_parent.toString(p_object.getHandlerCounters());
                    if (i_value != null) {
                        try {
                            i_total += pLongUtil.parsePositiveLong(i_value, 0, i_value.length(), 10);
                        } catch (NumberFormatException p_ex) {
                            /* ignores */
                        }
                    }
                    // Only playlist elements count here. p_parent is cast to its raw type so it
                    // accepts any object, and it resolves the same key for that playlist.
                    for (Object i_object: p_object.values()) {
                        if (i_object instanceof pPlaylists_Playlist) {
                            i_value = ((pStringProviders.pMainStringProvider)p_parent).toString(i_object);
                            if (i_value != null) {
                                try {
                                    i_total += pLongUtil.parsePositiveLong(i_value, 0, i_value.length(), 10);
                                } catch (NumberFormatException p_ex) {
                                    /* ignores */
                                }
                            }
                        }
                    }
                    // A null children list adds nothing. Each child group's value comes back
                    // through this provider, so nested groups are summed bottom up.
                    pBaseSimpleList i_children = p_object.getChildren();
                    if (i_children != null) {
                        for (Object i_group: i_children.getObjectList()) {
                            if (i_group instanceof pPlaylists_Group) {
                                i_value = ((pStringProviders.pMainStringProvider)p_parent).toString(i_group);
                                if (i_value != null) {
                                    try {
                                        i_total += pLongUtil.parsePositiveLong(i_value, 0, i_value.length(), 10);
                                    } catch (NumberFormatException p_ex) {
                                        /* ignores */
                                    }
                                }
                            }
                        }
                    }
                    return pString.toString(i_total);
                }
            });
        }
    }

    public pPlaylists_Group(pMediaLibrary.pMediaDocumentGroupGroupList p_list, pMediaLibrary.pMediaDocumentGroupList p_docs, String p_key, String p_id) {
        super(p_list, p_docs, p_key, p_id);
    }

    @Override
    public String getType() {
        return "Playlist Group";
    }

    /**
     * A group's own contents sort by title then name, descending, while the list of groups in
     * pPlaylists_Groups sorts ascending.
     */
    @Override
    public Comparator<Object> getListComparator() {
        return pMediaUtil.COMPARATOR_TITLE_SORT_AND_NAME_DESCENDING;
    }

    public boolean canRemove() {
        return true;
    }

    @Override
    public boolean userCanRename() {
        return true;
    }
}
