/*
 * Keeps the library's movie groups in step with its movie documents. The constructor subscribes to
 * the parent's media list and to update events for tags, title, title sort and year, and clear
 * unsubscribes before the superclass clears. Each new document is placed by addMovie into the
 * group matching its key, and a removed one is taken out of every group. A metadata update does
 * both, so the document lands in the group for its new title and year, and groups left empty are
 * removed.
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

public class pMovies_Movies extends pMediaLibrary.pMediaDocumentGroupList {

	private static final String[] COPY_CHILDREN_TO_GROUP = {"metadata.title.sort"};

	public pMovies_Movies(pMediaLibrary.pMediaDocumentList p_parent) {
		// The listener fields are initialized before this constructor body runs, so they are
		// already non-null when registered here.
		super("movies.movies", p_parent, pMovies_Movie.class, true);

		p_parent.getMedias().addSimpleListListener(m_listener_docs);

		for (pMediaUtil.METADATA_TYPE i_type : m_listener_documents_types) {
			getMediaLibrary().addPropertyChangeListener(i_type.getUpdateID(), m_listener_documents);
		}
	}

	@Override
	public void clear() {
		m_parent.getList().removeSimpleListListener(m_listener_docs);
		for (pMediaUtil.METADATA_TYPE i_type : m_listener_documents_types) {
			getMediaLibrary().removePropertyChangeListener(i_type.getUpdateID(), m_listener_documents);
		}
		super.clear();
	}

	@Override
	public Comparator<Object> getListComparator() {
		return pMediaUtil.COMPARATOR_TITLE_SORT_AND_NAME_ASCENDING;
	}

	@Override
	protected boolean loadToBin(pMediaLibrary.pMediaDocumentGroup p_group) {
		// Returns true only for a pMovies_Movie group that holds no documents.
		if (p_group instanceof pMovies_Movie && p_group.size() == 0)
			return true;
		return false;
	}

	/**
	 * The two key names correspond to the name and year parts of the group key.
	 */
	@Override
	protected String getNameKeyName() {
		return "name";
	}

	@Override
	protected String getNameKey2Name() {
		return "year";
	}

	private void remove(pMovies_Movie p_movie, pMovies_Media p_doc) {
		// The owner is read before removal so that it is still available for the check below.
		String i_owner = pString.valueOf(p_doc.getValue("metadata.library.owner"), null);
		if (p_movie.removeElement(p_doc)) {
			if (p_movie.size() == 0) {
				// Once the last document is gone, the empty group itself is removed from this
				// list.
				remove(pMediaLibrary.pMediaDocument.getRunnableMediaLibrary(p_doc), p_movie);
			} else
			if (!getMediaLibrary().isOwnerID(i_owner)) {
				// Starts from the remaining size and subtracts each remaining document owned by
				// this library's owner ID; e.g. two remaining documents that are both owned give
				// zero, and then every remaining document is removed from its library.
				int i_len = p_movie.size();
				for (Object i_obj : p_movie.getObjectList()) {
					if (i_obj instanceof pMediaLibrary.pMediaDocument) {
						if (getMediaLibrary().isOwnerID(pString.valueOf(((pMediaLibrary.pMediaDocument) i_obj).getValue(
								"metadata.library.owner"), null))) {
							--i_len;
						}
					}
				}

				if (i_len < 1) {
					for (Object i_obj : p_movie.getObjectList()) {
						if (i_obj instanceof pMediaLibrary.pMediaDocument) {
							((pMediaLibrary.pMediaDocument) i_obj).getMediaLibrary().remove(i_obj, true, true, false);
						}
					}
				}
			}
		}
	}

	public pMediaLibrary.pMediaDocumentGroup getMovie(pMovies_Media p_media) {
		pMediaLibrary.pGroupKey i_key = pMovies_Movie.getMovieGroupKey(p_media);
		return get(i_key);
	}

	private void addMovie(pMovies_Media p_media) {
		boolean i_metadata = false;
		pMediaLibrary.pGroupKey i_key = pMovies_Movie.getMovieGroupKey(p_media);
		// getRecycled may return a group for the key; only when it returns null is a new group
		// made, and that group is flagged for insertion and a metadata lookup.
		pMovies_Movie i_movie = (pMovies_Movie) getRecycled(i_key, null, p_media);
		boolean i_album_new = false;
		if (i_movie == null) {
			i_album_new = true;
			i_metadata = true;
			i_movie = (pMovies_Movie) newGroup(i_key, null);
		}

		// Copies metadata.title.sort from the parent's stored properties for this document,
		// skipping invalid values.
		for (String i_kname : COPY_CHILDREN_TO_GROUP) {
			String i_value = p_media.getParent().getProperty(p_media.getID(), i_kname);
			if (pString.isValid(i_value)) {
				i_movie.setProperty(i_kname, i_value);
			}
		}

		// Empty groups, recycled or new, also get a metadata lookup.
		if (i_movie.size() == 0) {
			i_metadata = true;
		}

		if (i_metadata) {
			getMediaLibrary().findMetadata(null, i_movie, false);
		}

		getMediaLibrary().findMetadata(null, p_media, false);

		if (!i_movie.contains(p_media)) {
			i_movie.addElement(p_media);
			// For each name in MNAMES_CREATE, the group takes the document's value only when it
			// has none, so the first document added supplies it.
			for (String i_name : pMediaUtil.MNAMES_CREATE) {
				Object i_value = p_media.getValue(i_name);
				if (i_movie.getValue(i_name) == null) {
					i_movie.putValue(i_name, i_value);
				}
			}

			getMedias().updated(i_movie);
		}

		// A new group joins the list only after its first document is in place.
		if (i_album_new) {
			add(i_movie, null, false);
			pMediaLibrary.pMediaDocument.reportCreatedObject(p_media, i_movie);
		}

		pHandler_ObjectImages.copyImages(p_media, i_movie);
	}

	/**
	 * Builds a plain pGroupKey rather than a pMovieGroupKey.
	 */
	public pMediaLibrary.pGroupKey newGroupKey(String p_name, String p_additional) {
		return new pMediaLibrary.pGroupKey(getMediaLibrary(), p_name, p_additional);
	}

	private final PropertyChangeListener m_listener_documents = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent p_event) {
			// The event's new value is the changed document; removing it from every movie and
			// adding it back moves it when its title or year changed, and any other value is
			// ignored.
			Object p_value = p_event.getNewValue();
			if (p_value instanceof pMovies_Media) {
				for (Object i_obj : getList().getObjectList()) {
					if (i_obj instanceof pMovies_Movie) {
						remove((pMovies_Movie) i_obj, (pMovies_Media) p_value);
					}
				}

				addMovie((pMovies_Media) p_value);
			} else
				return;
		}
	};

	private static final pMediaUtil.METADATA_TYPE[] m_listener_documents_types = new pMediaUtil.METADATA_TYPE[] {pMediaUtil.METADATA_TYPE.TAGS, pMediaUtil.METADATA_TYPE.TITLE, pMediaUtil.METADATA_TYPE.TITLE_SORT, pMediaUtil.METADATA_TYPE.YEAR};

	private final pSimpleListListener m_listener_docs = new pSimpleListListener() {

		public void closed(pSimpleList p_list) {
			return;
		}

		@Override
		public void added(pSimpleList p_list, Object p_value) {
			if (p_value instanceof pMovies_Media) {
				addMovie((pMovies_Media) p_value);
			}
		}

		public void cleared(pSimpleList p_list) {
			return;
		}

		@Override
		public void removed(pSimpleList p_list, Object p_value) {
			// The document could sit in any group, so every movie is checked.
			if (p_value instanceof pMovies_Media) {
				for (Object i_obj : getList().getObjectList()) {
					if (i_obj instanceof pMovies_Movie) {
						remove((pMovies_Movie) i_obj, (pMovies_Media) p_value);
					}
				}
			}
		}

		public void updated(pSimpleList p_list, Object p_value) {
			if (p_value instanceof pMovies_Media) {
				// The group is found with the document's current key; if no group matches, nothing
				// is notified.
				pMediaLibrary.pGroupKey i_key = pMovies_Movie.getMovieGroupKey((pMovies_Media) p_value);
				pMediaLibrary.pMediaDocumentGroup i_movie = get(i_key);
				if (i_movie != null) {
					i_movie.updated();
				}
			}
		}
	};

}
