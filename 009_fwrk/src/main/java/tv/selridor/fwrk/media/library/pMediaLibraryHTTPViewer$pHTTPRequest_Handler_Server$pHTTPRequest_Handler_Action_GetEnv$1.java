/*
 * Orders strings alphabetically without regard to letter case, so "apple", "Banana", "cherry" sort
 * in that order, while plain comparison puts "Banana" first.
 */
package tv.selridor.fwrk.media.library;

import java.util.Comparator;

class pMediaLibraryHTTPViewer$pHTTPRequest_Handler_Server$pHTTPRequest_Handler_Action_GetEnv$1 implements Comparator<String>
{
final pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Server.pHTTPRequest_Handler_Action_GetEnv	owner;

	/*package*/ pMediaLibraryHTTPViewer$pHTTPRequest_Handler_Server$pHTTPRequest_Handler_Action_GetEnv$1(pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Server.pHTTPRequest_Handler_Action_GetEnv p_owner) { owner = p_owner; }

	public int compare(String p_left, String p_right)
	{
		return p_left.compareToIgnoreCase(p_right);
	}
}
