/*
 * Reads API reply bodies through pJSONUtil. A body string goes through CONVERTER_TO_JSON to a
 * JSONObject, is wrapped in a named pBaseObject, and is read with that object's typed getters,
 * list joins and lookups. The static helpers that read a field straight from a JSONObject are
 * checked as well. The cases fix how missing keys, JSON nulls, single values, short lists and
 * objects with no data are answered.
 */
package tv.selridor.fwrk.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import net.sf.json.JSONObject;

import org.junit.Test;

/**
 * An API reply body read through pJSONUtil.CONVERTER_TO_JSON and the pBaseObject getters.
 */
public class pJSONUtilTest
{
    private static pJSONUtil.pBaseObject reply(String p_body) throws Exception
    {
        // The converted result is cast to JSONObject, so a body that is not a JSON object fails
        // here with a ClassCastException.
        return new pJSONUtil.pBaseObject((JSONObject) pJSONUtil.CONVERTER_TO_JSON.convert(null, p_body, "http://localhost/api"), "movie");
    }

    @Test
    public void replyBodyIsReadThroughTheObjectGetters() throws Exception
    {
        final pJSONUtil.pBaseObject i_movie = reply("{\"id\":\"603\",\"title\":\"The Matrix\",\"runtime\":136,"
            + "\"genres\":[\"Action\",\"Science Fiction\",\"Thriller\"],\"tagline\":null,"
            + "\"cast\":[{\"name\":\"Keanu Reeves\"},{\"name\":\"Carrie-Anne Moss\"}]}");

        assertEquals("603", i_movie.getID());
        assertEquals("The Matrix", i_movie.getString("title"));
        assertEquals(136, i_movie.getInt("runtime"));
        // With a second key, getStrings reads that field from each object of the array and keeps
        // the array order.
        assertEquals(Arrays.asList("Keanu Reeves", "Carrie-Anne Moss"), i_movie.getStrings("cast", "name"));
        // Three entries are joined by the separator and the prefix is written once in front of the
        // whole text, not before each entry.
        assertEquals("genre:Action|Science Fiction|Thriller", i_movie.getCharSequenceList("genres", "|", "genre:").toString());
        assertTrue(i_movie.hasString("cast", "name", "Keanu Reeves"));
        assertTrue(i_movie.hasStringIgnoreCase("cast", "name", "keanu reeves"));
    }

    @Test
    public void missingAndNullValuesFallBack() throws Exception
    {
        final pJSONUtil.pBaseObject i_movie = reply("{\"tagline\":null,\"genres\":[\"Drama\",\"Crime\"],\"single\":\"x\"}");

        // A JSON null reads as null; only a failed lookup gives the default.
        assertNull(i_movie.getString("tagline", "none"));
        assertEquals("none", i_movie.getString("overview", "none"));
        // A missing key gives -1 from getInt and the given default from getBoolean.
        assertEquals(-1, i_movie.getInt("runtime"));
        assertFalse(i_movie.getBoolean("adult", false));
        // The prefix is used from three entries on only.
        assertEquals("Drama,Crime", i_movie.getStringList("genres", ",", "g:", "none"));
        // With a missing key the fourth argument is returned as the default.
        assertEquals("none", i_movie.getStringList("keywords", ",", "g:", "none"));
        // A plain string value comes back as a one-element list.
        assertEquals(Arrays.asList("x"), i_movie.getStrings("single"));
        assertEquals(Arrays.asList("Drama", "Crime"), i_movie.getStrings("genres"));
        // getCharSequenceList takes no default and answers null for a missing key.
        assertNull(i_movie.getCharSequenceList("keywords", ",", ""));
        // An object made from a name alone holds no data, and the lookup answers false instead of
        // throwing.
        assertFalse(new pJSONUtil.pBaseObject("movie").hasString("cast", "name", "x"));
    }

    @Test
    public void objectWithoutAReplyGivesNoStrings()
    {
        // With no data, getStrings gives an empty list rather than null.
        assertTrue(new pJSONUtil.pBaseObject("movie").getStrings("genres").isEmpty());
    }

    @Test
    public void escapedStringsAreTrimmedAndDecoded()
    {
        final JSONObject i_object = JSONObject.fromObject("{\"name\":\"  Am&#233;lie &#38; Nino&#x41; \",\"empty\":\"\"}");

        // The value is trimmed and the decimal entities 233 and 38 are decoded to é and &, while
        // the hexadecimal form is kept as written.
        assertEquals("Am\u00e9lie & Nino&#x41;", pJSONUtil.getEscapedString(i_object, "name"));
        // An empty value reads as null through getEscapedString, and so does a missing key through
        // getString, yet equals still matches the empty field against the empty string.
        assertNull(pJSONUtil.getEscapedString(i_object, "empty"));
        assertNull(pJSONUtil.getString(i_object, "missing"));
        assertTrue(pJSONUtil.equals(i_object, "empty", ""));
    }
}
