package tv.selridor.swing.util;

import java.beans.PropertyChangeListener;

import tv.selridor.ptools.util.pHasValues;

/**
 * Object holding keyed values (see {@link pHasValues}) that listeners can watch for changes.
 * Implementations decide whether a put fires a property change.
 */
public interface pSwingObject extends pHasValues {

	public void addPropertyChangeListener(PropertyChangeListener p_listener);

	public void removePropertyChangeListener(PropertyChangeListener p_listener);
}
