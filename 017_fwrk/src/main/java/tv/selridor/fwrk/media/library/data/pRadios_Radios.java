/*
 * Maintains a library's radio groups by filing each radio media under the group for its key. It
 * listens to the parent's media list for adds, removes and updates. It also listens to library
 * update events for tags, title, sort title and year. On such an event the media is taken out of
 * every group and added again under its current key. Groups left empty are removed, and empty
 * radio groups are sent to the bin on load. clear unregisters the listeners before clearing.
 */
package tv.selridor.fwrk.media.library.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

public class pRadios_Radios extends pMediaLibrary.pMediaDocumentGroupList
{
	/**
	 * Properties copied from a media onto its group on every add, so the group carries the
	 * member's sort title.
	 */
	private final static String[]	COPY_CHILDREN_TO_GROUP	= new String[]{"metadata.title.sort"};




	/**
	 * Metadata kinds whose library update events make a media be regrouped.
	 */
	private static final pMediaUtil.METADATA_TYPE[]	m_listener_documents_types	= new pMediaUtil.METADATA_TYPE[]{pMediaUtil.METADATA_TYPE.TAGS , pMediaUtil.METADATA_TYPE.TITLE , pMediaUtil.METADATA_TYPE.TITLE_SORT , pMediaUtil.METADATA_TYPE.YEAR};


	public pRadios_Radios(pMediaLibrary.pMediaDocumentList p_parent)
	{
		super("radios.radios", p_parent,pRadios_Radio.class,true);
		p_parent.getMedias().addSimpleListListener(m_listener_docs);
		for(final pMediaUtil.METADATA_TYPE	i_type:m_listener_documents_types)
		{
			getMediaLibrary().addPropertyChangeListener(i_type.getUpdateID(),m_listener_documents);
		}
	}


	@Override
	public void	clear()
	{
		m_parent.getList().removeSimpleListListener(m_listener_docs);
		for(final pMediaUtil.METADATA_TYPE	i_type:m_listener_documents_types)
		{
			getMediaLibrary().removePropertyChangeListener(i_type.getUpdateID(),m_listener_documents);
		}
		super.clear();
	}


	private final pSimpleListListener	m_listener_docs	= new pSimpleListListener() {
			public void cleared(pSimpleList p_list) {}
			// Only the group found under the media's current key is refreshed. Moving a media
			// between groups is left to m_listener_documents.
			public void updated(pSimpleList p_list, Object p_value){if(p_value instanceof pRadios_Media)
				{
					final pMediaLibrary.pGroupKey	i_key	= pRadios_Radio.getRadioGroupKey((pRadios_Media)p_value);
					final pMediaLibrary.pMediaDocumentGroup						i_movie	= pRadios_Radios.this.get(i_key);
					if(i_movie != null) i_movie.updated();
				}
			}
			@Override
			public void added      (pSimpleList p_list, Object p_value){if(p_value instanceof pRadios_Media)addMovie(   (pRadios_Media)p_value);}
			@Override
			public void removed    (pSimpleList p_list, Object p_value){if(p_value instanceof pRadios_Media)removeMovie((pRadios_Media)p_value);}
			public void	closed(pSimpleList	p_list) {}
		};



	private PropertyChangeListener	m_listener_documents = new PropertyChangeListener()
	{
		@Override
		public void	propertyChange(PropertyChangeEvent	p_event)
		{
			final Object	p_value	= p_event.getNewValue();
			if(p_value instanceof pRadios_Media)
			{
				// drop the media from every radio, then file it under its current key
				for(final Object i_obj:getList().getObjectList())
				{
					// Every group is checked, not just one looked up by key, because the key the
					// media was filed under may no longer match its current metadata.
					if(i_obj instanceof pRadios_Radio)
					{
						remove((pRadios_Media)p_value,(pRadios_Radio)i_obj);
					}
				}
				addMovie((pRadios_Media)p_value);
			}
		}
	};



	@Override
	public Comparator<Object>	getListComparator() {return		pMediaUtil.COMPARATOR_TITLE_SORT_AND_NAME_ASCENDING;}


	@Override
	protected boolean loadToBin(pMediaLibrary.pMediaDocumentGroup	p_group)
	{
		// Only empty radio groups go to the bin, e.g. a group whose last member has been removed.
		if((p_group instanceof pRadios_Radio) && (p_group.size() == 0))return(true);
		return(false);
	}
	@Override
	protected String getNameKeyName (){return "name";}
	@Override
	protected String getNameKey2Name(){return null;}




	private void	removeMovie(pRadios_Media	p_media)
	{
		// The group is looked up under the media's current key. If none is found, remove receives
		// null and does nothing.
		remove(p_media,(pRadios_Radio)get(pRadios_Radio.getRadioGroupKey(p_media)));
	}
	private void	remove(pRadios_Media	p_doc , pRadios_Radio	p_movie)
	{
		// A null group or a null media is a no-op.
		if(p_movie == null) return;
		if(p_doc == null) return;
		p_movie.removeElement(p_doc);
		// When the last member leaves, the group itself is removed from this list, using the
		// library runnable taken from the media.
		if(p_movie.size() == 0)remove(pMediaLibrary.pMediaDocument.getRunnableMediaLibrary(p_doc),p_movie);
	}


	/**
	 * Returns the group filed under the media's current key. Used by the radio genre list to
	 * forward genre updates.
	 */
	public pMediaLibrary.pMediaDocumentGroup	 getMovie(pRadios_Media	p_media)
	{
		final pMediaLibrary.pGroupKey	i_key	= pRadios_Radio.getRadioGroupKey(p_media);
		return get(i_key);
	}
	private void	 addMovie(pRadios_Media	p_media)
	{
		final pMediaLibrary.pGroupKey	i_key	= pRadios_Radio.getRadioGroupKey(p_media);
		// A recycled group for the key is reused when getRecycled returns one. Otherwise a new
		// group is created.
		pRadios_Radio	i_movie	= (pRadios_Radio)getRecycled(i_key,null,p_media);
		boolean	i_album_new	= false;
		if(i_movie == null)
		{
			i_album_new	= true;
			i_movie	= (pRadios_Radio)newGroup(i_key,null);
		}
		for(final String	i_kname:COPY_CHILDREN_TO_GROUP)
		{
			final String	i_value	= p_media.getParent().getProperty(p_media.getID() , i_kname);
			// Only valid values are copied, so a media without a sort title leaves the group's
			// existing value in place.
			if(pString.isValid(i_value))i_movie.setProperty(i_kname , i_value);
		}
		// A media already in the group is not added twice, and the create values and media update
		// are skipped for it.
		if(!i_movie.contains(p_media))
		{
			i_movie.addElement(p_media);
			for(final String	i_name:pMediaUtil.MNAMES_CREATE)
			{
				final Object	i_value	= p_media.getValue(i_name);
				// A value is filled in only where the group's value is still null, so the first
				// member to supply a value keeps it.
				if(i_movie.getValue(i_name) == null)i_movie.putValue(i_name , i_value);
			}
			getMedias().updated(i_movie);
		}
		// A new group joins this list only after it has been filled, and then its creation is
		// reported against the media.
		if(i_album_new){add(i_movie,null,false);pMediaLibrary.pMediaDocument.reportCreatedObject(p_media,i_movie);}
		// Images are copied from the media to the group on every call, including repeats for a
		// media already in the group.
		pHandler_ObjectImages.copyImages(p_media,i_movie);
	}

}
