/*
 * Fetches a provider page and derives a display title from it: loadBody must run before getBody,
 * and the og:title meta content is preferred over the title element. Listed trailing suffixes are
 * cut off, then the client's parseTitle has the final say. Null is returned when neither source
 * gives a valid value.
 */
package tv.selridor.fwrk.media.library.provider.util;

import java.net.MalformedURLException;

import tv.selridor.fwrk.media.library.provider.pProviderClient;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pHTMLUtil;

public class pProviderClientUtil
{
    
    private pProviderClientUtil()
    {
        // utility class, only static methods
    }
    
    public static String getTitle(pProviderClient p_client, String[] TITLE_TRAILS) throws MalformedURLException, Exception
    {
        CharSequence v = null;
        p_client.loadBody();
        String i_body = p_client.getBody();
        v = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:title", "content");
        if (!pString.isValid(v)) {
            v = pHTMLUtil.getElementValue(i_body, 0, "title");
        }
        if (pString.isValid(v)) {
            String i_title = v.toString();
            if (TITLE_TRAILS != null) {
                // Each suffix is removed at most once and is tested against the title already
                // shortened by earlier suffixes, so the order of the array matters.
                for(String i_trail : TITLE_TRAILS) {
                    if (i_title.endsWith(i_trail)) {
                        i_title = i_title.substring(0, i_title.length() - i_trail.length());
                    }
                }
            }
            return p_client.parseTitle(i_title);
        }
        return null;
    }
        
}
