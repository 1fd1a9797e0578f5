package tv.selridor.ptools.util;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import tv.selridor.ptools.string.pSubString;

/**
 * <p>
 * Utilities around concurrent maps. Offers a case insensitive concurrent map keyed by
 * {@link CharSequence}, which can be searched with any char sequence or a sub range of it.
 * </p>
 * @see ConcurrentHashMap
 */
public class pConcurrentHashMapUtil {
	// @Class Logic
	//-------------------------------------------------------------
	//-- Static Info
	//-------------------------------------------------------------
	public static class pConcurrentHashMap_CaseInsensitiveCharSequence<V>{
		//-------------------------------------------------------------
		// @SubString
		//-------------------------------------------------------------
		//-- Private class used for lookups: its hash is the hash of the lower case text, and it equals strings ignoring case
		private static class pSubString_LowerCase extends pSubString{
			//-------------------------------------------------------------
			// @Constructor
			//-------------------------------------------------------------
			/**
			 * Default Constructor
			 */
			public pSubString_LowerCase(String p_str, int p_start, int p_end) {
				super(p_str, p_start, p_end);
			}
			
			//-------------------------------------------------------------
			// @Object
			//-------------------------------------------------------------
			/**
			 * Return the Lower Case Hash Code
			 */
			@Override public int hashCode() {
				// The String.hashCode formula over lower-cased characters, so it equals the hash
				// of the lower-case String that put stored. Example: "Ab" gives 31*97 + 98 = 3105,
				// the same as "ab".hashCode().
				int h = 0;
				
				// An empty range hashes to 0, as the empty String does.
				if (this.m_length > 0) {
					for (int i=0; i < m_length; i++){
						h = 31*h + Character.toLowerCase(m_data_str.charAt(m_start+i));
					}
					return h;
				}
				return h;
			}
			
			/**
			 * Returns <code>true</code> if the specified object is a {@link pSubString} or a
			 * {@link String} whose characters match this sub string, ignoring case.
			 *
			 * @param   anObject   the object to compare against.
			 * @return  <code>true</code> if the objects are equal; <code>false</code>
			 *          otherwise.
			 * @see     #hashCode()
			 */
			@Override public boolean equals(Object anObject) {
				if (this == anObject) {
					return true;
				}

				if (anObject instanceof pSubString) {
					pSubString anotherString = (pSubString)anObject;
					
					// The same range of the same String instance matches without comparing
					// characters.
					if (m_data_str == anotherString.getString() && (m_start == anotherString.startIndex() && m_end == anotherString.endIndex())){
						return true;//The same range of the same string
					}
					
					// Lengths are checked first, so regionMatches compares the whole range and a
					// prefix never counts as a match.
					if (m_length == anotherString.length()){
						if (m_data_str.regionMatches(true, m_start, anotherString.getString(), anotherString.startIndex(), m_length)) {
							return true;
						}
					}
					return false;
				}
				// Stored keys are the lower-case Strings made by put. A lookup succeeds when the
				// map compares this key against them through this branch.
				if (anObject instanceof String) {
					String anotherString = (String)anObject;
					if (m_length == anotherString.length()){
						return m_data_str.regionMatches(true, m_start, anotherString, 0, m_length);
					}
				}
				return false;
			}
		}
		
		//-------------------------------------------------------------
		// @Data
		//-------------------------------------------------------------
		private static final ThreadLocal<pSubString_LowerCase> m_data_substring = new ThreadLocal<pSubString_LowerCase>() {
			// Each thread gets its own reusable lookup key, so get and remove allocate nothing and
			// threads never share this mutable instance.
			@Override protected pSubString_LowerCase initialValue() {
				return new pSubString_LowerCase("",0,0);
			}
		};
		/**
		 * Keys in here are only the lower-case Strings created by put.
		 */
		private ConcurrentHashMap<CharSequence, V> m_data = new ConcurrentHashMap<>();
		
