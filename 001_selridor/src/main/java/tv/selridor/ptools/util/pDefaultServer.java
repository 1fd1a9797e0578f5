/*
 * Base for a named service whose start, stop and custom commands run asynchronously, one at a time
 * in submission order, on a daemon thread. start() and stop() only enqueue a command. The worker
 * moves the pStateHandler state, calls preStart and startImpl or stopImpl, and passes other codes
 * to handle(). After dispose() shuts the queue down, any further enqueue throws
 * IllegalStateException.
 */
package tv.selridor.ptools.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.event.ChangeListener;

import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.pStateHandler.STATE;
import tv.selridor.ptools.runtime.pCanStart;
import tv.selridor.ptools.runtime.pRuntime;
import tv.selridor.ptools.trace.pStaticTraceImpl;

public abstract class pDefaultServer implements pObject.pCanDispose, pCanStart
{
	/**
	 * Codes 0 and 1 belong to stop and start, so custom commands for handle() need other values.
	 */
	private static final int COMMAND_START = 1;
	private static final int COMMAND_STOP = 0;
	private pStateHandler m_handler_state;

	private class pQueue_Command implements pObject.pCanDispose, ThreadFactory
	{
		private class pCommand implements Runnable
		{
			private int m_data_action = 0;
			private Object[] m_data_params;
			
			public pCommand(int p_action, Object[] p_params)
			{
				m_data_action = p_action;
				m_data_params = p_params;
			}
			
			@Override
			public void run()
			{
				dequeueCommand(m_data_action, m_data_params);
			}
		}

		private ThreadPoolExecutor m_data_threads;
		
		public pQueue_Command()
		{
			// With zero core threads, at most one thread and an unbounded queue, the executor
			// starts one worker when none is running, runs tasks one at a time, and lets the
			// thread end after 5000 ms idle.
			m_data_threads = new ThreadPoolExecutor(0, 1, 5000l, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), this);
		}
		
		@Override
		public void dispose()
		{
			if (m_data_threads != null)
			{
				// shutdown still runs commands already queued but rejects new ones.
				m_data_threads.shutdown();
				m_data_threads = null;
			}
			
			START = null;
			STOP = null;
		}
		
		private pQueue_Command.pCommand START; 
		private pQueue_Command.pCommand STOP;
		public void enqueue(int p_value, Object[] p_params)
		{
		    // start and stop without parameters reuse one shared command instance
		    if (p_params == null)
		    {
		        switch (p_value)
		        {
	                case COMMAND_STOP:
	                    m_data_threads.execute(STOP!=null?STOP:(STOP=new pCommand(p_value, p_params)));
	                    return;
	                case COMMAND_START:
	                    m_data_threads.execute(START!=null?START:(START=new pCommand(p_value, p_params)));
	                    return;
		        }
		    }
            // Any other code, or any command with parameters, gets its own instance.
            m_data_threads.execute(new pCommand(p_value, p_params));
		}

