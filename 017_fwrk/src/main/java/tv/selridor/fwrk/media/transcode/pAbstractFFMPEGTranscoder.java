/*
 * Runs ffmpeg as an external process for one transcoding job and tracks its state. exec builds the
 * process options and records the executable and argument line in the job's properties. It then
 * launches ffmpeg through the manager with an observer whose ended callback completes the job,
 * writes a replay batch script and, if a delete was requested mid-run, removes the output folder.
 * When a progress HTTP server exists, prepareProgressServer registers a handler that turns
 * ffmpeg's progress chunks for this job into status text and completion, and setAsCompletedImpl
 * later unregisters it. m_ffmpeg, m_ffargs and m_desktop_options are filled by exec and read
 * afterwards by writeTestScript.
 */
package tv.selridor.fwrk.media.transcode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.ptools.io.pOutputStreamWriter;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPPayloadHandler;
import tv.selridor.ptools.net.http.server.pHTTPServer;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pExternalProcess;
import tv.selridor.ptools.unix.pExternalProcessResult;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pProperty;

public abstract class pAbstractFFMPEGTranscoder extends pDefaultMediaTranscoder
{
	// CONSTS
	// ==========================================================================

	private static final pProperty PROP_FFMEG_EXE = new pProperty("comdline.ffmpeg.exe", null);

	private static final pProperty PROP_FFMEG_ARGS = new pProperty("comdline.ffmpeg.args", null);

	// DATA
	// ==========================================================================

	private boolean m_flag_delete = false;

	/**
	 * Cached from the manager on first use; if the manager returns null, it is asked again on
	 * every call.
	 */
	private pHTTPServer m_data_progress_server;

	/**
	 * Kept so setAsCompletedImpl can remove this exact handler from the server.
	 */
	private pHTTPPayloadHandler m_data_progress_handler;

	/**
	 * Handle that stopImpl destroys; null until exec has launched a process.
	 */
	private Process m_data_process;

	// TMP DATA
	// ==========================================================================

	protected String m_ffmpeg;

	protected List<String> m_ffargs;

	protected Map<String, Object> m_desktop_options;

	// PUBLIC
	// ==========================================================================

	public pAbstractFFMPEGTranscoder(String p_id,
																	 pTranscoderManager p_manager,
																	 File p_output,
																	 File p_input,
																	 pQueryParameters p_params) throws Exception
	{
		super(p_id, p_manager, p_output, p_input, p_params);
	}

	@Override
	public boolean delete()
	{
		// Deletion is deferred while the process is active: returning true only records the
		// request, and the observer deletes the folder after ffmpeg ends. In any other state the
		// base class deletes right away.
		switch (getState())
		{
			case RUNNING:
			case STOPPING:
				m_flag_delete = true;
				return true;

			default:
				return super.delete();
		}
	}

	public boolean mustDelete()
	{
		return m_flag_delete;
	}

	protected void setProcess(Process p_process)
	{
		m_data_process = p_process;
	}

	public pHTTPServer getProgressHTTPServer()
	{
		if (m_data_progress_server == null)
		{
			m_data_progress_server = getManager().getProgressHTTPServer();
		}
		return m_data_progress_server;
	}

	protected String[] prepareProgressServer()
	{
		pHTTPServer i_server_progress = getProgressHTTPServer();
		if (i_server_progress != null)
		{
			m_data_progress_handler = new pHTTPPayloadHandler()
			{
				// Enabling is ignored; the handler always reports itself enabled.
				@Override
				public void setEnabled(boolean p_set)
				{
				}

				@Override
				public boolean isEnabled()
				{
					return true;
				}

				@Override
				public void handleBodyChunk(pHTTPMessage_Request p_request,
																		byte[] p_chunk) throws Throwable
				{
					// Only chunks sent to this job's own progress path are handled; chunks for any
					// other path are ignored.
					if (!pString.equalsConcat(p_request.getPath(), "/transcode/progress/", getID()))
					{
						return;
					}

					// Decodes with the platform default charset.
					String i_chunk = new String(p_chunk);

					// Line ends become spaces, e.g. "frame=10\nprogress=continue" becomes
					// "frame=10 progress=continue".
					setStatus(pPattern.replaceEOL(i_chunk,
																				" "));

					// ffmpeg's progress stream ends with a progress=end line. When the chunk holds
					// that line the job completes with null data, so no return code is recorded on
					// this path.
					if (pStringList.listContains(i_chunk, "progress=end", "\n"))
					{
						setAsCompleted(null);
					}
				}
			};

			i_server_progress.addHandler(m_data_progress_handler);

			return new String[] //
			{
					"-progress",
					pStringUtil.concat("http://",
														 "localhost",
														 ":",
														 pString.toString(pHTTPServerUtil.getPort(i_server_progress)),
														 "/transcode/progress/",
														 getID())
			};
		}
		return null;
	}

