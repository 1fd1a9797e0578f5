/*
 * Stand-in for the old (SourceForge) jebml API, which no registry serves: written from its callers
 * in 014_fwrk (pBinaryElement, pMasterElement, pMatroskaSegment, pMatroskaDocType, pMatroskaFile).
 * Only the members called.
 */
package org.ebml;

import java.util.Arrays;

import org.ebml.io.DataSource;
import org.ebml.io.DataWriter;

/**
 * An EBML element: its raw ID, its data size and, once read, its data.
 */
public class Element
{
  protected byte[] type;
  protected long size = 0;
  protected byte[] data;
  protected ElementType typeInfo;

  /** Length of the size field as read from the source; 0 for elements made in memory. */
  int sizeLength = 0;

  public Element(byte[] type)
  {
    this.type = type;
  }

  public byte[] getType()
  {
    return type;
  }

  public ElementType getElementType()
  {
    return typeInfo;
  }

  public void setElementType(ElementType typeInfo)
  {
    this.typeInfo = typeInfo;
  }

  public long getSize()
  {
    return size;
  }

  public void setSize(long size)
  {
    this.size = size;
  }

  /**
   * Size of the whole element: ID, coded size and data.
   */
  public long getTotalSize()
  {
    return type.length + Math.max(sizeLength, codedSizeLength(size)) + size;
  }

  public byte[] getData()
  {
    return data;
  }

  public void setData(byte[] data)
  {
    this.data = data;
    this.size = data.length;
  }

  /**
   * Reads the element's data from the source, which stands just after the element's header.
   */
  public void readData(DataSource source)
  {
    data = new byte[(int) size];
    int n = 0;
    while (n < data.length)
    {
      int r = source.read(data, n, data.length - n);
      if (r <= 0)
        throw new RuntimeException("Unexpected end of data in element " + ((typeInfo != null) ? typeInfo.name : "?"));
      n += r;
    }
  }

  /**
   * Passes over the element's data without reading it.
   */
  public void skipData(DataSource source)
  {
    if (source.isSeekable())
    {
      source.seek(source.getFilePointer() + size);
      return;
    }
    long left = size;
    while (left > 0)
    {
      long n = source.skip(left);
      if (n <= 0)
        throw new RuntimeException("Unexpected end of data in element " + ((typeInfo != null) ? typeInfo.name : "?"));
      left -= n;
    }
  }

  /**
   * Writes the ID and the coded size; returns the number of bytes written.
   */
  public long writeHeaderData(DataWriter writer)
  {
    long len = writer.write(type);
    len += writer.write(makeEbmlCodedSize(size));
    return len;
  }

  /**
   * Writes the data held (none for an element whose data was never read or set); returns the number
   * of bytes written.
   */
  public long writeData(DataWriter writer)
  {
    if (data == null)
      return 0;
    return writer.write(data, 0, data.length);
  }

  public boolean equals(byte[] typeId)
  {
    return Arrays.equals(type, typeId);
  }

  /**
   * Number of bytes the shortest EBML coding of this size takes (1 to 8).
   */
  public static int codedSizeLength(long value)
  {
    int len = 1;
    // a length of n bytes holds 7n value bits, the all-ones value being reserved for "unknown"
    while ((len < 8) && (value >= (1L << (7 * len)) - 1))
      len++;
    return len;
  }

  /**
   * Codes a size as an EBML variable-length integer of the shortest length.
   */
  public static byte[] makeEbmlCodedSize(long size)
  {
    int len = codedSizeLength(size);
    byte[] ret = new byte[len];
    long v = size;
    for (int i = len - 1; i >= 0; i--)
    {
      ret[i] = (byte) (v & 0xFF);
      v >>>= 8;
    }
    ret[0] |= (byte) (0x80 >>> (len - 1));
    return ret;
  }
}