		@Override
		public Thread newThread(Runnable p_runnable)
		{
			// The thread joins the server's thread group and takes the server's name at creation,
			// so a later rename does not rename a running worker.
			Thread i_result = new Thread(pDefaultServer.this.getThreadGroup(), p_runnable);
			i_result.setName(pDefaultServer.this.getName()+": Command Queue");
			i_result.setDaemon(true);
			return i_result;
		}
	}
	
	private pQueue_Command m_queue_command = new pQueue_Command();
	private Object m_lock_queue_command = new Object();
	private String m_data_name;
	private ThreadGroup m_data_tgroup;

	public pDefaultServer(String p_name)
	{
		m_data_name = p_name;

		m_handler_state = new pStateHandler(this, getName());
	}

	public ThreadGroup getThreadGroup()
	{
		return m_data_tgroup;
	}
	
	public void setThreadGroup(ThreadGroup p_group)
	{
		m_data_tgroup = p_group;
	}
	
	@Override
	public boolean canStart()
	{
		return true;
	}

	@Override
	public boolean canStop()
	{
		return true;
	}
	
	@Override
	public void dispose()
	{
		// Shares the lock with enqueueCommand, so no command can be handed to a queue that is
		// being disposed.
		synchronized (m_lock_queue_command)
		{
			if (m_queue_command != null)
			{
				m_queue_command.dispose();
			}
			m_queue_command = null;
		}
	}
	
	protected void enqueueCommand(int p_command, Object[] p_params)
	{
		synchronized (m_lock_queue_command)
		{
			if (m_queue_command == null)
			{
				throw new IllegalStateException("Cannot store command as this object has been disposed off already");
			}
			m_queue_command.enqueue(p_command, p_params);
		}
	}
	
	private void dequeueCommand(int p_command, Object[] p_params)
	{
		switch (p_command)
		{
			case COMMAND_STOP:
			{
				// Stopping proceeds only if the handler accepts the move from RUNNING to STOPPING;
				// otherwise the command is dropped without a log entry.
				if (!m_handler_state.setState(STATE.RUNNING, STATE.STOPPING))
				{
					return;
				}
				try
				{
                    if (pStaticTraceImpl.isInfoEnabled())
                    {
                        pStaticTraceImpl.info(getName(), "Stopping...");
                    }
					stopImpl();
                    if (pStaticTraceImpl.isInfoEnabled())
                    {
                        pStaticTraceImpl.info(getName(), "Stopping... Done.");
                    }
                    
                    pRuntime.printThreadTree();
					// After a successful stopImpl the state returns to CREATED, which lets a later
					// start run.
					m_handler_state.setState(STATE.CREATED);
				}
				catch (Throwable ex)
				{
				    if (pStaticTraceImpl.isErrorEnabled())
				    {
				        pStaticTraceImpl.error(getName(), "Failed to stop", ex);
				    }
				}
			}
			break;
			case COMMAND_START:
			{
				// Only a server in CREATED moves to STARTING; otherwise the start is dropped.
				if (!m_handler_state.setState(STATE.CREATED, STATE.STARTING))
				{
					return;
				}
					
				try
				{
					preStart();
                    if (pStaticTraceImpl.isInfoEnabled())
                    {
                        pStaticTraceImpl.info(getName(), "Starting...");
                    }
					startImpl();
                    if (pStaticTraceImpl.isInfoEnabled())
                    {
                        pStaticTraceImpl.info(getName(), "Starting... Done.");
                    }
					m_handler_state.setState(STATE.RUNNING);
				}
				catch (Throwable ex)
				{
                    if (pStaticTraceImpl.isErrorEnabled())
                    {
                        pStaticTraceImpl.error(getName(), "Failed to start", ex);
                    }
					// A Throwable from preStart or startImpl is logged and the state goes back to
					// CREATED, so start can be tried again.
					m_handler_state.setState(STATE.CREATED);
				}
			}
			break;
			default:
			{
				// Codes other than 0 and 1 reach handle with their parameters, on the command
				// thread.
				handle(p_command, p_params);
			}
			break;
		}
	}

	/**
	 * Does nothing here; subclasses override it to carry out custom commands queued through
	 * enqueueCommand.
	 */
	protected void handle(int p_command, Object[] p_params)
	{
		
	}

	public String getName()
	{
		return m_data_name;
	}
	
	protected void setName(String p_name, boolean p_user)
	{
		m_data_name = p_name;
			
		if (m_handler_state != null)
		{
			m_handler_state.setName(p_name);
		}
	}
	
	@Override
	public void start()
	{
		// Returns at once; the server is running only after the command thread finishes startImpl,
		// so isStarted may still be false right after this call.
		enqueueCommand(COMMAND_START, null);
	}

	protected void preStart()
	{
		
	}

	protected abstract void startImpl() throws Throwable;
	
	@Override
	public void stop()
	{
		enqueueCommand(COMMAND_STOP, null);
	}

	protected abstract void stopImpl() throws Throwable;
	
	@Override
	public boolean isStarted()
	{
		// STARTING and STOPPING count as not started.
		if (m_handler_state.getState() == STATE.RUNNING)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public long getDateStarted()
	{
		return m_handler_state.getLastStartDate();
	}
	
    @Override
    public void addChangeListener(ChangeListener p_listener)
    {
        m_handler_state.addChangeListener(p_listener);
    }

    @Override
    public void removeChangeListener(ChangeListener p_listener)
    {
        m_handler_state.removeChangeListener(p_listener);
    }
}
