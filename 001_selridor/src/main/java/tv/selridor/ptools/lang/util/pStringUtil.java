/*
 * Static helpers for searching inside strings, joining strings and numbers into one result, and
 * trimming ranges. The search methods scan a String forward or backward over [start, end) and
 * return absolute indices or -1. Every concat overload follows the same path: it measures each
 * part, allocates one char array of exactly the summed length, copies each part at a running
 * offset, then passes the filled array to pStringUtil_NoCheck.create. Range arguments go through
 * pCharSequenceUtil.checkRange, whose returned int is used as the range length. The class has no
 * fields, so calls need no particular order.
 */
package tv.selridor.ptools.lang.util;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pStringCoding;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * Holds only static methods behind a private constructor, so it is never instantiated and keeps no
 * state between calls.
 */
public class pStringUtil
{
    //============================  Constructors etc.  ============================
    private pStringUtil()
    {
    }

    //============================  public static methods  ============================
    static public int indexOf(String p_a, int p_offset, int p_endIndex, String p_b)
    {
        // A match found here is the first one at or after p_offset, so checking it alone is
        // enough: any later match starts later and ends later. Example: "abcabc", offset 1, end 4,
        // b "bc" gives 1, since 1+2 <= 4; with end 2 the same match ends at 3 > 2, so the result
        // is -1.
        int i_result=p_a.indexOf(p_b,p_offset);

        //if return less 0 => not found sub substring
        if(i_result<0)
            return -1;
        //begin substring after seek area
        if(i_result>=p_endIndex)
            return -1;
        //end substring after seek area
        if(i_result+p_b.length()>p_endIndex)
            return -1;

        //substring in seek area (offset <= i_result <= (endIndex-b.length()) )
        return i_result;
    }

    /**
     * Searches a range of the target string inside a range of the source
     * string.
     *
     * @param   source       the characters being searched.
     * @param   sourceOffset offset of the source string.
     * @param   sourceCount  count of the source string.
     * @param   target       the characters being searched for.
     * @param   targetOffset offset of the target string.
     * @param   targetCount  count of the target string.
     * @param   fromIndex    the index to begin searching from.
     */
    static public int indexOf(String source,int sourceOffset, int sourceCount,
                                 String target, int targetOffset, int targetCount,
                                 int fromIndex)
    {
        // fromIndex counts from sourceOffset, not from the start of source. A start at or past the
        // region matches only an empty target, which is reported at the region's end
        // (sourceCount).
        if (fromIndex >= sourceCount)
        {
            return (targetCount == 0 ? sourceCount : -1);
        }

        // A negative start is clamped to 0, so the search then covers the whole region.
        if (fromIndex < 0)
        {
            fromIndex = 0;
        }

        // An empty target matches at once at the clamped start.
        if (targetCount == 0)
        {
            return fromIndex;
        }

        // This is read only after targetCount is known to be positive, so targetOffset must index
        // a real char of target.
        char first  = target.charAt(targetOffset);
        // max is the last absolute index where a match can still start and fit inside the region.
        // When targetCount exceeds sourceCount, max is below the first index and the loop never
        // runs.
        int max = sourceOffset + (sourceCount - targetCount);

        // The inner while jumps i to the next candidate that equals the first target char. If no
        // such char remains, i passes max and the match block is skipped.
        for (int i = sourceOffset + fromIndex; i <= max; i++)
        {
            /* Look for first character. */
            if (source.charAt(i) != first)
            {
                while (++i <= max && source.charAt(i) != first);
            }

            /* Found first character, now look at the rest of target */
            if (i <= max)
            {
                // Comparison starts at the second char because the first is already known to
                // match. end equals i + targetCount, one past the last source index the match
                // would cover.
                int j = i + 1;
                int end = j + targetCount - 1;
                for (int k = targetOffset + 1; j < end && source.charAt(j) == target.charAt(k); j++, k++);

                // j only reaches end if every char compared equal. The index is returned relative
                // to sourceOffset. Example: source "xxabcab", sourceOffset 2, sourceCount 5,
                // target "ca": max is 5, i stops at 4, source[5] equals 'a', j reaches 6, and the
                // result is 4-2 = 2.
                if (j == end)
                {
                    /* Found whole string. */
                    return i - sourceOffset;
                }
            }
        }
        // Also reached when a partial match fails on the last candidate, since the outer loop then
        // ends with i past max.
        return -1;
    }

    /**
     * Returns the highest index holding either p_c1 or p_c2, or -1. Example: "a/b\\c" with '/' and
     * '\\' gives 3.
     */
    static public int lastIndexOf(String p_str, char p_c1, char p_c2)
    {
        int i_len = p_str.length();
        // An empty string gives -1 without entering the loop. A null p_str throws
        // NullPointerException at length() above.
        if(i_len>0)
        {
            char c;
            for(int i=i_len-1;i>=0;i--)
            {
                c=p_str.charAt(i);
                if(p_c1==c || p_c2==c)
                    return i;
            }

            return -1;
        }
        return -1;
    }

    static public int lastIndexOf(String p_str, int p_start, int p_end, char p_c)
    {
        // The value from checkRange is taken as the range length, and only a positive length is
        // scanned. Scanning runs from p_end-1 down to p_start, and the index returned is absolute,
        // not relative to p_start.
        int i_len = pCharSequenceUtil.checkRange(p_str,p_start,p_end);
        if(i_len>0)
        {
            for(int i=p_end-1;i>=p_start;i--)
                if(p_str.charAt(i)==p_c)
                    return i;

            return -1;
        }
        return -1;
    }

