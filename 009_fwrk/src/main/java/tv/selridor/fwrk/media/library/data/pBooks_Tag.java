/*
 * A book tag group whose "metadata.genre" value falls back to a library-wide default kept per tag
 * name. The constructor copies the key name into "metadata.tag". setProperty writes any new genre
 * through to that library default. getProperty and getValue look first at the group's own genre,
 * then at the library default, and finally at the caller's default or the plain superclass value.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pString;

public class pBooks_Tag extends pMediaDocumentGroup_Tag {

	public pBooks_Tag(pMediaLibrary.pMediaDocumentGroupList p_list,
	                  pMediaLibrary.pMediaDocumentList p_docs,
	                  pMediaLibrary.pGroupKey p_key, String p_id) {
		super(p_list, p_docs, p_key, p_id);
		putValue("metadata.tag", p_key.getName());
	}
	
	public String getType() {
		return "Book Tag";
	}
	
	public Comparator<? super Object> getListComparator() {
		return pMediaUtil.COMPARATOR_TITLE_SORT_AND_NAME_ASCENDING;
	}
	
	public boolean userCanRemove() {
		return false;
	}
	
	public void setProperty(CharSequence p_name, String p_value) {
		super.setProperty(p_name, p_value);
		// The superclass stores the value first, and then the library records it as the default
		// grouping for this tag's name.
		if (p_name.equals("metadata.genre")) {
			getMediaLibrary().setDefaultTagGrouping(getName(), p_value);
		}
	}

	public String getProperty(String p_name, String p_default) {
		if (p_name.equals("metadata.genre")) {
			// A null default lets an unset genre be told apart from the caller's default, so the
			// library default can be tried before p_default.
			String i_result = super.getProperty(p_name, null);
			if (pString.isValid(i_result) == false) {
				i_result = getMediaLibrary().getDefaultTagGrouping(getName());
			}
			return pString.isValid(i_result) ? i_result : p_default;
		}
		return super.getProperty(p_name, p_default);
	}
	
	public Object getValue(CharSequence p_name) {
		if (p_name.equals("metadata.genre")) {
			// If neither the stored genre nor the library default is a valid string, the code
			// falls through and returns the raw superclass value.
			String i_result = pString.valueOf(super.getValue(p_name),null);
			if (pString.isValid(i_result) == false) {
				i_result = getMediaLibrary().getDefaultTagGrouping(getName());
			}
			if (pString.isValid(i_result)) {
				return i_result;
			}
		}
		return super.getValue(p_name);
	}
}
