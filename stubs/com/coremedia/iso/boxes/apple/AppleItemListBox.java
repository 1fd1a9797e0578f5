/*
 * Stand-in for the old (pre-1.0) isoparser API (com.coremedia.iso), which no registry serves in
 * this form: written from its one caller, 012_fwrk tv.selridor.fwrk.mp4.pISOMapperClient.
 * Only the members called.
 */
package com.coremedia.iso.boxes.apple;

import java.nio.ByteBuffer;

import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.UnknownBox;

/**
 * ilst: the iTunes metadata items.
 */
public class AppleItemListBox extends Box
{
  public AppleItemListBox(String type, ByteBuffer bytes, int headerSize)
  {
    super(type, bytes, headerSize);
  }

  @Override
  protected void parseContent()
  {
    parseChildren(0);
  }

  /**
   * disk and freeform (----) items stay unknown boxes; other items with a data box are metadata
   * boxes.
   */
  @Override
  protected Box createChild(String type, ByteBuffer bytes, int headerSize)
  {
    switch (type)
    {
      case "covr": return new AppleCoverBox(type, bytes, headerSize);
      case "gnre": return new AppleStandardGenreBox(type, bytes, headerSize);
      case "trkn": return new AppleTrackNumberBox(type, bytes, headerSize);
      case "ldes": return new AppleSynopsisBox(type, bytes, headerSize);
      case "apID": return new AppleIdBox(type, bytes, headerSize);
      case "soal": return new AppleSortAlbumBox(type, bytes, headerSize);
      case "sonm": return new AppleNameBox(type, bytes, headerSize);
      case "disk":
      case "----":
        return new UnknownBox(type, bytes, headerSize);
      default:
        return new AppleDataBox(type, bytes, headerSize);
    }
  }
}
