/*
 * Listener that clears the group's user rating on every property change it receives, without
 * inspecting the event.
 */
package tv.selridor.fwrk.media.library;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class pMediaLibrary$pMediaDocumentGroup$19 implements PropertyChangeListener
{
	final pMediaLibrary.pMediaDocumentGroup m_group;

	pMediaLibrary$pMediaDocumentGroup$19(pMediaLibrary.pMediaDocumentGroup p_group)
	{
		m_group=p_group;
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		m_group.clearUserRating();
	}
}
