/*
 * Reports Sanselan's TIFF format for the TIFF document type and keeps one shared instance, made
 * lazily by the synchronized getDefaultInstance and handed back on each later call.
 */
package tv.selridor.fwrk.document.file;

import org.apache.sanselan.ImageFormat;

public class pTIFFFileDocumentType extends pImageFileDocumentTypeEx
{
	public static final ImageFormat SANSELAN_FORMAT = ImageFormat.IMAGE_FORMAT_TIFF;

	/* (non-Javadoc)
	 * @see tv.selridor.fwrk.document.file.pImageFileDocumentTypeEx#getSanselanImageFormat()
	 */
	@Override
	public ImageFormat getSanselanImageFormat() {
		return SANSELAN_FORMAT;
	}

	private static pTIFFFileDocumentType DEFAULT;

	public static synchronized pTIFFFileDocumentType getDefaultInstance() {
		if (DEFAULT == null) {
			DEFAULT = new pTIFFFileDocumentType();
		}
		return DEFAULT;
	}

}
