/*
 * Timer task that detaches the runnable from its library, then clears and drops its data task so
 * both can be released. A null data task is skipped.
 */
package tv.selridor.fwrk.media.library;

import java.util.TimerTask;

class pMediaLibrary$pHandler_Threads$pHandler_Threads_Runnable$1 extends TimerTask
{
	final pMediaLibrary.pHandler_Threads.pHandler_Threads_Runnable m_runnable;

	pMediaLibrary$pHandler_Threads$pHandler_Threads_Runnable$1(pMediaLibrary.pHandler_Threads.pHandler_Threads_Runnable p_runnable)
	{
		super();
		m_runnable=p_runnable;
	}

	public void run()
	{
				m_runnable.m_library=null;

				if (m_runnable.m_data_task!=null)
				{
					m_runnable.m_data_task.clear();
					m_runnable.m_data_task=null;
				}
	}
}
