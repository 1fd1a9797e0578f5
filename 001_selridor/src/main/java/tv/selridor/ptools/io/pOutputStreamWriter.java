package tv.selridor.ptools.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class pOutputStreamWriter extends OutputStreamWriter {
  /**
   * One-element array reused by every write(char) call on this instance, so single-character
   * writes need no new array each time.
   */
  private char[] m_single;
  /**
   * Creates an OutputStreamWriter that uses the named charset.
   *
   * @param out
   *            An OutputStream
   * @param charsetName
   *            The name of a supported charset
   * @exception UnsupportedEncodingException
   *                If the named encoding is not supported
   */
  public pOutputStreamWriter(OutputStream out,
                            String charsetName)
    throws UnsupportedEncodingException
  {
    super(out, charsetName);
  }
  /**
   * Creates an OutputStreamWriter that uses the platform's default
   * encoding.
   *
   * @param out
   *            An OutputStream
   */
  public pOutputStreamWriter(OutputStream out) {
    super(out);
  }

  /**
   * Creates an OutputStreamWriter that uses the given charset.
   *
   * @param out
   *            An OutputStream
   * @param cs
   *            The charset to use in this instance
   */
  public pOutputStreamWriter(OutputStream out, Charset cs) {
    super(out, cs);
  }

  /**
   * Creates an OutputStreamWriter that uses the given encoder
   *
   * @param out
   *            An OutputStream
   * @param enc
   *            The encoder to use in this instance
   */
  public pOutputStreamWriter(OutputStream out, CharsetEncoder enc) {
    super(out, enc);
  }

  /**
   * Write a single character.
   * 
   * @param c
   *            the character to be written.
   * 
   * @exception IOException
   *                If an I/O error occurs
   */
  public void write(char c) throws IOException {
    // This overloads Writer.write(int) and does not override it: only calls with a char-typed
    // argument come here, while int arguments still go to the inherited method.
    synchronized (lock) {
      if (m_single == null) {
        m_single = new char[1];
      }
      // The array is overwritten before every write and only index 0 is passed, so its previous
      // content never matters.
      m_single[0] = c;
      super.write(m_single, 0, 1);
    }
  }
}
