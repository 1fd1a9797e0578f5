/*
 * Maps primitive long keys to values in two parallel stores: keys sit in a long array and values
 * in the inherited object list at the same index, so index i in both refers to one entry. Lookups,
 * put, remove and containsKey scan the first size() keys linearly. The entry count comes from the
 * list, so the keys array may hold spare capacity past it. Without a positive capacity, the keys
 * array is created on the first put.
 */
package tv.selridor.ptools.util;

import java.util.Arrays;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.reflect.util.pArrayUtil;

public class pSmallLongMap<V> extends pArrayListUtil.pObjectList_Protected {

    /**
     * Only the first size() slots hold live keys; slots past that are spare capacity.
     */
    private long[] keys;

    public pSmallLongMap() {
        super();
    }

    public pSmallLongMap(int p_capacity) {
        super(p_capacity);
        if (p_capacity > 0) {
            keys = new long[p_capacity];
        }
    }

    /**
     * Returns null both for an absent key and for a key mapped to null; containsKey tells them
     * apart.
     */
    public V get(long p_key) {
        if (keys == null) {
            return null;
        }
        final int len = size();
        for (int i = 0; i < len; i++) {
            if (keys[i] == p_key) {
                return (V) list_get(i);
            }
        }
        return null;
    }

    private void createImpl() {
        if (keys == null) {
            keys = new long[2];
        }
    }

    /**
     * An existing key has its value replaced at the same index and the old value returned; a new
     * key is appended to both stores and null is returned.
     */
    public V put(long p_key, V p_value) {
        if (keys != null) {
            final int len = size();
            for (int i = 0; i < len; i++) {
                if (keys[i] == p_key) {
                    V old = (V) list_get(i);
                    list_set(i, p_value);
                    return old;
                }
            }
        } else {
            createImpl();
        }
        // Growth is length*1.5+1, so 2 becomes 4, then 7, then 11.
        if (size() + 1 > keys.length) {
            keys = Arrays.copyOf(keys, ((int) (keys.length * 1.5)) + 1);
        }
        // The key is stored before list_add because size() still gives the old count, which is the
        // next free slot.
        keys[size()] = p_key;
        list_add(p_value);
        return null;
    }

    public V remove(long p_key) {
        if (keys != null) {
            final int len = size();
            for (int i = 0; i < len; i++) {
                if (keys[i] == p_key) {
                    V old = (V) list_get(i);
                    if (i < keys.length - 1) {
                        pArrayUtil.remove(keys, i);
                    }
                    list_remove(i);
                    return old;
                }
            }
            return null;
        }
        return null;
    }

    public long getKey(int i) {
        // The -1 for an out-of-range index is also a valid key, so callers must check the index
        // themselves.
        return (keys != null && i >= 0 && i < size() ? keys[i] : -1);
    }

    public V getValue(int i) {
        if (i < 0 || i >= size()) {
            return null;
        }
        return (V) list_get(i);
    }

    public boolean containsKey(long p_key) {
        if (keys != null) {
            final int len = size();
            for (int i = 0; i < len; i++) {
                if (keys[i] == p_key) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public String toString() {
        // Produces text like [5=a,7=b], in insertion order.
        final int len = size();
        if (len < 1) {
            return "[]";
        }
        pBaseStringBuilder i_result = new pBaseStringBuilder("[");
        int i;
        for (i = 0; i < len; i++) {
            if (i > 0) {
                i_result.append(',');
            }
            i_result.append(keys[i]);
            i_result.append('=');
            i_result.append(list_get(i));
        }
        i_result.append(']');
        return i_result.toString();
    }

    /**
     * returns the first index of the specified value, if it exists is the map.
     * @param p_value
     * @return -1, if the value does not exist in the map.
     */
    public int indexOf(V p_value) {
        return list_indexOf(p_value);
    }

    /**
     * returns the last index of the specified value, if it exists is the map.
     * @param p_value
     * @return -1, if the value does not exist in the map.
     */
    public int lastIndexOf(V p_value) {
        return list_lastIndexOf(p_value);
    }

    public int size() {
        return list_size();
    }

    public void clear() {
        list_clear();
    }
}
