/*
 * Represents one season of a show and the episodes in it, fetched lazily from the season endpoint.
 * loadEpisodes fetches the full season once, rebases onto it, and wraps each element of its
 * episodes array as a TMDBEpisodeMetadata that shares this season's show and language. Every
 * lookup calls it first. Number and ID lookups then load the found episode's full record, while
 * findEpisodeByTitle returns the episode object without calling load(). getInt answers an extra
 * key with the episode count.
 */
package tv.selridor.fwrk.tmdb;

import java.util.ArrayList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import tv.selridor.fwrk.metadata.tvshow.pTVShowEpisodeMetadata;
import tv.selridor.ptools.net.pURLBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;

public final class TMDBSeasonMetadata extends TMDBMovie {

	/**
	 * Null until loadEpisodes builds it; an empty list means the fetched season had no episodes.
	 */
	private ArrayList episodes;
	private boolean loaded = false;
	private final TMDBTvShowMetadata show;

	public TMDBSeasonMetadata( TMDBApiClient api, JSONObject json, TMDBTvShowMetadata show, String language ) {
		super( api, json, language );
		this.show = show;

	}

	private void loadEpisodes() throws Exception {
		if ( null == this.episodes ) {
			if ( !this.loaded ) {
				// Uses the season_number from the current JSON; rebase then swaps in the fetched
				// season, so getJSONArray("episodes") below reads the full record.
				TMDBSeasonMetadata info = TMDBSeasonMetadata.fetchSeason( (TMDBApiClient) this.getApi(), this.show, this.getInt("season_number"), this.getLanguage(), null );
				this.rebase( info.getJSONObject() );
				// If the fetch throws, both loaded and episodes stay unset, so the next call
				// retries.
				this.loaded = true;
			}
			this.episodes = new ArrayList();
			JSONArray episodesJSON = getJSONArray("episodes");
			int i = 0;
			int count = episodesJSON.size();
			while ( i < count ) {
				JSONObject episodeJSON = episodesJSON.getJSONObject(i);
				this.episodes.add(new TMDBEpisodeMetadata( (TMDBApiClient) this.getApi(), episodeJSON, this.show, this.getLanguage() ) );
				i = i + 1;
			}
		}
	}

	/**
	 * Linear scan that takes the first episode whose episode_number equals the argument. For
	 * example, getEpisodeByNumber(3) loads and returns the first episode numbered 3, which may
	 * cost one more request; it returns null if there is none.
	 */
	public final pTVShowEpisodeMetadata getEpisodeByNumber( int episode ) throws Exception {
		loadEpisodes();
		int i = 0;
		int count = episodes.size();
		while ( i < count ) {
			TMDBEpisodeMetadata eps = (TMDBEpisodeMetadata) episodes.get(i);
			if ( eps.getInt("episode_number") == episode ) {
				eps.load();
				return eps;
			}
			// go onto the next item in the list
			i = i + 1;
		}
		return null;
	}

	public final pTVShowEpisodeMetadata getEpisodeByID( String id ) throws Exception {
		// Try to lookup the episode by unique ID
		loadEpisodes();
		int i = 0;
		int count = episodes.size();
		while ( i < count ) {
			TMDBEpisodeMetadata episode = (TMDBEpisodeMetadata) episodes.get(i);
			// The match is by equals on the episode's ID; as with number lookup, the hit is loaded
			// before it is returned.
			if ( episode.getID().equals(id) ) {
				episode.load();
				return episode;
			}
			// go onto the next item in the list
			i = i + 1;
		}
		return null;
	}

