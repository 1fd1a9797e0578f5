/*
 * Stand-in for the old (pre-1.0) isoparser API (com.coremedia.iso), which no registry serves in
 * this form: written from its one caller, 012_fwrk tv.selridor.fwrk.mp4.pISOMapperClient.
 * Only the members called.
 */
package com.coremedia.iso.boxes.apple;

import java.nio.ByteBuffer;

/**
 * Any other item holding a data box.
 */
public class AppleDataBox extends AbstractAppleMetaDataBox
{
  public AppleDataBox(String type, ByteBuffer bytes, int headerSize)
  {
    super(type, bytes, headerSize);
  }

  /** The first four bytes of the value. */
  public byte[] getFourBytes()
  {
    byte[] p = payload();
    byte[] four = new byte[4];
    System.arraycopy(p, 0, four, 0, Math.min(4, p.length));
    return four;
  }
}
