package tv.selridor.ptools.util;

import java.util.Hashtable;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.selridor.ptools.string.pString;

/**
 * <p>
 * A {@link pHasValues} which is thread safe using a reentrant read write lock.
 * Values are stored lazily in a {@link Hashtable}; putting a null value removes the key.
 * </p>
 */
public class pConcurrentDefaultHasValues implements pHasValues{
	//-------------------------------------------------------------
	// @Data
	//-------------------------------------------------------------
	private Hashtable<CharSequence, Object> m_data_values;
	/**
	 * One lock guards both the lazy creation of m_data_values and every access to it. Readers
	 * share the read lock, and putValue takes the write lock.
	 */
	private ReentrantReadWriteLock m_cache_lock = new ReentrantReadWriteLock();
	
	
	//-------------------------------------------------------------
	// @Constructors
	//-------------------------------------------------------------
	/**
	 * Default Constructor
	 */
	public pConcurrentDefaultHasValues () {
	}
	
	/**
	 * A simple constructor allowing one value to added
	 */
	public pConcurrentDefaultHasValues (String p_name, Object p_value) {
		// A null p_value stores nothing here; the map is not even created.
		putValue(p_name, p_value);
	}
	
	
	//-------------------------------------------------------------
	// @Override
	//-------------------------------------------------------------
	/**
	 * This override returns all the values and keys as a multi line string, skipping keys that start with '!'
	 */
	@Override public String toString () {
		m_cache_lock.readLock().lock();
		try {
			if (m_data_values != null){
				StringBuilder i_result = new StringBuilder();
				for (CharSequence i_key : m_data_values.keySet()){
					// Keys starting with '!' are kept in the map but left out of this text.
					if (i_key.charAt(0) == '!') {
						continue;
					}
					i_result.append("    ");
					i_result.append(i_key);
					i_result.append(':');
					i_result.append(' ');
					
					//-- Read the value
					String i_value = Objects.toString(m_data_values.get(i_key));
					
					//--Append it by adding a new line and prefix if needed - this is to make multi line values look better
					if (i_value.contains("\n")){
						i_result.append('\n');
						pString.addPrefix(i_result, i_value, "    ");
					}else{
						// Example: key "a" with value 5 appends "    a: 5" followed by a newline.
						i_result.append(i_value);
					}
					i_result.append('\n');
				}
				return i_result.toString();
			}
		} finally {
			m_cache_lock.readLock().unlock();
		}
		// Reached only when no value was ever stored; an empty map gives "" too.
		return "";
	}
	
	
	//-------------------------------------------------------------
	// @HasValues - Add/Remove functionality
	//-------------------------------------------------------------
	/**
	 * Return the value for a user property
	 * @return the value of the property assigned to the given key
	 * @see pHasValues#getValue(java.lang.CharSequence)
	 */
	@Override public Object getValue(CharSequence p_key) {
		m_cache_lock.readLock().lock();
		try {
			return m_data_values != null ? m_data_values.get(p_key) : null;
		} finally {
			m_cache_lock.readLock().unlock();
		}
	}

	/**
	 * Add a property value to the object
	 * @param p_key the key for the value
	 * @param p_value the value to assign
	 * @see pHasValues#putValue(String, Object)
	 */
	@Override public void putValue(String p_key, Object p_value) {
		m_cache_lock.writeLock().lock();
		try {
			// A null value means removal. Hashtable rejects null values, and the map is never
			// created just to remove. A null p_key makes Hashtable throw NullPointerException.
			if (p_value == null){
				if (m_data_values != null) {
					m_data_values.remove(p_key);
				}
				return;
			}
			
			//-- Init fields if needed
			if (m_data_values == null){
				m_data_values = new Hashtable<CharSequence, Object>();
			}
			
			//-- Add value
			m_data_values.put(p_key, p_value);
		} finally {
			m_cache_lock.writeLock().unlock();
		}
	}
}
