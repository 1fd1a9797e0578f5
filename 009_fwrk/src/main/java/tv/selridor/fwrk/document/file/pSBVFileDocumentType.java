/*
 * Reads and writes a plain text subtitle layout where each cue is a line "start,end" with times as
 * H:MM:SS.mmm, followed by text lines up to a blank line. parse checks the file and returns a
 * pParser that opens a UTF-8 reader at once. Callers pull cues with getNextDialog until it returns
 * null, then call close. saveAs drains any pSubtitleParser into the same layout, and
 * getDefaultInstance hands out one shared instance.
 */
package tv.selridor.fwrk.document.file;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.fwrk.media.subtitle.pDefaultSubtitleDialog;
import tv.selridor.fwrk.media.subtitle.pSubtitleDialog;
import tv.selridor.fwrk.media.subtitle.pSubtitleParser;
import tv.selridor.fwrk.media.subtitle.pSubtitleStyle;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pUseEncoding;

public class pSBVFileDocumentType extends pFileDocumentTypeImpl
{
  private static class pParser implements pSubtitleParser
  {
    /**
     * Matches a whole trimmed time line such as "0:00:01.500,0:00:04.250", with one or two hour
     * digits; group 1 is the start time and group 2 the end time.
     */
    private Pattern PATTERN_TIME = Pattern.compile("^([0-9]{1,2}\\:[0-9]{2}\\:[0-9]{2}\\.[0-9]{3}),([0-9]{1,2}\\:[0-9]{2}\\:[0-9]{2}\\.[0-9]{3})$");

    private pDateUtil.pDateFormat m_format_date;

    private File m_data_file;
    private BufferedReader m_data_reader;

    public pParser(File p_input) throws IOException
    {
      m_format_date = new pDateUtil.pDateFormat("HH:mm:ss.SSS");

      m_data_file = p_input;
      m_data_reader = new BufferedReader(new InputStreamReader(new FileInputStream(m_data_file),pUseEncoding.CHARSET_UTF_8));
    }

    @Override
    public void close()
    {
      pCloseableUtil.close(m_data_reader,m_data_file);
    }

    @Override
    public pSubtitleDialog getNextDialog() throws IOException
    {
      String i_line;
      Matcher i_matcher;
      StringBuilder i_lines;

      while ((i_line = m_data_reader.readLine()) != null) {
        if (i_line.length() > 0) {
          // A leading U+FEFF byte order mark is removed before trimming, so a time line on the
          // first line of the file still matches.
          if ((int)i_line.charAt(0) == 0xFEFF)
            i_line = i_line.substring(1);
        }

        i_line = i_line.trim();

        if (i_line.length() <= 0)
          continue;

        i_matcher = PATTERN_TIME.matcher(i_line);

        if (!i_matcher.matches())
          continue;

        i_lines = new StringBuilder();

        // Text lines are trimmed and joined with '\n'; the cue ends at the first blank line or at
        // end of file.
        while ((i_line = m_data_reader.readLine()) != null) {
          i_line = i_line.trim();

          if (i_line.length() <= 0)
            break;

          if (i_lines.length() > 0)
            i_lines.append('\n');

          i_lines.append(i_line);
        }

        // Both times are parsed with the HH:mm:ss.SSS format; style and actor are passed as null
        // because this layout carries neither.
        return new pDefaultSubtitleDialog(m_format_date.parse(i_matcher.group(1)).getTime(),m_format_date.parse(i_matcher.group(2)).getTime(),null,null,i_lines.toString());
      }

      return null;
    }

    @Override
    public Set<String> getStyleNames()
    {
      // This layout has no named styles, so writers that ask this parser for styles get null.
      return null;
    }

    @Override
    public pSubtitleStyle getStyle(String p_name)
    {
      return null;
    }
  }

  private static pSBVFileDocumentType DEFAULT;

  public pSubtitleParser parse(File p_input) throws IOException
  {
    if (!accept(p_input))
      throw new IOException("unsupported input file: "+p_input.getAbsolutePath());

    if (!p_input.exists())
      throw new IOException("unsupported input file: "+p_input.getAbsolutePath());

    if (!p_input.canRead())
      throw new IOException("unsupported input file: "+p_input.getAbsolutePath());

    return new pParser(p_input);
  }

  /**
   * For every cue, writes a blank line, the time line and the dialog text, so the output begins
   * with a newline. The parser is not closed here; closing it stays with the caller.
   */
  public void saveAs(pSubtitleParser p_parser,File p_output) throws IOException, pIOException, pFileNotFoundException
  {
    pUnix.createFileFolder(p_output);

    FileOutputStream i_fos = null;
    OutputStreamWriter i_stream = null;
    BufferedWriter i_writer = null;

    try {
      i_fos = new FileOutputStream(p_output);
      i_stream = new OutputStreamWriter(i_fos,pUseEncoding.CHARSET_UTF_8);
      i_writer = new BufferedWriter(i_stream);

      pDateUtil.pDateFormat i_format_date = new pDateUtil.pDateFormat("HH:mm:ss.SSS");

      pSubtitleDialog i_dialog = null;

      while ((i_dialog = p_parser.getNextDialog()) != null) {
        i_writer.write("\n");
        i_writer.write(i_format_date.format(i_dialog.getStart()));
        i_writer.write(",");
        i_writer.write(i_format_date.format(i_dialog.getEnd()));
        i_writer.write("\n");
        i_writer.write(i_dialog.getText());
        i_writer.write("\n");
      }

      i_writer.flush();
      i_stream.flush();
      i_fos.flush();
    }
    finally {
      // Closes from the buffered writer down to the file stream even when writing threw, and the
      // exception still propagates.
      if (i_writer != null)
        i_writer.close();

      if (i_stream != null)
        i_stream.close();

      if (i_fos != null)
        i_fos.close();
    }
  }

  private pSBVFileDocumentType()
  {
  }

  public static synchronized pSBVFileDocumentType getDefaultInstance()
  {
    if (DEFAULT == null) {
      DEFAULT = new pSBVFileDocumentType();
    }

    return DEFAULT;
  }
}
