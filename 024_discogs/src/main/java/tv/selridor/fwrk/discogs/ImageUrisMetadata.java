/*
 * Packs a Discogs artist's images into one string that DiscogsImageUriProvider and
 * StreamImageUriProvider later unpack.
 */
package tv.selridor.fwrk.discogs;

import tv.selridor.ptools.lang.pBaseStringBuilder;

final class ImageUrisMetadata extends JsonFieldStringProvider
{
	ImageUrisMetadata(pDiscogsPlugin owner, String name, String fieldName)
	{
		super(name, null);
	}

	@Override
	public final String extractValue(DiscogsArtist an)
	{
		if (an != null)
		{
			pBaseStringBuilder result = new pBaseStringBuilder();
			Image[] images = an.getImages();
			for (int i = 0; i < images.length; i++)
			{
				if (images[i] != null)
				{
					if (result.length() > 0) result.append(",");
					// Each entry reads "discogs:<uri> thumb:<uri150>", and entries are separated
					// by commas.
					result.append("discogs:", images[i].getString("uri"), ' ');
					result.append("thumb:", images[i].getString("uri150"));
				}
			}

			if (result.length() > 0)
			{
				// The leading comma is added only when at least one image was written; with no
				// images, or a null artist, the result is null.
				result.insert(0, ",");
				return result.toString();
			}
		}

		return null;
	}
}
