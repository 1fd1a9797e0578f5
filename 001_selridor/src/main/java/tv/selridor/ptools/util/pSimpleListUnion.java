/*
 * Presents the values of several member lists as one list, optionally narrowed by a set of
 * filters. Members live in the list returned by getLists, whose own listener attaches m_listener
 * to each new pSimpleList member and detaches it on removal. m_listener relays each member's add,
 * remove, update and clear events to this object's listeners, testing values with accept where it
 * matters. Filters live in the list from getFilters and are combined by AND or OR in accept; with
 * auto-filter on, any change to that list re-announces every value through filter(). Reads gather
 * values from the members on each call through getObjectArrayList, which holds this object's lock.
 */
package tv.selridor.ptools.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class pSimpleListUnion extends pSimpleListListenerHost implements pFilter, pSimpleList
{	//TODO: Synchronize gets?
	/**
	 * Filter modes for setFilterMode: AND rejects a value as soon as one pFilter entry rejects it,
	 * and OR accepts it as soon as one accepts it.
	 */
	public static final int FILTER_MODE_AND = 0;
	public static final int FILTER_MODE_OR = 1;
	/**
	 * Member lists as callers see them, created on the first getLists call together with the
	 * listener that keeps m_data_lists_list in step.
	 */
	private pDefaultSimpleList m_data_lists = null;
	/**
	 * Distinct pSimpleList members that currently carry m_listener; used to detach that listener
	 * on dispose or clear and to skip a member that is added twice.
	 */
	private ArrayList<pSimpleList> m_data_lists_list = null;
	private pDefaultSimpleList m_data_filters = null;
	/**
	 * One listener shared by every member list; it turns member events into events of this union.
	 */
	private pSimpleListListener m_listener = new pSimpleListListener()
	{
		@Override
		public void added(pSimpleList p_list, Object p_value)
		{
			// Adds pass only if the filters accept the value, while removals are forwarded without
			// testing the filters.
			if (accept(p_value))
			{
				fireObjectAddedEvent(p_value);
			}
		}
		@Override
		public void removed(pSimpleList p_list, Object p_value)
		{
			fireObjectRemovedEvent(p_value);
		}
		@Override
		public void cleared(pSimpleList p_list)
		{
			// Listeners drop every value, then the values still held by members are announced again.
			fireClearedEvent();
			// Skips building the value array when nobody is listening.
			if (listenerCount() > 0)
			{
				Object[] i_values = getObjectList();
				for (int i = 0; i < i_values.length; i++)
				{
					fireObjectAddedEvent(i_values[i]);
				}
			}
		}
		@Override
		public void updated(pSimpleList p_list, Object p_value)
		{
			// An updated value is tested again: if it is accepted, listeners get an update and
			// then an add; if it is now rejected, they get a removal, so a value that stops
			// matching drops out of their view.
			if (accept(p_value))
			{
				fireUpdatedEvent(p_value);
				fireObjectAddedEvent(p_value);
			}
			else
			{
				fireObjectRemovedEvent(p_value);
			}
		}
		@Override
		public void closed(pSimpleList p_list) {
			// A closed member is dropped from the member list.
			getLists().removeElement(p_list);
		}
	};
	/**
	 * When true, every add, remove or clear on the filter list calls filter() at once.
	 */
	private boolean m_flag_auto_filter = true;
	private int m_data_filter_mode = FILTER_MODE_AND;
	
	
	public pSimpleListUnion()
	{
	}
	/**
	 * Entries go through getLists, so each pSimpleList entry gets m_listener just as a later
	 * addition would; a null array gives an empty union.
	 */
	public pSimpleListUnion (pSimpleList[] p_lists)
	{
		super();
		if (p_lists != null)
		{
			for ( int i=0; i < p_lists.length; i++ )
			{
				this.getLists().addElement(p_lists[i]);
			}
		}
	}
	public pSimpleListUnion(pSimpleList p_list)
	{
		super();
		if (p_list != null)
		{
			this.getLists().addElement(p_list);
		}
	}
	@Override
	public void dispose()
	{
		// Detaches m_listener from every tracked member and empties the tracking list.
		synchronized (this)
		{
			if (m_data_lists_list != null)
			{
				for ( pSimpleList i_list : m_data_lists_list )
				{
					i_list.removeSimpleListListener(m_listener);
				}
				m_data_lists_list.clear();
			}
		}
	}
	public boolean autoFilter()
	{
		return m_flag_auto_filter;
	}
	public void setAutoFilter(boolean p_set)
	{
		m_flag_auto_filter = p_set;
	}
	public int getFilterMode()
	{
		return m_data_filter_mode;
	}
	/**
	 * Values other than the two mode constants are ignored, and the current mode stays.
	 */
	public void setFilterMode(int p_mode)
	{
		switch (p_mode)
		{
			case FILTER_MODE_AND:
			case FILTER_MODE_OR:
				m_data_filter_mode = p_mode;
				break;
		}
	}
	/**
	 * Created lazily under this object's lock, with room for two members.
	 */
	public synchronized pDefaultSimpleList getLists()
	{
		if (m_data_lists == null)
		{
			m_data_lists = new pDefaultSimpleList(2);
			m_data_lists.addSimpleListListener( new pSimpleListListener()
			{
				@Override
				public void added(pSimpleList p_list, Object p_value)
				{
					// Entries that are not pSimpleList are kept in the member list but ignored by
					// the union.
					if (!(p_value instanceof pSimpleList))
					{
						return;
					}
					if (m_data_lists_list == null)
					{
						m_data_lists_list = new ArrayList<pSimpleList>();
					}
					// A member that is already tracked is not subscribed twice, so its events are
					// not relayed twice.
					if (m_data_lists_list.contains((pSimpleList) p_value))
					{
						return;
					}
					m_data_lists_list.add((pSimpleList) p_value);
					// Values the new member already holds and that pass the filters are announced
					// before m_listener is attached, so its later events follow them in order.
					if (listenerCount() > 0)
					{
						Object[] i_values = ( (pSimpleList) p_value ).getObjectList();
						for (int i = 0; i < i_values.length; i++)
						{
							if ( accept(i_values[i]) )
							{
								fireObjectAddedEvent(i_values[i]);
							}
						}
					}
					( (pSimpleList) p_value ).addSimpleListListener(m_listener);
				}
				@Override
				public void cleared(pSimpleList p_list)
				{
					// Detaches every member and then tells listeners that the union is empty.
					if (m_data_lists_list != null)
					{
						for ( pSimpleList i_list : m_data_lists_list )
						{
							i_list.removeSimpleListListener(m_listener);
						}
						m_data_lists_list.clear();
					}
					fireClearedEvent();
				}
				@Override
				public void closed(pSimpleList p_list) {
				}
				@Override
				public void removed(pSimpleList p_list, Object p_value)
				{
					if (!(p_value instanceof pSimpleList))
					{
						return;
					}
					if (m_data_lists_list == null)
					{
						return;
					}
					// remove returns false for a list that is not tracked, so nothing is announced
					// for it.
					if (!m_data_lists_list.remove(p_value))
					{
						return;
					}
					( (pSimpleList) p_value ).removeSimpleListListener(m_listener);
					// After detaching, every value of the removed member is announced as removed,
					// whether or not the filters accept it.
					if (listenerCount() > 0)
					{
						Object[] i_values = ((pSimpleList)p_value).getObjectList();
						for (int i = 0; i < i_values.length; i++)
						{
							fireObjectRemovedEvent(i_values[i]);
						}
					}
				}
				@Override
				public void updated(pSimpleList p_list, Object p_value) {
				}
			});
		}
		return m_data_lists;
	}
	public synchronized pDefaultSimpleList getFilters()
	{
		if (m_data_filters == null)
		{
			// Created lazily under the lock, with room for one filter.
			m_data_filters = new pDefaultSimpleList(1);
			m_data_filters.addSimpleListListener( new pSimpleListListener()
			{

				@Override
				public void added(pSimpleList p_list, Object p_value)
				{
					if (autoFilter())
					{
						filter();
					}
				}
				@Override
				public void cleared(pSimpleList p_list)
				{
					if (autoFilter())
					{
						filter();
					}
				}
				@Override
				public void closed(pSimpleList p_list) {
				}
				@Override
				public void removed(pSimpleList p_list, Object p_value)
				{
					if (autoFilter())
					{
						filter();
					}
				}
				@Override
				public void updated(pSimpleList p_list, Object p_value) {
				}
			});
		}
		return m_data_filters;
	}
	/**
	 * Walks all member values unfiltered and announces each one as added or removed under the
	 * current filters, then fires a clear if none passed. Example: values a, b, c with only b
	 * accepted give removed a, added b, removed c, and no clear.
	 */
	public void filter()
	{
		int i_total = 0;
		Object[] i_list = getObjectList(false);
		for (int i = 0; i < i_list.length; i++)
		{
			if ( accept(i_list[i]) )
			{
				fireObjectAddedEvent(i_list[i]);
				i_total++;
			}
			else
			{
				fireObjectRemovedEvent(i_list[i]);
			}
		}
		if (i_total < 1)
		{
			fireClearedEvent();
		}
	}
	
	@Override
	public boolean accept(Object p_object)
	{
		synchronized (this)
		{
			// Read directly rather than through getFilters, so that a read does not create the
			// filter list; with no filter list every value passes.
			if (m_data_filters == null)
			{
				return true;
			}
		}
		// An empty filter list also accepts everything.
		if (getFilters().size() > 0)
		{
			Object[] i_filters = getFilters().getObjectList();
			switch (getFilterMode())
			{
				case FILTER_MODE_AND: //AND filter
					for (int i = 0; i < i_filters.length; i++)
					{
						// Entries that are not pFilter are skipped in both modes, so they never
						// reject in AND mode and never accept in OR mode; an OR filter list
						// holding no pFilter rejects every value.
						if ( i_filters[i] instanceof pFilter &&
								!( (pFilter)i_filters[i] ).accept(p_object) )
						{
							return false;
						}
					}
					return true;
				case FILTER_MODE_OR: //OR filter
					for (int i = 0; i < i_filters.length; i++)
					{
						if ( i_filters[i] instanceof pFilter &&
								( (pFilter)i_filters[i] ).accept(p_object) )
						{
							return true;
						}
					}
					return false;
			}
		}
		return true;
	}
	@Override
	public Object[] getObjectList()
	{
		return getObjectList(true);
	}
	/**
	 * Returns at most p_max accepted values in member order; a p_max of zero or less means no
	 * limit.
	 */
	public Object[] getObjectList(int p_max)
	{
		List<Object> i_sorted = getObjectArrayList(true, p_max);
		if (i_sorted != null)
		{
			return i_sorted.toArray();
		}
		return pObject.OBJECTS_EMPTY_ARRAY;
	}
	@SuppressWarnings("rawtypes")
	public synchronized Object[] getObjectList(boolean p_filtered) {
		List<Object> i_sorted = getObjectArrayList(p_filtered, -1);
		if (i_sorted != null)
		{
			return i_sorted.toArray();
		}
		return pObject.OBJECTS_EMPTY_ARRAY;
	}
	@SuppressWarnings("rawtypes")
	private synchronized List<Object> getObjectArrayList(boolean p_filtered, int p_max)
	{
		pDefaultSimpleList i_glists = getLists();
		int i_glen = i_glists.size();
		switch (i_glen)
		{
			case 0: //TODO: CACHE NEEDED FOR FILTER (UNLESS FILTERS ARE SIMPLE LISTS?)
				return null;
			// A single member is read directly, and the way it is read depends on its type.
			case 1:
				{
					Object i_flist = i_glists.getObjectList()[0];
					if (!(i_flist instanceof pSimpleList))
					{
						return null;
					}
					if ( i_flist instanceof pDefaultSimpleList )
					{
						List<Object> i_result = ( (pDefaultSimpleList)i_flist ).getObjectList(null);
						if (p_filtered)
						{
							// Rejected entries are removed in place, and i and len step back so
							// the entry that slid into slot i is tested next. Example: in [a, x,
							// b] with x rejected, x goes at i=1 and b is then tested at i=1 with
							// len 2.
							int len = i_result.size();
							for (int i = 0; i < len; i++)
							{
								if ( !this.accept(i_result.get(i)) ) //TODO: DOES NOT WORK RIGHT WITH NESTED UNIONS WITH MIXED FILTERS.
								{
									i_result.remove(i);
									i--;
									len--;
								}
							}
						}
						// Trims entries from the end until only p_max remain.
						if ( p_max > 0 )
						{
							while ( i_result.size() > p_max )
							{
								i_result.remove(i_result.size()-1);
							}
							return i_result;
						}
						return i_result;
					}
					else if ( i_flist instanceof pSimpleListUnion )
					{
						List<Object> i_result = ( (pSimpleListUnion)i_flist ).getObjectList(null);
						if (i_result == null)
						{
							return null;
						}
						if (p_filtered)
						{
							int len = i_result.size();
							for (int i = 0; i < len; i++)
							{
								if ( !this.accept(i_result.get(i)) ) //TODO: DOES NOT WORK RIGHT WITH NESTED UNION FILTER CASCADES WITH MIXED FILTERS.
								{
									i_result.remove(i);
									i--;
									len--;
								}
							}
						}
						if ( p_max > 0 )
						{
							while ( i_result.size() > p_max )
							{
								i_result.remove(i_result.size()-1);
							}
							return i_result;
						}
						return i_result;
					}
					else
					{
						// Any other member type is copied value by value, skipping nulls, and the
						// copy stops as soon as p_max values are gathered.
						ArrayList<Object> i_fresult = new ArrayList<Object>(
								( (pSimpleList)i_flist ).size() );
						Object[] i_values = ((pSimpleList)i_flist).getObjectList();
						for (int i = 0; i < i_values.length; i++)
						{
							Object i_value = i_values[i];
							if (i_value != null)
							{
								if ( p_filtered )
								{
									if ( accept(i_value) )
									{
										i_fresult.add(i_value);
									}
								}
								else
								{
									i_fresult.add(i_value);
								}
								if ( p_max > 0 && i_fresult.size() == p_max )
								{
									return i_fresult;
								}
							}
						}
						return i_fresult;
					}
				}
			default:
				// With several members, each member's values are fetched first and then joined in
				// member order; a value held by two members appears twice.
				if (i_glen > 0) //TODO: IMPLEMENTATION FOR OR MODE. Sets should be working?
				{
					//TODO: PRE-CACHE?
					int i_total = 0;
					Object[][] i_results = new Object[i_glen][];
					Object[] i_lists = i_glists.getObjectList();
					for (int i = 0; i < i_lists.length; i++)
					{
						Object i_list = i_lists[i];
						if (i_list instanceof pSimpleList)
						{
							Object[] i_values;
							// pDelayedSimpleList members are read through getDelayedObjectList
							// instead.
							if (i_list instanceof pDelayedSimpleList)
							{
								i_values = ( (pDelayedSimpleList)i_list ).getDelayedObjectList();
							}
							else
							{
								i_values = ((pSimpleList)i_list).getObjectList();
							}
							i_results[i] = i_values;
							// Keeps the running total from overflowing int; once the cap is
							// reached, the remaining members are not fetched and their slots stay
							// null, which the copy loop skips.
							if ( i_total >= Integer.MAX_VALUE-i_values.length )
							{
								i_total = Integer.MAX_VALUE;
								break;
							}
							else
							{
								i_total += i_values.length;
							}
						}
					}
					if (i_total == 0)
					{
						return null;
					}
					ArrayList<Object> i_result = new ArrayList<Object>(i_total);
					int n = 0;
					outer:
					for (int i = 0; i < i_glen; i++)
					{
						Object[] i_rvalues = i_results[i];
						if (i_rvalues == null)
						{
							continue;
						}
						for (int j = 0; j < i_rvalues.length; j++)
						{
							Object i_value = i_rvalues[j];
							if (i_value != null)
							{	//TODO: DOES NOT WORK RIGHT WITH REFERENCE FILTERS (ANY THAT IMPLEMENT pFilter.)
								if ( !p_filtered || accept(i_value) )
								{
									i_result.add(i_value);
									// n counts the values added before this one, so the loops end
									// once p_max values are in the list. Example: with p_max 2,
									// the first add sees n 0 and n becomes 1; the second add sees
									// n equal to p_max-1, so the loops end with two values.
									if ( n == Integer.MAX_VALUE-1
											|| (p_max > 0 && n == p_max-1) )
									{
										break outer;
									}
									n++;
								}
							}
						}
					}
					return i_result;
				}
				return null;
		}
	}
	@SuppressWarnings("rawtypes")
	@Override
	public List<Object> getObjectList(Comparator<? super Object> p_comparator)
	{
		// With a comparator, the filtered values are sorted and null becomes the empty constant
		// list; without one, the result of getObjectArrayList is returned as it is and may be
		// null.
		if (p_comparator != null)
		{
			List<Object> i_sorted = this.getObjectArrayList(true, -1);
			if (i_sorted != null)
			{
				Collections.sort(i_sorted, p_comparator);
				return i_sorted;
			}
			return pObject.OBJECT_EMPTY_LIST;
		}
		return this.getObjectArrayList(true, -1);
	}
	public Object[] getObjectList(Comparator<? super Object> p_comparator, int i_min, int i_max)
	{
		if (p_comparator != null)
		{
			// Sorts the unfiltered values and filters while copying, so i_max counts accepted
			// values in sorted order. Without a comparator, the first i_max filtered values are returned.
			List<Object> i_unsorted = this.getObjectArrayList(false, -1);
			if (i_unsorted != null)
			{
				Collections.sort(i_unsorted, p_comparator);
				ArrayList<Object> i_result = new ArrayList<Object>(
						i_max > 0 ? i_max : i_unsorted.size() );
		        for (int i = 0; i < i_unsorted.size(); i++)
		        {
		        	Object i_value = i_unsorted.get(i);
		        	if ( this.accept(i_value) )
		        	{
		        		i_result.add(i_value);
		        	}
		        	if (i_max > 0 && i_result.size() == i_max)
		        	{
		        		return i_result.toArray(pObject.OBJECTS_EMPTY_ARRAY);
		        	}
		        }
		        return i_result.toArray(pObject.OBJECTS_EMPTY_ARRAY);
			}
			return pObject.OBJECTS_EMPTY_ARRAY;
		}
		return this.getObjectList(i_max);
	}
	@SuppressWarnings("rawtypes")
	public List<Object> getObjectArrayList(Comparator<? super Object> p_comparator)
	{
		if (p_comparator != null)
		{
			List<Object> i_sorted = this.getObjectArrayList(true, -1);
			if (i_sorted != null)
			{
				Collections.sort(i_sorted, p_comparator);
				return i_sorted;
			}
			return pObject.OBJECT_EMPTY_LIST;
		}
		// Unlike getObjectList(Comparator), the path without a comparator also turns null into the
		// empty constant list.
		List<Object> i_result = this.getObjectArrayList(true, -1);
		return i_result != null ? i_result : pObject.OBJECT_EMPTY_LIST;
	}
	@Override
	public int size()
	{
		return this.size(true);
	}
	/**
	 * Counts the values of every pSimpleList member without building a joined list, testing each
	 * with accept when p_filtered is set; a value in two members counts twice, and the count stops
	 * at Integer.MAX_VALUE.
	 */
	public int size(boolean p_filtered)
	{
		if ( getLists().size() > 0 )
		{
			ArrayList<Object[]> i_results = new ArrayList<Object[]>(getLists().size());
			Object[] i_lists = getLists().getObjectList();
			for (int i = 0; i < i_lists.length; i++)
			{
				if (i_lists[i] instanceof pSimpleList)
				{
					i_results.add(
							( (pSimpleList)i_lists[i] ).getObjectList());
				}
			}
			int n = 0;
			for (int i = 0; i < i_results.size(); i++)
			{
				Object[] i_values = i_results.get(i);
				for (int j = 0; j < i_values.length; j++)
				{
					if ( !p_filtered || accept( i_values[j] ) )
					{
						if ( n >= Integer.MAX_VALUE-1 )
						{
							return Integer.MAX_VALUE;
						}
						else
						{
							n++;
						}
					}
				}
			}
			return n;
		}
		else
		{
			return 0;
		}
	}
}
