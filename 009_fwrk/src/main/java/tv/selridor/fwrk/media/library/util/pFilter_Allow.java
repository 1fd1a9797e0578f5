/*
 * Decides whether one user may see a media document, a document group or a group of groups, using
 * a group allow list and a document allow list from the base class. The one-argument accept passes
 * the group list to accept2. accept2 tests the object itself and, for picture folders, book media
 * and picture or book groups, recurses into parent groups, so an allowed ancestor grants its
 * descendants. Objects that match nothing are rejected.
 */
package tv.selridor.fwrk.media.library.util;

import tv.selridor.fwrk.media.library.data.pBooks_Group;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pPictures_Group;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibrary.pGroupKey;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupList;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaLibrary_ObjectList;

public class pFilter_Allow extends pFilter_Access
{

	public pFilter_Allow(pMediaLibrary p_library, String p_username)
	{
		// The key name comes from getGroupKeyName, so user "guest" gets "Allow (guest)". The Deny
		// filter builds "Deny (guest)" the same way, so one user has two separate keys.
		super(p_library, p_username, new pGroupKey(p_library, getGroupKeyName(p_username), null));
	}

	/**
	 * Checks a document only through the groups the library reports for it and through the
	 * document list, and never climbs parents. Each such group goes through the one-argument
	 * accept, which reads the base-class group list, not i_ggroup_allow. A null i_ggroup_allow
	 * rejects everything, even listed documents.
	 */
	public boolean accept(Object p_object, pMediaDocumentGroupGroup i_ggroup_allow)
	{
		if (i_ggroup_allow == null)
			return false;

		if (p_object instanceof pMediaDocument)
  	{
  		for (pMediaDocumentGroup i_group : getMediaLibrary().getMediaDocumentGroups((pMediaDocument)p_object))
  		{
  			if (accept(i_group))
  				return true;
  		}
  		
    	pMediaDocumentGroup i_group_allow = getDocumentList();
    	if (i_group_allow == null)
    		return false;
    	if (i_group_allow.contains((pMediaDocument)p_object))
    		return true;
    	return false;
  	}
  	else if (p_object instanceof pMediaDocumentGroup)
  	{
    	if (i_ggroup_allow.contains((pMediaDocumentGroup)p_object))
    		return true;
    	return false;
  	}
  	else if (p_object instanceof pMediaDocumentGroupGroup)
  	{
		 	// Passes only when the count of allowed pMediaDocumentGroup children equals size(). A
		 	// child of any other type is never counted, and a size of 0 passes.
		 	int i_allowed = 0;
  		for (Object i_ggchild : ((pMediaDocumentGroupGroup)p_object).values())
  		{
  			if (i_ggchild instanceof pMediaDocumentGroup)
  			{
			   	if (i_ggroup_allow.contains((pMediaDocumentGroup)i_ggchild))
			   		i_allowed++;
  			}
  		}
  		
			if (i_allowed == ((pMediaDocumentGroupGroup)p_object).size())
				return true;
			return false;
  	}
		return false;
	}

	private boolean accept2(Object p_object, pMediaDocumentGroupGroup i_ggroup_allow)
	{
  	if (p_object instanceof pMediaDocument)
  	{
  		if (i_ggroup_allow != null)
  		{
	  		for (Object i_obj : i_ggroup_allow.getObjectList())
	  		{
	  			if (i_obj instanceof pMediaDocumentGroup)
	  			{
	  				if (((pMediaDocumentGroup)i_obj).contains((pMediaDocument)p_object))
	  					return true;
	  			}
	  		}
  		}
  		
   		// A picture folder is also granted when the parent of any "pictures.groups" entry holding
   		// it is allowed. The recursive call keeps climbing through pPictures_Group parents. Book
   		// media do the same through "books.groups".
   		if (p_object instanceof pPictures_PictureFolder)
   		{
	  		pMediaLibrary_ObjectList i_list = getMediaLibrary().getObjectList("pictures.groups");
	  		if (i_list instanceof pMediaDocumentGroupList)
	  		{
	  			for (String i_gid: ((pMediaDocumentGroupList)i_list).search((pMediaDocument)p_object))
	  			{
	  				pMediaDocumentGroup i_parent_group = ((pMediaDocumentGroupList)i_list).getByID(i_gid).getParentGroup();
	  				if (i_parent_group != null)
		  			{
	  					if (accept2(i_parent_group, i_ggroup_allow))
	  						return true;
		  			}
	  			}
	  		}
   		}
   		
   		if (p_object instanceof pBooks_Media)
   		{
	  		pMediaLibrary_ObjectList i_list = getMediaLibrary().getObjectList("books.groups");
	  		if (i_list instanceof pMediaDocumentGroupList)
	  		{
	  			for (String i_gid: ((pMediaDocumentGroupList)i_list).search((pMediaDocument)p_object))
	  			{
	  				pMediaDocumentGroup i_parent_group = ((pMediaDocumentGroupList)i_list).getByID(i_gid).getParentGroup();
	  				if (i_parent_group != null)
		  			{
	  					if (accept2(i_parent_group, i_ggroup_allow))
	  						return true;
		  			}
	  			}
	  		}
   		}
   		
    	// Reached only when no group granted the document; a null document list then rejects it.
    	pMediaDocumentGroup i_group_allow = getDocumentList();
    	if (i_group_allow == null)
    		return false;
    	if (i_group_allow.contains((pMediaDocument)p_object))
    		return true;
    	return false;
  	}
  	else if (p_object instanceof pMediaDocumentGroup)
  	{
  		// A null list rejects any group. A listed group returns at once; otherwise control falls
  		// through to the parent check below.
  		if (i_ggroup_allow == null)
  			return false;
    	if (i_ggroup_allow.contains((pMediaDocumentGroup)p_object))
    		return true;
  	}

  	// Picture and book groups inherit from their parent chain. For example, a group whose
  	// grandparent is listed fails on itself, then on its parent, and passes on the second
  	// recursive call.
  	if ((p_object instanceof pPictures_Group) || (p_object instanceof pBooks_Group))
  	{
  		pMediaDocumentGroup i_parent_group = ((pMediaDocumentGroup)p_object).getParentGroup();
  		if (i_parent_group != null)
  		{
  			if (accept2(i_parent_group, i_ggroup_allow))
  				return true;
  		}
  	}
  	
  	if (p_object instanceof pMediaDocumentGroupGroup)
  	{
  		if (i_ggroup_allow == null)
  			return false;
  		
		 	int i_allowed = 0;
  		for (Object i_ggchild : ((pMediaDocumentGroupGroup)p_object).values())
  		{
  			if (i_ggchild instanceof pMediaDocumentGroup)
  			{
			   	if (i_ggroup_allow.contains((pMediaDocumentGroup)i_ggchild))
			   		i_allowed++;
  			}
  		}
  		
			if (i_allowed == ((pMediaDocumentGroupGroup)p_object).size())
				return true;
			return false;
  	}

  	return false;
	}

	public boolean accept(Object p_object)
	{
  	pMediaDocumentGroupGroup i_ggroup_allow = getGroupList();
  	
  	return accept2(p_object, i_ggroup_allow);
	}

	public static String getGroupKeyName(String p_username)
	{
		return new StringBuilder("Allow (").append(p_username).append(")").toString();
	}

}
