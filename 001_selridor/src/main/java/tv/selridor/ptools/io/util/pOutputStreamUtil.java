package tv.selridor.ptools.io.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utilities handling output streams.
 */
public class pOutputStreamUtil
{
  private pOutputStreamUtil()
  {
  }

  /**
   * Copy data of an input stream into an output stream.
   * @param p_in    The input stream.
   * @param p_out   The output stream.
   */
  public static void copy(final InputStream p_in, final OutputStream p_out)
          throws IOException
  {
    if (p_in == null) { return; }
    if (p_out == null) { return; }

    int n;
    final byte[] buffer = new byte[1024];

    // Reads of zero bytes keep the loop going; only -1 ends it. Neither stream is closed.
    while (-1 < (n = p_in.read(buffer)) )
    {
      p_out.write(buffer, 0, n);
    }
    p_out.flush();
  }

  /**
   * There are 36 symbols, so radix must be between 2 and 36.
   */
  final static char[] digits = {
          '0' , '1' , '2' , '3' , '4' , '5' ,
          '6' , '7' , '8' , '9' , 'a' , 'b' ,
          'c' , 'd' , 'e' , 'f' , 'g' , 'h' ,
          'i' , 'j' , 'k' , 'l' , 'm' , 'n' ,
          'o' , 'p' , 'q' , 'r' , 's' , 't' ,
          'u' , 'v' , 'w' , 'x' , 'y' , 'z'
  };

  /**
   * Write the digits of a long value in the given radix to the output stream.
   */
  public static void write(final OutputStream p_out, long i, int radix) throws IOException
  {
    if (i < 0) p_out.write('-');

    //ok < 10000
    if (10 == radix && i >= 0)
    {
      if (i < 10)
      {//1
        p_out.write((byte)digits[(int)i]);
        return;
      }
      if (i < 100)
      {//2
        p_out.write((byte)digits[(int)i / 10]);
        p_out.write((byte)digits[(int)i % 10]);
        return;
      }
      if (i < 1000)
      {//3
        p_out.write(digits[(int)i / 100]);
        i %=100;
        p_out.write(digits[(int)i / 10]);
        p_out.write(digits[(int)i % 10]);

        return;
      }
      if (i < 10000)
      {//4
        p_out.write(digits[(int)i / 1000]);
        i %=1000;
        p_out.write(digits[(int)i / 100]);
        i %=100;
        p_out.write(digits[(int)i / 10]);
        p_out.write(digits[(int)i % 10]);

        return;
      }
    }

    // The sign has already been written, so only the magnitude is left to produce.
    if (i > 0)
    {
      i = -i;
    }

    // Long.MIN_VALUE needs 64 binary digits. Digits are filled from the end backwards.
    byte[] buf = new byte[65];

    int charPos = 64;

    // Digits are produced from the negated value, so Long.MIN_VALUE is handled too.
    while (i <= -radix)
    {
      buf[charPos--] = (byte)digits[(int)(-(i % radix))];

      i = i / radix;
    }

    buf[charPos] = (byte)digits[(int)(-i)];

    // Writes from the last filled slot to the end. For radix 16 and 255, buf[63..64] holds "ff"
    // and 2 bytes are written.
    p_out.write(buf, charPos, 65 - charPos);
  }
}
