/*
 * Turns a Matroska stream into plain Java values. The constructor binds an EBML reader to the data
 * source, and readFile walks the top-level elements. For the first Segment only, readFile reads
 * each wanted level-1 master completely with readTree and hands it to a parse method. The parse
 * methods then walk the child lists already read, through children(), and convert leaf values with
 * toLong and toString into the fields and lists below. The getters, getTagsAsXml and getReport
 * only serve those fields, so before readFile has run they give defaults, nulls or empty results.
 */
package tv.selridor.fwrk.matroska;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.ebml.EBMLReader;
import org.ebml.Element;
import org.ebml.FloatElement;
import org.ebml.MasterElement;
import org.ebml.StringElement;
import org.ebml.UnsignedIntegerElement;
import org.ebml.io.DataSource;
import org.ebml.matroska.MatroskaCluster;
import org.w3c.dom.Document;

import tv.selridor.fwrk.ebml.pMasterElement;
import tv.selridor.fwrk.media.data.pDefaultMediaChapter;
import tv.selridor.fwrk.media.data.pDefaultMediaChapterList;
import tv.selridor.fwrk.media.data.pMediaChapterList;
import tv.selridor.ptools.data.pByteArrayDataSource;
import tv.selridor.ptools.data.pDatatypeConverter;
import tv.selridor.xml.pXmlUtil;

/**
 * Reads a Matroska file's segment information, tracks, tags, attachments and chapters through the
 * element types of pMatroskaDocType. Clusters (the media data) are skipped.
 */
public class pMatroskaFile
{
  /**
   * The source is kept beside the reader because element data is read or skipped against it
   * directly.
   */
  private DataSource m_source;
  /**
   * The reader holds the stream position, so readFile and analyze on one instance share it: each
   * call continues wherever an earlier call stopped.
   */
  private EBMLReader m_reader;

  private String m_segment_title;
  private String m_muxing_app;
  private String m_writing_app;
  private byte[] m_segment_uid;
  private byte[] m_previous_uid;
  private byte[] m_next_uid;
  /**
   * Kept when the file has no TimecodeScale; getDuration multiplies the raw duration by it and
   * divides by 1000000.
   */
  private long m_timecode_scale = 1000000;
  /**
   * Raw segment duration in scale units; it stays 0 when absent, so getDuration then gives 0.
   */
  private double m_duration = 0;

  private ArrayList<pMatroskaFileTrack> m_tracks = new ArrayList<pMatroskaFileTrack>();
  private ArrayList<pMatroskaFileTagEntry> m_tags = new ArrayList<pMatroskaFileTagEntry>();
  private ArrayList<pMatroskaFileAttachedFile> m_attachments = new ArrayList<pMatroskaFileAttachedFile>();
  /**
   * Stays null until a first chapter atom is parsed, so getMediaChapterList returns null for a
   * file without chapters.
   */
  private pDefaultMediaChapterList m_chapters;

  public pMatroskaFile(DataSource p_source)
  { // constructor
    m_source = p_source;
    m_reader = new EBMLReader(p_source, pMatroskaDocType.obj);

  } // constructor

  ///////////////////////////////////////////////////////////////////////////
  // Reading

  /**
   * Reads the header elements of the file. Only the segment's information, tracks, tags,
   * attachments and chapters are read; other level-1 elements are skipped.
   */
  public void readFile()
  { // readFile
    Element i_level0;

    // Level-0 elements ahead of the Segment are skipped without reading their data.
    while ((i_level0 = m_reader.readNextElement()) != null)
    {
      if (!i_level0.equals(pMatroskaDocType.Segment_Id))
      {
        // Skipping moves the stream past the element's data, so the next readNextElement starts at
        // the following top-level element.
        i_level0.skipData(m_source);
        continue;
      }

      Element i_level1;
      // Level-1 elements are taken one at a time. A wanted master is read whole by readTree before
      // it is parsed, because the parse methods only look at children that are already read.
      while ((i_level1 = ((MasterElement) i_level0).readNextChild(m_reader)) != null)
      {
        // Clusters and any other level-1 element fall to the last branch and are skipped, so no
        // media data is read.
        if (i_level1.equals(pMatroskaDocType.SegmentInfo_Id))
          parseSegmentInfo(readTree(i_level1));
        else if (i_level1.equals(pMatroskaDocType.Tracks_Id))
          parseTracks(readTree(i_level1));
        else if (i_level1.equals(pMatroskaDocType.Tags_Id))
          parseTags(readTree(i_level1));
        else if (i_level1.equals(pMatroskaDocType.Attachments_Id))
          parseAttachments(readTree(i_level1));
        else if (i_level1.equals(pMatroskaDocType.Chapters_Id))
          parseChapters(readTree(i_level1));
        else
          i_level1.skipData(m_source);
      }
      // only the first segment is read
      break;
    }

  } // readFile

