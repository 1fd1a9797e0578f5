/*
 * Static helpers that slice, join, trim, count, compare and hash text held in any CharSequence,
 * plus pSubCharSequence, a reusable view over a range of another sequence. substring, trim,
 * removeDoubleSpaces and the ranged concat overloads validate ranges through pString.checkRange
 * before reading, while count, compare and the range hashCode leave bounds to charAt. The concat
 * overloads drop null or empty parts and may hand back one of their arguments unchanged; otherwise
 * they build a pStringBuilder sized to the exact total. substring and trim always return String.
 * Hashes use String's formula, so views and ranges hash like the equivalent String.
 */
package tv.selridor.ptools.lang.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.selridor.ptools.data.util.pDataUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.string.pString;

/**
 * Helpers that work on any CharSequence, with optional start/end ranges where end is exclusive.
 * The ranged helpers of pCharSequenceUtil_NoRangeCheck are inherited.
 */
public class pCharSequenceUtil extends pCharSequenceUtil_NoRangeCheck {

    /**
     * A sequence that searches a char in a range of itself faster than charAt by charAt.
     */
    public interface pHasIndexOfChar {
        int indexOf(int p_start, int p_end, char p_c);
    }

    /**
     * Shared empty list; Collections.unmodifiableList makes every add or remove throw
     * UnsupportedOperationException, so one instance can serve all callers.
     */
    public static final List<CharSequence> CHARSEQUENCES_EMPTY_LIST =
        Collections.<CharSequence> unmodifiableList(
            new ArrayList<CharSequence>(0));

    /**
     * A view of m_sq from m_start to m_end that reads chars from the wrapped sequence on each call
     * instead of copying them, so later changes to a mutable wrapped sequence show through. The
     * pMutable init lets one instance be repointed at a new range. Neither the constructor nor
     * init checks the range.
     */
    public static class pSubCharSequence 
           implements CharSequence, pDataUtil.pMutable {

        private CharSequence m_sq;
        private int m_start;
        private int m_end;
        private int m_length;
        /**
         * Cached hash, where 0 means not yet computed. init resets it so a repointed view does not
         * keep the old range's hash.
         */
        private int hash;

        public pSubCharSequence(
                                CharSequence p_sq,
                                int p_start,
                                int p_end
                               ) {
            init(p_sq,
                 p_start,
                 p_end
                );
        }

        /**
         * Returns this so a reused view can be repointed and used in one expression, e.g.
         * view.init(s, 2, 5).toString().
         */
        public pCharSequenceUtil.pSubCharSequence init(
                                                            CharSequence p_sq,
                                                            int p_start,
                                                            int p_end
                                                           ) {
            m_sq = p_sq;
            m_start = p_start;
            m_end = p_end;
            m_length = m_end - m_start;
            hash = 0;
            return this;
        }

         public char charAt(
                                        int index
                                       ) {
             // Index 0 maps to m_start: over "hello" with start 1, charAt(2) reads index 3, which
             // is 'l'. Only the wrapped sequence's own bounds apply to the shifted index.
             return m_sq.charAt(m_start + index);
         }
     
         public int length() {
             return m_length;
         }

         public CharSequence subSequence(
                                         int start, 
                                         int end
                                        ) {
             // Offsets are relative to this view, and the new view wraps the same underlying
             // sequence rather than this one. For a view starting at 2, subSequence(1, 3) covers
             // the underlying range 3 to 5.
             return new pSubCharSequence(m_sq,
                                         m_start + start,
                                         m_start + end
                                        );
         }

         /**
          * Uses String's hash formula over the range, so a view of "bc" hashes like
          * "bc".hashCode(). The value is cached after the first call. An empty view returns 0 at
          * once, and a non-empty range whose hash is 0 is recomputed on every call.
          */
         public int hashCode() {
             int h = hash;
             if (h == 0 && m_length > 0) {
                 for (int i = m_start; i < m_end; i++)
                     h = 31 * h + m_sq.charAt(i);
                 hash = h;
             }
             return h;
       }

         public boolean equals(
                               Object anObject
                              ) {
             // Any CharSequence with the same chars counts as equal. view.equals("bc") can
             // therefore be true while "bc".equals(view) is false, since String.equals only
             // accepts Strings.
             if (this == anObject)
                return true;
             if (anObject instanceof CharSequence)
                return pString.equals(m_sq, 
                               m_start, 
                               m_end, 
                               (CharSequence) anObject, 
                               0,  
                               ((CharSequence) anObject).length());
             return false;
         }
     
         /**
          * Returns the characters of the underlying sequence between
          * the start and end index of this sub-sequence.
          */
         public String toString(
                                ) {
             // Goes through substring, so a view whose range lies outside the wrapped sequence
             // throws IndexOutOfBoundsException here through pString.checkRange.
             return pCharSequenceUtil.substring(m_sq,
                                                m_start,
                                                m_end
                                               );
         }
   } // pSubCharSequence

