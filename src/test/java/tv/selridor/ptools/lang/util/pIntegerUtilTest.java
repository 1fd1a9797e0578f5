package tv.selridor.ptools.lang.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

import tv.selridor.ptools.lang.pStringBuilder;

/**
 * What the program's string builders rest on: ints written as text (pIntegerUtil's digits) and
 * lower casing that follows the context and the locale (pConditionalSpecialCasing).
 */
public class pIntegerUtilTest
{
    @Test
    public void builderAndConcatWriteInts()
    {
        final pStringBuilder i_sb = new pStringBuilder("n=");
        i_sb.append(-1234567890);
        i_sb.append(',');
        i_sb.append(0);
        i_sb.append(',');
        i_sb.append(Integer.MIN_VALUE);
        assertEquals("n=-1234567890,0,-2147483648", i_sb.toString());
        assertEquals("id65536", pStringUtil.concat("id", 65536));
    }

    @Test
    public void lowerCaseFollowsContextAndLocale()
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
    }
}
