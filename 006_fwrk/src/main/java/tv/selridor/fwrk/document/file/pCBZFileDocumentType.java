/*
 * Provides the shared CBZ file type that the plugin uses to accept archives, created lazily under
 * synchronization.
 */
package tv.selridor.fwrk.document.file;

public class pCBZFileDocumentType extends pFileDocumentTypeImpl
{
    private static pCBZFileDocumentType DEFAULT;

    public static synchronized pCBZFileDocumentType getDefaultInstance() {
        if (DEFAULT == null) {
            DEFAULT = new pCBZFileDocumentType();
        }
        return (DEFAULT);
    }
}
