/*
 * Represents one home-video file or disc folder in the media library, and marks its metadata as
 * having video when it is built. The static helpers read a title and a four-digit year from names
 * shaped like "Title (2019)" or "Title (2019).ext". getFilename does the reverse: it builds a name
 * from title, year, language and HD flags, keeping the old folder and extension. getMonth gives a
 * "YYYY-MM" key, taken from metadata or from the file's date.
 */
package tv.selridor.fwrk.media.library.data;

import java.io.File;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.document.file.pMovieFileDocumentType;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pFilenameUtil;

public class pHomeVideos_Media extends pMediaDocumentWithImages
{
  /**
   * Group 1 is the title and group 2 is a year from 1000 to 9999. For example, "Beach Day
   * (2020).mp4" gives "Beach Day" and "2020". A dot must follow the closing parenthesis, so "Beach
   * Day (2020)" alone does not match.
   */
  public static final Pattern PATTERN_MOVIE_FILENAME = Pattern.compile("^\\s*(.*) \\(([1-9][0-9][0-9][0-9])\\)\\..*$");
  
  /**
   * Same shape with no extension, and trailing whitespace is allowed. So "Beach Day (2020) "
   * matches, but "Beach Day (2020).iso" does not.
   */
  public static final Pattern PATTERN_MOVIE_FOLDER_NAME = Pattern.compile("^\\s*(.*) \\(([1-9][0-9][0-9][0-9])\\)\\s*$");
  
  public pHomeVideos_Media(pMediaLibrary.pMediaDocumentList p_parent, File p_file, String p_id)
  {
    super(p_parent,p_file,p_id);
    
    getMetadata().setHasVideo(true);
  }

  @Override
  public boolean hasAudio()
  {
    return true;
  }

  @Override
  public boolean hasMusic()
  {
    return true;
  }

  /**
   * If the release date has more than 7 characters and a dash at index 4, its first seven
   * characters are returned, e.g. "2020-07-14" gives "2020-07". Otherwise the resolved file's
   * last-modified time is used, and p_default is returned only when there is no resolved file.
   */
  public String getMonth(String p_default)
  {
    String i_month = pString.valueOf(getValue("metadata.release.date"), null);

    if (pString.isValid(i_month))
    {
      // Try to compute month from metadata
      if ((i_month.length() > 7) && (i_month.charAt(4) == '-'))
        return i_month.substring(0, 7);
    }

    File i_file = getResolvedFile();

    if (i_file != null)
    {
      // Try to compute month from file date
      pBaseStringBuilder i_result = new pBaseStringBuilder();
      // Date.getYear counts years since 1900 and Date.getMonth is zero-based, both in local time.
      Date i_date = new Date(i_file.lastModified());

      // Compute year if possible
      int i_y = i_date.getYear();

      // Turns the offset back into a calendar year, e.g. 120 becomes 2020.
      if (i_y < 1000)
        i_y += 1900;

      // Left-pads the year with zeros to four digits.
      if (i_y >= 1000)
        i_result.append(i_y);
      else if (i_y >= 100)
      {
        i_result.append('0');
        i_result.append(i_y);
      }
      else if (i_y >= 10)
      {
        i_result.append("00");
        i_result.append(i_y);
      }
      else
      {
        i_result.append("000");
        i_result.append(i_y);
      }

      // Compute month if possible
      i_result.append('-');

      // Reuses i_y for the one-based month, padded to two digits, so March 2020 gives "2020-03".
      i_y = i_date.getMonth() + 1;

      if (i_y < 10)
        i_result.append('0');

      i_result.append(i_y);

      return i_result.toString();
    }

    return p_default;
  }

  /**
   * Used for Blu-ray and DVD folders, whose names carry no extension.
   */
  private static String /*@Nullable*/ getTitle(String p_name)
  {
    Matcher i_matcher = PATTERN_MOVIE_FOLDER_NAME.matcher(p_name);

    if (i_matcher.matches())
      return i_matcher.group(1);

    return null;
  }

  /**
   * Only Blu-ray folders, DVD folders and files accepted as movie documents are parsed. Any other
   * file, an invalid name or a name that does not match the pattern gives null.
   */
  public static String /*@Nullable*/ getTitle(File p_file)
  {
    String p_name = p_file.getName();

    if (!pString.isValid(p_name))
      return null;

    if (pMediaUtil.FILTER_FOLDER_BLURAY.accept(p_file))
      return getTitle(p_name);

    if (pMediaUtil.FILTER_FOLDER_DVD.accept(p_file))
      return getTitle(p_name);

    if (pMovieFileDocumentType.getDefaultInstance().accept(p_file))
    {
      Matcher i_matcher = PATTERN_MOVIE_FILENAME.matcher(p_name);

      if (i_matcher.matches())
        return i_matcher.group(1);
    }

    return null;
  }

