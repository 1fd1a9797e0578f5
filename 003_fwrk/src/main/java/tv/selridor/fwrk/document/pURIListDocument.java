/*
 * Holds an ordered list of pURIDocument entries built from URIs, URLs or existing documents, and
 * exposes them by index as a pBasicSet. The list is created on first add, so until then size is 0,
 * contains is false and elementAt returns null. Loading, fragment and property listener support
 * are no-ops, and both names are the fixed label "URL List".
 */
package tv.selridor.fwrk.document;

import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import tv.selridor.ptools.lang.pBasicSet;
import tv.selridor.swing.util.pDefaultSwingObject;

public class pURIListDocument extends pDefaultSwingObject
  implements pDocument, pBasicSet<pURIDocument> {
  private Icon m_smallIcon;
  private Icon m_bigIcon;
  private ArrayList<pURIDocument> m_documents;

  public pURIListDocument() {

  }

  /**
   * Each element goes through pURIDocument.create, and addURI drops the null it returns for null
   * or unsupported objects. The list can therefore end up shorter than the input.
   */
  public pURIListDocument(Object[] p_objects) {
    if (p_objects != null) {
      this.m_documents = new ArrayList<>(p_objects.length);
      for (final Object i_object : p_objects) {
        addURI(pURIDocument.create(null, i_object));
      }
    }
  }

  public pURIListDocument(List<? extends Object> p_objects) {
    if (p_objects != null) {
      final int i_len = p_objects.size();
      this.m_documents = new ArrayList<>(i_len);
      for (int i = 0; i < i_len; i++) {
        addURI(pURIDocument.create(null, p_objects.get(i)));
      }
    }
  }

  /**
   * A value whose static type is an array or a List selects one of the other constructors. This
   * one wraps a single URI, URL or document.
   */
  public pURIListDocument(Object p_object) {
    // Ignore null object
    if (p_object != null) {
      addURI(pURIDocument.create(null, p_object));
    }
  }

  public int getURICount() {
    return size();
  }

  /**
   * A null URI becomes a null document through create and is ignored.
   */
  public void addURI(URI p_url) {
    addURI(pURIDocument.create(null, p_url));
  }

  public void addURI(pURIDocument p_doc) {
    if (p_doc == null) {
      return;
    }
    if (this.m_documents == null) {
      this.m_documents = new ArrayList<>();
    }
    this.m_documents.add(p_doc);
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


  /**
   * Gives null while nothing has ever been added; after that an out-of-range index throws from
   * ArrayList.get.
   */
  @Override
  public pURIDocument elementAt(final int i) {
    return this.m_documents != null ? this.m_documents.get(i) : null;
  }

  public int size() {
    return this.m_documents != null ? this.m_documents.size() : 0;
  }

  public boolean contains(pURIDocument p_doc) {
    return this.m_documents != null ? this.m_documents.contains(p_doc) : false;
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

  /**
   * With no fragment kept, this is plain equals.
   */
  @Override
  public boolean equalsIgnoringFragment(pDocument p_document) {
    return equals(p_document);
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {

  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {

  }

}
