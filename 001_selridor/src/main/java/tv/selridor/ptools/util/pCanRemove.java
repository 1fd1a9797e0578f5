/*
 * Declares a user-removal check and a removal call that reports a boolean.
 */
package tv.selridor.ptools.util;

public interface pCanRemove {
	
	public boolean userRemove();
	
	public boolean userCanRemove();

}
