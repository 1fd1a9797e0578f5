/*
 * Keeps the list of TV show actor groups built over the season groups, sorted by actor ascending.
 * It listens for library actor update events. When an episode's actors change, the season holding
 * that episode fires its own actors update. clear unregisters the listener first.
 */
package tv.selridor.fwrk.media.library.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

public class pTVShows_Actors extends pMediaLibrary.pMediaDocumentGroupGroupList_Genres
{

	public pTVShows_Actors(pTVShows_Seasons p_docs)
	{
		super("tvshows.actors",p_docs , pMediaUtil.METADATA_TYPE.ACTORS , pTVShows_Actor.class,true);
		getMediaLibrary().addPropertyChangeListener("update.metadata.actors" , m_listener_documents_actors);
	}
	@Override
	public void	clear()
	{
		// Unregistered before clearing, so a cleared list no longer reacts to actor updates.
		getMediaLibrary().removePropertyChangeListener("update.metadata.actors" , m_listener_documents_actors);
		super.clear();
	}

	@Override
	public Comparator<Object>	getListComparator() {return pMediaUtil.METADATA_TYPE.ACTOR.getComparator(true);}

	private final	PropertyChangeListener	m_listener_documents_actors	= new PropertyChangeListener()
		{
			@Override
			public void	propertyChange(PropertyChangeEvent	p_event)
			{
				if(p_event == null)return;
				final Object	p_value	= p_event.getNewValue();
				if(p_value instanceof pTVShows_Episode)
				{
					// The cast holds because the constructor only accepts pTVShows_Seasons. An
					// episode that belongs to no season is ignored.
					final pMediaLibrary.pMediaDocumentGroup	i_season	= ((pTVShows_Seasons)getDocs()).getSeason((pTVShows_Episode)p_value);
					if(i_season != null)
					{
						i_season.fireUpdate("metadata.actors");
					}
				}
			}
		};



}
