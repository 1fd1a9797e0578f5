/*
 * Reads media file metadata by running an external command-line tool on a file with the "-f"
 * argument and parsing its text output. parseDataImpl walks the output section by section: first
 * "General", then Video, Audio, Text, Menu and Image blocks. It hands each line to the matching
 * method of pMediaInfoData, which uses regex patterns to fill metadata keys, per-track entries,
 * language lists, chapters and cover art. Results are cached per file in m_cache_data behind a
 * NULL placeholder. The private constructor registers the cache and several providers as plugin
 * resources, and getDefaultInstance gives the single shared instance.
 */
package tv.selridor.fwrk.mediainfo;

import java.awt.Dimension;
import java.io.File;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.document.file.pMediaInfoAudioFileDocumentType;
import tv.selridor.fwrk.document.file.pMediaInfoFileDocumentType;
import tv.selridor.fwrk.document.pImageDocument;
import tv.selridor.fwrk.img.pImageSource;
import tv.selridor.fwrk.img.util.pImageSourceUtil;
import tv.selridor.fwrk.media.cfg.pMetadataConfig;
import tv.selridor.fwrk.media.data.pAudioMediaTrack;
import tv.selridor.fwrk.media.data.pMediaTrack;
import tv.selridor.fwrk.media.data.pSubTitlesMediaTrack;
import tv.selridor.fwrk.media.data.pVideoMediaTrack;
import tv.selridor.fwrk.media.impl.pMetadataImpl;
import tv.selridor.fwrk.media.library.data.pHandler_ObjectImages;
import tv.selridor.fwrk.media.library.util.pMediaLibraryUtil;
import tv.selridor.fwrk.media.pDefaultMediaDataProvider;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.media.plist.piTunesMetadataPlist;
import tv.selridor.fwrk.plugin.pBasePlugin;
import tv.selridor.fwrk.swing.util.service.pFileSetMetadata;
import tv.selridor.fwrk.util.pFileUtil;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.lang.pException;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pExternalProcessResult;
import tv.selridor.ptools.util.Base64;
import tv.selridor.ptools.util.pDateTimeParser;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.xml.pXmlUtil;

/***************************
 * <p>
 * Plugin that reads media file metadata by running the MediaInfo command line
 * tool and parsing its output.
 * </p>
 */

public class pMediaInfoPlugin extends pBasePlugin
{
	/**
	 * Tag passed to every pStaticTraceImpl call in this class, including the ones inside the
	 * anonymous pattern classes.
	 */
	public static final String TRACE_PREFIX = "MediaInfoPlugin";

	/**
	 * Passed as the first argument of pDesktop.exec in parseDataImpl, together with the default
	 * name, default file and the configured path below.
	 */
	public static final pConfigBooleanProperty PROP_MEDIAINFO_EXE_PLUGIN = new pConfigBooleanProperty("mediainfo.exe.plugin", true, true, true, true, true);

	/**
	 * The executable name depends on the platform: a path relative to the plugin folder on
	 * Windows, and a bare command name elsewhere.
	 */
	private static final String EXE_DEFAULT_NAME = pConfigUtil.isWindows() ? "mediainfo-0.7.96\\mediainfo.exe" : "mediainfo";

	/**
	 * Resolved once at class load. It may be null when the executable is not found, and the
	 * default below checks for that.
	 */
	private static File EXE_DEFAULT_FILE = pDesktop.findPluginExecutable(EXE_DEFAULT_NAME);

	/**
	 * On Windows the default is the absolute path of the located executable, or the relative name
	 * when none was found. On other platforms it is the bare command name.
	 */
	public static final pConfigProperty PROP_MEDIAINFO_EXE_FILE = new pConfigProperty("mediainfo.exe.file", pConfigUtil.isWindows() ? (EXE_DEFAULT_FILE != null ? EXE_DEFAULT_FILE.getAbsolutePath() : EXE_DEFAULT_NAME) : EXE_DEFAULT_NAME, true, true, true, true);
	
	/**
	 * Public list of metadata key names. It is separate from KEYS, which is what getSupportedKeys
	 * actually returns.
	 */
	public static final String[] PROPS_INFO = {
			"metadata.actors",
			"metadata.advisory", 
			"metadata.album",
			"metadata.album.sort", 
			"metadata.albumArtist",
			"metadata.albumArtist.sort", 
			"metadata.artist", 
			"metadata.artist.sort", 
			"metadata.author", 
			"metadata.author.sort",
			"metadata.comment", 
			"metadata.copyright",
			"metadata.description",
			"metadata.description.long",
			"metadata.description.store",
			"metadata.directors",
			"metadata.disc",
			"metadata.djmixer",
			"metadata.genre",
			"metadata.imdb.id",
			"metadata.iTunMOVI",
			"metadata.models",
			"metadata.producers", 
			"metadata.rating",
			"metadata.remixer",
			"metadata.screenwriters",
			"metadata.season",
			"metadata.studios",
			"metadata.tagline",
			"metadata.tags",
			"metadata.title", 
			"metadata.title.sort", 
			"metadata.tv.content.rating",
			"metadata.tv.episode",
			"metadata.tv.episode.id",
			"metadata.tv.network",
			"metadata.show",
			"metadata.show.sort",
			"metadata.year", 
	};
	
	/**
	 * Maps each parsed file to its pMediaInfoData, or to pMediaInfoData.NULL while a parse is
	 * running or after a parse that failed. It is also the lock that serialises parseData.
	 */
	private final pFileUtil.pCache_File m_cache_data = new pFileUtil.pCache_File("0", "MediaInfo Tags");
	
	/**
	 * Metadata container filled one output line at a time. The section-specific set*Info methods
	 * pick which pattern table and which track id a line is matched against.
	 */
	private static class pMediaInfoData extends pMetadataImpl
	{
		/**
		 * Sentinel stored in the cache. parseData compares against it by identity and turns it
		 * into a null result.
		 */
		private final static pMediaInfoData NULL = new pMediaInfoData();

		/**
		 * Returns the outer KEYS set, which the outer static initialiser replaces with an
		 * unmodifiable wrapper.
		 */
		public Set<String> getSupportedKeys()
		{
			return KEYS;
		}

		/**
		 * Separator the tool places between the parts of a multi-valued field.
		 */
		private static final Pattern SLASH = Pattern.compile(" / ");

