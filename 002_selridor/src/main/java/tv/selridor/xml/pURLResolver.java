/*
 * Resolves a location string against a base URL into a full URL.
 */
package tv.selridor.xml;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public interface pURLResolver {

  public URL resolveURL(URL p_base, String p_location) throws MalformedURLException, IOException;
  
}
