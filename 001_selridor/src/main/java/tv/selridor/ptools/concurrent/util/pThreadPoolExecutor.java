/*
 * Thread pool with a string ID that lets core threads time out from construction and returns
 * pFutureTask objects from submit(Runnable). The static configure method reads core size, maximum
 * size and idle timeout for an executor's ID from a pConfigHandler and applies them in an order
 * the base class accepts. dispose calls shutdown, so queued tasks still run but new ones are
 * refused.
 */
package tv.selridor.ptools.concurrent.util;

import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pObject;

public class pThreadPoolExecutor extends ThreadPoolExecutor implements pObject.pCanDispose, pHasID
{
	public static final String TRACE_PREFIX = "ThreadPool";

	/**
	 * Arguments after the name are default 4, minimum 1, maximum 100, then component, custom and
	 * user lookups on and caching off.
	 */
	public static final pConfigIntegerProperty PROP_THREADPOOL_CORE_SIZE = //
		new pConfigIntegerProperty("thread.pool.(${1}).core.size", 4, 1, 100, true, true, true, false);
	
	public static final pConfigIntegerProperty PROP_THREADPOOL_MAX_SIZE = //
		new pConfigIntegerProperty("thread.pool.(${1}).max.size",  4, 1, 100, true, true, true, false);

	public static final pConfigLongProperty PROP_THREADPOOL_IDLE_TIMEOUT_MS = //
		new pConfigLongProperty("thread.pool.(${1}).idle.timeout.ms", 10 * 1000, 0L, Long.MAX_VALUE, true, true, true, false);

	/**
	 * ID used when no ID is passed to the constructor; configure uses it as the lookup key.
	 */
	private String m_data_id = "default";

	public pThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		initThreadPoolExecutor();
	}
	
	public pThreadPoolExecutor(String p_id, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		this.m_data_id = p_id;
		initThreadPoolExecutor();
	}
	
	public pThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory p_factory)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, p_factory);
		initThreadPoolExecutor();
	}
	
	public pThreadPoolExecutor(String p_id, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory p_factory)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, p_factory);
		this.m_data_id = p_id;
		initThreadPoolExecutor();
	}

	/**
	 * ThreadPoolExecutor rejects allowCoreThreadTimeOut(true) while keep-alive is zero; that
	 * exception comes back wrapped by invoke, is caught, and leaves core threads permanent with
	 * only a warning.
	 */
	private void initThreadPoolExecutor()
	{
		// allow core threads to time out, looked up by reflection
		try
		{
			Method i_result = null;
			for (Method i_method : ThreadPoolExecutor.class.getMethods())
			{
				if (i_method.getName().equals("allowCoreThreadTimeOut"))
				{
					i_result = i_method;
					i_result.invoke(this, true);
					break;
				}
			}
		}
		catch (Throwable e)
		{
			if (pStaticTraceImpl.isWarningEnabled())
				pStaticTraceImpl.warn(TRACE_PREFIX, "Failed to allow thread timeout on ThreadPoolExecutor");
		}
	}
	
	public pFutureTask<?> submit(Runnable p_runnable)
	{
		// A null result means get() on the returned task yields null once the runnable finishes;
		// with a work queue ordered by natural ordering, such as PriorityBlockingQueue, these
		// tasks are taken in pFutureTask.compareTo order.
		pFutureTask<?> i_result = new pFutureTask<Object>(p_runnable, null);
		execute(i_result);
		return i_result;
	}

	public void dispose()
	{
		shutdown();
	}
	
	public String getID()
	{
		return m_data_id;
	}
	
	/**
	 * All three values are looked up with this executor's ID as the key parameter. Core size is
	 * set before maximum size, unless it exceeds the current maximum size.
	 */
	public static pThreadPoolExecutor configure(pThreadPoolExecutor p_executor, pConfigHandler p_config_handler)
	{
		int i_core = p_config_handler.getInteger(PROP_THREADPOOL_CORE_SIZE, p_executor.getID());
		int i_max = p_config_handler.getInteger(PROP_THREADPOOL_MAX_SIZE, p_executor.getID());
		// The base class refuses a core size above the maximum and a maximum below the core size.
		// Example: current 4/4 and config 8/8 raises the maximum first; config 2/2 lowers the core
		// first, since setting maximum 2 while core is 4 would throw.
		if (i_core > p_executor.getMaximumPoolSize())
		{
			p_executor.setMaximumPoolSize(i_max);
			p_executor.setCorePoolSize(i_core);
		}
		else
		{
			p_executor.setCorePoolSize(i_core);
			p_executor.setMaximumPoolSize(i_max);
		}
		long i_idle = p_config_handler.getLong(PROP_THREADPOOL_IDLE_TIMEOUT_MS, p_executor.getID());
		// A zero keep-alive is refused while core threads may time out, so that permission is
		// turned off before setKeepAliveTime.
		if (i_idle == 0 && p_executor.allowsCoreThreadTimeOut())
			p_executor.allowCoreThreadTimeOut(false);
		p_executor.setKeepAliveTime(i_idle, TimeUnit.MILLISECONDS);
		return p_executor;
	}
}
