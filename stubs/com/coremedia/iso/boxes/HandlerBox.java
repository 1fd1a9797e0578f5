/*
 * Stand-in for the old (pre-1.0) isoparser API (com.coremedia.iso), which no registry serves in
 * this form: written from its one caller, 012_fwrk tv.selridor.fwrk.mp4.pISOMapperClient.
 * Only the members called.
 */
package com.coremedia.iso.boxes;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * hdlr: the kind of a track (soun, vide, ...) or of a meta box.
 */
public class HandlerBox extends Box
{
  public HandlerBox(String type, ByteBuffer bytes, int headerSize)
  {
    super(type, bytes, headerSize);
  }

  public String getHandlerType()
  {
    ByteBuffer c = content();
    byte[] t = new byte[4];
    for (int i = 0; i < 4; i++)
      t[i] = c.get(8 + i);
    return new String(t, StandardCharsets.ISO_8859_1);
  }
}
