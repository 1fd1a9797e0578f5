/*
 * Timer task that runs a job and then sets the job's next run time from the end of that run.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.fwrk.media.library.pMediaLibrary.pHandler_AutoAddFiles;

final class pJobRescheduleTask extends pHandler_AutoAddFiles.pJob.pTimerTask
{
	// attributes
	final pHandler_AutoAddFiles.pJob job;

	// constructors/finalizer
	pJobRescheduleTask(pHandler_AutoAddFiles.pJob job, pHandler_AutoAddFiles.pJob p_job)
		{
		// Here job is the parameter, which becomes the enclosing instance of the timer task; the
		// field is set from p_job.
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
		// The next time is the last end plus the configured timer value, for example 5000 plus
		// 60000 giving 65000.
		job.m_next = job.m_last_end + job.getValue(pMediaLibraryConstants.PROP_LIBRARY_JOB_TIMER_MS);
		}
}
