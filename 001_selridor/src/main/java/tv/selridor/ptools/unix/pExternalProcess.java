package tv.selridor.ptools.unix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import tv.selridor.ptools.runtime.pTimeoutException;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringFormat;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pUseEncodingImpl;

public class pExternalProcess extends pUseEncodingImpl {
	public interface pExternalProcessObserver {
		public void ended(pExternalProcessResult p_result);
	}

	/**
	 * Daemon thread, so it never keeps the JVM alive. It waits for the process, and only when an
	 * observer is given does it read both streams (while the process runs), fill the result and
	 * notify. With a null observer it serves as a waiter that can be joined with a timeout.
	 */
	private static class pThread_Foreground extends Thread {
		private pExternalProcess m_pr = null;
		private Process m_process = null;
		private pExternalProcessResult m_result = null;
		private pExternalProcessObserver m_observer = null;

		public pThread_Foreground(final pExternalProcess p_pr, Process p_process, final pExternalProcessResult p_result, final pExternalProcessObserver p_observer) {
			setDaemon(true);
			m_pr = p_pr;
			m_process = p_process;
			m_result = p_result;
			m_observer = p_observer;
		}

		@Override
		public void run() {
			try {
				// Both streams are read on their own threads while the process runs, as a process
				// blocked on a full pipe never exits.
				FutureTask<String[]> i_output = m_observer != null ? readOnThread(() -> m_pr.parseStandardFile(m_process.getInputStream())) : null;
				FutureTask<String[]> i_errors = m_observer != null ? readOnThread(() -> m_pr.parseStandardFile(m_process.getErrorStream())) : null;
				m_process.waitFor();
				try {
					if (m_observer != null) {
						m_result.m_outputLines = i_output.get();
						m_result.m_errorLines = i_errors.get();
						m_result.setReturnCode(m_process.exitValue());
						m_observer.ended(m_result);
					}
				} catch (Throwable ex) {
					if (pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error(TRACE_PREFIX, "Failed to invoke observer: ", m_process.toString(), ex);
					} else {
						ex.printStackTrace();
					}
				}
			} catch (InterruptedException ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error(TRACE_PREFIX, "Thread interrupted for process: ", m_process.toString(), ex);
				} else {
					ex.printStackTrace();
				}
			}
		}
	}

	private static final long serialVersionUID = 7270381048243727190L;
	public static final String TRACE_PREFIX = "ExternalProcess";
	/**
	 * Runtime.exec(String) splits the command on whitespace, so the quotes here reach the program
	 * as literal characters. start takes its first quoted argument as the window title, so an
	 * empty title comes before the file.
	 */
	public static final String DEFAULT_START_COMMAND = "cmd /C start \"\" \"%1\"";
	public static final String DEFAULT_START_COMMAND_PROPNAME = "tv.selridor.ptools.unix.defaultStartCommand";
	private boolean m_background = false;

	public pExternalProcess() {
	}

	public pExternalProcess(Charset p_encoding) {
		super(p_encoding);
	}

	public void setBackground(final boolean p_set) {
		m_background = p_set;
	}

	/**
	 * Reads to end of stream and returns one entry per line, without line terminators. An empty
	 * stream gives an empty array.
	 */
	protected String[] parseStandardFile(final InputStream p_input) throws IOException {
		LineNumberReader i_reader = new LineNumberReader(new InputStreamReader(p_input, getEncoding()));
		ArrayList<String> i_tmp = new ArrayList<String>();
		String i_line = null;
		while ((i_line = i_reader.readLine()) != null) {
			i_tmp.add(i_line);
		}
		return i_tmp.toArray(pString.STRINGS_EMPTY_ARRAY);
	}

	/**
	 * Runs p_reader on a new daemon thread, so that one pipe keeps draining while the other is read:
	 * a process blocked on a full pipe never exits.
	 */
	private static <T> FutureTask<T> readOnThread(final Callable<T> p_reader) {
		FutureTask<T> i_task = new FutureTask<T>(p_reader);
		Thread i_thread = new Thread(i_task, TRACE_PREFIX);
		i_thread.setDaemon(true);
		i_thread.start();
		return i_task;
	}

	/**
	 * Once the consumer returns false, the rest of the stream is still read to its end but no longer
	 * passed on, as a process blocked on a full pipe never exits.
	 */
	protected void consumeStandardFile(final InputStream p_input, final pLineConsumer p_consumer) throws IOException {
		LineNumberReader i_reader = new LineNumberReader(new InputStreamReader(p_input, getEncoding()));
		String i_line = null;
		boolean i_consume = true;
		while ((i_line = i_reader.readLine()) != null) {
			if (i_consume) {
				i_consume = p_consumer.consumeLine(i_line);
			}
		}
	}

	public pExternalProcessResult exec(final Process p_pr, boolean p_parse_stdout, boolean p_parse_stderr) throws IOException, pTimeoutException {
		return exec(p_pr, p_parse_stdout, p_parse_stderr, 0);
	}

	/**
	 * Returns immediately. The observer is called on the daemon thread, and any exception it
	 * throws is logged, not propagated.
	 */
	public void exec(final Process p_pr, final pExternalProcessObserver p_observer) throws IOException, pTimeoutException {
		pExternalProcessResult i_result = new pExternalProcessResult();
		pThread_Foreground i_thread = new pThread_Foreground(this, p_pr, i_result, p_observer);
		i_thread.start();
	}

	/**
	 * stdout and stderr are read on their own threads while the process runs, and their lines are
	 * taken once it has ended, so a timeout also holds for a process that keeps its output open. In
	 * background mode the streams are still parsed, but null is returned and the process is not
	 * waited for. A timeout of zero or less waits without limit.
	 */
	public pExternalProcessResult exec(final Process p_pr, boolean p_parse_stdout, boolean p_parse_stderr, long p_timeout) throws IOException, pTimeoutException {
		pExternalProcessResult i_result = new pExternalProcessResult();
		FutureTask<String[]> i_output = p_parse_stdout ? readOnThread(() -> parseStandardFile(p_pr.getInputStream())) : null;
		FutureTask<String[]> i_errors = p_parse_stderr ? readOnThread(() -> parseStandardFile(p_pr.getErrorStream())) : null;
		if (m_background) {
			return null;
		}
		if (p_timeout <= 0) {
			try {
				p_pr.waitFor();
			} catch (InterruptedException ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error(TRACE_PREFIX, "Thread interrupted for process: ", p_pr.toString(), ex);
				} else {
					ex.printStackTrace();
				}
			}
		} else {
			// p_timeout is in milliseconds, as taken by Thread.join(long). This thread only waits,
			// so it gets no result or observer.
			pThread_Foreground i_thread = new pThread_Foreground(this, p_pr, null, null);
			i_thread.start();
			try {
				i_thread.join(p_timeout);
			} catch (InterruptedException ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error(TRACE_PREFIX, "Join thread interrupted for process: ", p_pr.toString(), ex);
				} else {
					ex.printStackTrace();
				}
			}
			// If the waiter is still alive, the process is still running, and it is left running
			// when the exception is thrown.
			if (i_thread.isAlive()) {
				throw new pTimeoutException("Timeout waiting for process: " + p_pr);
			}
		}
		try {
			if (p_parse_stdout) {
				i_result.m_outputLines = i_output.get();
			}
			if (p_parse_stderr) {
				i_result.m_errorLines = i_errors.get();
			}
		} catch (InterruptedException | ExecutionException ex) {
			throw new IOException(ex);
		}
		// This is also reached after a logged interrupt, when the process may not have exited yet.
		i_result.setReturnCode(p_pr.exitValue());
		return i_result;
	}

	/**
	 * In background mode this returns 0 without reading either stream or waiting. An interrupt
	 * while waiting is ignored.
	 */
	protected int exec(final Process p_pr, final pLineConsumer p_outputConsumer, final pLineConsumer p_errorConsumer) throws IOException {
		if (m_background) {
			return 0;
		}
		FutureTask<Object> i_errors = readOnThread(() -> {
			consumeStandardFile(p_pr.getErrorStream(), p_errorConsumer);
			return null;
		});
		consumeStandardFile(p_pr.getInputStream(), p_outputConsumer);
		try {
			i_errors.get();
		} catch (InterruptedException | ExecutionException ex) {
			throw new IOException(ex);
		}
		try {
			p_pr.waitFor();
		} catch (InterruptedException ex) {
		}
		return p_pr.exitValue();
	}

	public pExternalProcessResult exec(final String p_command, boolean p_parse_stdout, boolean p_parse_stderr) throws IOException, pTimeoutException {
		Runtime i_rt = Runtime.getRuntime();
		return exec(i_rt.exec(p_command), p_parse_stdout, p_parse_stderr);
	}

	public pExternalProcessResult exec(final String p_command, final File p_dir, boolean p_parse_stdout, boolean p_parse_stderr) throws IOException, pTimeoutException {
		Runtime i_rt = Runtime.getRuntime();
		return exec(i_rt.exec(p_command, null, p_dir), p_parse_stdout, p_parse_stderr);
	}

	public pExternalProcessResult exec(final String p_command, final String[] env, final File p_dir, boolean p_parse_stdout, boolean p_parse_stderr) throws IOException, pTimeoutException {
		Runtime i_rt = Runtime.getRuntime();
		return exec(i_rt.exec(p_command, env, p_dir), p_parse_stdout, p_parse_stderr);
	}

	public pExternalProcessResult exec(final String[] p_cmd, boolean p_parse_stdout, boolean p_parse_stderr) throws IOException, pTimeoutException {
		Runtime i_rt = Runtime.getRuntime();
		return exec(i_rt.exec(p_cmd), p_parse_stdout, p_parse_stderr);
	}

	public pExternalProcessResult exec(final String[] cmdarray, final String[] envp) throws IOException, pTimeoutException {
		Runtime i_rt = Runtime.getRuntime();
		return exec(i_rt.exec(cmdarray, envp), true, true);
	}

	public pExternalProcessResult exec(final String[] cmdarray, final String[] envp, final File dir) throws IOException, pTimeoutException {
		Runtime i_rt = Runtime.getRuntime();
		return exec(i_rt.exec(cmdarray, envp, dir), true, true);
	}

	public pExternalProcessResult exec(final String cmd, final String[] envp) throws IOException, pTimeoutException {
		Runtime i_rt = Runtime.getRuntime();
		return exec(i_rt.exec(cmd, envp), true, true);
	}

	public pExternalProcessResult exec(final String command, final String[] envp, final File dir) throws IOException, pTimeoutException {
		Runtime i_rt = Runtime.getRuntime();
		return exec(i_rt.exec(command, envp, dir), true, true);
	}

	public int exec(final String p_command, final pLineConsumer p_outputConsumer, final pLineConsumer p_errorConsumer) throws IOException {
		Runtime i_rt = Runtime.getRuntime();
		return exec(i_rt.exec(p_command), p_outputConsumer, p_errorConsumer);
	}

	public int exec(final String[] p_cmd, final pLineConsumer p_outputConsumer, final pLineConsumer p_errorConsumer) throws IOException {
		Runtime i_rt = Runtime.getRuntime();
		return exec(i_rt.exec(p_cmd), p_outputConsumer, p_errorConsumer);
	}

	public int exec(final String[] cmdarray, final String[] envp, final pLineConsumer p_outputConsumer, final pLineConsumer p_errorConsumer) throws IOException {
		Runtime i_rt = Runtime.getRuntime();
		return exec(i_rt.exec(cmdarray, envp), p_outputConsumer, p_errorConsumer);
	}

	public int exec(final String[] cmdarray, final String[] envp, final File dir, final pLineConsumer p_outputConsumer, final pLineConsumer p_errorConsumer) throws IOException {
		Runtime i_rt = Runtime.getRuntime();
		return exec(i_rt.exec(cmdarray, envp, dir), p_outputConsumer, p_errorConsumer);
	}

	public int exec(final String cmd, final String[] envp, final pLineConsumer p_outputConsumer, final pLineConsumer p_errorConsumer) throws IOException {
		Runtime i_rt = Runtime.getRuntime();
		return exec(i_rt.exec(cmd, envp), p_outputConsumer, p_errorConsumer);

	}

	public int exec(final String command, final String[] envp, final File dir, final pLineConsumer p_outputConsumer, final pLineConsumer p_errorConsumer) throws IOException {
		Runtime i_rt = Runtime.getRuntime();
		return exec(i_rt.exec(command, envp, dir), p_outputConsumer, p_errorConsumer);
	}

	/**
	 * The command template comes from the DEFAULT_START_COMMAND_PROPNAME system property, falling
	 * back to DEFAULT_START_COMMAND. Output is not parsed.
	 */
	public pExternalProcessResult start(final String p_file) throws IOException, pTimeoutException {
		String i_cmd = System.getProperty(DEFAULT_START_COMMAND_PROPNAME, DEFAULT_START_COMMAND);
		return exec(pStringFormat.format(i_cmd, p_file), false, false);
	}
}
