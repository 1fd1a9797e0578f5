/*
 * Collects one Matroska tag in public fields: the track, chapter, attachment and edition UIDs it
 * targets, its simple tags and a type value. toString prints the type, then one line for each UID
 * list that is not empty, then each simple tag at depth 2. Track UIDs go through
 * pMatroskaFileTrack.getTrackUID so negative longs show as unsigned values; the other lists print
 * the raw signed longs.
 */
package tv.selridor.fwrk.matroska;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.selridor.ptools.lang.pBaseStringBuilder;

public class pMatroskaFileTagEntry
{
  public static final List<pMatroskaFileTagEntry> TAGENTRY_EMPTY_LIST = Collections.unmodifiableList(new ArrayList<pMatroskaFileTagEntry>(0));

  public ArrayList<Long> TrackUID = new ArrayList<Long>();
  public ArrayList<Long> ChapterUID = new ArrayList<Long>();
  public ArrayList<Long> AttachmentUID = new ArrayList<Long>();
  public ArrayList<Long> EditionUID = new ArrayList<Long>();

  public ArrayList<pMatroskaFileSimpleTag> SimpleTags = new ArrayList<pMatroskaFileSimpleTag>();

  /**
   * Starts at 0 and is printed as a signed byte.
   */
  public byte m_type_value = ((byte)0);

  public pMatroskaFileTagEntry()
  { // constructor
  } // constructor

  /**
   * Joins the values with ", " and no trailing separator: [3, 7] gives "3, 7", and an empty list
   * gives an empty string.
   */
  static public String toString(ArrayList<Long> p_array)
  { // String toString
    pBaseStringBuilder s = new pBaseStringBuilder();

    for(int i=0;i<p_array.size();i++)
    {
      if (i > 0)
        s.append(", ");
      s.append(p_array.get(i));
    }

    return s.toString();

  } // String toString

  static public String TrackUIDstoString(ArrayList<Long> p_array)
  { // TrackUIDstoString
    pBaseStringBuilder s = new pBaseStringBuilder();

    for(int i=0;i<p_array.size();i++)
    {
      if (i > 0)
        s.append(", ");
      // Each UID is converted to its unsigned 64-bit value; for example, -1 prints as
      // 18446744073709551615.
      s.append(pMatroskaFileTrack.getTrackUID(p_array.get(i)));
    }

    return s.toString();

  } // TrackUIDstoString

  public String toString()
  { // toString
    pBaseStringBuilder s = new pBaseStringBuilder();

    s.append("\t\tType: ");
    s.append(m_type_value);
    s.append('\n');

    if (TrackUID.size()>0)
    {
      s.append("\t\tTrackUID: ");
    	s.append(TrackUIDstoString(TrackUID));
    	s.append('\n');
    }

    if (ChapterUID.size()>0)
    {
    	s.append("\t\tChapterUID: ");
    	s.append(toString(ChapterUID));
    	s.append('\n');
    }

    if (AttachmentUID.size()>0)
    {
    	s.append("\t\tAttachmentUID: ");
    	s.append(toString(AttachmentUID));
    	s.append('\n');
    }

    if (EditionUID.size()>0)
    {
    	s.append("\t\tEditionUID: ");
    	s.append(toString(EditionUID));
    	s.append('\n');
    }

    for(int t=0;t<SimpleTags.size();t++)
    {
        // Depth 2 makes the Language and Default lines added by pMatroskaFileSimpleTag start with
        // three tabs.
        s.append((SimpleTags.get(t)).toString(2));
    }

    return s.toString();

  } // toString

} // pMatroskaFileTagEntry