	/**
	 * Only a pExternalProcessResult payload is inspected. A nonzero return code marks the job
	 * failed and stores stdout and stderr joined by newlines. The status becomes the first 2048
	 * characters of stderr, e.g. 5000 characters are cut to 2048, and stays "Failed..." when
	 * stderr does not pass pString.isValid.
	 */
	@Override
	protected void setAsCompletedImpl(pProperties p_props,
																		Object p_data)
	{
		if (p_data instanceof pExternalProcessResult)
		{
			p_props.setProperty("return.code",
													pString.toString(((pExternalProcessResult) p_data).getReturnCode()));

			if (((pExternalProcessResult) p_data).getReturnCode() != 0)
			{
				setAsFailed();

				if (((pExternalProcessResult) p_data).m_outputLines != null)
				{
					p_props.setProperty("stdout",
															pStringList.toString(((pExternalProcessResult) p_data).m_outputLines,
																									 "\n",
																									 false));
				}

				String i_err = null;
				if (((pExternalProcessResult) p_data).m_errorLines != null)
				{
					p_props.setProperty("stderr",
															i_err = pStringList.toString(((pExternalProcessResult) p_data).m_errorLines,
																													 "\n",
																													 false));
				}

				setStatus("Failed...");
				if (pString.isValid(i_err))
				{
					setStatus(i_err.substring(0,
																		Math.min(2 * 1024,
																						 i_err.length())));
				}
			}
		}

		// The progress handler is removed on its own thread rather than the caller's, whatever the
		// outcome.
		new Thread()
		{
			@Override
			public void run()
			{
				pHTTPServer i_server_progress = getProgressHTTPServer();
				if (i_server_progress != null)
				{
					i_server_progress.removeHandler(m_data_progress_handler);
					m_data_progress_handler = null;
				}
			}
		}.start();
	}

	/**
	 * Before exec has run there is no process, and only the base stop runs.
	 */
	@Override
	protected void stopImpl(pProperties p_props)
	{
		if (m_data_process != null)
		{
			m_data_process.destroy();
		}

		super.stopImpl(p_props);
	}

	/**
	 * cmd batch files expand %, so it is doubled to stay literal, e.g. out%03d.png is written as
	 * out%%03d.png.
	 */
	private static final Pattern PATTERN_PERCENT = Pattern.compile("%");

