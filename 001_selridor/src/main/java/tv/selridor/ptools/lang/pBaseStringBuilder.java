package tv.selridor.ptools.lang;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Locale;

import sun.nio.cs.ArrayDecoder;

import tv.selridor.ptools.data.util.pDataUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.lang.util.pStringUtil_NoCheck;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringCoding;

/**
 * Mutable character sequence used for string building.
 * Provides current text value as {@link #toString()} and {@link #getBytes(Charset)}.
 */
public class pBaseStringBuilder implements CharSequence,pAppendable,pHasBytes,pDataUtil.pMutable
{
    /**
     * The value is used for character storage.
     */
    private char[] m_chars;
    
    /**
     * The count is the number of characters used.
     */
    private int m_count;

    /**
     * Marker returned by the special casing conversion when a char maps to several chars.
     */
    private static final int ERROR = -1;
    
	/**
	 * Starts with room for 16 chars and an empty value. The class keeps 0 <= m_count <=
	 * m_chars.length. Chars at or beyond m_count are not part of the value and may hold stale data
	 * from earlier, longer contents.
	 */
	public pBaseStringBuilder()
	{
		super();
		setCapacity(16);
	}
	
	/**
	 * Zero or negative capacities fall back to 16 instead of failing.
	 */
	public pBaseStringBuilder(int p_capacity)
	{
		super();
		setCapacity((p_capacity > 0) ? p_capacity : 16);
	}

	/**
	 * A null sequence yields the text "null", as append does. Capacity is at least 16 and at least
	 * the source length, so the copy needs no regrowth.
	 */
	public pBaseStringBuilder(CharSequence p_str)
	{
		super();
		if (p_str==null) {
			setCapacity(16);
			appendNull();
			return;
		}
		setCapacity(Math.max(16,p_str.length()));
		append(p_str);
	}

	/**
	 * The range is checked before allocation, so an invalid range throws before any storage is
	 * sized. Capacity is the range length plus 16 spare chars, and an empty range appends nothing.
	 */
	public pBaseStringBuilder(CharSequence p_str, int p_start, int p_end)
	{
		super();
		if (p_str==null) {
			setCapacity(16);
			appendNull();
			return;
		}
		int i_len = pCharSequenceUtil.checkRange(p_str, p_start, p_end);
		setCapacity(i_len+16);
		if (i_len>0) append(p_str, p_start, p_end);
	}
		
	/**
     * Returns the length (character count).
     *
     * @return  the length of the sequence of characters currently
     *          represented by this object
     */
	@Override
    public int length() {
        return m_count;
    }

    /**
     * Returns the current capacity. The capacity is the amount of storage
     * available for newly inserted characters, beyond which an allocation
     * will occur.
     *
     * @return  the current capacity
     */
    public int capacity() {
        return m_chars.length;
    }
   
    /**
     * Ensures that the capacity is at least equal to the specified minimum.
     * If the current capacity is less than the argument, then a new internal
     * array is allocated with greater capacity. The new capacity is the
     * larger of:
     * <ul>
     * <li>The <code>minimumCapacity</code> argument.
     * <li>Twice the old capacity, plus <code>2</code>.
     * </ul>
     * If the <code>minimumCapacity</code> argument is nonpositive, this
     * method takes no action and simply returns.
     * Note that subsequent operations on this object can reduce the
     * actual capacity below that requested here.
     *
     * @param   minimumCapacity   the minimum desired capacity.
     */
	@Override
	public void ensureCapacity(int minimumCapacity) {
        // Nonpositive requests do nothing.
        if (minimumCapacity > 0)
            ensureCapacityInternal(minimumCapacity);
	}
	
    /**
     * Grows only when needed. A length sum that overflowed Integer.MAX_VALUE lands near
     * Integer.MIN_VALUE. Subtracting the capacity wraps that back to a positive difference, so the
     * request still reaches expandCapacity, which throws OutOfMemoryError rather than keeping a
     * too-small array.
     */
    private void ensureCapacityInternal(int minimumCapacity) {
        // overflow-conscious code
        if (minimumCapacity - m_chars.length > 0) {
            expandCapacity(minimumCapacity);
        }
    }
    
    /**
     * The new capacity is twice the old plus 2, or the requested minimum if that is larger. With
     * 16 chars, a request for 20 gives 34 and a request for 100 gives 100. The +2 lets a
     * zero-length array left by trimToSize grow.
     */
    private void expandCapacity(int minimumCapacity) {
        int newCapacity = m_chars.length * 2 + 2;
        if (newCapacity - minimumCapacity < 0)
            newCapacity = minimumCapacity;
        // A negative capacity here means the arithmetic wrapped. A negative request comes from an
        // overflowed length sum and cannot be met. Otherwise the capacity is capped at
        // Integer.MAX_VALUE.
        if (newCapacity < 0) {
            if (minimumCapacity < 0) // overflow
                throw new OutOfMemoryError();
            newCapacity = Integer.MAX_VALUE;
        }
        setCapacity(newCapacity);
    }

	/**
	 * Allocates the first array, or copies into one of the new size and keeps the chars that fit.
	 * m_chars is null only while a constructor runs.
	 */
	private void setCapacity(int newCapacity)
	{
		if (m_chars == null) m_chars = new char[newCapacity];
		else m_chars = Arrays.copyOf(m_chars, newCapacity);
	}
	
    /**
     * Attempts to reduce storage used for the character sequence.
     * If the buffer is larger than necessary to hold its current sequence of
     * characters, then it may be resized to become more space efficient.
     * Calling this method may, but is not required to, affect the value
     * returned by a subsequent call to the {@link #capacity()} method.
     */
	public void trimToSize() {
		// The array shrinks to exactly m_count, dropping stale chars beyond it. An empty builder
		// gets a zero-length array, which later grows to 2 chars or to the requested size.
		if (m_count < m_chars.length) 
		{
			m_chars = Arrays.copyOf(m_chars, m_count);
			updated();
		}
	}

    /**
     * Sets the length of the character sequence.
     * The sequence is changed to a new character sequence
     * whose length is specified by the argument. For every nonnegative
     * index <i>k</i> less than <code>newLength</code>, the character at
     * index <i>k</i> in the new character sequence is the same as the
     * character at index <i>k</i> in the old sequence if <i>k</i> is less
     * than the length of the old character sequence; otherwise, it is the
     * null character <code>'&#92;u0000'</code>.
     *
     * In other words, if the {@code newLength} argument is less than
     * the current length, the length is changed to the specified length.
     * <p>
     * If the {@code newLength} argument is greater than or equal
     * to the current length, sufficient null characters
     * (<code>'&#92;u0000'</code>) are appended so that
     * length becomes the {@code newLength} argument.
     * <p>
     * The {@code newLength} argument must be greater than or equal
     * to {@code 0}.
     *
     * @param      newLength   the new length.
     */
	public void setLength(int newLength)
	{
        // Validates before growing, so a negative length leaves the builder unchanged.
        if (newLength < 0) {
            throw new StringIndexOutOfBoundsException(newLength);
        }
        ensureCapacityInternal(newLength);
        // Growing fills the new slots with '\0' because the array may still hold chars from
        // earlier, longer contents. Shrinking only lowers m_count and leaves the old chars in the
        // array.
        if (m_count < newLength) {
            Arrays.fill(m_chars, m_count, newLength, '\0');
        }
        m_count = newLength;
        updated();
	}
	
    /**
     * Returns the {@code char} value in this sequence at the specified index.
     * The first {@code char} value is at index {@code 0}, the next at index
     * {@code 1}, and so on, as in array indexing.
     * <p>
     * The index argument must be greater than or equal to
     * {@code 0}, and less than the length of this string builder.
     *
     * @param      index the index of the desired {@code char} value.
     * @return     the {@code char} value at the specified index.
     */
	@Override
    public char charAt(int index) {
        // The bound is m_count, not the capacity, so slots past the value are never readable.
        if ((index < 0) || (index >= m_count))
            throw new StringIndexOutOfBoundsException(index);
        return m_chars[index];
    }
	
