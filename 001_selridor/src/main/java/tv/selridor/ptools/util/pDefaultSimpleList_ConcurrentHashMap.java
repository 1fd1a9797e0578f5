/*
 * Offers two map-backed listener hosts that expose their values as a simple list: the outer
 * generic class keys a ConcurrentHashMap by K, and the nested class keys a map from
 * pConcurrentHashMapUtil by CharSequence. In both, put, remove and clear do nothing when the
 * read-only flag is set. Otherwise they change the map, fire the matching event and refresh the
 * lastModified stamp. updated(V) only fires an update event for a non-null value already stored
 * and leaves the stamp alone. Lists are snapshots of the values, sorted when a comparator is
 * given.
 */
package tv.selridor.ptools.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import tv.selridor.ptools.string.pString;

public class pDefaultSimpleList_ConcurrentHashMap<K,V> extends pSimpleListListenerHost implements pHasName {

	/**
	 * Its read-only flag is set false in the initializer and no member changes it, so its mutators
	 * always act.
	 */
	public static class pDefaultSimpleList_ConcurrentHashMap_CaseInsensitiveCharSequence<V> extends pSimpleListListenerHost implements pHasName  { // String or CharSequence (Case insensitive)
		
		private pConcurrentHashMapUtil.pConcurrentHashMap_CaseInsensitiveCharSequence<V> m_data;
		private long m_data_last_modified;
		private boolean m_data_readonly;
		private String m_data_name;
		
		{
			m_data = new pConcurrentHashMapUtil.pConcurrentHashMap_CaseInsensitiveCharSequence<>();
			m_data_last_modified = System.currentTimeMillis();
			m_data_readonly = false;
		}
		

		public boolean isReadOnly() {
			return m_data_readonly;
		}

		public long lastModified() {
			return m_data_last_modified;
		}
		
		public V get(CharSequence p_key) {
			return m_data.get(p_key);
		}

		public V get(CharSequence p_key, int p_start, int p_end) {
			return m_data.get(p_key,p_start,p_end);
		}
		
		/**
		 * Fires an added event even when the key already existed and its value was replaced.
		 */
		public void put(CharSequence p_key, V p_value) {
			if (isReadOnly()) {
				return;
			}
			m_data.put(p_key, p_value);
			fireObjectAddedEvent(p_value);
			updated();
		}

		/**
		 * Returns null both when read-only and when the key was absent; events and the stamp
		 * change only when a value came back.
		 */
		public V remove(CharSequence p_key) {
			
			if (isReadOnly()) {
				return null;
			}
			
			V i_value = m_data.remove(p_key);
			if (i_value != null) {
				fireObjectRemovedEvent(i_value);
				updated();
			}
			return i_value;
		}

		public void clear() {
			if (isReadOnly()) {
				return;
			}
			
			m_data.clear();
			fireClearedEvent();
			updated();
		}

		public Set<CharSequence> keySet() {
			return m_data.keySet();
		}
		
		public Collection<V> values() {
			return m_data.values();
		}
		
		@Override
		public Object[] getObjectList() {
			// Order follows the map's iteration order, not insertion order; pass a comparator to
			// the other overload for a fixed order.
			return m_data.values().toArray(pObject.OBJECTS_EMPTY_ARRAY);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public List<Object> getObjectList(Comparator p_comparator) {
			if (p_comparator != null) {
				ArrayList i_sorted = new ArrayList<>(m_data.values());
				Collections.sort(i_sorted,p_comparator);
				return i_sorted;
			} else {
				return new ArrayList<>(m_data.values());
			}
		}

		@Override
		public int size() {
			return m_data.size();
		}

		public boolean containsKey(CharSequence key) {
			return m_data.containsKey(key);
		}

		public boolean containsValue(V value) {
			return m_data.containsValue(value);
		}

		/**
		 * Checks for null first and then scans the values, so the cost grows with the map's size.
		 */
		public void updated(V p_value) {
			if (p_value == null) {
				return;
			}
			if (!containsValue(p_value)) {
				return;
			}
			fireUpdatedEvent(p_value);
		}

		private void updated() {
			m_data_last_modified = System.currentTimeMillis();
		}

		@Override
		public String getName() {
			return m_data_name;
		}

		/**
		 * Unlike pDefaultSimpleList, setting the name fires no property change.
		 */
		public void setName(String p_name) {
			m_data_name = p_name;
		}


		@Override
		public String toString() {
			if (pString.isValid(m_data_name)) {
				return m_data_name;
			} else {
				return super.toString();
			}
		}
		
	}
	
