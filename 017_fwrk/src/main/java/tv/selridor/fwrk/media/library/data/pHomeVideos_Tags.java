/*
 * Groups home-video movies by their tags into pHomeVideos_Tag groups, matching tag keys without
 * regard to letter case.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

public class pHomeVideos_Tags extends pMediaLibrary.pMediaDocumentGroupGroupList_Genres {
	public pHomeVideos_Tags(pHomeVideos_Movies p_movies) {
		super("homevideos.tags", p_movies, pMediaUtil.METADATA_TYPE.TAGS, pHomeVideos_Tag.class, true);
	}
	@Override
	public boolean caseSensitive() {
		return false;
	}
}