  /**
   * Reads the whole element tree (cluster data skipped) and prints it to standard output.
   */
  public void analyze()
  { // analyze
    Element i_level0;

    // Unlike readFile, every top-level element is read, those outside the Segment included. Each
    // is printed only after its whole tree is read, so its children are there to show.
    while ((i_level0 = m_reader.readNextElement()) != null)
    {
      readTree(i_level0);
      System.out.println(i_level0.toString());
    }

  } // analyze

  /**
   * Reads an element's data; a master's children are read one by one and added to it. Clusters
   * are skipped.
   */
  private Element readTree(Element p_elem)
  { // readTree
    // Clusters are masters too, so they are excluded here first; otherwise their block data would
    // be read child by child.
    if ((p_elem instanceof MasterElement) && !(p_elem instanceof MatroskaCluster))
    {
      Element i_child;
      while ((i_child = ((MasterElement) p_elem).readNextChild(m_reader)) != null)
      {
        // The child is read in full, with its own children, before it is attached.
        readTree(i_child);
        // Children are attached only when the master is a pMasterElement. The reading itself
        // happens for any master, so the stream still advances past all of it.
        if (p_elem instanceof pMasterElement)
          ((pMasterElement) p_elem).addChildElement(i_child, true);
      }
    }
    else if (p_elem instanceof MatroskaCluster)
      p_elem.skipData(m_source);
    else
      p_elem.readData(m_source);

    // The same element is returned so callers can read and parse in one expression.
    return p_elem;

  } // readTree

  private void parseSegmentInfo(Element p_info)
  { // parseSegmentInfo
    // Elements not listed leave their field unchanged. A repeated element overwrites the earlier
    // value, so the last one wins.
    for (Element i_elem : children(p_info))
    {
      if (i_elem.equals(pMatroskaDocType.Title_Id))
        m_segment_title = toString(i_elem);
      else if (i_elem.equals(pMatroskaDocType.MuxingApp_Id))
        m_muxing_app = toString(i_elem);
      else if (i_elem.equals(pMatroskaDocType.WritingApp_Id))
        m_writing_app = toString(i_elem);
      else if (i_elem.equals(pMatroskaDocType.SegmentUID_Id))
        m_segment_uid = i_elem.getData();
      else if (i_elem.equals(pMatroskaDocType.PrevUID_Id))
        m_previous_uid = i_elem.getData();
      else if (i_elem.equals(pMatroskaDocType.NextUID_Id))
        m_next_uid = i_elem.getData();
      else if (i_elem.equals(pMatroskaDocType.TimecodeScale_Id))
        m_timecode_scale = toLong(i_elem);
      else if (i_elem.equals(pMatroskaDocType.Duration_Id))
        m_duration = ((FloatElement) i_elem).getValue();
    }

  } // parseSegmentInfo

