/*
 * Lazily created shared media library document type; all of its behaviour is inherited from
 * pFileDocumentTypeImpl.
 */
package tv.selridor.fwrk.document.file;

public class pMediaLibraryFileDocumentType extends pFileDocumentTypeImpl{
    
    private static pMediaLibraryFileDocumentType DEFAULT;
    
    public static synchronized pMediaLibraryFileDocumentType getDefaultInstance() {
        if(DEFAULT == null) {
            DEFAULT = new pMediaLibraryFileDocumentType();
        }
        return DEFAULT;
    }
}
