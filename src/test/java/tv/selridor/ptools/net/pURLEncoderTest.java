package tv.selridor.ptools.net;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import tv.selridor.ptools.lang.pStringBuilder;

/**
 * File paths made into URL paths, as the viewer links a library's images and files.
 */
public class pURLEncoderTest
{
    @Test
    public void filePathKeepsItsSeparatorsAfterAnEscapedChar()
    {
        final String i_path = "Alien (1979)/Am\u00e9lie\\poster.jpg";
        final pStringBuilder i_url = new pStringBuilder();
        pURLEncoder.appendFilePath(i_url, i_path, 0, i_path.length(), StandardCharsets.UTF_8);
        assertEquals("Alien+%281979%29/Am%C3%A9lie/poster.jpg", i_url.toString());
    }
}
