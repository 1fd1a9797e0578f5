/*
 * Holds a document's URL, optional content string and URL resolver. Resolution uses the instance
 * resolver, then a static default shared by every instance, and finally java.net.URL relative
 * resolution when neither is set.
 */
package tv.selridor.xml;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import tv.selridor.ptools.util.pURLUtil;

public class pXmlDocumentLocation implements pURLResolver, pURLUtil.pURLContainer {


  private URL m_url;
  private pURLResolver m_urlResolver;
  
  /**
   * A static default set once applies to every location that has no resolver of its own, including
   * those created earlier.
   */
  private static pURLResolver m_defaultUrlResolver;

  private String m_content;

  public pXmlDocumentLocation(URL p_url) {
    this((pURLResolver) null, p_url);
  }
  
  public pXmlDocumentLocation(pURLResolver p_resolver, URL p_url) {
    setURLResolver(p_resolver);
    m_url = p_url;
  }

  public pXmlDocumentLocation(File p_file) throws MalformedURLException {
    this((pURLResolver) null, p_file.toURI().toURL());
  }

  public pXmlDocumentLocation(String p_content, URL p_url) {
    this((pURLResolver) null, p_url);
    m_content = p_content;
  }

  public URL getURL() {
    return m_url;
  }

  public pURLResolver getURLResolver() {
    if (m_urlResolver == null) {
      return getDefaultURLResolver();
    } else {
      return m_urlResolver;
    }
  }

  public void setURLResolver(pURLResolver p_resolver) {
    m_urlResolver = p_resolver;
  }

  public static pURLResolver getDefaultURLResolver() {
    return m_defaultUrlResolver;
  }

  public static void setDefaultURLResolver(pURLResolver p_resolver) {
    m_defaultUrlResolver = p_resolver;
  }

  public String getContent() {
    return m_content;
  }

  /**
   * The URL must be non-null here, since it is dereferenced directly.
   */
  public String toString() {
    return m_url.toString();
  }
  
  public URL resolveURL(URL p_base, String p_location) throws MalformedURLException, IOException {
    if (getURLResolver() != null) {
      return getURLResolver().resolveURL(p_base, p_location);
    } else {
      return new URL(p_base, p_location);
    }
  }
}
