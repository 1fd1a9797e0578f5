/*
 * Looks up a single style property value by its name.
 */
package tv.selridor.fwrk.media.subtitle;

public interface pSubtitleStyle
{
	// PUBLIC
	// ==========================================================================

	String getValue(String p_name);
}
