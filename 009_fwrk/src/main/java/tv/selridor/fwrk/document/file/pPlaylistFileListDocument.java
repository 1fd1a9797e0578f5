/*
 * Holds an ordered list of file documents flagged as a playlist, along with playback hints kept
 * beside the list: an optional start document, alternate documents for each entry, and a
 * first-only flag stored among the document values. getFirstDocument prefers the explicit start
 * document over position zero. Alternates may only be attached to documents the list already
 * contains.
 */
package tv.selridor.fwrk.document.file;

import java.util.List;

import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pHashMapUtil;

public class pPlaylistFileListDocument extends pFileListDocument implements pPlaylist
{
  public static final String VALUE_BOOLEAN_FIRSTONLY = "first.only";

  private pFileDocument m_document_start;

  /**
   * Alternates for each list entry, created on the first addAlt whose document is in the list;
   * until then it is null, which the getters treat as no alternates.
   */
  private pHashMapUtil.pHashMap<pFileDocument,pArrayListUtil.pArrayList<pFileDocument>> m_alts;

  public pPlaylistFileListDocument(Object[] p_files)
  {
    super(p_files);

    putValue("playlist",true);
  }

  public pPlaylistFileListDocument(Object p_file)
  {
    super(p_file);

    putValue("playlist",true);
  }

  public pPlaylistFileListDocument(List<? extends Object> p_files)
  {
    super((List)p_files);

    putValue("playlist",true);
  }

  public pFileDocument getStartDocument()
  {
    return m_document_start;
  }

  public void setStartDocument(pFileDocument p_file)
  {
    m_document_start = p_file;
  }

  public pFileDocument getFirstDocument()
  {
    if (m_document_start != null)
      return m_document_start;

    return elementAt(0);
  }

  /**
   * Does nothing when p_doc is not in the list. A p_alt already stored for the same document is
   * not added again, so the indices seen by getAlt stay stable.
   */
  public void addAlt(pFileDocument p_doc,pFileDocument p_alt)
  {
    if (!contains(p_doc))
      return;

    if (m_alts == null)
      m_alts = new pHashMapUtil.pHashMap<pFileDocument,pArrayListUtil.pArrayList<pFileDocument>>();

    pArrayListUtil.pArrayList<pFileDocument> i_alts = m_alts.get(p_doc);

    if (i_alts == null)
      m_alts.put(p_doc,i_alts = new pArrayListUtil.pOptimizedArrayList<pFileDocument>());

    if (!i_alts.contains(p_alt))
      i_alts.add(p_alt);
  }

  /**
   * Returns null instead of throwing when p_doc has no alternates or i_index is outside 0 to
   * countAlt(p_doc) - 1.
   */
  public pFileDocument getAlt(pFileDocument p_doc,int i_index)
  {
    if (m_alts != null) {
      pArrayListUtil.pArrayList<pFileDocument> i_alts = m_alts.get(p_doc);

      if ((i_alts != null) && (i_index >= 0) && (i_index < i_alts.size()))
        return i_alts.get(i_index);
    }

    return null;
  }

  public int countAlt(pFileDocument p_doc)
  {
    if (m_alts != null) {
      pArrayListUtil.pArrayList<pFileDocument> i_alts = m_alts.get(p_doc);

      if (i_alts != null)
        return i_alts.size();
    }

    return 0;
  }

  public void setFirstOnly(boolean p_set)
  {
    putValue(VALUE_BOOLEAN_FIRSTONLY,p_set);
  }

  public boolean firstOnly()
  {
    return pBooleanUtil.convert(getValue(VALUE_BOOLEAN_FIRSTONLY));
  }
}