  /**
   * Each TrackEntry gives one track. Any other child of Tracks is ignored.
   */
  private void parseTracks(Element p_tracks)
  { // parseTracks
    for (Element i_entry : children(p_tracks))
    {
      if (!i_entry.equals(pMatroskaDocType.TrackEntry_Id))
        continue;

      // Fields with no element in the entry keep the defaults of pMatroskaFileTrack.
      pMatroskaFileTrack i_track = new pMatroskaFileTrack();

      for (Element i_elem : children(i_entry))
      {
        // Numeric values are narrowed by casts to the track's field types.
        if (i_elem.equals(pMatroskaDocType.TrackNumber_Id))
          i_track.TrackNo = (short) toLong(i_elem);
        else if (i_elem.equals(pMatroskaDocType.TrackUID_Id))
          i_track.TrackUID = toLong(i_elem);
        else if (i_elem.equals(pMatroskaDocType.TrackType_Id))
          i_track.TrackType = (byte) toLong(i_elem);
        else if (i_elem.equals(pMatroskaDocType.TrackDefaultDuration_Id))
          i_track.DefaultDuration = toLong(i_elem);
        else if (i_elem.equals(pMatroskaDocType.TrackName_Id))
          i_track.Name = toString(i_elem);
        else if (i_elem.equals(pMatroskaDocType.TrackLanguage_Id))
          i_track.Language = toString(i_elem);
        else if (i_elem.equals(pMatroskaDocType.TrackCodecID_Id))
          i_track.CodecID = toString(i_elem);
        else if (i_elem.equals(pMatroskaDocType.TrackCodecPrivate_Id))
          i_track.CodecPrivate = i_elem.getData();
        else if (i_elem.equals(pMatroskaDocType.FlagEnabled_Id))
          i_track.m_enabled = (toLong(i_elem) != 0);
        else if (i_elem.equals(pMatroskaDocType.FlagDefault_Id))
          i_track.m_default = (toLong(i_elem) != 0);
        else if (i_elem.equals(pMatroskaDocType.FlagForced_Id))
          i_track.m_forced = (toLong(i_elem) != 0);
        else if (i_elem.equals(pMatroskaDocType.TrackVideo_Id))
        {
          // Video and Audio are masters whose children readTree already read along with the entry,
          // so they are walked the same way.
          for (Element i_video : children(i_elem))
          {
            if (i_video.equals(pMatroskaDocType.PixelWidth_Id))
              i_track.Video_PixelWidth = (short) toLong(i_video);
            else if (i_video.equals(pMatroskaDocType.PixelHeight_Id))
              i_track.Video_PixelHeight = (short) toLong(i_video);
            else if (i_video.equals(pMatroskaDocType.DisplayWidth_Id))
              i_track.Video_DisplayWidth = (short) toLong(i_video);
            else if (i_video.equals(pMatroskaDocType.DisplayHeight_Id))
              i_track.Video_DisplayHeight = (short) toLong(i_video);
          }
        }
        else if (i_elem.equals(pMatroskaDocType.TrackAudio_Id))
        {
          for (Element i_audio : children(i_elem))
          {
            if (i_audio.equals(pMatroskaDocType.SamplingFrequency_Id))
              i_track.Audio_SamplingFrequency = (float) ((FloatElement) i_audio).getValue();
            else if (i_audio.equals(pMatroskaDocType.OutputSamplingFrequency_Id))
              i_track.Audio_OutputSamplingFrequency = (float) ((FloatElement) i_audio).getValue();
            else if (i_audio.equals(pMatroskaDocType.Channels_Id))
              i_track.Audio_Channels = (short) toLong(i_audio);
            else if (i_audio.equals(pMatroskaDocType.BitDepth_Id))
              i_track.Audio_BitDepth = (byte) toLong(i_audio);
          }
        }
      }

      // an absent display size is the pixel size
      if (i_track.Video_DisplayWidth == 0)
        i_track.Video_DisplayWidth = i_track.Video_PixelWidth;
      // With PixelWidth 1920, PixelHeight 1080 and no display elements, the two checks give a 1920
      // by 1080 display size; a nonzero display size from the file is kept.
      if (i_track.Video_DisplayHeight == 0)
        i_track.Video_DisplayHeight = i_track.Video_PixelHeight;
      // an absent channel count is 1
      if ((i_track.TrackType == pMatroskaDocType.track_audio) && (i_track.Audio_Channels == 0))
        i_track.Audio_Channels = 1;

      // Tracks keep file order, and getReport numbers them from 0 in this order.
      m_tracks.add(i_track);
    }

  } // parseTracks

