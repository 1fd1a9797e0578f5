/*
 * Declares setting and reading an on/off enabled state for an object.
 */
package tv.selridor.ptools.util;

public interface pCanEnable {

	public void setEnabled(boolean p_state);
	
	public boolean isEnabled();
	
}
