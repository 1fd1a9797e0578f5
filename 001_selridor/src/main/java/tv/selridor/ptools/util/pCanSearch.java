/*
 * Declares a default search text getter and a search call taking text.
 */
package tv.selridor.ptools.util;

public interface pCanSearch {
	
	public String getDefaultSearchText();
	
	public void search(String p_searchText);
	
}
