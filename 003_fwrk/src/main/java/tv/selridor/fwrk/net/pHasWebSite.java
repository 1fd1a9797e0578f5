/*
 * Implemented by objects that can give a URL for their web site.
 */
package tv.selridor.fwrk.net;

import java.net.URL;

public interface pHasWebSite
{
public URL getWebSite() ;
}
