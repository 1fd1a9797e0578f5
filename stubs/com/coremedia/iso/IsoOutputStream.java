/*
 * Stand-in for the old (pre-1.0) isoparser API (com.coremedia.iso), which no registry serves in
 * this form: written from its one caller, 012_fwrk tv.selridor.fwrk.mp4.pISOMapperClient.
 * Only the members called.
 */
package com.coremedia.iso;

import java.io.FilterOutputStream;
import java.io.OutputStream;

/**
 * The stream boxes are written to.
 */
public class IsoOutputStream extends FilterOutputStream
{
  public IsoOutputStream(OutputStream out)
  {
    super(out);
  }
}
