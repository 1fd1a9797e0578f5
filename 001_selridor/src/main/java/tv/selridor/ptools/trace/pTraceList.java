/*
 * Broadcasts each log call to named traces kept in insertion order. Adding under an existing name
 * replaces that trace but keeps its original position. Every method locks on the list object, so
 * adds and removals cannot interleave with a broadcast.
 */
package tv.selridor.ptools.trace;

import java.util.LinkedHashMap;
import java.util.Set;

public class pTraceList
  implements pBaseTrace
{
	/**
	 * Created on the first add or getNames call; until then the log methods do nothing and get returns null.
	 */
	private LinkedHashMap<String, pBaseTrace> m_list = null;
	
	
	public synchronized void add(String name, pBaseTrace trace)
	{
		// A null name or trace is ignored without any error, so the map never holds null keys or
		// values.
		if (name == null) return;
		if (trace == null) return;
		if (m_list == null) m_list = new LinkedHashMap<String, pBaseTrace>();
		m_list.put(name, trace);
	}
	
	public synchronized pBaseTrace get(String name)
	{
		return m_list != null ? m_list.get(name) : null;
	}
	
	public synchronized void remove(String name)
	{
		if (m_list != null) m_list.remove(name);
	}
	
	public synchronized Set<String> getNames()
	{
		if (m_list == null) m_list = new LinkedHashMap<String, pBaseTrace>();
		// Returns a live view backed by the map: removing a name from it removes that trace, and
		// later adds show up in it.
		return m_list.keySet();
	}
	
	@Override
	public synchronized void info(String text)
	{
		if (m_list != null)
		{
			// Traces are called in insertion order; if one throws, the traces after it are skipped
			// and the exception reaches the caller.
			for (pBaseTrace i_trace : m_list.values()) i_trace.info(text);
		}
	}

	@Override
	public synchronized void debug(String text)
	{
		if (m_list != null)
		{
			for (pBaseTrace i_trace : m_list.values()) i_trace.debug(text);
		}
	}

	@Override
	public synchronized void warn(String text)
	{
		if (m_list != null)
		{
			for (pBaseTrace i_trace : m_list.values()) i_trace.warn(text);
		}
	}

	@Override
	public synchronized void error(String text)
	{
		if (m_list != null)
		{
			for (pBaseTrace i_trace : m_list.values()) i_trace.error(text);
		}
	}

}
