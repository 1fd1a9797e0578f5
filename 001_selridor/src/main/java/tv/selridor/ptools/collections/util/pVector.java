/*
 * Wraps a Vector as an element list that rejects duplicates, and rejects nulls on append, and
 * reports each change to listeners. Each mutator changes the backing Vector first, then calls the
 * matching fire method, then the overridable updated hook, so listeners see the new contents.
 * Reads and copies go straight to the Vector; the sorted snapshot sorts a separate ArrayList copy,
 * while shuffle and sort reorder the Vector in place and fire nothing. The display text passed
 * with an id, when set, answers both toString and getName.
 */
package tv.selridor.ptools.collections.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pSimpleListListenerHost;

public class pVector< T > extends pSimpleListListenerHost implements pHasName {

	/* -------------------------------------------------------------------------------------------------------------- *
	 * F I E L D S
	 * -------------------------------------------------------------------------------------------------------------- */

	/* Value field */
	private Vector< T > m_data;
	/* Display field */
	private String m_data_tostring;

	/* -------------------------------------------------------------------------------------------------------------- *
	 * C O N S T R U C T O R S
	 * -------------------------------------------------------------------------------------------------------------- */

	public pVector( ) {
		m_data = new Vector< T >( );
	}

	public pVector( String p_id, String p_tostring ) {
		super( p_id );
		m_data = new Vector< T >( );
		m_data_tostring = p_tostring;
	}

	public pVector( int initCapacity ) {
		m_data = new Vector< T >( initCapacity );
	}

	public pVector( String p_id, int initCapacity ) {
		super( p_id );
		m_data = new Vector< T >( initCapacity );
	}

	/* -------------------------------------------------------------------------------------------------------------- *
	 * P U B L I C   I N T E R F A C E
	 * -------------------------------------------------------------------------------------------------------------- */

	public void addElement( T p_value ) {
		// A null value is ignored: nothing is added, no event fires and updated is not called.
		if( p_value == null ) {
			// ignore
			return;
		}
		// Duplicates are found with equals by a linear scan; an equal value is dropped without an
		// event.
		if( m_data.contains( p_value ) ) {
			// unique elements are expected
			return;
		}
		m_data.addElement( p_value );
		fireObjectAddedEvent( p_value );
		updated( );
	}

	public int indexOf( T p_value ) {
		return m_data.indexOf( p_value );
	}

	public T elementAt( int p_index ) {
		return m_data.elementAt( p_index );
	}

	public T firstElement( ) {
		// Vector throws NoSuchElementException here and in lastElement when it is empty.
		return m_data.firstElement( );
	}

	public T lastElement( ) {
		return m_data.lastElement( );
	}

	public void insertElementAt( T p_value, int p_index ) {
		// Only duplicates are refused here; a null value is inserted. An index outside 0..size()
		// throws ArrayIndexOutOfBoundsException before any event.
		if( m_data.contains( p_value ) ) {
			// unique elements are expected
			return;
		}
		m_data.insertElementAt( p_value, p_index );
		fireObjectAddedEvent( p_value );
		updated( );
	}

	public void removeElement( T p_value ) {
		// removeElement drops the first equal element only and returns false when none matched, so
		// no event fires then.
		if( m_data.removeElement( p_value ) ) {
			fireObjectRemovedEvent( p_value );
			updated( );
		}
	}

	public void removeElementAt( int p_index ) {
		// The element is read before removal so the event can carry it; an invalid index throws
		// ArrayIndexOutOfBoundsException here before anything changes.
		Object i_value = m_data.elementAt( p_index );
		m_data.removeElementAt( p_index );
		fireObjectRemovedEvent( i_value );
		updated( );
	}

	public void updateElement( T p_value ) {
		// Membership is checked first; the Vector itself is not modified, and only present
		// elements get an update event.
		if( m_data.contains( p_value ) ) {
			fireUpdatedEvent( p_value );
			updated( );
		}
	}

	public void clear( ) {
		m_data.clear( );
		// The cleared event fires even when the Vector was already empty.
		fireClearedEvent( );
		updated( );
	}

	public boolean contains( T p_value ) {
		return m_data.contains( p_value );
	}

	@Override
	public Collection< Object > getCollection( ) {
		// Returns the backing Vector itself, so changes made through it skip the duplicate check
		// and fire no events.
		return ( Collection< Object > )m_data;
	}

	@Override
	public Object[ ] getObjectList( ) {
		return m_data.toArray( pObject.OBJECTS_EMPTY_ARRAY );
	}

	@Override
	public List< Object > getObjectList( Comparator< ? super Object > p_comparator ) {
		if( p_comparator != null ) {
			// The copy is sorted, leaving the Vector's order unchanged; a null comparator yields
			// an unsorted copy.
			ArrayList< Object > i_sorted = new ArrayList< Object >( m_data );
			Collections.sort( i_sorted, p_comparator );
			return i_sorted;
		} else
			return new ArrayList< Object >( m_data );
	}

	@Override
	public int size( ) {
		return m_data.size( );
	}

	public void shuffle( ) {
		// Reorders in place with no event and no call to updated.
		Collections.shuffle( m_data );
	}

	public void sort( Comparator< ? super Object > c ) {
		// A null comparator means natural ordering, which throws ClassCastException for elements
		// that are not Comparable.
		Collections.sort( m_data, c );
	}

	/**
	 * Empty hook run after each change that fired an event; subclasses override it.
	 */
	protected void updated( ) {
	}

	@Override
	public String toString( ) {
		return m_data_tostring != null ? m_data_tostring : super.toString( );
	}

	@Override
	public String getName( ) {
		return toString( );
	}

	public boolean isEmpty( ) {
		return m_data != null ? m_data.isEmpty( ) : false;
	}

}
