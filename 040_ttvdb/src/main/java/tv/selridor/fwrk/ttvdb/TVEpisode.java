/*
 * Wraps one episode's JSON and keeps its series along with a text match built from the episode
 * name and the series name match, with configured ignore words removed through the client. The
 * constructor needs a non-null series, since it reads the series name match and ID.
 */
package tv.selridor.fwrk.ttvdb;

import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil$pObject;
import tv.selridor.ptools.string.pString$pStringTextMatch;

final public class TVEpisode extends pJSONUtil$pObject {

	private Series series;
	private pString$pStringTextMatch textMatch;			
	String bannerPath;
	
	public TVEpisode(final TTVDBClient api, Series series, final JSONObject data) {
		super(api, data, "TV Episode");
		this.series = series;
		this.textMatch = new pString$pStringTextMatch(this.getString("episodeName"), series.getNameMatch().getTextMatch());
		((TTVDBClient)this.getApi()).removeIgnoredWords(textMatch.getTextMatch());			
		
		// Example: series 121361 and episode 3254641 give "episodes/121361/3254641.jpg".
		this.bannerPath = "episodes/"+ this.series.getID() + "/" +this.getID() +".jpg";
    }
	
	public SeriesData getSeriesData() {
		return this.series.getInfo();
	}	
	public Series getSeriesRef() {
		return this.series;
	}

	public pString$pStringTextMatch getTextMatch2() {
		return this.textMatch;
	}
	
	
}