	private ConcurrentHashMap<K,V> m_data;
	private long m_data_last_modified;
	/**
	 * Only the boolean constructor sets this; the int-capacity constructor leaves it false.
	 */
	private boolean m_data_readonly;
	private String m_data_name;
	
	{
		m_data_last_modified = System.currentTimeMillis();
		m_data_readonly = false;
	}
	
	public pDefaultSimpleList_ConcurrentHashMap() {
		this(false);
	}
	
	/**
	 * Builds a writable instance and then assigns the id through changeID.
	 */
	public pDefaultSimpleList_ConcurrentHashMap(String p_id) {
		this(false);
		this.changeID(p_id);
	}
	
	public pDefaultSimpleList_ConcurrentHashMap(int initialCapacity) {
		m_data = new ConcurrentHashMap<>(initialCapacity);
	}
	
	public pDefaultSimpleList_ConcurrentHashMap(boolean p_readonly) {
		m_data_readonly = p_readonly;
		m_data = new ConcurrentHashMap<>();
	}

	public boolean isReadOnly() {
		return m_data_readonly;
	}

	public long lastModified() {
		return m_data_last_modified;
	}
	
	public V get(K p_key) {
		return m_data.get(p_key);
	}

	/**
	 * ConcurrentHashMap rejects a null key or value with NullPointerException, which is thrown
	 * before any event fires.
	 */
	public void put(K p_key, V p_value) {
		if (isReadOnly()) {
			return;
		}
		m_data.put(p_key, p_value);
		fireObjectAddedEvent(p_value);
		updated();
	}

	/**
	 * ConcurrentHashMap.remove throws NullPointerException on a null key.
	 */
	public V remove(K p_key) {
		if (isReadOnly()) {
			return null;
		}
		V i_value = m_data.remove(p_key);
		if (i_value != null) {
			fireObjectRemovedEvent(i_value);
			updated();
		}
		return i_value;
	}

	public void clear() {
		if (isReadOnly()) {
			return;
		}
		m_data.clear();
		fireClearedEvent();
		updated();
	}

	/**
	 * keySet and values are live views; removing through them fires no events and leaves the stamp
	 * unchanged.
	 */
	public Set<K> keySet() {
		return m_data.keySet();
	}
	
	public Collection<V> values() {
		return m_data.values();
	}
	
	@Override
	public Object[] getObjectList() {
		return m_data.values().toArray(pObject.OBJECTS_EMPTY_ARRAY);
	}

	/**
	 * Copies the values into a new list, so sorting never reorders the map itself.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public List<Object> getObjectList(Comparator p_comparator) {
		if (p_comparator != null) {
			ArrayList i_sorted = new ArrayList<>(m_data.values());
			Collections.sort(i_sorted,p_comparator);
			return i_sorted;
		} else {
			return new ArrayList<>(m_data.values());
		}
	}

	@Override
	public int size() {
		return m_data.size();
	}

	public boolean containsKey(K key) {
		return m_data.containsKey(key);
	}

	public boolean containsValue(V value) {
		return m_data.containsValue(value);
	}

	/**
	 * The null check comes first because ConcurrentHashMap.containsValue throws on null.
	 */
	public void updated(V p_value) {
		if (p_value == null) {
			return;
		}
		if (!containsValue(p_value)) {
			return;
		}
		fireUpdatedEvent(p_value);
	}

	private void updated() {
		m_data_last_modified = System.currentTimeMillis();
	}

	@Override
	public String getName() {
		return m_data_name;
	}

	public void setName(String p_name) {
		m_data_name = p_name;
	}


	@Override
	public String toString() {
		if (pString.isValid(m_data_name)) {
			return m_data_name;
		} else {
			return super.toString();
		}
	}
	
}
