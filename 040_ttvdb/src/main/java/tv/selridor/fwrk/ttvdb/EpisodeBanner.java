package tv.selridor.fwrk.ttvdb;

import net.sf.json.JSONObject;

final class EpisodeBanner extends Banner {
	
	private TTVDBEpisode episode;
	
	EpisodeBanner(final TTVDBEpisode episode, TTVDBClient api, JSONObject data,final ImageType type) {
		super(api, data, type);
		this.episode = episode;
      
    }	  

	/**
	 * The file and the thumbnail resolve to the same image: the web base URL + "/banners/" +
	 * imagePath.
	 */
	@Override
	public String getFileUrl() {
		return ((TTVDBClient)this.getApi()).getWebBaseURL()+"/banners/" + this.episode.imagePath;
    }
	
	@Override
	public String getThumbnailUrl() {		
		return ((TTVDBClient)this.getApi()).getWebBaseURL()+"/banners/" + this.episode.imagePath;
    }
 
	
}
