/*
 * Groups TV show seasons by actor. It builds on the shared genre-style group list, using the
 * ACTORS metadata type and pTVShows_Actor entries. The constructor subscribes to the library's
 * "update.metadata.actors" event. When that event carries an episode, the listener looks up the
 * episode's season and fires "metadata.actors" on it. clear() removes the subscription before
 * delegating, so a cleared list stops reacting to actor changes.
 */
package tv.selridor.fwrk.media.library.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

public class pTVShows_Actors extends pMediaLibrary.pMediaDocumentGroupGroupList_Genres {

	// ********************************************************************************
	// Listeners for attached Data
	// ********************************************************************************

	private PropertyChangeListener m_listener_documents_actors = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent p_event) {
			// Events with no payload are ignored, and so are events whose new value is not an
			// episode.
			if (p_event == null) return;
			Object p_value = p_event.getNewValue();
			if (p_value instanceof pTVShows_Episode) {
				// The cast relies on getDocs() returning the pTVShows_Seasons passed to the
				// constructor. An episode that has no season yields null and fires nothing.
				pMediaLibrary.pMediaDocumentGroup i_season = ((pTVShows_Seasons) getDocs()).getSeason((pTVShows_Episode) p_value);
				if (i_season != null) i_season.fireUpdate("metadata.actors");
			}
		}
	};

	// ********************************************************************************
	// Initialization
	// ********************************************************************************

	public pTVShows_Actors(pTVShows_Seasons p_docs) {
		super("tvshows.actors", p_docs, pMediaUtil.METADATA_TYPE.ACTORS, pTVShows_Actor.class, true);
		// Listeners
		getMediaLibrary().addPropertyChangeListener("update.metadata.actors", m_listener_documents_actors);
	}

	@Override
	public void clear() {
		// Listeners
		getMediaLibrary().removePropertyChangeListener("update.metadata.actors", m_listener_documents_actors);
		// Proceed
		super.clear();
	}

	@Override
	public Comparator<Object> getListComparator() {
		// Actor entries are ordered by the single-actor comparator, called with true.
		return pMediaUtil.METADATA_TYPE.ACTOR.getComparator(true);
	}
}
