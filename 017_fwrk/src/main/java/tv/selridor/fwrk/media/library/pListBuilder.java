/*
 * Builds an ordered list of strings lazily and joins it with "|" or a given separator. add falls
 * back to a default, trims the value and skips duplicates, while insert prepends values unchanged.
 */
package tv.selridor.fwrk.media.library;

import java.util.ArrayList;

import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;

/**
 * Collects distinct trimmed values and joins them with a separator.
 */
public class pListBuilder
{
	/**
	 * Stays null until the first insert or accepted add, and every reader treats null as empty.
	 */
	private ArrayList<String> i_presult;
		
	public void clear()
	{
		if (i_presult != null)
		{
			i_presult.clear();
		}
	}
		
	public void insert(String i_value)
	{
		if (i_presult == null)
		{
			i_presult = new ArrayList<String>();
		}
		// Unlike add, the value goes to the front untrimmed and may be null or a duplicate.
		i_presult.add(0, i_value);
	}
	
	public void add(String i_cvalue, String p_default)
	{
		// The default is used only when the value fails pString.isValid, and the default is
		// checked too, so two invalid inputs add nothing.
		if (!pString.isValid(i_cvalue))
		{
			i_cvalue = p_default;
		}
		if (pString.isValid(i_cvalue))
		{
			if (i_presult == null)
			{
				i_presult = new ArrayList<String>();
			}
			i_cvalue = i_cvalue.trim();
			// The duplicate check uses the trimmed value, so " a" after "a" is skipped.
			if (!i_presult.contains(i_cvalue))
			{
				i_presult.add(i_cvalue);
			}
		}
	}
	
	public int size()
	{
		return (i_presult!=null)? i_presult.size() : 0;
	}
	
	@Override
	public String toString()
	{
		// An empty or never-filled list gives "".
		return (size()>0)   ?
			   pStringList.toString(i_presult, "|", true)
			   : "";
	}
	
	public String toString(String p_sep)
	{
		return (size()>0)   ?
			   pStringList.toString(i_presult, p_sep, true)
			   : "";
	}
}