  private void parseTags(Element p_tags)
  { // parseTags
    for (Element i_tag : children(p_tags))
    {
      if (!i_tag.equals(pMatroskaDocType.Tag_Id))
        continue;

      // A Tag without Targets keeps the entry's initial m_type_value; getTagsAsXml writes
      // TargetTypeValue only when it is nonzero.
      pMatroskaFileTagEntry i_entry = new pMatroskaFileTagEntry();

      for (Element i_elem : children(i_tag))
      {
        if (i_elem.equals(pMatroskaDocType.TagTargets_Id))
        {
          // an absent TargetTypeValue is 50 (album, movie, episode)
          i_entry.m_type_value = 50;

          // The 50 is set before the loop so that an explicit TargetTypeValue overrides it. UIDs
          // accumulate, since a target may list several of each kind.
          for (Element i_target : children(i_elem))
          {
            if (i_target.equals(pMatroskaDocType.TagTargetTypeValue_Id))
              i_entry.m_type_value = (byte) toLong(i_target);
            else if (i_target.equals(pMatroskaDocType.TagTargetTrackUID_Id))
              i_entry.TrackUID.add(toLong(i_target));
            else if (i_target.equals(pMatroskaDocType.TagTargetChapterUID_Id))
              i_entry.ChapterUID.add(toLong(i_target));
            else if (i_target.equals(pMatroskaDocType.TagTargetAttachmentUID_Id))
              i_entry.AttachmentUID.add(toLong(i_target));
            else if (i_target.equals(pMatroskaDocType.TagTargetEditionUID_Id))
              i_entry.EditionUID.add(toLong(i_target));
          }
        }
        else if (i_elem.equals(pMatroskaDocType.SimpleTag_Id))
          i_entry.SimpleTags.add(parseSimpleTag(i_elem));
      }

      // Each Tag element yields one entry, even one with no SimpleTag children.
      m_tags.add(i_entry);
    }

  } // parseTags

  /**
   * Recursive: a SimpleTag nested in a SimpleTag becomes a child, to any depth.
   */
  private pMatroskaFileSimpleTag parseSimpleTag(Element p_simple)
  { // parseSimpleTag
    pMatroskaFileSimpleTag i_simple = new pMatroskaFileSimpleTag();
    // defaults: language "und", default language on
    i_simple.m_language = "und";
    // These defaults hold unless the element carries TagLanguage or TagDefault. A TagDefault of 0
    // turns the flag off, and any nonzero value turns it on.
    i_simple.m_default = true;

    for (Element i_elem : children(p_simple))
    {
      if (i_elem.equals(pMatroskaDocType.TagName_Id))
        i_simple.Name = toString(i_elem);
      else if (i_elem.equals(pMatroskaDocType.TagString_Id))
        i_simple.Value = toString(i_elem);
      else if (i_elem.equals(pMatroskaDocType.TagLanguage_Id))
        i_simple.m_language = toString(i_elem);
      else if (i_elem.equals(pMatroskaDocType.TagDefault_Id))
        i_simple.m_default = (toLong(i_elem) != 0);
      else if (i_elem.equals(pMatroskaDocType.SimpleTag_Id))
        i_simple.Children.add(parseSimpleTag(i_elem));
    }
    return i_simple;

  } // parseSimpleTag

  private void parseAttachments(Element p_attachments)
  { // parseAttachments
    for (Element i_file : children(p_attachments))
    {
      if (!i_file.equals(pMatroskaDocType.AttachedFile_Id))
        continue;

      // FileData is wrapped in a byte-array source, so the whole attachment stays in memory as
      // readTree read it.
      pMatroskaFileAttachedFile i_attachment = new pMatroskaFileAttachedFile();

      for (Element i_elem : children(i_file))
      {
        if (i_elem.equals(pMatroskaDocType.FileName_Id))
          i_attachment.m_name = toString(i_elem);
        else if (i_elem.equals(pMatroskaDocType.FileMimeType_Id))
          i_attachment.setMimeType(toString(i_elem));
        else if (i_elem.equals(pMatroskaDocType.FileData_Id))
          i_attachment.m_data = new pByteArrayDataSource(i_elem.getData());
        else if (i_elem.equals(pMatroskaDocType.FileUID_Id))
          i_attachment.FileUID = toLong(i_elem);
      }

      // Attachments without a FileName are kept too; getAttachment passes over them.
      m_attachments.add(i_attachment);
    }

  } // parseAttachments