    /**
     * Characters are copied from this sequence into the
     * destination character array {@code dst}. The first character to
     * be copied is at index {@code srcBegin}; the last character to
     * be copied is at index {@code srcEnd-1}. The total number of
     * characters to be copied is {@code srcEnd-srcBegin}. The
     * characters are copied into the subarray of {@code dst} starting
     * at index {@code dstBegin} and ending at index:
     * <p><blockquote><pre>
     *     dstBegin + (srcEnd-srcBegin) - 1
     * </pre></blockquote>
     *
     * @param      srcBegin   start copying at this offset.
     * @param      srcEnd     stop copying at this offset.
     * @param      dst        the array to copy the data into.
     * @param      dstBegin   offset into dst.
     * @throws     NullPointerException if {@code dst} is
     *             {@code null}.
     * @throws     IndexOutOfBoundsException if any of the following
     *             is true:
     *             <ul>
     *             <li>{@code srcBegin} is negative
     *             <li>{@code dstBegin} is negative
     *             <li>the {@code srcBegin} argument is greater than
     *             the {@code srcEnd} argument.
     *             <li>{@code srcEnd} is greater than
     *             {@code this.length()}.
     *             <li>{@code dstBegin+srcEnd-srcBegin} is greater than
     *             {@code dst.length}
     *             </ul>
     */
    public void getChars(int srcBegin, int srcEnd, char[] dst,
			int dstBegin) {
		if (srcBegin < 0) {
			throw new StringIndexOutOfBoundsException(srcBegin);
		}
		// Source bounds are checked here. A bad dst or dstBegin is left to System.arraycopy, which
		// throws IndexOutOfBoundsException.
		if ((srcEnd < 0) || (srcEnd > m_count)) {
			throw new StringIndexOutOfBoundsException(srcEnd);
		}
		if (srcBegin > srcEnd) {
			throw new StringIndexOutOfBoundsException("srcBegin > srcEnd");
		}
		System.arraycopy(m_chars, srcBegin, dst, dstBegin, srcEnd - srcBegin);	
	}
    
    /**
     * The character at the specified index is set to {@code ch}. This
     * string builder is altered to represent a new character sequence that is
     * identical to the old character sequence, except that it contains the
     * character {@code ch} at position {@code index}.
     * <p>
     * The index argument must be greater than or equal to
     * {@code 0}, and less than the length of this string builder.
     *
     * @param      index   the index of the character to modify.
     * @param      ch      the new character.
     * @throws     IndexOutOfBoundsException  if {@code index} is
     *             negative or greater than or equal to
     *             {@code length()}.
     */
    public void setCharAt(int index, char ch) {
        if ((index < 0) || (index >= m_count)) {
			throw new StringIndexOutOfBoundsException(index);
		}
        // updated() runs only when the stored char actually changes.
        if (m_chars[index]!=ch)
        {
        	m_chars[index] = ch;
        	updated();
        }
    }
    
    /**
     * Replaces every occurrence of <code>oldChar</code> with <code>newChar</code>.
     *
	 * @param 	oldChar	character to replace.
     * @param 	newChar	character to replace it with.
     */
    public void replaceChars(char oldChar, char newChar)
    {
    	// Replaces only within the current length, and the length does not change.
    	if (m_count>0)
    	{
    		for(int i=0;i<m_count;i++){
    			if (m_chars[i]==oldChar) m_chars[i] = newChar;
    		}
    	}
    }
    
    /**
     * Appends and converts any specified object to string.
     *
     * @param 	obj 	any object or null
     */
    public void append(Object obj) {
        // A null obj is not a CharSequence, so String.valueOf gives "null". CharSequences go
        // through the typed append that copies in bulk.
        if (obj instanceof CharSequence)
            append((CharSequence)obj);
        else
            append(String.valueOf(obj));
    }
	
	/**
     * Appends the specified string to this character sequence.
     * <p>
     * The characters of the {@code String} argument are appended, in
     * order, increasing the length of this sequence by the length of the
     * argument. If {@code str} is {@code null}, then the four
     * characters {@code "null"} are appended.
     * <p>
     * Let <i>n</i> be the length of this character sequence just prior to
     * execution of the {@code append} method. Then the character at index
     * <i>k</i> in the new character sequence is equal to the character at
     * index <i>k</i> in the old character sequence, if <i>k</i> is less than
     * <i>n</i>; otherwise, it is equal to the character at index <i>k-n</i>
     * in the argument {@code str}.
     *
     * @param      str   the string to append.
     */
	@Override
	public void append(String str) {
		if (str==null) {
			appendNull();
			return;
		}
        int len = str.length();
        // An empty string appends nothing and does not call updated().
        if (len>0) 
        {
        	ensureCapacityInternal(m_count + len);
	        str.getChars(0, len, m_chars, m_count);
	        m_count += len;
	        updated();
        }
	}
	
    /**
     * Null parts become "null". One capacity check covers both parts, and updated() runs once,
     * only if something was appended.
     */
    public void append(String first,String second) {
		if (first==null) first = "null";
		if (second==null) second = "null";
        int alen = first.length();
        int blen = second.length();
        if (alen>0||blen>0) 
        { 
            ensureCapacityInternal(m_count + alen + blen);
            if (alen>0) 
            {
            	first.getChars(0, alen, m_chars, m_count);
            	m_count += alen;
            }
            if (blen>0) 
            {
            	second.getChars(0, blen, m_chars, m_count);
            	m_count += blen;
            }
            updated();
        }
	}
	
    public void append(CharSequence first,CharSequence second) {
        // Reserves 4 chars for a null part because the single-argument append writes "null" for
        // it. Capacity is then reserved once for the total before both appends.
        int alen = (first==null) ? 4 : first.length();
        int blen = (second==null) ? 4 : second.length();
        if (alen>0||blen>0) 
        { 
            ensureCapacityInternal(m_count + alen + blen);
            if (alen>0) append(first);
            if (blen>0) append(second);
        }
	}
	
    public void append(CharSequence first,CharSequence second,CharSequence third) {
        // Same sizing as the two-part form: 4 chars per null part, one reservation for all three.
        int alen = (first==null) ? 4 : first.length();
        int blen = (second==null) ? 4 : second.length();
        int clen = (third==null) ? 4 : third.length();
        if (alen>0||blen>0||clen>0) 
        { 
            ensureCapacityInternal(m_count + alen + blen + clen);
            if (alen>0) append(first);
            if (blen>0) append(second);
            if (clen>0) append(third);
        }
	}
	
    /**
     * The trailing char is always written, so the value always grows by at least one and no empty
     * check is needed.
     */
    public void append(String first,String second, char third) {
		if (first==null) first = "null";
		if (second==null) second = "null";
        int alen = first.length();
        int blen = second.length();
        ensureCapacityInternal(m_count + alen + blen + 1);
        if (alen>0) 
        {
        	first.getChars(0, alen, m_chars, m_count);
        	m_count += alen;
        }
        if (blen>0) 
        {
        	second.getChars(0, blen, m_chars, m_count);
        	m_count += blen;
        }
        m_chars[m_count++]=third;
        updated();
    }
	
    /**
     * Null parts become "null". One capacity check covers all three, and nothing happens when all
     * are empty.
     */
    public void append(String first,String second, String third) {
		if (first==null) first = "null";
		if (second==null) second = "null";
		if (third==null) third = "null";
        int alen = first.length();
        int blen = second.length();
        int clen = third.length();
        if (alen>0||blen>0||clen>0) 
        { 
            ensureCapacityInternal(m_count + alen + blen + clen);
            if (alen>0) 
            {
            	first.getChars(0, alen, m_chars, m_count);
            	m_count += alen;
            }
            if (blen>0) 
            {
            	second.getChars(0, blen, m_chars, m_count);
            	m_count += blen;
            }
            if (clen>0) 
            {
            	third.getChars(0, clen, m_chars, m_count);
            	m_count += clen;
            }
            updated();
        }

	}

    /**
     * Appends the specified {@code StringBuffer} to this sequence.
     * <p>
     * The characters of the {@code StringBuffer} argument are appended,
     * in order, to this sequence, increasing the
     * length of this sequence by the length of the argument.
     * If {@code sb} is {@code null}, then the four characters
     * {@code "null"} are appended to this sequence.
     * <p>
     * Let <i>n</i> be the length of this character sequence just prior to
     * execution of the {@code append} method. Then the character at index
     * <i>k</i> in the new character sequence is equal to the character at
     * index <i>k</i> in the old character sequence, if <i>k</i> is less than
     * <i>n</i>; otherwise, it is equal to the character at index <i>k-n</i>
     * in the argument {@code sb}.
     *
     * @param      sb   the {@code StringBuffer} to append.
     */
	public void append(StringBuffer sb) {
        if (sb == null) {
            appendNull();
            return;
        }
        int len = sb.length();
        if (len>0) 
        {
	        ensureCapacityInternal(m_count + len);
	        sb.getChars(0, len, m_chars, m_count);
	        m_count += len;
	        updated();
        }
 	}

