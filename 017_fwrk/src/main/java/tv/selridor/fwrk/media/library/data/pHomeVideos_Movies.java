/*
 * Keeps a list of movie groups over the home-video media of a parent document list, one group per
 * key from pHomeVideos_Movie.getMovieGroupKey. Two listeners drive it: list events from the
 * parent's medias add, remove or refresh a media's movie, and library property changes for tags,
 * title, sort title and year take the media out of every movie and group it again. addMovie
 * creates or reuses a group, fills it from the media and adds a new group to the list last, while
 * remove drops movies left empty. The constructor registers both listeners and clear unregisters
 * them before clearing.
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

public class pHomeVideos_Movies extends pMediaLibrary.pMediaDocumentGroupList {
	
	/**
	 * Property keys read from a media and written to its movie group when the value is valid, so a
	 * movie carries the sort title of its media.
	 */
	private static final String[] COPY_CHILDREN_TO_GROUP = { "metadata.title.sort" };
	
	// Metadata of a media changed: take it out of every movie and group it again
	private final PropertyChangeListener m_listener_documents = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent p_event) {
			Object i_obj;
			Object p_value = p_event.getNewValue();
			if ((p_value instanceof pHomeVideos_Media) == false) return;
			// Every movie is scanned instead of looked up by key, because the key is computed from
			// the media whose metadata has just changed.
			for (Object o : getList().getObjectList()) {
				i_obj = o;
				if ((i_obj instanceof pHomeVideos_Movie) == false) continue;
				remove( (pHomeVideos_Media) p_value, (pHomeVideos_Movie) i_obj );
			}
			addMovie( (pHomeVideos_Media) p_value );
		}
	};
	private static final pMediaUtil.METADATA_TYPE[] m_listener_documents_types = new pMediaUtil.METADATA_TYPE[]{
			pMediaUtil.METADATA_TYPE.TAGS, pMediaUtil.METADATA_TYPE.TITLE, pMediaUtil.METADATA_TYPE.TITLE_SORT, pMediaUtil.METADATA_TYPE.YEAR };
	
	private final pSimpleListListener m_listener_docs = new pSimpleListListener() {
		// An update only refreshes the movie found under the media's current key; it does not
		// regroup, and nothing happens when no movie holds that key.
		public void updated(pSimpleList p_list, Object p_value) {
			if ( (p_value instanceof pHomeVideos_Media) == false ) return;
			pMediaLibrary.pGroupKey i_key = pHomeVideos_Movie.getMovieGroupKey( (pHomeVideos_Media) p_value );
			pMediaLibrary.pMediaDocumentGroup i_movie = get(i_key);
			if (i_movie != null) i_movie.updated();
		}
		@Override public void added(pSimpleList p_list, Object p_value) {
			if ((p_value instanceof pHomeVideos_Media)) addMovie( (pHomeVideos_Media) p_value );
		}
		@Override public void removed(pSimpleList p_list, Object p_value) {
			if ((p_value instanceof pHomeVideos_Media)) removeMovie( (pHomeVideos_Media) p_value );
		}
		// Clear and close events from the medias list are ignored here.
		public void cleared(pSimpleList p_list) {}
		public void closed(pSimpleList p_list) {}
	};
	
	public pHomeVideos_Movies(pMediaLibrary.pMediaDocumentList p_parent) {
		super("homevideos.movies", p_parent, pHomeVideos_Movie.class, true);
		p_parent.getMedias().addSimpleListListener(m_listener_docs);
		// Registers for each type in the same array that clear iterates, so every registration has
		// a matching removal.
		for ( pMediaUtil.METADATA_TYPE i_type : m_listener_documents_types ) getMediaLibrary().addPropertyChangeListener(i_type.getUpdateID(), m_listener_documents);
	}
	@Override public void clear() {
		m_parent.getList().removeSimpleListListener(m_listener_docs);
		for ( pMediaUtil.METADATA_TYPE i_type : m_listener_documents_types ) getMediaLibrary().removePropertyChangeListener(i_type.getUpdateID(), m_listener_documents);
		super.clear();
	}
	@Override
	public Comparator<Object> getListComparator() {
		return pHomeVideos_Movie.COMPARATOR_ASCENDING_HOME_VIDEOS;
	}
	@Override
	protected boolean loadToBin(pMediaLibrary.pMediaDocumentGroup p_group) {
		// Only empty movie groups go to the bin; a non-empty movie or a group of another type
		// returns false.
		if ((p_group instanceof pHomeVideos_Movie) == false) return false;
		if ( p_group.size() == 0 ) return true;
		return false;
	}
	@Override
	protected String getNameKeyName() {
		return "name";
	}
	@Override
	protected String getNameKey2Name() {
		return "metadata.release.date";
	}
	private void removeMovie(pHomeVideos_Media p_media) {
		remove(p_media, (pHomeVideos_Movie) get(pHomeVideos_Movie.getMovieGroupKey(p_media)));
	}
	private void remove(pHomeVideos_Media p_doc, pHomeVideos_Movie p_movie) {
		// A missing movie or media makes this a no-op, so removeMovie does nothing when get finds
		// no movie for the key.
		if (p_movie == null) return;
		if (p_doc == null) return;
		p_movie.removeElement(p_doc);
		// an empty movie is dropped from the list
		if (p_movie.size() == 0)
			remove(pMediaLibrary.pMediaDocument.getRunnableMediaLibrary(p_doc), p_movie);
	}
	public pMediaLibrary.pMediaDocumentGroup getMovie(pHomeVideos_Media p_media) {
		pMediaLibrary.pGroupKey i_key = pHomeVideos_Movie.getMovieGroupKey(p_media);
		return get(i_key);
	}
	private void addMovie(pHomeVideos_Media p_media) {
		pMediaLibrary.pGroupKey i_key = pHomeVideos_Movie.getMovieGroupKey(p_media);
		// When getRecycled yields no group for the key, a new one is made and flagged so it is
		// added to the list once, after it has been filled.
		pHomeVideos_Movie i_movie = (pHomeVideos_Movie) getRecycled(i_key, null, p_media);
		boolean i_album_new = false;
		if ( i_movie == null ) {
			i_album_new = true;
			i_movie = (pHomeVideos_Movie) newGroup(i_key, null);
		}
		for ( String i_kname : COPY_CHILDREN_TO_GROUP ) {
			String i_value = p_media.getParent().getProperty(p_media.getID(), i_kname);
			// Invalid values are skipped and leave the movie's current value; each valid one
			// overwrites it, so the last media added with a valid value sets it.
			if (pString.isValid(i_value)) i_movie.setProperty(i_kname, i_value);
		}
		// Adding a media already in the movie changes no membership; copied values only fill names
		// the movie still has as null, so the first media to supply one keeps it.
		if (i_movie.contains(p_media) == false) {
			i_movie.addElement(p_media);
			for ( String i_name : pMediaUtil.MNAMES_CREATE ) {
				Object i_value = p_media.getValue(i_name);
				if ( i_movie.getValue(i_name) == null) i_movie.putValue(i_name, i_value);
			}
			// Tells listeners of the medias list that this movie changed, after its contents and
			// values are in place.
			getMedias().updated(i_movie);
		}
		if (i_album_new) {
			add(i_movie, null, false);
			pMediaLibrary.pMediaDocument.reportCreatedObject(p_media, i_movie);
		}
		// Images are copied on every call, for existing movies and already-present media too.
		pHandler_ObjectImages.copyImages(p_media, i_movie);
	}
}
