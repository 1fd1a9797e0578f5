/*
 * Holds a text string and an optional encoding name as a document, plus small and big icons that
 * can be set. It reports no name, is never loading and ignores fragments.
 */
package tv.selridor.fwrk.document;

import javax.swing.Icon;

/**
 * pTextDocument document with only text data.
 *
 */
public class pTextDocument implements pDocument
{
  private Icon m_smallIcon;
  private Icon m_bigIcon;

  private String m_text;

  private String m_encoding;

  public pTextDocument(String p_text) {
    this(p_text, null);
  }

  /**
   * Neither argument is checked, so the text and the encoding may both be null; the one-argument
   * constructor leaves the encoding null.
   */
  public pTextDocument(String p_text, String p_encoding) {
    setEncoding (p_encoding);
    m_text = p_text;
  }

  public String getText() {
    return m_text;
  }

  /**
   * Both names are null. The "target.file.name" provider registered by pObjectDocument then falls
   * back to "New File".
   */
  @Override
  public String getFullName() {
    return null;
  }

  @Override
  public String getName() {
    return null;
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

  public String getEncoding() {
    return m_encoding;
  }

  public void setEncoding(String p_encoding) {
    m_encoding = p_encoding;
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
   * Uses identity because equals is not overridden, so two documents with the same text are not
   * equal.
   */
  @Override
  public boolean equalsIgnoringFragment(pDocument p_document) {
    return equals(p_document);
  }
}
