/*
 * Read-only view of a plug-in manager: its name and registered plug-ins' product names.
 */
package tv.selridor.fwrk.plugin;

public interface pPluginManagerMBean
{
	public String getName();

	public String[] getPluginNames();
}
