/*
 * Keeps sets of strings that can be probed with any CharSequence, or a slice of one, without first
 * building a String. Each lookup points one per-thread pSubString at the caller's characters and
 * uses it as the probe key, while each add stores its own String copy. pHashSet_CharSequence keeps
 * the copies in a HashMap, and pSmallHashSet_CharSequence keeps them in a short array searched in
 * order. Both get methods return the stored String, so equal inputs yield one shared instance.
 */
package tv.selridor.ptools.util;

import java.util.Arrays;
import java.util.HashMap;

import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.string.pSubString;

public class pHashSetUtil
{
	/**
	 * One probe object per thread, shared by every instance of both set classes. Each lookup
	 * re-initialises it, so a method must finish using it before it starts another lookup on the
	 * same thread.
	 */
	private static final ThreadLocal<pSubString> m_data_substring = new ThreadLocal<pSubString>()
	{
		protected pSubString initialValue()
		{
			return new pSubString("",0,0);
		}
	};
	
	public static class pHashSet_CharSequence
	{
		/**
		 * Each entry maps a String to itself, so get can return the stored instance. Lookups pass
		 * a pSubString as the key, so HashMap finds entries only if pSubString hashes and compares
		 * equal to a String with the same characters.
		 */
		protected HashMap<CharSequence,String> m_data = new HashMap<CharSequence,String>();
				
		public boolean contains(CharSequence p_key)
		{
			if (p_key == null) throw new IllegalArgumentException("Key cannot be null");
			pSubString i_sstring = m_data_substring.get();
			i_sstring.init(p_key,0);
			return m_data.containsKey(i_sstring);
		}
		
		public boolean contains(CharSequence p_key, int p_start, int p_end)
		{
			if (p_key == null) throw new IllegalArgumentException("Key cannot be null");
						
			pSubString i_sstring = m_data_substring.get();
			// Only the characters from p_start to p_end are probed, and no substring is allocated.
			i_sstring.init(p_key,p_start,p_end);
			return m_data.containsKey(i_sstring);
		}
		
		public boolean add(CharSequence p_key)
		{
			if (p_key == null) throw new IllegalArgumentException("Key cannot be null");
			
			// Checking first skips the toString copy when the key is already present.
			if (this.contains(p_key))
				return false;
			
			// Storing a String copy means later changes to a mutable caller sequence, such as a
			// builder, cannot alter the set.
			String p_value = p_key.toString();
			
			if (m_data.put(p_value,p_value) == null)
				return true;
			else 
				return false;
		}
		
		public boolean add(CharSequence p_key, int p_start, int p_end)
		{
			if (p_key == null) throw new IllegalArgumentException("Key cannot be null");
			
			if (this.contains(p_key,p_start,p_end))
				return false;
			
			// Only the slice is copied and stored, matching what the range contains call probed.
			String p_value = pCharSequenceUtil.substring(p_key,p_start,p_end);
			
			if (m_data.put(p_value,p_value) == null)
				return true;
			else 
				return false;
		}
		
		public boolean remove(CharSequence p_key)
		{
			if (p_key == null) throw new IllegalArgumentException("Key cannot be null");
						
			pSubString i_sstring = m_data_substring.get();
			i_sstring.init(p_key,0);
			if (m_data.remove(i_sstring) != null)
				return true;
			else
				return false;
		}
		
		public String get(CharSequence p_key)
		{
			if (p_key == null) throw new IllegalArgumentException("Key cannot be null");
						
			pSubString i_sstring = m_data_substring.get();
			i_sstring.init(p_key,0);
			return m_data.get(i_sstring);
		}
		
		public String get(CharSequence p_key, int p_start, int p_end)
		{
			if (p_key == null) throw new IllegalArgumentException("Key cannot be null");
						
			pSubString i_sstring = m_data_substring.get();
			i_sstring.init(p_key,p_start,p_end);
			return m_data.get(i_sstring);
		}
		
		public void clear()
		{
			m_data.clear();
		}
		
		public int size()
		{
			return m_data.size();
		}
		
		public String toString()
		{
			return m_data.toString();
		}
	}
	
	/**
	 * Array-backed variant: m_data[0..m_count) holds the members in insertion order, and every
	 * lookup is a linear scan, which suits sets of a few entries.
	 */
	public static class pSmallHashSet_CharSequence
	{
		private CharSequence[] m_data;
		private int m_count = 0;
				
		/**
		 * Returns the index of the member equal to p_key, or -1. Hash codes are compared before
		 * equals, so most mismatches skip the character comparison, and a null slot ends the scan
		 * early.
		 */
		private int getKey(CharSequence p_key)
		{
			if (m_data != null && m_count > 0)
			{
				int h = p_key.hashCode();
				for(int i=0;i<m_count;i++)
				{
					if (m_data[i] == null)
						return -1;
					else
					{
						if (m_data[i].hashCode() == h && p_key.equals(m_data[i]))
							return i;
					}
				}

			}
			return -1;
		}
		
