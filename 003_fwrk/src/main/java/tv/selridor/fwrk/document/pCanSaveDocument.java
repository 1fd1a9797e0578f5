package tv.selridor.fwrk.document;

/**
 * Interface that indicate if the object can save a document.
 */
public interface pCanSaveDocument
{
  /**
   * Save the current saved document. The save can be cancelled by the user.
   *
   * @param p_forcechanged If true the document is saved even if it was not changed.
   * @throws Exception if the save method cannot save the document or the save was
   * cancelled by the user.
   */
  public void saveDocument(boolean p_forcechanged) throws Exception;
}