    static public int lastIndexOf(String p_str, int p_start, int p_end, char p_c1, char p_c2)
    {
        // Same as the single-char version, but stops at the first of two chars met when scanning
        // backward. Example: "a.b,c" over [0, 5) with '.' and ',' gives 3.
        int i_len = pCharSequenceUtil.checkRange(p_str,p_start,p_end);
        if(i_len>0)
        {
            char c;
            for(int i=p_end-1;i>=p_start;i--)
            {
                c=p_str.charAt(i);
                if(p_c1==c || p_c2==c)
                    return i;
            }

            return -1;
        }
        return -1;
    }

    /**
     * Scans [p_start, p_end) forward for the first char equal to p_c1, p_c2 or p_c3 and returns
     * its absolute index, or -1.
     */
    static public int indexOf(String p_str, int p_start, int p_end, char p_c1, char p_c2, char p_c3)
    {
        // An empty range falls straight through to -1 without reading any char.
        int i_len = pCharSequenceUtil.checkRange(p_str,p_start,p_end);
        if(i_len>0)
        {
            char c;
            for(int i=p_start;i<p_end;i++)
            {
                c=p_str.charAt(i);
                if(p_c1==c || p_c2==c || p_c3==c)
                    return i;
            }
        }
        return -1;
    }

    //============================  public static concat methods  ============================
    static public String concat(char c, CharSequence p_b)
    {
        // replace null arguments with "null"
        if(p_b==null)
        {
            // Substituting the literal makes the result match Java's + on a null reference, so
            // concat('x', null) gives "xnull".
            p_b="null";
        }

        int i_lenb= p_b.length();

        // Index 0 holds c and the rest holds p_b, so the array needs exactly one slot more than
        // p_b's length.
        char[] i_buf=new char[1+i_lenb];

        //insert c char
        i_buf[0]=c;

        //insert b string
        if(i_lenb>0)
            pBaseStringBuilder.append(p_b,  0, i_lenb, i_buf, 1);

        // The whole array is handed on, so the result's length is 1 + i_lenb.
        return  pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    static public String concat(CharSequence p_a,CharSequence p_b)
    {
        // replace null arguments with "null"
        if(p_a==null)
        {
            p_a="null";
        }
        if(p_b==null)
        {
            p_b="null";
        }

        int i_lena = p_a.length();
        int i_lenb = p_b.length();

        // The exact-size array leaves no spare slots. b starts right after a, so "ab" and "cd"
        // fill indices 0-1 and 2-3 of a 4-char array.
        char[] i_buf=new char[i_lena+i_lenb];

        //insert a string
        if(i_lena>0)
            pBaseStringBuilder.append(p_a,  0, i_lena, i_buf, 0);
        //insert b string
        if(i_lenb>0)
            pBaseStringBuilder.append(p_b,  0, i_lenb, i_buf, i_lena);

        return  pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    static public byte[] concatToBytes(CharSequence p_a,CharSequence p_b)
    {
        // replace null arguments with "null"
        if(p_a==null)
        {
            p_a="null";
        }
        if(p_b==null)
        {
            p_b="null";
        }

        int i_lena = p_a.length();
        int i_lenb = p_b.length();

        char[] i_buf=new char[i_lena+i_lenb];

        //insert a string
        if(i_lena>0)
            pBaseStringBuilder.append(p_a,  0, i_lena, i_buf, 0);
        //insert b string
        if(i_lenb>0)
            pBaseStringBuilder.append(p_b,  0, i_lenb, i_buf, i_lena);

        // The joined chars are encoded as UTF-8, so any char above U+007F takes two or three
        // bytes. The byte array can therefore be longer than i_lena+i_lenb.
        return  pStringCoding.encode(pUseEncoding.CHARSET_UTF_8,i_buf,0,i_buf.length);
    }

    static public String concat(CharSequence p_a,int p_b)
    {
        // replace null argument with "null"
        if(p_a==null)
        {
            p_a="null";
        }

        int i_lena = p_a.length();

        // i_lenb is the number of chars reserved for p_b's decimal text. The array is sized from
        // it, so it must match what getChars writes.
        int i_lenb = pIntegerUtil.stringSize(p_b);

        // The number takes the tail slot [i_lena, i_lena+i_lenb). getChars below receives the
        // slot's end index, not its start. Example: "n=" with 42 gives a 4-char array, with the
        // digits at 2 and 3.
        char[] i_buf=new char[i_lena+i_lenb];

        //copy a string
        if(i_lena>0)
            pBaseStringBuilder.append(p_a,0,i_lena,i_buf,0);

        //insert b number
        pIntegerUtil.getChars(p_b,i_buf,i_lena+i_lenb);

        return  pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    static public String concat(CharSequence p_a,long p_b)
    {
        // replace null argument with "null"
        if(p_a==null)
        {
            p_a="null";
        }

        int i_lena = p_a.length();

        // The long version works like the int one: pLongUtil.stringSize gives the slot width, and
        // pLongUtil.getChars below fills the slot that ends at the array's end.
        int i_lenb = pLongUtil.stringSize(p_b);

        char[] i_buf=new char[i_lena+i_lenb];

        //copy a string
        if(i_lena>0)
            pBaseStringBuilder.append(p_a,0,i_lena,i_buf,0);

        //insert b number
        pLongUtil.getChars(p_b,i_buf,i_lena+i_lenb);

        return  pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    static public String concat(String p_a,String p_b, int p_bstart, int p_bend)
    {
        // replace null argument with "null"
        if(p_a==null)
        {
            p_a="null";
        }

        int i_lena = p_a.length();

        // Only the part of p_b in [p_bstart, p_bend) is used. p_b is not replaced by "null", so a
        // null p_b is left to checkRange.
        int i_lenb = pCharSequenceUtil.checkRange(p_b,p_bstart,p_bend);
        // An empty range returns p_a itself with no copy, which is "null" if p_a was null.
        if(i_lenb<1)
            return p_a;

        // pBaseStringBuilder.append is called with (start, end) here, matching the (0, length)
        // calls elsewhere, where start is 0.
        char[] i_buf=new char[i_lena+i_lenb];

        //insert a string
        if(i_lena>0)
            pBaseStringBuilder.append(p_a,  0, i_lena, i_buf, 0);
        //insert b string
        if(i_lenb>0)
            pBaseStringBuilder.append(p_b,  p_bstart, p_bend, i_buf, i_lena);

        return  pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    static public String concat(String p_a, int p_astart, int p_aend, String p_b)
    {
        // Only p_b is substituted. p_a is used through its range, so a null p_a is left to
        // checkRange.
        if(p_b==null)
            p_b="null";

        int i_lena = pCharSequenceUtil.checkRange(p_a,p_astart,p_aend);
        int i_lenb = p_b.length();

        // The array holds p_a's range followed by all of p_b. Example: "hello" over [1, 3) and "!"
        // gives "el!".
        char[] i_buf=new char[i_lena+i_lenb];

        if(i_lena>0)
            p_a.getChars(p_astart,p_aend,i_buf,0);
        if(i_lenb>0)
            p_b.getChars(0,i_lenb,i_buf,i_lena);

        return pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    static public String concat(CharSequence p_a,CharSequence p_b,CharSequence p_c)
    {
        // replace null arguments with "null"
        if(p_a==null)
        {
            p_a="null";
        }
        if(p_b==null)
        {
            p_b="null";
        }
        if(p_c==null)
        {
            p_c="null";
        }

        int i_lena = p_a.length();
        int i_lenb = p_b.length();
        int i_lenc = p_c.length();

        // The three parts sit back to back: b starts at i_lena and c starts at i_lena+i_lenb.
        char[] i_buf=new char[i_lena+i_lenb+i_lenc];

        //insert a string
        if(i_lena>0)
            pBaseStringBuilder.append(p_a,  0, i_lena, i_buf, 0);
        //insert b string
        if(i_lenb>0)
            pBaseStringBuilder.append(p_b,  0, i_lenb, i_buf, i_lena);
        //insert c string
        if(i_lenc>0)
            pBaseStringBuilder.append(p_c,  0, i_lenc, i_buf, i_lena+i_lenb);

        return  pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    static public String concat(CharSequence p_a,int p_b,CharSequence p_c)
    {
        // replace null arguments with "null"
        if(p_a==null)
        {
            p_a="null";
        }
        if(p_c==null)
        {
            p_c="null";
        }

        int i_lena = p_a.length();
        // The middle slot width comes from the int's decimal length. The getChars call gets
        // i_lena+i_lenb, the slot's end, which is also where c begins.
        int i_lenb = pIntegerUtil.stringSize(p_b);
        int i_lenc = p_c.length();

        // Example: "id=", 42, ";" gives i_lena 3, i_lenb 2, i_lenc 1. The array has 6 chars:
        // digits at 3-4 and ';' at 5, giving "id=42;".
        char[] i_buf=new char[i_lena+i_lenb+i_lenc];

        //insert a string
        if(i_lena>0)
            pBaseStringBuilder.append(p_a,  0, i_lena, i_buf, 0);
        //insert b number
        pIntegerUtil.getChars(p_b,i_buf,i_lena+i_lenb);
        //insert c string
        if(i_lenc>0)
            pBaseStringBuilder.append(p_c,  0, i_lenc, i_buf, i_lena+i_lenb);

        return  pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    static public String concat(String p_a,String p_b,int p_c)
    {
        // replace null arguments with "null"
        if(p_a==null)
        {
            p_a="null";
        }
        if(p_b==null)
        {
            p_b="null";
        }

        int i_lena = p_a.length();
        int i_lenb = p_b.length();
        int i_lenc = pIntegerUtil.stringSize(p_c);

        // Here the number is the last part, so the end index passed to getChars is the array's
        // full length. Example: "a", "b", 7 gives "ab7".
        char[] i_buf=new char[i_lena+i_lenb+i_lenc];

        //insert a string
        if(i_lena>0)
            p_a.getChars(0,i_lena,i_buf,0);
        //insert b string
        if(i_lenb>0)
            p_b.getChars(0,i_lenb,i_buf,i_lena);
        //insert int number
        pIntegerUtil.getChars(p_c,i_buf,i_lena+i_lenb+i_lenc);

        return  pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    static public String concat(String p_a,String p_b,long p_c)
    {
        // replace null arguments with "null"
        if(p_a==null)
        {
            p_a="null";
        }
        if(p_b==null)
        {
            p_b="null";
        }

        int i_lena = p_a.length();
        int i_lenb = p_b.length();
        int i_lenc = pLongUtil.stringSize(p_c);

        // Same layout as the int version, with the long's decimal width taken from
        // pLongUtil.stringSize.
        char[] i_buf=new char[i_lena+i_lenb+i_lenc];

        //insert a string
        if(i_lena>0)
            p_a.getChars(0,i_lena,i_buf,0);
        //insert b string
        if(i_lenb>0)
            p_b.getChars(0,i_lenb,i_buf,i_lena);
        //insert long number
        pLongUtil.getChars(p_c,i_buf,i_lena+i_lenb+i_lenc);

        return  pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    static public String concat(CharSequence p_a,long p_b,CharSequence p_c)
    {
        // replace null arguments with "null"
        if(p_a==null)
        {
            p_a="null";
        }
        if(p_c==null)
        {
            p_c="null";
        }

        int i_lena = p_a.length();
        int i_lenb = pLongUtil.stringSize(p_b);
        int i_lenc = p_c.length();

        // The long takes the middle slot. getChars gets its end, i_lena+i_lenb, and c follows from
        // that index.
        char[] i_buf=new char[i_lena+i_lenb+i_lenc];

        //insert a string
        if(i_lena>0)
            pBaseStringBuilder.append(p_a,  0, i_lena, i_buf, 0);
        //insert b number
        pLongUtil.getChars(p_b,i_buf,i_lena+i_lenb);
        //insert c string
        if(i_lenc>0)
            pBaseStringBuilder.append(p_c,  0, i_lenc, i_buf, i_lena+i_lenb);

        return  pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    static public String concat(String p_a,CharSequence p_b, int p_bstart, int p_bend,String p_c)
    {
        // replace null arguments with "null"
        if(p_a==null)
            p_a="null";
        if(p_c==null)
            p_c="null";

        int i_lena = p_a.length();
        // Only p_b is ranged. p_a and p_c are substituted when null, p_b is not.
        int i_lenb = pCharSequenceUtil.checkRange(p_b,p_bstart,p_bend);
        int i_lenc = p_c.length();

        // Example: "<", "xabcx" over [1, 4), and ">" gives "<abc>".
        char[] i_buf=new char[i_lena+i_lenb+i_lenc];

        //insert a string
        if(i_lena>0)
            p_a.getChars(0,i_lena,i_buf,0);
        //insert b string
        if(i_lenb>0)
            pBaseStringBuilder.append(p_b,  p_bstart, p_bend, i_buf, i_lena);
        //insert c string
        if(i_lenc>0)
            p_c.getChars(0,i_lenc,i_buf,i_lena+i_lenb);

        return  pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    static public String concat(String p_a,CharSequence p_b, int p_bstart, int p_bend, String p_c, String p_d)
    {
        // replace null arguments with "null"
        if(p_a==null)
            p_a="null";
        if(p_c==null)
            p_c="null";
        if(p_d==null)
            p_d="null";

        int i_lena = p_a.length();
        // p_b's range length comes from checkRange. The other three parts use their full lengths,
        // with null replaced by "null".
        int i_lenb = pCharSequenceUtil.checkRange(p_b,p_bstart,p_bend);
        int i_lenc = p_c.length();
        int i_lend = p_d.length();

        // Offsets grow by each earlier part: c starts at i_lena+i_lenb and d starts at
        // i_lena+i_lenb+i_lenc.
        char[] i_buf=new char[i_lena+i_lenb+i_lenc+i_lend];

        //insert a string
        if(i_lena>0)
            p_a.getChars(0,i_lena,i_buf,0);
        //insert b string
        if(i_lenb>0)
            pBaseStringBuilder.append(p_b,  p_bstart, p_bend, i_buf, i_lena);
        //insert c string
        if(i_lenc>0)
            p_c.getChars(0,i_lenc,i_buf,i_lena+i_lenb);
        //insert d string
        if(i_lend>0)
            p_d.getChars(0,i_lend,i_buf,i_lena+i_lenb+i_lenc);

        return  pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    static public String concat(CharSequence p_a,CharSequence p_b,CharSequence p_c,CharSequence p_d)
    {
        // replace null arguments with "null"
        if(p_a==null)
        {
            p_a="null";
        }
        if(p_b==null)
        {
            p_b="null";
        }
        if(p_c==null)
        {
            p_c="null";
        }
        if(p_d==null)
        {
            p_d="null";
        }

        int i_lena = p_a.length();
        int i_lenb = p_b.length();
        int i_lenc = p_c.length();
        int i_lend = p_d.length();

        // Four parts back to back, each copied only if it is non-empty. A zero-length part still
        // adds 0 to the later offsets, so the layout stays correct.
        char[] i_buf=new char[i_lena+i_lenb+i_lenc+i_lend];

        //insert a string
        if(i_lena>0)
            pBaseStringBuilder.append(p_a,  0, i_lena, i_buf, 0);
        //insert b string
        if(i_lenb>0)
            pBaseStringBuilder.append(p_b,  0, i_lenb, i_buf, i_lena);
        //insert c string
        if(i_lenc>0)
            pBaseStringBuilder.append(p_c,  0, i_lenc, i_buf, i_lena+i_lenb);
        //insert d string
        if(i_lend>0)
            pBaseStringBuilder.append(p_d,  0, i_lend, i_buf, i_lena+i_lenb+i_lenc);

        return  pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    static public String concat(String p_a,String p_b,String p_c,String p_d,String p_e)
    {
        // replace null arguments with "null"
        if(p_a==null)
        {
            p_a="null";
        }
        if(p_b==null)
        {
            p_b="null";
        }
        if(p_c==null)
        {
            p_c="null";
        }
        if(p_d==null)
        {
            p_d="null";
        }
        if(p_e==null)
        {
            p_e="null";
        }

        int i_lena = p_a.length();
        int i_lenb = p_b.length();
        int i_lenc = p_c.length();
        int i_lend = p_d.length();
        int i_lene = p_e.length();

        // From here on the overloads use a running i_offset instead of summed offsets. After each
        // part, i_offset grows by that part's length even when the part was empty, so the next
        // part lands right after it.
        int i_offset=0;
        char[] i_buf=new char[i_lena+i_lenb+i_lenc+i_lend+i_lene];

        //insert a string
        if(i_lena>0)
            p_a.getChars(0,i_lena,i_buf,i_offset);
        i_offset+=i_lena;
        //insert b string
        if(i_lenb>0)
            p_b.getChars(0,i_lenb,i_buf,i_offset);
        i_offset+=i_lenb;
        //insert c string
        if(i_lenc>0)
            p_c.getChars(0,i_lenc,i_buf,i_offset);
        i_offset+=i_lenc;
        //insert d string
        if(i_lend>0)
            p_d.getChars(0,i_lend,i_buf,i_offset);
        i_offset+=i_lend;
        //insert e string
        if(i_lene>0)
            p_e.getChars(0,i_lene,i_buf,i_offset);

        return  pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    static public String concat(String p_a,String p_b,String p_c,String p_d,String p_e, String p_f)
    {
        // replace null arguments with "null"
        if(p_a==null)
        {
            p_a="null";
        }
        if(p_b==null)
        {
            p_b="null";
        }
        if(p_c==null)
        {
            p_c="null";
        }
        if(p_d==null)
        {
            p_d="null";
        }
        if(p_e==null)
        {
            p_e="null";
        }
        if(p_f==null)
        {
            p_f="null";
        }

        int i_lena = p_a.length();
        int i_lenb = p_b.length();
        int i_lenc = p_c.length();
        int i_lend = p_d.length();
        int i_lene = p_e.length();
        int i_lenf = p_f.length();

        int i_offset=0;
        // Same running-offset scheme, with six parts.
        char[] i_buf=new char[i_lena+i_lenb+i_lenc+i_lend+i_lene+i_lenf];

        //insert a string
        if(i_lena>0)
            p_a.getChars(0,i_lena,i_buf,i_offset);
        i_offset+=i_lena;
        //insert b string
        if(i_lenb>0)
            p_b.getChars(0,i_lenb,i_buf,i_offset);
        i_offset+=i_lenb;
        //insert c string
        if(i_lenc>0)
            p_c.getChars(0,i_lenc,i_buf,i_offset);
        i_offset+=i_lenc;
        //insert d string
        if(i_lend>0)
            p_d.getChars(0,i_lend,i_buf,i_offset);
        i_offset+=i_lend;
        //insert e string
        if(i_lene>0)
            p_e.getChars(0,i_lene,i_buf,i_offset);
        i_offset+=i_lene;
        //insert f string
        if(i_lenf>0)
            p_f.getChars(0,i_lenf,i_buf,i_offset);

        return  pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    static public String concat(String p_a,String p_b,String p_c,String p_d,String p_e, String p_f, String p_g)
    {
        // replace null arguments with "null"
        if(p_a==null)
        {
            p_a="null";
        }
        if(p_b==null)
        {
            p_b="null";
        }
        if(p_c==null)
        {
            p_c="null";
        }
        if(p_d==null)
        {
            p_d="null";
        }
        if(p_e==null)
        {
            p_e="null";
        }
        if(p_f==null)
        {
            p_f="null";
        }
        if(p_g==null)
        {
            p_g="null";
        }

        int i_lena = p_a.length();
        int i_lenb = p_b.length();
        int i_lenc = p_c.length();
        int i_lend = p_d.length();
        int i_lene = p_e.length();
        int i_lenf = p_f.length();
        int i_leng = p_g.length();

        int i_offset=0;
        // Same running-offset scheme, with seven parts. The array size is the sum of all seven
        // lengths, so the final offset plus i_leng equals its length.
        char[] i_buf=new char[i_lena+i_lenb+i_lenc+i_lend+i_lene+i_lenf+i_leng];

        //insert a string
        if(i_lena>0)
            p_a.getChars(0,i_lena,i_buf,i_offset);
        i_offset+=i_lena;
        //insert b string
        if(i_lenb>0)
            p_b.getChars(0,i_lenb,i_buf,i_offset);
        i_offset+=i_lenb;
        //insert c string
        if(i_lenc>0)
            p_c.getChars(0,i_lenc,i_buf,i_offset);
        i_offset+=i_lenc;
        //insert d string
        if(i_lend>0)
            p_d.getChars(0,i_lend,i_buf,i_offset);
        i_offset+=i_lend;
        //insert e string
        if(i_lene>0)
            p_e.getChars(0,i_lene,i_buf,i_offset);
        i_offset+=i_lene;
        //insert f string
        if(i_lenf>0)
            p_f.getChars(0,i_lenf,i_buf,i_offset);
        i_offset+=i_lenf;
        //insert g string
        if(i_leng>0)
            p_g.getChars(0,i_leng,i_buf,i_offset);

        return  pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    static public String concat(String p_a,String p_b,String p_c,String p_d,String p_e, String p_f, String p_g, String p_h)
    {
        // replace null arguments with "null"
        if(p_a==null)
        {
            p_a="null";
        }
        if(p_b==null)
        {
            p_b="null";
        }
        if(p_c==null)
        {
            p_c="null";
        }
        if(p_d==null)
        {
            p_d="null";
        }
        if(p_e==null)
        {
            p_e="null";
        }
        if(p_f==null)
        {
            p_f="null";
        }
        if(p_g==null)
        {
            p_g="null";
        }
        if(p_h==null)
        {
            p_h="null";
        }

        int i_lena = p_a.length();
        int i_lenb = p_b.length();
        int i_lenc = p_c.length();
        int i_lend = p_d.length();
        int i_lene = p_e.length();
        int i_lenf = p_f.length();
        int i_leng = p_g.length();
        int i_lenh = p_h.length();

        int i_offset=0;
        // Eight parts copied with the running offset. Each null part appears as the four chars of
        // "null".
        char[] i_buf=new char[i_lena+i_lenb+i_lenc+i_lend+i_lene+i_lenf+i_leng+i_lenh];

        //insert a string
        if(i_lena>0)
            p_a.getChars(0,i_lena,i_buf,i_offset);
        i_offset+=i_lena;
        //insert b string
        if(i_lenb>0)
            p_b.getChars(0,i_lenb,i_buf,i_offset);
        i_offset+=i_lenb;
        //insert c string
        if(i_lenc>0)
            p_c.getChars(0,i_lenc,i_buf,i_offset);
        i_offset+=i_lenc;
        //insert d string
        if(i_lend>0)
            p_d.getChars(0,i_lend,i_buf,i_offset);
        i_offset+=i_lend;
        //insert e string
        if(i_lene>0)
            p_e.getChars(0,i_lene,i_buf,i_offset);
        i_offset+=i_lene;
        //insert f string
        if(i_lenf>0)
            p_f.getChars(0,i_lenf,i_buf,i_offset);
        i_offset+=i_lenf;
        //insert g string
        if(i_leng>0)
            p_g.getChars(0,i_leng,i_buf,i_offset);
        i_offset+=i_leng;
        //insert h string
        if(i_lenh>0)
            p_h.getChars(0,i_lenh,i_buf,i_offset);

        return  pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    static public String concat(String p_a,String p_b,String p_c,String p_d,String p_e, String p_f, String p_g, String p_h, String p_i)
    {
        // replace null arguments with "null"
        if(p_a==null)
        {
            p_a="null";
        }
        if(p_b==null)
        {
            p_b="null";
        }
        if(p_c==null)
        {
            p_c="null";
        }
        if(p_d==null)
        {
            p_d="null";
        }
        if(p_e==null)
        {
            p_e="null";
        }
        if(p_f==null)
        {
            p_f="null";
        }
        if(p_g==null)
        {
            p_g="null";
        }
        if(p_h==null)
        {
            p_h="null";
        }
        if(p_i==null)
        {
            p_i="null";
        }

        int i_lena = p_a.length();
        int i_lenb = p_b.length();
        int i_lenc = p_c.length();
        int i_lend = p_d.length();
        int i_lene = p_e.length();
        int i_lenf = p_f.length();
        int i_leng = p_g.length();
        int i_lenh = p_h.length();
        int i_leni = p_i.length();

        int i_offset=0;
        // Nine parts. Example: if only p_e is null and all the others are "", the result is
        // "null".
        char[] i_buf=new char[i_lena+i_lenb+i_lenc+i_lend+i_lene+i_lenf+i_leng+i_lenh+i_leni];

        //insert a string
        if(i_lena>0)
            p_a.getChars(0,i_lena,i_buf,i_offset);
        i_offset+=i_lena;
        //insert b string
        if(i_lenb>0)
            p_b.getChars(0,i_lenb,i_buf,i_offset);
        i_offset+=i_lenb;
        //insert c string
        if(i_lenc>0)
            p_c.getChars(0,i_lenc,i_buf,i_offset);
        i_offset+=i_lenc;
        //insert d string
        if(i_lend>0)
            p_d.getChars(0,i_lend,i_buf,i_offset);
        i_offset+=i_lend;
        //insert e string
        if(i_lene>0)
            p_e.getChars(0,i_lene,i_buf,i_offset);
        i_offset+=i_lene;
        //insert f string
        if(i_lenf>0)
            p_f.getChars(0,i_lenf,i_buf,i_offset);
        i_offset+=i_lenf;
        //insert g string
        if(i_leng>0)
            p_g.getChars(0,i_leng,i_buf,i_offset);
        i_offset+=i_leng;
        //insert h string
        if(i_lenh>0)
            p_h.getChars(0,i_lenh,i_buf,i_offset);
        i_offset+=i_lenh;
        //insert i string
        if(i_leni>0)
            p_i.getChars(0,i_leni,i_buf,i_offset);

        return  pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    static public String concat(String p_a,String p_b,String p_c,String p_d,String p_e, String p_f, String p_g, String p_h, String p_i, String p_j)
    {
        // replace null arguments with "null"
        if(p_a==null)
        {
            p_a="null";
        }
        if(p_b==null)
        {
            p_b="null";
        }
        if(p_c==null)
        {
            p_c="null";
        }
        if(p_d==null)
        {
            p_d="null";
        }
        if(p_e==null)
        {
            p_e="null";
        }
        if(p_f==null)
        {
            p_f="null";
        }
        if(p_g==null)
        {
            p_g="null";
        }
        if(p_h==null)
        {
            p_h="null";
        }
        if(p_i==null)
        {
            p_i="null";
        }
        if(p_j==null)
        {
            p_j="null";
        }

        int i_lena = p_a.length();
        int i_lenb = p_b.length();
        int i_lenc = p_c.length();
        int i_lend = p_d.length();
        int i_lene = p_e.length();
        int i_lenf = p_f.length();
        int i_leng = p_g.length();
        int i_lenh = p_h.length();
        int i_leni = p_i.length();
        int i_lenj = p_j.length();

        int i_offset=0;
        // Ten parts. The offset before p_j is the sum of the nine earlier lengths, which is
        // i_buf.length - i_lenj.
        char[] i_buf=new char[i_lena+i_lenb+i_lenc+i_lend+i_lene+i_lenf+i_leng+i_lenh+i_leni+i_lenj];

        //insert a string
        if(i_lena>0)
            p_a.getChars(0,i_lena,i_buf,i_offset);
        i_offset+=i_lena;
        //insert b string
        if(i_lenb>0)
            p_b.getChars(0,i_lenb,i_buf,i_offset);
        i_offset+=i_lenb;
        //insert c string
        if(i_lenc>0)
            p_c.getChars(0,i_lenc,i_buf,i_offset);
        i_offset+=i_lenc;
        //insert d string
        if(i_lend>0)
            p_d.getChars(0,i_lend,i_buf,i_offset);
        i_offset+=i_lend;
        //insert e string
        if(i_lene>0)
            p_e.getChars(0,i_lene,i_buf,i_offset);
        i_offset+=i_lene;
        //insert f string
        if(i_lenf>0)
            p_f.getChars(0,i_lenf,i_buf,i_offset);
        i_offset+=i_lenf;
        //insert g string
        if(i_leng>0)
            p_g.getChars(0,i_leng,i_buf,i_offset);
        i_offset+=i_leng;
        //insert h string
        if(i_lenh>0)
            p_h.getChars(0,i_lenh,i_buf,i_offset);
        i_offset+=i_lenh;
        //insert i string
        if(i_leni>0)
            p_i.getChars(0,i_leni,i_buf,i_offset);
        i_offset+=i_leni;
        //insert j string
        if(i_lenj>0)
            p_j.getChars(0,i_lenj,i_buf,i_offset);

        return  pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    static public String concat(String p_a, String p_b, int p_bstart, int p_bend, String p_c, String p_d, int p_dstart, int p_dend)
    {
        // Only the full-length parts a and c are replaced when null. b and d are used through
        // their ranges and go to checkRange as given.
        if(p_a==null)
            p_a="null";
        if(p_c==null)
            p_c="null";

        int i_lena = p_a.length();
        int i_lenb = pCharSequenceUtil.checkRange(p_b,p_bstart,p_bend);
        int i_lenc = p_c.length();
        int i_lend = pCharSequenceUtil.checkRange(p_d,p_dstart,p_dend);

        // Example: "[", "xyz" over [1, 2), "=", "123" over [0, 2) gives "[y=12".
        char[] i_buf=new char[i_lena+i_lenb+i_lenc+i_lend];

        //insert a string
        if(i_lena>0)
            p_a.getChars(0,i_lena,i_buf,0);
        //insert b string
        if(i_lenb>0)
            p_b.getChars(p_bstart,p_bend,i_buf,i_lena);
        //insert c string
        if(i_lenc>0)
            p_c.getChars(0,i_lenc,i_buf,i_lena+i_lenb);
        //insert d string
        if(i_lend>0)
            p_d.getChars(p_dstart,p_dend,i_buf,i_lena+i_lenb+i_lenc);

        return pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    static public String concat(String first, int p_astart, int p_aend, String second, int p_bstart, int p_bend)
    {
        // A null first yields just second's range, taken through pCharSequenceUtil.substring.
        if(first==null) {
            return pCharSequenceUtil.substring(second, p_bstart, p_bend);
        }
        if(second==null) {
            return pCharSequenceUtil.substring(first, p_astart, p_aend);
        }

        // An empty first range skips the copy and returns second's range alone. An empty second
        // range below does the same for first.
        int i_alen = pCharSequenceUtil.checkRange(first,p_astart,p_aend);
        if(i_alen<1)
            return pCharSequenceUtil.substring(second, p_bstart, p_bend);
        int i_blen = pCharSequenceUtil.checkRange(second,p_bstart,p_bend);
        if(i_blen<1)
            return pCharSequenceUtil.substring(first, p_astart, p_aend);

        // Both ranges are known to be non-empty here, so both copies run without length guards.
        char[] i_buf=new char[i_alen+i_blen];

        //insert first string
        first.getChars(p_astart,p_aend,i_buf,0);
        //insert second string
        second.getChars(p_bstart,p_bend,i_buf,i_alen);

        // Example: "abcd" over [1, 3) and "wxyz" over [2, 4) gives "bc" + "yz" = "bcyz".
        return pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    static public String concat(String first, int p_astart, int p_aend, String second, int p_bstart, int p_bend, String third, int p_cstart, int p_cend)
    {
        // Each empty range hands the other two to the six-argument overload above. That overload
        // then applies its own null and empty handling.
        int i_alen = pCharSequenceUtil.checkRange(first,p_astart,p_aend);
        // Example: an empty first range with "ab" over [0, 1) and "cd" over [1, 2) returns "b" +
        // "d" = "bd".
        if(i_alen<1)
            return concat(second, p_bstart, p_bend, third, p_cstart, p_cend);
        int i_blen = pCharSequenceUtil.checkRange(second,p_bstart,p_bend);
        if(i_blen<1)
            return concat(first, p_astart, p_aend, third, p_cstart, p_cend);
        int i_clen = pCharSequenceUtil.checkRange(third,p_cstart,p_cend);
        if(i_clen<1)
            return concat( first, p_astart, p_aend, second, p_bstart, p_bend);

        // All three ranges are non-empty at this point, so each copy runs unguarded.
        char[] i_buf=new char[i_alen+i_blen+i_clen];

        first.getChars(p_astart,p_aend,i_buf,0);
        second.getChars(p_bstart,p_bend,i_buf,i_alen);
        third.getChars(p_cstart,p_cend,i_buf,i_alen+i_blen);

        return pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    static public String concat(String first, int p_astart, int p_aend, String second, String third, int p_cstart, int p_cend, String fourth)
    {
        int i_alen = pCharSequenceUtil.checkRange(first,p_astart,p_aend);
        // second and fourth are used at full length and are not replaced when null, so a null one
        // throws NullPointerException at length().
        int i_blen = second.length();
        int i_clen = pCharSequenceUtil.checkRange(third,p_cstart,p_cend);
        int i_dlen = fourth.length();

        char[] i_buf=new char[i_alen+i_blen+i_clen+i_dlen];

        //insert a string
        if(i_alen>0)
            first.getChars(p_astart,p_aend,i_buf,0);
        //insert b string
        if(i_blen>0)
            second.getChars(0,i_blen,i_buf,i_alen);
        //insert c string
        if(i_clen>0)
            third.getChars(p_cstart,p_cend,i_buf,i_alen+i_blen);
        //insert d string
        if(i_dlen>0)
            fourth.getChars(0,i_dlen,i_buf,i_alen+i_blen+i_clen);
        return pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    static public String concat(String first, int p_astart, int p_aend, String second, String third, String fourth, int p_dstart, int p_dend)
    {
        int i_alen = pCharSequenceUtil.checkRange(first,p_astart,p_aend);
        // second and third are used whole and fourth is ranged. As above, a null full-length part
        // throws at length().
        int i_blen = second.length();
        int i_clen = third.length();
        int i_dlen = pCharSequenceUtil.checkRange(fourth,p_dstart,p_dend);

        char[] i_buf=new char[i_alen+i_blen+i_clen+i_dlen];

        //insert a string
        if(i_alen>0)
            first.getChars(p_astart,p_aend,i_buf,0);
        //insert b string
        if(i_blen>0)
            second.getChars(0,i_blen,i_buf,i_alen);
        //insert c string
        if(i_clen>0)
            third.getChars(0,i_clen,i_buf,i_alen+i_blen);
        //insert d string
        if(i_dlen>0)
            fourth.getChars(p_dstart,p_dend,i_buf,i_alen+i_blen+i_clen);
        return pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    static public String concat(String first, int p_astart, int p_aend, String second, String third, String fourth)
    {
        int i_alen = pCharSequenceUtil.checkRange(first,p_astart,p_aend);
        // first is ranged and the other three are used whole, with no null substitution. Example:
        // "abc" over [0, 1), "-", "-", "z" gives "a--z".
        int i_blen = second.length();
        int i_clen = third.length();
        int i_dlen = fourth.length();

        char[] i_buf=new char[i_alen+i_blen+i_clen+i_dlen];

        //insert a string
        if(i_alen>0)
            first.getChars(p_astart,p_aend,i_buf,0);
        //insert b string
        if(i_blen>0)
            second.getChars(0,i_blen,i_buf,i_alen);
        //insert c string
        if(i_clen>0)
            third.getChars(0,i_clen,i_buf,i_alen+i_blen);
        //insert d string
        if(i_dlen>0)
            fourth.getChars(0,i_dlen,i_buf,i_alen+i_blen+i_clen);

        return pStringUtil_NoCheck.create(i_buf,0,i_buf.length);
    }

    //============================  public static trim methods  ============================
    static public int trimStart(CharSequence p_str)
    {
        // Covers the whole sequence, so the result is the index of the first kept char. A null
        // p_str throws at length().
        return pCharSequenceUtil_NoRangeCheck.trimStart(p_str,0,p_str.length());
    }

    static public int trimStart(CharSequence p_str, int p_offset, int p_endIndex)
    {
        // The range goes through pCharSequenceUtil.checkRange before the NoRangeCheck helper. The
        // returned length is discarded.
        pCharSequenceUtil.checkRange(p_str,p_offset,p_endIndex);
        return pCharSequenceUtil_NoRangeCheck.trimStart(p_str,p_offset,p_endIndex);
    }

    static public int trimEnd(CharSequence p_str)
    {
        // Covers the whole sequence and returns the exclusive end of the kept part.
        return pCharSequenceUtil_NoRangeCheck.trimEnd(p_str,0,p_str.length());
    }

    static public int trimEnd(CharSequence p_str, int p_offset, int p_endIndex)
    {
        // As with trimStart, the range goes through checkRange first, and only the helper's result
        // is returned.
        pCharSequenceUtil.checkRange(p_str,p_offset,p_endIndex);
        return pCharSequenceUtil_NoRangeCheck.trimEnd(p_str,p_offset,p_endIndex);
    }

    /**
     * Unlike the concat methods, a null argument comes back as null rather than as the text
     * "null".
     */
    static public String trim(String p_str)
    {
        //inline return null by p_str==null
        if(p_str==null)
            return null;

        //number of characters in source string
        int i_len = p_str.length();
        //if p_str empty => return same string
        if(i_len<1)
            return p_str;

        // trimStart gives the first kept index and trimEnd, scanning from there, the exclusive
        // end of the kept part, so an all-blank string gives "".
        final int i_start = pCharSequenceUtil_NoRangeCheck.trimStart(p_str,0,i_len);
        return pCharSequenceUtil_NoRangeCheck.substring(p_str,i_start,pCharSequenceUtil_NoRangeCheck.trimEnd(p_str,i_start,i_len));

    }

    static public String trim(String p_str, int p_start, int p_end)
    {
        // An empty range returns the literal "" without calling the trim helpers.
        if(pCharSequenceUtil.checkRange(p_str,p_start,p_end)<1)
            return "";

        final int i_start = pCharSequenceUtil_NoRangeCheck.trimStart(p_str,p_start,p_end);
        // Both indices are absolute in p_str, and trimEnd scans only from i_start. Example: "[  ab
        // ]" over [1, 6) gives i_start 3 and end 5, so the result is "ab".
        return pCharSequenceUtil_NoRangeCheck.substring(p_str,i_start,pCharSequenceUtil_NoRangeCheck.trimEnd(p_str,i_start,p_end));
    }

}
