/*
 * Runs the external mediainfo tool with the -f flag on a media file, parses its text report into a
 * pMediaInfoData metadata object, caches that object per file, and offers it to the framework
 * through metadata, artwork, chapter and file-set providers registered as plugin resources.
 * parseData walks the output lines in order. The General section goes through setGeneralInfo, and
 * Video, Audio, Text, Menu and Image sections go to their own setters; each section ends at an
 * empty line. The nested class holds the line patterns, keeps languages as pipe-separated lists
 * and builds per-track entries. getDefaultInstance supplies the single shared instance, and update
 * saves artwork into DVD folders.
 */
package tv.selridor.fwrk.mediainfo;

import java.awt.Dimension;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.document.file.pMediaInfo20FileDocumentType;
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
import tv.selridor.fwrk.media.pDefaultMediaDataProvider.pLinePattern;
import tv.selridor.fwrk.media.pDefaultMediaDataProvider.pLinePatternNVP;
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
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.xml.pXmlUtil;

/**
 * Plugin whose private constructor registers the cache and every provider as resources, so the
 * instance built by getDefaultInstance is the only one. Every metadata, artwork and chapter
 * provider goes through loadData, which checks the file and then reuses or fills the per-file
 * cache.
 */
public class pMediaInfo20Plugin extends pBasePlugin {
public static final String TRACE_PREFIX = "MediaInfoPlugin";

/**
 * Boolean setting passed as the first argument of pDesktop.exec in parseData, together with the
 * default executable name, the found default file and the configured path below.
 */
public static final pConfigBooleanProperty PROP_MEDIAINFO_EXE_PLUGIN = new pConfigBooleanProperty("mediainfo.exe.plugin", true, true, true, true, true);
/**
 * On Windows the executable is looked up under a versioned subfolder; on other systems only the
 * bare name mediainfo is used.
 */
private static final String EXE_DEFAULT_NAME = pConfigUtil.isWindows() ? "mediainfo-20.08\\mediainfo.exe" : "mediainfo";
/**
 * Result of pDesktop.findPluginExecutable for the default name. It may be null, and the default of
 * PROP_MEDIAINFO_EXE_FILE then falls back to the bare name.
 */
private static File EXE_DEFAULT_FILE = pDesktop.findPluginExecutable(EXE_DEFAULT_NAME);
/**
 * Default executable path: on Windows, the absolute path of the found plugin executable when there
 * is one. Otherwise, and on every other system, it is the default name.
 */
public static final pConfigProperty PROP_MEDIAINFO_EXE_FILE = new pConfigProperty("mediainfo.exe.file",
      pConfigUtil.isWindows() ? EXE_DEFAULT_FILE != null ? EXE_DEFAULT_FILE.getAbsolutePath() : EXE_DEFAULT_NAME : EXE_DEFAULT_NAME,
      true,
      true,
      true,
      true
   );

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
      "metadata.year"
   };

/**
 * Metadata gathered from one mediainfo report. parseData calls the set...Info methods once per
 * report line. Each method matches the line against static patterns and stores plain values, track
 * entries, languages, chapters, the cover image and the width and height pair on this instance.
 */
private static class pMediaInfoData extends pMetadataImpl  {
   /**
    * Sentinel kept in the cache while a file is being parsed, and left there if parsing throws.
    * parseData compares against it by identity and turns it into a null result.
    */
   private static final pMediaInfoData NULL = new pMediaInfoData();

   // General ----------------------------------------------------------------------------------
   private static final Pattern SLASH = Pattern.compile(" / ");

