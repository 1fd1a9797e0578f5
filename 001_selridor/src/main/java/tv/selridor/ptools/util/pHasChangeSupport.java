/*
 * Declares the listener registration calls of a property change source: adding, removing and
 * listing listeners for all properties, and the same three calls for one named property, mirroring
 * java.beans.PropertyChangeSupport.
 */
package tv.selridor.ptools.util;

import java.beans.PropertyChangeListener;

/**
 * <p>
 * Title: P Change Support Interface
 * </p>
 * <p>
 * Description: Logical analogon to PropertyChangeSupport
 * </p>
 */
public interface pHasChangeSupport
{
    public void addPropertyChangeListener(final PropertyChangeListener p_listener);

    public void removePropertyChangeListener(final PropertyChangeListener p_listener);

    public PropertyChangeListener[] getPropertyChangeListeners();

    public void addPropertyChangeListener(final String p_name, final PropertyChangeListener p_listener);

    public void removePropertyChangeListener(final String p_name, final PropertyChangeListener p_listener);

    public PropertyChangeListener[] getPropertyChangeListeners(final String p_name);
}
