/*
 * Runs one external transcode of an input file into a file named "output." plus the requested
 * format inside the output folder. startImpl splits the configured argument template on spaces,
 * fills in the input and output paths, drops arguments that end up empty, and passes the list to
 * exec. Timing marks and the output file name are written to the properties even when the run
 * fails.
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
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringResolver;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pProperties;

public class pFileTranscoder extends pAbstractFFMPEGTranscoder implements pHasOutputFile {

	/**
	 * Splitting happens before expansion, so an input or output path containing spaces still stays
	 * a single argument.
	 */
	private   static final String           DEFAULT_PROP_EXEC_ARGS     = "-i ${file_input} -loglevel error -y ${progress1} ${progress2} ${file_output}";

	private   static final pConfigProperty  PROP_EXEC_ARGS             = new pConfigProperty("file.exec.args"             , DEFAULT_PROP_EXEC_ARGS , true, false, true, false, true);

	private   File                          m_data_output;

	//------------------------------------------------------------------------------------------------------

	public pFileTranscoder(String p_id, pTranscoderManager p_manager, File p_output, File p_input, pQueryParameters p_params) throws Exception {

		super(p_id, p_manager, p_output, p_input, p_params);

		if(p_output.isDirectory()) {

			// A later call to startImpl replaces this value with the file built from the format
			// query parameter.
			m_data_output   = new File(p_output, getOutputProp("output.jpg"));

		}

	}

	@Override
	public File getOutputFile() {
		return m_data_output;
	}

	@Override
	protected void startImpl(pProperties p_props, final pDuration i_duration, final Dimension i_dimension) throws Throwable {

		// Slot 0 is the start, 1 is after the arguments are built, 2 is just before exec, and 3 is
		// after exec returns or throws.
		final long[] i_times = new long[4];

		try {

			i_times[0] = System.currentTimeMillis();

			final ArrayList<String>       i_args = (ArrayList<String>) pStringList.split(getManager().getConfigHandler().getString(PROP_EXEC_ARGS), " ");

			final HashMap<CharSequence, Object>         i_vars = new HashMap<CharSequence, Object>(2);

			i_vars.put("file_input", getInputFile().getAbsolutePath());
			// For example, format "mp4" gives "output.mp4" in the output folder.
			i_vars.put("file_output", m_data_output  = fileInFolder(getOutputFolder(), "output.".concat(getURI().getQueryParameter("format"))));

			int i   =  0;
			for(int i_len=i_args.size(); i<i_len; i++) {

				String i_arg = i_args.get(i);

				i_args.set(i, pStringResolver.expand(i_arg, i_vars).toString());

			}

			// drop arguments that expanded to nothing
			for(i=0; i<i_args.size(); i++) {

				if(!pString.isValid(i_args.get(i))) {

					i_args.remove(i);
					// Stepping back re-checks the element that shifted into this index, so two
					// empty arguments in a row are both removed.
					i--;

				}

			}

			i_times[1] = System.currentTimeMillis();

			i_times[2] = System.currentTimeMillis();

			exec(p_props, i_args, false);

		} finally {

			i_times[3] = System.currentTimeMillis();

			writeTimers(p_props, i_times);

			// The field stays null if the run failed before the output file was resolved and the
			// constructor did not set it.
			if(m_data_output != null) p_props.put("output", m_data_output.getName());

		}

	}

	/**
	 * Compares canonical paths and throws if the name resolves to the folder itself or to anywhere
	 * outside it; the file it returns is the original, non-canonical one.
	 */
	private static File fileInFolder(File p_folder, String p_name) throws IOException {

		File i_file      = new File(p_folder, p_name);
		File i_base      = p_folder.getCanonicalFile();
		File i_canonical = i_file.getCanonicalFile();

		if(i_canonical.equals(i_base) || !i_canonical.toPath().startsWith(i_base.toPath())) {
			throw new IllegalArgumentException("Invalid output file name: " + p_name);
		}

		return i_file;

	}

}