   /**
    * General-section patterns. setGeneralInfo runs each line through every one of them, so one
    * line may set several keys. The second static block of the outer class adds every pattern's
    * IDs to KEYS.
    */
   public static pLinePattern[] m_patterns_general = {
      new pLinePattern("metadata.actors", "Actor[ \\t]*: (.*)") {
         @Override
         public boolean matches(pMetadata p_data, final String p_line) {
            Matcher i_matcher = getMatcher(p_line);
            if (i_matcher.matches()) {
               i_matcher = SLASH.matcher(i_matcher.group(1));
               final String i_value = i_matcher.replaceAll("|");
               // Each ' / ' separator has already become a pipe. A value that then holds a pipe
               // past its first character gets a leading pipe, so 'A / B' is stored as '|A|B',
               // while a single name 'A' stays 'A'.
               p_data.put(getIDs()[0], i_value.indexOf('|', 0) > 0 ? '|' + i_value : i_value);
               return true;
            } else {
               return false;
            }
         }
      },
      new pLinePattern("metadata.advisory", "Rating[ \\t]*: (.*)") {
         @Override
         public boolean matches(pMetadata p_data, final String p_line) {
            final Matcher i_matcher = getMatcher(p_line);
            if (i_matcher.matches()) {
               // The rating text is stored lower-cased under metadata.advisory; an rtng line
               // handled in setGeneralInfo can also set this key.
               p_data.put(getIDs()[0], i_matcher.group(1).toLowerCase());
               return true;
            } else {
               return false;
            }
         }
      },
      new pLinePattern("metadata.directors", "Director[ \\t]*: (.*)") {
         @Override
         public boolean matches(pMetadata p_data, final String p_line) {
            Matcher i_matcher = getMatcher(p_line);
            if (i_matcher.matches()) {
               i_matcher = SLASH.matcher(i_matcher.group(1));
               final String i_value = i_matcher.replaceAll("|");
               // Directors use the same slash-to-pipe list form as actors, with a leading pipe
               // only when there are two or more names.
               p_data.put(getIDs()[0], i_value.indexOf('|', 0) > 0 ? '|' + i_value : i_value);
               return true;
            } else {
               return false;
            }
         }
      },
      new pLinePattern("metadata.studios", "Production studio[ \\t]*: (.*)") {
         @Override
         public boolean matches(pMetadata p_data, final String p_line) {
            Matcher i_matcher = getMatcher(p_line);
            if (i_matcher.matches()) {
               i_matcher = SLASH.matcher(i_matcher.group(1));
               final String i_value = i_matcher.replaceAll("|");
               // Studios use the same list form; the plain Studio pattern further down the array
               // writes the same key from other lines.
               p_data.put(getIDs()[0], i_value.indexOf('|', 0) > 0 ? '|' + i_value : i_value);
               return true;
            } else {
               return false;
            }
         }
      },
      new pLinePattern("metadata.album", "Album[ \\t]*: (.+)"),
      new pLinePattern("metadata.albumArtist", "Album/Performer[ \\t]*: (.+)"),
      new pLinePattern("metadata.albumArtist", "Performer[ \\t]*: ([^/]+) / .+"),
      new pLinePattern("metadata.album.sort", "ALBUMSORTORDER[ \\t]*: (.+)"),
      new pLinePattern("metadata.album.sort", "soal[ \\t]*: (.+)"),
      new pLinePattern("metadata.artist", "Performer[ \\t]*: (.+)"),
      new pLinePattern("metadata.artist", "Performer[ \\t]*: [^/]+ / (.+)"),
      new pLinePattern("metadata.artist.sort", "ARTISTSORTORDER[ \\t]*: (.+)"),
      new pLinePatternNVP("metadata.comment", "Comments{0,1}[ \\t]*: (.+)", ':'),
      new pLinePattern("metadata.copyright", "Copyright[ \\t]*: (.+)"),
      new pLinePatternNVP("metadata.description", "desc[ \\t]*: (.+)", ':'),
      new pLinePatternNVP("metadata.description", "Description[ \\t]*: (.+)", ':'),
      new pLinePatternNVP("metadata.description.long", "ldes[ \\t]*: .*", ':'),
      new pLinePatternNVP("metadata.description.long", "LongDescription[ \\t]*: .*", ':'),
      new pLinePattern("metadata.disc", "WM/PartOfSet[ \\t]*: (.+)"),
      new pLinePattern("metadata.genre", "Genre[ \\t]*: (.+)"),
      new pLinePattern("metadata.video.hd", "hdvd[ \\t]*: (.+)"),
      new pLinePattern("metadata.imdb.id", "IMDB ID[ \\t]*: (.+)"),
      new pLinePattern("metadata.length", "Duration[ \\t]*: ([0-9]+)") {
         @Override
         public boolean matches(pMetadata p_data, final String p_line) {
            final Matcher i_matcher = getMatcher(p_line);
            if (i_matcher.matches()) {
               try {
                  final String i_value = i_matcher.group(1);
                  // Only a line with nothing but digits after the colon matches, because matches()
                  // needs the whole line. 'Duration : 5400000' becomes a duration of 5400000
                  // milliseconds, the unit the other Duration patterns convert into.
                  p_data.setDuration(pDuration.getInstance(pLongUtil.parsePositiveLong(i_value, 0, i_value.length(), 10)));
               } catch (final NumberFormatException ex) {
                  // A number that fails to parse is logged, yet the method still returns true
                  // because the line did match.
                  if (pStaticTraceImpl.isErrorEnabled()) {
                     pStaticTraceImpl.error(TRACE_PREFIX, "Failed to parse duration: ", p_line, ex);
                  }
               }
               return true;
            } else {
               return false;
            }
         }
      },
      new pLinePattern("metadata.length", "Duration[ \\t]*: ([0-9]+) min ([0-9]+) s") {
         @Override
         public boolean matches(pMetadata p_data, final String p_line) {
            final Matcher i_matcher = getMatcher(p_line);
            if (i_matcher.matches()) {
               try {
                  final String i_value = i_matcher.group(1);
                  final String i_value2 = i_matcher.group(2);
                  // 'Duration : 12 min 5 s' gives 12 * 60000 + 5 * 1000 = 725000 milliseconds.
                  p_data.setDuration(pDuration.getInstance(pLongUtil.parsePositiveLong(i_value, 0, i_value.length(), 10) * 60000L + pLongUtil.parsePositiveLong(i_value2, 0, i_value2.length(), 10) * 1000L));
               } catch (final NumberFormatException ex) {
                  if (pStaticTraceImpl.isErrorEnabled()) {
                     pStaticTraceImpl.error(TRACE_PREFIX, "Failed to parse duration: ", p_line, ex);
                  }
               }
               return true;
            } else {
               return false;
            }
         }
      },
      new pLinePattern("metadata.length", "Duration[ \\t]*: ([0-9]+)h ([0-9]+)mn") {
         @Override
         public boolean matches(pMetadata p_data, final String p_line) {
            final Matcher i_matcher = getMatcher(p_line);
            if (i_matcher.matches()) {
               try {
                  // 'Duration : 1h 30mn' gives 1 * 3600000 + 30 * 60000 = 5400000 milliseconds. A
                  // digit run too long for a long makes Long.parseLong throw
                  // NumberFormatException, which is caught below.
                  p_data.setDuration(pDuration.getInstance(Long.parseLong(i_matcher.group(1), 10) * 60L * 60L * 1000L + Long.parseLong(i_matcher.group(2), 10) * 60L * 1000L));
               } catch (final NumberFormatException ex) {
                  if (pStaticTraceImpl.isErrorEnabled()) {
                     pStaticTraceImpl.error(TRACE_PREFIX, "Failed to parse duration: ", p_line, ex);
                  }
               }
               return true;
            } else {
               return false;
            }
         }
      },
      new pLinePattern("metadata.length", "Duration[ \\t]*: ([0-9]+)s ([0-9]+)ms") {
         @Override
         public boolean matches(pMetadata p_data, final String p_line) {
            final Matcher i_matcher = getMatcher(p_line);
            if (i_matcher.matches()) {
               try {
                  // 'Duration : 4s 250ms' gives 4 * 1000 + 250 = 4250 milliseconds. Every Duration
                  // line that matches calls setDuration again, in report order.
                  p_data.setDuration(pDuration.getInstance(Long.parseLong(i_matcher.group(1), 10) * 1000L + Long.parseLong(i_matcher.group(2), 10)));
               } catch (final NumberFormatException ex) {
                  if (pStaticTraceImpl.isErrorEnabled()) {
                     pStaticTraceImpl.error(TRACE_PREFIX, "Failed to parse duration: ", p_line, ex);
                  }
               }
               return true;
            } else {
               return false;
            }
         }
      },
      new pLinePattern("metadata.purchase.account", "apID[ \\t]*: (.+)"),
      new pLinePattern("metadata.purchase.account", "AppleStoreAccount[ \\t]*: (.+)"),
      new pLinePattern("metadata.purchase.date", "purd[ \\t]*: (.+)"),
      new pLinePattern("metadata.purchase.date", "PurchaseDate[ \\t]*: (.+)"),
      new pLinePattern("metadata.release.date", "ReleaseDate\\p{Space}*:\\p{Space}*(UTC\\p{Space}*){0,1}([0-9]{4}-[0-9]{1,2}-[0-9]{1,2}).+", 2),
      new pLinePattern("metadata.purchase.country", "AppleStoreCountry[ \\t]*: (.+)"),
      new pLinePattern("metadata.encoded.date", "Encoded date\\p{Space}*:\\p{Space}*(UTC\\p{Space}*){0,1}([0-9]{4}-[0-9]{1,2}-[0-9]{1,2} [0-9]{2}:[0-9]{2}:[0-9]{2}).*", 2) {
         @Override
         public boolean matches(pMetadata p_data, final String p_line) {
            final Matcher i_matcher = getMatcher(p_line);
            if (i_matcher.matches()) {
               // Stores group getGroupIndex(), which is 2 here. Group 1 is the optional 'UTC '
               // prefix and group 2 the date and time, so the prefix never reaches the stored
               // value.
               storeValue(p_data, i_matcher.group(getGroupIndex()));
               return true;
            } else {
               return false;
            }
         }
      },
      new pLinePattern("metadata.release.date", "com.apple.quicktime.creationdate\\p{Space}*:\\p{Space}*([0-9]{4}-[0-9]{1,2}-[0-9]{1,2}T[0-9][0-9]:[0-9][0-9]:[0-9][0-9]).+"),
      new pLinePattern("metadata.season", "tvsn[ \\t]*: (.+)"),
      new pLinePattern("metadata.season", "Season[ \\t]*: (.+)"),
      new pLinePattern("metadata.studios", "Studio\\p{Space}*:\\p{Space}*(.+)"),
      new pLinePattern("metadata.tagline", "Tagline\\p{Space}*:\\p{Space}*(.+)"),
      new pLinePattern("metadata.tags", "IMDB\\p{Space}*Keywords\\p{Space}*:\\p{Space}*(.+)") {
         // Turns a comma list into the pipe form used by the other list keys: 'a,b' becomes 'a|b'.
         final public String transform(pMetadata p_data, final String p_value) {
            return p_value.replace(',', '|');
         }
      },
      new pLinePattern("metadata.title", "Movie name[ \\t]*: (.+) ([0-9]{4})") {
         @Override
         public boolean matches(pMetadata p_data, final String p_line) {
            // The base pattern handles the line first. Only when it matches is the line matched
            // again here, to put the trailing four digits under metadata.year, so 'Movie name :
            // Alien 1979' also yields year '1979'. The plain Movie name pattern further down is
            // applied to the same line as well.
            if (super.matches(p_data, p_line)) {
               final Matcher i_matcher = getMatcher(p_line);
               if (i_matcher.matches()) {
                  p_data.put("metadata.year", i_matcher.group(2));
               }
               return true;
            }
            return false;
         }
      },
      new pLinePattern("metadata.title", "Movie name[ \\t]*: (.+)"),
      new pLinePattern("metadata.title", "Title[ \\t]*: (.+) ([0-9]{4})") {
         @Override
         public boolean matches(pMetadata p_data, final String p_line) {
            // Same title-and-year split as for Movie name, applied to Title lines.
            if (super.matches(p_data, p_line)) {
               final Matcher i_matcher = getMatcher(p_line);
               if (i_matcher.matches()) {
                  p_data.put("metadata.year", i_matcher.group(2));
               }
               return true;
            }
            return false;
         }
      },
      new pLinePattern("metadata.title", "Title[ \\t]*: (.+)"),
      new pLinePattern("metadata.title.sort", "TITLESORTORDER[ \\t]*: (.+)"),
      new pLinePattern("metadata.title.sort", "sonm[ \\t]*: (.+)"),
      new pLinePattern("metadata.track", "Track name/Position[ \\t]*: (.+)"),
      new pLinePattern("metadata.tv.episode", "tves[ \\t]*: (.+)"),
      new pLinePattern("metadata.tv.episode", "Part[ \\t]*: (.+)"),
      new pLinePattern("metadata.tv.episode.id", "tven[ \\t]*: (.+)"),
      new pLinePattern("metadata.tv.network", "tvnn[ \\t]*: (.+)"),
      new pLinePatternNVP("metadata.show", "tvsh[ \\t]*: (.+)", ':'),
      new pLinePatternNVP("metadata.show", "Collection[ \\t]*: (.+)", ':'),
      new pLinePatternNVP("metadata.show.sort", "sosn[ \\t]*: (.+)", ':'),
      new pLinePattern("metadata.tv.content.rating", "iTunEXTC[ \\t]*: (.+)"),
      new pLinePattern("metadata.tv.content.rating", "ContentRating[ \\t]*: (.+)"),
      new pLinePattern("metadata.type", "ContentType[ \\t]*: (.+)") {
         public String transform(pMetadata p_data, final String p_value) {
            // Maps either a numeric code or a type name through STIK_VALUES. '10' and 'TV Show'
            // both give 'TV Show', while an unlisted value gives null.
            return STIK_VALUES.get(p_value);
         }
      },
      new pLinePattern("metadata.type", "stik[ \\t]*: (.+)") {
         public String transform(pMetadata p_data, final String p_value) {
            // Same STIK_VALUES mapping for the stik tag, so either tag name produces the same
            // metadata.type values.
            return STIK_VALUES.get(p_value);
         }
      },
      new pLinePattern("metadata.year", "ReleaseDate[ \\t]*: (UTC\\p{Space}*){0,1}([0-9]{4}).*", 2),
      new pLinePattern("metadata.year", "Recorded Date[ \\t]*: (UTC\\p{Space}*){0,1}([0-9]{4}).*", 2),
      new pLinePattern("metadata.bitrate.video", "Overall bit rate[ \\t]*: (.+bps)"),
   };