		public boolean contains(CharSequence p_key)
		{
			if (p_key == null) throw new IllegalArgumentException("Key cannot be null");
			pSubString i_sstring = m_data_substring.get();
			i_sstring.init(p_key,0);
			if (getKey(i_sstring) >= 0)
				return true;
			else
				return false;
		}
		
		public boolean contains(CharSequence p_key, int p_start, int p_end)
		{
			if (p_key == null) throw new IllegalArgumentException("Key cannot be null");
						
			pSubString i_sstring = m_data_substring.get();
			i_sstring.init(p_key,p_start,p_end);
			if (getKey(i_sstring) >= 0)
				return true;
			else
				return false;
		}
		
		public boolean add(CharSequence p_key)
		{
			if (p_key == null) throw new IllegalArgumentException("Key cannot be null");
			
			if (this.contains(p_key))
				return false;
			
			// The array is created on the first add with room for two and grows by two whenever it
			// is full: the third add makes it length 4, the fifth length 6.
			if (m_data == null)
				m_data = new CharSequence[2];
			
			if (m_count+1 > m_data.length)
				m_data = Arrays.copyOf(m_data,m_data.length+2);
			
			m_data[m_count] = p_key.toString();
			m_count++;
			
			return true;
		}
		
		public boolean add(CharSequence p_key, int p_start, int p_end)
		{
			if (p_key == null) throw new IllegalArgumentException("Key cannot be null");
			
			if (this.contains(p_key,p_start,p_end))
				return false;
			
			if (m_data == null)
				m_data = new CharSequence[2];
			
			if (m_count+1 > m_data.length)
				m_data = Arrays.copyOf(m_data,m_data.length+2);
			
			m_data[m_count] = pCharSequenceUtil.substring(p_key,p_start,p_end);
			m_count++;
			
			return true;
		}
		
		public boolean remove(CharSequence p_key)
		{
			if (p_key == null) throw new IllegalArgumentException("Key cannot be null");
						
			pSubString i_sstring = m_data_substring.get();
			i_sstring.init(p_key,0);
			int i = getKey(i_sstring);
			if (i >= 0)
			{
				// Shifts later members left by one to keep them packed and in order: removing
				// index 1 of [a,b,c] moves c into slot 1 and leaves m_count at 2.
				System.arraycopy(m_data,i+1,m_data,i,m_count - i - 1);
				m_count--;
				return true;
			}
			else
				return false;
		}
		
		public boolean remove(CharSequence p_key, int p_start, int p_end)
		{
			if (p_key == null) throw new IllegalArgumentException("Key cannot be null");
						
			pSubString i_sstring = m_data_substring.get();
			i_sstring.init(p_key,p_start,p_end);
			int i = getKey(i_sstring);
			if (i >= 0)
			{
				System.arraycopy(m_data,i+1,m_data,i,m_count - i - 1);
				m_count--;
				return true;
			}
			else
				return false;
		}
		
		public String get(CharSequence p_key)
		{
			if (p_key == null) throw new IllegalArgumentException("Key cannot be null");
						
			pSubString i_sstring = m_data_substring.get();
			i_sstring.init(p_key,0);
			
			int i = getKey(i_sstring);
			return i < 0 ? null : m_data[i].toString();
		}
		
		public String get(CharSequence p_key, int p_start, int p_end)
		{
			if (p_key == null) throw new IllegalArgumentException("Key cannot be null");
						
			pSubString i_sstring = m_data_substring.get();
			i_sstring.init(p_key,p_start,p_end);
			
			int i = getKey(i_sstring);
			return i < 0 ? null : m_data[i].toString();
		}
		
		public void clear()
		{
			// The array keeps its length, so refilling the set up to that size needs no
			// reallocation.
			if (m_data != null)
				Arrays.fill(m_data,null);
			m_count = 0;
		}
		
		public int size()
		{
			return m_count;
		}
		
		public String toString()
		{
			// Prints the members joined by commas without spaces, e.g. [a,b]; an empty set prints
			// [].
			if (m_count > 0)
			{
				pStringBuilder i_result = new pStringBuilder();
				i_result.append('[');
				for(int i=0;i<m_count;i++)
				{
					if (i > 0)
						i_result.append(',');
					
					i_result.append(m_data[i]);
				}
				i_result.append(']');
				
				return i_result.toString();
			}
			else
				return "[]";
		}
	}

	private pHashSetUtil()
	{
	}
}
