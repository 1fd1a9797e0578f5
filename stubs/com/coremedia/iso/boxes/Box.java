/*
 * Stand-in for the old (pre-1.0) isoparser API (com.coremedia.iso), which no registry serves in
 * this form: written from its one caller, 012_fwrk tv.selridor.fwrk.mp4.pISOMapperClient.
 * Only the members called.
 */
package com.coremedia.iso.boxes;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.coremedia.iso.IsoOutputStream;

/**
 * An ISO base media (MP4) box: its four-character type and its bytes (header included). A
 * container box also holds the boxes inside it; other boxes keep only their bytes.
 */
public class Box
{
  /** Types whose content is a list of boxes. */
  private static final String[] CONTAINERS = { "moov", "trak", "mdia", "minf", "stbl", "udta" };

  protected final String type;
  /** The whole box, header included, from position 0. */
  protected final ByteBuffer bytes;
  protected final int headerSize;
  protected List<Box> children;

  protected Box(String type, ByteBuffer bytes, int headerSize)
  {
    this.type = type;
    this.bytes = bytes;
    this.headerSize = headerSize;
  }

  /**
   * Writes the whole box, header included.
   */
  public void getBox(IsoOutputStream os) throws IOException
  {
    ByteBuffer b = bytes.duplicate();
    b.position(0);
    byte[] data = new byte[b.remaining()];
    b.get(data);
    os.write(data);
  }

  /**
   * The boxes inside this one (none for a box that is not a container).
   */
  public Box[] getBoxes()
  {
    return (children != null) ? children.toArray(new Box[0]) : new Box[0];
  }

  /**
   * The boxes inside this one that are of the given class.
   */
  @SuppressWarnings("unchecked")
  public <T> T[] getBoxes(Class<T> clazz)
  {
    List<T> found = new ArrayList<T>();
    if (children != null)
      for (Box b : children)
        if (clazz.isInstance(b))
          found.add((T) b);
    return found.toArray((T[]) Array.newInstance(clazz, found.size()));
  }

  /** The box's content after its header, from position 0. */
  protected ByteBuffer content()
  {
    ByteBuffer b = bytes.duplicate();
    b.position(headerSize);
    return b.slice();
  }

  /**
   * Reads the boxes that follow one another in the content from the given offset on. A box whose
   * size runs past the content ends the list.
   */
  protected void parseChildren(int offset)
  {
    children = new ArrayList<Box>();
    ByteBuffer c = content();
    int pos = offset;
    while (pos + 8 <= c.limit())
    {
      long size = c.getInt(pos) & 0xFFFFFFFFL;
      byte[] t = new byte[4];
      for (int i = 0; i < 4; i++)
        t[i] = c.get(pos + 4 + i);
      int header = 8;
      if (size == 1)
      {
        if (pos + 16 > c.limit())
          break;
        size = c.getLong(pos + 8);
        header = 16;
      }
      else if (size == 0)
        size = c.limit() - pos;
      if ((size < header) || (pos + size > c.limit()))
        break;

      ByteBuffer b = c.duplicate();
      b.position(pos);
      b.limit((int) (pos + size));
      Box child = createChild(new String(t, StandardCharsets.ISO_8859_1), b.slice(), header);
      child.parseContent();
      children.add(child);
      pos += size;
    }
  }

  /**
   * Reads what is inside the box: the boxes of a container, nothing for other boxes.
   */
  protected void parseContent()
  {
    for (String c : CONTAINERS)
      if (c.equals(type))
        parseChildren(0);
    // meta is a full box (4 bytes of version and flags) in MP4 files, a plain container in
    // QuickTime files
    if ("meta".equals(type))
    {
      ByteBuffer c = content();
      boolean full = (c.limit() >= 12) && (c.getInt(0) == 0) && (c.getInt(4) != 0);
      parseChildren(full ? 4 : 0);
    }
  }

  /**
   * Makes the box of a type found inside this one.
   */
  protected Box createChild(String type, ByteBuffer bytes, int headerSize)
  {
    switch (type)
    {
      case "moov": return new MovieBox(type, bytes, headerSize);
      case "mvhd": return new MovieHeaderBox(type, bytes, headerSize);
      case "trak": return new TrackBox(type, bytes, headerSize);
      case "mdia": return new MediaBox(type, bytes, headerSize);
      case "mdhd": return new MediaHeaderBox(type, bytes, headerSize);
      case "hdlr": return new HandlerBox(type, bytes, headerSize);
      case "minf": return new MediaInformationBox(type, bytes, headerSize);
      case "stbl": return new SampleTableBox(type, bytes, headerSize);
      case "stsd": return new SampleDescriptionBox(type, bytes, headerSize);
      case "esds": return new ESDescriptorBox(type, bytes, headerSize);
      case "mp4a": return new com.coremedia.iso.boxes.sampleentry.AudioSampleEntry(type, bytes, headerSize);
      case "ilst": return new com.coremedia.iso.boxes.apple.AppleItemListBox(type, bytes, headerSize);
      case "udta":
      case "meta":
        return new Box(type, bytes, headerSize);
      default: return new UnknownBox(type, bytes, headerSize);
    }
  }

  /** The four-character type. */
  public String getType()
  {
    return type;
  }
}