  private void parseChapters(Element p_chapters)
  { // parseChapters
    for (Element i_edition : children(p_chapters))
    {
      // Children of Chapters other than EditionEntry are skipped. The first EditionEntry found
      // still ends the loop through the break below.
      if (!i_edition.equals(pMatroskaDocType.EditionEntry_Id))
        continue;

      for (Element i_atom : children(i_edition))
      {
        if (!i_atom.equals(pMatroskaDocType.ChapterAtom_Id))
          continue;

        // A chapter atom with no ChapterTimeStart starts at 0.
        long i_start_ns = 0;
        ArrayList<String[]> i_names = new ArrayList<String[]>();

        for (Element i_elem : children(i_atom))
        {
          if (i_elem.equals(pMatroskaDocType.ChapterTimeStart_Id))
            i_start_ns = toLong(i_elem);
          else if (i_elem.equals(pMatroskaDocType.ChapterDisplay_Id))
          {
            // Slot 0 holds the language and slot 1 the title; either stays null when its element
            // is missing.
            String[] i_name = new String[2];

            for (Element i_display : children(i_elem))
            {
              if (i_display.equals(pMatroskaDocType.ChapString))
                i_name[1] = toString(i_display);
              else if (i_display.equals(pMatroskaDocType.ChapLanguage))
                i_name[0] = toString(i_display);
            }
            i_names.add(i_name);
          }
        }

        // the first name is also the name for no given language
        pDefaultMediaChapter i_chapter = new pDefaultMediaChapter(i_names.isEmpty() ? null : i_names.get(0)[1], i_start_ns / 1000000L);
        // Example: a start of 90000000000 ns becomes 90000 ms. Display entries (eng, "Intro") and
        // (fra, "Intro FR") give the default name "Intro" plus names for eng and fra. An entry
        // without a language counts only when it is the first one.
        for (String[] i_name : i_names)
          if (i_name[0] != null)
            i_chapter.setName(i_name[0], i_name[1]);

        // The list is made on the first chapter, so files without chapters keep a null list.
        if (m_chapters == null)
          m_chapters = new pDefaultMediaChapterList();
        m_chapters.addChapter(i_chapter);
      }
      // only the first edition is read
      break;
    }

  } // parseChapters

  private static List<Element> children(Element p_master)
  { // children
    // A new list is built on each call and stays empty for a non-master, so callers can loop over
    // any element without a type check.
    List<Element> i_result = new ArrayList<Element>();
    if (p_master instanceof MasterElement)
      i_result.addAll(((MasterElement) p_master).getChildren());
    return i_result;

  } // children

  /**
   * Value of an unsigned integer element, or of an unknown element read as big-endian bytes.
   */
  private static long toLong(Element p_elem)
  { // toLong
    if (p_elem instanceof UnsignedIntegerElement)
      return ((UnsignedIntegerElement) p_elem).getValue();

    // Example: data bytes 0x01 0x02 give (0x01 << 8) | 0x02 = 258. The 0xFF mask keeps a byte such
    // as 0x80 at 128 instead of a negative sign-extended value. Null data gives 0.
    long v = 0;
    if (p_elem.getData() != null)
      for (byte b : p_elem.getData())
        v = (v << 8) | (b & 0xFF);
    return v;

  } // toLong

  /**
   * Value of a string element, or of an unknown element read as UTF-8 (trailing zeros dropped).
   */
  private static String toString(Element p_elem)
  { // toString
    if (p_elem instanceof StringElement)
      return ((StringElement) p_elem).getValue();

    // Example: the bytes of "AB" followed by two zero bytes give "AB". Null data gives null rather
    // than an empty string.
    byte[] i_data = p_elem.getData();
    if (i_data == null)
      return null;
    int i_len = i_data.length;
    while ((i_len > 0) && (i_data[i_len - 1] == 0))
      i_len--;
    return new String(i_data, 0, i_len, StandardCharsets.UTF_8);

  } // toString

  ///////////////////////////////////////////////////////////////////////////
  // Instance Methods

  public String getSegmentTitle()
  { // getSegmentTitle
    return m_segment_title;
  } // getSegmentTitle

