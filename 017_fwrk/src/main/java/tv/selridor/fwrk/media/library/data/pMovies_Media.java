/*
 * Represents a movie media document: it works out default title, year, genre and part values from
 * the file name and its folders, and builds a new file name from metadata. The title and year
 * lookups each try up to three sources in turn. First comes the "filename" group of the movie-part
 * pattern from the default pMediaLibraryHelper, parsed by the movie filename patterns. Next come
 * the file itself, then its parent path. The genre is searched in the ancestor folders above the
 * level that supplied the title. getFilename combines title, year, language codes, a resolution
 * tag and the original extension under the directory of a given path.
 */
package tv.selridor.fwrk.media.library.data;

import java.io.File;
import java.util.regex.Matcher;

import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.media.data.pMediaGenre;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibraryHelper;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pFilenameUtil;

public class pMovies_Media extends pMediaDocumentWithImages {

    public pMovies_Media(pMediaLibrary.pMediaDocumentList p_parent, File p_file, String p_id) {
        super(p_parent, p_file, p_id);
        // Every movie document is flagged as having video as soon as it is built.
        getMetadata().setHasVideo(true);
    }

    @Override
    public boolean hasAudio() { return true; }

    @Override
    public boolean hasMusic() { return true; }

    @Override
    public String getDefaultStringValue(pMediaUtil.METADATA_TYPE p_type, File p_file) {
        // Only TITLE and YEAR have defaults taken from the file; any other type returns null.
        switch (p_type) {
            case TITLE:
                return getDefaultTitle(p_file);
            case YEAR:
                return getDefaultYear(p_file);
            default:
                return null;
        }
    }

    /**
     * p_id names the value to extract ("title" or "year"). If the part pattern matches but its
     * "filename" group yields nothing valid, the code falls through to the whole-file lookup and
     * then to the parent path.
     */
    private static String getDefault(File p_file, String p_id) {
        String i_name = pFilenameUtil.removeExtension(p_file.getName());
        pPattern i_pattern = pMediaLibraryHelper.getDefaultInstance().getMoviePartPattern(null);
        if (i_pattern != null) {
            Matcher i_matcher = i_pattern.matcher(i_name);
            if (i_matcher != null && i_matcher.matches()) {
                // The part pattern must define a named group "filename", otherwise Matcher.group
                // throws IllegalArgumentException.
                i_name = i_matcher.group("filename");
                if (pString.isValid(i_name)) {
                    i_name = pMediaLibraryHelper.getDefaultValue(i_name, pMediaLibraryHelper.PROP_MOVIES_MEDIA_FILENAME_PATTERNS, p_id);
                    if (pString.isValid(i_name)) {
                        return i_name;
                    }
                }
            }
        }
        i_name = pMediaLibraryHelper.getDefaultValue(p_file, pMediaLibraryHelper.PROP_MOVIES_MEDIA_FILENAME_PATTERNS, p_id);
        if (pString.isValid(i_name)) {
            return i_name;
        }
        return pMediaLibraryHelper.getDefaultValue(p_file.getParent(), pMediaLibraryHelper.PROP_MOVIES_MEDIA_FILENAME_PATTERNS, p_id);
    }

    /**
     * Walks up the ancestors one folder at a time until a folder name is recognised as a genre. It
     * stops with null once getParentFile runs out at the root.
     */
    private static String getDefaultGenreImpl(File p_file) {
        if (p_file != null) {
            String i_genre = pMediaGenre.getGenre(p_file.getName());
            if (i_genre != null) {
                return i_genre;
            }
            return getDefaultGenreImpl(p_file.getParentFile());
        }
        return null;
    }

    /**
     * The genre search starts one folder above the level that gave a valid title. For
     * /Movies/Drama/Heat/heat.mkv, a title found only in the parent path means the search starts
     * at Drama, so the title folder itself is not read as a genre.
     */
    public static String getDefaultGenre(File p_file) {
        String i_name = pFilenameUtil.removeExtension(p_file.getName());
        pPattern i_pattern = pMediaLibraryHelper.getDefaultInstance().getMoviePartPattern(null);
        if (i_pattern != null) {
            Matcher i_matcher = i_pattern.matcher(i_name);
            if (i_matcher != null && i_matcher.matches()) {
                i_name = i_matcher.group("filename");
                if (pString.isValid(i_name)) {
                    i_name = pMediaLibraryHelper.getDefaultValue(i_name, pMediaLibraryHelper.PROP_MOVIES_MEDIA_FILENAME_PATTERNS, "title");
                    if (pString.isValid(i_name)) {
                        return getDefaultGenreImpl(p_file.getParentFile());
                    }
                }
            }
        }
        i_name = pMediaLibraryHelper.getDefaultValue(p_file, pMediaLibraryHelper.PROP_MOVIES_MEDIA_FILENAME_PATTERNS, "title");
        if (pString.isValid(i_name)) {
            return getDefaultGenreImpl(p_file.getParentFile());
        }
        i_name = pMediaLibraryHelper.getDefaultValue(p_file.getParent(), pMediaLibraryHelper.PROP_MOVIES_MEDIA_FILENAME_PATTERNS, "title");
        if (pString.isValid(i_name)) {
            // The grandparent may be null for a shallow path; getDefaultGenreImpl returns null in
            // that case.
            return getDefaultGenreImpl(p_file.getParentFile().getParentFile());
        }
        return null;
    }

