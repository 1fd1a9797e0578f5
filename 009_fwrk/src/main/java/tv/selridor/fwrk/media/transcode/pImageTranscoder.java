/*
 * Renders a still image by running an external command whose argument template comes from the
 * img.exec.args setting. The constructor may preset the output file, but startImpl always
 * recomputes it from the request's format parameter and checks that it stays inside the output
 * folder. It then expands the template with the input and output paths and executes it. Completion
 * is recorded only on a zero exit code. The finally block stores timers and the output name and
 * turns autosave back on, even when a step throws.
 */
package tv.selridor.fwrk.media.transcode;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.io.pHasOutputFile;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringResolver;
import tv.selridor.ptools.unix.pExternalProcessResult;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pProperties;

/**
 * Produces a still image by running the external command from "img.exec.args". The output file
 * name comes from the "format" query parameter.
 */
public class pImageTranscoder extends pAbstractFFMPEGTranscoder implements
		pHasOutputFile {
	// ------------------------------------------
	// Properties

	private static final String DEFAULT_PROP_EXEC_ARGS = "-i ${file_input} -loglevel error -y ${progress1} ${progress2} ${file_output}";

	private static final pConfigProperty PROP_EXEC_ARGS = new pConfigProperty("img.exec.args",
			DEFAULT_PROP_EXEC_ARGS, true, false, true, false, true);

	// ------------------------------------------
	// Fields

	private File m_data_output;

	// ------------------------------------------
	// Constructor

	public pImageTranscoder(String p_id, pTranscoderManager p_manager, File p_output,
			File p_input, pQueryParameters p_params) throws Exception {
		super(p_id, p_manager, p_output, p_input, p_params);
		// Only a directory output gets a preset file here; otherwise the field stays null until
		// startImpl assigns it.
		if (p_output.isDirectory()) {
			m_data_output = new File(p_output,
					getOutputProp("output.jpg"));
		}
	}

	@Override
	public File getOutputFile() {
		return m_data_output;
	}

	@Override
	protected void startImpl(pProperties i_props, pDuration i_duration,
			Dimension i_dimension) throws Throwable {
		// Four timestamps: before reading the configuration, after expansion, before execution,
		// and the end taken in finally.
		long[] i_times = new long[4];
		try {
			// --------------------------------------------------------
			// Disable persistence

			i_props.setProperty(
					pFilePersistentProperties.PROP_AUTOSAVE, false);

			// --------------------------------------------------------
			// Read configuration

			i_times[0] = System.currentTimeMillis();
			// The template is split before expansion, so an input or output path containing spaces
			// still stays a single argument.
			ArrayList<String> i_args = (ArrayList<String>) pStringList
					.split(getManager().getConfigHandler()
							.getString(PROP_EXEC_ARGS), " ");

			// --------------------------------------------------------
			// Prepare variables

			HashMap<CharSequence, Object> i_vars = new HashMap<CharSequence, Object>();
			i_vars.put("file_input", getInputFile().getAbsolutePath());
			// The extension is taken verbatim from the query, e.g. format=png gives output.png
			// inside the output folder.
			File i_output = new File(getOutputFolder(), "output."
					+ getURI().getQueryParameter("format"));
			// A format containing separators or '..' could resolve outside the folder; this check
			// throws before any command runs.
			if (!isInsideFolder(getOutputFolder(), i_output)) {
				throw new IOException("Invalid output format");
			}
			// The assignment also exposes the file through getOutputFile and to the finally block,
			// so the name is recorded even if execution fails.
			i_vars.put(
					"file_output",
					m_data_output = i_output);

			// --------------------------------------------------------
			// Expand variables

			int i = 0;
			int i_len = i_args.size();
			for (i = 0; i < i_len; i++) {
				String i_arg = i_args.get(i);
				i_args.set(i, pStringResolver.expand(i_arg, i_vars)
						.toString());
			}
			// Uses size() rather than i_len because the list shrinks; i-- revisits the slot after
			// each removal, so adjacent rejected arguments are all dropped.
			for (i = 0; i < i_args.size(); i++) {
				if (!pString.isValid(i_args.get(i))) {
					i_args.remove(i);
					i--;
				}
			}
			i_times[1] = System.currentTimeMillis();

			// --------------------------------------------------------
			// Execute command

			i_times[2] = System.currentTimeMillis();
			pExternalProcessResult i_pr = exec(i_props, i_args, false);
			// A non-zero exit code leaves the transcoder not completed without throwing.
			if (i_pr.getReturnCode() == 0) {
				setAsCompleted(i_props);
			}
		} finally {
			i_times[3] = System.currentTimeMillis();
			writeTimers(i_props, i_times);
			if (m_data_output != null)
				i_props.setProperty(
						"output",
						m_data_output
								.getName());
			i_props.setProperty(
					pFilePersistentProperties.PROP_AUTOSAVE, true);
		}
	}

	private static boolean isInsideFolder(File p_folder, File p_file)
			throws IOException {
		String i_base = p_folder.getCanonicalPath();
		String i_path = p_file.getCanonicalPath();
		// Appending the separator stops a sibling such as /out2 from matching base /out; the
		// folder itself does not match, only paths below it.
		return i_path.startsWith(i_base.endsWith(File.separator) ? i_base
				: i_base + File.separator);
	}

}