    /**
     * Static helpers only; no instances.
     */
    private pCharSequenceUtil(
                             ) {
    }

    /**
     * Returns a CharSequence argument itself, otherwise its toString text; null is not handled and
     * throws NullPointerException.
     */
    public static CharSequence valueOf(Object p_obj) {
        return p_obj instanceof CharSequence ?
                   (CharSequence) p_obj : p_obj.toString();
    }

    /**
     * Validates the range first, then takes the cheapest copy. String and pBaseStringBuilder use
     * their own substring, and any other sequence is copied char by char into a new String. An
     * empty range returns "" after the check. For "hello", 1 and 4 the result is "ell".
     */
    public static String substring(
                                   CharSequence p_str,
                                   int p_start,
                                   int p_end
                                  )
    {
        pString.checkRange(p_str,
                           p_start,
                           p_end
                          );
        int i_len = p_end - p_start;
        if (i_len > 0) {
            if (p_str instanceof String)
                return ((String) p_str).substring(p_start,
                                                  p_end
                                                 );
            else if (p_str instanceof pBaseStringBuilder)
                return ((pBaseStringBuilder) p_str).substring(p_start,
                                                  p_end
                                                 );
            char i_result[] = new char[i_len];
            for (int i = 0; i < i_len; i++)
                i_result[i] = p_str.charAt(p_start + i);
            return pString.create(i_result,
                                  0,
                                  i_len
                                 );
        }
        else 
            return "";
    }

    /**
     * A null argument drops out, so two nulls give null. The result may be an argument itself
     * rather than a copy, or a new pStringBuilder.
     */
    public static CharSequence concat(
                                      CharSequence p_a,
                                      CharSequence p_b
                                     ) {
        if (p_a == null)
            return p_b;
        if (p_b == null)
            return p_a;
        return concatImpl(p_a,
                          p_b
                         );
    }

    /**
     * Joins p_a with the p_bstart to p_bend range of p_b. A null or empty p_a returns that range
     * as a String, and a null p_b returns p_a with the range unused. The range is checked whenever
     * p_b is non-null. "ab" with "xyz", 1 and 3 gives a builder holding "abyz".
     */
    public static CharSequence concat(
                                      CharSequence p_a,
                                      CharSequence p_b,
                                      int p_bstart,
                                      int p_bend
                                     ) {
        if (p_a == null)
            return substring(p_b,
                             p_bstart,
                             p_bend
                            );
        if (p_b == null)
            return p_a;
        int i_alen = p_a.length();
        if (i_alen == 0)
            return substring(p_b,
                             p_bstart,
                             p_bend
                            );
        pString.checkRange(p_b,
                           p_bstart,
                           p_bend
                          );
        int i_blen = p_bend - p_bstart;
        if (i_blen == 0) 
            return p_a;


        pStringBuilder i_result = 
            new pStringBuilder(i_alen + i_blen);
        i_result.append(p_a);
        i_result.append(p_b,
                        p_bstart,
                        p_bend
                       );
        return i_result;
    }

    /**
     * Mirror of the previous overload, with the range on p_a. A null p_a returns p_b, a null or
     * empty p_b returns the range as a String, and an empty range returns p_b itself. "xyz", 0 and
     * 2 with "ab" gives "xyab".
     */
    public static CharSequence concat(
                                      CharSequence p_a, 
                                      int p_astart,
                                      int p_aend,
                                      CharSequence p_b
                                     ) {
        if (p_a == null)
            return p_b;
        if (p_b == null)
            return substring(p_a,p_astart,p_aend);
        pString.checkRange(p_a,
                           p_astart,
                           p_aend
                          );
        int i_alen = p_aend - p_astart;
        if (i_alen == 0)
            return p_b;
        int i_blen = p_b.length();
        if (i_blen == 0)
            return substring(p_a,
                             p_astart,
                             p_aend
                            );
        pStringBuilder i_result = new pStringBuilder(i_alen + i_blen);
        i_result.append(p_a,
                        p_astart,
                        p_aend
                       );
        i_result.append(p_b);
        return i_result;
    }

