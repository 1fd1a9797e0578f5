/*
 * Stand-in for the old (pre-1.0) isoparser API (com.coremedia.iso), which no registry serves in
 * this form: written from its one caller, 012_fwrk tv.selridor.fwrk.mp4.pISOMapperClient.
 * Only the members called.
 */
package com.coremedia.iso.boxes.apple;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import com.coremedia.iso.boxes.Box;

/**
 * An iTunes metadata item (a child of ilst): its value is in the "data" box inside it, after a
 * type indicator (1 UTF-8, 2 UTF-16, 21 signed integer, 22 unsigned integer, 0 implicit) and a
 * locale.
 */
public abstract class AbstractAppleMetaDataBox extends Box
{
  protected AbstractAppleMetaDataBox(String type, ByteBuffer bytes, int headerSize)
  {
    super(type, bytes, headerSize);
  }

  @Override
  protected void parseContent()
  {
    parseChildren(0);
  }

  /** The data box's payload (after type indicator and locale); empty when there is none. */
  protected byte[] payload()
  {
    for (Box b : getBoxes())
      if (b.getType().equals("data"))
      {
        ByteBuffer c = content(b);
        byte[] p = new byte[Math.max(0, c.limit() - 8)];
        for (int i = 0; i < p.length; i++)
          p[i] = c.get(8 + i);
        return p;
      }
    return new byte[0];
  }

  /** The data box's type indicator; -1 when there is none. */
  protected int dataType()
  {
    for (Box b : getBoxes())
      if (b.getType().equals("data"))
        return content(b).getInt(0) & 0xFFFFFF;
    return -1;
  }

  private static ByteBuffer content(Box b)
  {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    try
    {
      b.getBox(new com.coremedia.iso.IsoOutputStream(out));
    }
    catch (java.io.IOException ex)
    {
      throw new RuntimeException(ex);
    }
    byte[] all = out.toByteArray();
    return ByteBuffer.wrap(all, 8, all.length - 8).slice();
  }

  /**
   * The value as text: strings as they are, integers as decimal numbers.
   */
  public String getValue()
  {
    byte[] p = payload();
    int t = dataType();
    if (t == 2)
      return new String(p, StandardCharsets.UTF_16BE);
    if (((t == 21) || (t == 22) || (t == 0)) && (p.length >= 1) && (p.length <= 8))
    {
      long v = (t == 21) ? p[0] : (p[0] & 0xFF);
      for (int i = 1; i < p.length; i++)
        v = (v << 8) | (p[i] & 0xFF);
      return Long.toString(v);
    }
    return new String(p, StandardCharsets.UTF_8);
  }
}
