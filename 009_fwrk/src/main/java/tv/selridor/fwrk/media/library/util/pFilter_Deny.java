/*
 * Decides whether one user may see a media document, a document group or a group of groups, using
 * a group deny list and a document deny list from the base class. accept2 rejects an object that
 * is listed, is held by a listed group, or is reached from a listed ancestor by climbing picture
 * and book parent groups. Everything else is accepted, so this filter permits by default.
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

public class pFilter_Deny extends pFilter_Access
{

	public pFilter_Deny(pMediaLibrary p_library, String p_username)
	{
		// Uses the key "Deny (user)", which is separate from the Allow filter's key for the same
		// user.
		super(p_library, p_username, new pGroupKey(p_library, getGroupKeyName(p_username), null));
	}

	private boolean accept2(Object p_object, pMediaDocumentGroupGroup i_ggroup_deny)
	{
  	if (i_ggroup_deny == null)
  		return true;

  	if (p_object instanceof pMediaDocument)
  	{
  		// Any deny-listed group that holds the document rejects it.
  		for (Object i_obj : i_ggroup_deny.getObjectList())
  		{
  			if (i_obj instanceof pMediaDocumentGroup)
  			{
  				if (((pMediaDocumentGroup)i_obj).contains((pMediaDocument)p_object))
  					return false;
  			}
  		}
  		
    	// A missing document deny list denies nothing here. The parent-group checks below
    	// still run.
    	pMediaDocumentGroup i_group_deny = getDocumentList();
    	if (i_group_deny != null && i_group_deny.contains((pMediaDocument)p_object))
    		return false;

   		// A picture folder is also rejected when the parent of any "pictures.groups" entry holding
   		// it is denied, either directly or through a denied ancestor found by recursion. Book
   		// media are checked the same way through "books.groups".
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
	  					if (!accept2(i_parent_group, i_ggroup_deny))
	  						return false;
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
	  					if (!accept2(i_parent_group, i_ggroup_deny))
	  						return false;
		  			}
	  			}
	  		}
   		}
   		
  		return true;
  	}
  	else if (p_object instanceof pMediaDocumentGroup)
  	{
    	// A listed group is rejected. Otherwise control falls through to the parent check, which
    	// may still reject it.
    	if (i_ggroup_deny.contains((pMediaDocumentGroup)p_object))
    		return false;
  	}
  	
  	if ((p_object instanceof pPictures_Group) || (p_object instanceof pBooks_Group))
  	{
  		pMediaDocumentGroup i_parent_group = ((pMediaDocumentGroup)p_object).getParentGroup();
  		if (i_parent_group != null)
  		{
  			if (!accept2(i_parent_group, i_ggroup_deny))
  				return false;
  		}
  	}
  	
  	if (p_object instanceof pMediaDocumentGroupGroup)
  	{
		 	// Rejected only when the count of deny-listed pMediaDocumentGroup children equals
		 	// size(). One unlisted child lets it pass, and a size of 0 is rejected.
		 	int i_denied = 0;
  		for (Object i_ggchild : ((pMediaDocumentGroupGroup)p_object).values())
  		{
  			if (i_ggchild instanceof pMediaDocumentGroup)
  			{
			   	if (i_ggroup_deny.contains((pMediaDocumentGroup)i_ggchild))
			   		i_denied++;
  			}
  		}
  		
			if (i_denied == ((pMediaDocumentGroupGroup)p_object).size())
				return false;
  	}

  	return true;
	}

	/**
	 * A null list accepts everything except documents in the document deny list, without going
	 * into accept2.
	 */
	public boolean accept(Object p_object)
	{
  	pMediaDocumentGroupGroup i_ggroup_deny = getGroupList();
  	if (i_ggroup_deny == null)
  		return !(p_object instanceof pMediaDocument) || !contains((pMediaDocument)p_object);

  	return accept2(p_object, i_ggroup_deny);
	}

	public static String getGroupKeyName(String p_username)
	{
		return new StringBuilder("Deny (").append(p_username).append(")").toString();
	}

}
