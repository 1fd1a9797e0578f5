/*
 * Orders strings alphabetically ignoring case; the stored outer cache reference is never read by
 * compare.
 */
package tv.selridor.fwrk.media.library;

import java.util.Comparator;

class pMediaLibrary$10$1 implements Comparator<String>
{
	final pMediaLibrary$10 m_cache;

	pMediaLibrary$10$1(pMediaLibrary$10 p_cache)
	{
		m_cache=p_cache;
	}

	public int compare(String o1,String o2)
	{
		return(o1.compareToIgnoreCase(o2));
	}
}
