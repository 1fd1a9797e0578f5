/*
 * Stand-in for the old (pre-1.0) isoparser API (com.coremedia.iso), which no registry serves in
 * this form: written from its one caller, 012_fwrk tv.selridor.fwrk.mp4.pISOMapperClient.
 * Only the members called.
 */
package com.coremedia.iso.boxes;

import java.nio.ByteBuffer;

/**
 * minf: a track's media information.
 */
public class MediaInformationBox extends Box
{
  public MediaInformationBox(String type, ByteBuffer bytes, int headerSize)
  {
    super(type, bytes, headerSize);
  }
}
