/*
 * Supplies one shared FLV file document type, created on the first call to the synchronized
 * accessor and returned on every later call.
 */
package tv.selridor.fwrk.document.file;

/***********************************************************
 * the FLV file document
 ***********************************************************/
public class pFLVFileDocumentType 
    extends pFileDocumentTypeImpl
{

// Methods
  public static synchronized pFLVFileDocumentType getDefaultInstance()
  {
    // Synchronization stops concurrent first callers from each building an instance.
    if(DEFAULT==null)
      DEFAULT = new pFLVFileDocumentType();
    return DEFAULT;
  }

  private static pFLVFileDocumentType DEFAULT;

}
