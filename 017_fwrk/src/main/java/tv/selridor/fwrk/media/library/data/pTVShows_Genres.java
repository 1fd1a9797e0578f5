/*
 * Keeps TV show seasons informed of genre changes. The constructor subscribes a listener to the
 * media library's "update.metadata.genre" events, and the listener passes each episode's update on
 * as a "metadata.genre" update of that episode's season. clear unsubscribes the listener before it
 * empties the container.
 */
package tv.selridor.fwrk.media.library.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

/**
 *
 * the metadata genre container of TV show seasons
 */
public class pTVShows_Genres extends pMediaLibrary.pMediaDocumentGroupGroupList_Genres {

    // forwards genre updates of an episode to its season
    private final PropertyChangeListener m_listener_documents_genres = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent p_event) {
            if (p_event == null) {
                return;
            }
            Object p_value = p_event.getNewValue();
            if (p_value instanceof pTVShows_Episode) {
                // The cast relies on the constructor passing a pTVShows_Seasons as docs; an
                // episode whose season is not found is skipped.
                pMediaLibrary.pMediaDocumentGroup i_season = ((pTVShows_Seasons) getDocs()).getSeason((pTVShows_Episode) p_value);
                if (i_season != null) {
                    i_season.fireUpdate("metadata.genre");
                }
            }
        }
    };

    public pTVShows_Genres(pTVShows_Seasons p_docs) {
        super("tvshows.genres", p_docs, pMediaUtil.METADATA_TYPE.GENRE, pTVShows_Genre.class, true);
        getMediaLibrary().addPropertyChangeListener("update.metadata.genre", m_listener_documents_genres);
    }

    @Override
    public void clear() {
        // After clear, genre events no longer reach the seasons.
        getMediaLibrary().removePropertyChangeListener("update.metadata.genre", m_listener_documents_genres);
        super.clear();
    }
}
