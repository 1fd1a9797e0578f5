/*
 * Ties the GIF document type to Sanselan's GIF ImageFormat; getDefaultInstance is synchronized, so
 * concurrent first calls still create just one default instance, which all later calls reuse.
 */
package tv.selridor.fwrk.document.file;

import org.apache.sanselan.ImageFormat;

public class pGIFFileDocumentType extends pImageFileDocumentTypeEx
{
	public static final ImageFormat SANSELAN_FORMAT = ImageFormat.IMAGE_FORMAT_GIF;

	/* (non-Javadoc)
	 * @see tv.selridor.fwrk.document.file.pImageFileDocumentTypeEx#getSanselanImageFormat()
	 */
	@Override
	public ImageFormat getSanselanImageFormat() {
		return SANSELAN_FORMAT;
	}

	private static pGIFFileDocumentType DEFAULT;

	public static synchronized pGIFFileDocumentType getDefaultInstance() {
		if (DEFAULT == null) {
			DEFAULT = new pGIFFileDocumentType();
		}
		return DEFAULT;
	}

}
