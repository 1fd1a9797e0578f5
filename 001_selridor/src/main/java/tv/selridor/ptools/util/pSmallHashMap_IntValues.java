/*
 * Keeps a small insertion-ordered map from object keys to int values, found by linear search,
 * using an ArrayList of keys and an int array whose slot i holds the value of key i. Storage is
 * created lazily by createImpl on the first put, or at once by the capacity constructor, and the
 * public methods other than put guard against it being absent. put and remove keep the two
 * structures aligned by position. Size is taken from the key list alone, so slots of the value
 * array past size hold leftovers that are never read.
 */
package tv.selridor.ptools.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Small map with int values, backed by a key list and a parallel value array.
 *
 * @param <K>
 *            key type
 */
public class pSmallHashMap_IntValues<K> {
    /**
     * Length of the value array when put creates it, and also the step by which put grows it, so
     * lengths run 2, 4, 6 and so on.
     */
    private static final int DEFAULT_CAPACITY = 2;

    /**
     * Keys in insertion order, where position i pairs with values[i]; it never holds null because
     * put calls hashCode on the key before adding it.
     */
    private ArrayList<Object> keys;
    /**
     * Its length can exceed size(); only the first size() slots are meaningful.
     */
    private int[]             values;

    /**
     * Leaves both fields null until the first put.
     */
    public pSmallHashMap_IntValues() {
        super();
    }

    /**
     * @param p_tocopy
     *            map to copy
     */
    @SuppressWarnings ("unchecked")
    public pSmallHashMap_IntValues(pSmallHashMap_IntValues<? extends K> p_tocopy) {
        super();
        if (p_tocopy != null && p_tocopy.keys != null) {
            this.keys = new ArrayList<Object>(p_tocopy.keys);
            // When p_tocopy is null or unallocated, this map stays unallocated, just as with the default
            // constructor.
            this.values = Arrays.copyOf(p_tocopy.values, p_tocopy.values.length);
        }
    }

    /**
     * @param p_capacity
     *            initial capacity
     */
    public pSmallHashMap_IntValues(int p_capacity) {
        super();
        // Zero is accepted: it creates an empty value array, which the first put grows to length
        // 2.
        if (p_capacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: " + p_capacity);
        } else {
            createImpl(p_capacity);
        }
    }

    /**
     * Scans every stored key, calls equals only when the hash codes match, and returns the
     * position or -1; both the key list and p_key must be non-null, so callers check for an
     * unallocated map first.
     */
    protected int getIndex(K p_key) {
        int h = p_key.hashCode();
        int len = this.keys.size();
        K n;
        for (int i = 0; i < len; i++) {
            n = (K) this.keys.get(i);
            if (n.hashCode() == h) {
                if (p_key.equals(n)) { return i; }
            }
        }
        return -1;
    }

    /**
     * @param p_key
     * @return the value, or -1 if not found
     */
    public int get(K p_key) {
        // A value stored as -1 comes back the same as a missing key; containsKey tells the two
        // apart.
        if (p_key == null) {
            return -1;
        } else if (this.keys == null) {
            return -1;
        } else {
            int i = getIndex(p_key);
            return i < 0 ? -1 : this.values[i];
        }
    }

    /**
     * Does nothing once storage exists, so put can call it every time without losing entries.
     */
    private void createImpl(int p_capacity) {
        if (this.keys == null) {
            this.keys = new ArrayList<Object>(p_capacity);
            this.values = new int[p_capacity];
        }
    }

    /**
     * @param p_key
     * @param p_value
     * @return the old value, or -1 if there was none
     */
    public int put(K p_key, int p_value) {
        // A null key throws NullPointerException from hashCode inside getIndex, after storage has
        // been created.
        createImpl(DEFAULT_CAPACITY);
        int i = getIndex(p_key);
        if (i >= 0) {
            int old = this.values[i];
            this.values[i] = p_value;
            return old;
        } else {
            // Grows when the key count has reached the array length, e.g. length 2 holding 2 keys
            // is copied to length 4 and the new value lands at index 2.
            if (this.keys.size() > (this.values.length - 1)) {
                this.values = Arrays.copyOf(this.values, this.values.length + DEFAULT_CAPACITY);
            }
            // The value is written before the key is added, so keys.size() is still the index of
            // the new entry.
            this.values[this.keys.size()] = p_value;
            this.keys.add(p_key);
            return -1;
        }
    }

    /**
     * @param p_key
     * @return the removed value, or -1 if not found
     */
    public int remove(K p_key) {
        if (this.keys != null) {
            int i = getIndex(p_key);
            if (i >= 0) {
                int old = this.values[i];
                // Shifts the values after i one slot left, and removing key i shifts the keys the
                // same way; e.g. values [5,7,9] with index 0 removed become [7,9,9] with size 2.
                System.arraycopy(this.values, i + 1, this.values, i, this.values.length - i - 1);
                this.keys.remove(i);
                return old;
            }
        }
        return -1;
    }

    public int size() {
        return (this.keys != null ? this.keys.size() : 0);
    }

    /**
     * Only the keys are cleared; the value array keeps its length and later puts overwrite its
     * slots.
     */
    public void clear() {
        if (this.keys != null) {
            this.keys.clear();
        }
    }

    @SuppressWarnings ("unchecked")
    public K getKey(int i) {
        return i >= 0 && i < this.size() ? (K) this.keys.get(i) : null;
    }

    public int getValue(int i) {
        return i >= 0 && i < this.size() ? this.values[i] : -1;
    }

    public boolean containsKey(K p_key) {
        if (this.keys != null) {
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
        int len = this.size();
        if (len < 1) {
            return new ArrayList<K>(0);
        }
        ArrayList<K> i_result = new ArrayList<K>(this.size());
        for (int i = 0; i < len; i++) {
            i_result.add((K) this.keys.get(i));
        }
        return i_result;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Yields "[k1=v1,k2=v2]" in insertion order, or "[]" when empty or unallocated.
        int len = this.size();
        if (len < 1) {
            return "[]";
        }
        StringBuilder i_result = new StringBuilder();
        i_result.append('[');
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                i_result.append(',');
            }
            i_result.append(this.keys.get(i));
            i_result.append('=');
            i_result.append(this.values[i]);
        }
        i_result.append(']');
        return i_result.toString();
    }
}
