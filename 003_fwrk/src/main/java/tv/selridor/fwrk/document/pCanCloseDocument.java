package tv.selridor.fwrk.document;

/**
 * Close the document.<br>
 */
public interface pCanCloseDocument
{
  /**
   * Close the document
   *
   * @return True if the document is closed
   */
  public boolean closeDocument();
}
