/*
 * Contract for a component that starts and stops, reports whether each transition is currently
 * allowed, and notifies ChangeListeners.
 */
package tv.selridor.ptools.runtime;

import javax.swing.event.ChangeListener;

public interface pCanStart
{
    public final static pCanStart[] OBJECTS_EMPTY_ARRAY = new pCanStart[] {};

    void start();
    void stop();
    boolean isStarted();
    boolean canStart();
    boolean canStop();
    void addChangeListener(ChangeListener p_listener);
    void removeChangeListener(ChangeListener p_listener);
}
