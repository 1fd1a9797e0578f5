/*
 * Stand-in for the old (SourceForge) jebml API, which no registry serves: written from its callers
 * in 014_fwrk (pMatroskaFileSimpleTag extends it; pMKVMetadata reads its fields). Only the members
 * called.
 */
package org.ebml.matroska;

import java.util.ArrayList;

/**
 * One SimpleTag: a name, a string value and nested simple tags.
 */
public class MatroskaFileSimpleTag
{
  public String Name;
  public String Value;
  public ArrayList<MatroskaFileSimpleTag> Children = new ArrayList<MatroskaFileSimpleTag>();

  /**
   * The tag and its children, each line indented by depth tabs, children one tab deeper.
   */
  public String toString(int depth)
  {
    String depthIndent = "";
    for (int d = 0; d < depth; d++)
      depthIndent += "\t";

    String s = depthIndent + "SimpleTag\n";
    s += depthIndent + "\tName: " + Name + "\n";
    s += depthIndent + "\tValue: " + Value + "\n";
    for (MatroskaFileSimpleTag child : Children)
      s += child.toString(depth + 1);
    return s;
  }
}
