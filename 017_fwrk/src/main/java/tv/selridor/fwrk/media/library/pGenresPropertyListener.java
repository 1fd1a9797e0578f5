/*
 * Watches for changes to document groups and refreshes their genre membership by replaying a
 * removal and an addition on the genres list listener.
 */
package tv.selridor.fwrk.media.library;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupGroupList_Genres;
import tv.selridor.ptools.string.pString;

final class pGenresPropertyListener implements PropertyChangeListener
{
	// attributes
	final pMediaDocumentGroupGroupList_Genres genres;

	// constructors
	pGenresPropertyListener(pMediaDocumentGroupGroupList_Genres genres)
		{
		this.genres = genres;
		}

	// implementation
	@Override
	public void propertyChange(PropertyChangeEvent p_event)
		{
		if (p_event == null)
			return;
		/*
		 * when a group of the watched list changes, it is removed and
		 * added again so its genre groups get updated
		 */
		Object p_value = p_event.getNewValue();
		pMediaDocumentGroup i_doc;
		// The new value is itself an event whose source is the changed group; other payloads are
		// ignored.
		if (p_value instanceof PropertyChangeEvent)
		{
			if (((PropertyChangeEvent) p_value).getSource() instanceof pMediaDocumentGroup)
			{
				i_doc = (pMediaDocumentGroup) ((PropertyChangeEvent) p_value).getSource();
				// Only groups whose parent list is the watched document list are refreshed.
				if (!pString.equals(i_doc.getParentList().getID(), genres.m_docs.getID()))
					return;
				// The list argument is null because removed and added do not read it. Unlike
				// updated, this pair also runs for groups with no elements.
				genres.m_listener_groups_list.removed(null, i_doc);
				genres.m_listener_groups_list.added(null, i_doc);
			}
		}
		}
}
