/*
 * Turns the input file into one output image by running an external process built from a
 * configurable argument template, and marks the job completed only on exit code 0. The template is
 * split on spaces, each piece has its ${...} variables expanded, pieces that expand to nothing are
 * dropped, and the list is then executed. Timers, the output name and autosave are written back in
 * a finally block, so they are recorded even when the run throws.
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
import tv.selridor.ptools.util.pProperties;

public class pImageTranscoder extends pAbstractFFMPEGTranscoder implements pHasOutputFile {

  private static final String DEFAULT_PROP_EXEC_ARGS = "-i ${file_input} -loglevel error -y ${progress1} ${progress2} ${file_output}";
  private static final pConfigProperty PROP_EXEC_ARGS = new pConfigProperty("hls.exec.args", DEFAULT_PROP_EXEC_ARGS, true, false, true, false, true);

  private File m_data_output;

  public pImageTranscoder(String p_id, pTranscoderManager p_manager, File p_output, File p_input, pQueryParameters p_params) throws Exception {
    super(p_id, p_manager, p_output, p_input, p_params);
    if (p_output.isDirectory()) {
      // Used only until startImpl reaches its variable setup, which replaces it with
      // output.<format> in the output folder.
      m_data_output = new File(p_output, getOutputProp("output.jpg"));
    }
  }

  @Override
  public File getOutputFile() {
    return m_data_output;
  }

  @Override
  protected void startImpl(pProperties i_props, long i_duration, java.awt.Dimension i_dimension) throws Throwable {

    long[] i_times = new long[4];

    try {

      i_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, false);

      i_times[0] = System.currentTimeMillis();

      ArrayList<String> i_args;

      i_args = (ArrayList<String>) pStringList.split(getManager().getConfigHandler().getString(PROP_EXEC_ARGS), " ");

      HashMap<CharSequence, Object> i_vars = new HashMap<>();

      i_vars.put("file_input", getInputFile().getAbsolutePath());
      // Also assigns the field, so the finally block reports this name; format=png gives
      // output.png.
      i_vars.put("file_output", (m_data_output = fileInFolder(getOutputFolder(), "output." + getURI().getQueryParameter("format"))));

      int i = 0, i_len = i_args.size();

      for (i = 0; i < i_len; i++) {
        String i_arg = i_args.get(i);
        i_args.set(i, pStringResolver.expand(i_arg, i_vars).toString());
      }

      // drop arguments that expanded to nothing
      for (i = 0; i < i_args.size(); i++) {
        // Stepping i back after a removal re-checks the element that shifted into the freed slot,
        // so two adjacent pieces that expand to nothing are both removed.
        if (!pString.isValid(i_args.get(i))) {
          i_args.remove(i);
          i--;
        }
      }

      i_times[1] = System.currentTimeMillis();

      i_times[2] = System.currentTimeMillis();

      pExternalProcessResult i_pr = exec(i_props, i_args, false);

      if (i_pr.getReturnCode() == 0)
        setAsCompleted(i_props);

    } finally {
      i_times[3] = System.currentTimeMillis();
      writeTimers(i_props, i_times);
      if (m_data_output != null)
        i_props.setProperty("output", m_data_output.getName());
      i_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, true);
    }
  }

  /**
   * Rejects names whose canonical path leaves the folder: ../x.jpg in /data/out resolves to
   * /data/x.jpg and throws IOException. The trailing separator keeps a sibling such as /data/out2
   * from passing the prefix test.
   */
  private static File fileInFolder(File p_folder, String p_name) throws IOException {
    File i_file = new File(p_folder, p_name);
    String i_folder = p_folder.getCanonicalPath();
    if (!i_folder.endsWith(File.separator)) {
      i_folder = i_folder + File.separator;
    }
    if (!i_file.getCanonicalPath().startsWith(i_folder)) {
      throw new IOException("Invalid output file name: " + p_name);
    }
    return i_file;
  }

}
