/*
 * Contract for objects holding component-level pProperties, with a notification name and a message
 * for rejecting null properties as shared constants.
 */
package tv.selridor.ptools.config;

import tv.selridor.ptools.util.pProperties;

public interface pHasComponentProperties {

	public static final String PNAME_NOTIFY = "properties.component";

	public static final String EXCEPTION_TEXT_NULL = "Component properties cannot be null";

	public pProperties getComponentProperties();

	public void setComponentProperties(pProperties p_properties);

}
