/*
 * Produces the "ttvdb:" id string that TTVDBIdStringProvider reads back, for example series id
 * 81189 gives "ttvdb:81189"; null when there is no series or its id is not valid.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pHasValues;

final class TVShowIdFormat extends SeasonFieldProvider {
  TVShowIdFormat(pTTVDBPlugin plugin, String tag, String key) {
    super(tag, key);
  }

  @Override
  public final String resolveSeasonValue(pHasValues data, TvdbSeries series, String language) {
    String id;

    return series == null || !pString.isValid(id = series.getID()) ? null : "ttvdb:" + id;
  }

}
