/*
 * Groups movies by genre into pMovies_Genre entries built from the GENRE metadata, with async
 * updates enabled. The constructor hooks one listener to both the library's sync and async
 * genre-update events, and clear detaches it before the parent clears. The listener resolves
 * changed media to its movie group and fires a "metadata.genre" update on it. Nested events are
 * additionally re-broadcast as "updated.<property>".
 */
package tv.selridor.fwrk.media.library.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

public class pMovies_Genres extends pMediaLibrary.pMediaDocumentGroupGroupList_Genres {
	private PropertyChangeListener m_listener_library_genres = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent p_event) {
			if (p_event == null) return;

			Object p_value = p_event.getNewValue();

			// Only a nested event whose source is a pMovies_Media is acted on. Its movie gets the
			// re-broadcast, the genre update, and updated(), in that order.
			if (p_value instanceof PropertyChangeEvent) {
				PropertyChangeEvent i_event = (PropertyChangeEvent) p_value;

				if (i_event.getSource() instanceof pMovies_Media) {
					pMediaLibrary.pMediaDocumentGroup i_movie = ((pMovies_Movies) getDocs()).getMovie((pMovies_Media) i_event.getSource());

					if (i_movie != null) {
						getMediaLibrary().firePropertyChange("updated." + i_event.getPropertyName(), null, new PropertyChangeEvent(i_movie, i_event.getPropertyName(), null, null));

						i_movie.fireUpdate("metadata.genre");
						i_movie.updated();
					}
				}
			}

			// When the new value is the media itself, only the genre update fires.
			if (p_value instanceof pMovies_Media) {
				pMediaLibrary.pMediaDocumentGroup i_movie = ((pMovies_Movies) getDocs()).getMovie((pMovies_Media) p_value);

				if (i_movie != null) i_movie.fireUpdate("metadata.genre");
			}
		}
	};

	// Constructor

	public pMovies_Genres(pMediaLibrary.pMediaDocumentGroupList p_docs) {
		super("movies.genres", p_docs, pMediaUtil.METADATA_TYPE.GENRE, pMovies_Genre.class, true);

		setAsyncEnabled(true);

		getMediaLibrary().addPropertyChangeListener("update.metadata.genre", m_listener_library_genres);
		getMediaLibrary().addPropertyChangeListener("update.async.metadata.genre", m_listener_library_genres);
	}

	// Other Methods

	@Override
	public void clear() {
		// Removes both listener registrations before the parent clears, so the library stops
		// delivering genre events to this list.
		getMediaLibrary().removePropertyChangeListener("update.async.metadata.genre", m_listener_library_genres);
		getMediaLibrary().removePropertyChangeListener("update.metadata.genre", m_listener_library_genres);

		super.clear();
	}
}
