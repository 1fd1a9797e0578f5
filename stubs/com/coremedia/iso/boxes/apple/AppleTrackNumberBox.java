/*
 * Stand-in for the old (pre-1.0) isoparser API (com.coremedia.iso), which no registry serves in
 * this form: written from its one caller, 012_fwrk tv.selridor.fwrk.mp4.pISOMapperClient.
 * Only the members called.
 */
package com.coremedia.iso.boxes.apple;

import java.nio.ByteBuffer;

/**
 * trkn: track number and track count (two 16-bit numbers after two zero bytes).
 */
public class AppleTrackNumberBox extends AbstractAppleMetaDataBox
{
  public AppleTrackNumberBox(String type, ByteBuffer bytes, int headerSize)
  {
    super(type, bytes, headerSize);
  }

  public int getTrackNumber()
  {
    byte[] p = payload();
    return (p.length >= 4) ? (((p[2] & 0xFF) << 8) | (p[3] & 0xFF)) : 0;
  }

  public int getNumberOfTracks()
  {
    byte[] p = payload();
    return (p.length >= 6) ? (((p[4] & 0xFF) << 8) | (p[5] & 0xFF)) : 0;
  }
}
