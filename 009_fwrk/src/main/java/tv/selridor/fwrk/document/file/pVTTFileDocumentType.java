/*
 * Writes subtitles from any pSubtitleParser as a WebVTT file: a byte order mark and WEBVTT header,
 * then STYLE blocks built from the parser's named styles, then one cue per dialog. The saveStyle
 * helpers turn style values keyed Fontname, Fontsize, PrimaryColour, bold, italic and underline
 * into CSS declarations. Cue text is wrapped in a class span for the dialog's style and a voice
 * span for its actor when those are set.
 */
package tv.selridor.fwrk.document.file;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Set;

import tv.selridor.fwrk.media.subtitle.pSubtitleDialog;
import tv.selridor.fwrk.media.subtitle.pSubtitleParser;
import tv.selridor.fwrk.media.subtitle.pSubtitleStyle;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pUseEncoding;

public class pVTTFileDocumentType extends pFileDocumentTypeImpl
{
  private static pVTTFileDocumentType DEFAULT;

  private pVTTFileDocumentType()
  {
  }

  /**
   * Writes p_out, the value and ";\n" only when the style has a valid value for p_name; otherwise
   * writes nothing.
   */
  private void saveStyle(Writer i_writer,pSubtitleStyle i_style,String p_name,String p_out) throws IOException
  {
    String i_value;

    if (pString.isValid(i_value = i_style.getValue(p_name))) {
      i_writer.write(p_out);
      i_writer.write(i_value);
      i_writer.write(";\n");
    }
  }

  /**
   * Writes the fixed declaration only when the value reads as true through convertXMLvalue; a
   * missing or unreadable value counts as false.
   */
  private void saveStyleBoolean(Writer i_writer,pSubtitleStyle i_style,String p_name,String p_out) throws IOException
  {
    if (pBooleanUtil.convertXMLvalue(i_style.getValue(p_name),false)) {
      i_writer.write(p_out);
    }
  }

  private void saveStyle(Writer i_writer,pSubtitleStyle i_style) throws IOException
  {
    String i_value = null;

    saveStyle(i_writer,i_style,"Fontname","  font-family: ");

    // Fontsize must parse as a decimal integer; for example, "24" gives "  font-size: 24pt;". Any
    // other value is dropped without an error.
    if (pString.isValid(i_value = i_style.getValue("Fontsize"))) {
      try {
        int i_size = Integer.parseInt(i_value);

        i_writer.write("  font-size: ");
        i_writer.write(pString.toString(i_size));
        i_writer.write("pt;\n");
      }
      catch (NumberFormatException e) {
      }
    }

    // PrimaryColour is parsed as a decimal integer and written in lowercase hex padded to six
    // digits, e.g. 65280 becomes "#00ff00". A non-numeric value is dropped.
    if (pString.isValid(i_value = i_style.getValue("PrimaryColour"))) {
      try {
        int i_size = Integer.parseInt(i_value);

        i_writer.write("  color: #");
        i_writer.write(String.format("%06x",i_size));
        i_writer.write(";\n");
      }
      catch (NumberFormatException e) {
      }
    }

    saveStyleBoolean(i_writer,i_style,"bold","  font-weight: bold;\n");
    saveStyleBoolean(i_writer,i_style,"italic","  font-style: italic;\n");
    saveStyleBoolean(i_writer,i_style,"underline","  text-decoration: underline;\n");
  }

  public void saveAs(pSubtitleParser p_parser,File p_output) throws IOException, pIOException, pFileNotFoundException
  {
    pUnix.createFileFolder(p_output);

    FileOutputStream i_fos = null;
    OutputStreamWriter i_stream = null;
    BufferedWriter i_writer = null;

    try {
      boolean i_styles = false;

      i_fos = new FileOutputStream(p_output);
      i_stream = new OutputStreamWriter(i_fos,pUseEncoding.CHARSET_UTF_8);
      i_writer = new BufferedWriter(i_stream);

      // The header is written before any cue, so a parser with no dialogs still yields a file that
      // holds only the header.
      i_writer.write("\uFEFFWEBVTT\n");

      pDateUtil.pDateFormat i_format_date = new pDateUtil.pDateFormat("HH:mm:ss.SSS");

      pSubtitleDialog i_dialog = null;

      while ((i_dialog = p_parser.getNextDialog()) != null) {
        // Styles are fetched once, after the first getNextDialog call has returned a dialog. With
        // no dialogs, no STYLE block is written, and a null set of names or a null style is
        // skipped.
        if (!i_styles) {
          i_styles = true;

          Set<String> i_names = p_parser.getStyleNames();

          if (i_names != null) {
            for (String i_name : i_names) {
              pSubtitleStyle i_style = p_parser.getStyle(i_name);

              if (i_style != null) {
                // Each named style becomes a STYLE block whose selector is "::cue(.name)",
                // matching the <c.name> spans used on cues.
                i_writer.write("\nSTYLE\n::cue(.");
                i_writer.write(i_name);
                i_writer.write(") {\n");

                saveStyle(i_writer,i_style);

                i_writer.write("}\n");
              }
            }
          }
        }

        // The blank line separates each cue from the header, a STYLE block or the previous cue.
        i_writer.write("\n");
        i_writer.write(i_format_date.format(i_dialog.getStart()));
        i_writer.write(" --> ");
        i_writer.write(i_format_date.format(i_dialog.getEnd()));
        i_writer.write("\n");

        String i_style = i_dialog.getStyle();
        String i_actor = i_dialog.getActor();

        // With style Main, actor Bob and text Hi, this writes "<c.Main><v Bob>Hi</v></c>". The
        // class span always encloses the voice span, and both names are trimmed.
        if (pString.isValid(i_style) && pString.isValid(i_actor)) {
          i_writer.write("<c.");
          i_writer.write(i_style.trim());
          i_writer.write(">");
          i_writer.write("<v ");
          i_writer.write(i_actor.trim());
          i_writer.write(">");
          i_writer.write(i_dialog.getText());
          i_writer.write("</v>");
          i_writer.write("</c>");
        }
        else if (pString.isValid(i_actor)) {
          i_writer.write("<v ");
          i_writer.write(i_actor.trim());
          i_writer.write(">");
          i_writer.write(i_dialog.getText());
          i_writer.write("</v>");
        }
        else if (pString.isValid(i_style)) {
          i_writer.write("<c.");
          i_writer.write(i_style.trim());
          i_writer.write(">");
          i_writer.write(i_dialog.getText());
          i_writer.write("</c>");
        }
        else {
          i_writer.write(i_dialog.getText());
        }

        i_writer.write("\n");
      }

      i_writer.flush();
      i_stream.flush();
      i_fos.flush();
    }
    finally {
      // Closes from the buffered writer down to the file stream even if writing failed, and the
      // exception still propagates.
      if (i_writer != null)
        i_writer.close();

      if (i_stream != null)
        i_stream.close();

      if (i_fos != null)
        i_fos.close();
    }
  }

  /**
   * Created on the first call and shared; synchronized so that concurrent first calls do not build
   * two instances.
   */
  public static synchronized pVTTFileDocumentType getDefaultInstance()
  {
    if (DEFAULT == null) {
      DEFAULT = new pVTTFileDocumentType();
    }

    return DEFAULT;
  }
}
