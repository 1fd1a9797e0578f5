/*
 * Maps keys to values through a single ArrayList that holds keys and values in turn, so entry n
 * sits at slots 2n and 2n+1. Lookups scan the keys one by one, comparing hashCode before equals,
 * which suits only a few entries. put appends new entries, so insertion order is kept, and remove
 * shifts later entries down. The backing list is created on the first put or keyList, and the read
 * methods treat a missing list as empty.
 */
package tv.selridor.ptools.util;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class pSmallHashMap<K, V>
{
	/**
	 * Null until needed; even slots hold keys and odd slots hold their values.
	 */
	private ArrayList<Object> data;
	
	public pSmallHashMap()
	{}
	public pSmallHashMap(int p_capacity)
	{
		if (p_capacity > 0)
		{
			data = new ArrayList<Object>(p_capacity);
		}
	}
	@SuppressWarnings("unchecked")
	public pSmallHashMap(pSmallHashMap<? extends K,? extends V> p_tocopy)
	{
		if (p_tocopy != null && p_tocopy.data != null)
		{
			// Copies the other map's slots; the key and value objects themselves are shared.
			data = new ArrayList<Object>(p_tocopy.data);
		}
	}
	
	/**
	 * Returns the even slot index of p_key, or -1; p_key must be non-null.
	 */
	protected int getIndex(K p_key)
	{
		int h = p_key.hashCode();
		int len = data.size();
		for (int i=0; i<len; i+=2)
		{
			K n = (K) data.get(i);
			// The cheap hashCode comparison screens out most keys before equals runs.
			if (n.hashCode() == h && p_key.equals(n))
			{
				return i;
			}
		}
		return -1;
	}
	public V get(K p_key)
	{
		// A null key or a map with no list gives null, just as a missing key or a key stored with
		// a null value does.
		if (p_key == null)
		{
			return null;
		}
		if (data == null)
		{
			return null;
		}
		int i = getIndex(p_key);
		if (i < 0)
		{
			return null;
		}
		else
		{
			return (V) data.get(i + 1);
		}
	}
	private void createImpl()
	{
		if (data == null)
		{
			data = new ArrayList<Object>();
		}
	}
	public V put(K p_key, V p_value)
	{
		createImpl();
		// Try to find a slot, using the key's hashCode()
		int i = getIndex( p_key );
		if (i >= 0)
		{
			@SuppressWarnings("rawtypes")
			V old = (V) data.get(i + 1);
			data.set(i + 1, p_value);
			// Returns the replaced value, or null for a new key.
			return old;
		}
		else
		{
			data.add(p_key);
			data.add(p_value);
			return null;
		}
	}
	public V remove(K p_key)
	{
		if (data != null)
		{
			int i = getIndex( p_key );
			if ( i >= 0 )
			{
				@SuppressWarnings("rawtypes")
				V old = (V) data.get(i+1);
				// Removing twice at the same index drops the key and then the value that slid into
				// its slot. Example: removing k0 from [k0,v0,k1,v1] at 0 leaves [k1,v1].
				data.remove(i);
				data.remove(i);
				return old;
			}
		}
		return null;
	}
	public int size()
	{
		return data != null ? data.size()/2 : 0;
	}
	public void clear()
	{
		if (data != null)
		{
			data.clear();
		}
	}
	public K getKey(int i)
	{
		// i is an entry number, not a slot, so entry i reads slot 2i; an index out of range gives
		// null.
		return i >= 0 && i < this.size() ? (K) data.get(i*2) : null;
	}
	public V getValue(int i)
	{
		return i >= 0 && i < this.size() ? (V) data.get(i*2 + 1) : null;
	}
	
	public boolean containsKey(K p_key)
	{
		if (data != null)
		{
			int i = getIndex(p_key);
			if (i >= 0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}
	public List<K> keyList()
	{
		// Creates the backing list even when the result will be empty.
		createImpl();
		@SuppressWarnings("rawtypes")
		ArrayList<K> i_result = new ArrayList<K>(this.size());
		for (int i=0, len=data.size(); i<len; i+=2)
		{
			i_result.add( (K) data.get(i) );
		}
		return i_result;
	}
	@Override
	public String toString()
	{
		if (data == null)
		{
			return "[]";
		}
		StringBuilder i_result = new StringBuilder();
		i_result.append('[');
		for (int i=0, len=data.size(); i<len; i+=2)
		{
			if (i>0)
			{
				i_result.append(',');
			}
			i_result.append( data.get(i) );
			i_result.append('=');
			i_result.append( data.get(i + 1) );
		}
		i_result.append(']');
		return i_result.toString();
	}
	/**
	 * Key list for the small maps that keep their values in a primitive array beside it: key n
	 * pairs with value slot n of the subclass, which allocates that array in createImpl.
	 */
	public static class pSmallHashMap_Values<K>
	{
		private final ArrayList<K> m_keys = new ArrayList<K>(0);

		public pSmallHashMap_Values()
		{}
		public pSmallHashMap_Values(int p_capacity)
		{
			createImpl(p_capacity);
		}
		public pSmallHashMap_Values(pSmallHashMap_Values<? extends K> p_tocopy)
		{
			if (p_tocopy != null)
			{
				m_keys.addAll(p_tocopy.m_keys);
			}
		}
		/**
		 * Makes room for p_capacity entries. Subclasses allocate their value array here.
		 */
		protected void createImpl(int p_capacity)
		{
			m_keys.ensureCapacity(p_capacity);
		}
		/**
		 * Returns the key's position, or -1. p_key must be non-null.
		 */
		protected int getIndex(K p_key)
		{
			int i_hash = p_key.hashCode();
			for (int i=0, i_len=m_keys.size(); i<i_len; i++)
			{
				K i_key = m_keys.get(i);
				if (i_key.hashCode() == i_hash && p_key.equals(i_key))
				{
					return i;
				}
			}
			return -1;
		}
		protected int list_size()
		{
			return m_keys.size();
		}
		protected void list_add(K p_key)
		{
			m_keys.add(p_key);
		}
		protected K list_get(int p_index)
		{
			return m_keys.get(p_index);
		}
		protected void list_remove(int p_index)
		{
			m_keys.remove(p_index);
		}
		public int size()
		{
			return m_keys.size();
		}
		public K getKey(int p_index)
		{
			return p_index >= 0 && p_index < size() ? m_keys.get(p_index) : null;
		}
		public List<K> keyList()
		{
			return new ArrayList<K>(m_keys);
		}
	}
}
