/*
 * Declares a table of string properties addressed by record ID and property name, with save, read,
 * write, search, counting and ID-list queries. Through Closeable and pHasLastModified, every
 * implementation also provides close and a last-modified time.
 */
package tv.selridor.fwrk.db;

import java.io.Closeable;
import java.util.List;

import tv.selridor.ptools.util.pHasLastModified;

public interface pSimpleDBTable
	extends Closeable, pHasLastModified
{
	void save()
		throws pSimpleDBException;
	
	String getProperty(final String p_id, final CharSequence p_name, final String p_default)
		throws pSimpleDBException;

	void setProperty(final String p_id, final CharSequence p_name, final String p_value)
		throws pSimpleDBException;
	
	List<String> search(final CharSequence p_name, final String p_value, final int p_start, final int p_end, List<String> p_matches, final boolean p_matching_case)
		throws pSimpleDBException;

	long function_count(final CharSequence p_name, final boolean p_matching_case)
		throws pSimpleDBException;

	pIDList getIDs(final CharSequence p_name, final String p_value)
		throws pSimpleDBException;
}
