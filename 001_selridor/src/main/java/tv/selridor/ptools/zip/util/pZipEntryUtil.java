package tv.selridor.ptools.zip.util;

import java.util.zip.ZipEntry;

import tv.selridor.ptools.string.pString;

/**
 * Utility methods to handle Zip Entries
 */
public class pZipEntryUtil {
	/**
	 * Creation not allowed
	 */
	private pZipEntryUtil() {
	}

	/**
	 * Gets the short name of a Zip Entry
	 * @param p_zipEntry input Zip Entry
	 * @return short name of full path without folder name, or NULL if none
	 */
	public static String getShortName(ZipEntry p_zipEntry) {
		// A null entry gives null rather than throwing, so callers can pass lookup results
		// straight in.
		if (p_zipEntry == null) {
			return null;
		}
		
		String i_name = p_zipEntry.getName();
		if (i_name != null) {
			// Get short name
			int i_pos = pString.lastIndexOfSlash(i_name);
			// With no separator the whole name is returned; a name ending in a separator yields an
			// empty string.
			if (i_pos >= 0) {
				return i_name.substring(i_pos + 1);
			}
		}
		return i_name;
		
	}

}
