package tv.selridor.fwrk.tmdb;

import java.util.ArrayList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import tv.selridor.fwrk.metadata.tvshow.pTVShowEpisodeMetadata;
import tv.selridor.fwrk.metadata.tvshow.pTVShowMetadata;
import tv.selridor.ptools.string.pString;

/**
 * Show metadata built on a TMDB show JSON object. Seasons are created lazily from its "seasons"
 * array, and every episode lookup goes through them.
 */
public final class TMDBTvShowMetadata extends TMDBMovie implements pTVShowMetadata {

	private ArrayList seasons;
	/**
	 * Field initializers run after the superclass constructor, so getString("name") reads the JSON
	 * already handed to super.
	 */
	private pString.pStringTextMatch nameMatch = new pString.pStringTextMatch( this.getString("name") );

	public TMDBTvShowMetadata( TMDBApiClient api, JSONObject json, String language ) {
		super( api, json, language );
		TMDBApiClient client = (TMDBApiClient) getApi();
		// The show's text match goes through the client's customize step once, here, before any
		// title matching uses it.
		client.customize( this.nameMatch.getTextMatch() );
	}

	public final pString.pStringTextMatch getNameMatch() {
		return this.nameMatch;
	}

	/**
	 * Builds the season list only once and reuses it afterwards. Each season starts from the
	 * show's summary JSON and fetches its own details only when its episodes are needed.
	 */
	private void loadSeasons() {
		if ( null == this.seasons ) {
			this.seasons = new ArrayList();
			JSONArray seasonsJSON = this.getJSONArray("seasons");
			int i = 0;
			int count = seasonsJSON.size();
			while ( i < count ) {

				JSONObject seasonJSON = seasonsJSON.getJSONObject(i);

				// put this mapped item into the list
				this.seasons.add(  new TMDBSeasonMetadata((TMDBApiClient) this.getApi(), seasonJSON, this, this.getLanguage() ) );

				// go onto the next item in the list
				i = i + 1;

			}
		}
	}

	/**
	 * Returns the first season whose "season_number" equals the argument, or null if none does.
	 */
	private TMDBSeasonMetadata getSeasonByNumber( int season ) {
		loadSeasons();
		int i = 0;
		int count = seasons.size();
		while ( i < count ) {
			TMDBSeasonMetadata eps = (TMDBSeasonMetadata) seasons.get(i);
			if ( eps.getInt("season_number") == season ) {
				return eps;
			}
			// go onto the next item in the list
			i = i + 1;
		}
		return null;
	}

	/**
	 * Compares with getID().equals, so a null id matches nothing and the result is null.
	 */
	private TMDBSeasonMetadata getSeasonByID( String id ) {
		// Try to lookup the season by unique ID
		loadSeasons();
		int i = 0;
		int count = seasons.size();
		while ( i < count ) {
			TMDBSeasonMetadata season = (TMDBSeasonMetadata)seasons.get(i);
			if ( season.getID().equals(id) ) {
				return season;
			}
			// go onto the next item in the list
			i = i + 1;
		}
		return null;
	}

	/**
	 * Searches seasons in list order and returns the first hit. Every season visited loads its
	 * episodes, so a miss fetches every season.
	 */
	public final pTVShowEpisodeMetadata getEpisodeByID( String episodeID, String episodeTitle ) throws Exception {
		// Try to lookup the episode ID in the seasons loaded from TMDB	
		loadSeasons();
		int i = 0;
		int count = seasons.size();
		while ( i < count ) {
			TMDBSeasonMetadata season = (TMDBSeasonMetadata) seasons.get(i);
			pTVShowEpisodeMetadata episode;
			if ( (episode = season.getEpisodeByID(episodeID)) != null ) {
				return episode;
			}
			// go onto the next item in the list
			i = i + 1;
		}
		return null;
	}

	@Override
	public final pTVShowEpisodeMetadata getEpisodeByEpisodeID( String episodeID, String episodeTitle ) {
		return null;
	}

