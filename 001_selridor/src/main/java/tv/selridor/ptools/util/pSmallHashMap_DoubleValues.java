/*
 * Maps keys to primitive double values with a key ArrayList and a parallel double array, where
 * entry n uses keys.get(n) and values[n]. Keys are found by a linear scan that compares hashCode
 * before equals. The array starts at the requested capacity, or at two on the first put, and grows
 * by two slots when full; remove shifts later values left so they stay aligned with the keys. A
 * missing key, a null key and an index out of range all read as -1, the same as a stored -1.
 */
package tv.selridor.ptools.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unchecked")
public class pSmallHashMap_DoubleValues<K>
{
	private static final int DEFAULT_CAPACITY = 2;
	private ArrayList<Object> keys;
	/**
	 * Only the first size() slots pair with keys; any later slots are spare.
	 */
	private transient double[] values;
	
	public pSmallHashMap_DoubleValues()
	{}
	public pSmallHashMap_DoubleValues(pSmallHashMap_DoubleValues<? extends K> p_tocopy)
	{
		if (p_tocopy != null && p_tocopy.keys != null)
		{
			keys = new ArrayList<Object>(p_tocopy.keys);
			// Copies the full array length, spare slots included.
			values = Arrays.copyOf(p_tocopy.values, p_tocopy.values.length);
		}
	}
	public pSmallHashMap_DoubleValues(int p_capacity)
	{
		// A negative capacity is refused; zero is allowed, and the first put then grows the array
		// from length 0 to 2.
		if (p_capacity < 0)
			throw new IllegalArgumentException("Illegal Capacity: "+
                p_capacity);
		createImpl(p_capacity);
	}
	protected int getIndex(K p_key)
	{
		int h = p_key.hashCode();
		int len = keys.size();
		for (int i=0; i<len; i++)
		{
			K n = (K) keys.get(i);
			if (n.hashCode() == h && p_key.equals(n))
			{
				return i;
			}
		}
		return -1;
	}
	public double get(K p_key)
	{
		if (p_key == null)
		{
			return -1;
		}
		if (keys == null)
		{
			return -1;
		}
		int i = getIndex(p_key);
		if (i < 0)
		{
			return -1;
		}
		else
		{
			return values[i];
		}
	}
	private void createImpl(int p_capacity)
	{
		if (keys == null)
		{
			keys = new ArrayList<Object>(p_capacity);
			values = new double[p_capacity];
		}
	}
	public double put(K p_key, double p_value)
	{
		// Does nothing once the key list exists.
		createImpl(DEFAULT_CAPACITY);
		// Try to find a slot, using the key's hashCode()
		int i = getIndex( p_key );
		if (i >= 0)
		{
			double old = values[i];
			values[i] = p_value;
			return old;
		}
		else
		{
			// Grows when the next free slot equals the array length. Example: with length 2 and
			// two keys, 2 > 1, so the array becomes length 4 and the new value goes into slot 2.
			if (keys.size() > values.length-1)
			{
				values = Arrays.copyOf(values, values.length+2);
			}
			// The value is written before the key is added, because keys.size() is still the new
			// entry's slot.
			values[keys.size()] = p_value;
			keys.add(p_key);
			return -1;
		}
	}
	public double remove(K p_key)
	{
		if (keys != null)
		{
			int i = getIndex( p_key );
			if ( i >= 0 )
			{
				double old = values[i];
				// Moves every value after i one place left so values[n] still matches keys.get(n);
				// the last slot keeps its old copy.
				System.arraycopy(values, i+1, values, i, values.length-i-1);
				keys.remove(i);
				return old;
			}
		}
		return -1;
	}
	public int size()
	{
		return keys != null ? keys.size() : 0;
	}
	public void clear()
	{
		if (keys != null)
		{
			// Only the keys are cleared; size() drops to zero, so getValue can no longer reach the
			// old values.
			keys.clear();
		}
	}
	public K getKey(int i)
	{
		return i >= 0 && i < this.size() ? (K) keys.get(i) : null;
	}
	public double getValue(int i)
	{
		// i must be below size(), else -1 is returned.
		return i >= 0 && i < this.size() ? values[i] : -1;
	}
	
	public boolean containsKey(K p_key)
	{
		if (keys != null)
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
		int len = this.size();
		if (len < 1)
		{
			return new ArrayList<K>(0);
		}
		else
		{
			@SuppressWarnings("rawtypes")
			ArrayList<K> i_result = new ArrayList<K>(this.size());
			for (int i=0; i<len; i++)
			{
				i_result.add( (K) keys.get(i) );
			}
			return i_result;
		}
	}
	@Override
	public String toString()
	{
		int len = this.size();
		if (len < 1)
		{
			return "[]";
		}
		else
		{
		StringBuilder i_result = new StringBuilder();
		i_result.append('[');
		for (int i=0; i<len; i++)
		{
			if (i>0)
			{
				i_result.append(',');
			}
			i_result.append( keys.get(i) );
			i_result.append('=');
			i_result.append( values[i] );
		}
		i_result.append(']');
		return i_result.toString();
		}
	}
}
