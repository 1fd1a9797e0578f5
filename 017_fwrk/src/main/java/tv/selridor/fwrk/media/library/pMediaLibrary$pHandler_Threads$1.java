/*
 * Thread factory for the media library's handler threads: each thread built by the base factory
 * has its execution context's error event handler set to the library's handler before being
 * returned, so errors raised on these threads reach the library's error handling.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.fwrk.concurrent.util.pRunnableExecutionContext;
import tv.selridor.fwrk.concurrent.util.pThreadFactory;

class pMediaLibrary$pHandler_Threads$1
extends pThreadFactory {

	final pMediaLibrary.pHandler_Threads threads;

	pMediaLibrary$pHandler_Threads$1(	final pMediaLibrary.pHandler_Threads threads,
										final String p_prefix,
										final boolean p_daemon) {

		super(p_prefix, p_daemon);
		this.threads = threads;
	}

	@Override
	public Thread newThread(final Runnable r) {

		final Thread i_thread = super.newThread(r);
		pRunnableExecutionContext.getContextOrDefault(i_thread).setErrorEventHandler(this.threads.m_library.getErrorEventHandler());
		return i_thread;
	}
}
