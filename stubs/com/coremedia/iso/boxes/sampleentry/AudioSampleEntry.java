/*
 * Stand-in for the old (pre-1.0) isoparser API (com.coremedia.iso), which no registry serves in
 * this form: written from its one caller, 012_fwrk tv.selridor.fwrk.mp4.pISOMapperClient.
 * Only the members called.
 */
package com.coremedia.iso.boxes.sampleentry;

import java.nio.ByteBuffer;

/**
 * mp4a: an audio sample entry; its boxes (esds) follow 28 bytes of fixed fields.
 */
public class AudioSampleEntry extends com.coremedia.iso.boxes.Box
{
  public AudioSampleEntry(String type, ByteBuffer bytes, int headerSize)
  {
    super(type, bytes, headerSize);
  }

  @Override
  protected void parseContent()
  {
    parseChildren(28);
  }

  public int getChannelCount()
  {
    return content().getShort(16) & 0xFFFF;
  }
}
