/*
 * Stand-in for the old (SourceForge) jebml API, which no registry serves: written from its callers
 * in 014_fwrk (tv.selridor.fwrk.matroska.pFileDataSource implements it). Only the members called.
 */
package org.ebml.io;

/**
 * A source of EBML bytes that may or may not be seekable.
 */
public interface DataSource
{
  public byte readByte();

  public int read(byte[] buff);

  public int read(byte[] buff, int offset, int length);

  public long skip(long offset);

  public long length();

  public long getFilePointer();

  public boolean isSeekable();

  public long seek(long pos);
}