	/**
     * Appends the specified <code>pBaseStringBuilder</code> to this
     * sequence.
     * <p>
     * The characters of the <code>pBaseStringBuilder</code> argument are
     * appended, in order, to this sequence, increasing the
     * length of this sequence by the length of the argument. If
     * <code>asb</code> is <code>null</code>, then the four characters
     * <code>"null"</code> are appended to this sequence.
     * <p>
     * Let <i>n</i> be the length of this character sequence just prior to
     * execution of the <code>append</code> method. Then the character at index
     * <i>k</i> in the new character sequence is equal to the character at
     * index <i>k</i> in the old character sequence, if <i>k</i> is less than
     * <i>n</i>; otherwise, it is equal to the character at index <i>k-n</i>
     * in the argument <code>asb</code>.
     *
     * @param      asb   the <code>pBaseStringBuilder</code> to append.
     */
	public void append(pBaseStringBuilder asb) {
		if (asb == null) {
			appendNull();
			return;
		}
		int len = asb.length();
		if (len>0) 
		{
	        ensureCapacityInternal(m_count + len);
	        asb.getChars(0, len, m_chars, m_count);
	        m_count += len;
	        updated();
		}
	}
	
    public void append(StringBuilder asb) {
        if (asb == null) {
            appendNull();
            return;
        }
        int len = asb.length();
        if (len>0)
        {
	        ensureCapacityInternal(m_count + len);
	        asb.getChars(0, len, m_chars, m_count);
	        m_count += len;
	        updated();
        }
    }
	
    /**
     * Appends the specified {@code CharSequence} to this sequence.
     * <p>
     * The characters of the {@code CharSequence} argument are appended,
     * in order, increasing the length of this sequence by the length of the
     * argument.
     *
     * <p>The result of this method
     * is exactly the same as if it were an invocation of this.
     *
     * <pre>    this.append(s, 0, s.length());</pre>
     *
     * <p>If {@code s} is {@code null}, then the four characters
     * {@code "null"} are appended.
     *
     * @param s the {@code CharSequence} to append.
     */
	@Override
	public void append(CharSequence s) {
		// Strings and builders take a bulk copy path. Any other CharSequence is copied through the
		// range path.
		if (s == null) {
			appendNull();
		} else if (s instanceof String) {
			append((String)s);
		} else if (s instanceof pBaseStringBuilder) {
			append((pBaseStringBuilder)s);
		} else if (s instanceof StringBuilder) {
			append((StringBuilder)s);
	   } else {
		   append(s, 0, s.length());
		}
    }
	
    /**
     * Appends the four characters "null", used when the argument is null.
     */
    private void appendNull()
    {
        // Writes through a local index and sets m_count once, after all four chars are in place.
        int c = m_count;
        ensureCapacityInternal(c + 4);
        m_chars[c++] = 'n';
        m_chars[c++] = 'u';
        m_chars[c++] = 'l';
        m_chars[c++] = 'l';
        m_count = c;
        updated();
    }
	
    /**
     * Appends a subsequence of the specified {@code CharSequence} to this
     * sequence.
     * <p>
     * The characters of the {@code CharSequence} argument from {@code p_start}
     * to {@code p_end} are appended, in order, increasing the length of this
     * sequence by the length of the subsequence.
     * <p>
     * If {@code p_str} is {@code null}, then the four characters
     * {@code "null"} are appended.
     *
     * @param      p_str   the sequence to append.
     * @param      p_start  the starting index of the subsequence to be appended.
     * @param      p_end     the end index of the subsequence to be appended.
     * @throws     IndexOutOfBoundsException if
     *             {@code start} or {@code end} are negative, or
     *             {@code start} is greater than {@code end} or
     *             {@code end} is greater than {@code s.length()}
     */
	@Override
	public void append(CharSequence p_str, int p_start, int p_end) {
		if (p_str == null) {
			appendNull();
			return;
		}
		// checkRange throws for an invalid range and returns its length. An empty range appends
		// nothing and does not call updated().
		int len = pCharSequenceUtil.checkRange(p_str, p_start, p_end);
		if (len>0) appendImpl(p_str,p_start,p_end,len);
	}
	
    private void appendImpl(CharSequence p_str, int p_start, int p_end, int len) {

		ensureCapacityInternal(m_count + len);
	    // m_count advances by the number of chars the helper reports as copied.
	    m_count += pCharSequenceUtil_NoRangeCheck.getChars(p_str, p_start,p_end, m_chars, m_count);
		updated();
	}

	@Override
	public void append(char[] p_str) {
		if (p_str==null) {
			appendNull();
			return;
		}
		int len = p_str.length;
        if (len>0) 
        {
        	ensureCapacityInternal(m_count + len);
	        System.arraycopy(p_str, 0, m_chars, m_count, len);
	        m_count += len;
	        updated();
        }
	}

	/**
     * Decodes the specified bytes with the given charset and appends the result.
     * Malformed and unmappable input is replaced.
     *
     * @param      cs    the character set used for decoding.
     * @param      ba    the bytes to be decoded.
     * @param      off   offset in the byte array.
     * @param      len   number of bytes to decode.
     */
	public void append(Charset cs, byte[] ba, int off, int len) {
	   // A fresh decoder is made per call, so no decoder state carries over between calls.
	   CharsetDecoder cd = cs.newDecoder();
       // buffer size for the decoded chars, scaled by the maximum chars per byte
       int en = pStringCoding.scale(len, cd.maxCharsPerByte());
       char[] ca = new char[en];
       if (len == 0) {
          append(ca);
          return;
       }
       // With REPLACE for both malformed and unmappable input, bad bytes become the decoder's
       // replacement chars instead of errors.
       cd.onMalformedInput(CodingErrorAction.REPLACE)
         .onUnmappableCharacter(CodingErrorAction.REPLACE)
         .reset();
       // Decoders that implement the JDK's internal sun.nio.cs.ArrayDecoder decode straight from
       // the byte array into ca, without wrapping buffers.
       if (cd instanceof ArrayDecoder) {
           int clen = ((ArrayDecoder)cd).decode(ba, off, len, ca);
	       if (clen == en) {
	           append(ca);
	       } else {
		       if (clen >= en)  {
	               append(ca);
	        	   for(int i=en;i<clen;i++) append('\0');
	               return;
		       }
			   // When fewer chars than the buffer size were produced, only the decoded prefix of
			   // ca is appended.
			   append(ca, 0, clen);
	       }
           return;
       }
       // General path: the byte range is wrapped without copying and decoded into ca.
       ByteBuffer bb = ByteBuffer.wrap(ba, off, len);
       CharBuffer cb = CharBuffer.wrap(ca);
       try {
           // true marks the bytes as the whole input, and flush then emits any chars the decoder
           // still holds. Any result other than underflow is rethrown as an exception.
           CoderResult cr = cd.decode(bb, cb, true);
           if (!cr.isUnderflow())
               cr.throwException();
           cr = cd.flush(cb);
           if (!cr.isUnderflow())
               cr.throwException();
       } catch (CharacterCodingException x) {
           // Substitution is always enabled,
           // so this shouldn't happen
           throw new Error(x);
       }
      // The buffer position is the number of chars decoded.
      int clen = cb.position();
      if (clen == en) {
          append(ca);
      } else {
	  if (clen >= en) {
              append(ca);
	      for(int i=en;i<clen;i++)  append('\0');
	      return;
	  }
          append(ca, 0, clen);
      }
	}

    /**
     * Appends a part of the specified {@code char} array.
     *
     * @param      str   the {@code char[]} to be appended.
     * @param      offset   offset in the array.
     * @param      len   number of chars to append.
     */
	public void append(char[] str, int offset,int len) {
	   // Capacity grows only for a positive len. Array ranges are left to System.arraycopy, which
	   // throws IndexOutOfBoundsException for a bad offset or a negative length.
	   if (len>0) ensureCapacityInternal(m_count + len);
	   System.arraycopy(str, offset, m_chars, m_count, len);
	   m_count += len;
	   updated();
	}

