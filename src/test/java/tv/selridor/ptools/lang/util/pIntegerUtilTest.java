package tv.selridor.ptools.lang.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.string.pStringTrimTokenizer;

/**
 * Number parsing and formatting rules of pIntegerUtil, and the range and text rules of the string
 * helpers built on them.
 */
public class pIntegerUtilTest
{
    @Test
    public void builderAndConcatWriteIntsThroughStringSizeAndGetChars()
    {
        final pStringBuilder i_sb = new pStringBuilder("n=");
        i_sb.append(-1234567890);
        i_sb.append(',');
        i_sb.append(0);
        i_sb.append(',');
        i_sb.append(Integer.MIN_VALUE);
        assertEquals("n=-1234567890,0,-2147483648", i_sb.toString());
        assertEquals("id65536", pStringUtil.concat("id", 65536));
        assertEquals("x-9", pStringUtil.concat("x", -9L));
        assertEquals(10, pIntegerUtil.stringSize(1000000000));
        assertEquals(9, pIntegerUtil.stringSize(999999999));
        assertEquals(6, pIntegerUtil.stringSize(-12345));
    }

    @Test
    public void parseWithDefaultRefusesBadRangeSignAndOverflow()
    {
        assertEquals(255, pIntegerUtil.parseInt("ff", 0, 2, 16, -1));
        assertEquals(Integer.MIN_VALUE, pIntegerUtil.parseInt("-2147483648", 0, 11, 10, -1));
        assertEquals(-1, pIntegerUtil.parseInt("2147483648", 0, 10, 10, -1));
        // end from a failed indexOf, an empty range, a lone sign and a '+' all give the default
        assertEquals(-1, pIntegerUtil.parseInt("12-3", 0, "12".indexOf('-'), 10, -1));
        assertEquals(7, pIntegerUtil.parseInt("12", 1, 1, 10, 7));
        assertEquals(7, pIntegerUtil.parseInt("-", 0, 1, 10, 7));
        assertEquals(7, pIntegerUtil.parseInt("+5", 0, 2, 10, 7));
        assertEquals(3, pIntegerUtil.parseInteger(null, 10, 3));
        assertEquals(42, pIntegerUtil.convert("42", 0));
        assertEquals(0, pIntegerUtil.convert(4.5, 0));
    }

    @Test
    public void parseWithoutDefaultThrows()
    {
        assertEquals(12, pIntegerUtil.parseIntTrim(" 12 ", 0, 4));
        assertEquals(-7, pShortUtil.parseShort("x-7", 1, 3, 10));
        for (String i_text : new String[] { " 12", "3000000000", "" }) {
            try {
                pIntegerUtil.parseInt(i_text, 0, i_text.length(), 10);
                fail(i_text);
            } catch (NumberFormatException ex) {
                // expected
            }
        }
    }

    @Test
    public void rangeChecksAndDigitRuns()
    {
        assertEquals(0, pCharSequenceUtil.checkRange("abc", 1, 1));
        try {
            pCharSequenceUtil.checkRange("abc", 2, 4);
            fail();
        } catch (IndexOutOfBoundsException ex) {
            // expected
        }
        assertEquals(false, pCharSequenceUtil.isValidRange("abc", 1, 1));
        assertEquals(2, pCharSequenceUtil.indexOfDigitEnd("12abc", 0, 5));
        assertEquals(-1, pCharSequenceUtil.indexOfDigitEnd("a12", 0, 3));
        assertEquals(-1, pCharSequenceUtil.indexOf("a]", 3, 2, ']'));
        assertEquals("ab".hashCode(), pCharSequenceUtil.hashCode(0, new pStringBuilder("ab")));
    }

    @Test
    public void lowerCaseFollowsContextAndLocale() throws Exception
    {
        final Locale i_org = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ROOT);
            final pStringBuilder i_greek = new pStringBuilder();
            i_greek.appendLowerCase("\u039F\u0394\u039F\u03A3 \u03A3\u0391");
            // a word-final capital sigma lowers to the final form
            assertEquals("\u03BF\u03B4\u03BF\u03C2 \u03C3\u03B1", i_greek.toString());
            Locale.setDefault(new Locale("tr"));
            final pStringBuilder i_tr = new pStringBuilder();
            // dotless i for a plain I, dotted i for I with a dot above, whose dot is dropped
            i_tr.appendLowerCase("T\u0130TLE ILI\u0307");
            assertEquals("title \u0131li", i_tr.toString());
        } finally {
            Locale.setDefault(i_org);
        }
        assertArrayEquals("é".getBytes("UTF-8"), new pStringBuilder("é").getBytes("UTF-8"));
        try {
            new pStringBuilder("a").getBytes("no-such-charset");
            fail();
        } catch (UnsupportedEncodingException ex) {
            // expected
        }
    }

    @Test
    public void trimTokensSkipEmptyPieces()
    {
        final List<String> i_tokens = new ArrayList<>();
        for (CharSequence i_token : new pStringTrimTokenizer.pStringTrimToken().init(" a | |b ", '|')) {
            i_tokens.add(i_token.toString());
        }
        assertEquals("[a, b]", i_tokens.toString());
    }
}
