/*
 * Represents one TV episode backed by a JSON object that starts as a summary and is replaced by
 * the full episode record on demand. load() calls fetchEpisode with this episode's season and
 * episode numbers, then rebases onto the fetched JSON. getStills() runs load() first, then wraps
 * each entry of images.stills as a TMDBImage. The episode shares its show object, whose text-match
 * settings also seed this episode's nameMatch, which is used when scoring titles.
 */
package tv.selridor.fwrk.tmdb;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import tv.selridor.fwrk.metadata.tvshow.pTVShowEpisodeMetadata;
import tv.selridor.ptools.net.pURLBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;

public final class TMDBEpisodeMetadata extends TMDBMovie implements pTVShowEpisodeMetadata {

	/**
	 * Guards load() so it fetches at most once per instance; it is set only after rebase returns,
	 * so a fetch that throws leaves it false and the next call retries.
	 */
	private boolean loaded = false;
	private final TMDBTvShowMetadata show;
	private final pString.pStringTextMatch nameMatch;
	private List stills;

	public TMDBEpisodeMetadata( TMDBApiClient api, JSONObject json, TMDBTvShowMetadata show, String language ) {
		super( api, json, language );
		this.show = show;
		// Built from the episode's "name" with the show's text-match settings, then passed through
		// the client's customize.
		this.nameMatch = new pString.pStringTextMatch( this.getString("name"), this.show.getNameMatch().getTextMatch() );
		TMDBApiClient client = (TMDBApiClient) getApi();
		client.customize( this.nameMatch.getTextMatch() );
	}

	public final void load() throws Exception {
		if ( !this.loaded ) {
			// season_number and episode_number are read from the current JSON before rebase
			// replaces it.
			TMDBEpisodeMetadata info = TMDBEpisodeMetadata.fetchEpisode( (TMDBApiClient) this.getApi(), this.show, this.getInt("season_number"), this.getInt("episode_number"), this.getLanguage(), null );
			this.rebase( info.getJSONObject() );
			this.loaded = true;
		}
	}

	public final List getStills() throws Exception {
		if ( this.stills == null ) {
			this.load();
			this.stills = new ArrayList();
			JSONObject pictures;
			if ( (pictures = this.getJSONObject("images",null)) != null ) {
				JSONArray images = pictures.getJSONArray("stills");
				if ( images != null ) {
					int count = images.size();
					if ( count > 0 ) {
						int i = 0;
						while ( i < count ) {
							JSONObject imageJSON;
							if ( (imageJSON = (JSONObject) images.get(i)) == null ) {
								return null;
							}
							TMDBImage image = new TMDBImage( (TMDBApiClient) this.getApi(), imageJSON );
							this.stills.add(image);
							i = i + 1;
						}
					}
				}
			}
		}
		// The list is cached, so later calls neither reload nor re-parse; with no images object or
		// an empty stills array, the result is an empty list.
		return this.stills;
	}

	private static TMDBEpisodeMetadata fetchEpisode( TMDBApiClient api, TMDBTvShowMetadata show, int season, int episode, String language, String append ) throws Exception {
		pURLBuilder request = new pURLBuilder();
		try {
			// Extra data appended to the response
			append = "alternative_titles,content_ratings,external_ids,images,keywords,translations,videos";

			// Log
			if ( pStaticTraceImpl.isDebugEnabled() ) {
				pStaticTraceImpl.debug( "TMDBApi", "getEpisodeByNumber('", show.getID(), "', '", pString.toString(season), "', '" + pString.toString(episode), "', '" + append, "', '" + language, "')" );
			}

			// Build request
			request.setPath( "/3/tv/".concat(show.getID()), "/season/" + pString.toString(season) + "/episode/" + pString.toString(episode) );
			if ( pString.isValid(append) ) {
				request.param( "append_to_response", append );
			}

			// Send request
			JSONObject reponse;
			// The first request carries no language; when language is null or invalid, this
			// unlocalized episode is the whole result.
			TMDBEpisodeMetadata result = new TMDBEpisodeMetadata( api, (reponse = api.requestJSON(request)), show, null );
			if ( !pString.isValid(language) ) {
				return result;
			}

			// Send request
			request.param( "language", language );
			// The same builder is reused, so this request keeps the path and append_to_response
			// and only adds language; the unlocalized episode becomes the fallback of the
			// localized one.
			TMDBEpisodeMetadata localized = new TMDBEpisodeMetadata( api, reponse = api.requestJSON(request), show, language );
			localized.setFallbackMovie( result );
			return localized;
		}
		finally {
			// Runs whether the requests succeed or throw.
			request.clear();
		}
	}

	public final pString.pStringTextMatch getNameMatch() {
		return this.nameMatch;
	}

}
