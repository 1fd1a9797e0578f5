/*
 * Ties the BMP document type to Sanselan's BMP ImageFormat and provides one shared instance,
 * created on the first getDefaultInstance call and returned by every later one.
 */
package tv.selridor.fwrk.document.file;

import org.apache.sanselan.ImageFormat;

public class pBMPFileDocumentType extends pImageFileDocumentTypeEx
{
	public static final ImageFormat SANSELAN_FORMAT = ImageFormat.IMAGE_FORMAT_BMP;

	/* (non-Javadoc)
	 * @see tv.selridor.fwrk.document.file.pImageFileDocumentTypeEx#getSanselanImageFormat()
	 */
	@Override
	public ImageFormat getSanselanImageFormat() {
		return SANSELAN_FORMAT;
	}

	private static pBMPFileDocumentType DEFAULT;

	public static synchronized pBMPFileDocumentType getDefaultInstance() {
		if (DEFAULT == null) {
			DEFAULT = new pBMPFileDocumentType();
		}
		return DEFAULT;
	}

}
