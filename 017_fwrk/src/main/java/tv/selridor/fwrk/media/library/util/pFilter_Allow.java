/*
 * Allow-list filter for one user. An object passes when the user's own lists allow it; otherwise
 * the decision goes to the library's "all" allow filter, which has no parent and so ends the chain
 * with a refusal. Its lists use the "Access" playlist name with the username as additional name,
 * and its group list is named "Allow (<user>)". Documents are allowed by membership in an allowed
 * group or in the document list. Picture and book items also inherit permission from their parent
 * groups through the recursive checks in accept2.
 */
package tv.selridor.fwrk.media.library.util;

import tv.selridor.fwrk.media.library.data.pBooks_Group;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pPictures_Group;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.lang.util.pStringUtil;

public class pFilter_Allow extends pFilter_Access
{
    public static final String PLAYLIST_NAME = "Access";

    /**
     * Built once in the constructor, e.g. "Allow (bob)" for user bob.
     */
    private String m_group_keyname;

    /**
     * p_username must not be null, since a switch on a null String throws NullPointerException.
     */
    public pFilter_Allow(pMediaLibrary p_library, String p_username)
    {
        super(p_library, new pMediaLibrary.pGroupKey_Default(p_library, PLAYLIST_NAME, p_username), null);
        
        // set up parent filter, using common built-in base filters
        switch(p_username) {
            case "all": 
                // do nothing for the "all" access --> final fall back
                break;
                
            default:
                // every other user falls back to the "all" filter
                setParentFilter(p_library.getFilterAllow("all"));
        }
        
        m_group_keyname = pStringUtil.concat("Allow (", p_username, ")");
    }

    /**
     * Variant that takes the allow group list from the caller; a missing list refuses everything.
     * For a document it asks the one-argument accept about each of the document's groups, so that
     * check runs through accept2 and the parent filter rather than through the list passed in.
     */
    public boolean accept(Object p_object, pMediaLibrary.pMediaDocumentGroupGroup i_ggroup_allow)
    {
        if (i_ggroup_allow == null) {
            return false;
        }
        if (p_object instanceof pMediaLibrary.pMediaDocument) {
            for(pMediaLibrary.pMediaDocumentGroup i_group : getMediaLibrary().getMediaDocumentGroups((pMediaLibrary.pMediaDocument)p_object)) {
                if (accept(i_group)) {
                    return true;
                }
            }
            pMediaLibrary.pMediaDocumentGroup i_group_allow = getDocumentList();
            if (i_group_allow == null) {
                return false;
            }
            if (i_group_allow.contains((pMediaLibrary.pMediaDocument)p_object)) {
                return true;
            }
            return false;
        }
        else if (p_object instanceof pMediaLibrary.pMediaDocumentGroup) {
            if (i_ggroup_allow.contains((pMediaLibrary.pMediaDocumentGroup)p_object)) {
                return true;
            }
            return false;
        }
        else if (p_object instanceof pMediaLibrary.pMediaDocumentGroupGroup) {
            int i_allowed = 0;
            for(Object i_ggchild : ((pMediaLibrary.pMediaDocumentGroupGroup)p_object).values()) {
                if (i_ggchild instanceof pMediaLibrary.pMediaDocumentGroup && i_ggroup_allow.contains((pMediaLibrary.pMediaDocumentGroup)i_ggchild)) {
                    i_allowed ++;
                }
            }
            // Every entry must be an allowed group; an empty group of groups passes as 0 of 0.
            if (i_allowed == ((pMediaLibrary.pMediaDocumentGroupGroup)p_object).size()) {
                return true;
            }
            return false;
        }
        return false;
    }   

