/*
 * Keeps key-value pairs in a Hashtable, reports each change to the listeners of
 * pSimpleListListenerHost and records a last-modified time. put, remove and clear do nothing when
 * the list is read-only. Otherwise each fires its event and then calls updated(). Reads go
 * straight to the table.
 */
package tv.selridor.ptools.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import tv.selridor.ptools.string.pString;

public class pDefaultHashtableSimpleList<K, V> extends pSimpleListListenerHost implements pHasName, pHasLastModified
{
	private Hashtable<K, V> m_data;
	private long m_data_last_modified = System.currentTimeMillis();
	private boolean m_data_readonly = false;
	private String m_data_name;
	
	public pDefaultHashtableSimpleList()
	{
		this(false);
	}
	
	public pDefaultHashtableSimpleList(String p_id)
	{
		this(false);
		
		changeID(p_id);
	}
	
	/**
	 * Read-only stays false here, as in the no-argument constructor.
	 */
	public pDefaultHashtableSimpleList(int initialCapacity)
	{
		m_data = new Hashtable<K, V>(initialCapacity);
	}
	
	public pDefaultHashtableSimpleList(boolean p_readonly) 
	{
		m_data_readonly = p_readonly;
		m_data = new Hashtable<K, V>();
	}

	public boolean isReadOnly() 
	{
		return m_data_readonly;
	}
	
	@Override
    public long lastModified() 
	{
		return m_data_last_modified;
	}
	
	public V get(K p_key)
	{
		return m_data.get(p_key);
	}
	
	public void put(K p_key, V p_value)
	{
	    if (isReadOnly())
        {
            return;
        }
		// Hashtable throws NullPointerException for a null key or value; replacing the value of an
		// existing key still fires an added event.
		m_data.put(p_key, p_value);
		
        fireObjectAddedEvent(p_value);
        
        updated();
	}
	
	public V remove(K p_key)
	{
        if (isReadOnly())
        {
            return null;
        }
	    
		V i_value = m_data.remove(p_key);
		// The event and the timestamp change only when the key was present.
		if (i_value != null)
		{
		    fireObjectRemovedEvent(i_value);
		
		    updated();
		}
		return i_value;
	}
	
	public void clear()
	{
        if (isReadOnly())
        {
            return;
        }
	    
		m_data.clear();
		fireClearedEvent();
		updated();
	}

	/**
	 * keySet and values are live views of the table; changes made through them fire no events and
	 * ignore the read-only flag.
	 */
	public Set<K> keySet()
	{
		return m_data.keySet();
	}
	
	public Collection<V> values()
	{
		return m_data.values();
	}

	@Override
	public Object[] getObjectList() 
	{
		return m_data.values().toArray(pObject.OBJECTS_EMPTY_ARRAY);
	}
	
    @Override
    public List<Object> getObjectList(Comparator p_comparator)
    {
        if (p_comparator != null)
        {
            ArrayList i_sorted = new ArrayList(m_data.values());
            Collections.sort(i_sorted, p_comparator);
            
            return i_sorted;
        }
        return new ArrayList(m_data.values());
    }

    @Override
	public int size() 
	{
		return m_data.size();
	}
	
    public boolean containsKey(K key)
    {
        return m_data.containsKey(key);
    }
    
	public boolean containsValue(V value)
	{
		return m_data.containsValue(value);
	}

	/**
	 * Fires an updated event only for a value the table holds, found by a linear containsValue
	 * scan; the timestamp is left unchanged.
	 */
	public void updated(V p_value)
	{
		if (p_value != null && containsValue(p_value))
		{
			fireUpdatedEvent(p_value);
		}
	}

	@Override
    public void updated()
	{
		m_data_last_modified = System.currentTimeMillis();
	}

    @Override
    public String getName()
    {
        return m_data_name;
    }
    
    public void setName(String p_name)
    {
        m_data_name = p_name;
    }

    @Override
    public String toString()
    {
        return pString.isValid(m_data_name) ? m_data_name : super.toString();
    }
}
