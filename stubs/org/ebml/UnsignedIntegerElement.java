/*
 * Stand-in for the old (SourceForge) jebml API, which no registry serves: written from its callers
 * (ElementType.createElement for unsigned integer types, read by 014_fwrk pMatroskaFile). Only the
 * members called.
 */
package org.ebml;

/**
 * An unsigned big-endian integer of 0 to 8 bytes.
 */
public class UnsignedIntegerElement extends BinaryElement
{
  public UnsignedIntegerElement(byte[] type)
  {
    super(type);
  }

  public long getValue()
  {
    long v = 0;
    if (data != null)
      for (byte b : data)
        v = (v << 8) | (b & 0xFF);
    return v;
  }
}
