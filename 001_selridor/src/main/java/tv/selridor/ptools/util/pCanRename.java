/*
 * Declares one query for whether the user may rename the object.
 */
package tv.selridor.ptools.util;

public interface pCanRename {
	
	public boolean userCanRename();

}
