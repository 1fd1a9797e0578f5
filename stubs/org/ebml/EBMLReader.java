/*
 * Stand-in for the old (SourceForge) jebml API, which no registry serves: written from its callers
 * in 014_fwrk (pMatroskaFile). Only the members called.
 */
package org.ebml;

import org.ebml.io.DataSource;
import org.ebml.matroska.MatroskaDocType;

/**
 * Reads EBML element headers (variable-length ID and size) from a source and makes the element the
 * document type names for that ID. The element's data is left in the source for the caller.
 */
public class EBMLReader
{
  private DataSource source;
  private MatroskaDocType doc;

  public EBMLReader(DataSource source, MatroskaDocType doc)
  {
    this.source = source;
    this.doc = doc;
  }

  /**
   * Reads the next element header; null at the end of the source.
   */
  public Element readNextElement()
  {
    return readNextElement(null);
  }

  Element readNextElement(ElementType parent)
  {
    long length = source.length();
    if ((length >= 0) && (source.getFilePointer() >= length))
      return null;

    // ID: the position of the first set bit of the first byte gives the length (1 to 4 bytes)
    int first = source.readByte() & 0xFF;
    int idLength = Integer.numberOfLeadingZeros(first) - 24 + 1;
    if ((first == 0) || (idLength > 4))
      throw new RuntimeException("Bad EBML ID at " + (source.getFilePointer() - 1));
    byte[] id = new byte[idLength];
    id[0] = (byte) first;
    for (int i = 1; i < idLength; i++)
      id[i] = source.readByte();

    // size: same length rule (1 to 8 bytes), the marker bit dropped; all value bits set = unknown
    first = source.readByte() & 0xFF;
    int sizeLength = Integer.numberOfLeadingZeros(first) - 24 + 1;
    if ((first == 0) || (sizeLength > 8))
      throw new RuntimeException("Bad EBML size at " + (source.getFilePointer() - 1));
    long size = first & (0xFF >>> sizeLength);
    boolean unknown = (size == (0xFF >>> sizeLength));
    for (int i = 1; i < sizeLength; i++)
    {
      int b = source.readByte() & 0xFF;
      unknown &= (b == 0xFF);
      size = (size << 8) | b;
    }
    if (unknown)
      size = (length >= 0) ? (length - source.getFilePointer()) : Long.MAX_VALUE >>> 1;

    ElementType elementType = (parent != null) ? parent.findElementType(id) : null;
    if (elementType == null)
      elementType = doc.type.findElementType(id);
    if (elementType == null)
      elementType = new ElementType("Unknown", (short) -1, id, ElementType.UNKNOWN_ELEMENT, null);

    Element elem = doc.createElement(elementType);
    elem.setSize(size);
    elem.sizeLength = sizeLength;
    return elem;
  }
}
