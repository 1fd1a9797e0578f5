/*
 * Stand-in for the old (SourceForge) jebml API, which no registry serves: written from its callers
 * in 014_fwrk (pMatroskaDocType, pBinaryElement, pMasterElement). Only the members called.
 */
package org.ebml;

import java.util.ArrayList;

/**
 * One node of a document type's element tree: name, level, raw ID (with its length marker),
 * element kind and the element types allowed inside it.
 */
public class ElementType
{
  public static final short UNKNOWN_ELEMENT = 0;
  public static final short MASTER_ELEMENT = 1;
  public static final short BINARY_ELEMENT = 2;
  public static final short UINTEGER_ELEMENT = 4;
  public static final short FLOAT_ELEMENT = 5;
  public static final short STRING_ELEMENT = 6;
  public static final short ASCII_STRING_ELEMENT = 7;
  public static final short LAST_ELEMENT_TYPE = 100;

  public String name;
  public short level;
  public byte[] id;
  public short type;
  public ArrayList<ElementType> children;

  public ElementType(String name, short level, byte[] id, short type, ArrayList<ElementType> children)
  {
    this.name = name;
    this.level = level;
    this.id = id;
    this.type = type;
    this.children = (children != null) ? children : new ArrayList<ElementType>();
  }

  /**
   * Creates a plain element of this type's kind; null for a kind that is not one of the basic
   * kinds (unknown elements, and the kinds a document type adds).
   */
  public Element createElement()
  {
    Element elem;
    if (type == MASTER_ELEMENT)
      elem = new MasterElement(id);
    else if (type == UINTEGER_ELEMENT)
      elem = new UnsignedIntegerElement(id);
    else if (type == FLOAT_ELEMENT)
      elem = new FloatElement(id);
    else if (type == STRING_ELEMENT)
      elem = new StringElement(id);
    else if (type == ASCII_STRING_ELEMENT)
      elem = new StringElement(id, "US-ASCII");
    else if (type == BINARY_ELEMENT)
      elem = new BinaryElement(id);
    else
      return null;
    elem.setElementType(this);
    return elem;
  }

  /**
   * Finds the type with this ID: first among this type's own children, then anywhere below it.
   */
  ElementType findElementType(byte[] typeId)
  {
    for (ElementType child : children)
      if (java.util.Arrays.equals(child.id, typeId))
        return child;
    for (ElementType child : children)
    {
      ElementType found = child.findElementType(typeId);
      if (found != null)
        return found;
    }
    return null;
  }
}
