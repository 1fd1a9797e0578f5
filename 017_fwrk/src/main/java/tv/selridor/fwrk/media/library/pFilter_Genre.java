/*
 * Filter that accepts an object when its genre metadata, read as a "|"-separated list, contains
 * the value given at construction.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pFilter;

public class pFilter_Genre implements pFilter
{
	private final String m_value;
		
	public pFilter_Genre(String p_value)
	{
		m_value = p_value;
	}
	
	@Override
	public boolean accept(Object p_obj) 
	{
		final String i_values =  pStringProviders.getDefaultInstance("metadata.genre", false).toString(p_obj);
		// A genre string that fails pString.isValid rejects the object, so an object with no genre
		// never matches.
		if (pString.isValid(i_values))
		{
			return pStringList.listContains(i_values, m_value, "|");
		}
		return false;
	}

}
