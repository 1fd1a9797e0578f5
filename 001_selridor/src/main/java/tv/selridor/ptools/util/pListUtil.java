/*
 * Defines small read-only list interfaces and fixed adapters behind them: over an array, over a
 * java.util.List, and for zero or one element. pReadWriteList adds the mutating operations on top
 * of pReadOnlyList. A static equals compares two java.util.Lists element by element.
 */
package tv.selridor.ptools.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class pListUtil
{
    /**
     * Redeclares contains from pReadOnlyList with the same signature; the empty, singleton and
     * List adapters implement this type.
     */
    public static interface pListIterator<T> extends pReadOnlyList<T>
    {
        public boolean contains(T e);
    }

    public static interface pReadOnlyList<T>
    {
        public int size();

        public T get(int index);

        public boolean contains(T e);
    }

    public static class pReadOnlyList_Array<T> implements pReadOnlyList<T>
    {
        /**
         * The caller's array is held directly, so sort reorders it in place and outside writes
         * show through. A null array acts as an empty list.
         */
        private T[] m_map;

        public pReadOnlyList_Array(T[] p_map)
        {
            m_map = p_map;
        }

        public T get(int i)
        {
            // With a null array, get returns null for any index instead of throwing.
            return m_map != null ? m_map[i] : null;
        }

        public int size()
        {
            return m_map != null ? m_map.length : 0;
        }

        public void sort(Comparator<? super T> c)
        {
            if (m_map != null)
                Arrays.sort(m_map,c);
        }

        public boolean contains(T e)
        {
            if (m_map != null)
            {
                for(int i=0,i_len=m_map.length;i<i_len;i++)
                {
                    if (m_map[i].equals(e))
                    {
                        return true;
                    }
                }
                return false;
            }
            else
            {
                return false;
            }
        }
    }

    public static interface pReadWriteList<T> extends pReadOnlyList<T>
    {
        public boolean add(T e);

        public T set(int index, T e);

        public void clear();

        public boolean remove(T o);

        public T remove(int index);

        public Object[] toArray();

        public int indexOf(T e);
    }
    
    /**
     * Shared empty instance for strings; unlike pReadOnlyList_Empty, its get returns null for any
     * index rather than throwing.
     */
    public static final pListIterator<String> EMPTY_STRING_LIST_ITERATOR = new pListIterator<String>()
	{
		@Override
		public int size()
		{
			return 0;
		}
		
		@Override 
		public String get(int i)
		{
			return null;
		}
		
		@Override
		public boolean contains(String e)
		{
			return false;
		}
	};

    /**
     * Read-only view of no elements.
     */
    public static class pReadOnlyList_Empty<T> implements pListIterator<T>
    {
        public int size()
        {
            return 0;
        }

        public T get(int index)
        {
            // Every index is out of range for an empty view.
            throw new IndexOutOfBoundsException(Integer.toString(index));
        }

        public boolean contains(T e)
        {
            return false;
        }
    }

    /**
     * Read-only view of one element.
     */
    public static class pReadOnlyList_Singleton<T> implements pListIterator<T>
    {
        private final T m_value;

        public pReadOnlyList_Singleton(T p_value)
        {
            m_value = p_value;
        }

        public int size()
        {
            return 1;
        }

        public T get(int index)
        {
            if (index != 0)
                throw new IndexOutOfBoundsException(Integer.toString(index));
            return m_value;
        }

        public boolean contains(T e)
        {
            // Handles a null element: a singleton of null contains only null.
            return (m_value == null) ? (e == null) : m_value.equals(e);
        }
    }

    /**
     * Read-only view of a java.util.List; later changes to the list show through.
     */
    public static class pReadOnlyList_List<T> implements pListIterator<T>
    {
        private final List<T> m_list;

        public pReadOnlyList_List(List<T> p_list)
        {
            m_list = p_list;
        }

        public int size()
        {
            return m_list.size();
        }

        public T get(int index)
        {
            return m_list.get(index);
        }

        public boolean contains(T e)
        {
            return m_list.contains(e);
        }
    }

    private pListUtil() {}

    /**
     * Lists are equal when both are null, or when both have the same size and each pair at the
     * same index is equal by equals; a null and a non-null list are unequal. For [a,b] and [a,c]
     * the loop stops at index 1 and returns false.
     */
    public static boolean equals(List<? extends Object> p_a, List<? extends Object> p_b)
    {
        if (p_a == null)
        {
            return p_b == null;
        }
        else if (p_b == null)
        {
            return false;
        }
        else if (p_a.size() == p_b.size())
        {
            for(int i=0,i_len=p_a.size();i<i_len;i++)
            {
                if (!p_a.get(i).equals(p_b.get(i)))
                {
                    return false;
                }
            }
            return true;
        }
        else
        {
            return false;
        }
    }
}
