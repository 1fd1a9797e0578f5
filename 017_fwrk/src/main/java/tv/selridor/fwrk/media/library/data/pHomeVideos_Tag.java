/*
 * A tag group of home-video movies that sorts like the movies, cannot be removed by the user,
 * stores its key as its tag, and reads its genre from its own value or else from the library's
 * default grouping for its name.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pString;

public class pHomeVideos_Tag extends pMediaDocumentGroupGroup_Tag {
	public pHomeVideos_Tag(pMediaLibrary.pMediaDocumentGroupGroupList p_list, pMediaLibrary.pMediaDocumentGroupList p_docs, String p_key, String p_id) {
		super(p_list, p_docs, p_key, p_id);
		putValue("metadata.tag", p_key);
	}
	@Override
	public String getType() {
		return "Home Video Tag";
	}
	@Override
	public Comparator<Object> getListComparator() {
		return pHomeVideos_Movie.COMPARATOR_ASCENDING_HOME_VIDEOS;
	}
	@Override
	public boolean userCanRemove() {
		return false;
	}
	@Override
	public void setProperty(CharSequence p_name, String p_value) {
		super.setProperty(p_name, p_value);
		// Setting the genre also stores it as the library default for this tag name, which both
		// getters fall back to.
		if (p_name.equals("metadata.genre"))
			getMediaLibrary().setDefaultTagGrouping(getName(), p_value);
	}
	public String getProperty(String p_name, String p_default) {
		// Genre comes from this tag first, then the library default, then p_default; other names
		// go straight to super.
		if (p_name.equals("metadata.genre")) {
			String i_result = super.getProperty(p_name, null);
			if (i_result == null) i_result = getMediaLibrary().getDefaultTagGrouping(getName());
			return i_result == null ? p_default : i_result;
		}
		return super.getProperty(p_name, p_default);
	}
	@Override
	public Object getValue(CharSequence p_name) {
		if (p_name.equals("metadata.genre")) {
			// An invalid own genre falls back to the library default; if that is invalid too, the
			// lookup falls through to super.getValue.
			String i_result = pString.valueOf(super.getValue(p_name), null);
			if (pString.isValid(i_result) == false) i_result = getMediaLibrary().getDefaultTagGrouping(getName());
			if (pString.isValid(i_result)) return i_result;
		}
		if (p_name.equals("metadata.description") && pString.fastEquals(getName(), pMediaUtil.UNKNOWN))
			return "This tag is applied to home videos that do not have any tag selected yet.";
		return super.getValue(p_name);
	}
}
