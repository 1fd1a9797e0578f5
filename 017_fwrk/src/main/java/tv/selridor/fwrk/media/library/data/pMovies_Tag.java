/*
 * Represents one tag that groups movie groups; the tag is stored under metadata.tag and can never
 * be removed by the user. Its genre is shared with the library: setting metadata.genre stores it
 * as the library's default grouping for the tag name, and reading it falls back to that default
 * when the tag's own value is not valid.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pString;

public class pMovies_Tag extends pMediaDocumentGroupGroup_Tag {

	public pMovies_Tag(pMediaLibrary.pMediaDocumentGroupGroupList p_list, pMediaLibrary.pMediaDocumentGroupList p_docs,
			String p_key, String p_id) {
		super(p_list, p_docs, p_key, p_id);
		putValue("metadata.tag", p_key);
	}

	@Override
	public String getType() {
		return "Movie Tag";
	}

	@Override
	public Comparator<Object> getListComparator() {
		return pMediaUtil.COMPARATOR_TITLE_SORT_AND_NAME_ASCENDING;
	}

	@Override
	public boolean userCanRemove() {
		return false;
	}

	@Override
	public void setProperty(CharSequence p_name, String p_value) {
		super.setProperty(p_name, p_value);
		// Every genre write is passed on to the library, including an invalid value.
		if (p_name.equals("metadata.genre")) {
			getMediaLibrary().setDefaultTagGrouping(getName(), p_value);
		}
	}

	public String getProperty(String p_name, String p_default) {
		if (p_name.equals("metadata.genre")) {
			String i_result = super.getProperty(p_name, null);
			if (!pString.isValid(i_result)) {
				i_result = getMediaLibrary().getDefaultTagGrouping(getName());
			}
			// Falls back to p_default when neither the tag nor the library has a valid genre.
			return !pString.isValid(i_result) ? p_default : i_result;
		}
		return super.getProperty(p_name, p_default);
	}

	@Override
	public Object getValue(CharSequence p_name) {
		if (p_name.equals("metadata.genre")) {
			String i_result = pString.valueOf(super.getValue(p_name), null);
			if (!pString.isValid(i_result)) {
				i_result = getMediaLibrary().getDefaultTagGrouping(getName());
			}
			// Without a valid genre from either source, the lookup falls through to the superclass
			// value.
			if (pString.isValid(i_result)) {
				return i_result;
			}
		}
		// The UNKNOWN tag gets a fixed description in place of any stored one.
		if (p_name.equals("metadata.description") && pString.fastEquals(getName(), pMediaUtil.UNKNOWN)) {
			return "This tag is applied to movies that do not have any tag selected yet.";
		}
		return super.getValue(p_name);
	}
}
