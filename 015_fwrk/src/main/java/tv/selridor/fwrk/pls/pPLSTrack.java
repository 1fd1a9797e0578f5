/*
 * Represents one PLS entry as a metadata holder whose ID is the entry index string. The ID is
 * stored under the metadata.track key, so getID and the metadata always agree. The supported key
 * set lists the uri, title and track keys.
 */
package tv.selridor.fwrk.pls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.selridor.fwrk.media.impl.pHasMetadataImpl;
import tv.selridor.ptools.data.pHasID;

public class pPLSTrack extends pHasMetadataImpl implements pHasID {

	/*****************************************
	 * CONSTANTS
	 ***************************************@C*/

	public static final pPLSTrack[] PLSTRACKS_EMPTY_ARRAY = new pPLSTrack[0];

	/**
	 * Shared read-only empty list, returned by pPLSFile.getTracks when no entry was read; the raw
	 * ArrayList is why the unchecked warning is suppressed.
	 */
	@SuppressWarnings("unchecked")
	public static final List<pPLSTrack> OBJECT_EMPTY_LIST = Collections.unmodifiableList(new ArrayList(0));

	/*****************************************
	 * SUPPORTED_KEYS
	 ***************************************@C*/

	public static Set<String> SUPPORTED_KEYS;
	static {
		SUPPORTED_KEYS = new HashSet<String>(3);
		SUPPORTED_KEYS.add("uri");
		SUPPORTED_KEYS.add("metadata.title");
		SUPPORTED_KEYS.add("metadata.track");
		// Replaced by a read-only view once filled.
		SUPPORTED_KEYS = Collections.unmodifiableSet(SUPPORTED_KEYS);
	}

	/**
	 * Constructor
	 */
	public pPLSTrack(String p_id) {
		// The given ID is kept only in metadata, and getID reads it back from the same key.
		getMetadata().put("metadata.track", p_id);
	}

	public Set<String> getMetadataSupportedKeys() {
		return SUPPORTED_KEYS;
	}

	/*****************************************
	 * METHODS
	 ***************************************@C*/

	public String getID() {
		return getMetadata().getString("metadata.track");
	}
}
