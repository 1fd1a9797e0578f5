/*
 * Reads the "metadata.ttvdb.id" value stored for a file through a new pMetadataConfig, then
 * converts it to a string with pString.valueOf, using null as the fallback.
 */
package tv.selridor.fwrk.ttvdb;

import java.io.File;

import tv.selridor.fwrk.document.pObjectDocument.pStringProvider_File;
import tv.selridor.fwrk.media.cfg.pMetadataConfig;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;

final class TTVDBIdFromFile extends pStringProvider_File {

	TTVDBIdFromFile(pTTVDBPlugin ttvdb, String parentId) {
		super(parentId);
	}

	public final String toString(pMainStringProvider mainProvider, File file) {
		return pString.valueOf(
				new pMetadataConfig().getMetadata(file, "metadata.ttvdb.id"), null);
	}
}
