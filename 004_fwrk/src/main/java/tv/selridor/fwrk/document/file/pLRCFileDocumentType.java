/*
 * Lazily creates one shared LRC file document type; getDefaultInstance is synchronized, so
 * concurrent first calls cannot build two.
 */
package tv.selridor.fwrk.document.file;

/**
 * Implements a LRC File Document Type.
 */
public class pLRCFileDocumentType
extends pFileDocumentTypeImpl {
    
    private static pLRCFileDocumentType
        DEFAULT;
    
    public static synchronized pLRCFileDocumentType getDefaultInstance() {
        if (DEFAULT == null) {
            DEFAULT = new pLRCFileDocumentType();
        }
        return DEFAULT;
    }
    
}