	/**
     * Appends the string representation of the {@code boolean}
     * argument to the string builder.
     * <p>
     * The argument is converted to a string as if by the method
     * {@code String.valueOf}, and the characters of that
     * string are then appended to this sequence.
     *
     * @param   p_value   a {@code boolean}.
     */
	public void append(boolean p_value) {
		// Writes the literal chars directly after reserving 4 for "true" or 5 for "false".
		int i_len;
		if (p_value)
		{
			i_len = 4;
			ensureCapacityInternal(m_count + i_len);
			m_chars[m_count++] = 't';
			m_chars[m_count++] = 'r';
			m_chars[m_count++] = 'u';
			m_chars[m_count++] = 'e';
		}
		else
		{
			i_len = 5;
			ensureCapacityInternal(m_count + i_len);
			m_chars[m_count++] = 'f';
			m_chars[m_count++] = 'a';
			m_chars[m_count++] = 'l';
			m_chars[m_count++] = 's';
			m_chars[m_count++] = 'e';
		}
		updated();
	}

	/**
     * Appends the specified {@code char} to this sequence.
     *
     * @param   p_c   a {@code char}.
     */	
	@Override
	public void append(char p_c) {
		ensureCapacityInternal(m_count + 1);
		m_chars[m_count++] = p_c;
		updated();
	}

    /**
     * Removes the characters in a substring of this sequence.
     * The substring begins at the specified {@code start} and extends to
     * the character at index {@code end - 1} or to the end of the
     * sequence if no such character exists. If
     * {@code start} is equal to {@code end}, no changes are made.
     *
     * @param      start  The beginning index, inclusive.
     * @param      end    The ending index, exclusive.
     * @throws     StringIndexOutOfBoundsException  if {@code start}
     *             or {@code end} are negative, if
     *             {@code start} is greater than {@code end}.
     */
	public void delete(int start, int end) {
	   // An end past the length is clamped rather than rejected, and a start past the clamped end
	   // throws. Example: deleting (1, 3) from "abcdef" moves "def" down to index 1, giving "adef"
	   // with length 4. updated() runs even when nothing was removed.
	   if (start < 0)
	       throw new StringIndexOutOfBoundsException(start);
	   if (end > m_count)
	       end = m_count;
	   if (start > end)
	       throw new StringIndexOutOfBoundsException();
	   int len = end - start;
	   if (len>0)
	   {
	       System.arraycopy(m_chars, start+len, m_chars, start, m_count-end);
	       m_count -= len;
	   }
	   updated();
	}
	
    /**
     * Removes the {@code char} at the specified position in this
     * sequence. This sequence is shortened by one {@code char}.
     *
     * <p>Note: If the character at the given index is a supplementary
     * character, this method does not remove the entire character. If
     * correct handling of supplementary characters is required,
     * determine the number of {@code char}s to remove by calling
     * {@code Character.charCount(thisSequence.codePointAt(index))},
     * where {@code thisSequence} is this sequence.
     *
     * @param       index  Index of {@code char} to remove.
     * @exception StringIndexOutOfBoundsException  if the {@code index}
     *          is negative or greater than or equal to
     *          {@code length()}.
     */
	public void deleteCharAt(int index) {
	   if ((index < 0) || (index >= m_count))
	       throw new StringIndexOutOfBoundsException(index);
	   // Shifts the tail left by one. Removing the last char copies nothing.
	   System.arraycopy(m_chars, index+1, m_chars, index, m_count-index-1);
	   m_count--;
	   updated();
	}


	/**
     * Returns a new {@code String} that contains a subsequence of
     * characters currently contained in this builder.
     * The substring begins at the specified index and extends to the end of
     * this builder. 
     *
     * @param      start    The beginning index, inclusive.
     * @return     The new string.
     * @throws     StringIndexOutOfBoundsException  if {@code start} is
     *             less than zero, or greater than the length of this object.
     */
    public String substring(int start) {
        return substring(start, m_count);
    }

    /**
     * Returns a character sequence that is a subsequence of this sequence.
     *
     * <p> An invocation of this method of the form
     *
     * <pre>
     * obj.subSequence(begin, end)</pre>
     *
     * behaves in exactly the same way as the invocation
     *
     * <pre>
     * obj.substring(begin, end)</pre>
     *
     * This method is provided so that this class can
     * implement the {@link CharSequence} interface.
     *
     * @param      start   the start index, inclusive.
     * @param      end     the end index, exclusive.
     * @return     the specified subsequence.
     *
     * @throws  IndexOutOfBoundsException
     *          if {@code start} or {@code end} are negative,
     *          if {@code end} is greater than {@code length()},
     *          or if {@code start} is greater than {@code end}
     */
	@Override
	public CharSequence subSequence(int start, int end) {
		return substring(start,end);
	}
	
    /**
     * Returns a new {@code String} that contains a subsequence of
     * characters currently contained in this builder. The
     * substring begins at the specified {@code start} and
     * extends to the character at index {@code end - 1}.  
     *
     * @param      start    The beginning index, inclusive.
     * @param      end      The ending index, exclusive.
     * @return     The new string.
     * @throws     StringIndexOutOfBoundsException  if {@code start}
     *             or {@code end} are negative or greater than
     *             {@code length()}, or {@code start} is
     *             greater than {@code end}.
     */
    public String substring(int start, int end) {
        if (start < 0)
            throw new StringIndexOutOfBoundsException(start);
        if (end > m_count)
            throw new StringIndexOutOfBoundsException(end);
        if (start > end)
            throw new StringIndexOutOfBoundsException(end - start);
        if (start==0&&end==length()) return toString(); // optimization
        return pStringUtil_NoCheck.create(m_chars, start, end);
    }
	
    public int indexOf(char c) {
    	// Scans only the first m_count chars, so stale chars past the length never match.
    	if (m_chars!=null)
    	{
	    	for(int i=0;i<m_count;i++)
	    		if (m_chars[i]==c) return i;
	    	return -1;
    	}
    	return -1;
    }


    /**
     * Searches this builder for the specified {@code char},
     * starting at the specified index.
     *
     * @param p_start 	index for search start
     * @param c 		target char for search
     * @return The index of the first occurrence of the <code>char</code> in
     *         the character sequence represented by this object that
     *         occurs at a index equal to or after {@code p_start},
     *         or {@code -1} if the <code>char</code> does not occur.
     */
    public int indexOf(int p_start,char c) {
    	if (m_chars!=null)
    	{
	    	// Starts at p_start. A start at or past the length finds nothing.
	    	for(int i=p_start;i<m_count;i++)
	    		if (m_chars[i]==c) return i;
	    	return -1;
    	}
    	return -1;
    }

    /**
     * Compares only the specified range of characters with the given string.
     *
     * @param p_start 	index for compare start
     * @param p_end 	index for compare end
     * @param p_str 	target string to compare with
     * @return true for equal, false otherwise
     * @throws IndexOutOfBoundsException
     */
    public boolean equals(int p_start,int p_end,String p_str) {
    	if (m_chars!=null)
    	{
    		// The range must have exactly the string's length to match. A null p_str throws
    		// NullPointerException.
    		int i_len= p_str.length();
    		if (p_end-p_start!=i_len) return false;
    		if (p_end-p_start>m_count) return false;

        	for(int i=0;i<i_len;i++) 
        	{
        		if (m_chars[p_start+i]!=p_str.charAt(i)) return false;
        	}
        	return true;
    	}
    	return false;
    }

    /**
     * Inserts the string into this sequence at the position indicated
     * by {@code offset}. If {@code str} is {@code null}, the four
     * characters {@code "null"} are inserted.
     *
     * @param      offset   position at which to insert.
     * @param      str      the string to insert.
     * @throws     StringIndexOutOfBoundsException  if {@code offset}
     *             is negative or greater than {@code length()}.
     */
    public void insert(int offset, String str) {
        if ((offset < 0) || (offset > length()))
            throw new StringIndexOutOfBoundsException(offset);
        if (str == null) str = "null";
        int len = str.length();
        if (len>0) 
        {
	        ensureCapacityInternal(m_count + len);
	        // The tail shifts right by len before str is copied in, so the gap opens first;
	        // System.arraycopy handles the overlapping move. Example: inserting "cd" at 2 into
	        // "abef" moves "ef" to index 4, then writes "cd", giving "abcdef".
	        System.arraycopy(m_chars, offset, m_chars, offset + len, m_count - offset);
	        str.getChars(0, str.length(), m_chars, offset);
	        m_count += len;
	        updated();
        }
    }
    
