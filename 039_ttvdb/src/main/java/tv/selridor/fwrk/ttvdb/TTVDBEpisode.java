/*
 * Wraps one episode's JSON for the tvshow metadata interface and links it to its season, and
 * through the season to its series.
 */
package tv.selridor.fwrk.ttvdb;

import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil;
import tv.selridor.fwrk.metadata.tvshow.pTVShowEpisodeMetadata;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;

public final class TTVDBEpisode extends pJSONUtil.pObject implements pTVShowEpisodeMetadata {
  private SeriesEpisodes season;
  private pString.pStringTextMatch textMatch;

  String imagePath;

  public TTVDBEpisode(TTVDBClient client, SeriesEpisodes season, JSONObject json) {
    super(client, json, "TV Episode");

    this.season = season;
    // Name matching for the episode builds on the series name's text match, which the client then
    // customizes.
    this.textMatch = new pString.pStringTextMatch(this.getString("episodeName"), season.getSeriesNameMatch().getTextMatch());

    ((TTVDBClient) this.getApi()).customize(this.textMatch.getTextMatch());

    // For example, season id 12 and episode id 345 give "episodes/12/345.jpg".
    this.imagePath = pStringUtil.concat("episodes/", this.season.getID(), "/", this.getID(), ".jpg");
  }

  public final TvdbSeries getSeries() {
    return this.season.getSeries();
  }

  public final SeriesEpisodes getSeason() {
    return this.season;
  }

  public final pString.pStringTextMatch getTextMatch2() {
    return this.textMatch;
  }

}
