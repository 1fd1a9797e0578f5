/*
 * Stand-in for the old (pre-1.0) isoparser API (com.coremedia.iso), which no registry serves in
 * this form: written from its one caller, 012_fwrk tv.selridor.fwrk.mp4.pISOMapperClient.
 * Only the members called.
 */
package com.coremedia.iso;

import java.io.IOException;

import com.coremedia.iso.boxes.Box;

/**
 * A whole MP4 file: the top-level boxes, read by parse().
 */
public class IsoFile extends Box
{
  public IsoFile(IsoBufferWrapper buffer)
  {
    super("", buffer.buffer, 0);
  }

  public void parse() throws IOException
  {
    parseChildren(0);
  }
}
