/*
 * Declares a canManage check plus lookup, add and remove operations on runtime lists keyed by a
 * plug-in ID string.
 */
package tv.selridor.ptools.util;

public interface pManagerView
{
	public abstract boolean canManage();
	public abstract Object getRuntimeList(String p_plugInID);
	public abstract boolean addRuntimeList(String p_plugInID, Object p_plugIn);
	public abstract boolean removeRuntimeList(String p_plugInID, Object p_plugIn);
}