    /**
     * Inserts all characters of the {@code str} array into this sequence
     * at the position indicated by {@code offset}. The length of this
     * sequence increases by the length of the array.
     *
     * @param      offset   position at which to insert.
     * @param      str      A {@code char} array.
     * @throws     StringIndexOutOfBoundsException  if {@code offset}
     *             is negative or greater than {@code length()}.
     */
	public void insert(int offset, char[] str) {
        if ((offset < 0) || (offset > length()))
            throw new StringIndexOutOfBoundsException(offset);
        int len = str.length;
        if (len>0) 
        {
	        ensureCapacityInternal(m_count + len);
	        System.arraycopy(m_chars, offset, m_chars, offset + len, m_count - offset);
	        System.arraycopy(str, 0, m_chars, offset, len);
	        m_count += len;
	        updated();
        }
    }

    public void insert(int dstOffset, CharSequence s) {
        // A null sequence is inserted as "null". Strings go to the bulk insert, and other
        // sequences go through the range insert.
        if (s == null)
            s = "null";
        if (s instanceof String)
                insert(dstOffset, (String)s);
        else
            insert(dstOffset, s, 0, s.length());
	}

    public void insert(int dstOffset, CharSequence s, int start, int end) {
        if (s == null)
            s = "null";
        // Both the offset and the source range are checked before any char moves, so a failed call
        // leaves the builder unchanged.
        if ((dstOffset < 0) || (dstOffset > this.length()))
            throw new IndexOutOfBoundsException("Invalid offset: ".concat(pString.toString(dstOffset)));
        if ((start < 0) || (end < 0) || (start > end) || (end > s.length()))
            throw new IndexOutOfBoundsException(pStringUtil.concat(
                "start ", pString.toString(start), 
                ", end ", pString.toString(end), 
                ", s.length() ", pString.toString(s.length())));
        int len = end - start;
        if (len>0) 
        {
	        ensureCapacityInternal(m_count + len);
	        System.arraycopy(m_chars,dstOffset, m_chars, dstOffset + len, m_count - dstOffset);
	        // An arbitrary CharSequence is copied one char at a time through charAt into the gap.
	        for (int i=start; i<end; i++)
	            m_chars[dstOffset++] = s.charAt(i);
	        m_count += len;
	        updated();
        }
	}

    /**
     * Inserts the string representation of the {@code boolean}
     * argument into this string builder.
     * The second argument is converted to a string as if by the method
     * {@code String.valueOf}, and the characters of that
     * string are then inserted into this sequence at the indicated
     * offset.
     * <p>
     * The offset argument must be greater than or equal to
     * {@code 0}, and less than or equal to the length of this
     * sequence.
     *
     * @param      offset   the offset.
     * @param      b   a {@code boolean}.
     * @exception StringIndexOutOfBoundsException  if the offset is invalid.
     */
	public void insert(int offset, boolean b) {
        insert(offset, String.valueOf(b));
	}


    /**
     * Inserts the <code>char</code> argument into the string builder.
     * <p>
     * The second argument is inserted into the contents of this string builder at
     * the position indicated by {@code offset}.
     * The {@code offset} argument must be greater than or equal to {@code 0},
     * and less than or equal to the length of this sequence.
     *
     * @param      offset   the offset.
     * @param      c   a <code>char</code>.
     * @exception IndexOutOfBoundsException  if the offset is invalid.
     */

	public void insert(int offset, char c) {
        // offset is not checked here. System.arraycopy throws IndexOutOfBoundsException when
        // offset is negative or past the length, after the capacity may already have grown.
        ensureCapacityInternal(m_count + 1);
    	System.arraycopy(m_chars, offset, m_chars, offset+1, m_count - offset);
        m_chars[offset] = c;
        m_count += 1;
        updated();
	}
	
    /**
     * Returns a string representing the data in this sequence.
     * A new {@code String} object is allocated and initialized to
     * contain the character sequence currently represented by this
     * object. This {@code String} is then returned. Subsequent
     * changes to this sequence do not affect the contents of the
     * {@code String}.
     *
     * @return  a string representation of this sequence of characters.
     */
	@Override
    public String toString() {
        // Copies only the first m_count chars into a new String, so later changes do not affect
        // it.
        return pStringUtil_NoCheck.create(m_chars, 0, m_count, null);
    }
	
    /**
     * Returns internal buffer contents as bytes
     * @param p_charsetName
     */
	@Override
	public byte[] getBytes(Charset p_charsetName) {
		// Encodes only the first m_count chars, never the spare capacity.
		return pStringCoding.encode(p_charsetName, m_chars, 0, m_count);
	}

	/**
	 * Returns internal buffer contents as bytes in the platform default charset
	 */
	@Override
	public byte[] getBytes() {
		return getBytes(Charset.defaultCharset());
	}

	/**
	 * Returns internal buffer contents as bytes
	 * @param p_charsetName
	 * @throws UnsupportedEncodingException if the charset is not known
	 */
	@Override
	public byte[] getBytes(String p_charsetName) throws UnsupportedEncodingException {
		try {
			return getBytes(Charset.forName(p_charsetName));
		} catch (IllegalArgumentException ex) {
			throw new UnsupportedEncodingException(p_charsetName);
		}
	}


    /**
     * Appends the string representation of the
     * argument to the string builder.
     * <p>
     * The argument is converted to a string as if by the method
     * {@code String.valueOf}, and the characters of that
     * string are then appended to this sequence.
     *
     * @param   i   an {@code int}.
     */
	@Override
	public void append(int i) {
		// Integer.MIN_VALUE is appended as a literal because its magnitude cannot be held in a
		// positive int.
		if (Integer.MIN_VALUE == i) {
            append("-2147483648");
            return;
        }
        
		// The third argument to getChars is the end index. The digits are written backwards so the
		// last digit lands just before spaceNeeded, and m_count then jumps straight to it. For 42
		// appended to a 3-char builder, the digits fill indices 3 and 4 and m_count becomes 5.
		final int spaceNeeded = m_count + pIntegerUtil.stringSize(i);
        ensureCapacityInternal(spaceNeeded);
        pIntegerUtil.getChars(i, m_chars, spaceNeeded);
        m_count = spaceNeeded;   
        updated();
    }

    /**
     * Appends the string representation of the
     * argument to the string builder.
     * <p>
     * The argument is converted to a string as if by the method
     * {@code String.valueOf}, and the characters of that
     * string are then appended to this sequence.
     *
     * @param   l   a {@code long}.
     */
	@Override
    public void append(long l) {
        // Long.MIN_VALUE is appended as a literal because its magnitude cannot be held in a
        // positive long.
        if (Long.MIN_VALUE == l) {
            append("-9223372036854775808");
            return;
        }
 
		final int spaceNeeded = m_count + pLongUtil.stringSize(l);
        ensureCapacityInternal(spaceNeeded);
        pLongUtil.getChars(l, m_chars, spaceNeeded);
        m_count = spaceNeeded;
        updated();
    }

	 /**
     * Replaces the characters in a substring of this sequence
     * with characters in the specified {@code String}. The substring
     * begins at the specified {@code start} and extends to the character
     * at index {@code end - 1} or to the end of the
     * sequence if no such character exists. First the
     * characters in the substring are removed and then the specified
     * {@code String} is inserted at {@code start}. (This
     * sequence will be lengthened to accommodate the
     * specified String if necessary.)
     *
     * @param      start    The beginning index, inclusive.
     * @param      end      The ending index, exclusive.
     * @param      str   String that will replace previous contents.
     * @throws     StringIndexOutOfBoundsException  if {@code start}
     *             is negative, greater than {@code length()}, or
     *             greater than {@code end}.
     */

	public void replace(int start, int end, String str) {
        // start is validated against the current length first. An end past the length is then
        // clamped rather than rejected.
        if (start < 0)
            throw new StringIndexOutOfBoundsException(start);
        if (start > m_count)
            throw new StringIndexOutOfBoundsException("start > length()");
        if (start > end)
            throw new StringIndexOutOfBoundsException("start > end");
 
		if (end > m_count)
            end = m_count;
        int len = str.length();
        // newCount is the old length plus the new text minus the removed range. Example: replacing
        // (0, 5) of "hello world" with "hi" gives 11 + 2 - 5 = 8. " world" moves from index 5 to
        // 2, then "hi" is written at 0.
        int newCount = m_count + len - (end - start);
        ensureCapacityInternal(newCount);

		// The tail moves before str is written, so the write cannot overwrite chars that still
		// have to move.
		System.arraycopy(m_chars, end, m_chars, start + len, m_count - end);
        str.getChars(0, len, m_chars, start);
        m_count = newCount;   
        updated();
    }
	
