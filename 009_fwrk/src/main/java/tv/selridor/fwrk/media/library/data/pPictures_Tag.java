/*
 * Models one tag grouping of picture folders and stores the raw key name as "metadata.tag",
 * without prettifying it. For the "metadata.genre" key it adds a library-wide fallback. A write is
 * mirrored into the library's default tag grouping for this tag's name. On a read, the group's own
 * value wins; otherwise the library default is used. Other keys go straight to the base class.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pString;

public class pPictures_Tag extends pMediaDocumentGroup_Tag
{
	public pPictures_Tag(final pMediaLibrary.pMediaDocumentGroupList p_list,final pMediaLibrary.pMediaDocumentList p_docs,final pMediaLibrary.pGroupKey p_key,final String p_id)
	{
		super(p_list,p_docs,p_key,p_id);
		
		putValue("metadata.tag",p_key.getName());
	}

	public String getType()
	{
		return("Picture Folder Tag");
	}

	public Comparator<? super Object> getListComparator()
	{
		return(pMediaUtil.COMPARATOR_TITLE_SORT_AND_NAME_ASCENDING);
	}

	public boolean userCanRemove()
	{
		return(false);
	}

	//
	//	Datastore
	//
	
	public void ensureCapacity(final int c)
	{
		super.ensureCapacity(c);
		getHandlerCounters().ensureCapacity(c);
	}

	public void setProperty(final CharSequence p_name,final String p_value)
	{
		super.setProperty(p_name,p_value);
		
		if(p_name.equals("metadata.genre"))
		{
			// Runs after the group's own property is set, so the library default tracks the last
			// value written, including an invalid one.
			getMediaLibrary().setDefaultTagGrouping(getName(),p_value);
		}
	}
	
	public String getProperty(final String p_name,final String p_default)
	{
		if(p_name.equals("metadata.genre"))
		{
			// The lookup passes null rather than p_default, so that an absent value can still fall
			// back to the library default before p_default is used.
			String i_result=super.getProperty(p_name,null);

			if(!pString.isValid(i_result))
			{
				i_result=getMediaLibrary().getDefaultTagGrouping(getName());
			}

			// Returns p_default only when neither the group nor the library yields a valid string.
			return(!pString.isValid(i_result)?p_default:i_result);
		}
		
		return(super.getProperty(p_name,p_default));
	}

	public Object getValue(final CharSequence p_name)
	{
		if(p_name.equals("metadata.genre"))
		{
			String i_result=pString.valueOf(super.getValue(p_name),(String)null);
			
			if(!pString.isValid(i_result))
			{
				i_result=getMediaLibrary().getDefaultTagGrouping(getName());
			}
			
			if(pString.isValid(i_result))
			{
				return(i_result);
			}
		}

		// Reached for every other key, and also for "metadata.genre" when both lookups fail. In
		// that case the base value comes back even though it is not a valid string.
		return(super.getValue(p_name));
	}
}
