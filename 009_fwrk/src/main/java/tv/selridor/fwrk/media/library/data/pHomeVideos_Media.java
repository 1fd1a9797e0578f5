/*
 * Media document for home videos that reports video, audio and music, and derives month keys,
 * titles, years and file names. Titles and years come from "Name (YYYY)" names: folder names for
 * Blu-ray and DVD folders, or file names with an extension for accepted movie files. getFilename
 * goes the other way, building a new name from title, year, language and HD flags while keeping
 * the current directory and the file's extension.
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
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pFilenameUtil;

public class pHomeVideos_Media extends pMediaDocumentWithImages {
	/**
	 * Group 1 is the title and group 2 a four-digit year starting with 1 to 9, for example " My
	 * Trip (2012).mp4" gives "My Trip" and "2012". Leading whitespace is skipped, and the single
	 * space before the parenthesis is not part of the title.
	 */
	public static final Pattern PATTERN_MOVIE_FILENAME = Pattern.compile("^\\s*(.*) \\(([1-9][0-9][0-9][0-9])\\)\\..*$");

	/**
	 * Same as the filename pattern, but with no extension and with trailing whitespace allowed
	 * after the closing parenthesis.
	 */
	public static final Pattern PATTERN_MOVIE_FOLDER_NAME = Pattern.compile("^\\s*(.*) \\(([1-9][0-9][0-9][0-9])\\)\\s*$");

	public pHomeVideos_Media(pMediaLibrary.pMediaDocumentList p_parent, File p_file, String p_medialibrary_id) {
		super(p_parent, p_file, p_medialibrary_id);
		getMetadata().setHasVideo(true);
	}

	@Override
	public boolean hasAudio() {
		return true;
	}

	@Override
	public boolean hasMusic() {
		return true;
	}

	/**
	 * Returns "YYYY-MM". A release date longer than seven characters with '-' at index 4 is cut,
	 * so "2012-07-15" gives "2012-07". Otherwise the file's last-modified time is used, in the
	 * local time zone. p_default is returned only when neither source is available.
	 */
	public String getMonth(String p_default) {		
		final String i_month = pString.valueOf(getValue("metadata.release.date"), null);
		if(pString.isValid(i_month)) {
			// Year-Month-Day
			if(i_month.length() > 7 && i_month.charAt(4) == '-') {
				return i_month.substring(0, 7);
			}
		}
		final File i_file = getResolvedFile();
		if(i_file != null) {
			// *** Get year and month
			final StringBuilder i_result = new StringBuilder();
			final Date i_date = new Date(i_file.lastModified());
			// Date.getYear counts from 1900, so 2012 arrives as 112 and becomes 2012. The branches
			// below pad any year to four digits.
			int i_y = i_date.getYear();
			if(i_y < 1000) {
				i_y += 1900;
			}
			if(i_y >= 1000) {
				i_result.append(i_y);
			} else if(i_y >= 100) {
				i_result.append('0'); i_result.append(i_y);				
			} else if(i_y >= 10) {
				i_result.append("00"); i_result.append(i_y);
			} else {
				i_result.append("000"); i_result.append(i_y);
			}		
			i_result.append('-');
			// Date.getMonth() is zero-based
			 i_y = i_date.getMonth() + 1;
			// The month is padded to two digits, so 7 becomes "07".
			if(i_y < 10) {
				i_result.append('0'); i_result.append(i_y);				
			} else {
				i_result.append(i_y);
			}
			return i_result.toString();
		}
		return p_default;
	}

	/**
	 * Uses only the folder-name pattern and returns null when the name does not match.
	 */
	private static String getTitle(final String p_name) {
		final Matcher i_matcher = PATTERN_MOVIE_FOLDER_NAME.matcher(p_name);
		if(i_matcher.matches()) {
			return i_matcher.group(1);
		}
		return null;
	}

	/**
	 * Disc folders are matched with the folder pattern and accepted movie files with the filename
	 * pattern. Any other file yields null.
	 */
	public static String getTitle(final File p_file) {
		final String p_name = p_file.getName();
		if(!pString.isValid(p_name)) {
			return null;
		}
		// *** Check for blu-ray folder or DVD folder
		if (pMediaUtil.FILTER_FOLDER_BLURAY.accept(p_file)) {
			return getTitle(p_name);
		}
		if (pMediaUtil.FILTER_FOLDER_DVD.accept(p_file)) {
			return getTitle(p_name);
		}
		// *** Check for movie file
		if (pMovieFileDocumentType.getDefaultInstance().accept(p_file)) {
			final Matcher i_matcher = PATTERN_MOVIE_FILENAME.matcher(p_name);
			if(i_matcher.matches()) {
				return i_matcher.group(1);
			}
		}
		return null;	
	}

	private static String getYear(final String p_name) {
		final Matcher i_matcher = PATTERN_MOVIE_FOLDER_NAME.matcher(p_name);
		if(i_matcher.matches()) {
			return i_matcher.group(2);
		}
		return null;
	}

	/**
	 * Mirrors getTitle but returns the year group.
	 */
	public static String getYear(final File p_file) {
		final String p_name = p_file.getName();
		if(!pString.isValid(p_name)) {
			return null;
		}
		// *** Check for blu-ray folder or DVD folder
		if (pMediaUtil.FILTER_FOLDER_BLURAY.accept(p_file)) {
			return getYear(p_name);
		}
		if (pMediaUtil.FILTER_FOLDER_DVD.accept(p_file)) {
			return getYear(p_name);
		}
		// *** Check for movie file
		if (pMovieFileDocumentType.getDefaultInstance().accept(p_file)) {
			Matcher i_matcher = PATTERN_MOVIE_FILENAME.matcher(p_name);
			if(i_matcher.matches()) {
				return i_matcher.group(2);
			}
		}
		return null;	
	}

	/**
	 * Returns null unless p_doc is a pFileDocument with a valid title. Null title, year and
	 * language are filled from metadata string providers. For example, title "My Trip", year
	 * "2012", ISO code "en" and the HD flag give "My Trip (2012).en-HD", prefixed with p_current's
	 * directory and followed by the extension of the document's own file. The title passes through
	 * pFilenameUtil.toFilename, and FHD takes precedence over HD.
	 */
	public static CharSequence getFilename(final Object p_doc, String p_current, String p_title, String p_year, String p_lang) {
		if(p_doc instanceof pFileDocument) {
			if(p_title == null) {
				p_title = pStringProviders.getDefaultInstance("metadata.title", false).toString(p_doc);
			}
			if(p_year == null) {
				p_year = pStringProviders.getDefaultInstance("metadata.year", false).toString(p_doc);
			}
			if(p_lang == null) {
				p_lang = pStringProviders.getDefaultInstance("metadata.lang", false).toString(p_doc);
			}
			if(pString.isValid(p_title)) {
				final String i_name = ((pFileDocument)p_doc).getFile().getName();
				final int i_ext = pFilenameUtil.indexOfExtension(i_name);
				String i_lang = p_lang;
				if(pString.isValid(i_lang)) {
					i_lang = pLocaleUtil.getDefaultInstance().getISOLanguage(i_lang);
				}
				final boolean i_fhd = pBooleanUtil.convert(((pFileDocument)p_doc).getValue("metadata.video.fhd"), false);
				final boolean i_hd = pBooleanUtil.convert(((pFileDocument)p_doc).getValue("metadata.video.hd"), false);
				// p_current is reduced to its directory. A bare "." becomes an empty prefix, and
				// any other directory gets a trailing separator.
				if(pString.isValid(p_current)) {
					p_current = pFilenameUtil.dirname(p_current);
				}
				if(pString.equals(p_current, ".")) {
					p_current = null;
				}
				if(pString.isValid(p_current)) {
					p_current += pFilenameUtil.separator(p_current);					
				} else {
					p_current = "";
				}

				final pStringBuilder i_result = new pStringBuilder();
				i_result.append(p_current);
				pFilenameUtil.toFilename(i_result, p_title);
				if(pString.isValid(p_year)) {
					i_result.append(' ');
					i_result.append('(');
					i_result.append(p_year);
					i_result.append(')');
				}
				if(pString.isValid(i_lang)) {
					i_result.append('.');
					i_result.append(i_lang);
				}
				if(i_fhd) {
					i_result.append("-FHD");					
				} else if(i_hd){
					i_result.append("-HD");					
				}
				// The extension is taken from the document's file name, not from p_current, and is
				// appended only when its index is positive.
				if(i_ext > 0) {
					i_result.append(i_name, i_ext, i_name.length());
				}
				return i_result;
			}
		}
		return null;
	}
}
