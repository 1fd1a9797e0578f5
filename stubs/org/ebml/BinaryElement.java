/*
 * Stand-in for the old (SourceForge) jebml API, which no registry serves: written from its callers
 * in 014_fwrk (pBinaryElement, pMatroskaDocType). Only the members called.
 */
package org.ebml;

/**
 * An element whose data is kept as raw bytes.
 */
public class BinaryElement extends Element
{
  public BinaryElement(byte[] type)
  {
    super(type);
  }
}
