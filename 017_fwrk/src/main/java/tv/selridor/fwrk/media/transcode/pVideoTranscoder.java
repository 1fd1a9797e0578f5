/*
 * Hands a video conversion to the default conversion manager, with callbacks that mark this
 * transcoder completed or failed. The request carries the input file, its dimension and minimum
 * width and height of 1920 and 1080. Both callbacks also write a test script when the conversion
 * arguments are stored as a string array on the success runnable. Timers, the output name and
 * autosave are written back in a finally block.
 */
package tv.selridor.fwrk.media.transcode;

import java.awt.Dimension;
import java.io.File;

import tv.selridor.fwrk.media.impl.pMetadataAndFile;
import tv.selridor.ptools.io.pHasOutputFile;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.swing.util.pSwingUtil;

public class pVideoTranscoder extends pAbstractFFMPEGTranscoder implements pHasOutputFile {
  private File m_data_output;

  public pVideoTranscoder(String p_id, pTranscoderManager p_transcodermanager, File p_output, File p_input, pQueryParameters p_params) throws Exception {
    super(p_id, p_transcodermanager, p_output, p_input, p_params);

    if (p_output.isDirectory()) {
      // Given a folder, the name comes from the output properties with output.mp4 as the default;
      // otherwise the given path is used as is, so the field is set by every constructor call that
      // returns.
      m_data_output = new File(p_output, getOutputProp("output.mp4"));
    } else {
      m_data_output = p_output;
    }
  }

  @Override
  public File getOutputFile() {
    
    return m_data_output;
  }

  @Override
  protected void startImpl(final pProperties p_props, final long i_duration, final java.awt.Dimension i_dimension) throws Throwable {
    
    long[] i_times = new long[2];

    try {

      p_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, false);

      i_times[0] = System.currentTimeMillis();

      pMetadataAndFile i_metadata = new pMetadataAndFile(getInputFile());
      i_metadata.setDimension(i_dimension);
      i_metadata.put("minw", "1920");
      i_metadata.put("minh", "1080");

      pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable(null) {
        @Override
        public void run() {
          try {
            // Completion is set before the script is written, so an error while writing is only
            // printed and does not undo it.
            pVideoTranscoder.this.setAsCompleted(p_props);

            Object i_oargs;
            i_oargs = getValue(pConversionManager.RUNNABLE_TO_RUNNABLE_CONVERSION_ARGS_PROPNAME);
            if (i_oargs instanceof String[]) {
              pVideoTranscoder.this.writeTestScript(null, (String[]) i_oargs);
            }
          } catch (Throwable ex) {
            ex.printStackTrace();
          }
        }
      };

      // The failure callback holds the success runnable as its data at index 0 and reads the
      // conversion arguments from that runnable, not from itself.
      pConversionManager.getDefaultInstance().convert(i_metadata, getOutputFile(), i_runnable, new pSwingUtil.pRunnable(i_runnable) {
        @Override
        public void run() {
          try {
            pSwingUtil.pRunnable i_runnable = (pSwingUtil.pRunnable) getData(0);
            pVideoTranscoder.this.setAsFailed();
            Object i_oargs = i_runnable.getValue(pConversionManager.RUNNABLE_TO_RUNNABLE_CONVERSION_ARGS_PROPNAME);
            if (i_oargs instanceof String[]) {
              pVideoTranscoder.this.writeTestScript(null, (String[]) i_oargs);
            }
          } catch (Throwable ex) {
            ex.printStackTrace();
          }
        }
      }, null);

      // Measures only until convert returns; whether the conversion has finished by then depends
      // on the conversion manager.
      i_times[1] = System.currentTimeMillis();
    } finally {
      writeTimers(p_props, i_times);
      p_props.setProperty("output", m_data_output.getName());
      p_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, true);
    }
  }
}