		//-------------------------------------------------------------
		// @Map
		//-------------------------------------------------------------
		/**
		 * Returns the value to which the specified key is mapped, or {@code null} if this map contains no mapping for the key.
		 * @param p_key the key whose associated value is to be returned
		 * @return the value to which the specified key is mapped
		 */
		public V get(CharSequence p_key) {
			// A null key is rejected up front with IllegalArgumentException, instead of reaching
			// the map.
			if (p_key == null) throw new IllegalArgumentException("Key cannot be null");
			pSubString_LowerCase i_sstring = m_data_substring.get();
			// The reused lookup key is pointed at p_key. It is only valid until the next call on
			// this thread, so it must never be stored in the map.
			i_sstring.init(p_key, 0);
			return m_data.get(i_sstring);
		}
		
		/**
		 * Returns the value to which the specified range of the key is mapped, or {@code null} if this map contains no mapping for it.
		 * @param p_key the key whose associated value is to be returned
		 * @return the value to which the specified key is mapped
		 */
		public V get(CharSequence p_key, int p_start, int p_end) {
			if (p_key == null) throw new IllegalArgumentException("Key cannot be null");
			pSubString_LowerCase i_sstring = m_data_substring.get();
			i_sstring.init(p_key, p_start, p_end);
			return m_data.get(i_sstring);
		}
		
		/**
		 * Associates the specified value with the lower case form of the specified key in this map. If the map previously contained a mapping for the key, the old value is replaced.
		 * @param p_key key with which the specified value is to be associated 
		 * @param p_value value to be associated with the specified key
		 * @return the previous value associated with key, or null if there was no mapping for key.
		 */
		public V put(CharSequence p_key, V p_value) {
			if (p_key == null) throw new IllegalArgumentException("Key cannot be null");
			// Stored under the lower-case form, so "Key" and "KEY" replace each other. Example:
			// put("Name", 1), then get("NAME") returns 1.
			return m_data.put(p_key.toString().toLowerCase(Locale.ROOT), p_value);
		}

		/**
		 * Removes the mapping for the key from this map if present.
		 * @param p_key key whose mapping is to be removed from the map
		 * @return the previous value associated with key, or null if there was no mapping for key
		 */
		public V remove(CharSequence p_key) {
			if (p_key == null) throw new IllegalArgumentException("Key cannot be null");
			pSubString_LowerCase i_sstring = m_data_substring.get();
			i_sstring.init(p_key, 0);
			return m_data.remove(i_sstring);
		}
		
		
		/**
		 * Returns a {@link Set} view of the keys contained in this map.
		 * The set is backed by the map, so changes to the map are reflected in the set, and vice-versa. 
		 * @return the set view
		 */
		public Set<CharSequence> keySet(){
			// The returned keys are the stored lower-case forms, not the text given to put.
			return m_data.keySet();
		}
		
		/**
		 * Removes all of the mappings from this map.
		 */
		public void clear() {
			m_data.clear();
		}
		
		
		/**
		 * Returns a Collection view of the values contained in this map. 
		 * The collection is backed by the map, so changes to the map are reflected in the collection, and vice-versa. 
		 * @return the collection view
		 */
		public Collection<V> values() {
			return m_data.values();
		}
		
		/**
		 * Returns true if this map contains a mapping for the specified key.
		 * @param p_key key whose presence in this map is to be tested
		 * @return true if this map contains a mapping for the specified key.
		 */
		public boolean containsKey(CharSequence p_key) {
			if (p_key == null) throw new IllegalArgumentException("Key cannot be null");
			pSubString_LowerCase i_sstring = m_data_substring.get();
			i_sstring.init(p_key, 0);
			return m_data.containsKey(i_sstring);
		}

		/**
		 * Returns true if this map maps one or more keys to the specified value. Note: This method may require a full traversal of the map, and is much slower than method containsKey.
		 * @param p_value value whose presence in this map is to be tested
		 * @return true if this map maps one or more keys to the specified value
		 */
		public boolean containsValue(V p_value) {
			return m_data.containsValue(p_value);
		}

		/**
		 * Returns the number of key value mappings in this map.
		 * @return the number of key value mappings in this map
		 */
		public int size() {
			return m_data.size();
		}
	}
	
	//-------------------------------------------------------------
	//-- Constructors
	//-------------------------------------------------------------
	/**
	 * Private constructor-only to allow function only access.
	 */
	private pConcurrentHashMapUtil() {
	}
}
