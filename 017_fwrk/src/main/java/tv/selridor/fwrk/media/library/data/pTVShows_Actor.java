/*
 * A TV show actor group, keyed by the actor string, which the user is not allowed to remove. The
 * key is stored as the actor metadata in pretty person-name form. The static block registers how
 * the actor value and the thread name are produced for this class. Comparisons use the actor and
 * actor-sort metadata.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;

public class pTVShows_Actor extends pMediaLibrary.pMediaDocumentGroupGroup
{
	/**
	 * Metadata kinds returned by getComparableStringIDs for actor groups: actor, then actor sort.
	 */
	public static final pMediaUtil.METADATA_TYPE[] COMPARABLE_STRING_IDS_TVSHOWS_ACTOR  	= new pMediaUtil.METADATA_TYPE[]{pMediaUtil.METADATA_TYPE.ACTOR , pMediaUtil.METADATA_TYPE.ACTOR_SORT};

	static
	{
		// Actor lookups on this class return the group's display name through the shared default
		// provider.
		pStringProviders.getDefaultInstance("metadata.actor" , false).addStringProvider(pTVShows_Actor.class , DEFAULT_PROVIDER_STRING_DISPLAY_NAME);
		(new pStringProviders.pDefaultStringProvider<pTVShows_Actor>("thread.name" ,pTVShows_Actor.class)
		{
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent , pTVShows_Actor p_object)
			{
				// Thread names read as the type, a space, then the display name, e.g. "TV Show
				// Actor" followed by the actor's name.
				return (pStringUtil.concat(p_object.getType() , " " , p_object.getDisplayName()));
			}
		}).register();
	}

	public pTVShows_Actor(pMediaLibrary.pMediaDocumentGroupGroupList p_list , pMediaLibrary.pMediaDocumentGroupList p_docs , String p_key ,String p_id)
	{
		super(p_list,p_docs,p_key,p_id);
		putValue("metadata.actor" , pString.toPrettyPersonsName(p_key));
	}
	@Override public String getType(){return "TV Show Actor"; }
	@Override
	public boolean	userCanRemove(){return false;}


	public pMediaUtil.METADATA_TYPE[] getComparableStringIDs()	{return COMPARABLE_STRING_IDS_TVSHOWS_ACTOR;	}


}
