/*
 * Holds a set of string ids with no duplicates, kept as one id in a single field plus any further
 * ids in a hash table that is built only when needed. It also tracks whether the set changed since
 * it was last marked as saved. A comma-separated string builds the set, and toString writes it
 * back in the same form, with the single id first and the rest in hash table order.
 */
package tv.selridor.fwrk.db.impl;

import java.util.Hashtable;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pObject;

public class pIDList2 implements pObject.pCanDispose
{
  private String m_data_id;
  /**
   * Holds the ids beyond the single one; it may be null, so every reader checks it first.
   */
  private Hashtable<String,Boolean> m_data_ids;
  private boolean m_flag_requires_saving;

  public pIDList2(int p_capacity)
  {
    m_flag_requires_saving = false;
    initIDList(p_capacity);
  }

  public pIDList2(String p_ids)
  {
    m_flag_requires_saving = false;
    if(!pString.isValid(p_ids))
      return;
    // The capacity is the token count minus one because the first id goes into the single field:
    // "a,b,c" gives three tokens, so the table starts sized for two.
    initIDList(pStringTrimTokenizer.countTokens(p_ids,','));
    String i_id = null;
    pStringTrimTokenizer i_st = new pStringTrimTokenizer(p_ids,',');
    while((i_id = i_st.nextToken()) != null)
      add(i_id);
    // Each add marks the set as changed, so the flag is cleared once parsing ends and a freshly
    // parsed list does not need saving.
    setRequiresSaving(false);
  }

  private void initIDList(int p_capacity)
  {
    if(p_capacity > 1)
      m_data_ids = new Hashtable<String,Boolean>(p_capacity - 1);
  }

  public void dispose()
  {
    m_data_id = null;
    m_data_ids = null;
  }

  public boolean requiresSaving()
  {
    return m_flag_requires_saving;
  }

  public void setRequiresSaving(boolean p_set)
  {
    m_flag_requires_saving = p_set;
  }

  public boolean contains(String p_id)
  {
    if(m_data_id != null && m_data_id.equals(p_id))
      return true;
    return m_data_ids != null ? m_data_ids.containsKey(p_id) : false;
  }

  public int size()
  {
    return (m_data_id != null ? 1 : 0) + (m_data_ids != null ? m_data_ids.size() : 0);
  }

  public void add(String p_id)
  {
    // With the set empty, the id goes into the single field even if an empty hash table remains;
    // otherwise it goes into the table.
    if(size() == 0)
    {
      m_flag_requires_saving = !pString.equals(m_data_id,p_id);
      m_data_id = p_id;
    }
    else if(!contains(p_id))
    {
      if(m_data_ids == null)
        m_data_ids = new Hashtable<String,Boolean>();
      m_data_ids.put(p_id,Boolean.TRUE);
      m_flag_requires_saving = true;
    }
  }

  public boolean remove(String p_id)
  {
    switch(size())
    {
      case 0:
        return false;
      case 1:
        if(m_data_id != null)
        {
          if(m_data_id.equals(p_id))
          {
            m_data_id = null;
            m_flag_requires_saving = true;
            return true;
          }
          return false;
        }
        // the single id is held in m_data_ids
      default:
        if(m_data_id != null && m_data_id.equals(p_id))
        {
          m_data_id = null;
          if(m_data_ids != null && m_data_ids.size() > 0)
            m_data_ids.remove(p_id);
          m_flag_requires_saving = true;
          return true;
        }
        else if(m_data_ids != null)
        {
          // When a change is already pending, the flag is left true; otherwise it becomes true
          // only if the id was present, so a miss never clears an earlier change.
          if(m_flag_requires_saving)
          {
            return m_data_ids.remove(p_id) != null;
          }
          m_flag_requires_saving = m_data_ids.containsKey(p_id);
          m_data_ids.remove(p_id);
          return m_flag_requires_saving;
        }
        else
          return false;
    }
  }

  @Override
  public String toString()
  {
    switch(size())
    {
      case 0:
        return "";
      case 1:
        if(m_data_id != null)
          return m_data_id;
        // the single id is held in m_data_ids
      default:
        if(m_data_ids != null)
        {
          pBaseStringBuilder i_sb = new pBaseStringBuilder();
          boolean i_comma = m_data_id != null;
          if(i_comma)
            i_sb.append(m_data_id);
          for(String i_id: m_data_ids.keySet())
          {
            if(i_comma)
              i_sb.append(',');
            i_comma = true;
            i_sb.append(i_id);
          }
          return i_sb.toString();
        }
        return m_data_id;
    }
  }
}
