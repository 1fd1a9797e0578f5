package tv.selridor.fwrk.document.file;

public class pCBRImageFileDocumentType extends pFileDocumentTypeImpl
{
    private static pCBRImageFileDocumentType DEFAULT = null;

    /**
     * Synchronized so that two threads making the first call at once cannot each create a separate
     * instance.
     */
    public static synchronized pCBRImageFileDocumentType getDefaultInstance()
    {
        if (DEFAULT == null) DEFAULT = new pCBRImageFileDocumentType();
        return DEFAULT;
    }
}
