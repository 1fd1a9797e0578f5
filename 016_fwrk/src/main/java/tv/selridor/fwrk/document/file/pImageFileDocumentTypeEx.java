/*
 * Abstract base for image document types that can name their Sanselan ImageFormat; both
 * constructors just forward to the base file type.
 */
package tv.selridor.fwrk.document.file;

import org.apache.sanselan.ImageFormat;

public abstract class pImageFileDocumentTypeEx
	extends pFileDocumentTypeImpl
{
	public pImageFileDocumentTypeEx() {}

	public pImageFileDocumentTypeEx(String[] p_list, String p_description) {
		super(p_list, p_description);
	}

	public abstract ImageFormat getSanselanImageFormat();
}
