/*
 * Groups TV show seasons by genre, in the same way as the actor grouping. The constructor listens
 * for "update.metadata.genre" on the media library. When that event carries an episode, its season
 * fires "metadata.genre". clear() unsubscribes before the superclass clears, so the listener does
 * not stay registered after the list is cleared.
 */
package tv.selridor.fwrk.media.library.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

public class pTVShows_Genres extends pMediaLibrary.pMediaDocumentGroupGroupList_Genres {
	// ********************************************************************************
	// Listeners for attached Data
	// ********************************************************************************

	private PropertyChangeListener m_listener_documents_genres = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent p_event) {
			if (p_event == null) return;
			Object p_value = p_event.getNewValue();
			if (p_value instanceof pTVShows_Episode) {
				pMediaLibrary.pMediaDocumentGroup i_season = ((pTVShows_Seasons) getDocs()).getSeason((pTVShows_Episode) p_value);
				// getSeason may find no season for the episode; that null result is skipped, so no
				// update is fired.
				if (i_season != null) i_season.fireUpdate("metadata.genre");
			}
		}
	};

	public pTVShows_Genres(pTVShows_Seasons p_docs) {
		super("tvshows.genres", p_docs, pMediaUtil.METADATA_TYPE.GENRE, pTVShows_Genre.class, true);
		// Listeners
		getMediaLibrary().addPropertyChangeListener("update.metadata.genre", m_listener_documents_genres);
	}

	@Override
	public void clear() {
		// Listeners
		getMediaLibrary().removePropertyChangeListener("update.metadata.genre", m_listener_documents_genres);
		// Proceed
		super.clear();
	}
}