	private static TMDBSeasonMetadata fetchSeason( TMDBApiClient api, TMDBTvShowMetadata show, int season, String language, String append ) throws Exception {
		pURLBuilder request = new pURLBuilder();
		try {
			// Extra data appended to the response
			append = "alternative_titles,content_ratings,external_ids,images,keywords,translations,videos";

			// Log
			if ( pStaticTraceImpl.isDebugEnabled() ) {
				pStaticTraceImpl.debug( "TMDBApi", "getSeasonByNumber('", show.getID(), "', '", pString.toString(season), "', '",  append, "', '" + language, "')" );
			}

			// Build request
			request.setPath( "/3/tv/".concat(show.getID()), "/season/".concat(pString.toString(season)) );
			if ( pString.isValid(append) ) {
				request.param( "append_to_response", append );
			}

			// Send request
			JSONObject responce = api.requestJSON(request);
			// The no-language request comes first, and it is returned alone when language is not
			// valid.
			TMDBSeasonMetadata result = new TMDBSeasonMetadata( api, responce, show, null );
			if ( !pString.isValid(language) ) {
				return result;
			}

			// Send request
			request.param( "language", language );
			responce = api.requestJSON(request);
			TMDBSeasonMetadata localized = new TMDBSeasonMetadata( api, responce, show, language );
			localized.setFallbackMovie( result );
			return localized;

		}
		finally {
			// Clears the builder on both success and exception.
			request.clear();
		}
	}

	/**
	 * Tries three passes in order: exact case-sensitive name equality, best text-match score, and
	 * case-insensitive equality.
	 */
	public final pTVShowEpisodeMetadata findEpisodeByTitle( String name ) throws Exception {
		// Search for the episode by title
		this.loadEpisodes();

		// Normalize title text
		pString.pTextMatch title = new pString.pTextMatch( name, this.show.getNameMatch().getTextMatch() );
		TMDBApiClient api = (TMDBApiClient) this.getApi();
		// The query is customized the same way as each episode's nameMatch, so both sides are
		// compared under the same settings.
		title = api.customize(title);

		// Look for an exact match
		TMDBEpisodeMetadata bestMatch = null;
		// Starting from no-match means an item is kept only if its score ranks above no-match; the
		// strict comparison below keeps the earliest of equal scores.
		pString.pTextMatch.pMatch bestMatchScore = pString.pTextMatch.pMatch.OBJECT_NO_MATCH;
		int i = 0;
		int count = episodes.size();
		while ( i < count ) {
			TMDBEpisodeMetadata item = (TMDBEpisodeMetadata)episodes.get(i);
			// An exact match returns at once, even if an earlier item already holds a better
			// score.
			if ( pString.equals(item.getString("name"),name) ) {
				if ( pStaticTraceImpl.isDebugEnabled() ) {
					pStaticTraceImpl.debug( "TMDBApi", "search episode by title: best match: ", item.getString("name").toString(), ": ", name );
				}
				return item;
			}
			pString.pTextMatch.pMatch score = item.getNameMatch().matches(title);
			if ( score.compareTo(bestMatchScore) > 0 ) {
				bestMatchScore = score;
				bestMatch = item;
			}
			// go onto the next item in the list
			i = i + 1;
		}
		if ( bestMatch != null ) {
			if ( pStaticTraceImpl.isDebugEnabled() ) {
				pStaticTraceImpl.debug( "TMDBApi", "search episode by title: best match: ", bestMatch.getString("name").toString(), ": ", name );
			}
			return bestMatch;
		}

		// Try weak match
		i = 0;
		count = episodes.size();
		while ( i < count ) {
			TMDBEpisodeMetadata episodeItem = (TMDBEpisodeMetadata) episodes.get(i);
			if ( pString.equalsIgnoreCase( episodeItem.getString("name"), name ) ) {
				return episodeItem;
			}
			// go onto the next item in the list
			i = i + 1;
		}

		// failed to find a suitable episode
		return null;
	}

	@Override
	public final int getInt( String/*!null*/ key ) {
		// The key must not be null, since switching on a null String throws.
		switch ( key ) {
		case "async.metadata.video.count":
			try {
				loadEpisodes();
				// For example, a season whose episodes array has 10 entries answers 10; the show
				// sums these per-season counts.
				return this.episodes.size();
			}
			catch ( Exception x ) {
				// getInt cannot throw checked exceptions, so a failed load is printed and counted
				// as 0 episodes.
				x.printStackTrace();
				return 0;
			}
		}
		return super.getInt(key);
	}

}