   // Video ------------------------------------------------------------------------------------
   private static final pLinePattern PATTERN_WIDTH =
      new pLinePattern("metadata.dimension", "Width[ \\t]*: ([0-9 ]+) pixels") {
         @Override
         public boolean matches(final pMetadata p_data, final String p_line) {
            final Matcher i_matcher = getMatcher(p_line);
            if (i_matcher.matches()) {
               // The captured digits may contain spaces, which are removed before parsing, so
               // 'Width : 1 920 pixels' gives 1920.
               final String i_int = pPattern.replaceSpace(i_matcher.group(1), "");
               final pMediaInfoData i_data = (pMediaInfoData)p_data;
               // The cast requires every caller to pass a pMediaInfoData. setWidth builds the
               // dimension only once a height is known too.
               i_data.setWidth(Integer.parseInt(i_int, 10));
               return true;
            }
            return false;
         }
      };
   /**
    * Height counterpart of PATTERN_WIDTH. These same two instances sit in both the image list and
    * the video list.
    */
   private static final pLinePattern PATTERN_HEIGHT =
      new pLinePattern("metadata.dimension", "Height[ \\t]*: ([0-9 ]+) pixels") {
         @Override
         public boolean matches(final pMetadata p_data, final String p_line) {
            final Matcher i_matcher = getMatcher(p_line);
            if (i_matcher.matches()) {
               final String i_int = pPattern.replaceSpace(i_matcher.group(1), "");
               final pMediaInfoData i_data = (pMediaInfoData)p_data;
               i_data.setHeight(Integer.parseInt(i_int, 10));
               return true;
            }
            return false;
         }
      };

   // Image ------------------------------------------------------------------------------------
   public static pLinePattern[] m_patterns_image = {
      PATTERN_WIDTH,
      PATTERN_HEIGHT,
   };

   /**
    * Video-section patterns, tried in order by setVideoInfo until the first one that reports a
    * match.
    */
   public static pLinePattern[] m_patterns_video = {
      new pLinePattern("metadata.bitrate.video", "Bit rate[ \\t]*: (.+)"),
      new pLinePattern("metadata.bitrate.video", "Maximum bit rate[ \\t]*: (.+)"),
      new pLinePattern("metadata.sampleRate.video", "Sampling rate[ \\t]*: (.+)"),
      PATTERN_WIDTH,
      PATTERN_HEIGHT,
      new pLinePattern("metadata.frameRate", "Frame rate[ \\t]*: ([0-9\\.]+) fps"),
      new pLinePattern("metadata.orientation.exif", "Rotation[ \\t]*: 90.000") {
         @Override
         public boolean matches(final pMetadata p_data, final String p_line) {
            final Matcher i_matcher = getMatcher(p_line);
            if (i_matcher.matches()) {
               ((pMediaInfoData)p_data).put("metadata.orientation.exif", "6");
               return true;
            }
            return false;
         }
      }
   };

   /**
    * Audio-section patterns. Both setAudioInfo variants stop at the first pattern that yields a
    * value and copy that value into the track entry. The _Original channel pattern is tried before
    * the plain one.
    */
   public static pLinePattern[] m_patterns_audio = {
      new pLinePattern("metadata.bitrate", "Bit rate[ \\t]*: (.+)"),
      new pLinePattern("metadata.channels", "Channel\\(s\\)_Original[ \\t]*: ([0-9]+) channels{0,1}"),
      new pLinePattern("metadata.channels", "Channel\\(s\\)[ \\t]*: ([0-9]+) channels{0,1}"),
      new pLinePattern("metadata.sampleRate", "Sampling rate[ \\t]*: (.+)")
   };

