/*
 * Keeps a small insertion-ordered map in one ArrayList where each key is directly followed by its
 * value, plus an int array caching each key's hash code by pair number. Lookups scan the cached
 * hashes and call equals only on a match, so a key's hash is computed once per put rather than
 * once per comparison. Storage is created lazily on the first put, or when keyList is called,
 * unless the capacity constructor created it. put and remove keep the list and the hash array
 * aligned: pair n sits at list indices 2n and 2n+1 and its hash at hash[n].
 */
package tv.selridor.ptools.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Small map storing keys and values alternately in one list; hash[i] caches
 * the hash code of the i-th key.
 * 
 * @param <K>
 *            key type
 * @param <V>
 *            value type
 */
public class pSmallHashMap_WithHashIndex<K, V> {
    /**
     * Key of pair n at index 2n, value at 2n+1; the pair count is data.size()/2.
     */
    private ArrayList<Object> data;
    /**
     * hash[n] is the hashCode the key of pair n had when it was put; a key whose hashCode later
     * changes is no longer found. Slots past the pair count hold leftovers.
     */
    private int[]             hash;

    public pSmallHashMap_WithHashIndex() {
        super();
    }

    /**
     * @param p_capacity
     *            initial capacity of the backing list
     */
    public pSmallHashMap_WithHashIndex(int p_capacity) {
        super();
        // A capacity of zero or less falls back to a list capacity of 10; the hash array always
        // starts with 2 slots.
        this.data = new ArrayList<Object>(p_capacity > 0 ? p_capacity : 10);
        this.hash = new int[2];
    }

    /**
     * @param p_tocopy
     *            map to copy
     */
    @SuppressWarnings ("unchecked")
    public pSmallHashMap_WithHashIndex(pSmallHashMap_WithHashIndex<? extends K, ? extends V> p_tocopy) {
        super();
        if (p_tocopy != null && p_tocopy.data != null) {
            this.data = new ArrayList<Object>(p_tocopy.data);
            this.hash = Arrays.copyOf(p_tocopy.hash, p_tocopy.hash.length);
        }
    }

    /**
     * Returns the list index of the key (even), not the pair number, so callers add 1 to reach the
     * value; e.g. a match on the third pair returns 4 and its value is at 5.
     */
    protected int getIndex(K p_key) {
        int h = p_key.hashCode();
        int len = this.data.size() / 2;
        for (int i = 0; i < len; i++) {
            if (h == this.hash[i]) {
                if (p_key.equals(this.data.get(i * 2))) { return i * 2; }
            }
        }
        return -1;
    }

    /**
     * Same scan with a hash supplied by the caller, so put hashes the key once for both lookup and
     * storage.
     */
    protected int getIndex(K p_key, int h) {
        int len = this.data.size() / 2;
        for (int i = 0; i < len; i++) {
            if (h == this.hash[i]) {
                if (p_key.equals(this.data.get(i * 2))) { return i * 2; }
            }
        }
        return -1;
    }

    /**
     * @param p_key
     * @return Value
     */
    @SuppressWarnings ("unchecked")
    public V get(K p_key) {
        if (p_key == null) {
            return null;
        } else if (this.data == null) {
            return null;
        } else {
            int i = getIndex(p_key);
            return i < 0 ? null : (V) this.data.get(i + 1);
        }
    }

    private void createImpl() {
        if (this.data == null) {
            this.data = new ArrayList<Object>();
            this.hash = new int[2];
        }
    }

    /**
     * @param p_key
     * @param p_value
     * @return old Value
     */
    @SuppressWarnings ("unchecked")
    public V put(K p_key, V p_value) {
        // A null key throws NullPointerException at hashCode after storage has been created.
        createImpl();
        int h = p_key.hashCode();
        int i = getIndex(p_key, h);
        if (i >= 0) {
            V old = (V) this.data.get(i + 1);
            this.data.set(i + 1, p_value);
            return old;
        } else {
            int n = this.data.size() / 2;
            // Grows by 2 once the pair count reaches the array length, e.g. 2 pairs in a length-2
            // array grow it to 4.
            if (n >= this.hash.length) {
                this.hash = Arrays.copyOf(this.hash, this.hash.length + 2);
            }
            // n is the new pair's number, since the key and value are only appended afterwards.
            this.hash[n] = h;
            this.data.add(p_key);
            this.data.add(p_value);
            return null;
        }
    }

    /**
     * @param p_key
     * @return old Value
     */
    @SuppressWarnings ("unchecked")
    public V remove(K p_key) {
        if (this.data != null) {
            int i = getIndex(p_key);
            if (i >= 0) {
                V old = (V) this.data.get(i + 1);

                // i/2 turns the list index into the pair number; the hashes after it move one slot
                // left.
                System.arraycopy(this.hash, (i / 2) + 1, this.hash, (i / 2), this.hash.length - (i / 2) - 1);

                // Removing at the same index twice takes the key and then the value, which moved
                // down into index i.
                this.data.remove(i);
                this.data.remove(i);
                return old;
            }
        }
        return null;
    }

    /**
     * @return size
     */
    public int size() {
        return (this.data != null ? this.data.size() / 2 : 0);
    }

    /**
     * The hash array keeps its length; later puts overwrite its slots.
     */
    public void clear() {
        if (this.data != null) {
            this.data.clear();
        }
    }

    /**
     * @param i
     * @return Key
     */
    @SuppressWarnings ("unchecked")
    public K getKey(int i) {
        // i is a pair number from 0 to size()-1, not a list index.
        return i >= 0 && i < this.size() ? (K) this.data.get(i * 2) : null;
    }

    /**
     * @param i
     * @return Value
     */
    @SuppressWarnings ("unchecked")
    public V getValue(int i) {
        return i >= 0 && i < this.size() ? (V) this.data.get(i * 2 + 1) : null;
    }

    /**
     * @param p_key
     * @return found
     */
    public boolean containsKey(K p_key) {
        if (this.data != null) {
            int i = getIndex(p_key);
            if (i >= 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @SuppressWarnings ("unchecked")
    public List<K> keyList() {
        // Creates storage even on an unallocated map, so an empty map yields an empty list.
        createImpl();
        ArrayList<K> i_result = new ArrayList<K>(this.size());
        int len = this.data.size();
        for (int i = 0; i < len; i += 2) {
            i_result.add((K) this.data.get(i));
        }
        return i_result;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Reads data without creating it, so an unallocated map prints "[]".
        StringBuilder i_result = new StringBuilder();
        i_result.append('[');
        int len = this.data != null ? this.data.size() : 0;
        for (int i = 0; i < len; i += 2) {
            if (i > 0) {
                i_result.append(',');
            }
            i_result.append(this.data.get(i));
            i_result.append('=');
            i_result.append(this.data.get(i + 1));
        }
        i_result.append(']');
        return i_result.toString();
    }
}
