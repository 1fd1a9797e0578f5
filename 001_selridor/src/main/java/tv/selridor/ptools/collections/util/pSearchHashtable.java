/*
 * Maps values both by exact key and by regular expression. get tries the HashMap of exact keys
 * first, then matches the key's string form against the patterns in the order they were put and
 * returns the first hit. Both tables are created lazily by the first put of each kind, sized by a
 * capacity that ensureCapacity can change beforehand. Every method tolerates a table that is still
 * null. dispose clears both tables and drops them, so a later put starts fresh ones.
 */
package tv.selridor.ptools.collections.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import tv.selridor.ptools.util.pSimpleListListenerHost;

public class pSearchHashtable< K, V > extends pSimpleListListenerHost {

	/* -------------------------------------------------------------------------------------------------------------- *
	 * F I E L D S
	 * -------------------------------------------------------------------------------------------------------------- */

	private HashMap< K, V > m_data_table_objects;
	/**
	 * Kept in insertion order so the earliest-put matching pattern wins; putting an existing
	 * pattern again keeps its old position and replaces only the value.
	 */
	private LinkedHashMap< Pattern, V > m_data_table_patterns;
	/**
	 * Initial capacity for both tables, read only at the moment each one is lazily created; 16
	 * equals HashMap's default.
	 */
	private int m_data_capacity = 16;

	/* -------------------------------------------------------------------------------------------------------------- *
	 * C O N S T R U C T O R S
	 * -------------------------------------------------------------------------------------------------------------- */

	public pSearchHashtable( ) {
		// super
	}

	public pSearchHashtable( String p_id ) {
		super( p_id );
	}

	@Override
	public void dispose( ) {
		clear( );
		m_data_table_objects = null;
		m_data_table_patterns = null;
	}

	/* -------------------------------------------------------------------------------------------------------------- *
	 * P U B L I C   I N T E R F A C E
	 * -------------------------------------------------------------------------------------------------------------- */

	public void ensureCapacity( int p_capacity ) {
		// only positive capacities are accepted; used when the tables are created
		if( p_capacity > 0 ) {
			// A table that already exists keeps its size: ensureCapacity(64) after the first
			// put(K, V) affects only the pattern table, and only if it is still null.
			m_data_capacity = p_capacity;
		}
	}

	public void put( K p_key, V p_value ) {
		if( m_data_table_objects == null ) {
			m_data_table_objects = new HashMap< K, V >( m_data_capacity );
		}
		m_data_table_objects.put( p_key, p_value );
	}

	public void put( Pattern p_pattern, V p_value ) {
		if( m_data_table_patterns == null ) {
			m_data_table_patterns = new LinkedHashMap< Pattern, V >( m_data_capacity );
		}
		m_data_table_patterns.put( p_pattern, p_value );
	}

	public V get( K p_key ) {
		// search key
		V i_result = ( ( m_data_table_objects != null ) ? m_data_table_objects.get( p_key ) : null );
		// A key stored with a null value is treated as absent and falls through to the pattern
		// search.
		if( i_result != null ) {
			return i_result;
		}

		// check pattern
		String i_str = toString( p_key );
		if( i_str != null && m_data_table_patterns != null ) {
			for( Pattern i_pattern : m_data_table_patterns.keySet( ) ) {
				// The whole string must match: the pattern [0-9]+ matches "42" but not "a42".
				if( i_pattern.matcher( i_str ).matches( ) ) {
					return m_data_table_patterns.get( i_pattern );
				}
			}
		}

		return null;
	}

	public V remove( K p_key ) {
		// search key
		if( m_data_table_objects != null ) {
			// Affects only exact keys; patterns are removed through remove(Pattern).
			return m_data_table_objects.remove( p_key );
		}
		return null;
	}

	public V remove( Pattern p_pattern ) {
		// search key
		if( m_data_table_patterns != null ) {
			return m_data_table_patterns.remove( p_pattern );
		}
		return null;
	}

	public boolean contains( Object value ) {
		// Both tables are searched by value with a linear scan each.
		if( m_data_table_objects != null && m_data_table_objects.containsValue( value ) )
			return true;
		if( m_data_table_patterns != null && m_data_table_patterns.containsValue( value ) )
			return true;
		return false;
	}

	public boolean containsValue( Object value ) {
		return contains( value );
	}

	public boolean containsKey( Object key ) {
		if( m_data_table_objects != null && m_data_table_objects.containsKey( key ) )
			return true;
		// Pattern keys compare by identity, since Pattern does not override equals, so only the
		// same instance that was put is found.
		if( m_data_table_patterns != null && m_data_table_patterns.containsKey( key ) )
			return true;
		return false;
	}

	public void clear( ) {
		if( m_data_table_objects != null ) {
			m_data_table_objects.clear( );
		}
		if( m_data_table_patterns != null ) {
			m_data_table_patterns.clear( );
		}
	}

	/**
	 * Subclasses override this to choose the text that patterns are matched against.
	 */
	public String toString( K p_key ) {
		return p_key.toString( );
	}

}
