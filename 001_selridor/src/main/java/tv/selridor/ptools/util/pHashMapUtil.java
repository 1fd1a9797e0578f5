/*
 * Groups several map types behind a private constructor. pHashMap keeps up to two entries in plain
 * fields and moves them into a HashMap when a third distinct key arrives, after which it stays in
 * HashMap mode. pHashMap_CharSequence stores keys in a HashMap and looks them up through a
 * per-thread pSubString probe. Its two subclasses swap in probes whose hashCode and equals decide
 * matching: lowercase, or pHumanText logical comparison. Each class keeps one probe per thread,
 * shared by all its instances and reset on every lookup. pConcurrentBidiMap pairs two
 * ConcurrentHashMaps kept one-to-one by synchronized writes.
 */
package tv.selridor.ptools.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pHumanText;
import tv.selridor.ptools.string.pSubString;

/**
 * This class provides common construction to facilitate use of HashMap.
 */
public class pHashMapUtil {

    /**
     * Hashmap with one or two elements optimized for hashCode and Map
     */
    public static class pHashMap<T, V> implements Cloneable {

        /**
         * First key slot, where null means no entry; whenever m_single2 is set this slot is set
         * too, and size, get and keySet rely on that order.
         */
        private T m_single;
        private V m_single_value;
        private T m_single2;
        private V m_single_value2;
        /**
         * Created only when a third distinct key is put; from then on all four slot fields are
         * null and every method delegates here, even if removals shrink it to zero entries.
         */
        private HashMap<T, V> m_data;
        /**
         * Initial capacity for m_data when it is created; any value of zero or below, such as the
         * default -1, means HashMap's own default.
         */
        private int m_data_capacity = -1;

        public pHashMap() {
            // nothing but super()
        }

        /**
         * The capacity has no effect until the map grows past two entries.
         */
        public pHashMap(int p_capacity) {
            m_data_capacity = p_capacity;
        }

        /**
         * Returns the previous value for the key, or null if it was new. Trace: put(a,1) and
         * put(b,2) fill both slots; put(a,3) returns 1; put(c,4) copies a and b into a new
         * HashMap, adds c and makes size 3. The key must be non-null once a slot is occupied,
         * because e.equals is called on it.
         */
        public V put(T e, V v) {
            V i_old;
            if (m_data != null) {
                return m_data.put(e, v);
            }
            // Both slots are full, so the key either replaces one of them or forces the switch to
            // a HashMap.
            if (m_single2 != null) {
                if (e.equals(m_single2)) {
                    i_old = m_single_value2;
                    m_single_value2 = v;
                    return i_old;
                }
                if (e.equals(m_single)) {
                    i_old = m_single_value;
                    m_single_value = v;
                    return i_old;
                }
                // grow data
                if (m_data == null) {
                    // Moving both slot entries in before nulling the slots keeps every entry once
                    // the mode test at the top of each method starts choosing m_data.
                    m_data = m_data_capacity > 0 ? new HashMap<T, V>(m_data_capacity) : new HashMap<T, V>();
                    m_data.put(m_single, m_single_value);
                    m_single = null;
                    m_single_value = null;
                    m_data.put(m_single2, m_single_value2);
                    m_single2 = null;
                    m_single_value2 = null;
                }
                return m_data.put(e, v);
            }
            if (m_single != null) {
                if (e.equals(m_single)) {
                    i_old = m_single_value;
                    m_single_value = v;
                    return i_old;
                }
                // One slot was used and the key is new, so it fills the second slot.
                m_single2 = e;
                m_single_value2 = v;
                return null;
            }
            // Empty map: the key goes to the first slot.
            m_single = e;
            m_single_value = v;
            return null;
        }

        /**
         * Returns the removed value, or null when the key is absent; in slot mode the key must be
         * non-null if any slot is occupied.
         */
        public V remove(T e) {
            V i_old;
            if (m_data != null) {
                return m_data.remove(e);
            }
            if (m_single2 != null) {
                if (e.equals(m_single2)) {
                    i_old = m_single_value2;
                    m_single2 = null;
                    m_single_value2 = null;
                    return i_old;
                }
                if (e.equals(m_single)) {
                    // Removing the first of two keys shifts the second into the first slot,
                    // keeping the rule that m_single2 is only set when m_single is set.
                    i_old = m_single_value;
                    // move second to first
                    m_single = m_single2;
                    m_single_value = m_single_value2;
                    // remove second
                    m_single2 = null;
                    m_single_value2 = null;
                    return i_old;
                }
            } else if (m_single != null
                    && e.equals(m_single)) {
                i_old = m_single_value;
                m_single = null;
                m_single_value = null;
                return i_old;
            }
            // Also reached when m_single2 is set but the key matches neither slot.
            return null;
        }

