/*
 * Wraps a Runnable as a FutureTask with a random UUID, a priority and a creation sequence number,
 * and registers each instance in a static map keyed by that UUID when it is constructed. compareTo
 * puts higher priority first and, among equal priorities, earlier-created tasks first. Start and
 * end times are read from or passed to the wrapped runnable when it implements the matching
 * interface, else reads give -1. Map entries stay until removeTask is called with the ID.
 */
package tv.selridor.ptools.concurrent.util;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.util.pHasEndTime;
import tv.selridor.ptools.util.pHasStartTime;
import tv.selridor.ptools.util.pObject;

public class pFutureTask<V> extends FutureTask<V> implements pHasStartTime, pHasEndTime, pHasID, pObject.pCanDispose, Comparable<pFutureTask<V>>
{
	/**
	 * Shared counter starting at Long.MIN_VALUE, so the first task gets the smallest possible
	 * sequence number.
	 */
	private static final AtomicLong seq = new AtomicLong(Long.MIN_VALUE);

	private final long m_seq = seq.getAndIncrement();
	private int m_priority = 0;

	private Runnable m_data_runnable;
	private String m_data_id = UUID.randomUUID().toString();
	private static ConcurrentHashMap<String, pFutureTask<?>> m_tasks = new ConcurrentHashMap<String, pFutureTask<?>>();
	
	public pFutureTask(Runnable p_runnable, V p_value)
	{
		super(p_runnable, p_value);
		m_data_runnable = p_runnable;
		m_tasks.put(getID(), this);
	}
	
	public void dispose()
	{
		// After dispose the time getters return -1 and the setters do nothing, because instanceof
		// is false for null.
		m_data_runnable = null;
	}

	public String getID()
	{
		return m_data_id;
	}
	
	public Runnable getRunnable()
	{
		return m_data_runnable;
	}
	
	public int getPriority()
	{
		return m_priority;
	}

	public void setPriority(int p_priority)
	{
		m_priority = p_priority;
	}

	public long getStartTime()
	{
		return m_data_runnable instanceof pHasStartTime ? ((pHasStartTime)m_data_runnable).getStartTime() : -1;
	}

	public void setStartTime(long p_time)
	{
		if (m_data_runnable instanceof pHasStartTime)
			((pHasStartTime)m_data_runnable).setStartTime(p_time);
	}
	
	public long getEndTime()
	{
		return m_data_runnable instanceof pHasEndTime ? ((pHasEndTime)m_data_runnable).getEndTime() : -1;
	}

	public void setEndTime(long p_time)
	{
		if (m_data_runnable instanceof pHasEndTime)
			((pHasEndTime)m_data_runnable).setEndTime(p_time);
	}

	/**
	 * Example: priority 5 against 2 returns -1, so 5 sorts first; with both at 0, sequence 10
	 * against 11 returns -1, so the older task sorts first.
	 */
	@Override
	public int compareTo(pFutureTask<V> p_b)
	{
		// priority high to low
		if (m_priority > p_b.m_priority)
		{
			return -1;
		}
		else if (m_priority < p_b.m_priority)
		{
			return 1;
		}
		
		// sequence low to high
		if (m_seq < p_b.m_seq)
		{
			return -1;
		}
		else if (m_seq > p_b.m_seq)
		{
			return 1;
		}
		
		// same
		return 0;		
	}

	public static pFutureTask<?> getTask(String p_id)
	{
		return m_tasks.get(p_id);
	}
	
	public static boolean removeTask(String p_id)
	{
		if (m_tasks.remove(p_id) != null)
			return true;
		else
			return false;
	}	
}
