package tv.selridor.ptools.io.util;

import java.io.IOException;
import java.io.Writer;

import tv.selridor.ptools.string.pSubString;

/**
 * Writer related utility resources.
 */
public class pWriterUtil
{
  /**
   * Write a sequence of characters to the writer.
   * @param p_writer    The writer.
   * @param p_text      The text fragment from an abstract sequence of characters.
   */
  public static void write(final Writer p_writer, final CharSequence p_text)
          throws IOException
  {
    // A null writer or null text is a silent no-op.
    if (p_writer == null)
    {
      return;
    }

    if (p_text == null)
    {
      return;
    }

    // Strings are written directly. Sequences other than pSubString go through toString().
    if (p_text instanceof String)
    {
      p_writer.write((String)p_text);;
    }
    else
    if (p_text instanceof pSubString)
    {
      p_writer.write(((pSubString)p_text).getString(), ((pSubString)p_text).startIndex(), ((pSubString)p_text).endIndex() - ((pSubString)p_text).startIndex());
    }
    else
    {
      p_writer.write(p_text.toString());
    }

  }
  
}