		/**
		 * setGeneralInfo tries every entry against each General line without stopping at the first
		 * match. One line can therefore fill several keys, and entries that share a key run in
		 * array order.
		 */
		public static pDefaultMediaDataProvider.pLinePattern[] m_patterns_general = { //
				new pDefaultMediaDataProvider.pLinePattern("metadata.actors", "Actor[ \\t]*: (.*)")
				{
					public boolean matches(pMetadata p_data, String p_line)
					{
						Matcher i_matcher = getMatcher(p_line);

						if (i_matcher.matches())
						{
							i_matcher = SLASH.matcher(i_matcher.group(1));

							String i_value = i_matcher.replaceAll("|");

							// Slashes become pipes, and a leading pipe marks the value as a list.
							// For example "A / B" becomes "A|B" and is stored as "|A|B", while a
							// single "A" is stored unchanged because indexOf returns -1.
							p_data.put(getIDs()[0], i_value.indexOf('|', 0) > 0 ? '|' + i_value : i_value);

							return true;
						}
						else
						{
							return false;
						}
					}
				}, //
				new pDefaultMediaDataProvider.pLinePattern("metadata.advisory", "Rating[ \\t]*: (.*)")
				{
					public boolean matches(pMetadata p_data, String p_line)
					{
						Matcher i_matcher = getMatcher(p_line);

						if (i_matcher.matches())
						{
							// The rating text is lowercased, so "Explicit" is stored as
							// "explicit". The rtng branch in setGeneralInfo can also set this key.
							p_data.put(getIDs()[0], i_matcher.group(1).toLowerCase());

							return true;
						}
						else
						{
							return false;
						}
					}
				}, //
				new pDefaultMediaDataProvider.pLinePattern("metadata.directors", "Director[ \\t]*: (.*)")
				{
					public boolean matches(pMetadata p_data, String p_line)
					{
						Matcher i_matcher = getMatcher(p_line);
						if (i_matcher.matches())
						{
							i_matcher = SLASH.matcher(i_matcher.group(1));

							String i_value = i_matcher.replaceAll("|");

							// Same list conversion as for actors: "X / Y" is stored as "|X|Y".
							p_data.put(getIDs()[0], i_value.indexOf('|', 0) > 0 ? '|' + i_value : i_value);

							return true;
						}
						else
						{
							return false;
						}
					}
				}, //
				new pDefaultMediaDataProvider.pLinePattern("metadata.studios", "Production studio[ \\t]*: (.*)")
				{
					public boolean matches(pMetadata p_data, String p_line)
					{
						Matcher i_matcher = getMatcher(p_line);

						if (i_matcher.matches())
						{
							i_matcher = SLASH.matcher(i_matcher.group(1));

							String i_value = i_matcher.replaceAll("|");

							// Same list conversion as for actors. The plain "Studio" pattern
							// further down writes this key too.
							p_data.put(getIDs()[0], i_value.indexOf('|', 0) > 0 ? '|' + i_value : i_value);

							return true;
						}
						else
						{
							return false;
						}
					}
				}, //
				new pDefaultMediaDataProvider.pLinePattern("metadata.album", "Album[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.albumArtist", "Album/Performer[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.albumArtist", "Performer[ \\t]*: ([^/]+) / .+"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.album.sort", "ALBUMSORTORDER[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.album.sort", "soal[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.artist", "Performer[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.artist", "Performer[ \\t]*: [^/]+ / (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.artist.sort", "ARTISTSORTORDER[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePatternNVP("metadata.comment", "Comments{0,1}[ \\t]*: (.+)", ':'), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.copyright", "Copyright[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePatternNVP("metadata.description", "desc[ \\t]*: (.+)", ':'), //
				new pDefaultMediaDataProvider.pLinePatternNVP("metadata.description", "Description[ \\t]*: (.+)", ':'), //
				new pDefaultMediaDataProvider.pLinePatternNVP("metadata.description.long", "ldes[ \\t]*: .*", ':'), //
				new pDefaultMediaDataProvider.pLinePatternNVP("metadata.description.long", "LongDescription[ \\t]*: .*", ':'), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.disc", "WM/PartOfSet[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.genre", "Genre[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.video.hd", "hdvd[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.imdb.id", "IMDB ID[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.length", "Duration[ \\t]*: ([0-9]+)")
				{
					public boolean matches(pMetadata p_data, String p_line)
					{
						Matcher i_matcher = getMatcher(p_line);

						if (i_matcher.matches())
						{
							try
							{
								String i_value = i_matcher.group(1);
								// The bare number is passed on unscaled, in the same unit the
								// other duration patterns produce: milliseconds, as their
								// multipliers show.
								p_data.setDuration(pDuration.getInstance(pLongUtil.parsePositiveLong(i_value, 0, i_value.length(), 10)));
							}
							catch (NumberFormatException ex)
							{
								if (pStaticTraceImpl.isErrorEnabled())
								{
									pStaticTraceImpl.error(TRACE_PREFIX, "Failed to parse duration: ", p_line, ex);
								}
							}
							// The line counts as matched even when parsing failed and no duration
							// was set.
							return true;
						}
						else
						{
							return false;
						}
					}
				}, //
				new pDefaultMediaDataProvider.pLinePattern("metadata.length", "Duration[ \\t]*: ([0-9]+) min ([0-9]+) s")
				{
					public boolean matches(pMetadata p_data, String p_line)
					{
						Matcher i_matcher = getMatcher(p_line);

						if (i_matcher.matches())
						{
							try
							{
								String i_value = i_matcher.group(1);
								String i_value2 = i_matcher.group(2);

								// Minutes and seconds are converted to milliseconds. For example
								// "90 min 5 s" gives 90*60000 + 5*1000 = 5405000.
								p_data.setDuration(pDuration.getInstance(pLongUtil.parsePositiveLong(i_value, 0, i_value.length(), 10) * 60000 + pLongUtil.parsePositiveLong(i_value2, 0, i_value2.length(), 10) * 1000));
							}
							catch (NumberFormatException ex)
							{
								if (pStaticTraceImpl.isErrorEnabled())
								{
									pStaticTraceImpl.error(TRACE_PREFIX, "Failed to parse duration: ", p_line, ex);
								}
							}

							return true;
						}
						else
						{
							return false;
						}
					}
				}, //
				new pDefaultMediaDataProvider.pLinePattern("metadata.length", "Duration[ \\t]*: ([0-9]+)h ([0-9]+)mn")
				{
					public boolean matches(pMetadata p_data, String p_line)
					{
						Matcher i_matcher = getMatcher(p_line);

						if (i_matcher.matches())
						{
							try
							{
								// Hours and minutes are converted to milliseconds. For example "1h
								// 30mn" gives 3600000 + 1800000 = 5400000.
								p_data.setDuration(pDuration.getInstance(Long.parseLong(i_matcher.group(1), 10) * 3600000 + Long.parseLong(i_matcher.group(2), 10) * 60000));
							}
							catch (NumberFormatException ex)
							{
								if (pStaticTraceImpl.isErrorEnabled())
								{
									pStaticTraceImpl.error(TRACE_PREFIX, "Failed to parse duration: ", p_line, ex);
								}
							}

							return true;
						}
						else
						{
							return false;
						}
					}
				}, //
				new pDefaultMediaDataProvider.pLinePattern("metadata.length", "Duration[ \\t]*: ([0-9]+)s ([0-9]+)ms")
				{
					public boolean matches(pMetadata p_data, String p_line)
					{
						Matcher i_matcher = getMatcher(p_line);

						if (i_matcher.matches())
						{
							try
							{
								// Only the seconds group is used. For example "12s 500ms" gives
								// 12000.
								p_data.setDuration(pDuration.getInstance(Long.parseLong(i_matcher.group(1), 10) * 1000));
							}
							catch (NumberFormatException ex)
							{
								if (pStaticTraceImpl.isErrorEnabled())
								{
									pStaticTraceImpl.error(TRACE_PREFIX, "Failed to parse duration: ", p_line, ex);
								}
							}

							return true;
						}
						else
						{
							return false;
						}
					}
				}, //
				new pDefaultMediaDataProvider.pLinePattern("metadata.purchase.account", "apID[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.purchase.account", "AppleStoreAccount[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.purchase.date", "purd[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.purchase.date", "PurchaseDate[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.release.date", "ReleaseDate\\p{Space}*:\\p{Space}*(UTC\\p{Space}*){0,1}([0-9]{4}-[0-9]{1,2}-[0-9]{1,2}).+", 2), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.purchase.country", "AppleStoreCountry[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.encoded.date", "Encoded date\\p{Space}*:\\p{Space}*(UTC\\p{Space}*){0,1}([0-9]{4}-[0-9]{1,2}-[0-9]{1,2} [0-9]{2}:[0-9]{2}:[0-9]{2}).*", 2){
				    // Stores group 2, the date and time without the optional UTC prefix, through
				    // storeValue. The trailing ".*" lets the line end right after the seconds.
				    public boolean matches(pMetadata p_data, String p_line)
                    {
                        Matcher i_matcher = getMatcher(p_line);

                        if (i_matcher.matches())
                        {
                            String i_value = i_matcher.group(getGroupIndex());

                            storeValue(p_data, i_value);

                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
			    }, //
				new pDefaultMediaDataProvider.pLinePattern("metadata.release.date", "com.apple.quicktime.creationdate\\p{Space}*:\\p{Space}*([0-9]{4}-[0-9]{1,2}-[0-9]{1,2}T[0-9][0-9]:[0-9][0-9]:[0-9][0-9]).+"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.season", "tvsn[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.season", "Season[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.studios", "Studio\\p{Space}*:\\p{Space}*(.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.tagline", "Tagline\\p{Space}*:\\p{Space}*(.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.tags", "IMDB\\p{Space}*Keywords\\p{Space}*:\\p{Space}*(.+)")
				{
					public String transform(pMetadata p_metadata,String p_value)
					{
						// Keyword commas become list pipes, for example "a,b" becomes "a|b".
						// Spaces after commas are kept.
						return p_value.replace(',', '|');
					}
				}, //
				new pDefaultMediaDataProvider.pLinePattern("metadata.title", "Movie name[ \\t]*: (.+) ([0-9]{4})")
				{
					public boolean matches(pMetadata p_data, String p_line)
					{
						if (super.matches(p_data, p_line))
						{
							Matcher i_matcher = getMatcher(p_line);

							if (i_matcher.matches())
							{
								// super.matches has already stored group 1 as the title. A fresh
								// matcher is needed to read the trailing four-digit year into
								// metadata.year. For example "Movie name : Heat 1995" gives title
								// "Heat" and year "1995".
								p_data.put("metadata.year", i_matcher.group(2));
							}
							// Because the general loop does not stop, the plain "Movie name"
							// pattern on the next entry also matches the same line.
							return true;
						}
						else
						{
							return false;
						}
					}
				}, //
				new pDefaultMediaDataProvider.pLinePattern("metadata.title", "Movie name[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.title", "Title[ \\t]*: (.+) ([0-9]{4})")
				{
					public boolean matches(pMetadata p_data, String p_line)
					{
						if (super.matches(p_data, p_line))
						{
							Matcher i_matcher = getMatcher(p_line);

							if (i_matcher.matches())
							{
								// Same split as for "Movie name": the greedy group 1 ends before
								// the last space followed by four digits.
								p_data.put("metadata.year", i_matcher.group(2));
							}
							return true;
						}
						else
						{
							return false;
						}
					}
				}, //
				new pDefaultMediaDataProvider.pLinePattern("metadata.title", "Title[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.title.sort", "TITLESORTORDER[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.title.sort", "sonm[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.track", "Track name/Position[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.tv.episode", "tves[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.tv.episode", "Part[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.tv.episode.id", "tven[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.tv.network", "tvnn[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePatternNVP("metadata.show", "tvsh[ \\t]*: (.+)", ':'), //
				new pDefaultMediaDataProvider.pLinePatternNVP("metadata.show", "Collection[ \\t]*: (.+)", ':'), //
				new pDefaultMediaDataProvider.pLinePatternNVP("metadata.show.sort", "sosn[ \\t]*: (.+)", ':'), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.tv.content.rating", "iTunEXTC[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.tv.content.rating", "ContentRating[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.type", "ContentType[ \\t]*: (.+)") {
					public String transform(pMetadata p_metadata, String p_value) {
						// Maps either a numeric code or an already-named type through STIK_VALUES.
						// For example "10" and "TV Show" both give "TV Show", and an unlisted
						// value gives null.
						return STIK_VALUES.get(p_value);
					}
				}, //
				new pDefaultMediaDataProvider.pLinePattern("metadata.type", "stik[ \\t]*: (.+)") {
					public String transform(pMetadata p_metadata, String p_value) {
						return STIK_VALUES.get(p_value);
					}
				}, //
				new pDefaultMediaDataProvider.pLinePattern("metadata.year", "ReleaseDate[ \\t]*: (UTC\\p{Space}*){0,1}([0-9]{4}).*", 2), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.year", "Recorded Date[ \\t]*: (UTC\\p{Space}*){0,1}([0-9]{4}).*", 2),
				new pDefaultMediaDataProvider.pLinePattern("metadata.bitrate.video", "Overall bit rate[ \\t]*: (.+bps)"), };
		
		/**
		 * The captured digits may contain spaces, which Integer.parseInt rejects, so the spaces
		 * are replaced with nothing first. A NumberFormatException here is not caught locally and
		 * ends the whole parse in parseDataImpl's catch.
		 */
		private static final pDefaultMediaDataProvider.pLinePattern PATTERN_WIDTH = new pDefaultMediaDataProvider.pLinePattern("metadata.dimension", "Width[ \\t]*: ([0-9 ]+) pixels")
		{
			public boolean matches(pMetadata p_data, String p_line)
			{
				Matcher i_matcher = getMatcher(p_line);

				if (i_matcher.matches())
				{
					String i_int = pPattern.replaceSpace(i_matcher.group(1), "");

					((pMediaInfoData) p_data).setWidth(Integer.parseInt(i_int, 10));

					return true;
				}
				else
				{
					return false;
				}
			}
		};

		private static final pDefaultMediaDataProvider.pLinePattern PATTERN_HEIGHT = new pDefaultMediaDataProvider.pLinePattern("metadata.dimension", "Height[ \\t]*: ([0-9 ]+) pixels")
		{
			public boolean matches(pMetadata p_data, String p_line)
			{
				Matcher i_matcher = getMatcher(p_line);

				if (i_matcher.matches())
				{
					String i_int = pPattern.replaceSpace(i_matcher.group(1), "");

					((pMediaInfoData) p_data).setHeight(Integer.parseInt(i_int, 10));

					return true;
				}
				else
				{
					return false;
				}
			}
		};

		/**
		 * Image sections only carry dimensions, so setImageInfo tries just these two patterns.
		 */
		public static pDefaultMediaDataProvider.pLinePattern[] m_patterns_image = { //
				PATTERN_WIDTH, //
				PATTERN_HEIGHT, //
		};

		/**
		 * setVideoInfo stops at the first pattern that matches, so each video line fills at most
		 * one key through this table.
		 */
		public static pDefaultMediaDataProvider.pLinePattern[] m_patterns_video = { //
				new pDefaultMediaDataProvider.pLinePattern("metadata.bitrate.video", "Bit rate[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.bitrate.video", "Maximum bit rate[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.sampleRate.video", "Sampling rate[ \\t]*: (.+)"), //

				PATTERN_WIDTH, //
				PATTERN_HEIGHT, //

				new pDefaultMediaDataProvider.pLinePattern("metadata.frameRate", "Frame rate[ \\t]*: ([0-9\\.]+) fps"), //

				new pDefaultMediaDataProvider.pLinePattern("metadata.orientation.exif", "Rotation[ \\t]*: 90.000")
				{
					public boolean matches(pMetadata p_metadata, String p_line)
					{
						Matcher i_matcher = getMatcher(p_line);

						if (i_matcher.matches())
						{
							((pMediaInfoData) p_metadata).put("metadata.orientation.exif", "6");

							return true;
						}

						return false;
					}
				}, //
		};

		/**
		 * Every key matched here is also copied onto the audio track by the setAudioInfo methods.
		 * "Channel(s)_Original" comes first, and "channels{0,1}" accepts both "2 channel" and "2
		 * channels".
		 */
		public static pDefaultMediaDataProvider.pLinePattern[] m_patterns_audio = { //
				new pDefaultMediaDataProvider.pLinePattern("metadata.bitrate", "Bit rate[ \\t]*: (.+)"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.channels", "Channel\\(s\\)_Original[ \\t]*: ([0-9]+) channels{0,1}"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.channels", "Channel\\(s\\)[ \\t]*: ([0-9]+) channels{0,1}"), //
				new pDefaultMediaDataProvider.pLinePattern("metadata.sampleRate", "Sampling rate[ \\t]*: (.+)"), //
		};

		/**
		 * Takes the hex form in parentheses, for example "ID : 1 (0x1)" gives "0x1". m_pattern_id2
		 * is the fallback and keeps the whole value.
		 */
		private static Pattern m_pattern_id = Pattern.compile("ID[ \\t]*: [^ ]+ \\((0x.*)\\).*");
		private static Pattern m_pattern_id2 = Pattern.compile("ID[ \\t]*: (.+)");
		/**
		 * Each "Yes" in a slash-separated Cover line is counted in m_cover. Cover_Data is only
		 * decoded when this count is above zero.
		 */
		private static Pattern m_pattern_cover = Pattern.compile("Cover[ \\t]*: (.+)");
		private static Pattern m_pattern_cover_data = Pattern.compile("Cover_Data[ \\t]*: (.+)");

		private static Pattern m_pattern_itunes_movi = Pattern.compile("iTunMOVI[ \\t]*: (.+)");

		/**
		 * -1 means the value has not been seen yet. A Dimension is only built once both width and
		 * height are non-negative.
		 */
		private int m_width = -1;
		private int m_height = -1;

		public pMediaInfoData()
		{
		}

		
		/**
		 * Matches "Language", "language" and any other letter case.
		 */
		private static final Pattern m_pattern_language = Pattern.compile("[Ll][Aa][Nn][Gg][Uu][Aa][Gg][Ee][ \\t]*: (.+)");
		private static final Pattern m_pattern_sub_language = Pattern.compile("LANG-SUBTITLES[ \\t]*: (.+)");
		private static final Pattern m_pattern_hardsub = Pattern.compile("HARD-SUBTITLES[ \\t]*: (.+)");
		/**
		 * "(.+)*" also matches an empty value, and then group 1 is null. addTrackInfo ignores null
		 * values.
		 */
		private static final Pattern m_pattern_format = Pattern.compile("Codec ID[ \\t]*: (.+)*");
		private static final Pattern m_pattern_audio_format = Pattern.compile("Format[ \\t]*: (.+)*");
		private static final Pattern m_pattern_rtng = Pattern.compile("[Rr][Tt][Nn][Gg][ \\t]*: (.+)");
		
		/**
		 * Routes one General-section line. Cover, iTunMOVI, language and subtitle-language lines
		 * return early. Hard-subtitle and rtng lines fall through to the general pattern table.
		 * Cover_Data lines are handled and then return.
		 */
		public void setGeneralInfo(String p_line)
		{
			Matcher i_matcher;
			if ((i_matcher = m_pattern_cover.matcher(p_line)).matches())
			{
				StringTokenizer i_st = new StringTokenizer(i_matcher.group(1), "/");
				while (i_st.hasMoreTokens())
				{
					String i_token = i_st.nextToken().trim();
					if (pString.isValid(i_token))
					{
						if (i_token.equalsIgnoreCase("Yes"))
						{
							// For example "Yes / Yes" counts two covers. Tokens are trimmed and
							// compared without regard to case.
							m_cover++;
						}
					}
				}

				return;
			}
			else if ((i_matcher = m_pattern_itunes_movi.matcher(p_line)).matches())
			{
				//
				//<plist version="1.0">
				//<dict>
				//	<key>cast</key>
				//	<array>
				//	</array>
				//	<key>directors</key>
				//	<array>
				//	</array>
				//	<key>screenwriters</key>
				//	<array>
				//	</array>
				//	<key>screenwriters</key>
				//	  <array>
				//	  </array>
				//</dict>
				//</plist>
				//
				String i_xml = i_matcher.group(1).replace(" / ", "");

				try
				{
					piTunesMetadataPlist i_plist = new piTunesMetadataPlist(pXmlUtil.readString(i_xml));
					Iterator<String> i_it = i_plist.getMetadataSupportedKeys().iterator();
					while (i_it.hasNext())
					{
						String i_key = i_it.next();
						String i_value = i_plist.getMetadata().getString(i_key);
						if (i_value != null)
						{
							// Copies each key the plist supports that has a non-null string value.
							// The raw XML itself is stored under metadata.iTunMOVI afterwards.
							put(i_key, i_value);
						}
					}

					put("metadata.iTunMOVI", i_xml);
				}
				catch (Exception e)
				{
					// A malformed plist is only printed, and the line still returns without trying
					// the general patterns.
					e.printStackTrace();
				}

				return;
			}
			else if ((i_matcher = m_pattern_language.matcher(p_line)).matches())
			{
				// Merges the language into the pipe-separated metadata.lang list through
				// addLanguage.
				addLanguage("metadata.lang", i_matcher.group(1));
				return;
			}
			else if ((i_matcher = m_pattern_sub_language.matcher(p_line)).matches())
			{
				addLanguage("metadata.lang.subtitles", i_matcher.group(1));
				return;
			}
			else if ((i_matcher = m_pattern_hardsub.matcher(p_line)).matches())
			{
				// No return here, so a hard-subtitle line also runs through the general patterns
				// below.
				put("metadata.hard.subtitles", i_matcher.group(1));
			}
			
			if ((i_matcher = m_pattern_cover_data.matcher(p_line)).matches())
			{
				// Cover data is only kept when a Cover line reporting "Yes" came earlier in the
				// General section. That order is what the output has to follow.
				if (m_cover > 0)
				{
					try
					{
						int i = 0;
						// The value holds space-separated Base64 images with "/" tokens between
						// them. Every image token is decoded and converted, but only the first
						// becomes the cover data.
						StringTokenizer i_st = new StringTokenizer(i_matcher.group(1), " ");
						while (i_st.hasMoreTokens())
						{
							String i_token = i_st.nextToken().trim();
							if (pString.isValid(i_token) == true)
							{
								if (i_token.equals("/") == false)
								{
									pImageSource i_data = pImageSourceUtil.getDefaultInstance().convert(Base64.decode(i_token), null);

									if (i == 0)
									{
										setCoverData(i_data);
										
										// Adds the cover to the artwork handler if the handler
										// already exists and has not been filled yet.
										fillArtworkList();
									}

									i++;
								}
							}
						}
					}
					catch (Throwable ex)
					{
						// Any decode or convert failure is printed, and the rest of the tokens are
						// abandoned.
						ex.printStackTrace();
					}
				}

				return;
			}
			
			else if ((i_matcher = m_pattern_rtng.matcher(p_line)).matches())
			{
				final String i_value = i_matcher.group(1);
				if (i_value != null)
				{
					if (i_value.equals("2"))
					{
						this.put("metadata.advisory", "clean");
					}
					if (i_value.equals("4"))
					{
						// Only "2" and "4" are mapped, to "clean" and "explicit". Other values
						// leave metadata.advisory alone.
						this.put("metadata.advisory", "explicit");
					}

				}
			}

			// Every general pattern is tried, and their results are ignored, so one line may set
			// several keys.
			for (pDefaultMediaDataProvider.pLinePattern i_pattern : m_patterns_general)
			{
				i_pattern.matches(this, p_line);
			}
		}

		public void setWidth(int p_width)
		{
			m_width = p_width;

			// Whichever of width and height arrives second triggers setDimension. A later width or
			// height line rebuilds the Dimension.
			if (m_width >= 0 && m_height >= 0)
			{
				setDimension(new Dimension(m_width, m_height));
			}
		}

		public void setHeight(int p_height)
		{
			m_height = p_height;

			if (m_width >= 0 && m_height >= 0)
			{
				setDimension(new Dimension(m_width, m_height));
			}
		}

		/**
		 * Every video line marks the metadata as having video, even lines that match nothing. ID
		 * lines return early. A Codec ID line is recorded as the track format and still goes
		 * through the pattern table.
		 */
		public void setVideoInfo(String p_line)
		{
			setHasVideo(true);

			Matcher i_matcher;
			if ((i_matcher = m_pattern_id.matcher(p_line)).matches())
			{
				addTrackInfo("video-1", "id", i_matcher.group(1));
				return;
			}
			else if ((i_matcher = m_pattern_id2.matcher(p_line)).matches())
			{
				addTrackInfo("video-1", "id", i_matcher.group(1));
				return;
			}
			else if ((i_matcher = m_pattern_format.matcher(p_line)).matches())
			{
				addTrackInfo("video-1", "metadata.format", i_matcher.group(1));
			}

			for (pDefaultMediaDataProvider.pLinePattern i_pattern : m_patterns_video)
			{
				// Stops at the first matching video pattern.
				if (i_pattern.matches(this, p_line))
				{
					break;
				}
			}
		}

		public void setImageInfo(String p_line)
		{
			for (pDefaultMediaDataProvider.pLinePattern i_pattern : m_patterns_image)
			{
				if (i_pattern.matches(this, p_line))
				{
					break;
				}
			}
		}
		
		/**
		 * Adds one name/value pair to the track with the given id and creates the track on first
		 * use. The id prefix picks the class: "audio-" makes an audio track, "video-" a video
		 * track, and anything else a subtitles track.
		 */
		private void addTrackInfo(String id, String name, String value)
		{
			// Null values come from empty "(.+)*" groups or from an addLanguage duplicate, and
			// they create no track.
			if (value == null)
			{
				return;
			}

			try
			{
				pMediaTrack i_track = null;
				i_track = getMediaTrackList().getTrackByID(id);

				if (i_track == null)
				{
					if (id.startsWith("audio-"))
					{
						i_track = new pAudioMediaTrack(null);
					}
					else if (id.startsWith("video-"))
					{
						i_track = new pVideoMediaTrack(null);
					}
					else
					{
						i_track = new pSubTitlesMediaTrack(null);
					}
				}
				
				i_track.put(name, value);
				
				// The track is put back under its id even when it already existed. Any failure is
				// only printed.
				getMediaTrackList().put(id, i_track);
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}
		}

		/**
		 * Handles the first or only audio section, whose track id is always "audio-1". The
		 * language is added to the global list and stored on the track in canonical ISO form.
		 */
		public void setAudioInfo(String p_line)
		{
			Matcher i_matcher;

			if ((i_matcher = m_pattern_id.matcher(p_line)).matches())
			{
				addTrackInfo("audio-1", "id", i_matcher.group(1));

				return;
			}
			else if ((i_matcher = m_pattern_id2.matcher(p_line)).matches())
			{
				addTrackInfo("audio-1", "id", i_matcher.group(1));
				return;
			}
			else if ((i_matcher = m_pattern_language.matcher(p_line)).matches())
			{
				addLanguage("metadata.lang", i_matcher.group(1));
				String i_lang = pLocaleUtil.getDefaultInstance().canonicalize(pLocaleUtil.getDefaultInstance().getISOLanguage(i_matcher.group(1)));
				
				addTrackInfo("audio-1", "metadata.lang", i_lang);
				return;
			}
			else if ((i_matcher = m_pattern_audio_format.matcher(p_line)).matches())
			{
				addTrackInfo("audio-1", "metadata.format", i_matcher.group(1));
			}

			for (final pDefaultMediaDataProvider.pLinePattern i_pattern : m_patterns_audio)
			{
				if (i_pattern.matches(this, p_line))
				{
					// The pattern has just stored its value in this metadata, so getString reads
					// that value back and copies it onto the audio-1 track.
					addTrackInfo("audio-1", i_pattern.getIDs()[0], getString(i_pattern.getIDs()[0]));

					break;
				}
			}
		}

		/**
		 * Same routing as setAudioInfo for numbered sections. The track id comes from audioTrackID
		 * and the per-track language key from pMediaUtil.langID.
		 */
		public void setAudioInfo(String p_line, int p_track)
		{
			Matcher i_matcher;
			if ((i_matcher = m_pattern_id.matcher(p_line)).matches())
			{
				addTrackInfo(audioTrackID(p_track), "id", i_matcher.group(1));
				return;
			}
			else if ((i_matcher = m_pattern_id2.matcher(p_line)).matches())
			{
				addTrackInfo(audioTrackID(p_track), "id", i_matcher.group(1));
				return;
			}
			else if ((i_matcher = m_pattern_language.matcher(p_line)).matches())
			{
				addLanguage("metadata.lang", i_matcher.group(1));
				// addLanguage returns null when the language is already listed under the per-track
				// key, and addTrackInfo then skips it.
				String i_lang = addLanguage(pMediaUtil.langID(p_track), i_matcher.group(1));
				
				addTrackInfo(audioTrackID(p_track), "metadata.lang", i_lang);

				return;
			}
			else if ((i_matcher = m_pattern_audio_format.matcher(p_line)).matches())
			{
				addTrackInfo(audioTrackID(p_track), "metadata.format", i_matcher.group(1));
			}

			for (pDefaultMediaDataProvider.pLinePattern i_pattern : m_patterns_audio)
			{
				// Values are read through getValue and put only on the numbered track, under the
				// pattern's first id.
				String i_value = i_pattern.getValue(this, p_line);

				if (i_value != null)
				{
					addTrackInfo(audioTrackID(p_track), i_pattern.getIDs()[0], i_value);

					break;
				}
			}
		}

		/**
		 * Handles the first or only text section as track "text-1". A Codec ID line returns here,
		 * unlike in video and audio. The language is stored on the track exactly as written.
		 */
		public void setTextInfo(String p_line)
		{
			Matcher i_matcher;

			if ((i_matcher = m_pattern_id.matcher(p_line)).matches())
			{
				addTrackInfo("text-1", "id", i_matcher.group(1));
				return;
			}
			else if ((i_matcher = m_pattern_id2.matcher(p_line)).matches())
			{
				addTrackInfo("text-1", "id", i_matcher.group(1));
				return;
			}
			else if ((i_matcher = m_pattern_format.matcher(p_line)).matches())
			{
				addTrackInfo("text-1", "metadata.format", i_matcher.group(1));
				return;
			}
			else if ((i_matcher = m_pattern_language.matcher(p_line)).matches())
			{
				addLanguage("metadata.lang.subtitles", i_matcher.group(1));
				addTrackInfo("text-1", "metadata.lang", i_matcher.group(1));
				return;
			}
		}

		/**
		 * Numbered text sections also record the language under pMediaUtil.subtitlesID(p_track),
		 * besides the global subtitle list.
		 */
		public void setTextInfo(String p_line, int p_track)
		{
			Matcher i_matcher;

			if ((i_matcher = m_pattern_id.matcher(p_line)).matches())
			{
				addTrackInfo(textTrackID(p_track), "id", i_matcher.group(1));
				return;
			}
			else if ((i_matcher = m_pattern_id2.matcher(p_line)).matches())
			{
				addTrackInfo(textTrackID(p_track), "id", i_matcher.group(1));
				return;
			}
			else if ((i_matcher = m_pattern_format.matcher(p_line)).matches())
			{
				addTrackInfo(textTrackID(p_track), "metadata.format", i_matcher.group(1));
				return;
			}
			else if ((i_matcher = m_pattern_language.matcher(p_line)).matches())
			{
				addLanguage("metadata.lang.subtitles", i_matcher.group(1));
				addLanguage(pMediaUtil.subtitlesID(p_track),i_matcher.group(1));
				addTrackInfo(textTrackID(p_track), "metadata.lang", i_matcher.group(1));
				return;
			}
		}
		
		/**
		 * Normalises the language to ISO form and canonicalises it, then appends it to the pipe
		 * list under p_key if it is missing. For example an existing "A" plus a new "B" becomes
		 * "A|B" and returns "B". Adding "B" again leaves "A|B" and returns null. The key is
		 * rewritten in every case.
		 */
		public String addLanguage(String p_key,String i_new)
		{
			i_new = pLocaleUtil.getDefaultInstance().getISOLanguage(i_new);
			i_new = pLocaleUtil.getDefaultInstance().canonicalize(i_new);
			
			String i_lang = getString(p_key);
			if (i_lang == null)
			{
				i_lang = i_new;
			}
			else if (pString.listContains(i_lang, i_new, "|") == false)
			{
				i_lang = pStringUtil.concat(i_lang, "|", i_new);
			}
			else
			{
				i_new = null;
			}
			
			put(p_key, i_lang);
			
			return i_new;
		}

		/**
		 * Turns a chapter line into its start time in milliseconds. For example "00:12:34.567 :
		 * Intro" gives 12*60000 + 34*1000 + 567 = 754567. With at most two hour digits the int
		 * products stay below 356,400,000, so no overflow occurs.
		 */
		public void setMenuInfo(String p_line)
		{
			Matcher i_matcher;

			if ((i_matcher = m_pattern_chapter.matcher(p_line)).matches())
			{
				long i_start = 0;

				i_start += Integer.parseInt(i_matcher.group(1), 10) * 3600 * 1000;
				i_start += Integer.parseInt(i_matcher.group(2), 10) * 60 * 1000;
				i_start += Integer.parseInt(i_matcher.group(3), 10) * 1000;
				i_start += Integer.parseInt(i_matcher.group(4), 10);

				addChapter(i_matcher.group(5), i_start);
				return;
			}
		}

		/**
		 * Matches "HH:MM:SS.mmm : name" with exactly two, two, two and three digits.
		 */
		private static final Pattern m_pattern_chapter = Pattern.compile("([0-9]{2}):([0-9]{2}):([0-9]{2})\\.([0-9]{3})[ \\t]*: (.+)");
		/**
		 * Count of "Yes" entries from Cover lines. It gates the decoding of Cover_Data.
		 */
		private int m_cover = 0;
		
		
		/**
		 * Created lazily by getArtworks. Until then, fillArtworkList does nothing.
		 */
		private pHandler_ObjectImages m_handler_artworks;
		
		/**
		 * Set after the first fill whether or not a cover existed, so cover data set later is not
		 * added.
		 */
		private boolean m_handler_arworks_done = false;
		
		/**
		 * Creates the handler on first call and fills it from the current cover data. It returns
		 * the handler's image list.
		 */
		private synchronized pSimpleList getArtworks()
		{
			if (m_handler_artworks == null)
			{
				m_handler_artworks = new pHandler_ObjectImages(null);
				
				fillArtworkList();
			}
			
			return m_handler_artworks.getImages();
		}
		
		/**
		 * Adds the cover as an image document named "cover", at most once per instance.
		 */
		private void fillArtworkList()
		{
			if ((m_handler_artworks != null) && (m_handler_arworks_done == false))
			{
				if (getCoverData() != null)
				{
					pImageDocument i_doc = new pImageDocument(getCoverData());
					i_doc.putValue("name","cover");
					
					m_handler_artworks.addImage(i_doc);
				}
				
				m_handler_arworks_done = true;
			}			
		}
	}

	/**
	 * Private, so instances only come from getDefaultInstance. Registers the cache and four
	 * providers, all of which read through loadData or update.
	 */
	private pMediaInfoPlugin()
	{
		addResource(m_cache_data);

		addResource(new pDefaultMediaDataProvider("MediaInfoPlugin",pMediaInfoFileDocumentType.getDefaultInstance(),KEYS)
		{
			public pMetadata getMetadata(File p_file)
			{
				// Both metadata lookups go through the same cached loadData, so repeated calls for
				// one file run the tool once.
				return loadData(p_file);
			}

			public pMetadata getExistingFileMetadata(File p_file)
			{
				return loadData(p_file);
			}

			public String getStringValue(File p_file, String p_id)
			{
				if (p_id.equals("metadata.type"))
				{
					// Files accepted by the audio document type always report "Music" as their
					// type. Other ids and files fall back to the default lookup.
					if (pMediaInfoAudioFileDocumentType.getDefaultInstance().accept(p_file))
					{
						return "Music";
					}
				}
				
				return super.getStringValue(p_file, p_id);
			}
		});
		
		addResource(new pObjectProviders.pDefaultObjectProvider<File>("metadata.artworks",File.class)
		{
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, File p_source)
			{
				if (pStaticTraceImpl.isDebugEnabled())
		        {
					pStaticTraceImpl.debug(TRACE_PREFIX,"Reading media file: ",p_source.getAbsolutePath(),": parsing data... (to find all images)");
		        }
				
				pMediaInfoData i_result = loadData(p_source);
				
				// Returns the artwork list of the parsed file, or null when the file was not
				// parsed.
				return i_result != null ? i_result.getArtworks() : null;
			}
		});
		
		addResource(new pStringProviders.pDefaultStringProvider<File>("metadata.chapters.json",File.class)
		{
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent,File p_obj)
            {
                // Reads through the shared default instance rather than this one, which is the
                // same object when created by getDefaultInstance.
                pMediaInfoData i_data = getDefaultInstance().loadData(p_obj);
                if (i_data != null)
                {
                    return i_data.getString("metadata.chapters.json");
                }
                return null;
            }
		});
		
		addResource(new pFileSetMetadata.pAbstractServiceProvider()
		{
			public boolean provide(File p_source, Map<String, Object> p_values) throws Throwable
			{
				// Delegates writing to update, which only acts on DVD folders.
				return pMediaInfoPlugin.this.update(p_source,p_values);
			}
			
			public final Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent,pFileSetMetadata p_service)
			{
				Object i_result = super.toObject(p_parent,p_service);
				
				// When the write reports success, artwork is marked as done in the service.
				if (pBooleanUtil.convert(i_result))
				{
					p_service.markAsDone("metadata.artwork");
				}
				
				return i_result;
			}
		});		
	}
	
	public void stop()
	{
		super.stop();
		
		// Clears the document-type caches after the base plugin stops. m_cache_data is registered
		// as a resource and is left to the base class.
		pMediaInfoFileDocumentType.getDefaultInstance().clearCache();
		pMediaInfoAudioFileDocumentType.getDefaultInstance().clearCache();
	}

	/**
	 * Returns null for files that are missing or unreadable. For a DVD folder it parses a .bup
	 * file from VIDEO_TS. Otherwise it parses the file only when the MediaInfo document type
	 * accepts it.
	 */
	private pMediaInfoData loadData(File p_file)
	{
		if (p_file.exists() == false)
		{
			return null;
		}

		if (p_file.canRead() == false)
		{
			return null;
		}

		if (pMediaUtil.FILTER_FOLDER_DVD.accept(p_file))
		{
			File i_video_ts = new File(p_file, "VIDEO_TS");
			if (i_video_ts.exists() && i_video_ts.isDirectory())
			{
				String[] i_files = i_video_ts.list();
				if (i_files != null)
				{
					for (String i_file : i_files)
					{
						// Takes the first .bup file other than video_ts.bup, compared without
						// regard to case, in the order File.list returns them.
						if (i_file.equalsIgnoreCase("video_ts.bup") == false)
						{
							if (pFilenameUtil.extensionMatches(i_file, ".bup") == true)
							{
								return parseData(new File(i_video_ts, i_file));
							}
						}
					}
				}
			}
		}

		// Also reached for a DVD folder with no usable .bup file, in which case the folder itself
		// is checked.
		if (pMediaInfoFileDocumentType.getDefaultInstance().accept(p_file))
		{
			return parseData(p_file);
		}
		
		return null;
	}

	/**
	 * Returns the cached result or parses the file under the cache lock, so only one file is
	 * parsed at a time.
	 */
	private pMediaInfoData parseData(File p_file)
	{
		Object i_result = null;
		
		synchronized (m_cache_data)
		{
			 i_result = m_cache_data.get(p_file);
			
			if (i_result == null)
			{
				// The NULL placeholder goes in before parsing. A nested request for the same file
				// on this thread returns null instead of starting a second parse.
				m_cache_data.put(p_file, pMediaInfoData.NULL);
				
				i_result = parseDataImpl(p_file);
				
				// When parsing fails, NULL stays cached, and later calls return null without
				// running the tool until the cache is cleared.
				if (i_result != null)
				{
					m_cache_data.put(p_file, i_result);
				}
			}
			else
			{
				if (pStaticTraceImpl.isDebugEnabled())
		        {
					pStaticTraceImpl.debug(TRACE_PREFIX,"Reading media file: ",p_file.getAbsolutePath(),": retrieved from cache");
		        }
			}
		}
		
		if (i_result == null)
		{
			return null;
		}
		else if (i_result == pMediaInfoData.NULL)
		{
			return null;
		}
		else
		{
			return (pMediaInfoData)i_result;
		}
	}
	
	/**
	 * Runs the tool and parses its output lines. Any exception is logged and null is returned.
	 */
	private pMediaInfoData parseDataImpl(File p_file)
	{
		try
		{
			if (pStaticTraceImpl.isInfoEnabled())
	        {
				pStaticTraceImpl.info(TRACE_PREFIX,"Reading media file: ",p_file.getAbsolutePath(),": parsing data...");
	        }
			
			pMediaInfoData i_result = new pMediaInfoData();

			pExternalProcessResult i_minfo = null;
			String i_raw = null;
			i_raw = pMetadataConfig.getMetadata(p_file, "pMediaInfo.raw", null);
			
			// Clears the stored "pMediaInfo" metadata entry for the file before running the tool.
			pMetadataConfig.setMetadata(p_file, "pMediaInfo", null);
			
			if ((i_raw == null) || (i_minfo == null))
			{
				HashMap<String, Object> i_options = new HashMap<String, Object>(3);
				i_options.put(pDesktop.EXEC_OPTION_CMD_C.getName(), false);
				i_options.put(pDesktop.EXEC_OPTION_TRACE_OUTPUT.getName(), false);
				// The tool runs in the file's folder with only the file name as its argument,
				// without cmd /c and without tracing its output.
				i_options.put(pDesktop.EXEC_OPTION_DIRECTORY.getName(), p_file.getParentFile());

                i_minfo = pDesktop.exec(getConfigHandler().getBoolean(PROP_MEDIAINFO_EXE_PLUGIN),
                        EXE_DEFAULT_NAME,
                        EXE_DEFAULT_FILE,
                        getConfigHandler().getString(PROP_MEDIAINFO_EXE_FILE),
                        new String[]{p_file.getName(),"-f"}, 
                        i_options);
                i_minfo.setTime(System.currentTimeMillis());

                i_raw = "\n" + i_minfo.toString();
                // The raw output text is saved as file metadata under "pMediaInfo.raw".
                pMetadataConfig.setMetadata(p_file, "pMediaInfo.raw", i_minfo.toString());
			}

			// A non-zero return code skips all parsing, and an empty pMediaInfoData is returned
			// rather than null.
			if (i_minfo.getReturnCode() == 0)
			{
				int i = 0;

				// Skips ahead to the "General" header line. If it is missing, i reaches the end
				// and every loop below exits at once.
				while ((i < i_minfo.m_outputLines.length) && i_minfo.m_outputLines[i].equals("General") == false)
				{
					i++;
				}

				// General
				i++;
				while ((i < i_minfo.m_outputLines.length) && (i_minfo.m_outputLines[i].length() >= 1))
				{
					i_result.setGeneralInfo(i_minfo.m_outputLines[i]);

					i++;
				}

				// Steps past the blank line that ends the General block.
				i++;
				// Each pass checks Video, Audio, Text, Menu and Image headers in that order, each
				// consuming lines up to the next blank line. The i++ at the end then moves one
				// line on. Header lines that are not recognised, and their contents, are skipped
				// one line per pass.
				while (i < i_minfo.m_outputLines.length)
				{
					if (i_minfo.m_outputLines[i].equals("Video") || i_minfo.m_outputLines[i].startsWith("Video #"))
					{
						// Video
						i++;
						while ((i < i_minfo.m_outputLines.length) && (i_minfo.m_outputLines[i].length() >= 1))
						{
							i_result.setVideoInfo(i_minfo.m_outputLines[i]);

							i++;
						}
					}

					if ((i < i_minfo.m_outputLines.length) && (i_minfo.m_outputLines[i].equals("Audio") || i_minfo.m_outputLines[i].startsWith("Audio #")))
					{
						int t = 1;
						if (i_minfo.m_outputLines[i].startsWith("Audio #"))
						{
							// The number after the header is the track number, for example "Audio
							// #2" gives 2. "Audio #1" and a plain "Audio" both go to the
							// single-track method.
							t = pIntegerUtil.parseInt(i_minfo.m_outputLines[i], "Audio #".length(), i_minfo.m_outputLines[i].length(), 10);
						}
						
						// Audio
						i++;
						while ((i < i_minfo.m_outputLines.length) && (i_minfo.m_outputLines[i].length() >= 1))
						{
							if (t == 1)
							{
								i_result.setAudioInfo(i_minfo.m_outputLines[i]);
							}
							else
							{
								i_result.setAudioInfo(i_minfo.m_outputLines[i], t);
							}

							i++;
						}
					}

					if ((i < i_minfo.m_outputLines.length) && (i_minfo.m_outputLines[i].equals("Text") || i_minfo.m_outputLines[i].startsWith("Text #")))
					{
						int t = 1;
						if (i_minfo.m_outputLines[i].startsWith("Text #"))
						{
							// Same numbering as audio, for example "Text #3" gives 3.
							t = pIntegerUtil.parseInt(i_minfo.m_outputLines[i], "Text #".length(), i_minfo.m_outputLines[i].length(), 10);
						}

						// Text
						i++;
						while ((i < i_minfo.m_outputLines.length) && (i_minfo.m_outputLines[i].length() >= 1))
						{
							if (t == 1)
							{
								i_result.setTextInfo(i_minfo.m_outputLines[i]);
							}
							else
							{
								i_result.setTextInfo(i_minfo.m_outputLines[i], t);
							}

							i++;
						}
					}

					// Only "Menu" and "Menu #1" are parsed. Other numbered menu sections are
					// skipped.
					if ((i < i_minfo.m_outputLines.length) && (i_minfo.m_outputLines[i].equals("Menu") || i_minfo.m_outputLines[i].equals("Menu #1")))
					{
						// Menu
						i++;
						while ((i < i_minfo.m_outputLines.length) && (i_minfo.m_outputLines[i].length() >= 1))
						{
							i_result.setMenuInfo(i_minfo.m_outputLines[i]);

							i++;
						}
					}
					
					if ((i < i_minfo.m_outputLines.length) && i_minfo.m_outputLines[i].equals("Image"))
					{
						// Image
						i++;
						while ((i < i_minfo.m_outputLines.length) && (i_minfo.m_outputLines[i].length() >= 1))
						{
							i_result.setImageInfo(i_minfo.m_outputLines[i]);

							i++;
						}
					}
					
					
					
					i++;
				}
			}

			if (pStaticTraceImpl.isInfoEnabled())
	        {
				pStaticTraceImpl.info(TRACE_PREFIX,"Reading media file: ",p_file.getAbsolutePath(),": parsing data... Done.");
	        }
			return i_result;
		}
		catch (Throwable ex)
		{
			// The failure is logged as an error. The method then returns null,
			// which parseData turns into a cached NULL.
			if (pStaticTraceImpl.isErrorEnabled())
	        {
				pStaticTraceImpl.error(TRACE_PREFIX,"Failed to read data from media file: ",p_file.getAbsolutePath(),ex);
	        }
		}
		
		return null;
	}
	
	/**
	 * Only DVD folders are written: the artwork in p_values is saved as Folder.jpg inside the
	 * folder. Missing, unreadable or other files return false.
	 */
	public boolean update(File p_file,Map<String,Object> p_values) throws Throwable
	{
		if (p_file.exists() == false)
		{
			return false;
		}

		if (p_file.canRead() == false)
		{
			return false;
		}

		if (pMediaUtil.FILTER_FOLDER_DVD.accept(p_file))
		{
			if (pStaticTraceImpl.isInfoEnabled())
	        {
				pStaticTraceImpl.info(TRACE_PREFIX,"Writing DVD Folder: ",p_file.getAbsolutePath(),": changing data:\n",pMapUtil.toString(p_values).toString());
	        }

			try
			{
				boolean i_result = pMediaLibraryUtil.saveArtworkToFile(p_values,new File(p_file,"Folder.jpg"));
				
				if (pStaticTraceImpl.isDebugEnabled())
		        {
					pStaticTraceImpl.debug(TRACE_PREFIX,"Writing DVD folder: ",p_file.getAbsolutePath(),": changing data... Done.");
		        }
				
				return i_result;
			}
			catch (Throwable ex)
			{
			    if (pStaticTraceImpl.isErrorEnabled())
		        {
			        pStaticTraceImpl.error(TRACE_PREFIX,"Writing DVD folder: ",p_file.getAbsolutePath(),": changing data... Failed",ex);
		        }
			    
	            pException i_ex = new pException(ex);
                i_ex.addAttachment("Values", p_values);
                
	            // The failure and its values are reported to the plugin's error handler before the
	            // exception is rethrown.
	            getErrorEventHandler().addError(i_ex, //
	                    pStringUtil.concat("Writing DVD folder: ",p_file.getAbsolutePath(),": changing data..."),
	                    new Object[] {p_file, p_values});
				throw ex;
			}
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Holds the same two exec options that parseDataImpl puts into its own per-call map.
	 */
	private final static HashMap<String,Object> DESKTOP_OPTIONS = new HashMap<String,Object>(2);
	
	/**
	 * Filled in the static block, including every id of the general, video and audio patterns,
	 * then replaced with an unmodifiable view.
	 */
	private static Set<String> KEYS = new HashSet<String>();
	
	private static final HashMap<String,String> STIK_VALUES = new HashMap<String,String>();
	
	/**
	 * Precomputed ids "audio-0" to "audio-9" and "text-0" to "text-9".
	 */
	private static final String[] AUDIO_TRACK_ID = new String[10];
	private static final String[] TEXT_TRACK_ID = new String[10];
	
	public static String audioTrackID(int i)
	{
		// Indexes below 10 use the cached string, and larger ones are built on demand, for example
		// 12 gives "audio-12". A negative index throws ArrayIndexOutOfBoundsException.
		return i < AUDIO_TRACK_ID.length ? AUDIO_TRACK_ID[i] : pStringUtil.concat("audio-",i);
	}
	
	public static String textTrackID(int i)
	{
		return i < TEXT_TRACK_ID.length ? TEXT_TRACK_ID[i] : pStringUtil.concat("text-",i);
	}

	static
	{
		for (int i=0;i<AUDIO_TRACK_ID.length;i++)
		{
			AUDIO_TRACK_ID[i] = pStringUtil.concat("audio-",i);
		}
		
		for (int i=0;i<TEXT_TRACK_ID.length;i++)
		{
			TEXT_TRACK_ID[i] = pStringUtil.concat("text-",i);
		}
		
		KEYS.add("metadata.actors");
		KEYS.add("metadata.advisory");
		KEYS.add("metadata.album");
		KEYS.add("metadata.album.sort");
		KEYS.add("metadata.albumArtist");
		KEYS.add("metadata.artist");
		KEYS.add("metadata.comment");
		KEYS.add("metadata.copyright");
		KEYS.add("metadata.channels");
		KEYS.add("metadata.chapters.json");
		KEYS.add("metadata.bitrate");
		KEYS.add("metadata.bitrate.video");
		KEYS.add("metadata.description");
		KEYS.add("metadata.description.long");
		KEYS.add("metadata.dimension");
		KEYS.add("metadata.directors");
		KEYS.add("metadata.frameRate");
		KEYS.add("metadata.genre");
		KEYS.add("metadata.hard.subtitles");
		KEYS.add("metadata.video.hd");
		KEYS.add("metadata.imdb.id");
		KEYS.add("metadata.iTunMOVI");
		KEYS.add("metadata.lang");
		// Adds the numbered keys metadata.lang.0 to metadata.lang.15. The subtitles loop below
		// does the same.
		for (int i=0;i<16;i++)
		{
			KEYS.add(pStringUtil.concat("metadata.lang",".",pString.toString(i)));
		}
		KEYS.add("metadata.lang.subtitles");
		for (int i=0;i<16;i++)
		{
			KEYS.add(pStringUtil.concat("metadata.lang.subtitles",".",pString.toString(i)));
		}
		KEYS.add("metadata.length");
		KEYS.add("metadata.producers");
		KEYS.add("metadata.purchase.account");
		KEYS.add("metadata.purchase.country");
		KEYS.add("metadata.purchase.date");
		KEYS.add("metadata.release.date");
		KEYS.add("metadata.screenwriters");
		KEYS.add("metadata.season");
		KEYS.add("metadata.studios");
		KEYS.add("metadata.tagline");
		KEYS.add("metadata.tags");
		KEYS.add("metadata.title");
		KEYS.add("metadata.track");
		KEYS.add("metadata.tracks");
		KEYS.add("metadata.tv.content.rating");
		KEYS.add("metadata.tv.episode");
		KEYS.add("metadata.tv.episode.id");
		KEYS.add("metadata.tv.network");
		KEYS.add("metadata.show");
		KEYS.add("metadata.show.sort");
		KEYS.add("metadata.type");
		KEYS.add("metadata.sampleRate");
		KEYS.add("metadata.year");
		KEYS.add("metadata.orientation.exif");
		
        for (pDefaultMediaDataProvider.pLinePattern i_pattern : pMediaInfoData.m_patterns_general)
		{
			for (String i_key : i_pattern.getIDs())
			{
				KEYS.add(i_key);
			}
		}

		for (pDefaultMediaDataProvider.pLinePattern i_pattern : pMediaInfoData.m_patterns_video)
		{
			for (String i_key : i_pattern.getIDs())
			{
				KEYS.add(i_key);
			}
		}

		for (pDefaultMediaDataProvider.pLinePattern i_pattern : pMediaInfoData.m_patterns_audio)
		{
			for (String i_key : i_pattern.getIDs())
			{
				KEYS.add(i_key);
			}
		}

        KEYS = Collections.unmodifiableSet(KEYS);
        
        String[] i_stik = { 
                "0","Movie",
                "1","Music",
                "2","Audiobook",
                "6","Music Video",
                "9","Movie",
                "10","TV Show",
                "11","Booklet",
                "14","Ringtone",
                };
                
        // Each pair maps both the code and the name to the name. For example "9" gives "Movie",
        // and "Movie" also gives "Movie".
        for (int i=0;i<i_stik.length;i+=2)
        {
            STIK_VALUES.put(i_stik[i], i_stik[i+1]);
            STIK_VALUES.put(i_stik[i+1], i_stik[i+1]);
        }
        
		DESKTOP_OPTIONS.put(pDesktop.EXEC_OPTION_CMD_C.getName(), false);
		DESKTOP_OPTIONS.put(pDesktop.EXEC_OPTION_TRACE_OUTPUT.getName(), false);
	}

	private static pMediaInfoPlugin DEFAULT;

	/**
	 * Lazily creates the single instance. Synchronization keeps concurrent first calls from
	 * building two instances.
	 */
	public static synchronized pMediaInfoPlugin getDefaultInstance()
	{
		if (DEFAULT == null)
		{
			DEFAULT = new pMediaInfoPlugin();
		}

		return DEFAULT;
	}
	
	public static void main(String[] p_args)
	{
		try
		{
			// Parses the file named by the third argument and prints the result. Missing arguments
			// or a null result end in the printed exception.
			pMediaInfoData i_data = getDefaultInstance().loadData(new File(p_args[2]));
			
			System.out.println(i_data.toString());
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}
	
	private static final Class<?>[] AUTH_CLASSES = {pExternalProcessResult.class};
	private static long MEDIAINFO_LAST_UPDATE = -1;

	static
	{
		try {
			// Stays -1 if the fixed timestamp fails to parse, since the exception is ignored.
			MEDIAINFO_LAST_UPDATE = new pDateTimeParser().parse("2017-07-01 00:00:00").getTime();
		} catch (ParseException e) {
			
		}
	}

}
