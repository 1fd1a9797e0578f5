/*
 * Writes subtitles from any pSubtitleParser as numbered cues with times in HH:mm:ss,SSS form;
 * getDefaultInstance hands out one shared instance.
 */
package tv.selridor.fwrk.document.file;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import tv.selridor.fwrk.media.subtitle.pSubtitleDialog;
import tv.selridor.fwrk.media.subtitle.pSubtitleParser;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pUseEncoding;

public class pSRTFileDocumentType extends pFileDocumentTypeImpl
{
  private static pSRTFileDocumentType DEFAULT;

  private pSRTFileDocumentType()
  {
  }

  /**
   * Each cue is written as its sequence number starting at 1, a line "start --> end", the text and
   * a blank line; for example, the second cue begins with "2". The output folder is created first,
   * and the caller keeps ownership of the parser.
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

      pDateUtil.pDateFormat i_format_date = new pDateUtil.pDateFormat("HH:mm:ss,SSS");
      long i_number = 1;

      pSubtitleDialog i_dialog = null;

      while ((i_dialog = p_parser.getNextDialog()) != null) {
        i_writer.write(pString.toString(i_number));
        i_writer.write("\n");
        i_writer.write(i_format_date.format(i_dialog.getStart()));
        i_writer.write(" --> ");
        i_writer.write(i_format_date.format(i_dialog.getEnd()));
        i_writer.write("\n");
        i_writer.write(i_dialog.getText());
        i_writer.write("\n\n");

        // Stops after the cue numbered Long.MAX_VALUE - 1 so the counter never wraps to a negative
        // number; any later dialogs are not written.
        if (i_number >= Long.MAX_VALUE - 1)
          break;

        i_number++;
      }

      i_writer.flush();
      i_stream.flush();
      i_fos.flush();
    }
    finally {
      if (i_writer != null)
        i_writer.close();

      if (i_stream != null)
        i_stream.close();

      if (i_fos != null)
        i_fos.close();
    }
  }

  /**
   * Created on the first call; synchronized so that concurrent callers get the same instance.
   */
  public static synchronized pSRTFileDocumentType getDefaultInstance()
  {
    if (DEFAULT == null) {
      DEFAULT = new pSRTFileDocumentType();
    }

    return DEFAULT;
  }
}