    /**
     * Checks only this filter's own lists, without the parent filter. With no group list, every
     * group is refused, so a document can then only be allowed by the document list.
     */
    private boolean accept2(Object p_object, pMediaLibrary.pMediaDocumentGroupGroup i_ggroup_allow)
    {
        if (p_object instanceof pMediaLibrary.pMediaDocument) {
            if (i_ggroup_allow != null) {
                // A document is allowed when any document group in the allow list contains it;
                // entries that are not document groups are skipped.
                for(Object i_obj : i_ggroup_allow.getObjectList()) {
                    if (i_obj instanceof pMediaLibrary.pMediaDocumentGroup && ((pMediaLibrary.pMediaDocumentGroup)i_obj).contains((pMediaLibrary.pMediaDocument)p_object)) {
                        return true;
                    }
                }
            }
            // picture folders: allowed when the parent of one of their groups is allowed
            if (p_object instanceof pPictures_PictureFolder) {
                // Finds every picture group that holds this folder and tests each group's parent
                // recursively, so permission given to a parent group reaches the folder.
                pMediaLibrary.pMediaLibrary_ObjectList i_list = getMediaLibrary().getObjectList("pictures.groups");
                if (i_list instanceof pMediaLibrary.pMediaDocumentGroupList) {
                    for(String i_gid : ((pMediaLibrary.pMediaDocumentGroupList)i_list).search((pMediaLibrary.pMediaDocument)p_object)) {
                        pMediaLibrary.pMediaDocumentGroup i_parent_group = ((pMediaLibrary.pMediaDocumentGroupList)i_list).getByID(i_gid).getParentGroup();
                        if (i_parent_group != null && accept2(i_parent_group, i_ggroup_allow)) {
                            return true;
                        }
                    }
                }
            }

            // books: allowed when the parent of one of their groups is allowed
            if (p_object instanceof pBooks_Media) {
                // Same parent-group check as for picture folders, using the book groups list.
                pMediaLibrary.pMediaLibrary_ObjectList i_list = getMediaLibrary().getObjectList("books.groups");
                if (i_list instanceof pMediaLibrary.pMediaDocumentGroupList) {
                    for(String i_gid : ((pMediaLibrary.pMediaDocumentGroupList)i_list).search((pMediaLibrary.pMediaDocument)p_object)) {
                        pMediaLibrary.pMediaDocumentGroup i_parent_group = ((pMediaLibrary.pMediaDocumentGroupList)i_list).getByID(i_gid).getParentGroup();
                        if (i_parent_group != null && accept2(i_parent_group, i_ggroup_allow)) {
                            return true;
                        }
                    }
                }
            }

            // Last resort for a document is its own entry in the document list. This branch always
            // returns, so the checks below only concern groups.
            pMediaLibrary.pMediaDocumentGroup i_group_allow = getDocumentList();
            if (i_group_allow == null) {
                return false;
            }
            if (i_group_allow.contains((pMediaLibrary.pMediaDocument)p_object)) {
                return true;
            }
            return false;
        }
        else if (p_object instanceof pMediaLibrary.pMediaDocumentGroup) {
            if (i_ggroup_allow == null) {
                return false;
            }
            // A listed group passes; an unlisted one falls through to the parent checks below
            // instead of being refused here.
            if (i_ggroup_allow.contains((pMediaLibrary.pMediaDocumentGroup)p_object)){
                return true;
            }
        }
        // picture groups: allowed when their parent group is allowed
        if (p_object instanceof pPictures_Group) {
            // Recurses on the parent, and the climb continues while each parent is itself a
            // picture or book group that is not listed.
            pMediaLibrary.pMediaDocumentGroup i_parent_group = ((pMediaLibrary.pMediaDocumentGroup)p_object).getParentGroup();
            if (i_parent_group != null && accept2(i_parent_group, i_ggroup_allow)) {
                return true;
            }
        }

        // book groups: allowed when their parent group is allowed
        if (p_object instanceof pBooks_Group) {
            pMediaLibrary.pMediaDocumentGroup i_parent_group = ((pMediaLibrary.pMediaDocumentGroup)p_object).getParentGroup();
            if (i_parent_group != null && accept2(i_parent_group, i_ggroup_allow)) {
                return true;
            }
        }

        // Needs a group list; then every entry must be an allowed group, e.g. 2 of 3 allowed gives
        // false, while an empty group of groups passes as 0 of 0.
        if (p_object instanceof pMediaLibrary.pMediaDocumentGroupGroup) {
            if (i_ggroup_allow == null) {
                return false;
            }

            int i_allowed = 0;
            for(Object i_ggchild : ((pMediaLibrary.pMediaDocumentGroupGroup)p_object).values()) {
                if (i_ggchild instanceof pMediaLibrary.pMediaDocumentGroup && i_ggroup_allow.contains((pMediaLibrary.pMediaDocumentGroup)i_ggchild)) {
                    i_allowed ++;
                }
            }
            if (i_allowed == ((pMediaLibrary.pMediaDocumentGroupGroup)p_object).size()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Own lists first; on refusal the parent filter decides, and with no parent the object is
     * refused. For bob, a document found only in the "all" document list is therefore allowed
     * through the parent.
     */
    public boolean accept(Object p_object)
    {
        pMediaLibrary.pMediaDocumentGroupGroup i_ggroup_allow = getGroupList();

        boolean i_accept = accept2(p_object, i_ggroup_allow);
        if (i_accept) {
            return true;
        }
        return m_parent_filter != null ? m_parent_filter.accept(p_object) : false;
    }       

    public String getGroupKeyName()
    {
        return m_group_keyname;
    }
}