	 /**
     * Replaces the characters in a substring of this sequence
     * with characters in the specified range of {@code String}. The substring
     * begins at the specified {@code start} and extends to the character
     * at index {@code end - 1} or to the end of the
     * sequence if no such character exists. First the
     * characters in the substring are removed and then the specified
     * range of {@code str} is inserted at {@code start}. (This
     * sequence will be lengthened to accommodate the
     * specified String if necessary.)
     *
     * @param      start    The beginning index, inclusive.
     * @param      end      The ending index, exclusive.
     * @param      str   String that will replace previous contents.
     * @param      p_start  first index in {@code str}, inclusive.
     * @param      p_end    last index in {@code str}, exclusive.
     * @throws     StringIndexOutOfBoundsException  if {@code start}
     *             is negative, greater than {@code length()}, or
     *             greater than {@code end}.
     */

	public void replace(int start, int end, String str, int p_start, int p_end) {
        if (start < 0)
            throw new StringIndexOutOfBoundsException(start);
        if (start > m_count)
            throw new StringIndexOutOfBoundsException("start > length()");
        if (start > end)
            throw new StringIndexOutOfBoundsException("start > end");
 
		if (end > m_count) end = m_count;
        // Only str[p_start, p_end) is inserted, and str.getChars throws for an invalid source
        // range.
        int len = p_end - p_start;
        int newCount = m_count + len - (end - start);
        ensureCapacityInternal(newCount);

		System.arraycopy(m_chars, end, m_chars, start + len, m_count - end);
        str.getChars(p_start, p_end, m_chars, start);
        m_count = newCount;   
        updated();
    }

    /**
	 * Appends the specified string converted to lower case using the default locale.
	 */
	public void appendLowerCase(String p_str) {
		// Scans for the first char that changes under lower casing. The unchanged prefix is copied
		// as is, and only the rest goes through the slower conversion. If nothing changes, the
		// whole string is copied in one step. A null string appends "null".
		if (p_str==null) {
	         appendNull();
	         return;
	     }
	     int i_len = p_str.length();
	     if (i_len>0)
	     {
	         int firstUpper = 0;
	      
	         // Now check for surrogates
	         for (; firstUpper < i_len; ) {
	             char c = p_str.charAt(firstUpper);
	             // A high surrogate is tested as a full code point and skipped by its char count,
	             // so pairs are never split.
	             if ((c >= Character.MIN_HIGH_SURROGATE) && (c <= Character.MAX_HIGH_SURROGATE)) {
	                 int supplChar = p_str.codePointAt(firstUpper);
	                 if (supplChar != Character.toLowerCase(supplChar))
	                 {
	                 	append(p_str,0,firstUpper);
	                 	if ((i_len-firstUpper)>0) appendLowerCaseImpl(p_str,firstUpper,i_len,Locale.getDefault());
	                     return;
	                 }
	                 firstUpper += Character.charCount(supplChar);
	             } else {
	                 if (c != Character.toLowerCase((int) c)) // Now check native char
	                 {
	                	append(p_str,0,firstUpper);
	                 	if ((i_len-firstUpper)>0) appendLowerCaseImpl(p_str,firstUpper,i_len,Locale.getDefault());
	                 	return;
	                 }
	                 firstUpper++;
	             }
	         }

	         /* No char changed case. */
	         ensureCapacityInternal(m_count + i_len);
	         p_str.getChars(0, i_len, m_chars, m_count);
	         m_count += i_len;
	         updated();
	     }
	}

	/**
	 * Appends the specified range of the string converted to lower case using the default locale.
	 */
	public void appendLowerCase(String p_str,int p_start, int p_end) {
		// Same as appendLowerCase(String) but over p_str[p_start, p_end). The range is checked
		// first, and an empty range appends nothing.
		if (p_str==null) {
	         appendNull();
	         return;
	     }
	     int i_len = pCharSequenceUtil.checkRange(p_str, p_start, p_end);
	     if (i_len>0)
	     {
	         int firstUpper = p_start;
	      
	         // Now check for surrogates
	         for (; firstUpper < p_end; ) {
	             char c = p_str.charAt(firstUpper);
	             if ((c >= Character.MIN_HIGH_SURROGATE) && (c <= Character.MAX_HIGH_SURROGATE)) {
	                 int supplChar = p_str.codePointAt(firstUpper);
	                 if (supplChar != Character.toLowerCase(supplChar))
	                 {
	                 	append(p_str,p_start,firstUpper);
	                 	if ((p_end-firstUpper)>0) appendLowerCaseImpl(p_str,firstUpper,p_end,Locale.getDefault());
	                     return;
	                 }
	                 firstUpper += Character.charCount(supplChar);
	             } else {
	                 if (c != Character.toLowerCase((int) c)) // Now check native char
	                 {
	                	append(p_str,p_start,firstUpper);
	                 	if ((p_end-firstUpper)>0) appendLowerCaseImpl(p_str,firstUpper,p_end,Locale.getDefault());
	                 	return;
	                 }
	                 firstUpper++;
	             }
	         }

	         /* No char changed case. */
	         appendImpl(p_str,p_start,p_end,i_len);
	     }
	}
	
 	/**
 	 * Converts p_str[firstUpper, p_end) to lower case in a private array, then appends it in one
 	 * call. result starts with one slot per source char. resultOffset counts the extra chars that
 	 * expanding mappings have added so far, so the write position for source index i is i -
 	 * firstUpper + resultOffset. Example: converting 5 chars where the char at relative index 1
 	 * lowers to 2 chars grows result from 5 to 6 slots. Every later write lands one slot to the
 	 * right, and 5 + 1 = 6 chars are appended.
 	 */
 	private void appendLowerCaseImpl(String p_str,int firstUpper,int p_end,Locale locale) {
        char[] result = new char[p_end - firstUpper];
        int resultOffset = 0;  // result may grow, so i-firstUpper+resultOffset
                               // is the write location in result
 
        // Turkish, Azeri and Lithuanian need locale-specific conversion
        String lang = locale.getLanguage();
        boolean localeDependent =
            (lang == "tr" || lang == "az" || lang == "lt");
        // We are now ready to convert to lower case the part that
        // really needs conversion
        for (int i = firstUpper; i < p_end;) {
            int srcChar =  p_str.charAt(i);
            int srcCount;
            // A high surrogate starts a pair, so the full code point is converted and the pair is
            // never split.
            if ((char)srcChar >= Character.MIN_HIGH_SURROGATE &&
                (char)srcChar <= Character.MAX_HIGH_SURROGATE) {
                srcChar =  p_str.codePointAt(i);
                srcCount = Character.charCount(srcChar);
            } else {
                srcCount = 1;
            }
            int lowerChar;
            // Capital sigma lowers differently at the end of a word. Like the locale-dependent
            // languages, it goes through the helper that looks at the neighbouring chars in p_str.
            if (localeDependent || srcChar=='\u03A3') {
                // Locale-dependent cases and the final sigma rule
                // need the surrounding context
                lowerChar = pConditionalSpecialCasing.toLowerCaseEx(p_str, i,locale);
            } else {
                lowerChar = Character.toLowerCase(srcChar);
            }
            // ERROR means the special casing helper found that this char lowers to more than one
            // char. A result at or above MIN_SUPPLEMENTARY_CODE_POINT needs two chars. Both cases
            // break the one-slot-per-char layout, so they are written from a char array.
            if ((lowerChar == ERROR)
                || (lowerChar >= Character.MIN_SUPPLEMENTARY_CODE_POINT)) {
                char[] mapChars;
                if (lowerChar == ERROR) {
                    mapChars = pConditionalSpecialCasing.toLowerCaseCharArray(p_str, i,locale);
                } else {
                    // A surrogate pair that lowers to another supplementary code point writes
                    // exactly two chars into the two slots it already had. toChars returns 2 and
                    // srcCount is 2, so resultOffset stays the same and result does not grow.
                    if (srcCount==2) {
                        resultOffset += Character.toChars(lowerChar, result, i-firstUpper+resultOffset) - srcCount;
                        i += srcCount;
                        continue;
                    }
                    mapChars = Character.toChars(lowerChar);
                }
 
                // Grow result if needed
                int mapLen = mapChars.length;
                // Grows by exactly the extra chars. Only the part already written is copied over,
                // because later iterations fill the rest.
                if (mapLen > srcCount) {
                    char[] result2 = new char[result.length + mapLen - srcCount];
                    System.arraycopy(result, 0, result2, 0, i-firstUpper+resultOffset);
                    result = result2;
                }
                for (int x=0; x<mapLen; ++x) {
                    result[i+resultOffset+x-firstUpper] = mapChars[x];
                }
                resultOffset += (mapLen - srcCount);
            } else {
                result[i+resultOffset-firstUpper] = (char)lowerChar;
            }
            i += srcCount;
        }
        append(result, 0,p_end - firstUpper + resultOffset);
    }
 	
