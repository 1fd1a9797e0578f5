/*
 * Pulls the thumbnail URL out of a "ttvdb:" image key: "ttvdb:a.jpg thumb:t.jpg lang:en" gives
 * "t.jpg". Values not starting with "ttvdb:" give null, and the value is cast to String.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;

final class ThumbStringProvider extends pDefaultStringProvider
{
	ThumbStringProvider(String id, Class contentType)
	{
		super(null, contentType);
	}

	@Override
	public final String toString(pMainStringProvider base, Object value)
	{
		String thumbValue = (String) value;

		if (thumbValue.startsWith("ttvdb:")) {
			int thumbTag;
			if (((thumbTag = thumbValue.indexOf(" thumb:")) > 0)) {
				// 7 is the length of " thumb:"; the URL runs from just after the tag to the next
				// space, or to the end of the key.
				int thumbEnd = thumbValue.indexOf(' ', thumbTag+7);
				return thumbValue.substring(thumbTag+7, thumbEnd > 0 ? thumbEnd : thumbValue.length());
			}
			else {
				return pTTVDBPlugin.imageUriProvider.toString(base, thumbValue);	// No thumbnail part: falls back to the image URI resource
			}
		}

		return null;
	}

}
