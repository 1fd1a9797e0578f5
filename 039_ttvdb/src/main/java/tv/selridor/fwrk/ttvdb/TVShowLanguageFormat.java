/*
 * Returns the URIs of the series images, looked up in the search languages taken from the data,
 * with null passed as the image filter; null without a series.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.fwrk.metadata.tvshow.pTVShowUtil;
import tv.selridor.ptools.util.pHasValues;

final class TVShowLanguageFormat extends SeasonFieldProvider {
  TVShowLanguageFormat(pTTVDBPlugin plugin, String tag, String key) {
    super(tag, (String) null);
  }

  @Override
  public final String resolveSeasonValue(pHasValues data, TvdbSeries series, String language) {
    if (series != null) {
      return pTTVDBPlugin.toURIs(series.getImages(pTVShowUtil.getSearchLanguages(data)).getSeriesImages(null));
    }

    return null;
  }

}
