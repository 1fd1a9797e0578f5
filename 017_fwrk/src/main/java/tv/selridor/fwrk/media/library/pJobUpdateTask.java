/*
 * Timer task that runs a job and then calls its update, unless the task is cancelled.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.fwrk.media.library.pMediaLibrary.pHandler_AutoAddFiles;

final class pJobUpdateTask extends pHandler_AutoAddFiles.pJob.pTimerTask
{
	// attributes
	final pHandler_AutoAddFiles.pJob job;

	// constructors/finalizer
	pJobUpdateTask(pHandler_AutoAddFiles.pJob job, pHandler_AutoAddFiles.pJob p_job)
		{
		// The parameter job is the enclosing instance; the stored job comes from p_job.
		job.super();
		this.job = p_job;
		}

	// implementation
	@Override
	public void run()
		{
		if (isCancelled())
			return;
		job.run();
		job.update();
		}
}
