/*
 * Appends "/10" to the value the superclass resolves for the key, for example "8.4" becomes
 * "8.4/10"; a null value stays null.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.util.pHasValues;

final class TVShowRatingFormat extends SeasonFieldProvider {
  TVShowRatingFormat(pTTVDBPlugin plugin, String tag, String key) {
    super(tag, key);
  }

  @Override
  public final String resolveSeasonValue(pHasValues data, TvdbSeries series, String language) {
    String value;

    return (value = super.resolveSeasonValue(data, series, language)) != null ? value + "/10" : null;
  }

}
