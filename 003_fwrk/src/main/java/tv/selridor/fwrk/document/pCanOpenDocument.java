package tv.selridor.fwrk.document;

/**
 * Interface that indicate if the object can open a document.
 */
public interface pCanOpenDocument
{
  /**
   * Indicate if the object can open this document type.
   * @param p_class The document type
   * @return True if the document type is supported
   */
  public boolean supportsDocument(Class<? extends pDocument> p_class);

  /**
   * Open the document.
   * @param p_document The document to open
   * @return True if the document is opened
   */
  public boolean openDocument(pDocument p_document);
}
