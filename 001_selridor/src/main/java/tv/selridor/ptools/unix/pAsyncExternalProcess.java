/*
 * Runs an external process and copies its stdout and stderr, each on its own thread, to one
 * settable output stream. The caller may wait for the process and both copy threads to end. The
 * output stream field is read again for each character. While it is null the process output is
 * still read to its end but dropped, so the pipes keep draining.
 */
package tv.selridor.ptools.unix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Descri??o simples do uso de um thread para processar os IO's de dentro de um
 * objeto Runtime.Exec
 *
 */
public class pAsyncExternalProcess implements Serializable {
	/**
	 * Copy thread that decodes m_is one character at a time and writes each character to the
	 * enclosing object's m_outputStream, not to m_os.
	 */
	protected class pRuntimeIOThread extends Thread {
		protected InputStream m_is = null;
		protected OutputStream m_os = null;

		public pRuntimeIOThread(InputStream p_is, OutputStream p_os) {
			m_is = p_is;
			m_os = p_os;
		}

		@Override
		public void run() {
			try {
				InputStreamReader i_reader = new InputStreamReader(m_is);
				int c = 0;
				// The loop runs until end of stream whether or not a target is set, so the process
				// never blocks on a full pipe.
				while ((c = i_reader.read()) != -1) {
					if (m_outputStream != null) {
						m_outputStream.write(c);
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	private static final long serialVersionUID = 2104408624284029912L;
	protected boolean m_replyYes = false;
	protected String m_prefix = null;
	protected OutputStream m_outputStream = null;

	public void setOutputStream(final OutputStream p_outputStream) {
		m_outputStream = p_outputStream;
	}

	public OutputStream getOutputStream() {
		return m_outputStream;
	}

	/**
	 * With p_wait true, returns the exit code once the process and both copy threads have ended.
	 * With p_wait false, returns 0 at once while the threads keep copying.
	 */
	public int exec(final Process p_process, boolean p_wait) throws Throwable {
		pRuntimeIOThread i_stderr = new pRuntimeIOThread(p_process.getErrorStream(), p_process.getOutputStream());
		pAsyncExternalProcess.pRuntimeIOThread i_stdin = new pRuntimeIOThread(p_process.getInputStream(), p_process.getOutputStream());
		try {
			i_stderr.start();
			i_stdin.start();
			if (p_wait) {
				try {
					int i_res = p_process.waitFor();
					// Joining after waitFor makes sure all remaining output is written before the
					// code is returned.
					i_stdin.join();
					i_stderr.join();
					return i_res;
				} catch (InterruptedException ex) {
					ex.printStackTrace();
					p_process.destroy();
					i_stdin.join();
					i_stderr.join();
				}
			}
		} catch (Throwable ex) {
			throw ex;
		}
		return 0;
	}

	public int exec(final String[] p_args, final File p_folder, final boolean p_wait) throws Throwable {
		Runtime i_runtime = Runtime.getRuntime();
		Process i_process = i_runtime.exec(p_args, null, p_folder);
		return exec(i_process, p_wait);
	}

	public int exec(final String p_command, final File p_folder, final boolean p_wait) throws Throwable {
		Runtime i_runtime = Runtime.getRuntime();
		Process i_process = i_runtime.exec(p_command, null, p_folder);
		return exec(i_process, p_wait);
	}

	/**
	 * Runs p_command without waiting, with a null folder so the JVM's working directory is used,
	 * and prints any failure instead of throwing.
	 */
	public static void exec(final String p_command) {
		try {
			(new pAsyncExternalProcess()).exec(p_command, null, false);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

}
