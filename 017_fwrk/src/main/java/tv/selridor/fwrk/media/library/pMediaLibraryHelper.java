/*
 * Pulls media metadata such as title, year, artist, season or episode out of file and folder names
 * using regular expressions stored in configuration properties. Each property value has the form
 * "Label: regex"; getPattern splits off the label, compiles the rest, and turns syntax errors into
 * a logged and reported error plus a null result. The static getDefaultValue overloads go through
 * the shared DEFAULT instance, look the pattern up again on every call, and require the whole
 * subject to match. They return the first non-blank requested named group, trimmed, or null for
 * any missing input, bad pattern, failed match or blank group.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;

import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.event.pDefaultEventHandler;
import tv.selridor.ptools.event.pErrorEventHandler;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.lang.util.pStringUtil_NoCheck;
import tv.selridor.ptools.regex.util.pMatcherUtil;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilenameUtil;

/**
 * Singleton with a private constructor; the only instance is DEFAULT, created at the end of the
 * static initializer.
 */
public class pMediaLibraryHelper
extends pFrameworkObject {
    /**
     * Every property's default value starts with a label and a colon, which getPattern uses to
     * name the pattern in log and error messages.
     */
    public static final pConfigProperty PROP_MOVIES_MEDIA_FILENAME_PATTERNS;
    public static final pConfigProperty PROP_MOVIES_MEDIA_FOLDERNAME_PATTERNS;
    public static final pConfigProperty PROP_MUSIC_SONG_FILENAME_PATTERNS;
    public static final pConfigProperty PROP_MUSIC_SONG_FOLDERNAME_PATTERNS;
    public static final pConfigProperty PROP_BOOKS_MEDIA_FILENAME_PATTERNS;
    public static final pConfigProperty PROP_BOOKS_MEDIA_FOLDERNAME_PATTERNS;
    public static final pConfigProperty PROP_PICTURES_PICTUREFOLDER_FILENAME_PATTERNS;
    public static final pConfigProperty PROP_PICTURES_PICTUREFOLDER_FOLDERNAME_PATTERNS;
    public static final pConfigProperty PROP_TVSHOWS_EPISODE_FILENAME_PATTERNS;
    public static final pConfigProperty PROP_TVSHOWS_EPISODE_FULLPATH_PATTERNS;
    public static final pConfigProperty PROP_MOVIE_PART_FILE_REGEX;
    /**
     * Assigned as the last statement of the static block, so every property already exists when
     * the instance does.
     */
    private static pMediaLibraryHelper DEFAULT;

    private pMediaLibraryHelper() {
    }

    /**
     * Syntax errors are caught inside getPattern, so callers get null and the error goes to the
     * given handler, or the default one when null is passed.
     */
    public pPattern getMoviePartPattern(pErrorEventHandler p_error_handler) throws PatternSyntaxException {
        return this.getPattern(PROP_MOVIE_PART_FILE_REGEX, p_error_handler);
    }

    private pPattern getPattern(pConfigProperty p_prop, pErrorEventHandler p_error_handler) throws PatternSyntaxException {
        pErrorEventHandler i_error_handler = p_error_handler;
        String i_org = this.getConfigHandler().getString(p_prop);
        String i_pattern_str = i_org;
        // Used as the label when the value has no colon after its first character.
        String i_name = "Unknown";
        // Values are stored as "<name>: <regex>"; 58 is ':'
        int i_pos = i_pattern_str.indexOf(58);
        // Only the first colon splits, so later colons stay in the regex; a colon at position 0 is
        // not a separator and the whole value is treated as the regex.
        if (i_pos > 0) {
            i_name = pString.selectValid(i_pattern_str, 0, i_pos, "Unknown");
            // The regex part is trimmed, so "Movie Part: (...)" gives label "Movie Part" and regex
            // "(...)". A blank regex stays blank and is reported below as null.
            i_pattern_str = pStringUtil_NoCheck.trim(i_pattern_str, i_pos + 1, i_pattern_str.length());
        }
        try {
            if (pString.isValid(i_pattern_str)) return pPattern.getDefaultInstance(i_pattern_str);
            // An empty regex is raised as a PatternSyntaxException so it takes the same logging
            // and reporting path as a real syntax error.
            throw new PatternSyntaxException("Empty regular expression", i_org, 0);
        }
        catch (PatternSyntaxException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("MediaLibrary", "Failed to parse ", i_name, " patterns: ", ex);
            }
            // Falls back to the default handler; the second check covers that default also being
            // null, in which case the error is only traced.
            if (i_error_handler == null) {
                i_error_handler = pDefaultEventHandler.getDefaultInstance();
            }
            if (i_error_handler != null) {
                // The detail array pairs "exid" with the regex text and "exclass" with the label
                // plus ".PatternSyntaxException", followed by the regex text again.
                i_error_handler.addError(ex, pStringUtil.concat("Parsing ", i_name, " pattern..."), new Object[] { "exid", i_pattern_str, "exclass", String.valueOf(i_name) + ".PatternSyntaxException", i_pattern_str });
            }
            return null;
        }
    }

    /**
     * Matches only the basename without its extension, for example "/movies/Heat (1995).mkv"
     * becomes "Heat (1995)"; with the movie filename pattern, group "title" gives "Heat" and
     * "year" gives "1995".
     */
    public static String getDefaultValue(File p_file, pConfigProperty p_prop, String p_group_name) {
        if (p_file == null) {
            return null;
        }
        pMediaLibraryHelper i_helper = pMediaLibraryHelper.getDefaultInstance();
        pPattern i_pattern = i_helper.getPattern(p_prop, null);
        if (i_pattern == null) return null;
        String i_path = p_file.getPath();
        int i_start = pFilenameUtil.indexOfBasename(i_path);
        int i_end = pFilenameUtil.indexOfExtension(i_path);
        // When indexOfExtension reports none (negative), the range runs to the end of the path;
        // matches() below needs the pattern to cover this whole range.
        Matcher i_matcher = i_pattern.matcher(new pSubString(i_path, i_start, i_end >= 0 ? i_end : i_path.length()));
        if (i_matcher == null) return null;
        if (!i_matcher.matches()) return null;
        String i_value = pMatcherUtil.group(i_matcher, p_group_name);
        // A group that did not take part or is blank gives null rather than an empty string.
        if (!pString.isValid(i_value)) return null;
        return i_value.trim();
    }

    /**
     * Unlike the File variant, the name is matched as given, with no basename or extension
     * stripping, and an empty or invalid name returns null straight away.
     */
    public static String getDefaultValue(String i_name, pConfigProperty p_prop, String p_group_name) {
        if (!pString.isValid(i_name)) {
            return null;
        }
        pMediaLibraryHelper i_helper = pMediaLibraryHelper.getDefaultInstance();
        pPattern i_pattern = i_helper.getPattern(p_prop, null);
        if (i_pattern == null) return null;
        Matcher i_matcher = i_pattern.matcher(i_name);
        if (i_matcher == null) return null;
        if (!i_matcher.matches()) return null;
        String i_value = pMatcherUtil.group(i_matcher, p_group_name);
        if (!pString.isValid(i_value)) return null;
        return i_value.trim();
    }

    /**
     * Thin wrapper: a null file gives null, otherwise it delegates with the file's path.
     */
    public static String getDefaultValue(File p_file, pConfigProperty p_prop, String p_group1, String p_group2) {
        if (p_file == null) {
            return null;
        }
        return pMediaLibraryHelper.getDefaultValue(p_file.getPath(), p_prop, p_group1, p_group2);
    }

    /**
     * Groups are tried in order and the first non-blank one wins; if group1 did not take part in
     * the matching alternative, group2 is used.
     */
    public static String getDefaultValue(String i_path, pConfigProperty p_prop, String p_group1, String p_group2) {
        if (i_path == null) {
            return null;
        }
        pMediaLibraryHelper i_helper = pMediaLibraryHelper.getDefaultInstance();
        pPattern i_pattern = i_helper.getPattern(p_prop, null);
        if (i_pattern == null) return null;
        // Same basename-without-extension range as the single-group File variant.
        int i_start = pFilenameUtil.indexOfBasename(i_path);
        int i_end = pFilenameUtil.indexOfExtension(i_path);
        Matcher i_matcher = i_pattern.matcher(new pSubString(i_path, i_start, i_end >= 0 ? i_end : i_path.length()));
        if (i_matcher == null) return null;
        if (!i_matcher.matches()) return null;
        String i_value = pMatcherUtil.group(i_matcher, p_group1);
        if (pString.isValid(i_value)) return i_value.trim();
        i_value = pMatcherUtil.group(i_matcher, p_group2);
        if (!pString.isValid(i_value)) return null;
        return i_value.trim();
    }

    public static String getDefaultValue(File p_file, pConfigProperty p_prop, String p_group1, String p_group2, String p_group3) {
        if (p_file == null) {
            return null;
        }
        return pMediaLibraryHelper.getDefaultValue(p_file.getPath(), p_prop, p_group1, p_group2, p_group3);
    }

    /**
     * Same as the two-group variant with a third fallback group.
     */
    public static String getDefaultValue(String i_path, pConfigProperty p_prop, String p_group1, String p_group2, String p_group3) {
        if (i_path == null) {
            return null;
        }
        pMediaLibraryHelper i_helper = pMediaLibraryHelper.getDefaultInstance();
        pPattern i_pattern = i_helper.getPattern(p_prop, null);
        if (i_pattern == null) return null;
        int i_start = pFilenameUtil.indexOfBasename(i_path);
        int i_end = pFilenameUtil.indexOfExtension(i_path);
        Matcher i_matcher = i_pattern.matcher(new pSubString(i_path, i_start, i_end >= 0 ? i_end : i_path.length()));
        if (i_matcher == null) return null;
        if (!i_matcher.matches()) return null;
        String i_value = pMatcherUtil.group(i_matcher, p_group1);
        if (pString.isValid(i_value)) return i_value.trim();
        i_value = pMatcherUtil.group(i_matcher, p_group2);
        if (pString.isValid(i_value)) return i_value.trim();
        i_value = pMatcherUtil.group(i_matcher, p_group3);
        if (!pString.isValid(i_value)) return null;
        return i_value.trim();
    }

    /**
     * Matches the absolute path with backslashes turned into "/" and the extension removed, so
     * folder names can be used; "/media/TV Shows/Lost/2/ep01.avi" becomes "/media/TV
     * Shows/Lost/2/ep01", and the full-path pattern's third alternative gives tvshow "Lost" and
     * season "2".
     */
    public static String getDefaultValue_FromAbsolutePath(File p_file, pConfigProperty p_prop, String p_group_name) {
        if (p_file == null) {
            return null;
        }
        String i_name = pFilenameUtil.removeExtension(pPattern.replaceBackSlash(p_file.getAbsolutePath(), "/"));
        pMediaLibraryHelper i_helper = pMediaLibraryHelper.getDefaultInstance();
        pPattern i_pattern = i_helper.getPattern(p_prop, null);
        if (i_pattern == null) return null;
        Matcher i_matcher = i_pattern.matcher(i_name);
        if (i_matcher == null) return null;
        if (!i_matcher.matches()) return null;
        String i_value = pMatcherUtil.group(i_matcher, p_group_name);
        if (!pString.isValid(i_value)) return null;
        return i_value.trim();
    }

    /**
     * Never null after class initialization, because the static block assigns DEFAULT.
     */
    public static pMediaLibraryHelper getDefaultInstance() {
        return DEFAULT;
    }

    static {
        PROP_MOVIES_MEDIA_FILENAME_PATTERNS = new pConfigProperty("movies.media.filename.patterns", "Movie Filename: (?<title>.+)[ ]+\\((?<year>[1-9][0-9][0-9][0-9])\\)(\\.en){0,1}", true, true, true, false);
        PROP_MOVIES_MEDIA_FOLDERNAME_PATTERNS = new pConfigProperty("movies.media.foldername.patterns", "Movie Foldername: (?<title>.+)[ ]+\\((?<year>[1-9][0-9][0-9][0-9])\\)", true, true, true, false);
        PROP_MUSIC_SONG_FILENAME_PATTERNS = new pConfigProperty("music.song.filename.patterns", "Song Filename: (?<artist>[^#]+)[ ]*#[ ]*(?<track>[0-9]+)[ ]*-[ ]*(?<title>.+)|(?<artist>[^#]+)[ ]*#[ ]*(?<title>.+)|(?<artist>[^-]+)[ ]*-[ ]*(?<title>.+)", true, true, true, false);
        PROP_MUSIC_SONG_FOLDERNAME_PATTERNS = new pConfigProperty("music.song.foldername.patterns", "Song Foldername: (?<artist>[^#]+)[ ]*#[ ]*(?<title>.+)", true, true, true, false);
        PROP_BOOKS_MEDIA_FILENAME_PATTERNS = new pConfigProperty("books.media.filename.patterns", "Book Filename: (?<author>[^#]+)[ ]*#[ ]*(?<title>.+)", true, true, true, false);
        PROP_BOOKS_MEDIA_FOLDERNAME_PATTERNS = new pConfigProperty("books.media.foldername.patterns", "Book Foldername: (?<author>[^#]+)[ ]*#[ ]*(?<title>.+)", true, true, true, false);
        PROP_PICTURES_PICTUREFOLDER_FILENAME_PATTERNS = new pConfigProperty("pictures.picturefolder.filename.patterns", "Picture Filename: (?<author>[^#]+)[ ]*#[ ]*(?<title>.+)", true, true, true, false);
        PROP_PICTURES_PICTUREFOLDER_FOLDERNAME_PATTERNS = new pConfigProperty("pictures.picturefolder.foldername.patterns", "Picture Foldername: (?<author>[^#]+)[ ]*#[ ]*(?<title>.+)", true, true, true, false);
        // Alternatives are tried left to right and the first that matches the whole name wins;
        // "Lost S02E05" fits the first one with tvshow "Lost", season "02" and episode "05".
        PROP_TVSHOWS_EPISODE_FILENAME_PATTERNS = new pConfigProperty("tvshows.episode.picturefolder.filename.patterns", "Episode Filename: (\\[.*\\][ _]+){0,1}(?<tvshow>.*)[ _]+[sS](?<season>[0-9]{1,3})[eE](?<episode>[0-9]{1,3})|(\\[.*\\][ _]+){0,1}(?<tvshow>.*)[ _-]+[sS](?<season>[0-9]{1,3})[eE](?<episode>[0-9]{1,3})[ ]+.*|(\\[.*\\][ _]+){0,1}(?<tvshow>.*)[ _-]+[eE](?<episode>[0-9]{1,3})|(\\[.*\\][ _]+){0,1}(?<tvshow>.*)[ _-]+[eE](?<episode>[0-9]{1,3})[ ]+.*|(\\[.*\\][ _]+){0,1}(?<tvshow>.*)[ _]+[\\#-][ _]+(?<season>[0-9]{1,3})\\.(?<episode>[0-9]{1,3})([ _]+[\\[(].*){0,1}|(\\[.*\\][ _]+){0,1}(?<tvshow>.*)[ _]+[\\#-][ _]+(?<season>[0-9]{1,3})\\.id(?<episodeid>[0-9]{1,3})([ _]+[\\[(].*){0,1}|(\\[.*\\][ _]+){0,1}(?<tvshow>.*)[ _]+[\\#-][ _]+(?<episode>[0-9]{1,3})([ _]+[\\[(].*){0,1}|.*episode-0(?<episode>[0-9]{1,2})-.*|.*episode-(?<episode>[0-9]{1,3})-.*|(?<tvshow>.*) [sS][aA][iI][sS][oO][nN] (?<season>[0-9]{1,3}) [\u00e9eE][pP][iI][sS][oO][dD][eE] (?<episode>[0-9]{1,3}) (?<title>.*)|(?<tvshow>.*) \\# (?<season>[0-9]{1,3})\\.id(?<episodeid>[0-9]{1,3})\\..*", true, true, true, false);
        PROP_TVSHOWS_EPISODE_FULLPATH_PATTERNS = new pConfigProperty("tvshows.episode.picturefolder.fullpath.patterns", "Episode Fullpath: .*/(?<tvshow>.+) # Season (?<season>[0-9]{1,3})/[^/]+|.*/(?<tvshow>.+)/Season (?<season>[0-9]{1,3})/[^/]+|.*/TV Shows/(?<tvshow>.+)/(?<season>[0-9]{1,3})/[^/]+", true, true, true, false);
        // In the first alternative the filename group keeps the trailing space: "Heat (2)" gives
        // filename "Heat " and part "2".
        PROP_MOVIE_PART_FILE_REGEX = new pConfigProperty("library.(${ID}).movies.part.file.regex", "Movie Part: ((?<filename>.*)\\((?<part>[0-9]{1,3})\\))|((?<filename>.*)\\((?<part>[a-zA-Z]{1})\\))|((?<filename>.*)[-_]\\p{Space}*[pP][aA][rR][tT]\\p{Space}*(?<part>[a-zA-Z]{1}))", true, true, true, true);
        // Created after all properties so the instance never sees an unset property.
        DEFAULT = new pMediaLibraryHelper();
    }
}
