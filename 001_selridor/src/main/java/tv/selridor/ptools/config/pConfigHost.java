/*
 * Base for configuration owners; pConfigData calls applyUserProperties after replacing their user
 * properties.
 */
package tv.selridor.ptools.config;

import tv.selridor.ptools.util.pChangeSupportHost;

public abstract class pConfigHost extends pChangeSupportHost
{
	public pConfigHost()
	{
		super(null);
	}
	
	public pConfigHost(String p_id)
	{
		super(p_id);
	}
	
	protected abstract void applyUserProperties();
}
