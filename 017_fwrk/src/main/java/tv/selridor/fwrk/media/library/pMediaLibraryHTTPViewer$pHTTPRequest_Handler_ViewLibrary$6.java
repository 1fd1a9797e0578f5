/*
 * Appends one data record to a named byte stream for each property change it receives.
 */
package tv.selridor.fwrk.media.library;

import java.beans.PropertyChangeEvent;

import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_ByteStream;
import tv.selridor.ptools.util.pUseEncoding;

class pMediaLibraryHTTPViewer$pHTTPRequest_Handler_ViewLibrary$6
    extends pHTTPRequestHandler_ByteStream 
{
    final pMediaLibraryHTTPViewer.pHTTPRequest_Handler_ViewLibrary library;

    pMediaLibraryHTTPViewer$pHTTPRequest_Handler_ViewLibrary$6(pMediaLibraryHTTPViewer.pHTTPRequest_Handler_ViewLibrary library,
            String p_name)
    {
        super(p_name);
        this.library = library;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) 
    {
        // Each record is a data line carrying the new value as a name field, ended by a blank
        // line. A new value of movie.mkv appends data: { "name":"movie.mkv"} followed by two
        // newlines, encoded as UTF-8.
        addContent(pStringUtil.concat("data: { \"name\":\"", evt.getNewValue().toString(), "\"}\n\n").getBytes(pUseEncoding.CHARSET_UTF_8));
    }
}