	@Override
	public final pTVShowEpisodeMetadata getEpisodeByTitleAndSeasonNumber( String episodeTitle, int season, String episodeNumber ) throws Exception {

		// Get the season
		loadSeasons();
		TMDBSeasonMetadata seasonItem = getSeasonByNumber(season);
		if ( seasonItem != null ) {
			// Search for the episode in the season
			return seasonItem.findEpisodeByTitle(episodeTitle);
		}
		return null;
	}

	@Override
	public final pTVShowEpisodeMetadata getEpisodeByID( int year, String imdb, String tmdb, String title ) throws Exception {
		loadSeasons();
		if ( !pString.isValid(tmdb) ) {
			// Try to lookup the season by number
			TMDBSeasonMetadata season = this.getSeasonByNumber(year);
			if ( season != null ) {
				// Try to lookup the episode by ID
				return season.getEpisodeByID(imdb);
			}
		} else {
			// Get the season by ID
			TMDBSeasonMetadata season = this.getSeasonByID(tmdb);
			if ( season != null ) {
				// Try to lookup the episode by ID
				return season.getEpisodeByID(imdb);
			}
		}
		return null;
	}

	/**
	 * A blank seasonNumber searches all seasons by title. Otherwise the value is looked up as a
	 * season ID, not as a season number.
	 */
	@Override
	public final pTVShowEpisodeMetadata getEpisodeByTitleAndSeasonID( String title, String seasonNumber, String episodeNumber ) throws Exception {
		loadSeasons();
		if ( !pString.isValid(seasonNumber) ) {
			// Search every season
			int i = 0;
			int count = seasons.size();
			while ( i < count ) {
				TMDBSeasonMetadata season = (TMDBSeasonMetadata) seasons.get(i);
				// Try to lookup the episode
				pTVShowEpisodeMetadata episode;
				if ( (episode = season.findEpisodeByTitle(title)) != null ) {
					return episode;
				}
				// go onto the next item in the list
				i = i + 1;
			}
		} else {
			// Get the season by ID
			TMDBSeasonMetadata season = getSeasonByID(seasonNumber);
			if ( season != null ) {
				// Try to lookup the episode by title
				return season.findEpisodeByTitle(title);
			}
		}
		return null;
	}

	public final pTVShowEpisodeMetadata getEpisode( int seasonNumber, int episodeNumber, String episodeTitle, String imdb ) throws Exception {
		// Load the season info
		loadSeasons();
		TMDBSeasonMetadata season;
		if ( pString.isValid(episodeTitle) || (season = getSeasonByNumber(seasonNumber)) == null ) {
			season = getSeasonByID(episodeTitle);
		}
		if ( season != null ) {
			return season.getEpisodeByNumber(episodeNumber);
		}
		return null;
	}

	/**
	 * Returns the first result in season order. findEpisodeByTitle can return a partial best
	 * match, so a partial match in an earlier season wins over an exact match in a later one.
	 */
	@Override
	public final pTVShowEpisodeMetadata getEpisodeByTitle( String name, String episode ) throws Exception {
		// Search every season
		loadSeasons();
		int i = 0;
		int count = seasons.size();
		while ( i < count ) {
			TMDBSeasonMetadata season = (TMDBSeasonMetadata) seasons.get(i);
			// Try to lookup the episode
			pTVShowEpisodeMetadata episodeItem;
			if ( (episodeItem = season.findEpisodeByTitle(name)) != null ) {
				return episodeItem;
			}
			// go onto the next item in the list
			i = i + 1;
		}
		return null;
	}

	/**
	 * The video count is the sum over all seasons, which forces every season's episodes to load.
	 * Any failure is printed and reported as 0 instead of being thrown.
	 */
	@Override
	public final int getInt( String/*!null*/ key ) {
		switch ( key ) {
		case "async.metadata.video.count":
			try {
				// Count the episodes of all seasons
				loadSeasons();
				int sum = 0;
				int i = 0;
				int count = seasons.size();
				while ( i < count ) {
					TMDBSeasonMetadata season = (TMDBSeasonMetadata) seasons.get(i);
					sum = sum + season.getInt(key);
					i = i + 1;
				}
				return sum;
			}
			catch ( Exception x ) {
				x.printStackTrace();
				return 0;
			}
		}
		return super.getInt(key);
	}

}
