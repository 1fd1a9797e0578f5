package tv.selridor.fwrk.document;

/**
 * Interface that indicate if the object can add a document.
 */
public interface pCanAddDocument
{
  /**
   * Add the document to the object.
   * @param p_document The document to add
   * @return True if the document is added
   */
  public boolean addDocument(pDocument p_document);
}