        /**
         * Reads the count from the current mode: HashMap size, or 2, 1 or 0 from which slots are
         * filled.
         */
        public int size() {
            if (m_data != null) {
                return m_data.size();
            }
            if (m_single2 != null) {
                return 2;
            }
            if (m_single != null) {
                return 1;
            }
            return 0;
        }

        /**
         * Returns null when the key is absent; on an empty map the key is never dereferenced, so a
         * null key is allowed only then.
         */
        public V get(T e) {
            if (m_data != null) {
                return m_data.get(e);
            }
            if (m_single2 != null) {
                if (e.equals(m_single)) {
                    return m_single_value;
                }
                if (e.equals(m_single2)) {
                    return m_single_value2;
                }
                return null;
            }
            if (m_single != null) {
                return e.equals(m_single)
                        ? m_single_value : null;
            }
            return null;
        }

        @Override
        public pHashMap<T, V> clone() {
            // Copies entry by entry through put, so keys and values themselves are shared with
            // this map. A HashMap-mode source of 3 entries gives a clone that fills its slots with
            // the first two and grows with capacity 3 on the third. A HashMap-mode source left
            // with 1 or 2 entries gives a clone back in slot mode.
            pHashMap<T, V> i_clone = m_data != null ? new pHashMap<T, V>(m_data.size()) : new pHashMap<T, V>();
            if (m_data != null) {
                for (T e : m_data.keySet()) {
                    i_clone.put(e, m_data.get(e));
                }
                return i_clone;
            }
            if (m_single2 != null) {
                i_clone.put(m_single, m_single_value);
                i_clone.put(m_single2, m_single_value2);
            } else if (m_single != null) {
                i_clone.put(m_single, m_single_value);
            }
            return i_clone;
        }

        /**
         * In HashMap mode this is a live view of m_data; in slot mode it is a detached set,
         * immutable for one key, so changes to it never reach the map.
         */
        public Set<T> keySet() {
            if (m_data != null) {
                return m_data.keySet();
            }
            Set<T> i_result;
            if (m_single2 != null) {
                i_result = new HashSet<T>(2);
                i_result.add(m_single);
                i_result.add(m_single2);
                return i_result;
            }
            if (m_single != null) {
                return Collections.singleton(m_single);
            }
            return new HashSet<T>(1);
        }

        /**
         * Unlike get, this compares from the stored key, so a null key simply yields false.
         */
        public boolean containsKey(T key) {
            if (m_data != null) {
                return m_data.containsKey(key);
            }
            if (m_single2 != null) {
                return (m_single2.equals(key) || m_single.equals(key));
            }
            if (m_single != null) {
                return m_single.equals(key);
            }
            return false;
        }

        /**
         * In slot mode only the keys are printed, as {a, b}, while HashMap mode prints key=value
         * pairs. An empty map falls back to Object.toString.
         */
        @Override
        public String toString() {
            if (m_data != null) {
                return m_data.toString();
            }
            if (m_single2 != null) {
                // CharSequence keys are appended directly; other keys go through toString.
                pBaseStringBuilder i_r = new pBaseStringBuilder();
                i_r.append('{');
                if (m_single instanceof CharSequence) {
                    i_r.append((CharSequence) m_single);
                } else {
                    i_r.append(m_single.toString());
                }
                i_r.append(',');
                i_r.append(' ');
                if (m_single2 instanceof CharSequence) {
                    i_r.append((CharSequence) m_single2);
                } else {
                    i_r.append(m_single2.toString());
                }
                i_r.append('}');
                return i_r.toString();
            }
            if (m_single != null) {
                pBaseStringBuilder i_r = new pBaseStringBuilder();
                i_r.append('{');
                if (m_single instanceof CharSequence) {
                    i_r.append((CharSequence) m_single);
                } else {
                    i_r.append(m_single.toString());
                }
                i_r.append('}');
                return i_r.toString();
            }
            return super.toString();
        }
    }

    /**
     * Creates a new instance of pHashMapUtil. A private constructor is used in
     * order to prevent multiple instances.
     */
    private pHashMapUtil() {
    }