	/**
	 * Writes test.bat into the output folder so the last run can be replayed by hand. It starts
	 * with a set line per env. option, followed by the quoted executable and the quoted arguments.
	 * Each call overwrites the previous script, and any failure is only logged as a warning.
	 */
	protected void writeTestScript(pExternalProcessResult p_pr)
	{
		{
			// Refreshes the executable path from the manager, since exec sets it only when a file
			// is known.
			prepareFFmpeg();
		}

		File i_out = new File(getOutputFolder(),
													"test.bat");
		pOutputStreamWriter i_writer = null;
		FileOutputStream i_fos = null;
		try
		{
			i_fos = new FileOutputStream(i_out);
			i_writer = new pOutputStreamWriter(i_fos);

			{
				if (m_desktop_options != null)
				{
					for (String i_name : m_desktop_options.keySet())
					{
						// Only env.-prefixed keys become set lines, e.g.
						// env.AV_LOG_FORCE_NOCOLOR=x becomes "set AV_LOG_FORCE_NOCOLOR=x".
						if (i_name.startsWith("env."))
						{
							Object i_value = m_desktop_options.get(i_name);
							if (i_value != null)
							{
								i_writer.write("set ");

								i_writer.write(i_name,
															 "env.".length(),
															 i_name.length() - "env.".length());
								i_writer.write('=');
								i_writer.write(i_value.toString());
								i_writer.write('\n');
							}
						}
					}
				}
			}

			i_writer.write('"');
			i_writer.write(m_ffmpeg);
			i_writer.write('"');
			i_writer.write(' ');

			// m_ffargs is the list exec passed to ffmpeg, so this runs only after exec.
			for (int i = 0; i < m_ffargs.size(); i++)
			{
				String i_arg = m_ffargs.get(i);

				switch (i_arg)
				{
					// skip the option together with its value
					case "-loglevel":
					case "-progress":
					{
						i++;
					}
					break;

					default:
					{
						i_writer.write(" \"");

						i_writer.write(PATTERN_PERCENT.matcher(i_arg).replaceAll("%%"));

						i_writer.write('"');
					}
					break;
				}
			}

			i_writer.write('\n');
			i_writer.flush();
			i_fos.flush();
		}
		catch (Exception ex)
		{
			if (pStaticTraceImpl.isWarningEnabled())
			{
				pStaticTraceImpl.warn("Transcoder",
															"Failed to write test script: ",
															i_out.getAbsolutePath(),
															": ",
															ex.getMessage());
			}
		}
		finally
		{
			pCloseableUtil.close(i_writer,
													 i_out);

			pCloseableUtil.close(i_fos,
													 i_out);
		}
	}

	/**
	 * Same script as the other overload, but it replays the given argument array instead of
	 * m_ffargs.
	 */
	protected void writeTestScript(pExternalProcessResult p_pr,
																 String[] p_args)
	{
		{
			prepareFFmpeg();
		}

		File i_out = new File(getOutputFolder(),
													"test.bat");
		pOutputStreamWriter i_writer = null;
		FileOutputStream i_fos = null;
		try
		{
			i_fos = new FileOutputStream(i_out);
			i_writer = new pOutputStreamWriter(i_fos);

			{
				if (m_desktop_options != null)
				{
					for (String i_name : m_desktop_options.keySet())
					{
						if (i_name.startsWith("env."))
						{
							Object i_value = m_desktop_options.get(i_name);
							if (i_value != null)
							{
								i_writer.write("set ");

								i_writer.write(i_name,
															 "env.".length(),
															 i_name.length() - "env.".length());
								i_writer.write('=');
								i_writer.write(i_value.toString());
								i_writer.write('\n');
							}
						}
					}
				}
			}

			i_writer.write('"');
			i_writer.write(m_ffmpeg);
			i_writer.write('"');
			i_writer.write(' ');

			for (int i = 0; i < p_args.length; i++)
			{
				String i_arg = p_args[i];

				if (i_arg.equals("-loglevel") || i_arg.equals("-progress"))
				{
					i++;
				}
				else
				{
					i_writer.write(" \"");

					i_writer.write(PATTERN_PERCENT.matcher(i_arg).replaceAll("%%"));

					i_writer.write('"');
				}
			}

			i_writer.write('\n');
			i_writer.flush();
			i_fos.flush();
		}
		catch (Exception ex)
		{
			if (pStaticTraceImpl.isWarningEnabled())
			{
				pStaticTraceImpl.warn("Transcoder",
															"Failed to write test script: ",
															i_out.getAbsolutePath(),
															": ",
															ex.getMessage());
			}
		}
		finally
		{
			pCloseableUtil.close(i_writer,
													 i_out);

			pCloseableUtil.close(i_fos,
													 i_out);
		}
	}

	/**
	 * Does nothing here; subclasses may override it.
	 */
	protected void endedImpl(pExternalProcessResult p_pr)
	{
	}

