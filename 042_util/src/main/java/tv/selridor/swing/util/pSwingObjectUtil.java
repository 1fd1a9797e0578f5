package tv.selridor.swing.util;

import tv.selridor.ptools.lang.util.pBooleanUtil;

/**
 * Helpers reading typed values from a {@link pSwingObject}.
 */
public class pSwingObjectUtil {

	private pSwingObjectUtil() {
	}

	/**
	 * The value stored under p_name read as a boolean (see {@link pBooleanUtil#convert(Object)}):
	 * false when the object has no such value.
	 */
	public static boolean getBooleanValue(pSwingObject p_object, String p_name) {
		return pBooleanUtil.convert(p_object.getValue(p_name));
	}
}