  private static String /*@Nullable*/ getYear(String p_name)
  {
    Matcher i_matcher = PATTERN_MOVIE_FOLDER_NAME.matcher(p_name);

    if (i_matcher.matches())
      return i_matcher.group(2);

    return null;
  }

  /**
   * Works like getTitle(File) but returns group 2, the year string, e.g. "2020".
   */
  public static String /*@Nullable*/ getYear(File p_file)
  {
    String p_name = p_file.getName();

    if (!pString.isValid(p_name))
      return null;

    if (pMediaUtil.FILTER_FOLDER_BLURAY.accept(p_file))
      return getYear(p_name);

    if (pMediaUtil.FILTER_FOLDER_DVD.accept(p_file))
      return getYear(p_name);

    if (pMovieFileDocumentType.getDefaultInstance().accept(p_file))
    {
      Matcher i_matcher = PATTERN_MOVIE_FILENAME.matcher(p_name);

      if (i_matcher.matches())
        return i_matcher.group(2);
    }

    return null;
  }

  /**
   * Returns null unless p_doc is a file document with a valid title, either passed in or read from
   * "metadata.title". Title, year or language are filled from the document's string providers only
   * when null; a non-null argument is used as given.
   */
  public static CharSequence /*@Nullable*/ getFilename(Object p_doc, /*@Nullable*/ String p_current, /*@Nullable*/ String p_title, /*@Nullable*/ String p_year, /*@Nullable*/ String p_lang)
  {
    if (p_doc instanceof pFileDocument)
    {
      if (p_title == null)
        p_title = pStringProviders.getDefaultInstance("metadata.title",false).toString(p_doc);

      if (p_year == null)
        p_year = pStringProviders.getDefaultInstance("metadata.year",false).toString(p_doc);

      if (p_lang == null)
        p_lang = pStringProviders.getDefaultInstance("metadata.lang",false).toString(p_doc);

      if (pString.isValid(p_title))
      {
        // Get extension
        String i_name = ((pFileDocument)p_doc).getFile().getName();
        // The extension comes from the document's current file, not from p_current, so it survives
        // the rename.
        int i_ext = pFilenameUtil.indexOfExtension(i_name);
        // Get ISO language
        String i_lang = p_lang;

        if (pString.isValid(i_lang))
          i_lang = pLocaleUtil.getDefaultInstance().getISOLanguage(i_lang);

        boolean i_fhd = pBooleanUtil.convert(((pFileDocument)p_doc).getValue("metadata.video.fhd"),false);
        boolean i_hd = pBooleanUtil.convert(((pFileDocument)p_doc).getValue("metadata.video.hd"),false);
        // Prepare new name
        if (pString.isValid(p_current))
          p_current = pFilenameUtil.dirname(p_current);

        // A directory of "." means p_current had no folder part, so no prefix is added. Otherwise
        // the folder is closed with the separator that pFilenameUtil.separator picks for it.
        if (pString.fastEquals(p_current,"."))
          p_current = null;

        if (pString.isValid(p_current))
          p_current = new StringBuilder(p_current).append(pFilenameUtil.separator(p_current)).toString();
        else
          p_current = "";

        pStringBuilder i_result = new pStringBuilder();

        i_result.append(p_current);
        // Example: folder "clips/", title "Beach Day", year "2020", language code L and the HD
        // flag give "clips/", then the title as made by toFilename, then " (2020).L-HD" and the
        // old extension.
        pFilenameUtil.toFilename(i_result,p_title);

        if (pString.isValid(p_year))
        {
          i_result.append(' ');
          i_result.append('(');
          i_result.append(p_year);
          i_result.append(')');
        }

        if (pString.isValid(i_lang))
        {
          i_result.append('.');
          i_result.append(i_lang);
        }

        // FHD wins when both flags are set; with neither flag, no suffix is added.
        if (i_fhd)
          i_result.append("-FHD");
        else if (i_hd)
          i_result.append("-HD");

        // Add extension if found
        if (i_ext > 0)
          i_result.append(i_name,i_ext,i_name.length());

        // Returns the builder itself, not a String.
        return i_result;
      }
    }

    return null;
  }
}
