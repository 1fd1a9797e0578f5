/*
 * Holds string-keyed values in a map created on first write, and reports each real change through
 * the inherited property-change support. A null value removes its key. A put that leaves the value
 * the same fires nothing. The nested Timer subclass forwards its value and listener calls to a
 * private instance, so a Swing timer can carry the same data and notifications.
 */
package tv.selridor.swing.util;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Timer;

import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pSmallHashMap_WithHashIndex;

public class pDefaultSwingObject extends pChangeSupportHost implements pSwingObject{
	public static class pTimer_DefaultSwingObject extends Timer implements pSwingObject{

		private static final long serialVersionUID = -2093124271533122705L;

		/**
		 * Property changes from putValue reach only listeners added through this timer's
		 * addPropertyChangeListener, not its action listeners.
		 */
		private pDefaultSwingObject m_data=new pDefaultSwingObject();

		public pTimer_DefaultSwingObject(boolean p_repeats,int delay, ActionListener listener)
		{
			super(delay,listener);
			// A Swing Timer repeats by default, so passing false makes it fire once after the
			// delay.
			setRepeats(p_repeats);
		}


		public Object getValue(CharSequence p_key)
		{
			return m_data.getValue(p_key);
		}

		public void putValue(String p_key,Object p_value)
		{
			m_data.putValue(p_key, p_value);
		}

		public void addPropertyChangeListener(PropertyChangeListener listener)
		{
			m_data.addPropertyChangeListener(listener);
		}

		public void removePropertyChangeListener(PropertyChangeListener listener)
		{
			m_data.removePropertyChangeListener(listener);
		}
	}


	/**
	 * Stays null until the first putValue, so reads before then return null and keyList returns
	 * the shared empty list.
	 */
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

		// The old value is read before the update so that, for example, putting "x" over "x", or
		// null over an absent key, returns below without an event.
		Object i_old=m_data_values.get(p_key);

		if(p_value!=null)
			m_data_values.put(p_key, p_value);
		else
			m_data_values.remove(p_key);

		if(i_old==null && p_value==null)
			return;
		if(i_old!=null && p_value!=null && i_old.equals(p_value))
			return;

		firePropertyChange(p_key, i_old,p_value);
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
