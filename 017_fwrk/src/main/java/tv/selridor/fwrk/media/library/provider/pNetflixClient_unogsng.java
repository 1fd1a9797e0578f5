/*
 * Scans a streaming catalogue search API page by page and turns each movie row into a library
 * entry with title, year, synopsis, IMDb id, length and owner. findMediasImpl starts findFromRoot,
 * which fetches pages through the shared static client and hands each row to addMediaFromRoot.
 * That method records the title URL in the caller's cache, builds the metadata map, sets m_url and
 * calls addToLibrary. The root instance's own title getters return nothing; pMedia is the
 * per-title client that create returns, and it holds only its URL.
 */
package tv.selridor.fwrk.media.library.provider;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import tv.selridor.fwrk.json.pJSONUtil;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigObfuscatedProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.swing.util.pSwingUtil;

public class pNetflixClient_unogsng
	extends pProviderClient
{
		/**
		 * Per-title client keyed by a netflix.com title URL. Its getters return fixed values and
		 * loadBody(boolean) does nothing, so an instance carries its URL and nothing loaded. These
		 * instances are what addMediaFromRoot stores in the cache.
		 */
		private class pMedia
			extends pProviderClient
		{
				public pMedia(String p_url)
				{
					super(p_url);
				}


				@Override
				public void loadBody()
					throws MalformedURLException, Exception
				{
					loadBody(false);
				}


				/**
				 * Does nothing, and loadBody() delegates here, so a pMedia never fetches a page
				 * body.
				 */
				@Override
				public void loadBody(boolean p_refresh)
					throws MalformedURLException, Exception
				{
				}


				@Override
				public String getTracePrefix()
				{
					return("Netflix");
				}


				@Override
				public String getTitle()
					throws MalformedURLException, Exception
				{
						return(null);
				}


				@Override
				public String getYear()
					throws MalformedURLException, Exception
				{
						return(null);
				}


				@Override
				public String getDuration()
					throws MalformedURLException, Exception
				{
						return(null);
				}


				@Override
				public boolean isTVShow()
					throws MalformedURLException, Exception
				{
						return(false);
				}


				@Override
				public String getProvider()
				{
						return("netflix");
				}


				@Override
				public pProviderClient create(String p_url, String p_expected_title)
				{
						return(new pMedia(p_url));
				}
		}


		public static final String TRACE_PREFIX = "Netflix";

		/**
		 * Read once per scan in findFromRoot and sent as the x-rapidapi-key header value on every
		 * page request.
		 */
		public static final pConfigObfuscatedProperty PROP_API_KEY = new pConfigObfuscatedProperty("api.(${ID}).api.key", "xxx", true, true, true, false);

		/**
		 * One client for the whole class, configured once in the static block with this class's
		 * default component properties; every scan's page requests go through it.
		 */
		protected static pBaseClient m_data_default_client;
		static
		{
			m_data_default_client = new pBaseClient();
			m_data_default_client.setComponentProperties(pConfigUtil.getDefaultComponentPropertiesImpl(pNetflixClient_unogsng.class));
		}


		public pNetflixClient_unogsng(pSwingUtil.pJobContext p_context)
		{
			super(p_context);
		}


		@Override
		public String getTracePrefix()
		{
			return(TRACE_PREFIX);
		}


		@Override
		public boolean checkToday()
		{
			return(true);
		}


		/**
		 * The root client reports no title, year or duration of its own; per-title values come
		 * from the search rows in addMediaFromRoot.
		 */
		@Override
		public String getTitle()
			throws MalformedURLException, Exception
		{
				return(null);
		}


		@Override
		public String getYear()
			throws MalformedURLException, Exception
		{
				return(null);
		}


		@Override
		public String getDuration()
			throws MalformedURLException, Exception
		{
				return(null);
		}


		@Override
		public boolean isTVShow()
			throws MalformedURLException, Exception
		{
				return(false);
		}


		@Override
		public String getProvider()
		{
				return("netflix");
		}


		/**
		 * p_expected_title is not used; the result is a bare pMedia for the URL.
		 */
		@Override
		public pProviderClient create(String p_url, String p_expected_title)
		{
				return(new pMedia(p_url));
		}


		@Override
		public void loadBody()
		{
		}


		/**
		 * Always passes p_add true, so rows are added to the library as well as recorded in the
		 * cache.
		 */
		@Override
		protected void findMediasImpl(pMediaLibrary p_library, Map<String, pProviderClient> p_cache)
		{
			findFromRoot(p_library, p_cache, true);
		}


		/**
		 * Pages through the search results. offset grows by the number of rows returned, so two
		 * pages of 1000 make the next request start at 2000. Paging stops on a stop request, a
		 * null response, body or results array, or a page with fewer than 100 rows. A row that
		 * fails is logged and skipped. Any other throwable is logged with the last URL and ends
		 * the scan, but items already added stay added.
		 */
		private void findFromRoot(pMediaLibrary p_library, Map<String, pProviderClient> p_cache, boolean p_add)
		{
			long offset = 0;

			String i_url = null;
			try
			{
					// If reading the key fails, the outer catch logs it with i_url still null,
					// shown as "null".
					String p_db = new pConfigHandler(pNetflixClient_unogsng.class).getString(pNetflixClient_unogsng.PROP_API_KEY);
					for(;;)
					{
							if(stopped() == true)
							{
								break;
							}

							// i_url is assigned inside the call so a failure logs the page URL
							// that failed. The header array alternates name and value.
							pAPIClient.pAPIResponse i_rep = m_data_default_client.invoke(i_url = "https://unogsng.p.rapidapi.com/search?limit=1000&countrylist=46&offset=".concat(pString.toString(offset)), new String[] {"x-rapidapi-key", p_db, "x-rapidapi-host", "unogsng.p.rapidapi.com"}, pJSONUtil.CONVERTER_TO_JSON, false, true);
							if(i_rep == null)
							{
								break;
							}
							JSONObject i_body = (JSONObject) i_rep.getBody();
							if(i_body == null)
							{
								break;
							}
							JSONArray i_results = pJSONUtil.getJSONArray(i_body, "results");
							if(i_results == null)
							{
								break;
							}
							offset += i_results.size();
							for(int i=0;i<i_results.size();i++)
							{
									if(stopped() == true)
									{
											return;
									}

									try
									{
											addMediaFromRoot(p_library, i_results.getJSONObject(i), p_cache, p_add);
									}
									catch(Exception ex)
									{
										if(pStaticTraceImpl.isErrorEnabled())
											pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read result row from URL: ", pString.valueOf(i_url, "null"), ex);
									}
							}
							// The check is against 100, not the page limit of 1000, so a page of
							// 950 rows moves offset to 950 and fetches again; only an empty page
							// or one of 60 rows ends the scan.
							if(i_results.size() < 100)
							{
									break;
							}
					}
			}
			catch(Throwable ex)
			{
				if(pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to invoke URL: ", pString.valueOf(i_url, "null"), ex);
			}
		}


		/**
		 * Handles one search row. Only rows whose vtype is "movie" are used, and a row is skipped
		 * when its URL is already cached, its title is invalid, or the library already has that
		 * title and year. Exceptions from reading the row go back to the per-row catch in
		 * findFromRoot.
		 */
		private void addMediaFromRoot(pMediaLibrary p_library, JSONObject p_media, Map<String, pProviderClient> p_cache, boolean p_add)
		{
				String i_url;
				// Switching on a null vtype throws NullPointerException, which the caller logs as
				// a failed row. Other vtypes hit default, and the movie case falls through to the
				// same break.
				switch(pJSONUtil.getString(p_media, "vtype"))
				{
					case "movie":
						i_url = "https://www.netflix.com/gb/title/".concat(pJSONUtil.getString(p_media, "nfid"));
						{
								if(p_cache == null)
								{
									p_cache = new HashMap<String, pProviderClient>();
								}

								// The same nfid seen on two pages yields one entry. The entry is
								// put before the title and library checks, so a row rejected later
								// still stays cached.
								if(p_cache.containsKey(i_url))
								{
										return;
								}

								{
										p_cache.put(i_url, new pMedia(i_url));
								}
						}
						if(p_add == true)
						{
								String i_title = pJSONUtil.getEscapedString(p_media, "title");
								if(pString.isValid(i_title) == false)
								{
									return;
								}
								// JSONObject.getInt throws when "year" is missing or not numeric;
								// the caller's catch then skips the row, and its cache entry
								// remains.
								String i_year = pString.toString(p_media.getInt("year"));

								final Map<CharSequence, Object> i_metadata = new HashMap<CharSequence, Object>();
								{
										i_metadata.put("metadata.title", i_title);
										i_metadata.put("metadata.year", i_year);
										i_metadata.put("metadata.description", pJSONUtil.getEscapedString(p_media, "synopsis"));
										i_metadata.put("metadata.imdb.id", pJSONUtil.getString(p_media, "imdbid"));
										// runtime is divided by 60 before being passed as minutes:
										// 5400 becomes 90. Integer division drops leftover
										// seconds, so 5459 also gives 90.
										i_metadata.put("metadata.length", pDuration.minutesToClockString(p_media.getInt("runtime") / 60));
										i_metadata.put("metadata.library.owner", p_library.getOwnerID());

										if(hasMovie(p_library, i_title, i_year) == true)
										{
											return;
										}
								}

								try
								{
										// m_url is an instance field of the root client,
										// overwritten for each row before addToLibrary.
										m_url = i_url;
										addToLibrary(p_library, i_metadata);
								}
								catch(MalformedURLException e)
								{
										// Dropping the entry means a later scan does not treat
										// this URL as already done.
										p_cache.remove(i_url);
										e.printStackTrace();
								}
								catch(Exception e)
								{
										p_cache.remove(i_url);
										e.printStackTrace();
								}
						}
					default:
						break;
				}
		}
}
