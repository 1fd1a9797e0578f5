/*
 * Builds genre groups over the albums passed to the constructor. When the library reports a genre
 * update for a podcast document, each album containing that document fires its own
 * "metadata.genre" update, so the change reaches the genre grouping through the albums. clear
 * detaches this listener before the base clear.
 */
package tv.selridor.fwrk.media.library.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

public class pPodcasts_Genres extends pMediaLibrary.pMediaDocumentGroupGroupList_Genres
{

    private PropertyChangeListener m_listener_documents_genres = new PropertyChangeListener()
    {

        @Override
        public void propertyChange(PropertyChangeEvent p_event)
        {
            if (p_event == null)
            {
                return;
            }
            Object p_value = p_event.getNewValue();
            if (p_value instanceof pPodcasts_Media)
            {
                // The cast relies on getDocs returning the albums passed to the constructor.
                for (Object i_group : ((pPodcasts_Albums)getDocs()).getList().getObjectList())
                {
                    if (i_group instanceof pPodcasts_Album &&
                        ((pPodcasts_Album)i_group).contains((pPodcasts_Media)p_value))
                    {
                        ((pPodcasts_Album)i_group).fireUpdate("metadata.genre");
                    }
                }
            }
        }

    };

    /**
     * Registers for library "update.metadata.genre" events; clear removes the registration.
     */
    public pPodcasts_Genres(pPodcasts_Albums p_albums)
    {
        super("podcasts.genres", p_albums, pMediaUtil.METADATA_TYPE.GENRE
              , pPodcasts_Genre.class, true);
        getMediaLibrary().addPropertyChangeListener("update.metadata.genre", m_listener_documents_genres);
    }

    @Override
    public void clear()
    {
        getMediaLibrary().removePropertyChangeListener("update.metadata.genre", m_listener_documents_genres);
        super.clear();
    }

}
