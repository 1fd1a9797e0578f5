package tv.selridor.swing.util;

import java.beans.PropertyChangeListener;
import java.util.List;

import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.util.pSmallHashMap_WithHashIndex;

/**
 * <p>
 * Simple, thin, default implementation of data
 * storage for properties in {@link pSwingObject}s.
 * </p>
 */
public class pSimpleSwingObject

    implements pSwingObject {
    
    /**
     * Allocated only when a non-null value is first stored. Until then every read treats the
     * object as empty.
     */
    private pSmallHashMap_WithHashIndex<CharSequence, Object> m_data_values;
    
    /* (non-Javadoc)
     * @see tv.selridor.swing.util.pSwingObject#getValue(java.lang.CharSequence)
     */
    @Override
    public Object getValue(CharSequence p_key) {
        return (m_data_values != null) ? m_data_values.get (p_key) : null;
    }

    /* (non-Javadoc)
     * @see tv.selridor.swing.util.pSwingObject#putValue(java.lang.String, java.lang.Object)
     */
    @Override
    public Object putValue(String p_key, Object p_value) {
        
        // A null value removes the key, so stored values are never null. Unlike
        // pDefaultSwingObject, no change event is fired on any path.
        if (p_value != null) {
            // Same initial capacity as pDefaultSwingObject.
            if (m_data_values == null) { m_data_values = new pSmallHashMap_WithHashIndex<CharSequence, Object>(16); }
            return m_data_values.put (p_key, p_value);
        }
        if (m_data_values != null) {
            return m_data_values.remove (p_key);
        }
        // Nothing was ever stored, so a null value has nothing to remove.
        return null;
        
    }
    
    /**
     * Returns the keys of the stored values.
     */
    public List<CharSequence> keyList() {
        // Returns a shared empty list while nothing has ever been stored.
        return m_data_values != null ? m_data_values.keyList() : pCharSequenceUtil.CHARSEQUENCES_EMPTY_LIST;
    }
    
    /**
     * Removes all stored values.
     */
    public void clear() {
        if (m_data_values != null) {
            m_data_values.clear();
        }
    }

    /* (non-Javadoc)
     * @see javax.swing.Action#addPropertyChangeListener(java.beans.PropertyChangeListener)
     * 
     * Listeners are not supported.
     */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener p_listener) {
    }
    
    /* (non-Javadoc)
     * @see javax.swing.Action#removePropertyChangeListener(java.beans.PropertyChangeListener)
     * 
     * Listeners are not supported.
     */
    @Override
    public void removePropertyChangeListener(PropertyChangeListener p_listener) {
    }
}