 	/**
	 * Appends the specified range of the string converted to upper case.
	 */
	public void appendUpperCase(String p_str,int p_start, int p_end) {
		// A null string appends "null". Otherwise the range is checked before any conversion.
		if (p_str==null) {
	         appendNull();
	         return;
	     }
	     int i_len = pCharSequenceUtil.checkRange(p_str, p_start, p_end);
	     appendUpperCaseImpl(p_str, p_start, p_end,i_len);
	}
	
	/**
	 * At each char that changes, the unchanged prefix and the converted char are appended, and the
	 * scan goes on over the rest of the range. What follows the last changed char, or the whole
	 * range if nothing changes, is copied in one step.
	 */
	private void appendUpperCaseImpl(String p_str,int p_start, int p_end,int i_len) {
		if (i_len>0)
	     {
	         int srcCount;
	         for (int firstLower=p_start; firstLower<p_end; firstLower+=srcCount) {
	     		int c = p_str.charAt(firstLower);
	     		if ((c >= Character.MIN_HIGH_SURROGATE) && (c <= Character.MAX_HIGH_SURROGATE)) {
	     		    c = p_str.codePointAt(firstLower);
	     		    srcCount = Character.charCount(c);
	     		} else {
	     		    srcCount = 1;
	     		}
	     		int upperCh = Character.toUpperCase(c);
	     		if (c!=upperCh)
	     		{
	     			// copy the unchanged prefix, convert this char and continue with the rest
	     			append(p_str,p_start,firstLower);
	     			append((char)upperCh);
	     			p_start=firstLower+srcCount;
	     		}
	         }

	         /* No char changed case in the rest. */
	         append(p_str,p_start,p_end);
	     }
	}

	/**
	 * Writes internal buffer to writer in full, not appending ending zero.
	 *
	 * @param i_writer
	 * @throws IOException
	 */
	public void write(Writer i_writer) throws IOException {
		// Writes only the value, not the spare capacity. An empty builder writes nothing.
		if (m_count >0)
			i_writer.write(m_chars,0,m_count);
	}
	
	/**
	 * Called after each modification; subclasses may override.
	 */
	protected void updated()
	{
	}
	
	/**
	 * Copies p_str[p_start, p_end) into p_buf at p_offset. No range checks are done here beyond
	 * those of the called getChars or charAt.
	 */
	public static void append(CharSequence p_str,int p_start, int p_end,char[] p_buf,int p_offset) 
	{
		if (p_str instanceof String) {
	        ((String) p_str).getChars(p_start, p_end, p_buf, p_offset);
		}
		if (p_str instanceof pBaseStringBuilder) ((pBaseStringBuilder) p_str).getChars(p_start, p_end, p_buf, p_offset);
		else if (p_str instanceof StringBuilder) ((StringBuilder) p_str).getChars(p_start, p_end, p_buf, p_offset); 
		else if (p_str instanceof StringBuffer) ((StringBuffer) p_str).getChars(p_start, p_end, p_buf, p_offset);
		else
		{
 			for(int i=p_start,j=p_offset; i< p_end;i++,j++){
 				p_buf[j] = p_str.charAt(i);
			}
		}
	}

    /**
     * Returns a hash code for this string. The hash code for a
     * <code>String</code> object is computed as
     * <blockquote><pre>
     * s[0]*31<sup>(n-1)</sup> + s[1]*31<sup>(n-2)</sup> + ... + s[n-1]
     * </pre></blockquote>
     * using <code>int</code> arithmetic, where <code>s[i]</code> is the
     * <i>i</i>th character of the string, <code>n</code> is the length of
     * the string, and <code>^</code> indicates exponentiation.
     * (The hash value of the empty string is zero.)
     *
     * @return  a hash code value for this object.
     */
	@Override
    public int hashCode() {
        // The hash is computed from the current chars, so it changes whenever the builder is
        // modified. A builder used as a hash key must not change while stored.
        return pCharSequenceUtil.hashCode(0, this);
    }
	
    /**
     * Compares this string to the specified object.
     * The result is <code>true</code> if and only if the argument is not
     * <code>null</code>, is an <code>pBaseStringBuilder</code> or <code>CharSequence</code>
     * and contains a character by character equivalence.
     *
     * @param   p_obj   The object to compare this builder with.
     * @return  <code>true</code> if the contents are equal;
     *          <code>false</code> otherwise.
     */
	@Override
	public boolean equals(Object p_obj) {
		// Another builder is compared directly on its arrays up to m_count. Other sequences go
		// through pCharSequenceUtil.equals. Anything else, including null, falls through to
		// Object.equals identity.
		if (p_obj instanceof pBaseStringBuilder) {
			if (((pBaseStringBuilder)p_obj).m_count==m_count)
			{
			for(int i=0;i<m_count;i++){
				if (((pBaseStringBuilder)p_obj).m_chars[i]!=m_chars[i]) return false;
			}
			return true;
			}
			else return false;
		}
		else if  (p_obj instanceof CharSequence) return pCharSequenceUtil.equals((CharSequence)p_obj, this);
		else return super.equals(p_obj);
	}
	
    /**
     * Compares this string to the specified object.
     * The result is <code>true</code> if and only if the argument is not
     * <code>null</code>, is an <code>pBaseStringBuilder</code> or <code>CharSequence</code>
     * and contains a character by character equivalence.
     *
     * @param   p_obj   The sequence to compare this builder with.
     * @return  <code>true</code> if the contents are equal;
     *          <code>false</code> otherwise.
     */
	public boolean equals(CharSequence p_obj) {
		// This overload is picked at compile time when the argument's static type is CharSequence.
		// It follows the same rules as equals(Object), and null gives false.
		if (p_obj instanceof pBaseStringBuilder) {
			if (((pBaseStringBuilder)p_obj).m_count==m_count)
			{
			for(int i=0;i<m_count;i++){
				if (((pBaseStringBuilder)p_obj).m_chars[i]!=m_chars[i]) return false;
			}
			return true;
			}
			else return false;
		}
		else if  (p_obj instanceof CharSequence) return pCharSequenceUtil.equals(p_obj, this);
		else return super.equals(p_obj);
	}

	/**
     * Removes all characters and overwrites the existing space with '\0'.
     */
	public void clear() {
		// Fills the whole array, including stale chars past the length from earlier shrinks,
		// before the length is reset.
		Arrays.fill(m_chars, '\0');
		setLength(0);
	}

	/**
	 * Uses external <code>p_sb</code> pBaseStringBuilder as optimized multi strings builder.
	 * <li>reusing one buffer
	 *
	 * @param p_sb StringBuilder for use
	 * @param p_a CharSequence to append
	 * @param p_b CharSequence to append
	 * @return Optimized appended string.
	 */
	public static String append(pBaseStringBuilder p_sb,CharSequence p_a,CharSequence p_b)
	{
		// These static helpers reuse the given builder. Its previous contents are discarded, and
		// the result is returned as a new String, so the builder can serve the next call.
		p_sb.setLength(0);
		p_sb.append(p_a,p_b);
		return p_sb.toString();
	}
	
	/**
	 * Uses external <code>p_sb</code> pBaseStringBuilder as optimized multi strings builder.
	 * <li>reusing one buffer
	 *
	 * @param p_sb StringBuilder for use
	 * @param p_a CharSequence to append
	 * @param p_b long to append
	 * @return Optimized appended string.
	 */
	public static String append(pBaseStringBuilder p_sb,CharSequence p_a,long p_b)
	{
	     // Long.MIN_VALUE is forwarded as a literal string, matching append(long).
	     if (Long.MIN_VALUE == p_b) { return append(p_sb,p_a,"-9223372036854775808"); }
		
	     // Reserves the combined length, counting 4 for a null p_a since it appends as "null".
	     // setLength(0) afterwards does not shrink the array, so the reservation holds.
	     p_sb.ensureCapacity((p_a==null ? 4 : p_a.length()) + pLongUtil.stringSize(p_b));
		 p_sb.setLength(0);
		 p_sb.append(p_a);
		 p_sb.append(p_b);
		 return p_sb.toString();
	}
	
