/*
 * Holds one media item's metadata in a key map that mixes strings with typed values such as
 * dimension, duration, track list and chapter list. It also keeps separate per-key language lists
 * and cover images. put normalises some keys before storing and removes a key whose value is
 * invalid. getString derives text for several keys: a default type, language lists, a track
 * summary and chapters as JSON. size and getKey give a flat key index over map keys, an implied
 * "metadata.type" and language keys.
 */
package tv.selridor.fwrk.media.impl;

import java.awt.Dimension;
import java.io.File;
import java.util.HashMap;
import java.util.Set;

import tv.selridor.fwrk.img.pImageSource;
import tv.selridor.fwrk.media.data.pDefaultMediaChapter;
import tv.selridor.fwrk.media.data.pDefaultMediaChapterList;
import tv.selridor.fwrk.media.data.pMediaChapter;
import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pJSON;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pMapUtil;

public class pMetadataImpl
  implements pMetadata, pFileUtil.pFileContainer
{
  /**
   * Values are strings or typed objects: Boolean under "hasvideo", Dimension, pDuration under
   * "metadata.length", pMediaTrackList and pDefaultMediaChapterList.
   */
  private HashMap<CharSequence, Object> m_data = new HashMap<CharSequence, Object>();
  
  /**
   * Language lists joined with '|'; when a key has one, getString returns the list text instead of
   * the map value.
   */
  private HashMap<String, pStringList.pStringListImpl> m_data_langs;
  private pImageSource m_cover_data;
  private pImageSource m_small_cover_data;
  private boolean m_flag_cover_changed = false;
  /**
   * -1 means unset, and getDurationMS then falls back to the stored pDuration.
   */
  private long m_duration_ms = -1L;
  /**
   * Default chapter names indexed by chapter number; index 0 is left empty.
   */
  private static final String[] m_chapter_names;
  
  public boolean hasVideo()
  {
    // Absent or unconvertible values count as no video.
    return pBooleanUtil.convert(m_data.get("hasvideo"), false);
  }
  
  public void setHasVideo(boolean p_set)
  {
    m_data.put("hasvideo", p_set ? Boolean.TRUE : Boolean.FALSE);
  }
  
  public void put(String p_key, String p_value)
  {
    if (!pString.isValid(p_key)) {
      return;
    }
    // Values are trimmed under every key except "raw".
    if ((p_value != null) && (!p_key.equals("raw"))) {
      p_value = p_value.trim();
    }
    switch (p_key)
    {
    // An episode of "0" becomes null, so the key is removed further down.
    case "metadata.tv.episode": 
      if ((p_value == null) || (!p_value.equals("0"))) {
        break;
      }
      p_value = null;
      break;
    case "metadata.length": 
      // The length goes through setDuration as a pDuration and returns early, so the raw string is
      // never stored.
      setDuration(pString.isValid(p_value) ? pDuration.getInstance(p_value) : null);
      return;
    case "metadata.channels": 
      // Channel names become counts ignoring case: "Stereo" gives "2", "Mono" gives "1" and "5.1"
      // gives "6"; other values are stored as given.
      if (pString.equalsIgnoreCase(p_value, "Stereo")) {
        p_value = "2";
      }
      if (pString.equalsIgnoreCase(p_value, "Mono")) {
        p_value = "1";
      }
      if (!pString.equalsIgnoreCase(p_value, "5.1")) {
        break;
      }
      p_value = "6";
      
      break;
    }
    // An invalid value deletes the key rather than storing it.
    if (!pString.isValid(p_value)) {
      m_data.remove(p_key);
    } else {
      m_data.put(p_key, p_value);
    }
  }
  
  public void add(String p_key, String p_value)
  {
    put(p_key, genAddValue(p_key, p_value).toString());
  }
  
  /**
   * Merges p_value into the '|' list already stored under the key. With "Rock|Pop" stored, adding
   * "Jazz" gives "Rock|Pop|Jazz" and adding "Pop" leaves "Rock|Pop". Entries equal to
   * pMediaUtil.UNKNOWN and repeats are dropped, and an invalid key or value returns the current
   * value unchanged.
   */
  public CharSequence genAddValue(String p_key, String p_value)
  {
    if (!pString.isValid(p_key)) {
      return getString(p_key);
    }
    if (!pString.isValid(p_value)) {
      return getString(p_key);
    }
    pArrayListUtil.pArrayList<String> i_result = (pArrayListUtil.pArrayList)new pArrayListUtil.pOptimizedArrayList();
    String i_ovalue = getString(p_key);
    if (i_ovalue != null)
    {
      String i_genre = null;
      // Carries the tokenizer's position from one nextToken call to the next.
      int[] i_data = new int[1];
      while ((i_genre = pStringTrimTokenizer.nextToken(i_ovalue, '|', i_data)) != null) {
        if ((!i_genre.equals(pMediaUtil.UNKNOWN)) && (!i_result.contains(i_genre))) {
          i_result.add(i_genre);
        }
      }
    }
    if (!i_result.contains(p_value)) {
      i_result.add(p_value);
    }
    return pString.format(i_result, '|');
  }
  
  public String getString(CharSequence p_key)
  {
    Object i_value = m_data.get(p_key);
    // With no stored type, the type is derived from the hasvideo flag.
    if (p_key.equals("metadata.type")) {
      if (i_value == null) {
        return hasVideo() ? "Video" : "Music";
      }
    }
    if (m_data_langs != null)
    {
      pStringList.pStringListImpl i_list = (pStringList.pStringListImpl)m_data_langs.get(p_key);
      if (i_list != null) {
        return i_list.toString();
      }
    }
    // A non-empty track list is rendered with toShortString; an empty one falls through to the
    // plain valueOf at the end.
    if (p_key.equals("metadata.tracks"))
    {
      i_value = m_data.get("metadata.tracks");
      if (i_value == null) {
        return null;
      }
      pMediaTrackList i_list = (i_value instanceof pMediaTrackList) ? (pMediaTrackList)i_value : null;
      if ((i_list != null) && (i_list.size() > 0)) {
        return i_list.toShortString();
      }
    }
    if (p_key.equals("metadata.chapters.json"))
    {
      // getChapterList stores an empty chapter list when none exists, so reading this key adds it
      // to the map.
      pDefaultMediaChapterList i_chapters = getChapterList();
      if (i_chapters != null)
      {
        pBaseStringBuilder i_result = new pBaseStringBuilder();
        i_result.append('[');
        int i_len = i_chapters.size();
        for (int i = 0; i < i_len; i++)
        {
          pMediaChapter i_chapter = i_chapters.getChapter(i);
          if (i > 0) {
            i_result.append(',');
          }
          // Each chapter becomes an object with name, start in ms, start as a clock string of
          // whole seconds, enabled and hidden.
          i_result.append("{\"name\":\"");
          pJSON.appendJSON(i_result, i_chapter.getName(null));
          i_result.append("\",\"startms\":");
          i_result.append(i_chapter.getStartPosition());
          i_result.append(",\"start\":\"");
          i_result.append(pDuration.toClockString(i_chapter.getStartPosition() / 1000L));
          i_result.append("\",\"enabled\":");
          i_result.append(i_chapter.enabled());
          i_result.append(",\"hidden\":");
          i_result.append(i_chapter.hidden());
          i_result.append('}');
        }
        i_result.append(']');
        return i_result.toString();
      }
    }
    return pString.valueOf(i_value, null);
  }
  
  public Dimension getDimension()
  {
    Object i_result = m_data.get("metadata.dimension");
    return (i_result instanceof Dimension) ? (Dimension)i_result : null;
  }
  
  public void setDimension(Dimension p_dimension)
  {
    // Null or negative sizes remove the entry rather than storing it.
    if ((p_dimension == null) || (p_dimension.getWidth() < 0.0D) || (p_dimension.getHeight() < 0.0D)) {
      m_data.remove("metadata.dimension");
    } else {
      m_data.put("metadata.dimension", p_dimension);
    }
  }
  
  public long getDurationMS()
  {
    // An explicit millisecond value wins; otherwise the stored pDuration is used, and 0 is
    // returned when neither is set.
    if (m_duration_ms >= 0L) {
      return m_duration_ms;
    }
    pDuration i_duration = getDuration();
    if (i_duration != null) {
      return i_duration.getMilliseconds();
    }
    return 0L;
  }
  
  public void setDurationMS(long p_duration)
  {
    m_duration_ms = p_duration;
  }
  
  public pDuration getDuration()
  {
    Object i_result = m_data.get("metadata.length");
    return (i_result instanceof pDuration) ? (pDuration)i_result : null;
  }
  
  public void setDuration(pDuration p_duration)
  {
    // Durations of zero or less remove the entry.
    if ((p_duration == null) || (p_duration.getMilliseconds() <= 0L)) {
      m_data.remove("metadata.length");
    } else {
      m_data.put("metadata.length", p_duration);
    }
  }
  
  public pImageSource getCoverData()
  {
    return m_cover_data;
  }
  
  public void setCoverData(pImageSource p_source)
  {
    m_cover_data = p_source;
  }
  
  public pImageSource getSmallCoverData()
  {
    return m_small_cover_data;
  }
  
  public void setSmallCoverData(pImageSource p_source)
  {
    m_small_cover_data = p_source;
  }
  
  public boolean coverRequiresSaving()
  {
    return m_flag_cover_changed;
  }
  
  public void setCoverRequiresSaving(boolean p_set)
  {
    m_flag_cover_changed = p_set;
  }
  
  public Set<String> getSupportedKeys()
  {
    return null;
  }
  
  public boolean isEmpty()
  {
    // Only the large cover and the key map count; language lists, the small cover and the
    // millisecond duration are ignored.
    if ((m_cover_data == null) && (m_data.size() < 1)) {
      return true;
    }
    return false;
  }
  
  /**
   * Swaps an existing list for a fresh empty one; a key without a list is left alone.
   */
  public void clearLanguage(String p_key)
  {
    if (m_data_langs == null) {
      return;
    }
    pStringList.pStringListImpl i_list = (pStringList.pStringListImpl)m_data_langs.get(p_key);
    if (i_list != null)
    {
      i_list = new pStringList.pStringListImpl(p_key, '|');
      m_data_langs.put(p_key, i_list);
    }
  }
  
  public String addLanguage(String p_key, String i_new)
  {
    if (!pString.isValid(i_new)) {
      return null;
    }
    // Names are canonicalised before the duplicate check, so two spellings that canonicalise to
    // the same value are stored once.
    i_new = pLocaleUtil.getDefaultInstance().canonicalize(i_new);
    if (!pString.isValid(i_new)) {
      return null;
    }
    if (m_data_langs == null) {
      m_data_langs = new HashMap();
    }
    pStringList.pStringListImpl i_list = (pStringList.pStringListImpl)m_data_langs.get(p_key);
    if (i_list == null)
    {
      i_list = new pStringList.pStringListImpl(p_key, '|');
      m_data_langs.put(p_key, i_list);
    }
    if (!i_list.contains(i_new)) {
      i_list.add(i_new);
    }
    put(p_key, "");
    
    return i_new;
  }
  
  public String addLanguage(String p_key, CharSequence i_new, int p_start, int p_end)
  {
    if (!pString.isValid(i_new, p_start, p_end)) {
      return null;
    }
    // Same as the String variant, but only the p_start..p_end part of i_new is canonicalised.
    String i_lang = pLocaleUtil.getDefaultInstance().canonicalize(i_new.toString(), p_start, p_end);
    if (!pString.isValid(i_lang)) {
      return null;
    }
    if (m_data_langs == null) {
      m_data_langs = new HashMap();
    }
    pStringList.pStringListImpl i_list = (pStringList.pStringListImpl)m_data_langs.get(p_key);
    if (i_list == null)
    {
      i_list = new pStringList.pStringListImpl(p_key, '|');
      m_data_langs.put(p_key, i_list);
    }
    if (!i_list.contains(i_lang)) {
      i_list.add(i_lang);
    }
    put(p_key, "");
    
    return i_lang;
  }
  
  public String toString()
  {
    pBaseStringBuilder i_result = new pBaseStringBuilder();
    i_result.append("has video: ");
    i_result.append(hasVideo());
    
    i_result.append("\ndimension: ");
    i_result.append(getDimension());
    
    i_result.append("\nduration: ");
    i_result.append(getDuration());
    
    i_result.append(pMapUtil.toString(m_data));
    i_result.append(pMapUtil.toString(m_data_langs));
    if (m_cover_data != null) {
      i_result.append("\ncover: [BLOB]");
    }
    if (m_small_cover_data != null) {
      i_result.append("\nsmall cover: [BLOB]");
    }
    i_result.append("\ncover requires saving: ");
    i_result.append(coverRequiresSaving());
    
    i_result.append("\nsupported keys: [ ");
    pString.append(i_result, getSupportedKeys(), ", ");
    i_result.append(" ]");
    // The raw map is checked first, so printing does not create a chapter list the way getString
    // would.
    if (m_data.get("metadata.chapters.json") != null)
    {
      i_result.append('\n');
      i_result.append("metadata.chapters.json");
      i_result.append(": ");
      i_result.append(getString("metadata.chapters.json"));
    }
    i_result.append('\n');
    return i_result.toString();
  }
  
  private pDefaultMediaChapterList getChapterList()
  {
    // An absent entry is replaced by a new empty list; any other type stored there gives null, and
    // chapter adds are then ignored.
    Object i_list = m_data.get("metadata.chapters.json");
    if (i_list == null) {
      m_data.put("metadata.chapters.json", i_list = new pDefaultMediaChapterList());
    }
    if (!(i_list instanceof pDefaultMediaChapterList)) {
      return null;
    }
    return (pDefaultMediaChapterList)i_list;
  }
  
  public void addChapter(String p_name, long p_start)
  {
    pDefaultMediaChapterList i_list = getChapterList();
    if (i_list == null) {
      return;
    }
    if (!pString.isValid(p_name)) {
      // Unnamed chapters take the table entry for the next number: with 2 chapters the name is
      // entry 3. From 100 on the name is built by concat.
      p_name = i_list.size() + 1 < m_chapter_names.length ? m_chapter_names[(i_list.size() + 1)] : pStringUtil.concat("Chapter ", i_list.size() + 1);
    }
    addChapter(new pDefaultMediaChapter(p_name, p_start));
  }
  
  public void addChapter(pMediaChapter p_chapter)
  {
    if (p_chapter == null) {
      return;
    }
    pDefaultMediaChapterList i_list = getChapterList();
    if (i_list == null) {
      return;
    }
    i_list.addChapter(p_chapter);
  }
  
  public pMediaTrackList getMediaTrackList()
  {
    Object i_result = m_data.get("metadata.tracks");
    // A missing or wrongly typed entry is replaced by a new empty track list, so callers always
    // get a list they can fill.
    if (!(i_result instanceof pMediaTrackList))
    {
      i_result = new pMediaTrackList();
      m_data.put("metadata.tracks", i_result);
    }
    return (pMediaTrackList)i_result;
  }
  
  public File getFile()
  {
    return null;
  }
  
  public Object get(CharSequence p_key)
  {
    // The string form comes first; the raw object is returned only when getString yields null.
    Object i_result = getString(p_key);
    if (i_result == null) {
      return m_data.get(p_key);
    }
    return i_result;
  }
  
  public int size()
  {
    // The implied "metadata.type" counts as a key even when unset, matching getKey.
    int n = m_data.size();
    if (m_data.get("metadata.type") == null) {
      n++;
    }
    if (m_data_langs != null) {
      n += m_data_langs.size();
    }
    return n;
  }
  
  public CharSequence getKey(int i)
  {
    int n = m_data.size();
    if (i < m_data.size()) {
      // Each call copies the key set to an array; the order follows HashMap iteration and holds
      // only while the map is unchanged.
      return (CharSequence)m_data.keySet().toArray()[i];
    }
    // keys are indexed in the same order as counted by size()
    if (m_data.get("metadata.type") == null)
    {
      if (i == n) {
        return "metadata.type";
      }
      n++;
    }
    // Language keys follow after the map keys and the implied type; indexes past them return null.
    if ((m_data_langs != null) && (i >= n) && (i < n + m_data_langs.size())) {
      return (CharSequence)m_data_langs.keySet().toArray()[(i - n)];
    }
    return null;
  }
  
  // default names for chapters added without a name, indexed by chapter number
  static
  {
    // Filled once at class load for chapters 1 to 99.
    m_chapter_names = new String[100];
    pBaseStringBuilder i_sb = new pBaseStringBuilder();
    for (int i = 1; i < m_chapter_names.length; i++) {
      m_chapter_names[i] = pBaseStringBuilder.append(i_sb, "Chapter ", i);
    }
  }
}
