/*
 * Lazily creates one shared instance of this file document type; getDefaultInstance is
 * synchronized so concurrent first calls still build only one.
 */
package tv.selridor.fwrk.document.file;

import java.io.FileFilter;

public class pMKVFileDocumentType
extends pFileDocumentTypeImpl
implements FileFilter
{

    private static pMKVFileDocumentType DEFAULT =  null;

    public static synchronized pMKVFileDocumentType getDefaultInstance()
    {
        if (DEFAULT == null)
        {
            DEFAULT = new pMKVFileDocumentType();
        }
        return DEFAULT;

    } // getDefaultInstance

} // pMKVFileDocumentType