  /**
   * The segment UID as hex, or null when the file has none. Linked segments name each other by
   * these IDs.
   */
  public String getSegmentUID()
  { // getSegmentUID
    // Converts the stored bytes on each call, so the field itself is never exposed.
    return (m_segment_uid != null) ? pDatatypeConverter.printHexBinary(m_segment_uid) : null;
  } // getSegmentUID

  /**
   * Null when the segment names no previous segment; otherwise converted like getSegmentUID.
   */
  public String getPreviousUID()
  { // getPreviousUID
    return (m_previous_uid != null) ? pDatatypeConverter.printHexBinary(m_previous_uid) : null;
  } // getPreviousUID

  /**
   * Null when the segment names no next segment; otherwise converted like getSegmentUID.
   */
  public String getNextUID()
  { // getNextUID
    return (m_next_uid != null) ? pDatatypeConverter.printHexBinary(m_next_uid) : null;
  } // getNextUID

  /**
   * Duration in milliseconds.
   */
  public double getDuration()
  { // getDuration
    // Example: a raw duration of 2500.0 with the default scale gives 2500 ms; a scale of 500000
    // makes it 1250.
    return m_duration * m_timecode_scale / 1000000.0;
  } // getDuration

  public pMatroskaFileTrack[] getTracks()
  { // getTracks
    // Passing a zero-length array makes toArray allocate a new array of the right size, so
    // changing the result leaves m_tracks untouched.
    return m_tracks.toArray(pMatroskaFileTrack.OBJECT_EMPTY_ARRAY);
  } // getTracks

  public List<pMatroskaFileAttachedFile> getAttachments()
  { // getAttachments
    // With attachments, the internal list itself is returned, so callers see later additions and
    // any change they make reaches this object.
    return m_attachments.isEmpty() ? pMatroskaFileAttachedFile.ATTACHEDFILE_EMPTY_LIST : m_attachments;
  } // getAttachments

  /**
   * The first attachment of that name (case ignored), or null.
   */
  public pMatroskaFileAttachedFile getAttachment(String p_name)
  { // getAttachment
    // Scans in file order. A null p_name matches nothing, because equalsIgnoreCase returns false
    // for null.
    for (pMatroskaFileAttachedFile i_attachment : m_attachments)
      if ((i_attachment.getName() != null) && i_attachment.getName().equalsIgnoreCase(p_name))
        return i_attachment;
    return null;
  } // getAttachment

  public pMediaChapterList getMediaChapterList()
  { // getMediaChapterList
    return m_chapters;
  } // getMediaChapterList

  /**
   * The tags in the XML form mkvextract writes and mkvpropedit reads: Tags / Tag / Targets and
   * Simple (Name, String, TagLanguage, DefaultLanguage, nested Simple). A file without tags gives
   * an empty Tags element.
   */
  public String getTagsAsXml()
  { // getTagsAsXml
    try
    {
      Document i_doc = pXmlUtil.createNewDocument();
      org.w3c.dom.Element i_tags = i_doc.createElement("Tags");
      i_doc.appendChild(i_tags);

      for (pMatroskaFileTagEntry i_entry : m_tags)
      {
        org.w3c.dom.Element i_tag = addElement(i_tags, "Tag", null);
        // Targets is written for every Tag, even when the entry has no target values, so each Tag
        // has one.
        org.w3c.dom.Element i_targets = addElement(i_tag, "Targets", null);

        // Zero is treated as no value, so no TargetTypeValue element is written for it.
        if (i_entry.m_type_value != 0)
          addElement(i_targets, "TargetTypeValue", Integer.toString(i_entry.m_type_value));
        for (Long i_uid : i_entry.TrackUID)
          addElement(i_targets, "TrackUID", pMatroskaFileTrack.getTrackUID(i_uid).toString());
        for (Long i_uid : i_entry.EditionUID)
          addElement(i_targets, "EditionUID", pMatroskaFileTrack.getTrackUID(i_uid).toString());
        for (Long i_uid : i_entry.ChapterUID)
          addElement(i_targets, "ChapterUID", pMatroskaFileTrack.getTrackUID(i_uid).toString());
        for (Long i_uid : i_entry.AttachmentUID)
          addElement(i_targets, "AttachmentUID", pMatroskaFileTrack.getTrackUID(i_uid).toString());

        for (pMatroskaFileSimpleTag i_simple : i_entry.SimpleTags)
          addSimple(i_tag, i_simple);
      }

      return pXmlUtil.outputDocument(i_doc);
    }
    catch (Exception ex)
    {
      // Any failure while building or serialising the document is wrapped in an unchecked
      // exception, so callers need no throws clause.
      throw new RuntimeException("Failed to write Matroska tags as XML", ex);
    }

  } // getTagsAsXml

