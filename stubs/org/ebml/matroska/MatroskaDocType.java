/*
 * Stand-in for the old (SourceForge) jebml API, which no registry serves: written from its callers
 * in 014_fwrk (pMatroskaDocType extends it; pMatroskaFileTrack, pMatroskaSeekID, pMKVPlugin and
 * pMatroskaFile use its constants). Only the members called.
 */
package org.ebml.matroska;

import org.ebml.Element;
import org.ebml.ElementType;
import org.ebml.MasterElement;

/**
 * The Matroska element tree: IDs, kinds and nesting of the elements a tag reader needs. Elements
 * not in the tree are read as unknown (binary) elements.
 */
public class MatroskaDocType
{
  public static final byte track_video = 0x01;
  public static final byte track_audio = 0x02;
  public static final byte track_subtitle = 0x11;

  public static final short BLOCK_ELEMENT = ElementType.LAST_ELEMENT_TYPE + 1;
  public static final short SEGMENT_ELEMENT = ElementType.LAST_ELEMENT_TYPE + 2;
  public static final short CLUSTER_ELEMENT = ElementType.LAST_ELEMENT_TYPE + 3;

  public static final byte[] EBMLHeader_Id = { 0x1A, 0x45, (byte) 0xDF, (byte) 0xA3 };
  public static final byte[] DocType_Id = { 0x42, (byte) 0x82 };

  public static final byte[] Segment_Id = { 0x18, 0x53, (byte) 0x80, 0x67 };

  public static final byte[] SeekHead_Id = { 0x11, 0x4D, (byte) 0x9B, 0x74 };

  public static final byte[] SegmentInfo_Id = { 0x15, 0x49, (byte) 0xA9, 0x66 };
  public static final byte[] SegmentUID_Id = { 0x73, (byte) 0xA4 };
  public static final byte[] TimecodeScale_Id = { 0x2A, (byte) 0xD7, (byte) 0xB1 };
  public static final byte[] Duration_Id = { 0x44, (byte) 0x89 };
  public static final byte[] Title_Id = { 0x7B, (byte) 0xA9 };
  public static final byte[] MuxingApp_Id = { 0x4D, (byte) 0x80 };
  public static final byte[] WritingApp_Id = { 0x57, 0x41 };

  public static final byte[] Tracks_Id = { 0x16, 0x54, (byte) 0xAE, 0x6B };
  public static final byte[] TrackEntry_Id = { (byte) 0xAE };
  public static final byte[] TrackNumber_Id = { (byte) 0xD7 };
  public static final byte[] TrackUID_Id = { 0x73, (byte) 0xC5 };
  public static final byte[] TrackType_Id = { (byte) 0x83 };
  public static final byte[] TrackDefaultDuration_Id = { 0x23, (byte) 0xE3, (byte) 0x83 };
  public static final byte[] TrackName_Id = { 0x53, 0x6E };
  public static final byte[] TrackLanguage_Id = { 0x22, (byte) 0xB5, (byte) 0x9C };
  public static final byte[] TrackCodecID_Id = { (byte) 0x86 };
  public static final byte[] TrackCodecPrivate_Id = { 0x63, (byte) 0xA2 };
  public static final byte[] TrackVideo_Id = { (byte) 0xE0 };
  public static final byte[] PixelWidth_Id = { (byte) 0xB0 };
  public static final byte[] PixelHeight_Id = { (byte) 0xBA };
  public static final byte[] DisplayWidth_Id = { 0x54, (byte) 0xB0 };
  public static final byte[] DisplayHeight_Id = { 0x54, (byte) 0xBA };
  public static final byte[] TrackAudio_Id = { (byte) 0xE1 };
  public static final byte[] SamplingFrequency_Id = { (byte) 0xB5 };
  public static final byte[] OutputSamplingFrequency_Id = { 0x78, (byte) 0xB5 };
  public static final byte[] Channels_Id = { (byte) 0x9F };
  public static final byte[] BitDepth_Id = { 0x62, 0x64 };

  public static final byte[] Cluster_Id = { 0x1F, 0x43, (byte) 0xB6, 0x75 };
  public static final byte[] ClusterTimecode_Id = { (byte) 0xE7 };
  public static final byte[] ClusterSimpleBlock_Id = { (byte) 0xA3 };
  public static final byte[] ClusterBlockGroup_Id = { (byte) 0xA0 };
  public static final byte[] ClusterBlock_Id = { (byte) 0xA1 };

  public static final byte[] Attachments_Id = { 0x19, 0x41, (byte) 0xA4, 0x69 };
  public static final byte[] AttachedFile_Id = { 0x61, (byte) 0xA7 };
  public static final byte[] FileDescription_Id = { 0x46, 0x7E };
  public static final byte[] FileName_Id = { 0x46, 0x6E };
  public static final byte[] FileMimeType_Id = { 0x46, 0x60 };
  public static final byte[] FileData_Id = { 0x46, 0x5C };
  public static final byte[] FileUID_Id = { 0x46, (byte) 0xAE };

