/*
 * Converts the input video into one output file: a name from getOutputProp("output.mp4") inside a
 * directory, or the given path itself. startImpl wraps the input and the supplied dimension in
 * metadata. It hands them to the shared pConversionManager with a callback that marks the
 * transcoder completed. The finally block records the timestamps and the output name and
 * re-enables autosave.
 */
package tv.selridor.fwrk.media.transcode;

import java.awt.Dimension;
import java.io.File;

import tv.selridor.fwrk.media.impl.pMetadataAndFile;
import tv.selridor.ptools.io.pHasOutputFile;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pProperties;

public class pVideoTranscoder extends pAbstractFFMPEGTranscoder implements
		pHasOutputFile {
	// ------------------------------------------
	// Fields

	private File m_data_output;

	// ------------------------------------------
	// Constructor

	public pVideoTranscoder(String p_id, pTranscoderManager p_manager, File p_output,
			File p_input, pQueryParameters p_params) throws Exception {
		super(p_id, p_manager, p_output, p_input, p_params);
		// Both branches set the field, so it is never null afterwards and the finally block reads
		// its name unguarded.
		if (p_output.isDirectory()) {
			m_data_output = new File(p_output,
					getOutputProp("output.mp4"));
		} else {
			m_data_output = p_output;
		}
	}

	@Override
	public File getOutputFile() {
		return m_data_output;
	}

	// ------------------------------------------
	// pVideoTranscoder

	@Override
	protected void startImpl(final pProperties p_props, pDuration i_duration,
			Dimension i_dimension) throws Throwable {
		long[] i_times = new long[2];
		try {
			// --------------------------------------------------------
			// Disable persistence

			p_props.setProperty(
					pFilePersistentProperties.PROP_AUTOSAVE, false);

			// --------------------------------------------------------
			// Convert the input file

			i_times[0] = System.currentTimeMillis();
			pMetadataAndFile i_metadata = new pMetadataAndFile(
					getInputFile());
			i_metadata.setDimension(i_dimension);
			// Completion is signalled only through this callback; a Throwable from setAsCompleted
			// is printed rather than propagated to the converter.
			pConversionManager.getDefaultInstance().convert(i_metadata,
					getOutputFile(), new Runnable() {
						@Override
						public void run() {
							try {
								setAsCompleted(p_props);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}, null);
			// Taken as soon as convert returns, so the two slots time only that call.
			i_times[1] = System.currentTimeMillis();
		} finally {
			writeTimers(p_props, i_times);
			p_props.setProperty(
					"output",
					m_data_output
							.getName());
			p_props.setProperty(
					pFilePersistentProperties.PROP_AUTOSAVE, true);
		}
	}

}
