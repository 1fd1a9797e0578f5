/*
 * Audio track entry built on pMediaTrack. The constructor stores the given name and the type "a",
 * and getSupportedKeys returns the fixed set of track and metadata keys for this kind of track.
 */
package tv.selridor.fwrk.media.data;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class pAudioMediaTrack extends pMediaTrack {
	
	
	public pAudioMediaTrack (String p_name) {
		
		super();
		this.put("name", p_name);
		this.put("type", "a");
		
	}
	
	
	// [KEYS] ================================================================
	
	
	public static Set<String> SUPPORTED_KEYS = new HashSet<String>();
	
	
	static {
		
		// Track keys
		SUPPORTED_KEYS.add("id");
		SUPPORTED_KEYS.add("type");
		SUPPORTED_KEYS.add("name");
		
		// Metadata keys
		SUPPORTED_KEYS.add("metadata.track.default");
		SUPPORTED_KEYS.add("metadata.track.forced");
		
		SUPPORTED_KEYS.add("metadata.bitrate");
		SUPPORTED_KEYS.add("metadata.channels");
		SUPPORTED_KEYS.add("metadata.format");
		SUPPORTED_KEYS.add("metadata.lang");
		SUPPORTED_KEYS.add("metadata.sampleRate");
			
		// The field is not final; once filled, the static block replaces it with a read-only view,
		// so any later add throws UnsupportedOperationException.
		SUPPORTED_KEYS = Collections.unmodifiableSet(SUPPORTED_KEYS);
		
	}
	
	
	// [METHODS] =============================================================
	
	
	@Override
	public Set<String> getSupportedKeys () { return SUPPORTED_KEYS; }
	
	
}
