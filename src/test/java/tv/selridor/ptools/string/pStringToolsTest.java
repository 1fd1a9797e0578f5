/*
 * Unit checks for the string helpers: JSON decoding and the two JSON builders, upper-casing into
 * pStringBuilder, Roman numeral parsing, two-digit formatting, wildcard matching, template
 * expansion and fuzzy title matching. Each test builds its input inline and compares the produced
 * string or boolean, and no state is shared between tests.
 */
package tv.selridor.ptools.string;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import tv.selridor.ptools.lang.pStringBuilder;

/**
 * The string tools the library uses for JSON answers, JSON-LD pages, templates, numbers in titles
 * and file patterns, on plain input.
 */
public class pStringToolsTest
{
    @Test
    public void jsonStringWithUnicodeEscapeIsDecoded()
    {
        // The Java literal holds a backslash and u00e9, six characters, which must decode to the
        // single character é.
        assertEquals("Am\u00e9lie", pJSON.decodeJSON("Am\\u00e9lie").toString());
    }

    @Test
    public void objectBuilderReadMidBuildStillClosesItsArray()
    {
        final pJSONObjectBuilder i_json = new pJSONObjectBuilder();
        i_json.addArray("genres");
        i_json.addArrayValue("Drama");
        // Calling toString while the array is still open must not close or freeze the builder; the
        // later closeArray and addMember still go into the same object.
        i_json.toString();
        i_json.closeArray();
        i_json.addMember("year", 1999);

        assertEquals("{\"genres\":[\"Drama\"],\"year\":1999}", i_json.toString());
    }

    @Test
    public void objectBuilderWritesBoxedNumbersAndBooleansUnquoted()
    {
        final pJSONObjectBuilder i_json = new pJSONObjectBuilder();
        // The (Object) casts select the generic overload, so the builder must detect the boxed
        // number and boolean and write them unquoted, and must turn the list into a JSON array.
        i_json.addMember("year", (Object)Integer.valueOf(1999));
        i_json.addMember("hd", (Object)Boolean.TRUE);
        i_json.addMember("sizes", new ArrayList<Object>(List.of(1L, 2L)));

        assertEquals("{\"year\":1999,\"hd\":true,\"sizes\":[1,2]}", i_json.toString());
    }

    @Test
    public void arrayBuilderReadMidBuildTakesMoreValues()
    {
        final pJSONArrayBuilder i_json = new pJSONArrayBuilder();
        i_json.addValue("a");
        // Reading the array halfway through must leave it open, so "b" is appended inside the same
        // brackets.
        i_json.toString();
        i_json.addValue("b");

        assertEquals("[\"a\",\"b\"]", i_json.toString());
    }

    @Test
    public void longLowerCaseTextIsUpperCased()
    {
        final pStringBuilder i_result = new pStringBuilder();
        // The full range from 0 to 100000 is passed, so every character must be converted, not
        // only a leading part.
        i_result.appendUpperCase("a".repeat(100000), 0, 100000);

        assertEquals("A".repeat(100000), i_result.toString());
    }

    @Test
    public void romanNumeralsAreParsedWithTheSubtractiveRule()
    {
        assertEquals(6L, pString.parseRomanLong("VI"));
        // A smaller numeral before a larger one is subtracted: IV is 5 − 1 = 4, and MCMXC is 1000
        // + (1000 − 100) + (100 − 10) = 1990.
        assertEquals(4L, pString.parseRomanLong("IV"));
        assertEquals(1990L, pString.parseRomanLong("MCMXC"));
    }

    @Test
    public void twoDigitFormKeepsTheNumber()
    {
        // the TV season picks its n-th episode by this form: "05" is the fifth
        assertEquals("05", pString.toString2Digits(5));
    }

    @Test
    public void patternWithSeveralStarsMatches()
    {
        assertTrue(pDefaultStringMatcher.getDefaultInstance("*plugin*.jar", true).matches("my-plugin-1.jar"));
        // Each pattern has two stars; in the second, "lib-x-core-2.jar" binds "-x-" to the first
        // star and "-2" to the second.
        assertTrue(pDefaultStringMatcher.getDefaultInstance("lib*core*.jar", false).matches("lib-x-core-2.jar"));
    }

    @Test
    public void templateKeepsTextAroundAFunctionOfAWord()
    {
        // The map is empty; ${incr:abc} expands to "abc", and the text "n=" and "!" around it
        // stays in place.
        final pStringResolver_Map i_resolver = new pStringResolver_Map(new HashMap<String, String>());

        assertEquals("n=abc!", i_resolver.expand("n=${incr:abc}!"));
    }

    @Test
    public void deepMatchingAcceptsATitleWithTwoLettersSwapped()
    {
        // "Godfahter" swaps the t and the h, and the deep matcher still counts it as equal.
        assertTrue(pHumanText.pDeepTextMatching.equals("The Godfather", "The Godfahter"));
    }
}
