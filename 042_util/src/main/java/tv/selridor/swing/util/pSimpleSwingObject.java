/*
 * Stores values in the same lazily created map as pDefaultSwingObject, but without change
 * notification: both listener methods are empty, so no put is ever reported.
 */
package tv.selridor.swing.util;

import java.beans.PropertyChangeListener;
import java.util.List;

import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.util.pSmallHashMap_WithHashIndex;

public class pSimpleSwingObject implements pSwingObject{

	private pSmallHashMap_WithHashIndex<CharSequence, Object> m_data_values;

	public Object getValue(CharSequence p_key) {
		if(m_data_values!=null)
			return m_data_values.get(p_key);
		else
			return null;
	}

	public void putValue(String p_key, Object p_value) {
		if(m_data_values==null)
			m_data_values=new pSmallHashMap_WithHashIndex<CharSequence, Object>(16);

		// Because null deletes the key, getValue cannot tell a stored null apart from a key that
		// was never set.
		if(p_value!=null)
			m_data_values.put(p_key, p_value);
		else
			m_data_values.remove(p_key);
	}

	
	/*
	 * (non-Javadoc)
	 * @see tv.selridor.swing.util.pSwingObject#addPropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	public void addPropertyChangeListener(PropertyChangeListener p_listener)
	{
		
	}

	/*
	 * (non-Javadoc)
	 * @see tv.selridor.swing.util.pSwingObject#removePropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	public void removePropertyChangeListener(PropertyChangeListener p_listener)
	{
		
	}

	
	public List<CharSequence> keyList()
	{
		return (m_data_values!=null?m_data_values.keyList():pCharSequenceUtil.CHARSEQUENCES_EMPTY_LIST);
	}

	public void clear()
	{
		if(m_data_values!=null)
			m_data_values.clear();
	}
}