    /**
     * HashMap that use String keys, but can optimize the memory consumption if
     * remains using and returning pSubString
     */
    public static class pHashMap_CharSequence<V> {

        /**
         * Per-thread SubString reused for lookups, initially empty
         */
        private static final ThreadLocal<pSubString> m_data_substring = new ThreadLocal<pSubString>() {
            @Override
            protected pSubString initialValue() {
                // Each thread gets its own probe, so concurrent lookups from different threads
                // never overwrite each other's key text.
                return new pSubString("", 0, 0);
            }
        };
        /**
         * Keys are stored as String copies made by put, while lookups pass the probe. HashMap
         * tests the probe's equals against each stored key, so the probe's equals and hashCode
         * decide which texts match.
         */
        protected HashMap<CharSequence, V> m_data;

        public pHashMap_CharSequence() {
            this.m_data = new HashMap<CharSequence, V>();
        }

        /**
         * Returns the calling thread's probe. The next get, remove or containsKey on that thread
         * reinitializes it. This method is not overridden, so subclasses still return this base
         * probe, not their own.
         */
        public pSubString getSubString() {
            return m_data_substring.get();
        }

        /**
         * Wraps p_key in the reused probe starting at index 0 instead of building a String; the
         * probe is never stored in the map.
         */
        public V get(CharSequence p_key) {
            if (p_key == null) {
                throw new IllegalArgumentException("Key cannot be null");
            }
            pSubString i_sstring = m_data_substring.get();
            i_sstring.init(p_key, 0);
            return this.m_data.get(i_sstring);
        }

        /**
         * Looks up only the characters of p_key from p_start to p_end without copying them;
         * checking the range is left to pSubString.init.
         */
        public V get(CharSequence p_key, int p_start, int p_end) {
            if (p_key == null) {
                throw new IllegalArgumentException("Key cannot be null");
            }
            pSubString i_sstring = m_data_substring.get();
            i_sstring.init(p_key, p_start, p_end);
            return this.m_data.get(i_sstring);
        }

        /**
         * Storing p_key.toString() means the map never keeps the caller's CharSequence or a
         * thread's probe as a key, so later reuse of either cannot change a stored key. Returns
         * the replaced value or null.
         */
        public V put(CharSequence p_key, V p_value) {
            if (p_key == null) {
                throw new IllegalArgumentException("Key cannot be null");
            }
            return this.m_data.put(p_key.toString(), p_value);
        }

        /**
         * Uses the same probe as get, so any CharSequence with the key's text removes the entry.
         */
        public V remove(CharSequence p_key) {
            if (p_key == null) {
                throw new IllegalArgumentException("Key cannot be null");
            }
            pSubString i_sstring = m_data_substring.get();
            i_sstring.init(p_key, 0);
            return this.m_data.remove(i_sstring);
        }

        /**
         * Returns HashMap's live key view of the stored String keys.
         */
        public Set<CharSequence> keySet() {
            return m_data.keySet();
        }

        public void clear() {
            m_data.clear();
        }

        /**
         * Returns HashMap's live view of the values.
         */
        public Collection<V> values() {
            return m_data.values();
        }

        public boolean containsKey(CharSequence p_key) {
            if (p_key == null) {
                throw new IllegalArgumentException("Key cannot be null");
            }
            // This uses the probe, like get, so any CharSequence with the same text matches.
            pSubString i_sstring = m_data_substring.get();
            i_sstring.init(p_key, 0);
            return this.m_data.containsKey(i_sstring);
        }

        public boolean containsValue(V p_value) {
            return this.m_data.containsValue(p_value);
        }

        public int size() {
            return this.m_data.size();
        }

        @Override
        public String toString() {
            return this.m_data.toString();
        }
    }

    /**
     * HashMap that use String keys, but can optimize the memory consumption if
     * remains using and returning pSubString, ignoring uppercase and
     * lowercase differences
     *
     * @param <V> Value type
     */
    public static class pHashMap_CaseInsensitiveCharSequence<V> extends pHashMap_CharSequence<V> {

        /**
         * Optimized SubString that uses lowercase
         */
        private static class pSubString_LowerCase extends pSubString {

            public pSubString_LowerCase(String p_str, int p_start, int p_end) {
                super(p_str, p_start, p_end);
            }

