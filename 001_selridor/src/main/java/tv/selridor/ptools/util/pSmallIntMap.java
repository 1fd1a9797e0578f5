/*
 * Keeps a small map from int keys to values in an int array and a parallel ArrayList, searched
 * linearly in insertion order. Storage is created by the capacity constructor or by the first put;
 * the size is always the value list's size, and key slots past it are leftovers. put and remove
 * shift or append keys and values together so position i pairs keys[i] with values.get(i). sort
 * reorders both by ascending key, after which positional getKey/getValue iterate in key order.
 */
package tv.selridor.ptools.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Small map with int keys.
 * 
 * @param <V>
 *            value type
 */
public class pSmallIntMap<V> {

    /**
     * Its length can exceed size(); only the first size() slots are meaningful.
     */
    private int[] keys;
    private ArrayList<V> values;

    public pSmallIntMap() {
    }

    /**
     * A capacity of zero or less leaves the map unallocated, as the default constructor does.
     */
    public pSmallIntMap(int p_capacity) {
        super();
        if (p_capacity > 0) {
            this.keys = new int[p_capacity];
            this.values = new ArrayList<V>(p_capacity);
        }
    }

    public void sort() {
        switch (this.size()) {
            case 0:
            case 1:
                break;
            // With exactly two entries the pair is swapped in place when out of order.
            case 2:
                if (this.keys[0] > this.keys[1]) {
                    V o1 = this.values.get(0);
                    V o2 = this.values.get(1);
                    this.values.set(0, o2);
                    this.values.set(1, o1);
                    int k1 = this.keys[0];
                    int k2 = this.keys[1];
                    this.keys[0] = k2;
                    this.keys[1] = k1;
                }
                break;
            default:
                // Copies the keys trimmed to size and sorts them, then fetches each value with get
                // against the still unsorted arrays; this relies on keys being unique, which put
                // keeps. E.g. keys [3,1,2] with values [c,a,b] give [1,2,3] and [a,b,c]. The new
                // key array is exactly size() long, so the next put grows it.
                int[] nk = Arrays.copyOf(this.keys, this.values.size());
                Arrays.sort(nk);
                ArrayList<V> nv = new ArrayList<V>(this.values.size());
                int i_len = nk.length;
                for (int i = 0; i < i_len; i++) {
                    nv.add(this.get(nk[i]));
                }
                this.keys = nk;
                this.values = nv;
                break;
        }
        return;
    }

    /**
     * Only the first size() key slots are scanned; null is returned both for a missing key and for
     * a key mapped to null.
     */
    public V get(int p_key) {
        if (this.keys == null) {
            return null;
        } else {
            int len = this.values.size();
            for (int i = 0; i < len; i++) {
                if (this.keys[i] == p_key) {
                    return this.values.get(i);
                }
            }
            return null;
        }
    }

    private void createImpl() {
        if (this.keys == null) {
            this.keys = new int[2];
            this.values = new ArrayList<V>();
        }
    }

    public V put(int p_key, V p_value) {
        if (this.keys != null) {
            int len = this.values.size();
            for (int i = 0; i < len; i++) {
                // An existing key gets its value replaced in place and keeps its position.
                if (this.keys[i] == p_key) {
                    V old = this.values.get(i);
                    this.values.set(i, p_value);
                    return old;
                }
            }
        } else {
            this.createImpl();
        }
        // Growth is length*1.5+1, so lengths run 2, 4, 7, 11.
        if ((this.values.size() + 1) > this.keys.length) {
            this.keys = Arrays.copyOf(this.keys, (int) (this.keys.length * 1.5) + 1);
        }
        // The key is written at the current size before the value is appended, keeping both at the
        // same index.
        this.keys[this.values.size()] = p_key;
        this.values.add(p_value);
        return null;
    }

    public V remove(int p_key) {
        if (this.keys != null) {
            int len = this.values.size();
            for (int i = 0; i < len; i++) {
                if (this.keys[i] == p_key) {
                    V old = this.values.get(i);
                    if (i < this.keys.length - 1) {
                        // Shifts the keys after i one slot left; values.remove shifts the values
                        // in step.
                        System.arraycopy(this.keys, i + 1, this.keys, i, this.keys.length - i - 1);
                    }
                    this.values.remove(i);
                    return old;
                }
            }
            return null;
        }
        return null;
    }

    public int size() {
        return (this.values != null ? this.values.size() : 0);
    }

    /**
     * Only the values are cleared; since size comes from them, the old key slots are ignored and
     * later overwritten.
     */
    public void clear() {
        if (this.keys != null) {
            this.values.clear();
        }
    }

    /**
     * -1 for an out-of-range position, which is also a valid key.
     */
    public int getKey(int i) {
        return this.keys != null && i >= 0 && i < this.size() ? this.keys[i] : -1;
    }

    public V getValue(int i) {
        return i >= 0 && i < this.size() ? this.values.get(i) : null;
    }

    public boolean containsKey(int p_key) {
        if (this.keys != null) {
            int len = this.values.size();
            for (int i = 0; i < len; i++) {
                if (this.keys[i] == p_key) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Yields "[1=a,2=b]" in current order, or "[]" when empty.
        StringBuilder i_result = new StringBuilder();
        i_result.append('[');
        int len = this.size();
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                i_result.append(',');
            }
            i_result.append(this.keys[i]);
            i_result.append('=');
            i_result.append(String.valueOf(this.values.get(i)));
        }
        i_result.append(']');
        return i_result.toString();
    }
}
