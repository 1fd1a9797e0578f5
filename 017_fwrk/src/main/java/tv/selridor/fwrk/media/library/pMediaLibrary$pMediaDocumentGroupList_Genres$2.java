/*
 * Rebuilds genre membership when a document changes. The new value of the incoming event is itself
 * an event, and when its source is a document whose parent list is the same list object as this
 * genre list's parent list, the document is passed to the document-list listener's removed handler
 * and then its added handler. All other events are ignored.
 */
package tv.selridor.fwrk.media.library;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class pMediaLibrary$pMediaDocumentGroupList_Genres$2 implements PropertyChangeListener {

	final pMediaLibrary.pMediaDocumentGroupList_Genres genres;

	pMediaLibrary$pMediaDocumentGroupList_Genres$2(
		pMediaLibrary.pMediaDocumentGroupList_Genres genres
	) {
		this.genres = genres;
	}

	//When a document of the same list has changed, its genres are rebuilt
	@Override
	public void propertyChange(PropertyChangeEvent p_event) {

		if (p_event == null) {
			return;
		}
		Object p_value = p_event.getNewValue();
		if (p_value instanceof PropertyChangeEvent) {
			if (((PropertyChangeEvent) p_value).getSource() instanceof pMediaLibrary.pMediaDocument) {
				pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument) ((PropertyChangeEvent) p_value).getSource();
				if (i_doc.getParent().getList() == genres.getParent().getList()) {
					// Removing first drops the document from its old genres, so the add that
					// follows rebuilds them from its current value.
					genres.m_listener_docs_list.removed(null, i_doc);
					genres.m_listener_docs_list.added(null, i_doc);
				}
			}
		}
		return;
	}
}
