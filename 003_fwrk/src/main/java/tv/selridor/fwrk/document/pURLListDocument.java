/*
 * Collects pURLDocument entries for a set of URLs, creating the backing list on first add so size
 * reports 0 until then. URLs added through addURL(URL) take the list's current encoding, so
 * setEncoding must come first for it to apply. The (URL, encoding) constructor does this in that
 * order. Loading and fragment support are no-ops, and both names are "URL List".
 */
package tv.selridor.fwrk.document;

import java.net.URL;

import javax.swing.Icon;

import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.swing.util.pDefaultSwingObject;

public class pURLListDocument extends pDefaultSwingObject implements pDocument {
  private Icon m_smallIcon;
  private Icon m_bigIcon;
  private String m_encoding;
  private pArrayListUtil.pArrayList<pURLDocument> m_urls;

  public pURLListDocument() {

  }

  public pURLListDocument(URL p_url) {
    this(p_url, null);
  }

  public pURLListDocument(URL p_url, String p_encoding) {
    if (p_url == null) {
      throw new IllegalArgumentException("URL cannot be null");
    }
    setEncoding(p_encoding);
    addURL(p_url);
  }

  /**
   * Entries get no encoding because none is set yet. A null element reaches the pURLDocument
   * constructor, which rejects null URLs.
   */
  public pURLListDocument(URL[] p_urls) {
    if (p_urls != null) {
      for (final URL i_url : p_urls) {
        addURL(i_url);
      }
    }
  }

  public int getURLCount() {
    return size();
  }

  /**
   * The encoding is read at add time, so a later setEncoding call leaves documents already in the
   * list unchanged.
   */
  public void addURL(URL p_url) {
    addURL(new pURLDocument(p_url, getEncoding()));
  }

  @SuppressWarnings("unchecked")
  public void addURL(pURLDocument p_url) {
    if (p_url == null) {
      return;
    }
    if (this.m_urls == null) {
      // The raw pOptimizedArrayList is cast to the typed list, which is why the unchecked warning
      // is suppressed.
      this.m_urls = (pArrayListUtil.pArrayList<pURLDocument>) new pArrayListUtil.pOptimizedArrayList();
    }
    this.m_urls.add(p_url);
  }

  /**
   * Returns the full document name, null if null.Full name should be an absolute name for external file
   */
  @Override
  public String getFullName() {
    return "URL List";
  }

  /**
   * Returns the document name, null if null.
   */
  @Override
  public String getName() {
    return "URL List";
  }

  public int size() {
    return this.m_urls != null ? this.m_urls.size() : 0;
  }

  public String getEncoding() {
    return this.m_encoding;
  }

  public void setEncoding(String p_encoding) {
    this.m_encoding = p_encoding;
  }

  public Icon getSmallIcon() {
    if (this.m_smallIcon != null) {
      return this.m_smallIcon;
    }
    return null;
  }

  public void setSmallIcon(Icon p_icon) {
    this.m_smallIcon = p_icon;
  }

  public Icon getBigIcon() {
    if (this.m_bigIcon != null) {
      return this.m_bigIcon;
    }
    return null;
  }

  public void setBigIcon(Icon p_icon) {
    this.m_bigIcon = p_icon;
  }

  @Override
  public boolean isLoading() {
    return false;
  }

  @Override
  public void setLoading(boolean p_set) {

  }

  @Override
  public void setFragment(Object p_fragment) {

  }

  @Override
  public Object getFragment() {
    return null;
  }

  @Override
  public boolean equalsIgnoringFragment(pDocument p_document) {
    return equals(p_document);
  }

}