  public static final byte[] Chapters_Id = { 0x10, 0x43, (byte) 0xA7, 0x70 };
  public static final byte[] EditionEntry_Id = { 0x45, (byte) 0xB9 };
  public static final byte[] ChapterAtom_Id = { (byte) 0xB6 };
  public static final byte[] ChapterUID_Id = { 0x73, (byte) 0xC4 };
  public static final byte[] ChapterTimeStart_Id = { (byte) 0x91 };
  public static final byte[] ChapterTimeEnd_Id = { (byte) 0x92 };
  public static final byte[] ChapterDisplay_Id = { (byte) 0x80 };

  public static final byte[] Tags_Id = { 0x12, 0x54, (byte) 0xC3, 0x67 };
  public static final byte[] Tag_Id = { 0x73, 0x73 };
  public static final byte[] TagTargets_Id = { 0x63, (byte) 0xC0 };
  public static final byte[] TagTargetTrackUID_Id = { 0x63, (byte) 0xC5 };
  public static final byte[] TagTargetChapterUID_Id = { 0x63, (byte) 0xC4 };
  public static final byte[] TagTargetAttachmentUID_Id = { 0x63, (byte) 0xC6 };
  public static final byte[] SimpleTag_Id = { 0x67, (byte) 0xC8 };
  public static final byte[] TagName_Id = { 0x45, (byte) 0xA3 };
  public static final byte[] TagString_Id = { 0x44, (byte) 0x87 };
  public static final byte[] TagBinary_Id = { 0x44, (byte) 0x85 };

  /**
   * Root of the element tree; its children are the level-0 elements.
   */
  public ElementType type;

  public MatroskaDocType()
  {
    init();
  }

  public static String TrackTypeToString(byte trackType)
  {
    switch (trackType)
    {
      case track_video:
        return "Video";
      case track_audio:
        return "Audio";
      case track_subtitle:
        return "Subtitle";
      default:
        return "Unknown (" + trackType + ")";
    }
  }

