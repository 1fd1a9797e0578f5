/*
 * Stand-in for the old (SourceForge) jebml API, which no registry serves: written from its callers
 * in 014_fwrk (pBinaryElement, pMatroskaSegment). Only the members called.
 */
package org.ebml.io;

/**
 * A sink for EBML bytes. Each write returns the number of bytes written.
 */
public interface DataWriter
{
  public int write(byte[] buff);

  public int write(byte[] buff, int offset, int length);
}
