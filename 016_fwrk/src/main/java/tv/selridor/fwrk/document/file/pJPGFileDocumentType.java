/*
 * Maps the JPG document type to Sanselan's JPEG format and lazily builds a single shared instance
 * under the class lock in getDefaultInstance, reused by every later call.
 */
package tv.selridor.fwrk.document.file;

import org.apache.sanselan.ImageFormat;

public class pJPGFileDocumentType extends pImageFileDocumentTypeEx
{
	public static final ImageFormat SANSELAN_FORMAT = ImageFormat.IMAGE_FORMAT_JPEG;

	/* (non-Javadoc)
	 * @see tv.selridor.fwrk.document.file.pImageFileDocumentTypeEx#getSanselanImageFormat()
	 */
	@Override
	public ImageFormat getSanselanImageFormat() {
		return SANSELAN_FORMAT;
	}

	private static pJPGFileDocumentType DEFAULT;

	public static synchronized pJPGFileDocumentType getDefaultInstance() {
		if (DEFAULT == null) {
			DEFAULT = new pJPGFileDocumentType();
		}
		return DEFAULT;
	}

}