            /**
             * Uses String.hashCode's formula, 31*h + c, over lowercased characters, so a probe and
             * a stored lowercased key with the same text hash alike. Example: probe over AbC gives
             * 97, then 97*31+98=3105, then 3105*31+99=96354, the same as the hash of abc.
             */
            @Override
            public int hashCode() {
                int h = 0;
                // An empty range hashes to 0, as an empty String does.
                if (m_length > 0) {
                    for (int i = 0; i < m_length; i++) {
                        h = 31 * h + Character.toLowerCase(m_data_str.charAt(m_start + i));
                    }
                }
                return h;
            }

            /**
             * HashMap calls this on the probe with a stored key, and stored keys are Strings, so
             * lookups take the String branch. That branch needs equal lengths and then a
             * case-ignoring regionMatches from m_start.
             */
            @Override
            public boolean equals(Object anObject) {
                if (this == anObject) {
                    return true;
                }
                if (anObject instanceof pSubString) {
                    pSubString anotherString = (pSubString) anObject;
                    // Fast path: same backing string and same range are equal without comparing
                    // characters.
                    if (this.m_data_str == anotherString.getString()
                            && m_start == anotherString.startIndex()
                            && m_end == anotherString.endIndex()) {
                        return true;
                    }
                    // Otherwise two SubStrings match when they have the same length and
                    // regionMatches with ignoreCase true finds the ranges equal.
                    if (m_length == anotherString.length()
                            && m_data_str.regionMatches(true,
                            m_start,
                            anotherString.getString(),
                            anotherString.startIndex(),
                            m_length)) {
                        return true;
                    }
                } else if (anObject instanceof String) {
                    String anotherString = (String) anObject;
                    if (m_length == anotherString.length()) {
                        return m_data_str.regionMatches(true,
                                m_start, anotherString, 0, m_length);
                    }
                }
                return false;
            }
        }

        /**
         * Per-thread SubString reused for lookups, initially empty
         */
        private static final ThreadLocal<pSubString_LowerCase> m_data_substring = new ThreadLocal<pSubString_LowerCase>() {
            @Override
            protected pSubString_LowerCase initialValue() {
                // This ThreadLocal hides the base class's one, so the overridden methods here use
                // lowercase-hashing probes while getSubString still returns the base probe.
                return new pSubString_LowerCase("", 0, 0);
            }
        };

        @Override
        public V get(CharSequence p_key) {
            if (p_key == null) {
                throw new IllegalArgumentException("Key cannot be null");
            }
            // A probe over ABC hashes and compares as abc, which finds the key stored by put.
            pSubString_LowerCase i_sstring = m_data_substring.get();
            i_sstring.init(p_key, 0);
            return this.m_data.get(i_sstring);
        }

        @Override
        public V get(CharSequence p_key, int p_start, int p_end) {
            if (p_key == null) {
                throw new IllegalArgumentException("Key cannot be null");
            }
            pSubString_LowerCase i_sstring = m_data_substring.get();
            i_sstring.init(p_key, p_start, p_end);
            return this.m_data.get(i_sstring);
        }

        /**
         * Returns p_default only when no entry matches the range; a key stored with a null value
         * still returns null, since HashMap.getOrDefault checks for the entry, not the value.
         */
        public V getOrDefault(CharSequence p_key, int p_start, int p_end, V p_default) {
            if (p_key == null) {
                throw new IllegalArgumentException("Key cannot be null");
            }
            pSubString_LowerCase i_sstring = m_data_substring.get();
            i_sstring.init(p_key, p_start, p_end);
            return this.m_data.getOrDefault(i_sstring, p_default);
        }

        /**
         * Same as the ranged form, but covers p_key from index 0.
         */
        public V getOrDefault(CharSequence p_key, V p_default) {
            if (p_key == null) {
                throw new IllegalArgumentException("Key cannot be null");
            }
            pSubString_LowerCase i_sstring = m_data_substring.get();
            i_sstring.init(p_key, 0);
            return this.m_data.getOrDefault(i_sstring, p_default);
        }

        @Override
        public V put(CharSequence p_key, V p_value) {
            if (p_key == null) {
                throw new IllegalArgumentException("Key cannot be null");
            }
            // Keys are lowercased with String.toLowerCase(Locale.ROOT), independent of the default
            // locale. As a result, put("ABC") and put("abc") write the same entry.
            return this.m_data.put(p_key.toString().toLowerCase(Locale.ROOT), p_value);
        }

        @Override
        public V remove(CharSequence p_key) {
            if (p_key == null) {
                throw new IllegalArgumentException("Key cannot be null");
            }
            // Because the probe ignores case, remove with ABC deletes the entry stored as abc.
            pSubString_LowerCase i_sstring = m_data_substring.get();
            i_sstring.init(p_key, 0);
            return this.m_data.remove(i_sstring);
        }