	/**
	 * Uses external <code>p_sb</code> pBaseStringBuilder as optimized multi strings builder.
	 * <li>reusing one buffer
	 *
	 * @param p_sb StringBuilder for use
	 * @param p_a CharSequence to append
	 * @param p_b CharSequence to append
	 * @param p_c int to append
	 * @return Optimized appended string.
	 */
	public static String append(pBaseStringBuilder p_sb,CharSequence p_a,CharSequence p_b,int p_c)
	{
	     // Integer.MIN_VALUE is forwarded as a literal string, matching append(int).
	     if (Integer.MIN_VALUE == p_c) { return append(p_sb,p_a,p_b,"-2147483648"); }
	     			
	     p_sb.ensureCapacity((p_a==null ? 4 : p_a.length()) + (p_b==null ? 4 : p_b.length()) + pIntegerUtil.stringSize(p_c));
		 p_sb.setLength(0);
		 p_sb.append(p_a);
		 p_sb.append(p_b);
		 p_sb.append(p_c);
		 return p_sb.toString();
	}
	
	/**
	 * Uses external <code>p_sb</code> pBaseStringBuilder as optimized multi strings builder.
	 * <li>reusing one buffer
	 *
	 * @param p_sb StringBuilder for use
	 * @param p_a CharSequence to append
	 * @param p_b CharSequence to append
	 * @param p_c long to append
	 * @return Optimized appended string.
	 */
	public static String append(pBaseStringBuilder p_sb,CharSequence p_a,CharSequence p_b,long p_c)
	{
	     if (Long.MIN_VALUE == p_c) { return append(p_sb,p_a,p_b,"-9223372036854775808"); }
	     			
	     p_sb.ensureCapacity((p_a==null ? 4 : p_a.length()) + (p_b==null ? 4 : p_b.length()) + pLongUtil.stringSize(p_c));
		 p_sb.setLength(0);
		 p_sb.append(p_a);
		 p_sb.append(p_b);
		 p_sb.append(p_c);
		 return p_sb.toString();
	}
	
	/**
	 * Uses external <code>p_bs</code> pBaseStringBuilder as optimized multi strings builder.
	 * <li>reusing one buffer
	 *
	 * @param p_bs StringBuilder for use
	 * @param p_a String to append
	 * @param p_b String to append
	 * @param p_c String to append
	 * @return Optimized appended string.
	 */
	public static String append(pBaseStringBuilder p_bs,CharSequence p_a,CharSequence p_b,CharSequence p_c)
	{
		// Nulls become "null" up front, so their lengths are known for the single capacity
		// reservation.
		if (p_a == null) p_a = "null";
		if (p_b == null) p_b = "null";
		if (p_c == null) p_c = "null";

		p_bs.setLength(0);
		final int i_lena = p_a.length();
		final int i_lenb = p_b.length();
		final int i_lenc = p_c.length();
		p_bs.ensureCapacity(i_lena + i_lenb + i_lenc);
		p_bs.append(p_a);
		p_bs.append(p_b);	
		p_bs.append(p_c);
		return p_bs.toString(); 
	}
	
	/**
	 * Uses external <code>p_bs</code> pBaseStringBuilder as optimized multi strings builder.
	 * <li>reusing one buffer
	 *
	 * @param p_bs StringBuilder for use
	 * @param p_a String to append
	 * @param p_b String to append
	 * @param p_c String to append
	 * @param p_d String to append
	 * @return Optimized appended string.
	 */
	public static String append(pBaseStringBuilder p_bs,CharSequence p_a,CharSequence p_b,CharSequence p_c,CharSequence p_d)
	{
		if (p_a == null) p_a = "null";
		if (p_b == null) p_b = "null";
		if (p_c == null) p_c = "null";
		if (p_d == null) p_d = "null";

		p_bs.setLength(0);
		final int i_lena = p_a.length();
		final int i_lenb = p_b.length();
		final int i_lenc = p_c.length();
		final int i_lend = p_d.length();
		p_bs.ensureCapacity(i_lena + i_lenb + i_lenc + i_lend);
		p_bs.append(p_a);
		p_bs.append(p_b);	
		p_bs.append(p_c);
		p_bs.append(p_d);
		return p_bs.toString(); 
	}
	
	/**
	 * Uses external <code>p_bs</code> pBaseStringBuilder as optimized multi strings builder.
	 * <li>reusing one buffer
	 *
	 * @param p_bs StringBuilder for use
	 * @param p_a String to append
	 * @param p_b String to append
	 * @param p_c String to append
	 * @param p_d String to append
	 * @param p_e String to append
	 * @return Optimized appended string.
	 */
	public static String append(pBaseStringBuilder p_bs,CharSequence p_a,CharSequence p_b,CharSequence p_c,CharSequence p_d,CharSequence p_e)
	{
		if (p_a == null) p_a = "null";
		if (p_b == null) p_b = "null";
		if (p_c == null) p_c = "null";
		if (p_d == null) p_d = "null";
		if (p_e == null) p_e = "null";

		p_bs.setLength(0);
		final int i_lena = p_a.length();
		final int i_lenb = p_b.length();
		final int i_lenc = p_c.length();
		final int i_lend = p_d.length();
		final int i_lene = p_e.length();
		p_bs.ensureCapacity(i_lena + i_lenb + i_lenc + i_lend + i_lene);
		p_bs.append(p_a);
		p_bs.append(p_b);	
		p_bs.append(p_c);
		p_bs.append(p_d);	
		p_bs.append(p_e);	
		return p_bs.toString(); 
	}
	
	/**
	 * Uses external <code>p_sb</code> pBaseStringBuilder as optimized multi strings builder.
	 * <li>reusing one buffer
	 *
	 * @param p_sb StringBuilder for use
	 * @param p_a CharSequence to append
	 * @param p_b CharSequence to append
	 * @param p_bstart int index where append from <code>p_b</code> starts
	 * @param p_bend int index where append from <code>p_b</code> ends
	 * @param p_c CharSequence to append
	 * @return Optimized appended string.
	 */
	public static String append(pBaseStringBuilder p_sb,CharSequence p_a,CharSequence p_b,int p_bstart, int p_bend,CharSequence p_c)
	{
		// The range of p_b is checked before p_sb is touched, so an invalid range leaves p_sb as
		// it was.
		int i_blen = pCharSequenceUtil.checkRange(p_b, p_bstart, p_bend);
		p_sb.ensureCapacity((p_a==null ? 4 : p_a.length()) + i_blen + (p_c==null ? 4 : p_c.length()));
		p_sb.setLength(0);
		p_sb.append(p_a);
		p_sb.append(p_b,p_bstart,p_bend);
		p_sb.append(p_c);
		return p_sb.toString();	
	}
	
    /**
     * Thread local instance for string building without repeated allocation.
     */
	private static final ThreadLocal<pBaseStringBuilder> TL_SHARED = new ThreadLocal<pBaseStringBuilder>(){
		@Override
		protected pBaseStringBuilder initialValue() {
        	return new pBaseStringBuilder();
        }
		};
	
    /**
     * Returns the cleared string builder shared by the current thread.
     */
	public static pBaseStringBuilder getThreadLocal()
	{
		// Each thread gets its own builder, created on first use. It is cleared on every call but
		// keeps its grown capacity. A nested call on the same thread gets the same instance and
		// resets it, so the caller must finish with the contents, for example by taking
		// toString(), before any callee calls getThreadLocal.
		pBaseStringBuilder i_r = TL_SHARED.get();
		i_r.setLength(0);
		return i_r;
	}

	/**
	 * Appends the specified range of the sequence with leading and trailing characters trimmed.
	 */
	public void appendTrim(CharSequence p_str,int p_offset, int p_endIndex) {
		// checkRange runs first, so an invalid range throws even when nothing would be appended.
		// When pString.isValid reports false for the range, nothing is appended. The end is
		// trimmed from the new start, so trimEnd does not rescan chars already trimmed at the
		// front.
		pCharSequenceUtil.checkRange(p_str, p_offset, p_endIndex);
		if (pString.isValid(p_str,p_offset,p_endIndex)==false) return;
		p_offset = pCharSequenceUtil_NoRangeCheck.trimStart(p_str,p_offset,p_endIndex);
		p_endIndex = pCharSequenceUtil_NoRangeCheck.trimEnd(p_str,p_offset,p_endIndex);
	    append(p_str,p_offset,p_endIndex);
	}

    
}