   /**
    * Matches an ID line whose value is followed by a parenthesised hex form, and captures that
    * form, so 'ID : 1 (0x1)' gives '0x1'. m_pattern_id2 is the fallback that takes the whole
    * value, so 'ID : 1' gives '1'.
    */
   private static Pattern m_pattern_id = Pattern.compile("ID[ \\t]*: [^ ]+ \\((0x.*)\\).*");
   private static Pattern m_pattern_id2 = Pattern.compile("ID[ \\t]*: (.+)");
   private static Pattern m_pattern_cover = Pattern.compile("Cover[ \\t]*: (.+)");
   private static Pattern m_pattern_cover_data = Pattern.compile("Cover_Data[ \\t]*: (.+)");
   private static Pattern m_pattern_itunes_movi = Pattern.compile("iTunMOVI[ \\t]*: (.+)");
   /**
    * Width and height start at -1, so no dimension is set until both have been read.
    */
   private int m_width = -1;
   private int m_height = -1;

   /**
    * Matches 'Language' in any letter case, because the character classes spell each letter both
    * ways.
    */
   private static final Pattern m_pattern_language = Pattern.compile("[Ll][Aa][Nn][Gg][Uu][Aa][Gg][Ee][ \\t]*: (.+)");
   private static final Pattern m_pattern_sub_language = Pattern.compile("LANG-SUBTITLES[ \\t]*: (.+)");
   private static final Pattern m_pattern_hardsub = Pattern.compile("HARD-SUBTITLES[ \\t]*: (.+)");
   /**
    * The group is repeated with *, so for a line with nothing after the colon, group 1 is null;
    * addTrackInfo ignores null values.
    */
   private static final Pattern m_pattern_format = Pattern.compile("Codec ID[ \\t]*: (.+)*");
   private static final Pattern m_pattern_audio_format = Pattern.compile("Format[ \\t]*: (.+)*");
   /**
    * rtng pattern, also case-insensitive through character classes; setGeneralInfo turns its
    * values into advisory words.
    */
   private static final Pattern m_pattern_rtng = Pattern.compile("[Rr][Tt][Nn][Gg][ \\t]*: (.+)");
   // Hour ":" Minute ":" Second "." Millisecond ":" Name
   // 00     :00       :00     .000        :Movie
   private static final Pattern m_pattern_chapter = Pattern.compile("([0-9]{2}):([0-9]{2}):([0-9]{2})\\.([0-9]{3})[ \\t]*: (.+)");
   /**
    * Number of 'Yes' entries seen on Cover lines. A Cover_Data line is decoded only when this is
    * above zero, so a Cover line must come first in the General section.
    */
   private int m_cover = 0;
   /**
    * Created lazily by getArtworks; m_handler_arworks_done ensures the cover step runs on it at
    * most once.
    */
   private pHandler_ObjectImages m_handler_artworks;
   private boolean m_handler_arworks_done = false;

   public pMediaInfoData() {
   }
   /**
    * Returns the shared unmodifiable KEYS set of the outer class, the same set the metadata
    * provider is built with.
    */
   public Set<String> getSupportedKeys() {
      return KEYS;
   }
   /**
    * Synchronized so the handler is created only once. On creation it receives the cover if one
    * was already decoded; a cover decoded later is added by the fillArtworkList call in
    * setGeneralInfo.
    */
   private synchronized pSimpleList getArtworks() {
      if (m_handler_artworks == null) {
         m_handler_artworks = new pHandler_ObjectImages(null);
         fillArtworkList();
      }
      return m_handler_artworks.getImages();
   }
   /**
    * Does nothing until getArtworks has created the handler, and nothing after the cover step has
    * run once. The flag is set even when no cover data exists yet.
    */
   private void fillArtworkList() {
      if (m_handler_artworks != null && !m_handler_arworks_done) {
         if (getCoverData() != null) {
            final pImageDocument i_doc = new pImageDocument(getCoverData());
            i_doc.putValue("name", "cover");
            m_handler_artworks.addImage(i_doc);
         }
         m_handler_arworks_done = true;
      }
   }
   /**
    * Handles one General-section line. Cover, iTunMOVI, language and subtitle-language lines are
    * consumed and return early, and a Cover_Data line returns after decoding. Every other line,
    * including a HARD-SUBTITLES line once it is stored, reaches the rtng check and then all the
    * general patterns.
    */
   public void setGeneralInfo(final String p_line) {
      Matcher i_matcher;
      if ((i_matcher = m_pattern_cover.matcher(p_line)).matches()) {
         // The Cover value is a ' / ' list of flags. 'Yes / Yes' adds 2 to m_cover; tokens other
         // than Yes, in any letter case, add nothing.
         final StringTokenizer i_st = new StringTokenizer(i_matcher.group(1), "/");
         while (i_st.hasMoreTokens()) {
            final String i_token = i_st.nextToken().trim();
            if (pString.isValid(i_token)) {
               if (i_token.equalsIgnoreCase("Yes")) {
                  m_cover++;
               }
            }
         }
         return;
      } else if ((i_matcher = m_pattern_itunes_movi.matcher(p_line)).matches()) {
         // The plist XML is joined back by dropping the ' / ' separators before parsing. Every
         // supported key with a non-null value is copied, then the joined XML is kept under
         // metadata.iTunMOVI. A failure prints the stack trace and skips storing the XML.
         final String i_xml = i_matcher.group(1).replace(" / ", "");
         try {
            final piTunesMetadataPlist i_plist = new piTunesMetadataPlist(pXmlUtil.readString(i_xml));
            for (final String i_key : i_plist.getMetadataSupportedKeys()) {
               final String i_value = i_plist.getMetadata().getString(i_key);
               if (i_value != null) {
                  put(i_key, i_value);
               }
            }
            put("metadata.iTunMOVI", i_xml);
         } catch (final Exception ex) {
            ex.printStackTrace();
         }
         return;
      } else if ((i_matcher = m_pattern_language.matcher(p_line)).matches()) {
         // The language joins the pipe list in metadata.lang through addLanguage, which first
         // converts it to a canonical ISO code.
         addLanguage("metadata.lang", i_matcher.group(1));
         return;
      } else if ((i_matcher = m_pattern_sub_language.matcher(p_line)).matches()) {
         addLanguage("metadata.lang.subtitles", i_matcher.group(1));
         return;
      } else if ((i_matcher = m_pattern_hardsub.matcher(p_line)).matches()) {
         put("metadata.hard.subtitles", i_matcher.group(1));
      }
      if ((i_matcher = m_pattern_cover_data.matcher(p_line)).matches()) {
         // Tokens are split on spaces and '/' separators are skipped. Each remaining token is
         // Base64-decoded and converted to an image source, and only the first becomes the cover.
         // An exception stops the loop and is printed.
         if (m_cover > 0) {
            try {
               int i = 0;
               final StringTokenizer i_st = new StringTokenizer(i_matcher.group(1), " ");
               while (i_st.hasMoreTokens()) {
                  final String i_token = i_st.nextToken().trim();
                  if (pString.isValid(i_token)) {
                     if (!i_token.equals("/")) {
                        final pImageSource i_data = pImageSourceUtil.getDefaultInstance().convert(Base64.decode(i_token), null);
                        if (i == 0) {
                           setCoverData(i_data);
                           fillArtworkList();
                        }
                        i++;
                     }
                  }
               }
            } catch (final Throwable ex) {
               ex.printStackTrace();
            }
         }
         return;
      }
      if ((i_matcher = m_pattern_rtng.matcher(p_line)).matches()) {
         final String i_value = i_matcher.group(1);
         // rtng '2' sets advisory to 'clean' and '4' sets 'explicit'; other values set nothing. No
         // return follows, so the general patterns still run on this line.
         if (i_value != null && i_value.equals("2")) {
            put("metadata.advisory", "clean");
         }
         if (i_value != null && i_value.equals("4")) {
            put("metadata.advisory", "explicit");
         }
      }
      // every general pattern is applied, several may match the same line
      for (final pLinePattern i_pattern : m_patterns_general) {
         i_pattern.matches(this, p_line);
      }
   }