	/**
	 * Created once and reused, so the synchronous path in exec and the asynchronous callback share
	 * one observer.
	 */
	private pExternalProcess.pExternalProcessObserver m_data_observer;

	protected pExternalProcess.pExternalProcessObserver getProcessObserver()
	{
		if (m_data_observer == null)
		{
			m_data_observer = new pExternalProcess.pExternalProcessObserver()
			{
				@Override
				public void ended(pExternalProcessResult p_pr)
				{
					// A completion error is logged and not rethrown, so the test script and the
					// deferred deletion still run.
					try
					{
						setAsCompleted(p_pr);
					}
					catch (Throwable ex)
					{
						if (pStaticTraceImpl.isErrorEnabled())
						{
							pStaticTraceImpl.error("Transcoder",
																		 "Failed to set process as completed",
																		 ex);
						}
					}

					writeTestScript(p_pr);

					// Performs the delete that delete() deferred while the process was active.
					if (mustDelete())
					{
						pTranscoderManager.delete(getOutputFolder(),
																			true);
					}
				}
			};
		}
		return m_data_observer;
	}

	/**
	 * With p_async true, ffmpeg runs in the background and the observer passed in the options
	 * reports the end. With false, the finally block calls the observer's ended itself with the
	 * result. If launching throws, i_pr stays null and the observer is not called.
	 */
	protected pExternalProcessResult exec(pProperties p_props,
																				List<String> p_args,
																				boolean p_async) //
			throws Throwable
	{
		pExternalProcessResult i_pr = null;
		try
		{
			HashMap<String, Object> i_options = new HashMap<String, Object>(10);
			{
				// Also set here: cmd /c use from configuration, the output folder as working
				// directory, and traced output. A nonzero return code is left unchecked so it
				// reaches the result.
				i_options.put(pDesktop.EXEC_OPTION_BACKGROUND.getName(),
											p_async);

				i_options.put(pDesktop.EXEC_OPTION_CMD_C.getName(),
											getManager().getConfigHandler().getBoolean(pTranscoderManager.PROP_FFMPEG_EXE_CMDC));

				i_options.put(pDesktop.EXEC_OPTION_DIRECTORY.getName(),
											getOutputFolder());

				i_options.put(pDesktop.EXEC_OPTION_TRACE_OUTPUT.getName(),
											true);

				i_options.put(pDesktop.EXEC_OPTION_CHECK_ZERO_RETURN_CODE.getName(),
											false);

				i_options.put(pDesktop.EXEC_OPTION_OBSERVER.getName(),
											getProcessObserver());

				// disable colored log output
				{
					{
						// writeTestScript turns these env.-prefixed keys into set lines.
						i_options.put("env.AV_LOG_FORCE_NOCOLOR",
													"x");
					}
				}
			}

			{
				// When the manager has no ffmpeg file, neither the property nor m_ffmpeg is set.
				File i_ffmpeg = getManager().getFFmpeg();
				if (i_ffmpeg != null)
				{
					p_props.setProperty(PROP_FFMEG_EXE,
															m_ffmpeg = i_ffmpeg.getAbsolutePath());
				}

				p_props.setProperty(PROP_FFMEG_ARGS,
														pStringList.toString(m_ffargs = p_args,
																								 " ",
																								 false));
			}

			// The options are kept in m_desktop_options so the test script can reproduce the
			// environment.
			i_pr = getManager().execFFMpeg(m_ffargs,
																		 m_desktop_options = i_options);

			// Stored so that stopImpl can destroy the running process.
			setProcess(i_pr.getProcess());

			return i_pr;
		}
		finally
		{
			if (!p_async && i_pr != null)
			{
				getProcessObserver().ended(i_pr);
			}
		}
	}

	// TOOLS
	// ==========================================================================

	protected void prepareFFmpeg()
	{
		// Leaves m_ffmpeg unchanged when the manager reports no file.
		File i_ffmpeg = getManager().getFFmpeg();
		if (i_ffmpeg != null)
		{
			m_ffmpeg = i_ffmpeg.getAbsolutePath();
		}
	}
}
