/*
 * Looks up a TV episode's description on Wikipedia by fetching candidate article pages and
 * scanning their HTML. getTVEpisodeDescription2 builds page paths from the show name, an optional
 * suffix and the season, then fetches each path through the inherited invoke. In each page it
 * finds the table row whose id is ep plus the episode number, or ep plus episodeID, and may check
 * that row's air date with cellContainsAirDate. It returns the text of the row's description cell.
 * Paths that raise a not-found error go into a static blacklist that all calls share, and are
 * skipped after that.
 */
package tv.selridor.fwrk.wikipedia;

import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.fwrk.net.pAPIClient.pAPIResponse;
import tv.selridor.fwrk.net.pHttpClient.pException_NotFound;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.string.pBlackList;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pHTMLUtil;

public final class WikipediaAPIClient extends pAPIClient {

	public static final String USER_PROPERTIES_NAME = "tv.selridor.fwrk.wikipedia.pAPIClient_WikipediaMedia"; //$NON-NLS-1$

	/**
	 * Base URL setting, keyed by a template that contains the client id and defaulting to English
	 * Wikipedia; getBaseURL reads it on each call.
	 */
	private static pConfigProperty baseUrlProperty = new pConfigProperty("api.(${ID}).url.base", "https://en.wikipedia.org", true, true, true, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private static WikipediaAPIClient instance;

	// Pages that returned "not found" and are not requested again
	private static final pBlackList blackList = new pBlackList();

	@Override
	public final String getBaseURL() {
		return getConfigHandler().getValidString(baseUrlProperty);
	}

	@Override
	public final String getTracePrefix() {
		return "WikipediaClient"; //$NON-NLS-1$
	}

	private WikipediaAPIClient() {
		super("*");
	}

	/**
	 * English month names, used to spot a date written as a month, a space and then the rest of
	 * the date.
	 */
	private static final String[] monthNames = new String[] { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };

	/**
	 * Returns true when some cell of the row holds a month name followed directly by a space and
	 * then airDate. Only cells opened by a bare <td> tag are examined, and in each cell only the
	 * first occurrence of each month is checked. Example: cell <td>March 5, 2010 with airDate "5,
	 * 2010" matches at March. airDate "March 5, 2010" would not match, because the month is
	 * consumed before the comparison.
	 */
	private static boolean cellContainsAirDate(final String section, final String airDate) {
		int posTD = 0;
		while ((posTD = section.indexOf("<td>", posTD)) >= 0) { //$NON-NLS-1$
			final int posTDEnd = section.indexOf("</td", posTD); //$NON-NLS-1$
			if (posTDEnd < 0) {
				break;
			}
			final String cell = section.substring(posTD, posTDEnd);

			for (final String month : monthNames) {
				int posMonth = 0;
				// The length check keeps charAt in range; regionMatches itself returns false if
				// airDate runs past the end of the cell.
				if (((posMonth = cell.indexOf(month)) >= 0)
						&& (posMonth + month.length() < cell.length())
						&& (cell.charAt(posMonth + month.length()) == ' ')
						&& (cell.regionMatches(posMonth + month.length() + 1, airDate, 0, airDate.length()))
						) {
					return true;
				}
			}
			posTD = posTDEnd;
			if (posTDEnd >= section.length()) {
				break;
			}
		}
		return false;
	}

	/**
	 * Tries each candidate page in order and returns the trimmed description of the matching
	 * episode row, or null. suffix is the page-name suffix, airDate the row filter. show and
	 * episode must be non-null.
	 */
	public final String getTVEpisodeDescription2(final String show, final String suffix, final String airDate, final String season, String episode, final String episodeID) throws Exception {
		try {
			// Strips leading zeros so that "05" gives row id ep5; an all-zero value becomes empty,
			// which gives plain ep.
			while (episode.startsWith("0")) { //$NON-NLS-1$
				episode = episode.substring(1);
			}

			if (pStaticTraceImpl.isInfoEnabled()) {
				pStaticTraceImpl.info("WikipediaClient", "getTVEpisodeDescription('", show, new StringBuilder("\", \"").append(airDate).toString(), "\", ", season, ",", episode, "')..."); //$NON-NLS-1$
			}

			// Every non-alphanumeric character becomes an underscore, so "Grey's Anatomy" gives
			// Grey_s_Anatomy. Without the UNICODE_CHARACTER_CLASS flag, \p{Alnum} covers ASCII
			// only, so accented letters are replaced too.
			final String formattedShow = show.replaceAll("[^\\p{Alnum}]", "_"); //$NON-NLS-1$

			final String[] pathList;
			// Candidates run from the most specific episode-list page down to the bare article.
			// The suffix is appended without formatting: show Doctor Who with suffix (2005) gives
			// /wiki/List_of_Doctor_Who_(2005)_episodes first.
			if (pString.isValid(suffix)) {
				pathList = new String[] {
						new StringBuilder("/wiki/List_of_").append(formattedShow).append("_").append(suffix).append("_episodes").toString(), //$NON-NLS-1$ //$NON-NLS-2$
						new StringBuilder("/wiki/List_of_").append(formattedShow).append("_episodes_").append(suffix).toString(), //$NON-NLS-1$ //$NON-NLS-2$
						new StringBuilder("/wiki/List_of_").append(formattedShow).append("_").append(suffix).append("_(season_").append(season).append(")_episodes").toString(), //$NON-NLS-1$ //$NON-NLS-3$ //$NON-NLS-4$
						new StringBuilder("/wiki/").append(formattedShow).append("_").append(suffix).append("_(season_").append(season).append(")_episodes").toString(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						new StringBuilder("/wiki/").append(formattedShow).append("_").append(suffix).append("_(season_").append(season).append(")").toString(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						new StringBuilder("/wiki/").append(formattedShow).append("_").append(suffix).toString() //$NON-NLS-1$ //$NON-NLS-2$
				};
			} else {
				pathList = new String[] {
						new StringBuilder("/wiki/List_of_").append(formattedShow).append("_episodes").toString(), //$NON-NLS-1$ //$NON-NLS-2$
						new StringBuilder("/wiki/List_of_").append(formattedShow).append("_(season_").append(season).append(")_episodes").toString(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						new StringBuilder("/wiki/").append(formattedShow).append("_(season_").append(season).append(")_episodes").toString(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						new StringBuilder("/wiki/").append(formattedShow).append("_(season_").append(season).append(")").toString(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						new StringBuilder("/wiki/").append(formattedShow).toString() //$NON-NLS-1$
				};
			}

			// Episode rows are found by their id attribute: episode 5 gives ep5. A valid episodeID
			// such as 57 gives a second id, ep57, which is tried when the first yields nothing.
			final String episodeSequence = new StringBuilder("ep").append(episode).toString(); //$NON-NLS-1$
			final String episodeSequenceNumber;
			if (pString.isValid(episodeID)) {
				episodeSequenceNumber = new StringBuilder("ep").append(episodeID).toString(); //$NON-NLS-1$
			} else {
				episodeSequenceNumber = null;
			}

			// The first page that yields a description ends the search; null means no candidate
			// gave one.
			for (final String path : pathList) {
				if (blackList.isBlackListed(path)) {
					continue;
				}

				try {
					if (pStaticTraceImpl.isInfoEnabled()) {
						pStaticTraceImpl.info("WikipediaClient", "Trying ", path, "...");
					}

					final pAPIResponse apiResponse = invoke(path, null, null, false, true);
					final String text = pAPIResponse.toString(apiResponse);
					if (pString.isValid(text)) {
						if (pStaticTraceImpl.isInfoEnabled()) {
							pStaticTraceImpl.info("WikipediaClient", "Trying ", path, "... Parsing response...", pString.toString(text.length()));
						}

						final int posEpisodeSeq = pHTMLUtil.getElementPosByAttribute (text, 0, "id", episodeSequence); //$NON-NLS-1$
						// A match at position 0 counts as absent, the same as -1. The row section
						// runs from the id's element to the next </tr>.
						if (posEpisodeSeq > 0) {
							final int posEpisodeSeqEnd = text.indexOf("</tr>", posEpisodeSeq); //$NON-NLS-1$

							final String section = text.substring(posEpisodeSeq, posEpisodeSeqEnd);
							// A failed air-date check leaves this row, and the episodeID row on
							// this page is tried below.
							if (!pString.isValid(airDate) || cellContainsAirDate(section, airDate)) {
								// The description is the content of the element with class
								// description, read up to the next </td.
								CharSequence description = pHTMLUtil.getElementValueByAttribute(section, 0, "class", "description", "</td"); //$NON-NLS-1$
								if (pString.isValid(description)) {
									return description.toString().trim();
								}

								// The description may be in the following row when that row has no id of its own
								final int posNextRowEnd = text.indexOf("</tr>", posEpisodeSeqEnd + 1); //$NON-NLS-1$
								// When no further </tr> exists, the following row is empty and
								// nothing more is read. A following row that carries any id
								// attribute belongs to another entry and is ignored.
								final String section2 = (posNextRowEnd < 0) ? "" : text.substring(posEpisodeSeqEnd, posNextRowEnd); //$NON-NLS-1$

								if ((section2.indexOf(" id=\"") < 0) //$NON-NLS-1$
										&& pString.isValid(description = pHTMLUtil.getElementValueByAttribute(section2, 0, "class", "description", "</td"))) { //$NON-NLS-1$
									return description.toString().trim();
								}
							}
						}

						// Also reached when the ep-number row was found but gave no description or
						// failed the air-date check.
						if (pString.isValid(episodeID)) {
							final int posEpisodeSeqNum = pHTMLUtil.getElementPosByAttribute (text, 0, "id", episodeSequenceNumber); //$NON-NLS-1$

							if (posEpisodeSeqNum > 0) {
								final int posEpisodeSeqNumEnd = text.indexOf("</tr>", posEpisodeSeqNum); //$NON-NLS-1$

								final String section = text.substring(posEpisodeSeqNum, posEpisodeSeqNumEnd);
								if (!pString.isValid(airDate) || cellContainsAirDate(section, airDate)) {
									CharSequence description = pHTMLUtil.getElementValueByAttribute(section, 0, "class", "description", "</td"); //$NON-NLS-1$
									if (pString.isValid(description)) {
										return description.toString().trim();
									}

									final int posNextRowNumEnd = text.indexOf("</tr>", posEpisodeSeqNumEnd + 1); //$NON-NLS-1$
									final String section2 = (posNextRowNumEnd < 0) ? "" : text.substring(posEpisodeSeqNumEnd, posNextRowNumEnd); //$NON-NLS-1$

									if ((section2.indexOf(" id=\"") < 0) //$NON-NLS-1$
											&& pString.isValid(description = pHTMLUtil.getElementValueByAttribute(section2, 0, "class", "description", "</td"))) { //$NON-NLS-1$
										return description.toString().trim();
									}
								}
							}
						}
					}
				} catch (final pException_NotFound e) {
					// Only not-found errors blacklist a path; any other exception leaves the loop
					// and goes to the caller.
					blackList.put(path);
				}
			}
			return null;
		} finally {

			// Runs on every exit, including returns from inside the loop and thrown exceptions.
			if (pStaticTraceImpl.isInfoEnabled()) {
				pStaticTraceImpl.info("WikipediaClient", "Trying... Parsing response... Done.");
			}

			if (pStaticTraceImpl.isDebugEnabled()) {
				pStaticTraceImpl.debug("WikipediaClient", "getTVEpisodeDescription('", show, new StringBuilder("\", \"").append(airDate).toString(), "\", ", season, ",", episode, "')... Done.");
			}
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one client; later calls return that
	 * same object.
	 */
	public static synchronized WikipediaAPIClient getInstance() {
		if (instance == null) {
			instance = new WikipediaAPIClient();
		}
		return instance;
	}
}
