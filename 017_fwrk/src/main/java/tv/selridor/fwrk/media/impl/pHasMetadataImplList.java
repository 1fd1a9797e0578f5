/*
 * Combines several metadata sources into one read-only pMetadata view. add collects distinct
 * sources in insertion order, and getMetadata builds a single anonymous view over them. For most
 * queries the view walks the sources in order and returns the first usable answer. size and getKey
 * chain the sources' key ranges end to end. The setters and put do nothing, the cover getters
 * return null, and the union of supported keys is cached on first use.
 */
package tv.selridor.fwrk.media.impl;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import tv.selridor.fwrk.img.pImageSource;
import tv.selridor.fwrk.media.pHasMetadata;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pDuration;

public class pHasMetadataImplList
  implements pHasMetadata
{
  /**
   * Sources in the order they were added; stays null until the first add, and each view method
   * treats null as having no sources.
   */
  private ArrayList<pHasMetadata> m_data_list;
  private pMetadata m_data_metadata;
  /**
   * Union of all sources' supported keys, filled by getSupportedKeys on its first call once the
   * list exists and never rebuilt.
   */
  private Set<String> m_data_supported_keys;
  
  /**
   * Creates the list lazily and skips a source already present by equals, so adding the same
   * source twice keeps one entry at its first position.
   */
  public void add(pHasMetadata p_data)
  {
    if (m_data_list == null) {
      m_data_list = new ArrayList(1);
    }
    if (!m_data_list.contains(p_data)) {
      m_data_list.add(p_data);
    }
  }
  
  public pMetadata getMetadata()
  {
    // Built once and then reused; because it reads m_data_list on every call, sources added later
    // still show up in every query except getSupportedKeys.
    if (m_data_metadata == null) {
      m_data_metadata = new pMetadata()
      {
        public Dimension getDimension()
        {
          if (m_data_list == null) {
            return null;
          }
          // The first source with a non-null dimension wins: with sources A (null) and B
          // (640x480), B's dimension is returned.
          for (Iterator i_iter = m_data_list.iterator(); i_iter.hasNext();)
          {
            pHasMetadata i_hm = (pHasMetadata)i_iter.next();
            Dimension i_dim = i_hm.getMetadata().getDimension();
            if (i_dim != null) {
              return i_dim;
            }
          }
          return null;
        }
        
        // Writes are ignored, because the view only reads from its sources.
        public void setDimension(Dimension p_dimension) {}
        
        public pDuration getDuration()
        {
          if (m_data_list == null) {
            return null;
          }
          for (Iterator i_iter = m_data_list.iterator(); i_iter.hasNext();)
          {
            pHasMetadata i_hm = (pHasMetadata)i_iter.next();
            pDuration i_dim = i_hm.getMetadata().getDuration();
            if (i_dim != null) {
              return i_dim;
            }
          }
          return null;
        }
        
        public void setDuration(pDuration p_duration) {}
        
        public boolean hasVideo()
        {
          if (m_data_list == null) {
            return false;
          }
          for (Iterator i_iter = m_data_list.iterator(); i_iter.hasNext();)
          {
            pHasMetadata i_hm = (pHasMetadata)i_iter.next();
            if (i_hm.getMetadata().hasVideo()) {
              return true;
            }
          }
          return false;
        }
        
        public void setHasVideo(boolean p_set) {}
        
        public void put(String p_key, String p_value) {}
        
        public pImageSource getCoverData()
        {
          return null;
        }
        
        public void setCoverData(pImageSource p_source) {}
        
        public pImageSource getSmallCoverData()
        {
          return null;
        }
        
        public void setSmallCoverData(pImageSource p_source) {}
        
        public Set<String> getSupportedKeys()
        {
          if (m_data_list == null) {
            return new HashSet();
          }
          // The union is computed once, so sources added after this call are missing from the
          // cached set.
          if (m_data_supported_keys == null)
          {
            HashSet<String> i_result = new HashSet();
            for (Iterator i_iter = m_data_list.iterator(); i_iter.hasNext();)
            {
              pHasMetadata i_hm = (pHasMetadata)i_iter.next();
              Set<String> i_keys = i_hm.getMetadata().getSupportedKeys();
              if (i_keys != null) {
                for (Iterator i_key_iter = i_keys.iterator(); i_key_iter.hasNext();)
                {
                  String i_key = (String)i_key_iter.next();
                  if (!i_result.contains(i_key)) {
                    i_result.add(i_key);
                  }
                }
              }
            }
            m_data_supported_keys = i_result;
          }
          return m_data_supported_keys;
        }
        
        public String getString(CharSequence p_key)
        {
          if (m_data_list == null) {
            return null;
          }
          for (Iterator i_iter = m_data_list.iterator(); i_iter.hasNext();)
          {
            pHasMetadata i_hm = (pHasMetadata)i_iter.next();
            String i_value = i_hm.getMetadata().getString(p_key);
            // A value that pString.isValid rejects does not stop the search; the next source is
            // asked instead.
            if (pString.isValid(i_value)) {
              return i_value;
            }
          }
          return null;
        }
        
        public Object get(CharSequence p_key)
        {
          if (m_data_list == null) {
            return null;
          }
          for (Iterator i_iter = m_data_list.iterator(); i_iter.hasNext();)
          {
            pHasMetadata i_hm = (pHasMetadata)i_iter.next();
            Object i_value = i_hm.getMetadata().get(p_key);
            if (i_value != null) {
              return i_value;
            }
          }
          return null;
        }
        
        // The sources' sizes are summed, which matches the index ranges getKey walks.
        public int size()
        {
          if (m_data_list != null)
          {
            int i_total = 0;
            for (Iterator i_iter = m_data_list.iterator(); i_iter.hasNext();)
            {
              pHasMetadata i_hm = (pHasMetadata)i_iter.next();
              i_total += i_hm.getMetadata().size();
            }
            return i_total;
          }
          return 0;
        }
        
        // Maps a global index onto the source that holds it.
        public CharSequence getKey(int i)
        {
          if (m_data_list != null)
          {
            int n = 0;
            for (pHasMetadata i_hm : m_data_list)
            {
              int i_len = i_hm.getMetadata().size();
              // With source sizes 3 and 2, i=4 misses 0..2, then falls in 3..4, so the second
              // source's getKey(1) is returned; an index past the total gives null.
              if ((n <= i) && (i < n + i_len)) {
                return i_hm.getMetadata().getKey(i - n);
              }
              n += i_len;
            }
            return null;
          }
          return null;
        }
      };
    }
    return m_data_metadata;
  }
}