   public void setWidth(final int p_width) {
      m_width = p_width;
      // The dimension is set once both sides are known. Width 1920 followed by Height 1080 leaves
      // it unset after the first call and sets 1920 by 1080 after the second.
      if (m_width >= 0 && m_height >= 0) {
         setDimension(new Dimension(m_width, m_height));
      }
   }
   public void setHeight(final int p_height) {
      m_height = p_height;
      if (m_width >= 0 && m_height >= 0) {
         setDimension(new Dimension(m_width, m_height));
      }
   }
   /**
    * Every video line marks the data as having video, and all video sections feed the single track
    * id 'video-1'. ID lines return early. A Codec ID line records the format and then, like any
    * other line, runs through the video patterns until the first match.
    */
   public void setVideoInfo(final String p_line) {
      setHasVideo(true);
      Matcher i_matcher;
      if ((i_matcher = m_pattern_id.matcher(p_line)).matches()) {
         addTrackInfo("video-1", "id", i_matcher.group(1));
         return;
      } else if ((i_matcher = m_pattern_id2.matcher(p_line)).matches()) {
         addTrackInfo("video-1", "id", i_matcher.group(1));
         return;
      } else if ((i_matcher = m_pattern_format.matcher(p_line)).matches()) {
         addTrackInfo("video-1", "metadata.format", i_matcher.group(1));
      }
      for (final pLinePattern i_pattern : m_patterns_video) {
         if (i_pattern.matches(this, p_line)) {
            break;
         }
      }
   }
   /**
    * Image sections use only the width and height patterns, stopping at the first match.
    */
   public void setImageInfo(final String p_line) {
      for (final pLinePattern i_pattern : m_patterns_image) {
         if (i_pattern.matches(this, p_line)) {
            break;
         }
      }
   }
   /**
    * Looks the track up by id and, when absent, creates it from the id prefix: 'audio-' gives an
    * audio track, 'video-' a video track, and anything else, such as 'text-1', a subtitles track.
    * The track is put back into the list after each value, and any exception is printed and
    * swallowed.
    */
   private void addTrackInfo(final String id, final String name, final String value) {
      if (value == null) return;
      try {
         pMediaTrack i_track = null;
         i_track = getMediaTrackList().getTrackByID(id);
         if (i_track == null) {
            if (id.startsWith("audio-")) {
               i_track = new pAudioMediaTrack(null);
            } else if (id.startsWith("video-")) {
               i_track = new pVideoMediaTrack(null);
            } else {
               i_track = new pSubTitlesMediaTrack(null);
            }
         }
         i_track.put(name, value);
         getMediaTrackList().put(id, i_track);
      } catch (final Throwable ex) {
         ex.printStackTrace();
      }
   }
   /**
    * Handles lines of the first audio section, all stored under 'audio-1'. A language line adds to
    * metadata.lang and returns; a Format line records the format and then goes on to the audio
    * patterns.
    */
   public void setAudioInfo(final String p_line) {
      Matcher i_matcher;
      if ((i_matcher = m_pattern_id.matcher(p_line)).matches()) {
         addTrackInfo("audio-1", "id", i_matcher.group(1));
         return;
      } else if ((i_matcher = m_pattern_id2.matcher(p_line)).matches()) {
         addTrackInfo("audio-1", "id", i_matcher.group(1));
         return;
      } else if ((i_matcher = m_pattern_language.matcher(p_line)).matches()) {
         addLanguage("metadata.lang", i_matcher.group(1));
         final String i_lang = pLocaleUtil.getDefaultInstance().canonicalize(pLocaleUtil.getDefaultInstance().getISOLanguage(i_matcher.group(1)));
         // The track receives the canonical ISO code even when metadata.lang already held it.
         addTrackInfo("audio-1", "metadata.lang", i_lang);
         return;
      } else if ((i_matcher = m_pattern_audio_format.matcher(p_line)).matches()) {
         addTrackInfo("audio-1", "metadata.format", i_matcher.group(1));
      }
      for (final pLinePattern i_pattern : m_patterns_audio) {
         if (i_pattern.matches(this, p_line)) {
            // After a pattern matches, the value it stored on this object is read back with
            // getString and copied to the track, so the general key and the track hold the same
            // value.
            addTrackInfo("audio-1", i_pattern.getIDs()[0], getString(i_pattern.getIDs()[0]));
            break;
         }
      }
   }
   /**
    * Same handling as the single-argument version, for audio section number p_track, with the
    * track id taken from pMediaInfoPlugin.audioTrackID.
    */
   public void setAudioInfo(final String p_line, final int p_track) {
      Matcher i_matcher;
      if ((i_matcher = m_pattern_id.matcher(p_line)).matches()) {
         addTrackInfo(pMediaInfoPlugin.audioTrackID(p_track), "id", i_matcher.group(1));
         return;
      } else if ((i_matcher = m_pattern_id2.matcher(p_line)).matches()) {
         addTrackInfo(pMediaInfoPlugin.audioTrackID(p_track), "id", i_matcher.group(1));
         return;
      } else if ((i_matcher = m_pattern_language.matcher(p_line)).matches()) {
         addLanguage("metadata.lang", i_matcher.group(1));
         // The language also goes to the per-track key from pMediaUtil.langID. addLanguage returns
         // null when that key already holds the code, and addTrackInfo then skips the value.
         final String i_lang = addLanguage(pMediaUtil.langID(p_track), i_matcher.group(1));
         addTrackInfo(pMediaInfoPlugin.audioTrackID(p_track), "metadata.lang", i_lang);
         return;
      } else if ((i_matcher = m_pattern_audio_format.matcher(p_line)).matches()) {
         addTrackInfo(pMediaInfoPlugin.audioTrackID(p_track), "metadata.format", i_matcher.group(1));
      }
      for (final pLinePattern i_pattern : m_patterns_audio) {
         // getValue is used here instead of matches, and its non-null result goes straight to the
         // track under the pattern's first ID.
         final String i_value = i_pattern.getValue(this, p_line);
         if (i_value != null) {
            addTrackInfo(pMediaInfoPlugin.audioTrackID(p_track), i_pattern.getIDs()[0], i_value);
            break;
         }
      }
   }
   /**
    * Each Text line takes at most one branch, checked in the order ID, ID fallback, Codec ID,
    * language. A language line adds to metadata.lang.subtitles and stores the raw, non-canonical
    * language text on 'text-1'.
    */
   public void setTextInfo(final String p_line) {
      Matcher i_matcher;
      if ((i_matcher = m_pattern_id.matcher(p_line)).matches()) {
         addTrackInfo("text-1", "id", i_matcher.group(1));
      } else if ((i_matcher = m_pattern_id2.matcher(p_line)).matches()) {
         addTrackInfo("text-1", "id", i_matcher.group(1));
      } else if ((i_matcher = m_pattern_format.matcher(p_line)).matches()) {
         addTrackInfo("text-1", "metadata.format", i_matcher.group(1));
      } else if ((i_matcher = m_pattern_language.matcher(p_line)).matches()) {
         addLanguage("metadata.lang.subtitles", i_matcher.group(1));
         addTrackInfo("text-1", "metadata.lang", i_matcher.group(1));
      }
   }
   /**
    * Numbered Text section: works like the single version, and also adds the language to the
    * per-track key from pMediaUtil.subtitlesID; the track id comes from
    * pMediaInfoPlugin.textTrackID.
    */
   public void setTextInfo(final String p_line, final int p_track) {
      Matcher i_matcher;
      if ((i_matcher = m_pattern_id.matcher(p_line)).matches()) {
         addTrackInfo(pMediaInfoPlugin.textTrackID(p_track), "id", i_matcher.group(1));
      } else if ((i_matcher = m_pattern_id2.matcher(p_line)).matches()) {
         addTrackInfo(pMediaInfoPlugin.textTrackID(p_track), "id", i_matcher.group(1));
      } else if ((i_matcher = m_pattern_format.matcher(p_line)).matches()) {
         addTrackInfo(pMediaInfoPlugin.textTrackID(p_track), "metadata.format", i_matcher.group(1));
      } else if ((i_matcher = m_pattern_language.matcher(p_line)).matches()) {
         addLanguage("metadata.lang.subtitles", i_matcher.group(1));
         addLanguage(pMediaUtil.subtitlesID(p_track), i_matcher.group(1));
         addTrackInfo(pMediaInfoPlugin.textTrackID(p_track), "metadata.lang", i_matcher.group(1));
      }
   }
   /**
    * Converts the language to an ISO code, canonicalizes it, and appends it to the pipe list under
    * p_key unless it is already there. If the key holds 'en' and the code is 'fr', the key becomes
    * 'en|fr' and 'fr' is returned; adding 'en' again returns null and writes the same list back.
    */
   @Override
   public String addLanguage(final String p_key, String i_new) {
      i_new = pLocaleUtil.getDefaultInstance().getISOLanguage(i_new);
      i_new = pLocaleUtil.getDefaultInstance().canonicalize(i_new);
      String i_lang = getString(p_key);
      if (i_lang == null) {
         i_lang = i_new;
      } else if (!pString.listContains(i_lang, i_new, "|")) {
         i_lang = pStringUtil.concat(i_lang, "|", i_new);
      } else {
         i_new = null;
      }
      put(p_key, i_lang);
      return i_new;
   }
   /**
    * Chapter lines of the form 'HH:MM:SS.mmm : Name' become a chapter start in milliseconds:
    * '00:01:30.500 : Intro' gives 0 + 60000 + 30000 + 500 = 90500. Lines that do not match are
    * ignored.
    */
   public void setMenuInfo(final String p_line) {
      Matcher i_matcher;
      if ((i_matcher = m_pattern_chapter.matcher(p_line)).matches()) {
         long i_start = 0;
         i_start += Integer.parseInt(i_matcher.group(1), 10) * 3600000L;
         i_start += Integer.parseInt(i_matcher.group(2), 10) * 60000L;
         i_start += Integer.parseInt(i_matcher.group(3), 10) *  1000L;
         i_start += Integer.parseInt(i_matcher.group(4), 10);
         addChapter(i_matcher.group(5), i_start);
      }
   }
}

