/*
 * Stand-in for the old (SourceForge) jebml API, which no registry serves: written from its callers
 * in 014_fwrk (pMasterElement, pMatroskaSegment, pMatroskaFile). Only the members called.
 */
package org.ebml;

import java.util.ArrayList;

/**
 * An element made of other elements. Children read from a source are counted against the size read
 * with the header; children added later grow the size.
 */
public class MasterElement extends Element
{
  protected ArrayList<Element> children = new ArrayList<Element>();

  private long usedSize = 0;

  public MasterElement(byte[] type)
  {
    super(type);
  }

  public void addChildElement(Element elem)
  {
    children.add(elem);
    size += elem.getTotalSize();
  }

  public ArrayList<Element> getChildren()
  {
    return children;
  }

  /**
   * Reads the header of the next child inside this element's data, or returns null once the data
   * is used up. The caller then reads or skips the child's data.
   */
  public Element readNextChild(EBMLReader reader)
  {
    if (usedSize >= getSize())
      return null;
    Element elem = reader.readNextElement(typeInfo);
    if (elem == null)
      return null;
    usedSize += elem.getTotalSize();
    return elem;
  }
}