        @Override
        public Set<CharSequence> keySet() {
            // The keys returned are the lowercased Strings written by put, not the caller's
            // spelling.
            return m_data.keySet();
        }

        @Override
        public void clear() {
            m_data.clear();
        }

        @Override
        public Collection<V> values() {
            return m_data.values();
        }

        @Override
        public boolean containsKey(CharSequence p_key) {
            if (p_key == null) {
                throw new IllegalArgumentException("Key cannot be null");
            }
            // keys are stored in lowercase, so look up with the case-insensitive SubString
            pSubString_LowerCase i_sstring = m_data_substring.get();
            i_sstring.init(p_key, 0);
            return this.m_data.containsKey(i_sstring);
        }

        @Override
        public boolean containsValue(V p_value) {
            return this.m_data.containsValue(p_value);
        }

        @Override
        public int size() {
            return m_data.size();
        }
    }

    /**
     * HashMap that use String keys, but can optimize the memory consumption if
     * remains using and returning pSubString use HumanText operations
     *
     * @param <V> Value type
     */
    public static class pHashMap_HumanText<V> extends pHashMap_CharSequence<V> {

        /**
         * Optimized SubString that uses HumanText
         */
        private static class pSubString_HumanText extends pSubString {

            public pSubString_HumanText(String p_str, int p_start, int p_end) {
                super(p_str, p_start, p_end);
            }

            /**
             * Hashes the range with pHumanText.logicalIgnoreCaseHashCode, and an empty range
             * hashes to 0. HashMap finds an entry only when texts that equals accepts also get the
             * same hash here.
             */
            @Override
            public int hashCode() {
                if (m_length > 0) {
                    return pHumanText.logicalIgnoreCaseHashCode(m_data_str, m_start, m_end);
                }
                return 0;
            }

            /**
             * Texts match only when pHumanText.matchesToLogicalIgnoreCase returns exactly 100; any
             * other score counts as no match. Stored keys are pSubString_HumanText objects, so
             * lookups take the pSubString branch.
             */
            @Override
            public boolean equals(Object anObject) {
                if (this == anObject) {
                    return true;
                }
                if (anObject instanceof pSubString) {
                    pSubString anotherString = (pSubString) anObject;
                    // Fast path: same backing string and same range are equal without calling
                    // pHumanText.
                    if (this.m_data_str == anotherString.getString()
                            && m_start == anotherString.startIndex()
                            && m_end == anotherString.endIndex()) {
                        return true;
                    }
                    if (pHumanText.matchesToLogicalIgnoreCase(
                            this.m_data_str, m_start, m_end,
                            anotherString.getString(),
                            anotherString.startIndex(),
                            anotherString.endIndex()) == 100) {
                        return true;
                    }
                } else if (anObject instanceof String) {
                    if (pHumanText.matchesToLogicalIgnoreCase(
                            this.m_data_str, m_start, m_end,
                            (String) anObject,
                            0, ((String) anObject).length()) == 100) {
                        return true;
                    }
                }
                return false;
            }
        }

        /**
         * Per-thread SubString reused for lookups, initially empty
         */
        private static final ThreadLocal<pSubString_HumanText> m_data_substring = new ThreadLocal<pSubString_HumanText>() {
            @Override
            protected pSubString_HumanText initialValue() {
                // Probes of this class use HumanText hashing and matching; getSubString still
                // returns the base class probe.
                return new pSubString_HumanText("", 0, 0);
            }
        };

        @Override
        public V get(CharSequence p_key) {
            if (p_key == null) {
                throw new IllegalArgumentException("Key cannot be null");
            }
            pSubString_HumanText i_sstring = m_data_substring.get();
            i_sstring.init(p_key, 0);
            return this.m_data.get(i_sstring);
        }

        @Override
        public V get(CharSequence p_key, int p_start, int p_end) {
            if (p_key == null) {
                throw new IllegalArgumentException("Key cannot be null");
            }
            pSubString_HumanText i_sstring = m_data_substring.get();
            i_sstring.init(p_key, p_start, p_end);
            return this.m_data.get(i_sstring);
        }

