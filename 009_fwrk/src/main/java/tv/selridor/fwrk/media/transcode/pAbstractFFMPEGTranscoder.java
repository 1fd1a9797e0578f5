/*
 * Base for transcoders that run the ffmpeg executable through the manager and track its progress
 * and outcome. exec records the executable path and arguments in the job properties, launches
 * ffmpeg with a set of desktop options, and keeps the Process so stopImpl can destroy it.
 * Completion goes through one shared observer: it marks the job completed, writes a batch script
 * that reproduces the command, and removes the output folder if deletion was requested. When a
 * progress server is set, prepareProgressServer registers a handler for ffmpeg's -progress posts.
 * setAsCompletedImpl removes that handler again.
 */
package tv.selridor.fwrk.media.transcode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPPayloadHandler;
import tv.selridor.ptools.net.http.server.pHTTPServer;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pExternalProcess;
import tv.selridor.ptools.unix.pExternalProcessResult;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pProperty;

public abstract class pAbstractFFMPEGTranscoder extends pDefaultMediaTranscoder {
	private static final pProperty PROP_FFMEG_EXE = new pProperty("comdline.ffmpeg.exe", null);
	private static final pProperty PROP_FFMEG_ARGS = new pProperty("comdline.ffmpeg.args", null);
	
	private pHTTPServer m_data_progress_server;
	private pHTTPPayloadHandler m_data_progress_handler;
	private Process m_data_process;
	
	/**
	 * Volatile so that a flag set by delete() on one thread is seen when mustDelete() is read from
	 * the observer callback.
	 */
	private volatile boolean m_flag_delete = false;

	protected String m_ffmpeg;
	protected List<String> m_ffargs;
	protected Map<String, Object> m_desktop_options;
	private pExternalProcess.pExternalProcessObserver m_data_observer;

	public pAbstractFFMPEGTranscoder(final String p_id,
			final pTranscoderManager p_manager,
			final File p_output,
			final File p_input,
			final pQueryParameters p_params)
					throws Exception {
		super(p_id, p_manager, p_output, p_input, p_params);
	}

	/**
	 * While RUNNING or STOPPING this only sets the flag and returns true, and the observer deletes
	 * the folder after the process ends. In any other state the folder is deleted at once.
	 */
	@Override
	public boolean delete() {
		this.m_flag_delete = true;
		final pStateHandler.STATE i_state = getState();
		switch (i_state) {
		case RUNNING:
		case STOPPING:

			return true;
		default:
			return pTranscoderManager.delete(getOutputFolder(), true);
		}
	}
	public boolean mustDelete() {
		return this.m_flag_delete;
	}

	protected void setProcess(final Process p_process) {
		this.m_data_process = p_process;
	}
	public void setProgressHTTPServer(final pHTTPServer p_server) {
		this.m_data_progress_server = p_server;
	}
	public pHTTPServer getProgressHTTPServer() {
		return this.m_data_progress_server;
	}

	protected String[] prepareProgressServer() {
		final pHTTPServer i_server_progress = getProgressHTTPServer();
		if (i_server_progress != null) {
			this.m_data_progress_handler = new pHTTPPayloadHandler() {

				public void setEnabled(final boolean p_set) {
				}
				public boolean isEnabled() {
					return true;
				}

				public void handleBodyChunk(final pHTTPMessage_Request p_request, final byte[] p_chunk) throws Throwable {
					// The handler sees every request on the shared server, so only posts to this
					// transcoder's own path are used.
					if (!pString.equals(p_request.getPath(), "/transcode/progress/" + getID())) {
						return;
					}
					final String i_chunk = new String(p_chunk);
					setStatus(pPattern.replaceEOL(i_chunk, " "));
					// Completion is detected from the newline-separated entries of the chunk, so a
					// chunk holding "progress=end" finishes the job without waiting for the exit
					// result.
					if (pStringList.contains(i_chunk, "\n", "progress=end")) {
						setAsCompleted(null);
					}
				}

			};
			i_server_progress.addHandler(this.m_data_progress_handler);

			return new String[] {"-progress", "http://localhost:" + pHTTPServerUtil.getPort(i_server_progress) + "/transcode/progress/" + getID()};
		}

		return null;
	}