    /**
     * Joins two ranges. A null or empty side yields the other side's range as a String through
     * substring, which checks that range. Otherwise both ranges are checked and copied into a
     * builder of their combined length.
     */
    public static CharSequence concat(
                                      CharSequence p_a, 
                                      int p_astart,
                                      int p_aend,
                                      CharSequence p_b,
                                      int p_bstart,
                                      int p_bend
                                     ) {
        if (p_a == null)
            return substring(p_b,
                             p_bstart,
                             p_bend
                            );
        if (p_b == null)
            return substring(p_a,
                             p_astart,
                             p_aend
                            );
        pString.checkRange(p_a,
                           p_astart,
                           p_aend
                          );
        int i_alen = p_aend - p_astart;
        if (i_alen == 0)
            return substring(p_b,
                             p_bstart,
                             p_bend
                            );
        pString.checkRange(p_b,
                           p_bstart,
                           p_bend
                          );
        int i_blen = p_bend - p_bstart;
        if (i_blen == 0)
            return substring(p_a,
                             p_astart,
                             p_aend
                            );
        pStringBuilder i_result = new pStringBuilder(i_alen + i_blen);
        i_result.append(p_a,
                        p_astart,
                        p_aend
                       );
        i_result.append(p_b,
                        p_bstart,
                        p_bend
                       );
        return i_result;
    }

    /**
     * Used by the two- and three-argument concat overloads once null arguments are ruled out; an
     * empty side returns the other argument itself.
     */
    private static CharSequence concatImpl(
                                           CharSequence p_a, 
                                           CharSequence p_b
                                          ) {
        int i_alen = p_a.length();
        if (i_alen == 0)
            return p_b;
        int i_blen = p_b.length();
        if (i_blen == 0)
            return p_a;
        pStringBuilder i_result = new pStringBuilder(i_alen + i_blen);
        i_result.append(p_a);
        i_result.append(p_b);
        return i_result;
    }

    /**
     * Any null or empty argument is dropped and the rest go through concatImpl, so only three
     * non-empty parts build a three-way builder. concat(null, "a", "") returns "a" itself.
     */
    public static CharSequence concat(
                                      CharSequence p_a, 
                                      CharSequence p_b, 
                                      CharSequence p_c
                                     ) {
        if (p_a == null) {
            if (p_b == null)
                return p_c;
            if (p_c == null)
                return p_b;
            return concatImpl(p_b,
                              p_c
                             );
        } else
            if (p_b == null) {
                if (p_c == null)
                    return p_a;
                return concatImpl(p_a,
                                  p_c
                                 );
            } else
                if (p_c == null) {
                    return concatImpl(p_a,
                                      p_b
                                     );
                }
                else {
                    int i_alen = p_a.length();
                    if (i_alen == 0) 
                        return concatImpl(p_b,
                                          p_c
                                         );
                    int i_blen = p_b.length();
                    if (i_blen == 0)
                        return concatImpl(p_a,
                                          p_c
                                         );
                    int i_clen = p_c.length();
                    if (i_clen == 0)
                        return concatImpl(p_a,
                                          p_b
                                         );
                    pStringBuilder i_result = 
                        new pStringBuilder(i_alen + i_blen + i_clen);
                    i_result.append(p_a);
                    i_result.append(p_b);
                    i_result.append(p_c);
                    return i_result;
                }
    }

    /**
     * Copies both sides into one char array of the exact total and turns it into a String. The
     * array returned by each pStringBuilderUtil2.append is the one used afterwards. A null side
     * returns the other side's toString, and two nulls throw NullPointerException.
     */
    public static String concatToString(
                                        CharSequence p_a, 
                                        CharSequence p_b
                                       ) {
        if (p_a == null)
            return p_b.toString();
        if (p_b == null)
            return p_a.toString();
        int i_alen = p_a.length();
        if (i_alen == 0)
            return p_b.toString();
        int i_blen = p_b.length();
        if (i_blen == 0)
            return p_a.toString();

        char i_result[] = new char[i_alen + i_blen];
        int i_count = 0;
        i_result =
            pStringBuilderUtil2.append(i_result, 
                                       i_count, 
                                       p_a
                                      );
        i_count += i_alen;
        i_result = 
            pStringBuilderUtil2.append(i_result, 
                                       i_count, 
                                       p_b
                                      );
        i_count += i_blen;
        return pStringBuilderUtil2.toString(i_result, 
                                            i_count
                                           );
    }

    /**
     * Scans from index 0 and returns the first match, or -1 when the char is absent or the
     * sequence is empty; a null sequence throws NullPointerException.
     */
    public static int indexOf(
                              CharSequence p_str,
                              char c
                             ) {
        int i_len = p_str.length();
        if (i_len > 0) {
            for (int i = 0; i < i_len; i++) {
                if (p_str.charAt(i) == c)
                    return i;
            }
            return -1;
        }   
        else 
            return -1;
   }
          
