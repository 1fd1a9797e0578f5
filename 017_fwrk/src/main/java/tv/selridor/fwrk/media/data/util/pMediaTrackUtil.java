/*
 * Holds a shared zero-length pMediaTrack array for returning empty results without allocating.
 */
package tv.selridor.fwrk.media.data.util;

import tv.selridor.fwrk.media.data.pMediaTrack;

public class pMediaTrackUtil {
	public static final pMediaTrack[] OBJECT_EMPTY_ARRAY = new pMediaTrack[0];
	
	private pMediaTrackUtil() {
		
	}	
}
