/*
 * Reports Sanselan's PNG format for the PNG document type; the shared default instance is created
 * on first request, inside a synchronized method, so only one default is built.
 */
package tv.selridor.fwrk.document.file;

import org.apache.sanselan.ImageFormat;

public 	class pPNGFileDocumentType extends pImageFileDocumentTypeEx
{
	public static final ImageFormat SANSELAN_FORMAT = ImageFormat.IMAGE_FORMAT_PNG;

	/* (non-Javadoc)
	 * @see tv.selridor.fwrk.document.file.pImageFileDocumentTypeEx#getSanselanImageFormat()
	 */
	@Override
	public ImageFormat getSanselanImageFormat() {
		return SANSELAN_FORMAT;
	}

	private static pPNGFileDocumentType DEFAULT;

	public static synchronized pPNGFileDocumentType getDefaultInstance() {
		if (DEFAULT == null) {
			DEFAULT = new pPNGFileDocumentType();
		}
		return DEFAULT;
	}

}
