/*
 * Stand-in for the old (pre-1.0) isoparser API (com.coremedia.iso), which no registry serves in
 * this form: written from its one caller, 012_fwrk tv.selridor.fwrk.mp4.pISOMapperClient.
 * Only the members called.
 */
package com.coremedia.iso.boxes;

import java.nio.ByteBuffer;

/**
 * mvhd: the movie's time scale and duration.
 */
public class MovieHeaderBox extends Box
{
  public MovieHeaderBox(String type, ByteBuffer bytes, int headerSize)
  {
    super(type, bytes, headerSize);
  }

  /** Units per second. */
  public long getTimescale()
  {
    ByteBuffer c = content();
    return c.getInt((c.get(0) == 1) ? 20 : 12) & 0xFFFFFFFFL;
  }

  /** Duration in time scale units. */
  public long getDuration()
  {
    ByteBuffer c = content();
    return (c.get(0) == 1) ? c.getLong(24) : (c.getInt(16) & 0xFFFFFFFFL);
  }
}
