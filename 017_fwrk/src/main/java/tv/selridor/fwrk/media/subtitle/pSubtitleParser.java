/*
 * Reads subtitles one dialog at a time and exposes the named styles. Being Closeable, it must be
 * closed after use.
 */
package tv.selridor.fwrk.media.subtitle;

import java.io.Closeable;
import java.io.IOException;
import java.util.Set;

public interface pSubtitleParser extends Closeable
{
	// PUBLIC
	// ==========================================================================

	pSubtitleDialog getNextDialog() throws IOException;

	Set<String> getStyleNames();

	pSubtitleStyle getStyle(String p_name);
}
