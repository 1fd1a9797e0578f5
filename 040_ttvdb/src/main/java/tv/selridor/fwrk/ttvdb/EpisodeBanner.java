package tv.selridor.fwrk.ttvdb;

import net.sf.json.JSONObject;

final class EpisodeBanner extends ShowBanner {
	
	private TVEpisode episode;
	
	EpisodeBanner(final TVEpisode episode, TTVDBClient api, JSONObject data,final ArtworkType type) {
		super(api, data, type);
		this.episode = episode;
      
    }	  

	/**
	 * The file and the thumbnail resolve to the same image: the site URL + "/banners/" +
	 * bannerPath.
	 */
	@Override
	public String getFileUrl() {
		return ((TTVDBClient)this.getApi()).getSiteURL()+"/banners/" + this.episode.bannerPath;
    }
	
	@Override
	public String getThumbnailUrl() {		
		return ((TTVDBClient)this.getApi()).getSiteURL()+"/banners/" + this.episode.bannerPath;
    }
 
	
}
