/*
 * Returns the fanart URIs of the series, with images looked up in the search languages taken from
 * the data; null without a series, and the superclass gets a null key.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.fwrk.metadata.tvshow.pTVShowUtil;
import tv.selridor.ptools.util.pHasValues;

final class TVShowNameFormat extends SeasonFieldProvider {
  TVShowNameFormat(pTTVDBPlugin plugin, String tag, String key) {
    super(tag, (String) null);
  }

  @Override
  public final String resolveSeasonValue(pHasValues data, TvdbSeries series, String language) {
    return series != null ? pTTVDBPlugin.toURIs(series.getImages(pTVShowUtil.getSearchLanguages(data)).getFanart()) : null;
  }

}
