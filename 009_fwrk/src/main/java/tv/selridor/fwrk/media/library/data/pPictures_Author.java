/*
 * Models one author grouping of picture folders. On class load, the static block registers string
 * providers for this class. Most metadata keys render as empty strings, "metadata.adult" uses the
 * children-based boolean provider, and the description label is fixed. The constructor turns the
 * incoming key's name into a pretty person's name and stores it as "metadata.author". It also
 * builds a second group key from that name; getGroupKey returns that key and dispose releases it.
 * Groups sort by release date, ascending, and users cannot remove them.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;

public class pPictures_Author extends pMediaLibrary.pMediaDocumentGroup
{
	/**
	* Metadata fields used when comparing authors as strings.
	*/
	public final static pMediaUtil.METADATA_TYPE[] COMPARABLE_STRING_IDS_PICTURES_AUTHOR = new pMediaUtil.METADATA_TYPE[]
		{
			pMediaUtil.METADATA_TYPE.AUTHOR,
			pMediaUtil.METADATA_TYPE.AUTHOR_SORT
		};

	//
	//	INITIALIZATION
	//
		
	static
	{
		// Registration runs once per class load, before any instance exists, so every author group
		// shares these providers.
		pStringProviders.getDefaultInstance("metadata.adult",false).addStringProvider(pPictures_Author.class,DEFAULT_PROVIDER_BOOLEAN_FIRST_CHILDREN);
		pStringProviders.getDefaultInstance("metadata.author",false).addStringProvider(pPictures_Author.class,DEFAULT_PROVIDER_EMPTY_STRING);
		pStringProviders.getDefaultInstance("metadata.genre",false).addStringProvider(pPictures_Author.class,DEFAULT_PROVIDER_EMPTY_STRING);
		pStringProviders.getDefaultInstance("metadata.models",false).addStringProvider(pPictures_Author.class,DEFAULT_PROVIDER_EMPTY_STRING);
		pStringProviders.getDefaultInstance("metadata.tags",false).addStringProvider(pPictures_Author.class,DEFAULT_PROVIDER_EMPTY_STRING);
		
		// The label is the constant "Profile" whatever p_object holds.
		pStringProviders.getDefaultInstance("metadata.description.label",false).addStringProvider(pPictures_Author.class,new pStringProviders.pStringProvider<pPictures_Author>()
			{
				public String toString(final pStringProviders.pMainStringProvider<Object> p_parent,final pPictures_Author p_object)
				{
					return("Profile");
				}

			});
	}
	
	/**
	 * Owned by this instance: it is created in the constructor from the prettified name, not from
	 * the key passed in, and it is released and nulled in dispose.
	 */
	private pMediaLibrary.pGroupKey m_data_group_key;

		
	//
	//	CONSTRUCTORS
	//
		
	public pPictures_Author(final pMediaLibrary.pMediaDocumentGroupList p_list,final pMediaLibrary.pMediaDocumentList p_docs,final pMediaLibrary.pGroupKey p_key,final String p_id)
	{
		super(p_list,p_docs,p_key,p_id);
		
		// The same normalised string feeds both the metadata value and the group key, so the two
		// always agree.
		final String i_author=pString.toPrettyPersonsName(p_key.getName());
		
		putValue("metadata.author",i_author);
		
		m_data_group_key=new pMediaLibrary.pGroupKey(getMediaLibrary(),i_author,null);
	}

	
	public String getType()
	{
		return("Picture Folder Author");
	}


	//
	//	DISPOSABLE
	//
	
	public void dispose()
	{
		// The null check lets dispose run twice without error: the second call skips straight to
		// super.dispose.
		if(m_data_group_key!=null)
		{
			m_data_group_key.dispose();
			m_data_group_key=null;
		}

		super.dispose();
	}

	
	/**
	* {@inheritDoc}
	*
	* @return the group key built from the pretty author name.
	*/
	public pMediaLibrary.pGroupKey getGroupKey()
	{
		// Returns null once dispose has run.
		return(m_data_group_key);
	}
	
	//
	//	pMEDIA_DOCUMENT
	//

	public Comparator<? super Object> getListComparator()
	{
		// Release order, unlike the title-and-name order used by the genre, group, model and tag
		// classes.
		return(pMediaUtil.COMPARATOR_RELEASES_ASCENDING);
	}

	public boolean userCanRemove()
	{
		return(false);
	}

	/**
	 * @return {@code tv.selridor.fwrk.media.library.data.pPictures_Author#COMPARABLE_STRING_IDS_PICTURES_AUTHOR}
	 */
	public pMediaUtil.METADATA_TYPE[] getComparableStringIDs()
	{
		// The shared static array itself is returned, so writing into it changes the comparable
		// IDs for every author group.
		return(COMPARABLE_STRING_IDS_PICTURES_AUTHOR);
	}

	//
	//	Datastore
	//
	
	public void ensureCapacity(final int c)
	{
		super.ensureCapacity(c);
		// Grows the handler counters to the same capacity as the base storage, keeping the two
		// sized in step.
		getHandlerCounters().ensureCapacity(c);
	}

}
