/*
 * Derives metadata values such as title, year, author or season from media file names, folder
 * names and full paths, using regular expressions held in configurable properties. getPattern
 * reads a property's current text of the form name, colon, regex, splits off the name, and
 * compiles the rest; a blank or invalid regex is logged, reported to an error handler and turned
 * into null. The static getDefaultValue methods strip the file extension, require the whole name
 * to match, and return the first nonblank named group, trimmed. Each of them reaches getPattern
 * through the single shared instance.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;

import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.event.pDefaultEventHandler;
import tv.selridor.ptools.event.pErrorEventHandler;
import tv.selridor.ptools.regex.util.pMatcherUtil;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilenameUtil;

public class pMediaLibraryHelper extends pFrameworkObject {
    /**
     * Each default value follows the name-colon-regex form that getPattern splits. For example,
     * the file name Some Title (1999).en matches with title Some Title and year 1999, and the
     * optional .en suffix is left out of both groups.
     */
    public static final pConfigProperty PROP_MOVIES_MEDIA_FILENAME_PATTERNS = new pConfigProperty("movies.media.filename.patterns", "Movie Filename: (?<title>.+)[ ]+\\((?<year>[1-9][0-9][0-9][0-9])\\)(\\.en){0,1}", true, true, true, false);
    public static final pConfigProperty PROP_MOVIES_MEDIA_FOLDERNAME_PATTERNS = new pConfigProperty("movies.media.foldername.patterns", "Movie Foldername: (?<title>.+)[ ]+\\((?<year>[1-9][0-9][0-9][0-9])\\)", true, true, true, false);
    public static final pConfigProperty PROP_MUSIC_SONG_FILENAME_PATTERNS = new pConfigProperty("music.song.filename.patterns", "Song Filename: (?<artist>[^#]+)[ ]*#[ ]*(?<track>[0-9]+)[ ]*-[ ]*(?<title>.+)|(?<artist>[^#]+)[ ]*#[ ]*(?<title>.+)|(?<artist>[^-]+)[ ]*-[ ]*(?<title>.+)", true, true, true, false);
    public static final pConfigProperty PROP_MUSIC_SONG_FOLDERNAME_PATTERNS = new pConfigProperty("music.song.foldername.patterns", "Song Foldername: (?<artist>[^#]+)[ ]*#[ ]*(?<title>.+)", true, true, true, false);
    /**
     * For the folder name Some Author # Some Title, the greedy author group takes Some Author plus
     * its trailing space, and getDefaultValue trims it to Some Author; the title is Some Title.
     */
    public static final pConfigProperty PROP_BOOKS_MEDIA_FILENAME_PATTERNS = new pConfigProperty("books.media.filename.patterns", "Book Filename: (?<author>[^#]+)[ ]*#[ ]*(?<title>.+)", true, true, true, false);
    public static final pConfigProperty PROP_BOOKS_MEDIA_FOLDERNAME_PATTERNS = new pConfigProperty("books.media.foldername.patterns", "Book Foldername: (?<author>[^#]+)[ ]*#[ ]*(?<title>.+)", true, true, true, false);
    public static final pConfigProperty PROP_PICTURES_PICTUREFOLDER_FILENAME_PATTERNS = new pConfigProperty("pictures.picturefolder.filename.patterns", "Picture Filename: (?<author>[^#]+)[ ]*#[ ]*(?<title>.+)", true, true, true, false);
    public static final pConfigProperty PROP_PICTURES_PICTUREFOLDER_FOLDERNAME_PATTERNS = new pConfigProperty("pictures.picturefolder.foldername.patterns", "Picture Foldername: (?<author>[^#]+)[ ]*#[ ]*(?<title>.+)", true, true, true, false);
    public static final pConfigProperty PROP_TVSHOWS_EPISODE_FILENAME_PATTERNS = new pConfigProperty("tvshows.episode.picturefolder.filename.patterns", "Episode Filename: (\\[.*\\][ _]+){0,1}(?<tvshow>.*)[ _]+[sS](?<season>[0-9]{1,3})[eE](?<episode>[0-9]{1,3})|(\\[.*\\][ _]+){0,1}(?<tvshow>.*)[ _-]+[sS](?<season>[0-9]{1,3})[eE](?<episode>[0-9]{1,3})[ ]+.*|(\\[.*\\][ _]+){0,1}(?<tvshow>.*)[ _-]+[eE](?<episode>[0-9]{1,3})|(\\[.*\\][ _]+){0,1}(?<tvshow>.*)[ _-]+[eE](?<episode>[0-9]{1,3})[ ]+.*|(\\[.*\\][ _]+){0,1}(?<tvshow>.*)[ _]+[\\#-][ _]+(?<season>[0-9]{1,3})\\.(?<episode>[0-9]{1,3})([ _]+[\\[(].*){0,1}|(\\[.*\\][ _]+){0,1}(?<tvshow>.*)[ _]+[\\#-][ _]+(?<season>[0-9]{1,3})\\.id(?<episodeid>[0-9]{1,3})([ _]+[\\[(].*){0,1}|(\\[.*\\][ _]+){0,1}(?<tvshow>.*)[ _]+[\\#-][ _]+(?<episode>[0-9]{1,3})([ _]+[\\[(].*){0,1}|.*episode-0(?<episode>[0-9]{1,2})-.*|.*episode-(?<episode>[0-9]{1,3})-.*|(?<tvshow>.*) [sS][aA][iI][sS][oO][nN] (?<season>[0-9]{1,3}) [\u00e9eE][pP][iI][sS][oO][dD][eE] (?<episode>[0-9]{1,3}) (?<title>.*)|(?<tvshow>.*) \\# (?<season>[0-9]{1,3})\\.id(?<episodeid>[0-9]{1,3})\\..*", true, true, true, false);
    /**
     * Used with getDefaultValue_FromAbsolutePath. For /media/Show # Season 2/ep01, the first
     * alternative gives tvshow Show and season 2, with the last path segment matched by the final
     * part.
     */
    public static final pConfigProperty PROP_TVSHOWS_EPISODE_FULLPATH_PATTERNS = new pConfigProperty("tvshows.episode.picturefolder.fullpath.patterns", "Episode Fullpath: .*/(?<tvshow>.+) # Season (?<season>[0-9]{1,3})/[^/]+|.*/(?<tvshow>.+)/Season (?<season>[0-9]{1,3})/[^/]+|.*/TV Shows/(?<tvshow>.+)/(?<season>[0-9]{1,3})/[^/]+", true, true, true, false);
    /**
     * For the file name Film (2), the first alternative gives part 2 and filename Film with its
     * trailing space.
     */
    public static final pConfigProperty PROP_MOVIE_PART_FILE_REGEX = new pConfigProperty("library.(${ID}).movies.part.file.regex", "Movie Part: ((?<filename>.*)\\((?<part>[0-9]{1,3})\\))|((?<filename>.*)\\((?<part>[a-zA-Z]{1})\\))|((?<filename>.*)[-_]\\p{Space}*[pP][aA][rR][tT]\\p{Space}*(?<part>[a-zA-Z]{1}))", true, true, true, true);
    /**
     * The one shared instance; the constructor is private, so getDefaultInstance is the way the
     * static lookups reach getPattern.
     */
    private static pMediaLibraryHelper DEFAULT = new pMediaLibraryHelper();

    private pMediaLibraryHelper() {
    }

    /**
     * Passes on the caller's handler. It returns null rather than throwing when the configured
     * regex is blank or invalid, because getPattern catches the exception.
     */
    public pPattern getMoviePartPattern(pErrorEventHandler p_error_handler) throws PatternSyntaxException {
        return getPattern(PROP_MOVIE_PART_FILE_REGEX, p_error_handler);
    }

    private pPattern getPattern(pConfigProperty p_prop, pErrorEventHandler p_error_handler) throws PatternSyntaxException {
        String i_name;
        pErrorEventHandler handler = p_error_handler;
        // The property is read again on every call, so each lookup uses the current configured
        // text.
        String i_org = getConfigHandler().getString(p_prop);
        String i_pattern_str = i_org;
        String i_default_name = "Unknown";
        // The configured value has the form "<Name>: <regex>"
        int i_pos = i_pattern_str.indexOf(58);
        // The check is greater than zero, not zero or more, so a colon in the first position
        // counts as having no name: the name becomes Unknown and the whole text, colon included,
        // is compiled. Only the first colon splits, so a name cannot contain one.
        if (i_pos > 0) {
            i_name = pString.selectValid(i_pattern_str, 0, i_pos, "Unknown");
            if (pString.isValid(i_pattern_str, i_pos + 1, i_pattern_str.length())) {
                // The regex is the text after the colon with surrounding spaces trimmed; in the
                // Movie Part default, the name is Movie Part and the regex starts at the first
                // parenthesis.
                i_pattern_str = pSubString.trimSubstring(i_pattern_str, i_pos + 1);
            } else {
                // A blank regex after a name is left blank, so the check below reports it and
                // yields a null result.
                i_pattern_str = "";
            }
        } else {
            // Without a colon the whole configured text is taken as the regex.
            i_name = i_default_name;
        }
        try {
            if (pString.isValid(i_pattern_str)) {
                return pPattern.getDefaultInstance(i_pattern_str);
            }
            // This throw is caught below: a blank value, with or without a name, is reported and
            // yields null.
            throw new PatternSyntaxException("Empty regular expression", i_org, 0);
        } catch (PatternSyntaxException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("MediaLibrary", "Failed to parse ", i_name, " patterns: ", ex);
            }
            // Each static getDefaultValue passes null, so its errors always go to the default
            // event handler, if one exists.
            if (handler == null) {
                handler = pDefaultEventHandler.getDefaultInstance();
            }
            if (handler != null) {
                handler.addError(ex, "Parsing " + i_name + " pattern...", new Object[]{"exid", i_pattern_str, "exclass", i_name + ".PatternSyntaxException", i_pattern_str});
            }
            // Callers take null as "no pattern" and then return null themselves, so a bad
            // configuration yields no values rather than an exception.
            return null;
        }
    }

    /**
     * Only the file's own name is matched, not its folders; the extension is removed first, so
     * Some Title (1999).en.mkv is matched as Some Title (1999).en.
     */
    public static String getDefaultValue(File p_file, pConfigProperty p_prop, String p_group_name) {
        if (p_file == null) {
            return null;
        }
        return getDefaultValue(pFilenameUtil.removeExtension(p_file.getName()), p_prop, p_group_name);
    }

    public static String getDefaultValue(String i_name, pConfigProperty p_prop, String p_group_name) {
        // A blank name returns null before any pattern is read, so no error is reported for it.
        if (!pString.isValid(i_name)) {
            return null;
        }
        pMediaLibraryHelper i_helper = getDefaultInstance();
        pPattern i_pattern = i_helper.getPattern(p_prop, null);
        if (i_pattern != null) {
            Matcher i_matcher = i_pattern.matcher(i_name);
            // matches() requires the pattern to cover the whole name; a match of only part of the
            // name yields null.
            if (i_matcher != null && i_matcher.matches()) {
                String i_value = pMatcherUtil.group(i_matcher, p_group_name);
                if (pString.isValid(i_value)) {
                    // The value is trimmed because greedy groups such as the book author group
                    // keep the spaces before a separator.
                    return i_value.trim();
                }
            }
        }
        return null;
    }

    /**
     * Tries the first group and, if it is blank, the second, so when alternatives capture
     * different groups the first one listed takes priority.
     */
    public static String getDefaultValue(File p_file, pConfigProperty p_prop, String p_group1, String p_group2) {
        if (p_file == null) {
            return null;
        }
        String i_name = pFilenameUtil.removeExtension(p_file.getName());
        pMediaLibraryHelper i_helper = getDefaultInstance();
        pPattern i_pattern = i_helper.getPattern(p_prop, null);
        if (i_pattern != null) {
            Matcher i_matcher = i_pattern.matcher(i_name);
            if (i_matcher != null && i_matcher.matches()) {
                String i_value = pMatcherUtil.group(i_matcher, p_group1);
                if (pString.isValid(i_value)) {
                    return i_value.trim();
                }
                // Reached only when the first group is blank, for example when the alternative
                // that matched did not capture it.
                i_value = pMatcherUtil.group(i_matcher, p_group2);
                if (pString.isValid(i_value)) {
                    return i_value.trim();
                }
            }
        }
        return null;
    }

    /**
     * Same as the two-group form with a third fallback group; the first nonblank group in the
     * order given wins.
     */
    public static String getDefaultValue(File p_file, pConfigProperty p_prop, String p_group1, String p_group2, String p_group3) {
        if (p_file == null) {
            return null;
        }
        String i_name = pFilenameUtil.removeExtension(p_file.getName());
        pMediaLibraryHelper i_helper = getDefaultInstance();
        pPattern i_pattern = i_helper.getPattern(p_prop, null);
        if (i_pattern != null) {
            Matcher i_matcher = i_pattern.matcher(i_name);
            if (i_matcher != null && i_matcher.matches()) {
                String i_value = pMatcherUtil.group(i_matcher, p_group1);
                if (pString.isValid(i_value)) {
                    return i_value.trim();
                }
                i_value = pMatcherUtil.group(i_matcher, p_group2);
                if (pString.isValid(i_value)) {
                    return i_value.trim();
                }
                i_value = pMatcherUtil.group(i_matcher, p_group3);
                if (pString.isValid(i_value)) {
                    return i_value.trim();
                }
            }
        }
        return null;
    }

    public static String getDefaultValue_FromAbsolutePath(File p_file, pConfigProperty p_prop, String p_group_name) {
        if (p_file == null) {
            return null;
        }
        // Backslashes become forward slashes so that full-path patterns written with / also match
        // Windows paths; the extension is removed from the end of the whole path.
        String i_name = pFilenameUtil.removeExtension(pPattern.replaceBackSlash(p_file.getAbsolutePath(), "/"));
        pMediaLibraryHelper i_helper = getDefaultInstance();
        pPattern i_pattern = i_helper.getPattern(p_prop, null);
        if (i_pattern != null) {
            Matcher i_matcher = i_pattern.matcher(i_name);
            if (i_matcher != null && i_matcher.matches()) {
                String i_value = pMatcherUtil.group(i_matcher, p_group_name);
                if (pString.isValid(i_value)) {
                    return i_value.trim();
                }
            }
        }
        return null;
    }

    /**
     * Returns the instance created when the class loads, the same one on every call.
     */
    public static pMediaLibraryHelper getDefaultInstance() {
        return DEFAULT;
    }
}
