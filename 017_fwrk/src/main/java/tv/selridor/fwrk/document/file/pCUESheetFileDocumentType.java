/*
 * Lazily created shared CUE sheet document type; all of its behaviour is inherited from
 * pFileDocumentTypeImpl.
 */
package tv.selridor.fwrk.document.file;

public class pCUESheetFileDocumentType extends pFileDocumentTypeImpl{
    
    private static pCUESheetFileDocumentType DEFAULT;
    
    public static synchronized pCUESheetFileDocumentType getDefaultInstance() {
        if(DEFAULT == null) {
            DEFAULT = new pCUESheetFileDocumentType();
        }
        return DEFAULT;
    }

}