  /**
   * Builds the element tree.
   */
  protected void init()
  {
    type = new ElementType("Root", (short) -1, new byte[0], ElementType.MASTER_ELEMENT, null);

    ElementType header = add(type, "EBMLHeader", EBMLHeader_Id, ElementType.MASTER_ELEMENT);
    add(header, "DocType", DocType_Id, ElementType.ASCII_STRING_ELEMENT);

    ElementType segment = add(type, "Segment", Segment_Id, SEGMENT_ELEMENT);

    // SeekHead gets no child types in this stub, so its Seek entries, with their SeekID and
    // SeekPosition, are read as unknown binary elements, while the library's Matroska document
    // type defines them.
    add(segment, "SeekHead", SeekHead_Id, ElementType.MASTER_ELEMENT);

    ElementType info = add(segment, "SegmentInfo", SegmentInfo_Id, ElementType.MASTER_ELEMENT);
    add(info, "SegmentUID", SegmentUID_Id, ElementType.BINARY_ELEMENT);
    add(info, "TimecodeScale", TimecodeScale_Id, ElementType.UINTEGER_ELEMENT);
    add(info, "Duration", Duration_Id, ElementType.FLOAT_ELEMENT);
    add(info, "Title", Title_Id, ElementType.STRING_ELEMENT);
    add(info, "MuxingApp", MuxingApp_Id, ElementType.STRING_ELEMENT);
    add(info, "WritingApp", WritingApp_Id, ElementType.STRING_ELEMENT);

    ElementType tracks = add(segment, "Tracks", Tracks_Id, ElementType.MASTER_ELEMENT);
    ElementType entry = add(tracks, "TrackEntry", TrackEntry_Id, ElementType.MASTER_ELEMENT);
    add(entry, "TrackNumber", TrackNumber_Id, ElementType.UINTEGER_ELEMENT);
    add(entry, "TrackUID", TrackUID_Id, ElementType.UINTEGER_ELEMENT);
    add(entry, "TrackType", TrackType_Id, ElementType.UINTEGER_ELEMENT);
    add(entry, "DefaultDuration", TrackDefaultDuration_Id, ElementType.UINTEGER_ELEMENT);
    add(entry, "Name", TrackName_Id, ElementType.STRING_ELEMENT);
    add(entry, "Language", TrackLanguage_Id, ElementType.ASCII_STRING_ELEMENT);
    add(entry, "CodecID", TrackCodecID_Id, ElementType.ASCII_STRING_ELEMENT);
    add(entry, "CodecPrivate", TrackCodecPrivate_Id, ElementType.BINARY_ELEMENT);
    ElementType video = add(entry, "Video", TrackVideo_Id, ElementType.MASTER_ELEMENT);
    add(video, "PixelWidth", PixelWidth_Id, ElementType.UINTEGER_ELEMENT);
    add(video, "PixelHeight", PixelHeight_Id, ElementType.UINTEGER_ELEMENT);
    add(video, "DisplayWidth", DisplayWidth_Id, ElementType.UINTEGER_ELEMENT);
    add(video, "DisplayHeight", DisplayHeight_Id, ElementType.UINTEGER_ELEMENT);
    ElementType audio = add(entry, "Audio", TrackAudio_Id, ElementType.MASTER_ELEMENT);
    add(audio, "SamplingFrequency", SamplingFrequency_Id, ElementType.FLOAT_ELEMENT);
    add(audio, "OutputSamplingFrequency", OutputSamplingFrequency_Id, ElementType.FLOAT_ELEMENT);
    add(audio, "Channels", Channels_Id, ElementType.UINTEGER_ELEMENT);
    add(audio, "BitDepth", BitDepth_Id, ElementType.UINTEGER_ELEMENT);

    ElementType cluster = add(segment, "Cluster", Cluster_Id, CLUSTER_ELEMENT);
    add(cluster, "ClusterTimecode", ClusterTimecode_Id, ElementType.UINTEGER_ELEMENT);
    add(cluster, "SimpleBlock", ClusterSimpleBlock_Id, BLOCK_ELEMENT);
    ElementType group = add(cluster, "BlockGroup", ClusterBlockGroup_Id, ElementType.MASTER_ELEMENT);
    add(group, "Block", ClusterBlock_Id, BLOCK_ELEMENT);

    ElementType attachments = add(segment, "Attachments", Attachments_Id, ElementType.MASTER_ELEMENT);
    ElementType file = add(attachments, "AttachedFile", AttachedFile_Id, ElementType.MASTER_ELEMENT);
    add(file, "FileDescription", FileDescription_Id, ElementType.STRING_ELEMENT);
    add(file, "FileName", FileName_Id, ElementType.STRING_ELEMENT);
    add(file, "FileMimeType", FileMimeType_Id, ElementType.ASCII_STRING_ELEMENT);
    add(file, "FileData", FileData_Id, ElementType.BINARY_ELEMENT);
    add(file, "FileUID", FileUID_Id, ElementType.UINTEGER_ELEMENT);

    ElementType chapters = add(segment, "Chapters", Chapters_Id, ElementType.MASTER_ELEMENT);
    ElementType edition = add(chapters, "EditionEntry", EditionEntry_Id, ElementType.MASTER_ELEMENT);
    ElementType atom = add(edition, "ChapterAtom", ChapterAtom_Id, ElementType.MASTER_ELEMENT);
    add(atom, "ChapterUID", ChapterUID_Id, ElementType.UINTEGER_ELEMENT);
    add(atom, "ChapterTimeStart", ChapterTimeStart_Id, ElementType.UINTEGER_ELEMENT);
    add(atom, "ChapterTimeEnd", ChapterTimeEnd_Id, ElementType.UINTEGER_ELEMENT);
    add(atom, "ChapterDisplay", ChapterDisplay_Id, ElementType.MASTER_ELEMENT);

    ElementType tags = add(segment, "Tags", Tags_Id, ElementType.MASTER_ELEMENT);
    ElementType tag = add(tags, "Tag", Tag_Id, ElementType.MASTER_ELEMENT);
    ElementType targets = add(tag, "TagTargets", TagTargets_Id, ElementType.MASTER_ELEMENT);
    add(targets, "TagTrackUID", TagTargetTrackUID_Id, ElementType.UINTEGER_ELEMENT);
    add(targets, "TagChapterUID", TagTargetChapterUID_Id, ElementType.UINTEGER_ELEMENT);
    add(targets, "TagAttachmentUID", TagTargetAttachmentUID_Id, ElementType.UINTEGER_ELEMENT);
    ElementType simple = add(tag, "SimpleTag", SimpleTag_Id, ElementType.MASTER_ELEMENT);
    add(simple, "TagName", TagName_Id, ElementType.STRING_ELEMENT);
    add(simple, "TagString", TagString_Id, ElementType.STRING_ELEMENT);
    add(simple, "TagBinary", TagBinary_Id, ElementType.BINARY_ELEMENT);
  }

  private static ElementType add(ElementType parent, String name, byte[] id, short kind)
  {
    ElementType child = new ElementType(name, (short) (parent.level + 1), id, kind, null);
    parent.children.add(child);
    return child;
  }

  /**
   * Makes the element for a type: segments and clusters are masters, blocks are binary.
   */
  public Element createElement(ElementType type)
  {
    Element elem;
    if (type.type == BLOCK_ELEMENT)
      elem = new MatroskaBlock(type.id);
    else if (type.type == CLUSTER_ELEMENT)
      elem = new MatroskaCluster(type.id);
    else if (type.type == SEGMENT_ELEMENT)
      elem = new MasterElement(type.id);
    else
      return type.createElement();
    elem.setElementType(type);
    return elem;
  }
}
