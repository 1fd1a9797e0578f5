package tv.selridor.fwrk.document.file;

import org.apache.sanselan.ImageFormat;

public class pWebpFileDocumentType extends pImageFileDocumentTypeEx
{

	/* (non-Javadoc)
	 * @see tv.selridor.fwrk.document.file.pImageFileDocumentTypeEx#getSanselanImageFormat()
	 */
	@Override
	public ImageFormat getSanselanImageFormat() {
		return ImageFormat.IMAGE_FORMAT_BMP;
	}

	private static pWebpFileDocumentType DEFAULT;

	/**
	 * Created lazily and synchronized, so concurrent first calls share the one instance registered
	 * under the image type.
	 */
	public static synchronized pWebpFileDocumentType getDefaultInstance() {
		if (DEFAULT == null) {
			DEFAULT = new pWebpFileDocumentType();
		}
		return DEFAULT;
	}


}
