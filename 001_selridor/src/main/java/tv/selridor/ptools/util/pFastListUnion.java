/*
 * Merges the elements of several pBaseSimpleList sources, in the order they were added, into one
 * list, and can pass each element through a set of pFilter checks combined by AND or OR. Sources
 * come in through addList and filters through addFilter; both backing lists are created on first
 * use, so a union with nothing added reports size zero and yields empty results. Filtered reads go
 * through getObjectArrayList(boolean,int), which picks a path by source count and source type,
 * while unfiltered reads go through getUnfilteredObjectArray, which copies raw arrays end to end.
 * Because the class is itself a filter and a list, unions can nest, and a nested union is read
 * with its own filters applied.
 */
package tv.selridor.ptools.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class pFastListUnion implements pFilter, pBaseSimpleList
{
	public static final int FILTER_MODE_AND = 0;

	public static final int FILTER_MODE_OR = 1;

	private pArrayListUtil.pArrayList<pBaseSimpleList> m_data_lists_list;

	private pArrayListUtil.pArrayList<pFilter> m_data_filters;

	/**
	 * Starts in AND mode, so several filters must all accept until the mode is changed.
	 */
	private int m_data_filter_mode = FILTER_MODE_AND;

	public int getFilterMode()
	{
		return m_data_filter_mode;
	}

	/**
	 * Any value other than the two mode constants is ignored and the previous mode stays in force.
	 */
	public void setFilterMode(int p_mode)
	{
		if (p_mode == FILTER_MODE_AND || p_mode == FILTER_MODE_OR)
			m_data_filter_mode = p_mode;
	}

	/**
	 * Null is ignored; filters are never removed, and adding the same filter twice makes it run
	 * twice.
	 */
	public void addFilter(pFilter p_filter)
	{
		if (p_filter == null)
			return;

		if (m_data_filters == null)
			m_data_filters = new pArrayListUtil.pOptimizedArrayList<pFilter>();

		m_data_filters.add(p_filter);
	}

	/**
	 * Null is ignored; a list added twice contributes its elements twice.
	 */
	public void addList(pBaseSimpleList p_list)
	{
		if (p_list == null)
			return;
		
		if (m_data_lists_list == null)
			m_data_lists_list = new pArrayListUtil.pOptimizedArrayList<pBaseSimpleList>();

		m_data_lists_list.add(p_list);
	}

	/**
	 * With no filters every object passes, and a single filter decides alone whatever the mode.
	 * With two or more, AND stops at the first rejection and OR at the first acceptance, so later
	 * filters may never be called: with A rejecting and B accepting, AND returns false after A, OR
	 * returns true after B.
	 */
	@Override
	public boolean accept(Object p_object)
	{
		synchronized (this)
		{
			if (m_data_filters == null)
				return true;
		}

		if (m_data_filters != null)
		{
			final int i_len = m_data_filters.size();
			switch (i_len)
			{
				case 0:
					return true;
				case 1:
					return m_data_filters.get(0).accept(p_object);
				default:
					switch (getFilterMode())
					{
						case FILTER_MODE_AND:
							for (int i = 0; i < i_len; i++)
								if (!m_data_filters.get(i).accept(p_object))
									return false;
							return true;
						case FILTER_MODE_OR:
							for (int i = 0; i < i_len; i++)
								if (m_data_filters.get(i).accept(p_object))
									return true;
							return false;
					}
					// Reached only for a mode other than the two constants, which the private
					// field never holds, because setFilterMode rejects such values; control then
					// falls to the accept-all return.
					break;
			}
		}
		return true;
	}

	/**
	 * True only once at least one filter has been added.
	 */
	public boolean hasFilters()
	{
		synchronized (this)
		{
			if (m_data_filters == null)
				return false;
		}

		if ((m_data_filters != null) && (m_data_filters.size() == 0)) 
			return false;
		else
			return true;
	}
	
	/**
	 * Filters the list in place, then trims it from the end down to p_max; a p_max of zero or less
	 * means no cap.
	 */
	private void reduce(List<Object> i_result, boolean p_filtered, int p_max)
	{
		// A nested union with nothing to list gives null, which stays null.
		if (i_result == null)
			return;
		if (p_filtered)
		{
			int len = i_result.size();
			for (int i=0; i<len; i++)
			{
				if (!accept(i_result.get(i)))
				{
					// After a removal the index steps back, so the element that shifted into this
					// slot is checked too: in [a, b, c] with b rejected, b goes at i=1, then c,
					// now at index 1, is tested next.
					i_result.remove(i);
					len--;
					i--;
				}
			}
		}
		
		if (p_max > 0)
		{
			while (i_result.size() > p_max)
				i_result.remove(i_result.size() - 1);
			return;
		}
	}
	
	/**
	 * Returns null when there are no sources or nothing to list, and callers turn that into the
	 * shared empty list. One source is read directly, two go to the unrolled fast path, and three
	 * or more try the general fast path before falling back to raw arrays.
	 */
	private List<Object> getObjectArrayList(boolean p_filtered, int p_max)
	{
		if (m_data_lists_list == null)
			return null;
		
		final int i_llen = m_data_lists_list.size();
		switch (i_llen)
		{
			case 0:
				return null;
			case 1:
				pBaseSimpleList i_flist = m_data_lists_list.get(0);
				if (i_flist instanceof pDefaultSimpleList)
				{
					List<Object> i_result = ((pDefaultSimpleList)i_flist).getObjectList(null);
					reduce(i_result, p_filtered, p_max);
					return i_result;
				}
				else if (i_flist instanceof pSimpleListUnion)
				{
					List<Object> i_result = ((pSimpleListUnion)i_flist).getObjectList(null);
					reduce(i_result, p_filtered, p_max);
					return i_result;
				}
				else if (i_flist instanceof pFastListUnion)
				{
					// The nested union applies its own filters and no cap here; this union's
					// filters and p_max are applied afterwards by reduce.
					List<Object> i_result = ((pFastListUnion)i_flist).getObjectArrayList(true, -1);
					reduce(i_result, p_filtered, p_max);
					return i_result;
				}
				else
				{
					// Sources of other types are copied from their array, skipping null entries
					// and stopping as soon as p_max elements have been accepted.
					final ArrayList<Object> i_fresult = new ArrayList<Object>(i_flist.size());
					final Object[] i_values = i_flist.getObjectList();
					for (int i=0; i<i_values.length; i++)
					{
						final Object i_value = i_values[i];
						if (i_value == null)
							continue;
						if (!p_filtered || accept(i_value))
							i_fresult.add(i_value);
						
						if (p_max > 0 && i_fresult.size() == p_max)
						{
							return i_fresult;
						}
					}	
					return i_fresult;
				}
			case 2:
				// Null means a source is not one of the three list types or both are empty; the
				// break then sends control on to the general path below.
				final List<Object> i_ffresult = getObjectArrayListFast2(p_filtered, p_max);
				if (i_ffresult != null)
					return i_ffresult;
				break;
		}
		
		if (i_llen > 0)
		{
			final List<Object> i_ffresult = getObjectArrayListFast(i_llen, p_filtered, p_max);
			if (i_ffresult != null)
				return i_ffresult;
			
			// Lengths are summed with a clamp: if adding a length would pass Integer.MAX_VALUE,
			// the total is pinned there and summing stops, so 2,147,483,000 plus 1,000 becomes
			// Integer.MAX_VALUE.
			int i_total = 0;
			final Object[][] i_results = new Object[i_llen][];
			for (int i=0; i<i_llen; i++)
			{
				final pBaseSimpleList i_list = m_data_lists_list.get(i);
				
				Object[] i_values;
				// Delayed lists are read through getDelayedObjectList rather than getObjectList.
				if (i_list instanceof pDelayedSimpleList)
					i_values = ((pDelayedSimpleList)i_list).getDelayedObjectList();
				else
					i_values = i_list.getObjectList();
				i_results[i] = i_values;
				
				if (i_total >= Integer.MAX_VALUE - i_values.length)
				{
					i_total = Integer.MAX_VALUE;
					break;
				}
				else
					i_total += i_values.length;
			}
			
			if (i_total == 0)
				return null;
			
	    	// The unfiltered total is only an upper bound on the accepted count, used as the
	    	// starting capacity.
	    	final ArrayList<Object> i_result = new ArrayList<Object>(i_total);
	    	
	    	int n = 0;
			for (int i=0; i<i_llen; i++)
			{
				Object[] i_rvalues = i_results[i];
				
				for (int j=0; j<i_rvalues.length; j++)
				{
					final Object i_value = i_rvalues[j];
					if (i_value == null)
						continue;
					if (!p_filtered || accept(i_value))
					{
						i_result.add(i_value);
						
						// n is the index of the element just added, so with p_max 3 the list is
						// returned right after the third accepted element, when n is 2. Hitting
						// the int limit ends only the current source's loop.
						if (n == Integer.MAX_VALUE - 1)
							break;
						if (p_max > 0 && n == p_max - 1)
							return i_result;
						n++;
					}
				}
			}
			
			return i_result;
		}
		else
			return null;
	}

	/**
	 * Checks every source's type before reading any, so a single unsupported source returns null
	 * without touching the others.
	 */
	private List<Object> getObjectArrayListFast(int i_llen, boolean p_filtered, int p_max)
	{
		for (int i=0; i<i_llen; i++)
		{
			final pBaseSimpleList i_flist = m_data_lists_list.get(i);
			if (!(i_flist instanceof pDefaultSimpleList) && !(i_flist instanceof pSimpleListUnion) && !(i_flist instanceof pFastListUnion))
				return null;
		}
		
		int i_total = 0;
		final List<Object>[] i_results = new List[i_llen];
		for (int i=0; i<i_llen; i++)
		{
			final pBaseSimpleList i_flist = m_data_lists_list.get(i);
			if (i_flist instanceof pDefaultSimpleList)
				i_results[i] = ((pDefaultSimpleList)i_flist).getObjectList(null);
			else if (i_flist instanceof pSimpleListUnion)
				i_results[i] = ((pSimpleListUnion)i_flist).getObjectList(null);
			else if (i_flist instanceof pFastListUnion)
				i_results[i] = ((pFastListUnion)i_flist).getObjectArrayList(true, -1);
			// A nested union with nothing to list gives null, read here as empty.
			if (i_results[i] == null)
				i_results[i] = pObject.OBJECT_EMPTY_LIST;
			
			// A nested union that yields null counts as empty here, so it adds nothing to the
			// total.
			final int i_len = i_results[i].size();
			if (i_total >= Integer.MAX_VALUE - i_len)
			{
				i_total = Integer.MAX_VALUE;
				break;
			}
			else
				i_total += i_len;
		}
		
		if (i_total == 0)
			return null;
		
    	final ArrayList<Object> i_result = new ArrayList<Object>(i_total);
    	
    	int n = 0;
		for (int i=0; i<i_llen; i++)
		{
			final List<Object> i_rvalues = i_results[i];
			int i_len = i_rvalues.size();
			
			for (int j=0; j<i_len; j++)
			{
				final Object i_value = i_rvalues.get(j);
				if (i_value == null)
					continue;
				if (!p_filtered || accept(i_value))
				{
					i_result.add(i_value);
					
					if (n == Integer.MAX_VALUE - 1)
						break;
					if (p_max > 0 && n == p_max - 1)
						return i_result;
					n++;
				}
			}
		}
		
		return i_result;		
	}

	/**
	 * The same merge as getObjectArrayListFast, unrolled for exactly two sources held in locals
	 * instead of an array.
	 */
	private List<Object> getObjectArrayListFast2(boolean p_filtered, int p_max)
	{
		for (int i=0; i<2; i++)
		{
			final pBaseSimpleList i_flist = m_data_lists_list.get(i);
			if (!(i_flist instanceof pDefaultSimpleList) && !(i_flist instanceof pSimpleListUnion) && !(i_flist instanceof pFastListUnion))
				return null;
		}
		
		int i_total = 0;
		List<Object> i_r = null, i_r1 = null, i_r2 = null;
		
		for (int i=0; i<2; i++)
		{
			final pBaseSimpleList i_flist = m_data_lists_list.get(i);
			if (i_flist instanceof pDefaultSimpleList)
				i_r = ((pDefaultSimpleList)i_flist).getObjectList(null);
			else if (i_flist instanceof pSimpleListUnion)
				i_r = ((pSimpleListUnion)i_flist).getObjectList(null);
			else if (i_flist instanceof pFastListUnion)
				i_r = ((pFastListUnion)i_flist).getObjectArrayList(true, -1);
			if (i_r == null)
				i_r = pObject.OBJECT_EMPTY_LIST;
			
			if (i == 0)
				i_r1 = i_r;
			else
				i_r2 = i_r;
			
			final int i_len = i_r.size();
			if (i_total >= Integer.MAX_VALUE - i_len)
			{
				i_total = Integer.MAX_VALUE;
				break;
			}
			else
				i_total += i_len;
		}
		
		if (i_total == 0)
			return null;
		
    	final ArrayList<Object> i_result = new ArrayList<Object>(i_total);
    	
    	int n = 0;
		for (int i=0; i<2; i++)
		{
			final List<Object> i_rvalues = i == 0 ? i_r1 : i_r2;
			int i_len = i_rvalues.size();
			
			for (int j=0; j<i_len; j++)
			{
				final Object i_value = i_rvalues.get(j);
				if (i_value == null)
					continue;
				if (!p_filtered || accept(i_value))
				{
					i_result.add(i_value);
					
					if (n == Integer.MAX_VALUE - 1)
						break;
					if (p_max > 0 && n == p_max - 1)
						return i_result;
					n++;
				}
			}
		}
		
		return i_result;		
	}
		
	/**
	 * Concatenates raw source arrays without filters, cap or null removal; a single source's own
	 * array is returned as is rather than copied.
	 */
	private Object[] getUnfilteredObjectArray()
	{
		if (m_data_lists_list == null)
			return null;

		final int i_llen = m_data_lists_list.size();
		switch (i_llen)
		{
			case 0:
				return null;
			case 1:
				return m_data_lists_list.get(0).getObjectList();
			case 2:
			{
				int i_total = 0;
				Object[] i_r1 = null, i_r2 = null, i_values = null;
				for (int i=0; i<i_llen; i++)
				{
					final pBaseSimpleList i_list = m_data_lists_list.get(i);
					if (i_list instanceof pDelayedSimpleList)
						i_values = ((pDelayedSimpleList)i_list).getDelayedObjectList();
					else
						i_values = i_list.getObjectList();
					if (i == 0)
						i_r1 = i_values;
					else
						i_r2 = i_values;
					
					if (i_total >= Integer.MAX_VALUE - i_values.length)
					{
						i_total = Integer.MAX_VALUE;
						break;
					}
					else
						i_total += i_values.length;
				}
				
				if (i_total == 0)
					return null;
				
				// The arrays are laid end to end: with lengths 3 and 2, the second array's
				// elements land at indices 3 and 4.
				final Object[] i_result = new Object[i_total];
				
				int n = 0;
				System.arraycopy(i_r1, 0, i_result, n, i_r1.length);
				n += i_r1.length;
				System.arraycopy(i_r2, 0, i_result, n, i_r2.length);

				return i_result;
			}
			default:
				if (i_llen > 0)
				{
					int i_total = 0;
					final Object[][] i_results = new Object[i_llen][];
					Object[] i_values = null;
					for (int i=0; i<i_llen; i++)
					{
						final pBaseSimpleList i_list = m_data_lists_list.get(i);
						if (i_list instanceof pDelayedSimpleList)
							i_values = ((pDelayedSimpleList)i_list).getDelayedObjectList();
						else
							i_values = i_list.getObjectList();
						i_results[i] = i_values;
						
						if (i_total >= Integer.MAX_VALUE - i_values.length)
						{
							i_total = Integer.MAX_VALUE;
							break;
						}
						else
							i_total += i_values.length;
					}
					
					if (i_total == 0)
						return null;
					
					final Object[] i_result = new Object[i_total];
					
					int n = 0;
					for (int i=0; i<i_llen; i++)
					{
						Object[] i_rvalues = i_results[i];
						System.arraycopy(i_rvalues, 0, i_result, n, i_rvalues.length);
						n += i_rvalues.length;
					}
					return i_result;
				}
				else
					return null;
		}
	}

	/**
	 * With a comparator, the whole unfiltered array is sorted first and then filtered in sorted
	 * order, stopping after i_max accepted elements, so the result is the first i_max matches in
	 * comparator order. Without one, elements keep source order and the cap is applied while
	 * merging.
	 */
	public List<Object> getObjectList(Comparator<? super Object> p_comparator, int i_min, int i_max)
	{
		if (p_comparator != null)
		{
			final Object[] i_unsorted = getUnfilteredObjectArray();
			if (i_unsorted != null)
			{
				Arrays.sort(i_unsorted, p_comparator);

				// Capacity is i_max when a cap is set, else the full array length.
				final ArrayList<Object> i_result = new ArrayList<Object>(i_max > 0 ? i_max : i_unsorted.length);
				
				for (int i=0; i<i_unsorted.length; i++)
				{
					final Object i_value = i_unsorted[i];
					if (accept(i_value))
						i_result.add(i_value);
					
					if (i_max > 0 && i_result.size() == i_max)
					{
						return i_result;
					}
				}	
				
				return i_result;
			}
			else
				return pObject.OBJECT_EMPTY_LIST;
		}
		else
		{
			final List<Object> i_result = getObjectArrayList(true, i_max);
			return i_result != null ? i_result : pObject.OBJECT_EMPTY_LIST;
		}
	}

	/**
	 * Filters first and sorts afterwards, with no cap; lists of one element are left unsorted,
	 * since order cannot change.
	 */
	public List<Object> getObjectArrayList(Comparator<? super Object> p_comparator)
	{
		if (p_comparator != null)
		{
			final List<Object> i_sorted = getObjectArrayList(true, -1);
			if (i_sorted != null)
			{
				if (i_sorted.size() > 1)
					Collections.sort(i_sorted, p_comparator);
				return i_sorted;
			}
			else
				return pObject.OBJECT_EMPTY_LIST;
		}
		else
		{
			final List<Object> i_result = getObjectArrayList(true, -1);
			return i_result != null ? i_result : pObject.OBJECT_EMPTY_LIST;
		}
	}
	
	/**
	 * Without filters the raw concatenation is returned, null entries included; with filters the
	 * filtered, uncapped list is turned into an array.
	 */
	@Override
	public Object[] getObjectList()
	{
		if (!hasFilters())
		{
			Object[] i_result = getUnfilteredObjectArray(); 
			return i_result == null 
				       ? pObject.OBJECTS_EMPTY_ARRAY 
					   : i_result;
		}
		else
			return getObjectArrayList(null).toArray(pObject.OBJECTS_EMPTY_ARRAY);
	}

	/**
	 * Sums source sizes, clamped at Integer.MAX_VALUE, without applying filters, so it can exceed
	 * the number of elements a filtered read returns.
	 */
	@Override
	public int size()
	{
		if (m_data_lists_list == null)
			return 0;

		final int i_llen = m_data_lists_list.size();
		switch (i_llen)
		{
			case 0:
				return 0;
			case 1:
				return m_data_lists_list.get(0).size();
			default:
				if (i_llen > 0)
				{
					int i_total = 0;
					for (int i=0; i<i_llen; i++)
					{
						final pBaseSimpleList i_list = m_data_lists_list.get(i);
						int i_len = i_list.size();
						
						if (i_total >= Integer.MAX_VALUE - i_len)
						{
							i_total = Integer.MAX_VALUE;
							break;
						}
						else
							i_total += i_len;
					}
					return i_total;
				}
				else
					return 0;
		}
	}
}
