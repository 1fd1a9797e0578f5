/*
 * A radio group gathers the radio media that share one group key, so several media can stand for
 * one station. The static block registers value providers for this class. Most text and length
 * lookups use the shared WITH_CHILDREN defaults. Backdrops, images and posters come from image
 * handlers that are created lazily. The constructor seeds title and release date from the key, and
 * dispose releases whichever handlers exist. toPlaylist turns the members into something a player
 * can run.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Map;

import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;

public class pRadios_Radio extends pMediaLibrary.pMediaDocumentGroup
{
	/**
	 * Each handler stays null until its getter first runs. It is released and nulled again in
	 * dispose.
	 */
	private pHandler_ObjectImages			m_handler_backdrops;
	private pHandler_ObjectImages			m_handler_images;
	private pHandler_ObjectImages			m_handler_posters;


	static
	{
		pObjectProviders.getDefaultInstance("thumbnail.file").	addObjectProvider(pRadios_Radio.class , DEFAULT_PROVIDER_THUMBNAIL_FILE_WITH_CHILDREN);
		pStringProviders.getDefaultInstance("metadata.adult" , false).addStringProvider(pRadios_Radio.class , DEFAULT_PROVIDER_BOOLEAN_FIRST_CHILDREN);
		// The three image providers call this group's private getters, so the handlers are only
		// built when these metadata keys are asked for.
		pObjectProviders.getDefaultInstance("metadata.backdrops").	addObjectProvider(pRadios_Radio.class , new pObjectProviders.pObjectProvider<pRadios_Radio>(){@Override public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent , pRadios_Radio p_object){return p_object.getBackdrops();}});
		pStringProviders.getDefaultInstance("metadata.description" , false).addStringProvider(pRadios_Radio.class , DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
		pStringProviders.getDefaultInstance("metadata.description.long" , false).addStringProvider(pRadios_Radio.class , DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
		pObjectProviders.getDefaultInstance("metadata.images").		addObjectProvider(pRadios_Radio.class , new pObjectProviders.pObjectProvider<pRadios_Radio>(){@Override public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent , pRadios_Radio p_object){return p_object.getImages();}});
		pStringProviders.getDefaultInstance("metadata.imdb.id" , false).addStringProvider(pRadios_Radio.class , DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
		pObjectProviders.getDefaultInstance("metadata.length").		addObjectProvider(pRadios_Radio.class , DEFAULT_PROVIDER_OBJECT_WITH_CHILDREN);
		pObjectProviders.getDefaultInstance("metadata.posters").		addObjectProvider(pRadios_Radio.class , new pObjectProviders.pObjectProvider<pRadios_Radio>(){@Override public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent , pRadios_Radio p_object){return p_object.getPosters();}});
		pStringProviders.getDefaultInstance("metadata.title" , false).addStringProvider(pRadios_Radio.class , DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
		pStringProviders.getDefaultInstance("metadata.title.alt" , false).addStringProvider(pRadios_Radio.class , DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
		pStringProviders.getDefaultInstance("metadata.title.group" , false).addStringProvider(pRadios_Radio.class , DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
		pStringProviders.getDefaultInstance("metadata.title.sort" , false).addStringProvider(pRadios_Radio.class , DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
		pStringProviders.getDefaultInstance("metadata.release.date" , false).addStringProvider(pRadios_Radio.class , DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
		pStringProviders.getDefaultInstance("metadata.year" , false).        addStringProvider(pRadios_Radio.class , DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
		(new pStringProviders.pDefaultStringProvider<pRadios_Radio>("thread.name" ,pRadios_Radio.class)
		{
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent , pRadios_Radio p_object)
			{
				return (pStringUtil.concat(p_object.getType() , " " , p_object.getName()));
			}
		}).register();
	}



	public pRadios_Radio(pMediaLibrary.pMediaDocumentGroupList p_list , pMediaLibrary.pMediaDocumentList p_docs , pMediaLibrary.pGroupKey p_key ,String p_id)
	{
		super(p_list,p_docs,p_key,p_id);
		// The key's name becomes the group title and its additional name becomes the release date.
		putValue("metadata.title" , p_key.getName());
		putValue("metadata.release.date" , p_key.getAdditionalName());
	}
	@Override public String getType(){return "Radio"; }
	@Override
	public void dispose()
	{
		// Each handler is disposed only if it was created. The field is nulled either way, so a
		// later getter builds a fresh handler.
		if(m_handler_backdrops != null)m_handler_backdrops.dispose();m_handler_backdrops = null;
		if(m_handler_images != null)m_handler_images.dispose();m_handler_images = null;
		if(m_handler_posters != null)m_handler_posters.dispose();m_handler_posters = null;
		super.dispose();
	}



	private pSimpleList getBackdrops()
	{
		// Built on the first call from this group's "metadata.backdrop.uris" value, then reused on
		// later calls.
		if(m_handler_backdrops == null)m_handler_backdrops = new pHandler_ObjectImages(this , "metadata.backdrop.uris");
		return(m_handler_backdrops.getImages());
	}


	private pSimpleList getImages()
	{
		// Same lazy pattern as getBackdrops, reading "metadata.image.uris".
		if(m_handler_images == null)m_handler_images = new pHandler_ObjectImages(this , "metadata.image.uris");
		return(m_handler_images.getImages());
	}



	private pSimpleList getPosters()
	{
		// Same lazy pattern as getBackdrops, reading "metadata.poster.uris".
		if(m_handler_posters == null)m_handler_posters = new pHandler_ObjectImages(this , "metadata.poster.uris");
		return(m_handler_posters.getImages());
	}




	public pPlaylist toPlaylist(Map<String,Object>	p_options)
	{
		pPlaylistFileListDocument	i_result	= null;
		// A group with exactly one member plays through a pSingleDocumentPlaylist that wraps that
		// member. Otherwise a file-list playlist is built from all members.
		if(size() == 1)return(new pSingleDocumentPlaylist(elementAt(0)));
		i_result	= new pPlaylistFileListDocument(getObjectList());
		// Loop-track and shuffle are put as false only when there is more than one entry. For
		// example, three members give a three-entry list with both off. Zero members give an empty
		// list with neither value set.
		if(i_result.size() > 1)
		{
			i_result.putValue(pMediaUtil.PNAME_USER_LOOP_TRACK.getName() , false);
			i_result.putValue(pMediaUtil.PNAME_USER_SHUFFLE.getName() , false);
		}
		return(i_result);
	}



	public static pMediaLibrary.pGroupKey getRadioGroupKey(pRadios_Media p_media)
	{
		// The group title and the title, each read with a null fallback, are passed to
		// selectValid, and the additional name is null. Media that share these values map to the
		// same radio group even if their files differ.
		return(new pMediaLibrary.pGroupKey_Default(p_media.getMediaLibrary() , pString.selectValid(pString.valueOf(p_media.getValue("metadata.title.group") , null) , pString.valueOf(p_media.getValue("metadata.title") , null)) , null));
	}


}
