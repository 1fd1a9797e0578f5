/*
 * Keeps the list of radio genre groups, built from the radio groups passed in. It listens for
 * genre update events from the media library. When a radio media's genre changes, the radio group
 * holding that media fires its own genre update.
 */
package tv.selridor.fwrk.media.library.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

public class pRadios_Genres extends pMediaLibrary.pMediaDocumentGroupGroupList_Genres {


	public pRadios_Genres(pMediaLibrary.pMediaDocumentGroupList p_docs)
	{
		super("radios.genres" , p_docs , pMediaUtil.METADATA_TYPE.GENRE,pRadios_Genre.class,true);
		getMediaLibrary().addPropertyChangeListener("update.metadata.genre", m_listener_documents_genres);
	}
	@Override
	public void	clear()
	{
		// The listener added in the constructor is unregistered before clearing, so a cleared list
		// stops reacting to library genre events.
		getMediaLibrary().removePropertyChangeListener("update.metadata.genre", m_listener_documents_genres);
		super.clear();
	}



	private PropertyChangeListener	m_listener_documents_genres	= new PropertyChangeListener()
	{
		@Override
		public void	propertyChange(PropertyChangeEvent	p_event)
		{
			if(p_event == null)return;
			final Object	p_value	= p_event.getNewValue();
			if(p_value instanceof pRadios_Media)
			{
				// The radio group is found from the media's current group key. A media without a
				// group is ignored.
				final pMediaLibrary.pMediaDocumentGroup	i_movie	= ((pRadios_Radios)getDocs()).getMovie((pRadios_Media)p_value);
				if(i_movie != null)
				{
					i_movie.fireUpdate("metadata.genre");
				}
			}
		}
	};



}