    public static String getDefaultTitle(File p_file) {
        return getDefault(p_file, "title");
    }

    public static String getDefaultYear(File p_file) {
        return getDefault(p_file, "year");
    }

    public static String getDefaultPart(File p_file) {
        String i_name = pFilenameUtil.removeExtension(p_file.getName());
        pPattern i_pattern = pMediaLibraryHelper.getDefaultInstance().getMoviePartPattern(null);
        if (i_pattern != null) {
            Matcher i_matcher = i_pattern.matcher(i_name);
            if (i_matcher != null && i_matcher.matches()) {
                // Returns null when no part pattern exists or the name does not match it fully.
                return i_matcher.group("part");
            }
        }
        return null;
    }

    /**
     * Null title, year or lang arguments are filled from the document's metadata through string
     * providers; non-null values are used as given. Returns null unless p_doc is a pFileDocument
     * with a valid title.
     */
    public static CharSequence getFilename(Object p_doc, String p_current, String p_title, String p_year, String p_lang) {
        if (!(p_doc instanceof pFileDocument)) {
            return null;
        }
        if (p_title == null) {
            p_title = pStringProviders.getDefaultInstance("metadata.title", false).toString(p_doc);
        }
        if (!pString.isValid(p_title)) {
            return null;
        }
        if (p_year == null) {
            p_year = pStringProviders.getDefaultInstance("metadata.year", false).toString(p_doc);
        }
        if (p_lang == null) {
            p_lang = pStringProviders.getDefaultInstance("metadata.lang", false).toString(p_doc);
        }
        String i_name = ((pFileDocument) p_doc).getFile().getName();
        int i_ext = pFilenameUtil.indexOfExtension(i_name);
        boolean i_fhd = pBooleanUtil.convert(((pFileDocument) p_doc).getValue("metadata.video.fhd"), false);
        boolean i_hd = pBooleanUtil.convert(((pFileDocument) p_doc).getValue("metadata.video.hd"), false);
        // Only the directory of p_current is kept. A bare "." counts as no directory, which leaves
        // the prefix empty.
        if (pString.isValid(p_current)) {
            p_current = pFilenameUtil.dirname(p_current);
        }
        if (pString.fastEquals(p_current, ".")) {
            p_current = null;
        }
        if (pString.isValid(p_current)) {
            p_current = p_current+pFilenameUtil.separator(p_current);
        } else {
            p_current = "";
        }
        // A title equal to the full file name loses its extension here, so the extension is not
        // written twice.
        if (pString.fastEquals(p_title, i_name)) {
            p_title = pFilenameUtil.removeExtension(i_name);
        }
        // For example, title Heat, year 1995, ISO code en and the FHD flag give a name of the form
        // "Heat (1995).en-FHD" followed by the extension part.
        pStringBuilder i_sb = new pStringBuilder();
        if (pString.isValid(p_current)) {
            // p_current already ends with a separator
            i_sb.append(p_current);
        }
        pFilenameUtil.toFilename(i_sb, p_title, 0, p_title.length(), '-');
        if (pString.isValid(p_year)) {
            i_sb.append(' ');
            i_sb.append('(');
            pFilenameUtil.toFilename(i_sb, p_year);
            i_sb.append(')');
        }
        if (pString.isValid(p_lang)) {
            // Values containing '|' after the first character are split into several languages. A
            // leading '|' sends the whole string to the single-language branch.
            if (p_lang.indexOf('|') > 0) {
                String i_lang;
                int i_count = 0;
                // i_data receives each substring's bounds; indices 1 and 2 are passed to
                // getISOLanguage.
                int[] i_data = pStringTrimTokenizer.nextSubstringData();
                while (pStringTrimTokenizer.nextSubstring(p_lang, '|', i_data)) {
                    i_lang = pLocaleUtil.getDefaultInstance().getISOLanguage(p_lang, i_data[1], i_data[2]);
                    if (pString.isValid(i_lang)) {
                        // The '.' is written only once, before the first language that yields a
                        // valid ISO code; invalid codes are skipped without affecting it.
                        if (i_count < 1) {
                            i_sb.append('.');
                        }
                        pFilenameUtil.toFilename(i_sb, i_lang);
                        ++i_count;
                    }
                }
            } else {
                String i_lang = pLocaleUtil.getDefaultInstance().getISOLanguage(p_lang);
                if (pString.isValid(i_lang)) {
                    i_sb.append('.');
                    pFilenameUtil.toFilename(i_sb, i_lang);
                }
            }
        }
        // FHD takes precedence over HD, so at most one tag is appended.
        if (i_fhd) {
            i_sb.append("-FHD");
        } else if (i_hd) {
            i_sb.append("-HD");
        }
        // Copies the original name from the extension index to its end. An index of zero or below
        // adds nothing.
        if (i_ext > 0) {
            i_sb.append(i_name, i_ext, i_name.length());
        }
        return i_sb;
    }
}
