package tv.selridor.fwrk.document;

/**
 * pDocument interface uses for all support document data.
 */
public interface pDocument
{
  /**
   * A shared zero-length array for empty results or toArray calls. One instance can be shared
   * because an array of length zero has no elements to change.
   */
  public static final pDocument[] DOCUMENTS_EMPTY_ARRAY = new pDocument[0];

  /**
   * Return the name of the document.
   * @return The name of the document.
   */
  public String getName();

  /**
   * Return the full name of the document. This value can be used for a tooltip.
   * @return The full name of the document.
   */
  public String getFullName();

  /**
   * Return true if the document is loading.
   * @return True if the document is loading
   */
  public boolean isLoading();

  /**
   * Sets whether a document is loading or not.
   * @param p_set The loading state.
   */
  public void setLoading(boolean p_set);

  /**
   * Set the document fragment.
   * @param p_fragment The new fragment
   */
  public void setFragment(Object p_fragment);

  /**
   * Return the document fragment.
   * @return The document fragment
   */
  public Object getFragment();

  /**
   * Indicate if the two documents are equal ignoring the fragment..
   *
   * @param p_document The other document.
   * @return True if the documents are equal.
   */
  public boolean equalsIgnoringFragment(pDocument p_document);
}
