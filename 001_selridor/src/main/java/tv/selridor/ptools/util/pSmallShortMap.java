/*
 * Keeps a small map from short keys to values in a short array and a parallel ArrayList, searched
 * linearly in insertion order. Storage is created only by the first put, as the class offers just
 * the default constructor. The size is always the value list's size, and key slots past it are
 * leftovers. put and remove keep keys[i] paired with values.get(i), and sort reorders both by
 * ascending key so positional getKey/getValue then iterate in key order.
 */
package tv.selridor.ptools.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Small map with short keys.
 * 
 * @param <V>
 *            value type
 */
public class pSmallShortMap<V> {

    /**
     * Its length can exceed size(); only the first size() slots are meaningful.
     */
    private short[] keys;
    private ArrayList<V> values;

    /**
     * Empty and one-element maps stay as they are; two entries are swapped in place when out of
     * order.
     */
    public void sort() {
        switch (this.size()) {
            case 0:
            case 1:
                break;
            case 2:
                if (this.keys[0] > this.keys[1]) {
                    V o1 = this.values.get(0);
                    V o2 = this.values.get(1);
                    this.values.set(0, o2);
                    this.values.set(1, o1);
                    short k1 = this.keys[0];
                    short k2 = this.keys[1];
                    this.keys[0] = k2;
                    this.keys[1] = k1;
                }
                break;
            default:
                // Copies the keys trimmed to size and sorts them, then fetches each value by key
                // from the unsorted arrays, relying on the uniqueness put keeps; e.g. keys [3,1,2]
                // with values [c,a,b] give [1,2,3] and [a,b,c].
                short[] nk = Arrays.copyOf(this.keys, this.values.size());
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
     * Returns null both for a missing key and for a key mapped to null.
     */
    public V get(short p_key) {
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
            this.keys = new short[2];
            this.values = new ArrayList<V>();
        }
    }

    public V put(short p_key, V p_value) {
        if (this.keys != null) {
            int len = this.values.size();
            for (int i = 0; i < len; i++) {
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
        // The key is written at the current size before the value is appended, so both share one
        // index.
        this.keys[this.values.size()] = p_key;
        this.values.add(p_value);
        return null;
    }

    public V remove(short p_key) {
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
     * Only the values are cleared; the key slots are ignored through size() and later overwritten.
     */
    public void clear() {
        if (this.keys != null) {
            this.values.clear();
        }
    }

    public int getKey(int i) {
        // The short key is widened to int; -1 also marks an out-of-range position.
        return this.keys != null && i >= 0 && i < this.size() ? (int) this.keys[i] : -1;
    }

    public V getValue(int i) {
        return i >= 0 && i < this.size() ? this.values.get(i) : null;
    }

    /**
     * The short keys are widened for comparison, so an int outside the short range never matches.
     */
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
