/*
 * Placeholder document with the fixed name "New Document" that is never loading and keeps no
 * fragment; its only state is a small and a big icon that callers may set.
 */
package tv.selridor.fwrk.document;

import java.io.Serializable;

import javax.swing.Icon;

/**
 * pNewDocument which is opened when no document is available.
 *
 */
public class pNewDocument implements Serializable, pDocument
{
  private static final long serialVersionUID = -750675773992765333L;

  private Icon m_smallIcon;
  private Icon m_bigIcon;

  /**
   * Shared instance whose icons can be changed, so icons set on DEFAULT are seen by every caller
   * that uses it.
   */
  public static final pNewDocument DEFAULT = new pNewDocument();

  public pNewDocument() {
    // Constructor
  }

  @Override
  public String getFullName() {
    return "New Document";
  }

  @Override
  public String getName() {
    return "New Document";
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

  public Icon getSmallIcon() {
    return m_smallIcon;
  }

  public void setSmallIcon(Icon p_icon) {
    m_smallIcon = p_icon;
  }

  public Icon getBigIcon() {
    return m_bigIcon;
  }

  public void setBigIcon(Icon p_icon) {
    m_bigIcon = p_icon;
  }

  /**
   * equals is not overridden, so only the very same instance matches, and two separate
   * pNewDocument objects are not equal.
   */
  @Override
  public boolean equalsIgnoringFragment(pDocument p_document) {
    return equals(p_document);
  }
}
