/*
 * Stand-in for the old (pre-1.0) isoparser API (com.coremedia.iso), which no registry serves in
 * this form: written from its one caller, 012_fwrk tv.selridor.fwrk.mp4.pISOMapperClient.
 * Only the members called.
 */
package com.coremedia.iso;

import com.coremedia.iso.boxes.Box;

/**
 * Finds a box by a path of box types ("moov/udta/meta/ilst"), taking the first box of each type.
 */
public class IsoFileConvenienceHelper
{
  public static Box get(Box box, String path)
  {
    for (String type : path.split("/"))
    {
      Box found = null;
      for (Box child : box.getBoxes())
        if (child.getType().equals(type))
        {
          found = child;
          break;
        }
      if (found == null)
        return null;
      box = found;
    }
    return box;
  }
}
