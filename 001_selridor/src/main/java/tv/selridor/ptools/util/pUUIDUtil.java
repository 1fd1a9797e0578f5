package tv.selridor.ptools.util;

import java.util.UUID;

import tv.selridor.ptools.lang.util.pIntegerUtil;

/**
 *  Fast transformation of an UUID into string.
 */
public class pUUIDUtil
{
  private pUUIDUtil()
  {
  }

  /**
   * Returns the standard dashed string form of the UUID.
   * 
   */
  public static String toString(UUID p_uuid)
  {
    // 32 hex digits plus 4 separators, in the 8-4-4-4-12 layout.
    byte[] buf = new byte[36];

    digits(buf, 0, p_uuid.getMostSignificantBits() >> 32, 8);
    buf[8] = '-';
    digits(buf, 9, p_uuid.getMostSignificantBits() >> 16, 4);
    buf[13] = '-';
    digits(buf, 14, p_uuid.getMostSignificantBits(), 4);
    buf[18] = '-';
    digits(buf, 19, p_uuid.getLeastSignificantBits() >> 48, 4);
    buf[23] = '-';
    digits(buf, 24, p_uuid.getLeastSignificantBits(), 12);

    return new String(buf);
  }

  /**
   * Returns the string form of the UUID using the given separator char.
   * 
   * @param p_sep the separator char.
   */
  public static String toString(UUID p_uuid, char p_sep)
  {
    byte[] buf = new byte[36];

    digits(buf, 0, p_uuid.getMostSignificantBits() >> 32, 8);
    // A '-' placeholder is written here and swapped for the separator char on the final string.
    buf[8] = '-';
    digits(buf, 9, p_uuid.getMostSignificantBits() >> 16, 4);
    buf[13] = '-';
    digits(buf, 14, p_uuid.getMostSignificantBits(), 4);
    buf[18] = '-';
    digits(buf, 19, p_uuid.getLeastSignificantBits() >> 48, 4);
    buf[23] = '-';
    digits(buf, 24, p_uuid.getLeastSignificantBits(), 12);

    return new String(buf).replace('-', p_sep);
  }

  public static String toStringNoSpace(UUID p_uuid)
  {
    byte buf[] = new byte[32];
    digits(buf, 0, p_uuid.getMostSignificantBits() >> 32, 8);
    digits(buf, 8, p_uuid.getMostSignificantBits() >> 16, 4);
    digits(buf, 12, p_uuid.getMostSignificantBits(), 4);
    digits(buf, 16, p_uuid.getLeastSignificantBits() >> 48, 4);
    digits(buf, 20, p_uuid.getLeastSignificantBits(), 12);
    return new String(buf);
  }

  /** Returns val represented by the specified number of hex digits. */
  private static void digits(byte[] buf, int p_offset, long val, int digits)
  {
    // A marker bit just above the wanted digits keeps leading zeros. For example, val 0x2A with 4
    // digits becomes 0x1002A, and only "002A" is written. digits must stay below 16, since 1L <<
    // 64 is 1.
    long hi = 1L << (digits * 4);
    toUnsignedString0(buf, p_offset, hi | (val & (hi - 1)), 4);
  }

  private static void toUnsignedString0(byte[] buf, int p_offset, long val, int shift)
  {
    // With the marker bit set, mag is digits*4+1, so chars is digits+1 and chars - 1 is exactly
    // the digit count.
    int mag = Long.SIZE - Long.numberOfLeadingZeros(val);
    int chars = Math.max(((mag + (shift - 1)) / shift), 1);
    // The leading marker digit is skipped by writing only chars - 1 digits.
    formatUnsignedLong(val, shift, buf, p_offset, chars - 1);
  }

  // Warning: returned charPos value in fact could be the index of a characther that
  // is just in front of the first real characther.
  private static int formatUnsignedLong(long val, int shift, byte[] buf, int offset, int len)
  {
    int charPos = len;
    int radix = 1 << shift;
    int mask = radix - 1;
    do
    {
      // Digits fill from the right end leftwards. The charPos > 0 stop leaves the marker digit
      // unwritten. Callers ignore the returned value.
      buf[offset + (--charPos)] = (byte)pIntegerUtil.DIGITS[((int)val) & mask];
      val >>>= shift;
    }
    while (val != 0 && charPos > 0);

    return charPos;
  }

}
