/*
 * Defines a general image document type built from pImageUtil.EXTENSIONS with a null description,
 * plus a shared DEFAULT instance. At class load, DEFAULT is given each per-format singleton
 * through addFileExtension.
 */
package tv.selridor.fwrk.document.file;

import tv.selridor.fwrk.img.pImageUtil;

public class pImageFileDocumentType extends pFileDocumentTypeImpl
{
    public static final pImageFileDocumentType
    DEFAULT = new pImageFileDocumentType();

    static {
        // This block runs after DEFAULT is assigned, because static initializers execute in source
        // order; moved above the field, it would dereference null. Each getDefaultInstance call
        // creates its type on first use.
        DEFAULT.addFileExtension(pBMPFileDocumentType.getDefaultInstance());
        DEFAULT.addFileExtension(pGIFFileDocumentType.getDefaultInstance());
        DEFAULT.addFileExtension(pICOFileDocumentType.getDefaultInstance());
        DEFAULT.addFileExtension(pJPGFileDocumentType.getDefaultInstance());
        DEFAULT.addFileExtension(pPNGFileDocumentType.getDefaultInstance());
        DEFAULT.addFileExtension(pTIFFFileDocumentType.getDefaultInstance());
        DEFAULT.addFileExtension(pWebpFileDocumentType.getDefaultInstance());
    }

    public pImageFileDocumentType()
    	{ super(pImageUtil.EXTENSIONS, null); }
}
