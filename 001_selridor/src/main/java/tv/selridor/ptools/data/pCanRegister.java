package tv.selridor.ptools.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import tv.selridor.ptools.util.pChangeSupportHost;

/**
 * Registration interface.
 */

public interface pCanRegister {
    /** Empty array that can be returned by implementations when they don't have any registrations. */
    public static pCanRegister[] OBJECTS_EMPTY_ARRAY = new pCanRegister[0];
    
    /**
     * Requests registration by implementors. 
     */
    public void register();
    
    /**
     * Requests unregistration by implementors.
     */
    public void unregister();
    
    /**
     * This abstract class extends pCanRegister for PropertyChangeListener interface by making register() and unregister() methods available. 
     */
    public static abstract class pDefault_PropertyChangeListener implements PropertyChangeListener, pCanRegister {
        private pChangeSupportHost m_host;
        private String m_parent_id;
        private boolean m_flag_registered = false;

        /**
         * Create a new register and initializes the host and identifier.
         * @param host {@link pChangeSupportHost} is used for listener registration.
         * @param id Identifier of the parent-container that maintains and sends property change events.
         */
        public pDefault_PropertyChangeListener(pChangeSupportHost host, String id) {
            // Construction does not register; register() must be called before events arrive.
            m_host = host;
            m_parent_id = id;
        }

        /**{@inheritDoc}*/
        @Override
        public void register() {
            if (!m_flag_registered) {
                // The flag is set after the host call, so a throwing host leaves the listener
                // marked unregistered.
                m_host.addPropertyChangeListener(m_parent_id, this);
                m_flag_registered = true;
            }
        }

        /**{@inheritDoc}*/
        @Override
        public void unregister() {
            if (m_flag_registered) {
                // Removal uses the same host and id that registration used; both are fixed at
                // construction.
                m_host.removePropertyChangeListener(m_parent_id, this);
                m_flag_registered = false;
            }
        }

        /**
         * Tells if this register already registered.
         * @return true if the register was successfully registered, otherwise false.  
         */
        public boolean isRegistered() {
            // Reflects only calls made through register() and unregister(), not changes made
            // directly on the host.
            return m_flag_registered;
        }

        /**{@inheritDoc}*/
        @Override
        public abstract void propertyChange(PropertyChangeEvent event);
    }
}
