/*
 * Lazily builds a single shared instance of this file document type, and getDefaultInstance
 * returns that same object on every call.
 */
package tv.selridor.fwrk.document.file;

public class pCBRFileDocumentType extends pFileDocumentTypeImpl
{
    private static pCBRFileDocumentType DEFAULT = null;

    public static synchronized pCBRFileDocumentType getDefaultInstance()
    {
        if (DEFAULT == null) DEFAULT = new pCBRFileDocumentType();
        return DEFAULT;
    }
}
