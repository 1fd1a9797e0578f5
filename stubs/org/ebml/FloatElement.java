/*
 * Stand-in for the old (SourceForge) jebml API, which no registry serves: written from its callers
 * (ElementType.createElement for float types, read by 014_fwrk pMatroskaFile). Only the members
 * called.
 */
package org.ebml;

import java.nio.ByteBuffer;

/**
 * A big-endian IEEE float of 4 or 8 bytes (0 bytes read as 0).
 */
public class FloatElement extends BinaryElement
{
  public FloatElement(byte[] type)
  {
    super(type);
  }

  public double getValue()
  {
    if ((data == null) || (data.length == 0))
      return 0;
    if (data.length == 4)
      return ByteBuffer.wrap(data).getFloat();
    if (data.length == 8)
      return ByteBuffer.wrap(data).getDouble();
    throw new RuntimeException("Bad float size: " + data.length);
  }
}
