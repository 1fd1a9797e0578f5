/*
 * Groups movies by actor into pMovies_Actor entries built from the ACTORS metadata, with async
 * updates enabled. The constructor subscribes one listener to both the library's sync and async
 * actor-update events. clear removes both registrations before the parent clears. The listener
 * maps a changed pMovies_Media back to its movie group and fires a "metadata.actors" update on
 * that group.
 */
package tv.selridor.fwrk.media.library.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

public class pMovies_Actors extends pMediaLibrary.pMediaDocumentGroupGroupList_Genres {
	private PropertyChangeListener m_listener_library_actors = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent p_event) {
			if (p_event == null) return;

			Object p_value = p_event.getNewValue();

			// A nested event whose source is a media object is handled in three steps, in order:
			// it is re-broadcast on the library as "updated.<inner property>" with the movie as
			// source, then the actors update fires, then the movie is marked updated.
			if (p_value instanceof PropertyChangeEvent) {
				PropertyChangeEvent i_event = (PropertyChangeEvent) p_value;

				if (i_event.getSource() instanceof pMovies_Media) {
					// The cast requires getDocs to be a pMovies_Movies; any other list type throws
					// ClassCastException here.
					pMediaLibrary.pMediaDocumentGroup i_movie = ((pMovies_Movies) getDocs()).getMovie((pMovies_Media) i_event.getSource());

					if (i_movie != null) {
						getMediaLibrary().firePropertyChange("updated." + i_event.getPropertyName(), null, new PropertyChangeEvent(i_movie, i_event.getPropertyName(), null, null));

						i_movie.fireUpdate("metadata.actors");
						i_movie.updated();
					}
				}
			}

			// A bare media value only triggers the actors update, with no re-broadcast and no
			// updated() call.
			if (p_value instanceof pMovies_Media) {
				pMediaLibrary.pMediaDocumentGroup i_movie = ((pMovies_Movies) getDocs()).getMovie((pMovies_Media) p_value);

				if (i_movie != null) i_movie.fireUpdate("metadata.actors");
			}
		}
	};

	// Constructor

	public pMovies_Actors(pMediaLibrary.pMediaDocumentGroupList p_docs, pTVShows_Seasons p_docs_tvshow_seasons) {
		super("movies.actors", p_docs, pMediaUtil.METADATA_TYPE.ACTORS, pMovies_Actor.class, true);

		setAsyncEnabled(true);

		getMediaLibrary().addPropertyChangeListener("update.metadata.actors", m_listener_library_actors);
		getMediaLibrary().addPropertyChangeListener("update.async.metadata.actors", m_listener_library_actors);
	}

	// Other Methods

	@Override
	public void clear() {
		// Detaches both registrations made in the constructor. Without this, the library would
		// keep referencing this list and keep invoking its listener.
		getMediaLibrary().removePropertyChangeListener("update.async.metadata.actors", m_listener_library_actors);
		getMediaLibrary().removePropertyChangeListener("update.metadata.actors", m_listener_library_actors);

		super.clear();
	}

	@Override
	public Comparator<Object> getListComparator() {
		return pMediaUtil.METADATA_TYPE.ACTOR.getComparator(true);
	}
}
