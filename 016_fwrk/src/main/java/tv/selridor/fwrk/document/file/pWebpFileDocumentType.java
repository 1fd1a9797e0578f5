package tv.selridor.fwrk.document.file;

import org.apache.sanselan.ImageFormat;

public class pWebpFileDocumentType extends pImageFileDocumentTypeEx
{

	/* (non-Javadoc)
	 * @see tv.selridor.fwrk.document.file.pImageFileDocumentTypeEx#getSanselanImageFormat()
	 * Sanselan has no WebP format, so a save through this type fails rather than writing another one.
	 */
	@Override
	public ImageFormat getSanselanImageFormat() {
		return ImageFormat.IMAGE_FORMAT_UNKNOWN;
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
