/*
 * Reads metadata for one Rakuten TV title from its loaded page body. The static block registers a
 * root instance for the hosts named in configuration, and create builds per-URL instances with no
 * body yet. getYear and getDuration call loadBody and read numbers from JSON in the body.
 * prepareMovieData fills the metadata map from HTML elements and embedded JSON: description,
 * directors, actors, writers, producers, genres, content rating and audio/subtitle tracks.
 * Multi-valued fields are joined into one string with '|' before each value.
 */
package tv.selridor.fwrk.media.library.provider;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.fwrk.media.library.provider.util.pProviderClientUtil;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pHTMLUtil;

public class pRakutenTVMedia
	extends pProviderClient
{
		public static final String TRACE_PREFIX = "RakutenTV";

		public static final pConfigProperty PROP_API_URL_HOSTS = new pConfigProperty("api.(${ID}).url.hosts", "rakuten.tv", true, true, true, false);


		/**
		 * Suffix list passed to pProviderClientUtil.getTitle along with this client.
		 */
		public static final String[] TITLE_TRAILS =
		{
			" (Extras)",
		};

		/**
		 * Runs at class load: it sets user properties on the shared client, then registers a root
		 * instance both generally and for the host list read from PROP_API_URL_HOSTS, which
		 * defaults to rakuten.tv.
		 */
		protected static pBaseClient m_data_default_client;
		static
		{
			m_data_default_client = new pBaseClient();
			{
				m_data_default_client.setUserProperties(pRakutenTVMedia.class);
			}
			{
				    // The root instance is created with a null URL; per-title instances come from
				    // create.
				    pRakutenTVMedia i_root = new pRakutenTVMedia(null);

				    pProviderClient.register(i_root);
				    pProviderClient.registerForHosts(m_data_default_client.getConfigHandler().getString(PROP_API_URL_HOSTS), i_root);
			}
		}


		public pRakutenTVMedia(String p_url)
		{
			super(p_url);
		}


		/**
		 * p_expected_title is accepted but not used; only the URL and body go to the parent.
		 */
		public pRakutenTVMedia(String p_url, String p_body, String p_expected_title)
		{
			super(p_url, p_body);
		}


		public String getTracePrefix()
		{
			return(TRACE_PREFIX);
		}


		@Override
		public String getTitle()
				throws MalformedURLException, Exception
		{
				return(pProviderClientUtil.getTitle(this, TITLE_TRAILS));
		}


		/**
		 * Calls loadBody first so the body is present; a "year" value of 0 or less gives null
		 * instead of a year string.
		 */
		@Override
		public String getYear()
			throws MalformedURLException, Exception
		{
				loadBody();
				int i_y = pJSONLD.getIntValueFromJSON(getBody(), "year");
				if(i_y > 0)
					return(pString.toString(i_y));
				return(null);
		}


		@Override
		public String getDuration()
			throws MalformedURLException, Exception
		{
				loadBody();
				// Seconds are passed straight to toClockString, so 5400 is formatted as 90
				// minutes; 0 or less gives null.
				int d = pJSONLD.getIntValueFromJSON(getBody(), "duration_in_seconds");
				if(d > 0)
					return(pDuration.toClockString(d).toString());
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
				return("Rakuten TV");
		}


		/**
		 * The body is null here and is fetched later by the getters through loadBody.
		 */
		@Override
		public pProviderClient create(String p_url)
		{
				return(new pRakutenTVMedia(p_url, null, null));
		}



		/**
		 * Unlike getYear, this method calls no loadBody and works on whatever body is already
		 * held. Each section adds its key only when it found at least one non-empty value.
		 */
		@Override
		protected void prepareMovieData(Map<CharSequence, Object> p_metadata)
		{
				// i_body is used for the meta tag and JSON lookups; the HTML scanning loops call
				// getBody() again.
				final String i_body = getBody();

				CharSequence v = null;
				pBaseStringBuilder i_bv = null;

				pMediaTrackList i_tracks = null;

				if(pString.isValid(v = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:description", "content")))
				{
					p_metadata.put("metadata.description", v.toString());
				}

				{
					int i_pos = 0;

					// One builder is shared by all list sections and cleared between them; two
					// directors "A" and "B" give "|A|B".
					i_bv = null;
					// A cast name counts as a director when a DIRECTOR div lies between it
					// and the next cast name, or anywhere after it when it is the last cast
					// name. The first name with none after it ends the list.
					while((i_pos = pHTMLUtil.getElementPosByAttribute(this.getBody(), i_pos, "class", "castface__name")) >= 0)
					{
							if(pString.isValid(v = pHTMLUtil.getElementValueByAttribute(this.getBody(), i_pos, "class", "castface__name")))
							{
									// Searching from i_pos + 5 moves past the current element's
									// start, so the search finds the following element and not the
									// same one again.
									int i_next = pHTMLUtil.getElementPosByAttribute(this.getBody(), i_pos + 5, "class", "castface__name");
									int i_dir = pHTMLUtil.getElementPosByValue(this.getBody(), i_pos + 5, "div", "DIRECTOR");
									if(i_dir < 0)
									{
										break;
									}
									if((i_next < 0) || (i_dir < i_next))
									{
											if(i_bv == null)
											{
													i_bv = new pBaseStringBuilder();
											}
											i_bv.append('|');
											i_bv.append(v);
									}
							}
							i_pos = i_pos + 5;
					}
					if(i_bv != null && i_bv.length() > 0)
					{
						p_metadata.put("metadata.directors", i_bv.toString());
					}
				}

				// Clearing is needed because the actors section appends to the same builder;
				// without it, actor lists would start with the director names.
				if(i_bv != null)
				{
					i_bv.setLength(0);
				}
				{
					int i_pos = 0;

					while((i_pos = pHTMLUtil.getElementPosByAttribute(this.getBody(), i_pos, "class", "castface__name")) >= 0)
					{
							if(pString.isValid(v = pHTMLUtil.getElementValueByAttribute(this.getBody(), i_pos, "class", "castface__name")))
							{
									int i_next = pHTMLUtil.getElementPosByAttribute(this.getBody(), i_pos + 5, "class", "castface__name");
									int i_dir = pHTMLUtil.getElementPosByValue(this.getBody(), i_pos + 5, "div", "DIRECTOR");
									// A name is skipped as a director when a DIRECTOR div lies
									// between it and the next cast name, or anywhere after it when
									// it is the last cast name.
									if((i_dir > 0) && ((i_next < 0) || (i_dir < i_next)))
									{
									}
									else
									{
											if(i_bv == null)
											{
													i_bv = new pBaseStringBuilder();
											}
											i_bv.append('|');
											i_bv.append(v);
									}
							}
							i_pos = i_pos + 5;
					}
					if(i_bv != null && i_bv.length() > 0)
					{
						p_metadata.put("metadata.actors", i_bv.toString());
					}
				}
				if(i_bv != null)
				{
					i_bv.setLength(0);
				}
				{
					int i_pos = 0;

					// Each writer marker is followed by a search for the next name element. i_pos
					// then points at that name, so the next writer search starts 5 past it. A
					// writer with no name element after it ends the loop.
					while((i_pos = pHTMLUtil.getElementPosByAttribute(this.getBody(), i_pos, "itemprop", "writer")) >= 0)
					{
							if((i_pos = pHTMLUtil.getElementPosByAttribute(this.getBody(), i_pos, "itemprop", "name")) < 0)
							{
								break;
							}
							if(pString.isValid(v = pHTMLUtil.getElementValueByAttribute(this.getBody(), i_pos, "itemprop", "name")))
							{
									if(i_bv == null)
									{
											i_bv = new pBaseStringBuilder();
									}
									i_bv.append('|');
									i_bv.append(v);
							}
							i_pos = i_pos + 5;
					}
					if(i_bv != null && i_bv.length() > 0)
					{
						// Writer names are stored under the author key.
						p_metadata.put("metadata.author", i_bv.toString());
					}
				}
				if(i_bv != null)
				{
					i_bv.setLength(0);
				}
				{
					int i_pos = 0;

					// Same pattern as the writer loop, keyed on producer markers.
					while((i_pos = pHTMLUtil.getElementPosByAttribute(this.getBody(), i_pos, "itemprop", "producer")) >= 0)
					{
							if((i_pos = pHTMLUtil.getElementPosByAttribute(this.getBody(), i_pos, "itemprop", "name")) < 0)
							{
								break;
							}
							if(pString.isValid(v = pHTMLUtil.getElementValueByAttribute(this.getBody(), i_pos, "itemprop", "name")))
							{
									if(i_bv == null)
									{
											i_bv = new pBaseStringBuilder();
									}
									i_bv.append('|');
									i_bv.append(v);
							}
							i_pos = i_pos + 5;
					}
					if(i_bv != null && i_bv.length() > 0)
					{
						p_metadata.put("metadata.producers", i_bv.toString());
					}
				}
				if(i_bv != null)
				{
					i_bv.setLength(0);
				}
				{
					int i_pos = 0;

					// Every non-empty genre icon name is collected, in page order.
					while((i_pos = pHTMLUtil.getElementPosByAttribute(this.getBody(), i_pos, "class", "genreicon__name")) >= 0)
					{
							if(pString.isValid(v = pHTMLUtil.getElementValueByAttribute(this.getBody(), i_pos, "class", "genreicon__name")))
							{
									if(i_bv == null)
									{
											i_bv = new pBaseStringBuilder();
									}
									i_bv.append('|');
									i_bv.append(v);
							}
							i_pos = i_pos + 5;
					}
					if(i_bv != null && i_bv.length() > 0)
					{
						p_metadata.put("metadata.genre", i_bv.toString());
					}
				}


				// The rating name is taken from the JSON classification object; a name that
				// getInstance does not recognise yields null and no rating key.
				if(pString.isValid(v = pJSONLD.getObjectValueFromJSON(i_body, "classification")) == true)
				{
						if(pString.isValid(v = pJSONLD.getValueFromJSON(v.toString(), "name")) == true)
						{
								pContentRating i_rating = pContentRating.getInstance(v.toString());
								if(i_rating != null)
								{
									p_metadata.put("metadata.tv.content.rating", i_rating.toString());
								}
						}
				}


				// Follows streams, then audio_languages, then every name value. Only the first
				// space-separated token of each name is parsed, so "English (Original)" is passed
				// as "English".
				if(pString.isValid(v = pJSONLD.getArrayValueFromJSON(i_body, "streams")) == true &&
					 pString.isValid(v = pJSONLD.getArrayValueFromJSON(v.toString(), "audio_languages")) == true)
				{
					List<CharSequence> i_n = pJSONLD.getValuesFromJSON(v.toString(), "name");
					if(i_n != null)
					{
									for(int i=0;i<i_n.size();i++)
									{
													try
													{
														// i_tracks is threaded through the calls: each
														// result becomes the next call's input, so audio and
														// subtitle tracks build up in one list.
														i_tracks = parseAudioLang(pStringTrimTokenizer.firstToken(i_n.get(i).toString(), ' '), p_metadata, i_tracks);
													}
													catch(Exception ex)
													{
															// A failing name is logged as a warning and skipped;
															// the remaining names are still parsed.
															if(pStaticTraceImpl.isWarningEnabled())
																pStaticTraceImpl.warn(TRACE_PREFIX, "Failed to parse audio: ", ex.getMessage());
													}
									}
					}
				}


				// Same chain as the audio section, reading subtitle_languages and adding to the
				// same i_tracks.
				if(pString.isValid(v = pJSONLD.getArrayValueFromJSON(i_body, "streams")) == true &&
					 pString.isValid(v = pJSONLD.getArrayValueFromJSON(v.toString(), "subtitle_languages")) == true)
				{
					List<CharSequence> i_n = pJSONLD.getValuesFromJSON(v.toString(), "name");
					if(i_n != null)
					{
									for(int i=0;i<i_n.size();i++)
									{
													try
													{
														i_tracks = parseSubTitlesLang(pStringTrimTokenizer.firstToken(i_n.get(i).toString(), ' '), p_metadata, i_tracks);
													}
													catch(Exception ex)
													{
															if(pStaticTraceImpl.isWarningEnabled())
																pStaticTraceImpl.warn(TRACE_PREFIX, "Failed to parse subtitles: ", ex.getMessage());
													}
									}
					}
				}


				// Written only when a parse call returned a non-null list.
				if(i_tracks != null)
				{
						p_metadata.put("metadata.tracks", i_tracks.toShortString());
				}
		}
}
