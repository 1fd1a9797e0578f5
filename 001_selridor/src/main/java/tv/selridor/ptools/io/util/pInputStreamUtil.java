package tv.selridor.ptools.io.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Utilities handling input streams.
 */
public class pInputStreamUtil
{
  private pInputStreamUtil()
  {
  }

  /**
   * Read the text data delivered by the input stream into a string.
   * @param p_is      The input stream.
   *
   * @return  The string instance holding the text data.
   */
  public static String readText(final InputStream p_is)
    throws IOException
  {
    if (p_is!=null)
    {
      // Uses the platform default charset. The stream is not closed here.
      final BufferedReader i_reader = new BufferedReader(new InputStreamReader(p_is));
      final StringBuilder  i_text   = new StringBuilder();
      String               i_line   = null;

      // readLine drops the terminator and a '\n' is appended to each line, so "a\r\nb" becomes
      // "a\nb\n". Line ends are normalised and a final line gains one. An empty stream yields "".
      while ((i_line = i_reader.readLine()) != null)
      {
        i_text.append(i_line);
        i_text.append('\n');
      }

      return i_text.toString();
    }

    return null;
  }

  /**
   * Read the text data delivered by the input stream into a string.
   * @param p_is      The input stream.
   * @param p_encoding   The encoding of the text data.
   *
   * @return  The string instance holding the text data.
   */
  public static String readText(final InputStream p_is, final String p_encoding)
    throws IOException
  {
    if (p_is!=null)
    {
      // p_encoding is a charset name. An unsupported name throws UnsupportedEncodingException,
      // which is an IOException.
      final BufferedReader i_reader = new BufferedReader(new InputStreamReader(p_is, p_encoding));
      final StringBuilder  i_text   = new StringBuilder();
      String               i_line   = null;

      while ((i_line = i_reader.readLine()) != null)
      {
        i_text.append(i_line);
        i_text.append('\n');
      }

      return i_text.toString();
    }

    return null;
  }

  /**
   * Read binary data delivered by the input stream into a byte array.
   * @param p_is      The input stream.
   *
   * @return  The byte array instance holding the binary data.
   */
  public static byte[] readBytes(final InputStream p_is)
          throws IOException
  {
    if (p_is == null)
    {
      return null;
    }
    else
    {
      return readBytes(p_is, 1024);
    }
  }

  /**
   * Read binary data delivered by the input stream into a byte array.
   * @param p_is            The input stream.
   * @param p_buffer_size   The buffer's size the data getting copied chunk by chunk to the buffer.
   *
   * @return  The byte array instance holding the binary data.
   */
  public static byte[] readBytes(final InputStream p_is, final int p_buffer_size)
          throws IOException
  {
    if (p_is == null)
    {
      return null;
    }
    else
    {
      final ByteArrayOutputStream i_bos = new ByteArrayOutputStream();
      // A size of zero or less falls back to 1024 bytes. The size only affects chunking, not the
      // result. The stream is not closed.
      final byte[] i_buffer = new byte[p_buffer_size > 0 ? p_buffer_size : 1024];
      int n = 0;

      while ( -1 != (n = p_is.read(i_buffer)) )
      {
        i_bos.write(i_buffer, 0, n);
      }
      i_bos.flush();

      return i_bos.toByteArray();
    }
  }
}
