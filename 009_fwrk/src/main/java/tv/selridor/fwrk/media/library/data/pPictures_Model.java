/*
 * Models one model grouping of picture folders. On class load, it registers empty-string providers
 * for author, genre, models and tags, and the fixed "Profile" description label. The constructor
 * stores the prettified key name as the model metadata. Unlike the author group, it keeps the key
 * it is given and builds no separate group key. Groups sort by title-sort, then name, and users
 * cannot remove them.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;

public class pPictures_Model extends pMediaLibrary.pMediaDocumentGroup
{
	static
	{
		pStringProviders.getDefaultInstance("metadata.author",false).addStringProvider(pPictures_Model.class,DEFAULT_PROVIDER_EMPTY_STRING);
		pStringProviders.getDefaultInstance("metadata.genre",false).addStringProvider(pPictures_Model.class,DEFAULT_PROVIDER_EMPTY_STRING);
		pStringProviders.getDefaultInstance("metadata.models",false).addStringProvider(pPictures_Model.class,DEFAULT_PROVIDER_EMPTY_STRING);
		pStringProviders.getDefaultInstance("metadata.tags",false).addStringProvider(pPictures_Model.class,DEFAULT_PROVIDER_EMPTY_STRING);
	
		pStringProviders.getDefaultInstance("metadata.description.label",false).addStringProvider(pPictures_Model.class,new pStringProviders.pStringProvider<pPictures_Model>()
			{
				public String toString(final pStringProviders.pMainStringProvider<Object> p_parent,final pPictures_Model p_object)
				{
					// Constant label, the same for every model group.
					return("Profile");
				}
	
			});
	}

	public pPictures_Model(final pMediaLibrary.pMediaDocumentGroupList p_list,final pMediaLibrary.pMediaDocumentList p_docs,final pMediaLibrary.pGroupKey p_key,final String p_id)
	{
		super(p_list,p_docs,p_key,p_id);
		
		// The value is written under the singular key "metadata.model", while the providers above
		// are registered under "metadata.models".
		putValue("metadata.model",pString.toPrettyPersonsName(p_key.getName()));
	}

	public String getType()
	{
		return("Picture Folder Model");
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
		// Counters grow in step with the base storage.
		getHandlerCounters().ensureCapacity(c);
	}

}