   /**
    * pString.trimStart finds where the kept text begins, and pString.trimEnd searches from there
    * to the end. The returned String is the sequence minus what those two strip at each side. An
    * empty input returns "" directly.
    */
   public static String trim(
                            CharSequence p_str
                           ) {
       int i_len = p_str.length();
       if (i_len > 0) {
           int i_tb = pString.trimStart(p_str, 
                                        0,
                                        i_len
                                       );
           int i_te = pString.trimEnd(p_str, 
                                      i_tb,
                                      i_len
                                     );
           return substring(p_str,
                            i_tb,
                            i_te
                           );
       }
       else 
           return "";                                                
   }

    /**
     * Same as the whole-sequence trim, but bounded to p_start and p_end, which are checked first;
     * an empty range gives "".
     */
    public static String trim(
                              CharSequence p_str,
                              int p_start, 
                              int p_end
                             ) {
        pString.checkRange(p_str,
                           p_start,
                           p_end
                          );
       int i_len = p_end - p_start;
       if (i_len > 0) {
           int i_tb = pString.trimStart(p_str,
                                        p_start,
                                        p_end
                                       );
           int i_te = pString.trimEnd(p_str, 
                                      i_tb,
                                      p_end
                                     );
           return substring(p_str,
                            i_tb,
                            i_te
                           );
       }
       else 
           return "";                                                
   }

    /**
     * Joins p_a, the p_bstart to p_bend range of p_b, and p_c. Null or empty parts fall back to
     * the two-part overloads, and only three non-empty parts build a builder sized for all three.
     */
    public static CharSequence concat(
                                      CharSequence p_a, 
                                      CharSequence p_b, 
                                      int p_bstart,
                                      int p_bend,
                                      CharSequence p_c
                                     ) {
        if (p_a == null) {
            if (p_c == null)
                return substring(p_b,
                                 p_bstart,
                                 p_bend
                                );
            return concat(p_b,
                          p_bstart,
                          p_bend,
                          p_c
                         );
        } 
        else
            if (p_b == null) {
                if (p_c == null)
                    return p_a;
                return concat(p_a,
                              p_c
                             );
            } 
            else
                if (p_c == null)
                    return  concat(p_a,
                                   p_b,
                                   p_bstart,
                                   p_bend
                                  );
                else {
                    int i_alen = p_a.length();
                    if (i_alen == 0) 
                        return concat(p_b,
                                      p_bstart,
                                      p_bend,
                                      p_c
                                     );
                    pString.checkRange(p_b,
                                       p_bstart,
                                       p_bend
                                      );
                    int i_blen = p_bend - p_bstart;
                    if (i_blen == 0)
                        return concat(p_a,
                                      p_c
                                     );
                    int i_clen = p_c.length();
                    if (i_clen == 0)
                        return  concat(p_a,
                                       p_b,
                                       p_bstart,
                                       p_bend
                                      );
                    pStringBuilder i_result = 
                        new pStringBuilder(i_alen + i_blen + i_clen);
                    i_result.append(p_a);
                    i_result.append(p_b,
                                    p_bstart,
                                    p_bend
                                   );
                    i_result.append(p_c);
                    return i_result;
                }
    }

    /**
     * Counts every occurrence in the whole sequence; empty gives 0, and null throws
     * NullPointerException.
     */
    public static int count(
                            CharSequence p_cs,
                            char p_charToCount
                           ) {
        int i_len = p_cs.length();
        if (i_len > 0) {
            int n = 0;
            for (int i = 0; i < i_len; i++) {
                if (p_cs.charAt(i) == p_charToCount)
                    n++;
            }
            return n;
        }   
        else 
            return 0;                                                
    }

    /**
     * Counts within p_start to p_end without a range check. An end at or before the start gives 0,
     * and an out-of-range index fails in charAt.
     */
    public static int count(
                            CharSequence p_cs,
                            int p_start,
                            int p_end,
                            char p_charToCount
                           ) {
        int i_len = p_end - p_start;
        if (i_len > 0) {
            int n = 0;
            for (int i = p_start; i < p_end; i++) {
                if (p_cs.charAt(i) == p_charToCount)
                    n++;
            }
            return n;
        }   
        else 
            return 0;                                                
     }

