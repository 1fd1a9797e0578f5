/*
 * Models one genre grouping of picture folders. When the class loads, it registers providers for
 * this class: "metadata.adult" takes the children-based boolean provider, and author, genre,
 * models and tags render empty. Construction is left entirely to the base genre group. Contents
 * sort by title-sort and then name, ascending. Users cannot remove the group.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pStringProviders;

public class pPictures_Genre extends pMediaDocumentGroup_Genre
{

	static
	{
		pStringProviders.getDefaultInstance("metadata.adult",false).addStringProvider(pPictures_Genre.class,DEFAULT_PROVIDER_BOOLEAN_FIRST_CHILDREN);
		pStringProviders.getDefaultInstance("metadata.author",false).addStringProvider(pPictures_Genre.class,DEFAULT_PROVIDER_EMPTY_STRING);
		pStringProviders.getDefaultInstance("metadata.genre",false).addStringProvider(pPictures_Genre.class,DEFAULT_PROVIDER_EMPTY_STRING);
		pStringProviders.getDefaultInstance("metadata.models",false).addStringProvider(pPictures_Genre.class,DEFAULT_PROVIDER_EMPTY_STRING);
		pStringProviders.getDefaultInstance("metadata.tags",false).addStringProvider(pPictures_Genre.class,DEFAULT_PROVIDER_EMPTY_STRING);
	}

	public pPictures_Genre(final pMediaLibrary.pMediaDocumentGroupList p_list,final pMediaLibrary.pMediaDocumentList p_docs,final pMediaLibrary.pGroupKey p_key,final String p_id)
	{
		super(p_list,p_docs,p_key,p_id);
	}

	public String getType()
	{
		return("Picture Folder Genre");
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
		// The base storage and the handler counters must grow together. Otherwise the counters
		// could be indexed beyond their capacity.
		super.ensureCapacity(c);
		getHandlerCounters().ensureCapacity(c);
	}
	
}
