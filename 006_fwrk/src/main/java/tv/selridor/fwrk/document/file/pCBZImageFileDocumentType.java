/*
 * Provides the shared type the plugin uses to pick image entries inside CBZ archives, created
 * lazily under synchronization.
 */
package tv.selridor.fwrk.document.file;

public class pCBZImageFileDocumentType extends pFileDocumentTypeImpl
{
    private static pCBZImageFileDocumentType DEFAULT;

    public static synchronized pCBZImageFileDocumentType getDefaultInstance() {
        if (DEFAULT == null) {
            DEFAULT = new pCBZImageFileDocumentType();
        }
        return (DEFAULT);
    }
}