    /**
     * Lexicographic order like String.compareTo, without range checks: the first differing char
     * decides, otherwise the shorter range sorts first. "abc" against "abd" gives 'c' - 'd' = -1,
     * "ab" against "abc" gives 2 - 3 = -1, and equal ranges give 0.
     */
    public static int compare(
                              CharSequence p_a, 
                              int p_astart,
                              int p_aend,
                              CharSequence p_b, 
                              int p_bstart,
                              int p_bend
                             ) {
        int len1 = p_aend - p_astart;
        int len2 = p_bend - p_bstart;
        int lim = Math.min(len1, len2);
        int k = 0;
        while (k < lim) {
            char c1 = p_a.charAt(p_astart + k);
            char c2 = p_b.charAt(p_bstart + k);
            if (c1 != c2) {
                 return c1 - c2;
            }
            k++;
        }
        return len1 - len2;
    }

    /**
     * Uses String.hashCode's formula over the range, so hashCode(s, 1, 3) equals s.substring(1,
     * 3).hashCode(); an empty or inverted range gives 0.
     */
    public static int hashCode(
                               CharSequence p_str,
                               int p_start,
                               int p_end
                              ) {
        int h = 0;
        if ((p_end - p_start) > 0) {
            for (int i = p_start; i < p_end; i++) {
                h = 31 * h + p_str.charAt(i);
            }
            return h;
        }
        else 
            return h;
    }

    /**
     * Throws IndexOutOfBoundsException unless 0 <= p_start <= p_end <= length, as
     * pString.checkRange does; returns the range length, which may be 0.
     */
    public static int checkRange(CharSequence p_str, int p_start, int p_end) {
        pString.checkRange(p_str, p_start, p_end);
        return p_end - p_start;
    }

    /**
     * True for a range inside the sequence that holds at least one char.
     */
    public static boolean isValidRange(CharSequence p_str, int p_start, int p_end) {
        return p_start >= 0 && p_end >= 0 && p_end <= p_str.length() && p_start < p_end;
    }

    /**
     * Index just after the ASCII digits that start p_str[p_start, p_end), or -1 when the range
     * does not start with a digit. "12abc" gives 2, "123" gives 3 and "abc" gives -1.
     */
    public static int indexOfDigitEnd(CharSequence p_str, int p_start, int p_end) {
        int i = p_start;
        while (i < p_end && p_str.charAt(i) >= '0' && p_str.charAt(i) <= '9') {
            i++;
        }
        return i > p_start ? i : -1;
    }

    /**
     * Joins p_a, a range of p_b, p_c and a range of p_d, with the rules of the shorter concat
     * overloads for null or empty parts.
     */
    public static CharSequence concat(
                                      CharSequence p_a,
                                      CharSequence p_b,
                                      int p_bstart,
                                      int p_bend,
                                      CharSequence p_c,
                                      CharSequence p_d,
                                      int p_dstart,
                                      int p_dend
                                     ) {
        // The two halves are joined by the two-argument concat, so a null or empty half returns
        // the other half itself.
        return concat(concat(p_a, p_b, p_bstart, p_bend),
                      concat(p_c, p_d, p_dstart, p_dend)
                     );
    }

    /**
     * Same chars in the same order. Two nulls are equal; one null is not.
     */
    public static boolean equals(CharSequence p_a, CharSequence p_b) {
        if (p_a == p_b) {
            return true;
        }
        if (p_a == null || p_b == null) {
            return false;
        }
        return equals(p_a, 0, p_a.length(), p_b);
    }

    /**
     * Continues the hash p_hash over the chars of each sequence in turn, with String's formula,
     * so hashCode(0, s) equals s.toString().hashCode(). Null sequences are skipped.
     */
    public static int hashCode(int p_hash, CharSequence... p_strs) {
        // The hash carries across sequences, so hashCode(0, "ab", "c") equals "abc".hashCode().
        int i_hash = p_hash;
        for (CharSequence i_str : p_strs) {
            if (i_str != null) {
                for (int i = 0, i_len = i_str.length(); i < i_len; i++) {
                    i_hash = 31 * i_hash + i_str.charAt(i);
                }
            }
        }
        return i_hash;
    }

    /**
     * The chars of p_str from p_start to p_end, each run of spaces collapsed to one space.
     */
    public static String removeDoubleSpaces(CharSequence p_str, int p_start, int p_end) {
        checkRange(p_str, p_start, p_end);
        // Initial capacity is the range length, the most the result can hold.
        StringBuilder i_result = new StringBuilder(p_end - p_start);
        for (int i = p_start; i < p_end; i++) {
            char c = p_str.charAt(i);
            // A char is kept unless it is a space following a kept space, so only U+0020 runs
            // collapse. Other whitespace is copied, and a leading or trailing space stays: "  a
            // b " becomes " a b ".
            if (c != ' ' || i_result.length() == 0 || i_result.charAt(i_result.length() - 1) != ' ') {
                i_result.append(c);
            }
        }
        return i_result.toString();
    }
}