        @Override
        public V put(CharSequence p_key, V p_value) {
            if (p_key == null) {
                throw new IllegalArgumentException("Key cannot be null");
            }
            // Stores a new pSubString_HumanText over a String copy of the whole key, so the stored
            // key hashes and compares with the same HumanText rules as the probe. It is a fresh
            // object because the thread's probe is reset on each lookup.
            return this.m_data.put(new pSubString_HumanText(p_key.toString(), 0, p_key.length()), p_value);
        }

        @Override
        public V remove(CharSequence p_key) {
            if (p_key == null) {
                throw new IllegalArgumentException("Key cannot be null");
            }
            pSubString_HumanText i_sstring = m_data_substring.get();
            i_sstring.init(p_key, 0);
            return this.m_data.remove(i_sstring);
        }

        @Override
        public Set<CharSequence> keySet() {
            // The elements are the pSubString_HumanText keys built by put, not Strings.
            return m_data.keySet();
        }

        @Override
        public void clear() {
            m_data.clear();
        }

        @Override
        public Collection<V> values() {
            return m_data.values();
        }

        @Override
        public boolean containsKey(CharSequence p_key) {
            if (p_key == null) {
                throw new IllegalArgumentException("Key cannot be null");
            }
            // keys are stored as HumanText SubStrings, so look up with one
            pSubString_HumanText i_sstring = m_data_substring.get();
            i_sstring.init(p_key, 0);
            return this.m_data.containsKey(i_sstring);
        }

        @Override
        public boolean containsValue(V p_value) {
            return this.m_data.containsValue(p_value);
        }

        @Override
        public int size() {
            return m_data.size();
        }
    }

    /**
     * Bidirectional map where keys map to values and values can also be used to look up keys.
     * It is built using two internal concurrent hash maps: one for key to value lookups and
     * one for value to key lookups.
     *
     * It is suitable when you need to retrieve entries by either their key or their value.
     *
     * @param <K> Key type
     * @param <V> Value type
     */
    public static class pConcurrentBidiMap<K, V> {

        /**
         * Forward map from key to value; ConcurrentHashMap rejects null keys and values with
         * NullPointerException, so neither may be null.
         */
        private Map<K, V> keyToValueMap = new ConcurrentHashMap<>();
        /**
         * Reverse map holding the same pairs from value to key; each write method keeps the two
         * maps one-to-one.
         */
        private Map<V, K> valueToKeyMap = new ConcurrentHashMap<>();

        /**
         * Trace, starting from k1 mapped to v1: put(k1,v2) drops v1 from the reverse map and adds
         * v2 to k1. Then put(k2,v2) maps v2 to k2 and drops k1 from the forward map, leaving only
         * k2 and v2. The two-argument remove deletes only if the pair is still mapped that way.
         * Writes are synchronized with each other, but reads are not, so a reader can see one map
         * updated before the other.
         */
        public synchronized void put(K key, V value) {
            V oldValue = keyToValueMap.put(key, value);
            if (oldValue != null && !oldValue.equals(value)) {
                valueToKeyMap.remove(oldValue, key);
            }
            K oldKey = valueToKeyMap.put(value, key);
            if (oldKey != null && !oldKey.equals(key)) {
                keyToValueMap.remove(oldKey, value);
            }
        }

        /**
         * Returns the removed value, or null if the key was absent, in which case the reverse map
         * is left alone.
         */
        public synchronized V removeByKey(K key) {
            V removedValue = keyToValueMap.remove(key);
            if (removedValue != null) {
                valueToKeyMap.remove(removedValue);
            }
            return removedValue;
        }

        /**
         * Mirror of removeByKey: removes through the reverse map first, then drops the paired key
         * from the forward map.
         */
        public synchronized K removeByValue(V value) {
            K removedKey = valueToKeyMap.remove(value);
            if (removedKey != null) {
                keyToValueMap.remove(removedKey);
            }
            return removedKey;
        }

        public boolean containsKey(K key) {
            return keyToValueMap.containsKey(key);
        }

        /**
         * Checks the forward map's values, which ConcurrentHashMap does by traversing every entry.
         */
        public boolean containsValue(V value) {
            return keyToValueMap.containsValue(value);
        }

        public K getKey(V value) {
            return valueToKeyMap.get(value);
        }

        public V get(K key) {
            return keyToValueMap.get(key);
        }

        /**
         * A live view of the forward map's keys only.
         */
        public Set<K> keySet() {
            return keyToValueMap.keySet();
        }

        /**
         * A live view of the reverse map's keys, which are the values.
         */
        public Set<V> valueSet() {
            return valueToKeyMap.keySet();
        }
    }
}