	/**
	 * Stores the return code. A non-zero code marks the job failed, stores stdout and stderr, and
	 * sets the status to at most the first 2048 characters of stderr, or "Failed..." when there is
	 * none.
	 */
	@Override
	protected void setAsCompletedImpl(pProperties p_props, Object p_data) {
		if (p_data instanceof pExternalProcessResult) {
			p_props.setProperty("return.code", "" + ((pExternalProcessResult) p_data).getReturnCode());

			if (((pExternalProcessResult) p_data).getReturnCode() != 0) {
				setAsFailed();
				
				if (((pExternalProcessResult) p_data).m_outputLines != null) {
					p_props.setProperty("stdout", pStringList.toString(((pExternalProcessResult) p_data).m_outputLines, "\n", false));
				}
				String i_err = null;
				if (((pExternalProcessResult) p_data).m_errorLines != null) {
					p_props.setProperty("stderr", i_err = pStringList.toString(((pExternalProcessResult) p_data).m_errorLines, "\n", false));
				}
				
				setStatus("Failed...");
				if (pString.isValid(i_err)) {
					setStatus(i_err.substring(0, Math.min(2048, i_err.length())));
				}
			}
		}

		// setAsCompleted can be reached from inside the progress handler's own callback. The
		// handler is removed on a separate thread rather than within that call.
		new Thread() {
			@Override
			public void run() {
				final pHTTPServer i_server_progress = getProgressHTTPServer();
				if (i_server_progress != null) {
					i_server_progress.removeHandler(pAbstractFFMPEGTranscoder.this.m_data_progress_handler);
					pAbstractFFMPEGTranscoder.this.m_data_progress_handler = null;
				}
			}
		}.start();
	}

	protected void stopImpl() {
		if (this.m_data_process != null) {
			this.m_data_process.destroy();
		}
	}

	private static final Pattern PATTERN_PERCENT = Pattern.compile("%");
	/**
	 * Writes test.bat into the output folder: one "set" line per "env." option, then the quoted
	 * executable and arguments. It uses m_ffmpeg, m_ffargs and m_desktop_options, which exec fills
	 * in first.
	 */
	protected void writeTestScript(final pExternalProcessResult p_pr) {
		final File i_out = new File(getOutputFolder(), "test.bat");
		OutputStreamWriter i_writer = null;
		FileOutputStream i_fos = null;
		try {
			i_fos = new FileOutputStream(i_out);
			i_writer = new OutputStreamWriter(i_fos);

			if (this.m_desktop_options != null) {
				for (final String i_name : this.m_desktop_options.keySet()) {
					if (i_name.startsWith("env.")) {
						final Object i_value = this.m_desktop_options.get(i_name);
						if (i_value != null) {
							i_writer.write("set ");
							// Writes the key without its prefix, so "env.AV_LOG_FORCE_NOCOLOR"
							// with value "x" becomes "set AV_LOG_FORCE_NOCOLOR=x".
							i_writer.write(i_name, "env.".length(), i_name.length() - "env.".length());
							i_writer.write('=');
							i_writer.write(i_value.toString());
							i_writer.write('\n');
						}
					}
				}
			}

			i_writer.write('"');
			i_writer.write(this.m_ffmpeg);
			i_writer.write('"');
			i_writer.write(' ');
			for (int i = 0; i < this.m_ffargs.size(); i++) {
				final String i_arg = this.m_ffargs.get(i);
				// The extra i++ drops the option's value as well, so "-progress <url>" leaves no
				// trace in the script.
				if (i_arg.equals("-loglevel") || i_arg.equals("-progress")) {
					i++;
					continue;
				}
				i_writer.write(" \"");
				// Doubles percent signs so the batch interpreter keeps them literal, for example
				// "out%03d.png" becomes "out%%03d.png".
				i_writer.write(PATTERN_PERCENT.matcher(i_arg).replaceAll("%%"));
				i_writer.write('\"');
			}
			i_writer.write('\n');
			i_writer.flush();
			i_fos.flush();
		} catch (final Exception ex) {
			if (pStaticTraceImpl.isWarningEnabled()) {
				pStaticTraceImpl.warn("Transcoder", "Failed to write test script: ", i_out.getAbsolutePath(), ": ", ex.getMessage());
			}
		} finally {
			pCloseableUtil.close(i_writer, i_out);
			pCloseableUtil.close(i_fos, i_out);
		}
	}

