/*
 * Stand-in for the old (SourceForge) jebml API, which no registry serves: written from its callers
 * in 014_fwrk (pMatroskaDocType). Only the members called.
 */
package org.ebml.matroska;

import org.ebml.MasterElement;

/**
 * A cluster: the master element holding blocks.
 */
public class MatroskaCluster extends MasterElement
{
  public MatroskaCluster(byte[] type)
  {
    super(type);
  }
}
