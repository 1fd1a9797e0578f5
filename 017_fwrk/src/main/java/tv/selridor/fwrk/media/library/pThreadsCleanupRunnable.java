/*
 * Releases a thread handler runnable's references: the library is dropped, and the data task, if
 * present, is cleared and dropped.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.fwrk.media.library.pMediaLibrary.pHandler_Threads;

final class pThreadsCleanupRunnable implements Runnable
{
	// attributes
	final pHandler_Threads.pHandler_Threads_Runnable runnable;

	// constructors/finalizer
	pThreadsCleanupRunnable(pHandler_Threads.pHandler_Threads_Runnable data_task)
		{
		this.runnable = data_task;
		}

	// implementation
	@Override
	public void run()
		{
		runnable.m_library = null;
		// The null check lets this run more than once.
		if (runnable.m_data_task != null)
		{
			runnable.m_data_task.clear();
			runnable.m_data_task = null;
		}
		}
}
