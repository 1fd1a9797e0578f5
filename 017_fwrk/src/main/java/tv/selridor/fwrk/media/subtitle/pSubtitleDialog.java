/*
 * Read-only view of one subtitle line: its timing, style name, actor and text.
 */
package tv.selridor.fwrk.media.subtitle;

public interface pSubtitleDialog
{
	// PUBLIC
	// ==========================================================================

	long getStart();

	long getEnd();

	String getStyle();

	String getActor();

	String getText();
}