  /**
   * Takes the library's simple-tag type so children of either class can be written. Language and
   * default flag are written only for pMatroskaFileSimpleTag, which is what parseSimpleTag builds.
   */
  private static void addSimple(org.w3c.dom.Element p_parent, org.ebml.matroska.MatroskaFileSimpleTag p_simple)
  { // addSimple
    org.w3c.dom.Element i_simple = addElement(p_parent, "Simple", null);

    // Name is written even when null, and addElement then leaves the element empty.
    addElement(i_simple, "Name", p_simple.Name);
    if (p_simple.Value != null)
      addElement(i_simple, "String", p_simple.Value);
    if (p_simple instanceof pMatroskaFileSimpleTag)
    {
      addElement(i_simple, "TagLanguage", ((pMatroskaFileSimpleTag) p_simple).m_language);
      // The flag is written as "1" or "0".
      addElement(i_simple, "DefaultLanguage", ((pMatroskaFileSimpleTag) p_simple).m_default ? "1" : "0");
    }
    for (org.ebml.matroska.MatroskaFileSimpleTag i_child : p_simple.Children)
      addSimple(i_simple, i_child);

  } // addSimple

  private static org.w3c.dom.Element addElement(org.w3c.dom.Element p_parent, String p_name, String p_value)
  { // addElement
    // Created through the parent's owner document so that it belongs to the same DOM tree it is
    // appended to.
    org.w3c.dom.Element i_elem = p_parent.getOwnerDocument().createElement(p_name);
    if (p_value != null)
      i_elem.setTextContent(p_value);
    p_parent.appendChild(i_elem);
    return i_elem;

  } // addElement

  /**
   * A text report of the segment information, tracks, tags and attachments.
   */
  public String getReport()
  { // getReport
    StringBuilder s = new StringBuilder();

    s.append("MatroskaFile report\n");
    s.append("Segment Information\n");
    // Fields the file did not set are appended as "null" by StringBuilder.
    s.append("\tSegment Title: ").append(m_segment_title).append('\n');
    s.append("\tSegment UID: ").append(getSegmentUID()).append('\n');
    // The previous and next UID lines appear only when present, while the segment UID line is
    // always written.
    if (m_previous_uid != null)
      s.append("\tPrevious UID: ").append(getPreviousUID()).append('\n');
    if (m_next_uid != null)
      s.append("\tNext UID: ").append(getNextUID()).append('\n');
    s.append("\tMuxing App: ").append(m_muxing_app).append('\n');
    s.append("\tWriting App: ").append(m_writing_app).append('\n');
    // The cast drops the fractional milliseconds before formatting.
    s.append("\tDuration: ").append(pMatroskaFileTrack.toDurationString((long) getDuration())).append('\n');

    s.append("Track Count: ").append(m_tracks.size()).append('\n');
    // Tracks are numbered from 0, in the order parseTracks added them.
    for (int t = 0; t < m_tracks.size(); t++)
    {
      s.append("\tTrack ").append(t).append('\n');
      s.append(m_tracks.get(t).toString());
    }

    s.append("Tag Count: ").append(m_tags.size()).append('\n');
    for (pMatroskaFileTagEntry i_entry : m_tags)
    {
      s.append("\tTag Entry\n");
      s.append(i_entry.toString());
    }

    s.append("Attachment Count: ").append(m_attachments.size()).append('\n');
    for (pMatroskaFileAttachedFile i_attachment : m_attachments)
      s.append(i_attachment.toString()).append('\n');

    s.append("End report\n");

    return s.toString();

  } // getReport

} // pMatroskaFile
