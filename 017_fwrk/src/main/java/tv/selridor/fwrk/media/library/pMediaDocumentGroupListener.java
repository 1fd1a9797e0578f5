/*
 * Property listener bound to one document group that clears the group's user rating on any change,
 * whatever property the event names.
 */
package tv.selridor.fwrk.media.library;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroup;

final class pMediaDocumentGroupListener implements PropertyChangeListener
{
	// attributes
	final pMediaDocumentGroup group;

	// constructors
	pMediaDocumentGroupListener(pMediaDocumentGroup group)
		{
		this.group = group;
		}

	// implementation
	@Override
	public void propertyChange(PropertyChangeEvent p_event)
		{
		group.clearUserRating();
		}
}
