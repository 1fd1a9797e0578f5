/*
 * Subtitle track entry whose constructor stores the given name and type code "s", and whose
 * getSupportedKeys reports a fixed read-only key set that, unlike the video track's, includes
 * "filename".
 */
package tv.selridor.fwrk.media.data;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class pSubTitlesMediaTrack extends pMediaTrack {
	public static Set<String> SUPPORTED_KEYS;
	static {
		SUPPORTED_KEYS = new HashSet<String>();
		SUPPORTED_KEYS.add("id");
		SUPPORTED_KEYS.add("type");
		SUPPORTED_KEYS.add("name");
		SUPPORTED_KEYS.add("metadata.track.default");
		SUPPORTED_KEYS.add("metadata.track.forced");
		SUPPORTED_KEYS.add("metadata.format");
		SUPPORTED_KEYS.add("metadata.lang");
		SUPPORTED_KEYS.add("filename");
		// Callers receive a read-only view, so attempts to add keys throw
		// UnsupportedOperationException.
		SUPPORTED_KEYS = Collections.unmodifiableSet(SUPPORTED_KEYS);
	}
	
	public pSubTitlesMediaTrack(String p_name) {
		put("name",				p_name);
		put("type",				"s");
	}
	@Override
	public Set<String> getSupportedKeys() {
		return SUPPORTED_KEYS;
	}
}