// -------------------------------------------------------------------------------------------
// Fields
// -------------------------------------------------------------------------------------------
private final pFileUtil.pCache_File m_cache_data = new pFileUtil.pCache_File("0", "MediaInfo20 Tags");

// -------------------------------------------------------------------------------------------
// Static Class Members
// -------------------------------------------------------------------------------------------
private static pMediaInfo20Plugin DEFAULT;
/**
 * Keys this plugin can supply. They are filled here and, in the second static block, from every
 * general, video and audio pattern ID, then wrapped as unmodifiable, so nothing can be added after
 * that point.
 */
private static Set<String> KEYS = new HashSet();
static {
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
   // Adds the numbered keys metadata.lang.0 through metadata.lang.15; the loop below does the same
   // for subtitle languages.
   for (int i = 0; i < 16; i++) {
      KEYS.add(pStringUtil.concat("metadata.lang", ".", pString.toString(i)));
   }
   KEYS.add("metadata.lang.subtitles");
   for (int i = 0; i < 16; i++) {
      KEYS.add(pStringUtil.concat("metadata.lang.subtitles", ".", pString.toString(i)));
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
}
/**
 * Lookup for the metadata.type patterns, filled from the pairs in the static block below.
 */
private static final HashMap<String, String> STIK_VALUES = new HashMap();
static {
   // Reading pMediaInfoData.m_patterns_general here initialises the nested class, which builds
   // every pattern list and the NULL sentinel.
   for (final pLinePattern i_pattern : pMediaInfoData.m_patterns_general) {
      for (final String i_key : i_pattern.getIDs()) {
         KEYS.add(i_key);
      }
   }
   for (final pLinePattern i_pattern : pMediaInfoData.m_patterns_video) {
      for (final String i_key : i_pattern.getIDs()) {
         KEYS.add(i_key);
      }
   }
   for (final pLinePattern i_pattern : pMediaInfoData.m_patterns_audio) {
      for (final String i_key : i_pattern.getIDs()) {
         KEYS.add(i_key);
      }
   }
   // From here on KEYS is read-only; getSupportedKeys and the metadata provider share this set.
   KEYS = Collections.unmodifiableSet(KEYS);
   final String[] i_stik = {"0",  "Movie",
                            "1"
                            , "Music",
                            "2",  "Audiobook",
                            "6",  "Music Video",
                            "9",  "Movie",
                            "10", "TV Show",
                            "11", "Booklet",
                            "14", "Ringtone"};
   // Walks the array in pairs and maps both the code and the name to the name. '9' and 'Movie'
   // therefore both give 'Movie', so the transforms accept either form.
   for (int i = 0; i < i_stik.length; i+=2) {
      STIK_VALUES.put(i_stik[i + 0], i_stik[i + 1]);
      STIK_VALUES.put(i_stik[i + 1], i_stik[i + 1]);
   }
}
private static final HashMap<String, Object> DESKTOP_OPTIONS = new HashMap(2);
static {
   DESKTOP_OPTIONS.put(pDesktop.EXEC_OPTION_CMD_C.getName(), false);
   DESKTOP_OPTIONS.put(pDesktop.EXEC_OPTION_TRACE_OUTPUT.getName(), false);
}
// -------------------------------------------------------------------------------------------
// Constructors
// -------------------------------------------------------------------------------------------
/**Single instantiation*/
private pMediaInfo20Plugin() {
   // Resources -----------------------------------------------------------------------------
   addResource(m_cache_data);
   // Providers -----------------------------------------------------------------------------
   addResource(
      new pDefaultMediaDataProvider("MediaInfo20Plugin", pMediaInfo20FileDocumentType.getDefaultInstance(), KEYS) {
         // Both metadata lookups go through loadData, so they share its file checks and the
         // per-file cache.
         public pMetadata getMetadata(final File p_file) {
            return pMediaInfo20Plugin.this.loadData(p_file);
         }
         public pMetadata getExistingFileMetadata(final File p_file) {
            return pMediaInfo20Plugin.this.loadData(p_file);
         }
         @Override
         public String getStringValue(final File p_file, final String p_key) {
            // Files accepted by the audio document type always report metadata.type as 'Music',
            // whatever their tags say; any other key or file is looked up as usual.
            if (p_key.equals("metadata.type") && pMediaInfoAudioFileDocumentType.getDefaultInstance().accept(p_file)) {
               return "Music";
            } else {
               return super.getStringValue(p_file, p_key);
            }
         }
      }
   );
   addResource(
      new pObjectProviders.pDefaultObjectProvider<File>("metadata.artworks", File.class) {
         public Object toObject(final pObjectProviders.pMainObjectProvider<Object> p_parent, final File p_file) {
            if (pStaticTraceImpl.isDebugEnabled()) {pStaticTraceImpl.debug(TRACE_PREFIX, "Reading media file: ", p_file.getAbsolutePath(), ": parsing data... (to find all images)");}
            // Artworks come from the cached parse result, which builds its image list on first
            // request.
            final pMediaInfoData i_result = pMediaInfo20Plugin.this.loadData(p_file);
            return i_result != null ? i_result.getArtworks() : null;
         }
      }
   );
   addResource(
      new pStringProviders.pDefaultStringProvider<File>("metadata.chapters.json", File.class) {
         public String toString(final pStringProviders.pMainStringProvider<Object> p_parent, final File p_file) {
            // Reads metadata.chapters.json from the parsed data; the result is null when the file
            // cannot be parsed.
            final pMediaInfoData i_data = pMediaInfo20Plugin.getDefaultInstance().loadData(p_file);
            if (i_data != null) {
               return i_data.getString("metadata.chapters.json");
            }
            return null;
         }
      }
   );
   addResource(new pFileSetMetadata.pAbstractServiceProvider() {
      @Override
      public boolean provide(final File p_source, final Map<String, Object> p_values) throws Throwable {
         // provide delegates to update, which acts only on DVD folders.
         return pMediaInfo20Plugin.this.update(p_source, p_values);
      }
      @Override
      public final Object toObject(final pObjectProviders.pMainObjectProvider<Object> p_parent, final pFileSetMetadata p_service) {
         final Object i_result = super.toObject(p_parent, p_service);
         // When the provider result converts to true, the metadata.artwork step of the service is
         // marked as done.
         if (pBooleanUtil.convert(i_result)) {
            p_service.markAsDone("metadata.artwork");
         }
         return i_result;
      }
   });
}
// -------------------------------------------------------------------------------------------
// Public Instance Methods
// -------------------------------------------------------------------------------------------
/**@see pBasePlugin#stop()*/
@Override
public void stop() {
   // After the base stop, the caches of the two mediainfo document types are cleared.
   super.stop();
   pMediaInfoFileDocumentType.getDefaultInstance().clearCache();
   pMediaInfoAudioFileDocumentType.getDefaultInstance().clearCache();
}

/**
 * Missing, unreadable or unaccepted files give null without touching the cache.
 */
private pMediaInfoData loadData(final File p_file) {
   if (!p_file.exists()) return null;
   if (!p_file.canRead()) return null;
   if (!pMediaInfo20FileDocumentType.getDefaultInstance().accept(p_file)) return null;
   return parseData(p_file);
}
private pMediaInfoData parseData(final File p_file) {
   Object i_result = null;
   // The cache lock is held for the whole lookup, process run and parse, so concurrent requests
   // wait their turn and each file is parsed once while its entry stays cached.
   synchronized (m_cache_data) {
      i_result = m_cache_data.get(p_file);
      if (i_result == null) {
         // The sentinel goes in before parsing. If parsing throws, it remains, so later requests
         // for this file return null without running mediainfo again.
         m_cache_data.put(p_file, pMediaInfoData.NULL);
         try {
            if (pStaticTraceImpl.isInfoEnabled()) {pStaticTraceImpl.info(TRACE_PREFIX, "Reading media file: ", p_file.getAbsolutePath(), ": parsing data...");}
            i_result = new pMediaInfoData();
            pExternalProcessResult i_minfo = null;
            String i_raw = null;
            i_raw = pMetadataConfig.getMetadata(p_file, "pMediaInfo.raw", null);
            pMetadataConfig.setMetadata(p_file, "pMediaInfo", null);
            if (i_raw == null || i_minfo == null) {
               // Options for this run: the command runs in the file's own folder, receives only
               // the file name plus -f, and has output tracing turned off.
               final HashMap<String, Object> i_options = new HashMap(3);
               i_options.put(pDesktop.EXEC_OPTION_CMD_C.getName(), false);
               i_options.put(pDesktop.EXEC_OPTION_TRACE_OUTPUT.getName(), false);
               i_options.put(pDesktop.EXEC_OPTION_DIRECTORY.getName(), p_file.getParentFile());
               i_minfo = pDesktop.exec(
                  getConfigHandler().getBoolean(PROP_MEDIAINFO_EXE_PLUGIN),
                  EXE_DEFAULT_NAME,
                  EXE_DEFAULT_FILE,
                  getConfigHandler().getString(PROP_MEDIAINFO_EXE_FILE),
                  new String[]{p_file.getName(), "-f"}, i_options
               );

               i_minfo.setTime(System.currentTimeMillis());

               i_raw = "\n" + i_minfo.toString();
               // The raw text of the run is saved in the per-file metadata config under
               // pMediaInfo.raw.
               pMetadataConfig.setMetadata(p_file, "pMediaInfo.raw", i_minfo.toString());
            }
            // A non-zero return code skips all parsing, so an empty pMediaInfoData is cached and
            // returned rather than null.
            if (i_minfo.getReturnCode() == 0) {
               int i = 0;
               // skip up to (General)
               for (i = 0; i < i_minfo.m_outputLines.length && !i_minfo.m_outputLines[i].equals("General"); i++) ;
               // Steps past the General header. When no General line exists, i is already past the
               // end and every loop below ends at once.
               i++;
               // parse general info
               for (; i < i_minfo.m_outputLines.length && i_minfo.m_outputLines[i].length() >= 1; i++) {
                  ((pMediaInfoData)i_result).setGeneralInfo(i_minfo.m_outputLines[i]);
               }
               // Skips the empty line that ends the General section.
               i++;
               // parse other info
               for (; i < i_minfo.m_outputLines.length; i++) {
                  // Section headers are matched as whole lines, here 'Video' or 'Video #n'. Each
                  // section runs up to the next empty line and leaves i on it, so the checks below
                  // see that empty line and fail until the outer loop moves on.
                  if (i_minfo.m_outputLines[i].equals("Video") || i_minfo.m_outputLines[i].startsWith("Video #")) {
                     i++;
                     for (; i < i_minfo.m_outputLines.length && i_minfo.m_outputLines[i].length() >= 1; i++) {
                        ((pMediaInfoData)i_result).setVideoInfo(i_minfo.m_outputLines[i]);
                     }
                  }
                  if (i < i_minfo.m_outputLines.length && (i_minfo.m_outputLines[i].equals("Audio") || i_minfo.m_outputLines[i].startsWith("Audio #"))) {
                     int t = 1;
                     if (i_minfo.m_outputLines[i].startsWith("Audio #")) {
                        // The number after 'Audio #' selects the track. 'Audio #2' gives t = 2 and
                        // the two-argument setter, while 'Audio' or 'Audio #1' use the
                        // single-track setter.
                        t = pIntegerUtil.parseInt(i_minfo.m_outputLines[i], "Audio #".length(), i_minfo.m_outputLines[i].length(), 10);
                     }
                     i++;
                     for (; i < i_minfo.m_outputLines.length && i_minfo.m_outputLines[i].length() >= 1; i++) {
                        if (t == 1) {
                           ((pMediaInfoData)i_result).setAudioInfo(i_minfo.m_outputLines[i]);
                        } else {
                           ((pMediaInfoData)i_result).setAudioInfo(i_minfo.m_outputLines[i], t);
                        }
                     }
                  }
                  if (i < i_minfo.m_outputLines.length && (i_minfo.m_outputLines[i].equals("Text") || i_minfo.m_outputLines[i].startsWith("Text #"))) {
                     int t = 1;
                     if (i_minfo.m_outputLines[i].startsWith("Text #")) {
                        // Same numbering rule for Text sections: t above 1 selects the per-track
                        // setter.
                        t = pIntegerUtil.parseInt(i_minfo.m_outputLines[i], "Text #".length(), i_minfo.m_outputLines[i].length(), 10);
                     }
                     i++;
                     for (; i < i_minfo.m_outputLines.length && i_minfo.m_outputLines[i].length() >= 1; i++) {
                        if (t == 1) {
                           ((pMediaInfoData)i_result).setTextInfo(i_minfo.m_outputLines[i]);
                        } else {
                           ((pMediaInfoData)i_result).setTextInfo(i_minfo.m_outputLines[i], t);
                        }
                     }
                  }
                  // Only 'Menu' or 'Menu #1' headers are read for chapters; the outer loop passes
                  // over any other menu section line by line.
                  if (i < i_minfo.m_outputLines.length && (i_minfo.m_outputLines[i].equals("Menu")
                     || i_minfo.m_outputLines[i].equals("Menu #1"))) {
                     i++;
                     for (; i < i_minfo.m_outputLines.length && i_minfo.m_outputLines[i].length() >= 1; i++) {
                        ((pMediaInfoData)i_result).setMenuInfo(i_minfo.m_outputLines[i]);
                     }
                  }
                  if (i < i_minfo.m_outputLines.length && i_minfo.m_outputLines[i].equals("Image")) {
                     i++;
                     for (; i < i_minfo.m_outputLines.length && i_minfo.m_outputLines[i].length() >= 1; i++) {
                        ((pMediaInfoData)i_result).setImageInfo(i_minfo.m_outputLines[i]);
                     }
                  }
               }
            }
            // The parsed result replaces the sentinel in the cache.
            m_cache_data.put(p_file, i_result);
            if (pStaticTraceImpl.isInfoEnabled()) {pStaticTraceImpl.info(TRACE_PREFIX, "Reading media file: ", p_file.getAbsolutePath(), ": parsing data... Done.");}
         } catch (final Throwable ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read data from media file: ", p_file.getAbsolutePath(), ex);}
            // A failure is logged and gives null for this call, while the sentinel stays cached.
            i_result = null;
         }
      } else {
         if (pStaticTraceImpl.isDebugEnabled()) {pStaticTraceImpl.debug(TRACE_PREFIX, "Reading media file: ", p_file.getAbsolutePath(), ": retrieved from cache");}
      }
   }
   // A failed parse and a sentinel found by a later request both come back as null.
   if (i_result == null || i_result == pMediaInfoData.NULL) {
      return null;
   }
   return (pMediaInfoData)i_result;
}

// -------------------------------------------------------------------------------------------
// Write Support
// -------------------------------------------------------------------------------------------
public boolean update(final File p_file, final Map<String, Object> p_values) throws Throwable {
   if (!p_file.exists()) return false;
   if (!p_file.canRead()) return false;
   // Only existing, readable paths accepted by the DVD folder filter are handled; anything else
   // returns false.
   if (!pMediaUtil.FILTER_FOLDER_DVD.accept(p_file)) return false;
   if (pStaticTraceImpl.isInfoEnabled()) {pStaticTraceImpl.info(TRACE_PREFIX, "Writing DVD Folder: ", p_file.getAbsolutePath(), ": changing data:\n", pMapUtil.toString(p_values).toString());}
   try {
      // Artwork from p_values is saved as Folder.jpg inside the folder, and that boolean result is
      // returned.
      final boolean i_result = pMediaLibraryUtil.saveArtworkToFile(p_values, new File(p_file, "Folder.jpg"));
      if (pStaticTraceImpl.isDebugEnabled()) {pStaticTraceImpl.debug(TRACE_PREFIX, "Writing DVD folder: ", p_file.getAbsolutePath(), ": changing data... Done.");}
      return i_result;
   } catch (final Throwable ex) {
      if (pStaticTraceImpl.isErrorEnabled()) {pStaticTraceImpl.error(TRACE_PREFIX, "Writing DVD folder: ", p_file.getAbsolutePath(), ": changing data... Failed", ex);}
      // The failure is wrapped with the values attached and reported to the error handler with the
      // file and values; the original throwable is then rethrown.
      final pException i_ex = new pException(ex);
      i_ex.addAttachment("Values", p_values);
      getErrorEventHandler().addError(i_ex, pStringUtil.concat("Writing DVD folder: ", p_file.getAbsolutePath(), ": changing data..."), new Object[]{p_file, p_values});
      throw ex;
   }
}

// -------------------------------------------------------------------------------------------
// Static Class Methods
// -------------------------------------------------------------------------------------------
public static void main(final String[] p_args) {
   try {
      // Loads and prints the data for the file named by the third command-line argument; any
      // throwable is printed.
      final pMediaInfoData i_data = getDefaultInstance().loadData(new File(p_args[2]));
      System.out.println(i_data.toString());
   } catch (final Throwable ex) {
      ex.printStackTrace();
   }
}
// -------------------------------------------------------------------------------------------
// Public Static Methods
// -------------------------------------------------------------------------------------------
public synchronized static pMediaInfo20Plugin getDefaultInstance() {
   // Synchronized lazy creation, so only one instance is ever built.
   if (DEFAULT == null) {
      DEFAULT = new pMediaInfo20Plugin();
   }
   return DEFAULT;
}

}
