/*
 * Group key that hashes by name only and matches on both name and additional name. The stored
 * outer key is never read.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.ptools.string.pString;

class pMediaLibrary$pGroupKey$1 extends pMediaLibrary.pGroupKey
{
	final pMediaLibrary.pGroupKey m_key;

	pMediaLibrary$pGroupKey$1(pMediaLibrary.pGroupKey p_key,pMediaLibrary p_library,String p_name,String p_additional_name)
	{
		super(p_library,p_name,p_additional_name);
		m_key=p_key;
	}
	public int hashCode()
	{
		return(getName().hashCode());
	}
	public boolean equals(String p_name,String p_additional_name)
	{
		if (pString.equals(getName(),p_name) && pString.equals(getAdditionalName(),p_additional_name))
			return(true);
		return(false);
	}
	public boolean equals(String p_name,int p_name_offset,String p_additional_name)
	{
		// Matches this name's full length within p_name from p_name_offset, case-sensitively. For
		// example, name "Rock" matches "The Rock" at offset 4, and also "Rocky" at offset 0.
		if (getName().regionMatches(false,0,p_name,p_name_offset,getName().length()) && pString.equals(getAdditionalName(),p_additional_name))
			return(true);
		return(false);
	}
}
