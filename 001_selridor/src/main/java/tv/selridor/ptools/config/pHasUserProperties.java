package tv.selridor.ptools.config;

import tv.selridor.ptools.util.pProperties;

/**
 * Contract for objects that hold user-level pProperties, with a shared notification name constant.
 */
public interface pHasUserProperties {

	public static final String PNAME_NOTIFY = "properties.user";

	public pProperties getUserProperties();

	public void setUserProperties(pProperties p_properties);

}
