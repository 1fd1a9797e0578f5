/*
 * Stand-in for the old (SourceForge) jebml API, which no registry serves: written from its callers
 * in 014_fwrk (pMatroskaDocType). Only the members called.
 */
package org.ebml.matroska;

import org.ebml.BinaryElement;

/**
 * A Block or SimpleBlock of a cluster, kept as raw bytes.
 */
public class MatroskaBlock extends BinaryElement
{
  public MatroskaBlock(byte[] type)
  {
    super(type);
  }
}
