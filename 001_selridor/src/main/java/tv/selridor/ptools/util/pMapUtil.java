/*
 * Provides a small read-only lookup interface, which offers keyed access plus key enumeration by
 * index. Three implementations are given: a single fixed entry, a wrapper over a java.util.Map,
 * and a pair of such lookups searched in order. A static helper renders a Map as text, one key:
 * value pair per line.
 */
package tv.selridor.ptools.util;

import java.util.Map;
import java.util.Objects;

import tv.selridor.ptools.data.util.pDataUtil;
import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pString;

public class pMapUtil
{
  private pMapUtil() {}

  public static interface pCanAppendValues
  {
    boolean append(pAppendable p_buffer, Object p_key);
  }

  public static interface pReadOnlyMap<K, V>
  {
    public V get(K p_key);

    public int size();

    /**
     * Together with size(), this lets callers enumerate keys by index from 0 to size() - 1.
     */
    public K getKey(int index);
  }

  public static class pSingletonReadOnlyMap<K, V>
    implements pReadOnlyMap<K, V>, pDataUtil.pImmutable
  {
    private final K m_key;
    private final V m_value;

    public pSingletonReadOnlyMap(K p_key, V p_value)
    {
      m_key = p_key;
      m_value = p_value;
    }

    @Override
    public V get(K p_key)
    {
      if (p_key.equals(m_key))
        return m_value;
      else
        return null;
    }

    @Override
    public int size()
    {
      return 1;
    }

    @Override
    public K getKey(int i)
    {
      // Any index other than 0, including a negative one, yields null rather than throwing.
      return (i == 0 ? m_key : null);
    }
  }

  public static class pReadOnlyMap_Map<K, V>
    implements pReadOnlyMap<K, V>, pDataUtil.pImmutable
  {
    private final Map<K, V> m_map;

    public pReadOnlyMap_Map(Map<K, V> p_map)
    {
      m_map = p_map;
    }

    @Override
    public V get(K p_key)
    {
      // A null wrapped map behaves as empty: lookups give null and size is 0.
      return (m_map != null ? m_map.get(p_key) : null);
    }

    @Override
    public int size()
    {
      return (m_map != null ? m_map.size() : 0);
    }

    @Override
    public K getKey(int i)
    {
      // A new array is built from the key set on every call, so index order follows the wrapped
      // map's iteration order. An index outside the key count throws
      // ArrayIndexOutOfBoundsException.
      return (m_map != null ?  (K)m_map.keySet().toArray()[i] : null);
    }
  }

  public static class pReadOnlyMap_pReadOnlyMap<K, V>
    implements pReadOnlyMap<K, V>, pDataUtil.pImmutable
  {
    private final pReadOnlyMap<K, V> m_map1;
    private final pReadOnlyMap<K, V> m_map2;

    public pReadOnlyMap_pReadOnlyMap(pReadOnlyMap<K, V> p_map)
    {
      this(p_map, null);
    }

    public pReadOnlyMap_pReadOnlyMap(pReadOnlyMap<K, V> p_map1, pReadOnlyMap<K, V> p_map2)
    {
      m_map1 = p_map1;
      m_map2 = p_map2;
    }

    @Override
    public V get(K p_key)
    {
      // The first map takes precedence, and the second is consulted only when the first yields
      // null, which also happens when the first stores a null value.
      V i_result = (m_map1 != null ? m_map1.get(p_key) : null);
      if ((i_result == null) && (m_map2 != null))
        return m_map2.get(p_key);
      else
        return i_result;
    }

    @Override
    public int size()
    {
      // The sizes are simply added, so a key present in both maps is counted twice.
      return (m_map1 != null ? m_map1.size() : 0) + (m_map2 != null ? m_map2.size() : 0);
    }

    @Override
    public K getKey(int i)
    {
      if (m_map2 == null)
      {
        return (m_map1 != null ? m_map1.getKey(i) : null);
      }
      else if (m_map1 == null)
      {
        return (m_map2 != null ? m_map2.getKey(i) : null);
      }
      else
      {
        // Indexes run through the first map's keys and then continue into the second. With sizes 2
        // and 3, index 3 becomes second.getKey(1).
        if (i < 0)
          return null;
        else if (i < m_map1.size())
          return m_map1.getKey(i);
        else
          return m_map2.getKey(i - m_map1.size());
      }
    }
  }

  @SuppressWarnings("resource")
  public static CharSequence toString(Map<? extends Object, ? extends Object> p_map)
  {
    // A null map gives an empty string, while an empty map gives an empty builder.
    if (p_map == null)
      return "";
    pBaseStringBuilder i_result = new pBaseStringBuilder();
    for (Object i_key : p_map.keySet())
    {
      // The newline is written before each entry, so non-empty output starts with a line break.
      i_result.append('\n');
      i_result.append(i_key);
      i_result.append(": ");
      String i_value = Objects.toString(p_map.get(i_key), null);
      // A value whose text begins with a newline is passed to pString.addPrefix with a tab instead
      // of being appended directly.
      if (i_value == null)
        i_result.append("null");
      else if (i_value.startsWith("\n"))
        pString.addPrefix(i_result, i_value, "\t");
      else
        i_result.append(i_value);
    }
    return i_result;
  }
}
