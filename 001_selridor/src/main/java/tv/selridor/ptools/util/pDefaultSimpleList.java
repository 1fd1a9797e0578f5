/*
 * Keeps an ordered list that never holds null or duplicate (by equals) elements in an ArrayList,
 * and reports each change through the inherited listener host. Every add, insert, remove, update
 * and clear first changes the backing list, then fires the matching event, then calls updated() to
 * refresh the lastModified stamp. The static factory builds a list that mirrors a ThreadGroup: a
 * daemon Timer runs a task every second that drops threads that are no longer alive and adds newly
 * active ones. For threads that host change support, that task also passes their property changes
 * on as update events.
 */
package tv.selridor.ptools.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tv.selridor.ptools.string.pString;

public class pDefaultSimpleList extends pSimpleListListenerHost implements pHasName, pHasLastModified {

	
	/**
	 * Each run either shuts everything down once the group is destroyed, or first prunes dead
	 * threads and then adds active threads not yet listed, so one pass both shrinks and grows the
	 * list.
	 */
	static class pTimerTask_ThreadGroup extends TimerTask {

		private Timer m_timer;
		pDefaultSimpleList m_list;
		private ThreadGroup m_group;
		/**
		 * Passes a thread's property change on as an update event for the object returned by
		 * getContainer(); the cast assumes the event source is a pChangeSupportHost.
		 */
		private PropertyChangeListener m_listener = new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				m_list.fireUpdatedEvent(((pChangeSupportHost)evt.getSource()).getContainer());
				
			} 
			
		};

		public pTimerTask_ThreadGroup(Timer p_timer, pDefaultSimpleList p_list, ThreadGroup p_group) {
			m_timer = p_timer;
			m_list = p_list;
			m_group = p_group;
		}
		
		@Override
		public void run() {
			// Clearing fires a cleared event, and cancelling the timer stops any further runs of
			// this task.
			if (m_group.isDestroyed()) {
				m_list.clear();
				m_timer.cancel();
				return;
			}
			
			// Walks a snapshot array, so removeElement inside the loop does not disturb the
			// iteration.
			Object[] i_cthreads = m_list.getObjectList();
			for (int i=0; i < i_cthreads.length; i++) {
				if (i_cthreads[i] instanceof Thread) {
					if (!((Thread)i_cthreads[i]).isAlive()) {
						m_list.removeElement(i_cthreads[i]);
						// Detaches the listener so a dead thread's change support no longer calls
						// back into this list.
						if (i_cthreads[i] instanceof pHasChangeSupportHost) {
							((pHasChangeSupportHost)i_cthreads[i]).getChangeSupport().removePropertyChangeListener(m_listener);
						}
					}				
				}
			}

			// enumerate fills at most the array's length; if fewer threads are active, trailing
			// slots stay null, and addElement ignores nulls.
			Thread[] i_athreads = new Thread[m_group.activeCount()];
			m_group.enumerate(i_athreads);
			for (int i=0; i < i_athreads.length; i++) {
				if (m_list.contains(i_athreads[i])) {
					continue;
				}
				m_list.addElement(i_athreads[i]);
				if (i_athreads[i] instanceof pHasChangeSupportHost) {
					((pHasChangeSupportHost)i_athreads[i]).getChangeSupport().addPropertyChangeListener(m_listener);
				}
			}
			
		}
		
	}
	
	/**
	 * Backing store; addElement and insertElementAt keep it free of null and of duplicates by
	 * equals.
	 */
	private ArrayList<Object> m_data;
	private String m_data_name;
	/**
	 * Set when the object is built, then refreshed by updated() after each change made through the
	 * mutators.
	 */
	private long m_data_last_modified;
	
	{
		m_data_last_modified = System.currentTimeMillis();
	}
	
	public pDefaultSimpleList() {
		m_data = new ArrayList<>();
	}
	
	public pDefaultSimpleList(String p_id) {
		super(p_id);
		m_data = new ArrayList<>();
	}
	   
    public pDefaultSimpleList(int initCapacity) {
    	m_data = new ArrayList<>(initCapacity);
	}

    public pDefaultSimpleList(String p_id, int initCapacity) {
    	super(p_id);
    	m_data = new ArrayList<>(initCapacity);
	}

	/**
	 * Copies through addElement, so nulls and duplicates are dropped and an added event fires for
	 * each kept element; for example [a, null, a, b] becomes [a, b].
	 */
	public pDefaultSimpleList(List<?> p_list) {
		m_data = new ArrayList<>(p_list.size());
		for (int i=0; i < p_list.size(); i++) {
			addElement(p_list.get(i));
		}
	}
	
	public pDefaultSimpleList(String p_id, List<?> p_list) {
		super(p_id);
		m_data = new ArrayList<>(p_list.size());
		for (int i=0; i < p_list.size(); i++) {
			addElement(p_list.get(i));
		}
	}

	public pDefaultSimpleList(String p_id, pSimpleList p_list) {
		super(p_id);
		m_data = new ArrayList<>(p_list.size());
		for (Object i_obj : p_list.getObjectList()) {
			addElement(i_obj);
		}
		
	}

	/**
	 * A null array gives an empty list.
	 */
	public pDefaultSimpleList(Object[] p_list) {
		if (p_list != null) {
			m_data = new ArrayList<>(p_list.length);
			for (Object i_obj : p_list) {
				addElement(i_obj);
			}
		} else {
			m_data = new ArrayList<>();			
		}
	}

	@Override
	public String getName() {
		return m_data_name;
	}

	/**
	 * Fires a "name" property change carrying the old and new values.
	 */
	public void setName(String p_name) {
		String i_old_name = m_data_name;
		m_data_name = p_name;
		firePropertyChange("name",i_old_name,m_data_name);
	}

	/**
	 * Returns silently on null or on an element already present; otherwise it appends, fires the
	 * added event and refreshes the stamp.
	 */
	public void addElement(Object p_value) {
		if (p_value == null) {
			return;
		}
		if (m_data.contains(p_value)) {
			return;
		}
		m_data.add(p_value);
		fireObjectAddedEvent(p_value);
		updated();
	}

	public int indexOf(Object p_value) {
		return m_data.indexOf(p_value);
	}
	
	/**
	 * The ArrayList throws IndexOutOfBoundsException for a bad index; firstElement and lastElement
	 * throw the same way on an empty list.
	 */
	public Object elementAt(int p_index) {
		return m_data.get(p_index);
	}

	public Object firstElement() {
		return m_data.get(0);
	}

	public Object lastElement() {
		return m_data.get(m_data.size()-1);
	}
	
	/**
	 * Uses the same rejection rules as addElement; the index must lie between 0 and size().
	 */
	public void insertElementAt(Object p_value, int p_index) {
		if (p_value == null) {
			return;
		}
		if (m_data.contains(p_value)) {
			return;
		}
		m_data.add(p_index, p_value);
		fireObjectAddedEvent(p_value);
		updated();
	}

	/**
	 * Fires events only when something was actually removed.
	 */
	public void removeElement(Object p_value) {
		if (m_data.remove(p_value)) {
			fireObjectRemovedEvent(p_value);
			updated();
		}
	}

	public void removeElementAt(int p_index) {
		// Reads the value before removing it so the removed event can carry it.
		Object i_value = m_data.get(p_index);
		m_data.remove(p_index);
		fireObjectRemovedEvent(i_value);
		updated();
	}

	public void updateElement(Object p_value) {
		if (m_data.contains(p_value)) {
			fireUpdatedEvent(p_value);
			updated();
		}
	}

	/**
	 * Fires the cleared event even when the list was already empty.
	 */
	public void clear() {
		m_data.clear();
		fireClearedEvent();
		updated();
	}

	public boolean contains(Object p_value) {
		return m_data.contains(p_value);
	}
	
	@Override
	public Collection<Object> getCollection() {
		// Returns the backing list itself; changes made through it fire no events and leave the
		// stamp unchanged.
		return m_data; 
	}
	
	@Override
	public Object[] getObjectList() {
		return m_data.toArray(pObject.OBJECTS_EMPTY_ARRAY);
	}

	@Override
	public List<Object> getObjectList(Comparator<? super Object> p_comparator) {
		// Sorts a copy; a null comparator gives a copy in list order.
		if (p_comparator != null) {
			ArrayList<Object> i_sorted = new ArrayList<>(m_data);
			Collections.sort(i_sorted,p_comparator);
			return i_sorted;
		} else {
			return new ArrayList<>(m_data);
		}
	}

	@Override
	public int size() {
		return m_data.size();
	}

	/**
	 * Reorders in place without firing events or refreshing the stamp; sort behaves the same way.
	 */
	public void shuffle() {
		Collections.shuffle(m_data);
	}

	public void sort(Comparator<? super Object> c) {
		Collections.sort(m_data, c);
	}

	@Override
	public long lastModified() {
		return m_data_last_modified;
	}

	@Override
	public void updated() {
		m_data_last_modified = System.currentTimeMillis();
	}

	@Override
	public String toString() {
		String i_name = getName();
		return pString.isValid(i_name) ? i_name : super.toString();
	}

	/**
	 * The timer is a daemon, so it does not keep the JVM running. The first run comes after 10 ms
	 * and then every 1000 ms, so the returned list fills in asynchronously.
	 */
	public static pSimpleList createSimpleList(ThreadGroup p_group) {
		pDefaultSimpleList i_result = new pDefaultSimpleList();
		Timer i_timer = new Timer(true);
		i_timer.scheduleAtFixedRate(new pTimerTask_ThreadGroup(i_timer,i_result,p_group), 10, 1000);
		return i_result;
	}
	

}
