/*
 * Creates pThread instances, inside a thread group when one is set, naming each by putting a
 * prefix before the default thread name and setting the daemon flag given to the constructor. Each
 * pThread can report its name, state and, when its runnable has a title, that title as JSON.
 */
package tv.selridor.ptools.concurrent.util;

import java.util.concurrent.ThreadFactory;

import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pHasTitle;

public class pThreadFactory implements ThreadFactory
{
	private static class pThread extends Thread implements pString.pHasJSONString
	{
		private Runnable m_runnable;
		
		public pThread(Runnable p_runnable)
		{
			super(p_runnable);
			m_runnable = p_runnable;
		}
		
		public pThread(ThreadGroup p_group, Runnable p_runnable)
		{
			super(p_group, p_runnable);
			m_runnable = p_runnable;
		}
		@Override
		public String toJSONString()
		{
			pJSONObjectBuilder i_result = new pJSONObjectBuilder();
			append(i_result);
			return i_result.toJSONString();
		}

		@Override
		public void append(pJSONObjectBuilder p_builder)
		{
			p_builder.addMember("name", getName());
			p_builder.addMember("state", getState());
			// The runnable checked here is the one passed to newThread, as given by its caller.
			if (m_runnable instanceof pHasTitle)
				p_builder.addMember("title", ((pHasTitle)m_runnable).getTitle());
		}
	};
	
	private ThreadGroup m_data_group;
	private String m_data_name_prefix;
	
	private boolean m_flag_daemon = true;
	
	public pThreadFactory(String p_prefix, boolean p_daemon)
	{
		this(null, p_prefix, p_daemon);
	}

	public pThreadFactory(ThreadGroup p_group, String p_prefix, boolean p_daemon)
	{
		m_data_group = p_group;
		m_data_name_prefix = p_prefix;
		m_flag_daemon = p_daemon;
	}
	
	public pThreadFactory(ThreadGroup p_group, boolean p_daemon)
	{
		m_data_group = p_group;
		// The prefix is the group name, trimmed, plus one space; a null group fails here on
		// getName.
		m_data_name_prefix = p_group.getName().trim() + " ";
		m_flag_daemon = p_daemon;
	}

	public String getNamePrefix()
	{
		return m_data_name_prefix;
	}
	
	public ThreadGroup getThreadGroup()
	{
		return m_data_group;
	}
	
	@Override
	public Thread newThread(Runnable r)
	{
		Thread i_result = m_data_group != null ? new pThread(m_data_group, r) : new pThread(r);
		// Example: prefix "Pool " and default name "Thread-3" give "Pool Thread-3".
		i_result.setName(getNamePrefix() + i_result.getName());
		i_result.setDaemon(m_flag_daemon);
		return i_result;
	}
}
