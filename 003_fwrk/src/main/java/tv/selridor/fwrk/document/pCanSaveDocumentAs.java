package tv.selridor.fwrk.document;

import java.io.File;

/**
 * Interface that indicate if the object can save a document to a different
 * target.
 */
public interface pCanSaveDocumentAs<S, D>
{
  /**
   * Save the document to the target. If the file already exist the overwrite
   * attribute should be asked. If the user cancel the save or the document does
   * not support saving to file this method thrown an exception to indicate that
   * the document is not saved.
   *
   * @param p_target The target file
   * @param p_overwrite If the file exists then overwrite the file.
   * @throws Exception if the save method cannot save the document or the save was
   * cancelled by the user.
   */
  public void saveDocumentAs(File p_target, boolean p_overwrite) throws Exception;
}
