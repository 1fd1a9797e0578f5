package tv.selridor.ptools.config;

import tv.selridor.ptools.util.pProperties;

/**
 * Contract for objects that hold custom-level pProperties, with a shared notification name
 * constant.
 */
public interface pHasCustomProperties {

	public static final String PNAME_NOTIFY = "properties.custom";

	public pProperties getCustomProperties();

	public void setCustomProperties(pProperties p_properties);

}
