/*
 * Timer task that runs the job, then sets its next time to the job's last end plus the configured
 * timer interval in milliseconds.
 */
package tv.selridor.fwrk.media.library;

import java.util.TimerTask;

class pMediaLibrary$pHandler_AutoAddFiles$pJob$1 extends TimerTask
{
	final pMediaLibrary.pHandler_AutoAddFiles.pJob m_job;

	pMediaLibrary$pHandler_AutoAddFiles$pJob$1(pMediaLibrary.pHandler_AutoAddFiles.pJob p_job)
	{
		super();
		m_job=p_job;
	}

	public void run()
	{
		m_job.run();
		m_job.m_next=m_job.m_last_end+m_job.getValue(pMediaLibraryConstants.PROP_LIBRARY_JOB_TIMER_MS);
	}
}