	protected void endedImpl(final pExternalProcessResult p_pr) {
	}

	/**
	 * Created once and reused by every exec call. The steps run in order: complete, write the
	 * script, then delete. A failure in setAsCompleted is only printed, so the script and the
	 * deletion still happen.
	 */
	protected pExternalProcess.pExternalProcessObserver getProcessObserver() {
		if (this.m_data_observer == null) {
			this.m_data_observer = new pExternalProcess.pExternalProcessObserver() {
				@Override
				public void ended(final pExternalProcessResult p_pr) {
					try {
						setAsCompleted(p_pr);
					} catch (final Throwable e1) {
						e1.printStackTrace();
					}

					writeTestScript(p_pr);

					if (mustDelete()) {
						pTranscoderManager.delete(getOutputFolder(), true);
					}
				}
			};
		}

		return this.m_data_observer;
	}

	/**
	 * With p_async the process runs in the background and the observer reports its end. Otherwise
	 * the finally block calls ended itself once a result exists. Return codes are not checked here
	 * and are left to setAsCompletedImpl.
	 */
	protected pExternalProcessResult exec(final pProperties p_props, final java.util.List<String> p_args, final boolean p_async) throws Throwable {
		pExternalProcessResult i_pr = null;
		try {
			final Map<String, Object> i_options = new HashMap<>(10);
			i_options.put(pDesktop.EXEC_OPTION_BACKGROUND.getName(), p_async);
			i_options.put(pDesktop.EXEC_OPTION_CMD_C.getName(), getManager().getConfigHandler().getBoolean(pTranscoderManager.PROP_FFMPEG_EXE_CMDC));
			i_options.put(pDesktop.EXEC_OPTION_DIRECTORY.getName(), getOutputFolder());
			i_options.put(pDesktop.EXEC_OPTION_TRACE_OUTPUT.getName(), true);
			i_options.put(pDesktop.EXEC_OPTION_CHECK_ZERO_RETURN_CODE.getName(), false);
			i_options.put(pDesktop.EXEC_OPTION_OBSERVER.getName(), getProcessObserver());
			i_options.put("env.AV_LOG_FORCE_NOCOLOR", "x"); // See man ffmpeg "Log Levels"

			final File i_ffmpeg = getManager().getFFmpeg();
			if (i_ffmpeg != null) {
				// m_ffmpeg is updated only when the manager reports an executable file.
				p_props.setProperty(PROP_FFMEG_EXE, this.m_ffmpeg = i_ffmpeg.getAbsolutePath());
			}
			this.m_ffargs = p_args;
			p_props.setProperty(PROP_FFMEG_ARGS, pStringList.toString(this.m_ffargs, " ", false));

			// m_ffargs and m_desktop_options are kept for writeTestScript.
			i_pr = getManager().execFFMpeg(this.m_ffargs = p_args, this.m_desktop_options = i_options);
			setProcess(i_pr.getProcess());

			return i_pr;
		} finally {
			if (!p_async && i_pr != null) {
				getProcessObserver().ended(i_pr);
			}
		}
	}

}
