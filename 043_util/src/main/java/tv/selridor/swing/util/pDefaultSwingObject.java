/*
 * Stores named properties for a pSwingObject in a map that is allocated only when the first
 * non-null value is put, and reports changes through the inherited change-support methods. A null
 * value acts as removal, and a change event is fired only when the stored value actually changes,
 * so repeated puts of an equal value stay silent. The nested Timer subclass cannot extend this
 * class as well, so it holds its own instance and forwards property access and listener
 * registration to it.
 */
package tv.selridor.swing.util;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Timer;

import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pSmallHashMap_WithHashIndex;

/**
 * <p>
 * Simple, thin, default implementation of data
 * storage for properties in {@link pSwingObject}.
 * </p>
 */
public class pDefaultSwingObject

    extends pChangeSupportHost

    implements pSwingObject {
    
    /**
     * Null until the first non-null putValue; getValue, keyList and clear all treat null as an
     * empty store.
     */
    private pSmallHashMap_WithHashIndex<CharSequence, Object> m_data_values;
    
    /**
     * <p>
     * A {@link Timer} which also stores properties as a {@link pSwingObject},
     * delegating to an internal {@link pDefaultSwingObject}.
     * </p>
     */
    public static class pTimer_DefaultSwingObject extends Timer implements pSwingObject {
        
        private static final long serialVersionUID = -2093124271533122705L;
        
        /**
         * Every property and listener call of the timer is forwarded to this instance, so the
         * properties and listeners live here and not in the Timer itself.
         */
        private final pDefaultSwingObject m_data = new pDefaultSwingObject();
        
        public pTimer_DefaultSwingObject(boolean p_repeats, int delay, ActionListener listener) {
            super(delay, listener);
            // Timer's constructor has no repeats argument, so the flag is applied right after
            // construction; false makes the timer fire once per start.
            setRepeats (p_repeats);
        }
        
        /* (non-Javadoc)
         * @see tv.selridor.swing.util.pSwingObject#getValue(java.lang.CharSequence)
         */
        @Override
        public Object getValue(CharSequence p_key) {
            return m_data.getValue(p_key);
        }

        /* (non-Javadoc)
         * @see tv.selridor.swing.util.pSwingObject#putValue(java.lang.String, java.lang.Object)
         */
        @Override
        public Object putValue(String p_key, Object p_value) {
            return m_data.putValue(p_key, p_value);
        }

        /* (non-Javadoc)
         * @see javax.swing.Action#addPropertyChangeListener(java.beans.PropertyChangeListener)
         */
        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {
            m_data.addPropertyChangeListener(listener);
        }

        /* (non-Javadoc)
         * @see javax.swing.Action#removePropertyChangeListener(java.beans.PropertyChangeListener)
         */
        @Override
        public void removePropertyChangeListener(PropertyChangeListener listener) {
            m_data.removePropertyChangeListener(listener);
        }
        
    }// pDefaultSwingObject.pTimer_DefaultSwingObject
    
    /* (non-Javadoc)
     * @see tv.selridor.swing.util.pSwingObject#getValue(java.lang.CharSequence)
     */
    @Override
    public Object getValue(CharSequence p_key) {
        if (m_data_values != null) {
            return m_data_values.get (p_key);
        }
        return null;
    }

    /* (non-Javadoc)
     * @see tv.selridor.swing.util.pSwingObject#putValue(java.lang.String, java.lang.Object)
     */
    @Override
    public Object putValue(String p_key, Object p_value) {
        
        // Removing from a store that was never created needs no map, so a null value returns null
        // here without allocating or firing.
        if (m_data_values == null) {
            if (p_value == null) {
                return null;
            }
            m_data_values = new pSmallHashMap_WithHashIndex<CharSequence, Object>(16);
        }
        final Object i_old;
        // A null value is treated as removal, so the map never holds null values and a null from
        // getValue means the key is absent.
        if (p_value != null) {
            i_old = m_data_values.put (p_key, p_value);
        }
        else {
            i_old = m_data_values.remove (p_key);
        }
        // Events fire only on a real change. Example: the first putValue("a", 1) gets a null old
        // value back from put and fires null to 1; a second putValue("a", 1) finds an equal old
        // value and returns silently; putValue("a", null) removes 1 and fires 1 to null.
        if (i_old == null && p_value == null) { return i_old; }
        if (i_old != null && p_value != null && i_old.equals (p_value)) { return i_old; }
        
        // Fire event
        //
        firePropertyChange(p_key, i_old, p_value);
        
        return i_old;
    }
    
    /**
     * Returns the keys of the stored values.
     */
    public List<CharSequence> keyList() {
        return m_data_values != null ? m_data_values.keyList() : pCharSequenceUtil.CHARSEQUENCES_EMPTY_LIST;
    }
    
    /**
     * Removes all stored values without firing change events.
     */
    public void clear() {
        if (m_data_values != null) {
            m_data_values.clear();
        }
    }
}
