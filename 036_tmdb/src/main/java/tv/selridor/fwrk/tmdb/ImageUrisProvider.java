/*
 * Builds a comma-joined list of a person's image references, each as "tmdb:<id>" with an optional
 * " dim:" dimension and a trailing language.
 */
package tv.selridor.fwrk.tmdb;

import java.awt.Dimension;
import java.util.List;

import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.ptools.string.pString;

final class ImageUrisProvider extends TmdbActorProvider {
	ImageUrisProvider(pTMDBPlugin plugin, String id, String key) {
		super(id, null);
	}

	@Override
	public final String extractValue(Person person) {
		if (person != null) {
			final List<TmdbFormatter> list = person.getImages();
			final StringBuilder buffer = new StringBuilder();
			for (TmdbFormatter tmdbFormatter : list) {
				if (tmdbFormatter != null) {
					TmdbFormatter formatter = tmdbFormatter;
					final String id = formatter.getId();
					final Dimension dimension = formatter.getDimension();
					final String language = formatter.getLanguage();
					final String value;
					// Only a valid id yields an entry, so images without one are dropped rather
					// than written as an empty reference.
					if ((value = pString.isValid(id) ? "tmdb:" + id + (dimension != null ? " dim:" + pDimensionUtil.toString(dimension) : "") + (language != null ? " " + language : "") : null) != null) {
						if (buffer.length() > 0) {
							buffer.append(",");
						}
						buffer.append(value);
					}
				}
			}
			// The result carries a leading comma, e.g. two images with ids a and b give
			// ",tmdb:a,tmdb:b". Null is returned when no entry was written, so an empty list never
			// yields "".
			if (buffer.length() > 0) {
				return "," + buffer.toString();
			}
		}
		return null;
	}
}
