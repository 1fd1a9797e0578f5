package tv.selridor.fwrk.media.library.data;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.util.pIntArrayUtil;
import tv.selridor.ptools.lang.pBasicSet;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasDuration;
import tv.selridor.ptools.util.pSmallIntMap;

/**
 * Groups the media documents of one movie and works out which file is which part, using only the
 * file names. Parts, duration and playlists are cached, and the caches are cleared whenever a
 * document is added or removed.
 */
public abstract class pMediaDocumentGroup_Movie extends pMediaLibrary.pMediaDocumentGroup implements pHasDuration
{
	/**
	 * Helper class for discovering how the movies files are split into parts.
	 */
	private static class pParts
	{
		/**
		 * Returns the index of the first differing character. It returns -1 when one string is a
		 * prefix of the other, so -1 means no difference was found, not a difference at the start.
		 * "Movie-A.avi" against "Movie-B.avi" gives 6.
		 */
		public static int firstNonMatchingChar(String p_a, String p_b)
		{
			return firstNonMatchingChar(p_a, 0, p_a.length(), p_b, 0, p_b.length());
		}

		public static int firstNonMatchingChar(
			String p_a,int p_starta,int p_enda,
			String p_b,int p_startb,int p_endb)
		{
			final int i_lena = p_enda-p_starta;
			for (int i=0; i<i_lena; i++)
			{
				if (p_startb + i >= p_endb) return -1;
				if (p_a.charAt(p_starta+i) != p_b.charAt(p_startb+i)) return i;
			}
			return -1;
		}

		public static int firstNonMatchingCharFromEnd(String p_a, String p_b)
		{
			return firstNonMatchingCharFromEnd(p_a, 0, p_a.length(), p_b, 0, p_b.length());
		}

		/**
		 * Counts 1-based from the end and returns the offset of the first differing character.
		 * "Movie-A.avi" against "Movie-B.avi" gives 5, one more than the common tail ".avi". If
		 * either range runs out first, it returns the number of characters matched instead.
		 */
		public static int firstNonMatchingCharFromEnd(
			String p_a,int p_starta,int p_enda,
			String p_b,int p_startb,int p_endb)
		{
			int i=1;
			for (; p_enda-i >= p_starta; i++)
			{
				if (p_endb-i < p_startb) return i-1;
				if (p_a.charAt(p_enda-i) != p_b.charAt(p_endb-i)) return i;
			}
			return i-1;
		}

		/**
		 * Takes the smallest difference index over neighbouring names. With fewer than two names
		 * it returns -1. A -1 from one pair is treated as unset, and the next pair's value
		 * replaces it.
		 */
		public static int findMatchingPrefixLength(final String[] p_files)
		{
			int matchingPrefixLength = -1;
			for (int i=1, p=0; i<p_files.length; i++)
			{
				p = pParts.firstNonMatchingChar(p_files[i-1], p_files[i]);

				if (matchingPrefixLength < 0)
					 matchingPrefixLength = p;
				else matchingPrefixLength = Math.min(matchingPrefixLength, p);
			}
			return matchingPrefixLength;
		}

		/**
		 * Same rule as the prefix search, but on from-end offsets, so it is one more than the
		 * shortest common tail when every pair differs.
		 */
		public static int findMatchingSuffixLength(final String[] p_files)
		{
			int matchingSuffixLength = -1;
			for (int i=1, p=0; i<p_files.length; i++)
			{
				p = pParts.firstNonMatchingCharFromEnd(p_files[i-1], p_files[i]);

				if (matchingSuffixLength < 0)
					 matchingSuffixLength = p;
				else matchingSuffixLength = Math.min(matchingSuffixLength, p);
			}
			return matchingSuffixLength;
		}
	}

	/**
	 * Cached playlist; it is cleared together with the other caches while holding m_lock_playlist.
	 */
	protected pPlaylist m_playlist;

	/** A lock for synchronizing access to the group playlist. */
	protected Object m_lock_playlist	= new Object();

	/** Data - duration. */
	private pDuration m_data_duration;

	/** File elements - movie parts. */
	private pSmallIntMap<pMediaLibrary.pMediaDocument> m_parts;
	/**
	 * Set by getParts(): where the part number starts in a name, and its from-end offset.
	 * getPart() reads them, so getParts() must have run first.
	 */
	private int m_parts_prefix_length, m_parts_suffix_length;

	/** Playlist - files - movie parts. */
	private pPlaylistFileListDocument m_playlist_parts;

	/**
	 * Constructor.
	 */
	public pMediaDocumentGroup_Movie(
		pMediaLibrary.pMediaDocumentGroupList p_list,
		pMediaLibrary.pMediaDocumentList p_docs,
		pMediaLibrary.pGroupKey p_key,
		String p_id)
	{
		super(p_list, p_docs, p_key, p_id);
	}

	/**
	 * While the group is loading, the caches are left untouched.
	 */
	@Override
	public void addElement(pMediaLibrary.pMediaDocument i_doc)
	{
		// Invalidate cached objects
		if (!isLoading())
		{
			synchronized (getChangeSupportLock())
			{
				m_data_duration = null;
				m_parts = null;
			}
			// Field initializers run only after the superclass constructor returns, so this lock
			// can still be null if this method runs during that construction.
			if (m_lock_playlist != null)
			{
				synchronized (m_lock_playlist)
				{
					m_playlist = null;
					m_playlist_parts = null;
				}
			}
		}

		// Continue
		super.addElement(i_doc);
	}

	/**
	 * Unlike addElement, this clears the caches even while loading.
	 */
	@Override
	public boolean removeElement(pMediaLibrary.pMediaDocument i_doc)
	{
		// Invalidate cached objects
		synchronized (getChangeSupportLock())
		{
			m_data_duration = null;
			m_parts = null;
		}
		if (m_lock_playlist != null)
		{
			synchronized (m_lock_playlist)
			{
				m_playlist = null;
				m_playlist_parts = null;
			}
		}

		// Continue
		return super.removeElement(i_doc);
	}

	/**
	 * Add missing alternative files in a playlist from the same group.
	 * If the second 'playlist' is from the same group, every file is added
	 * as an alternative of the file from the first 'playlist'
	 * that is the same part.
	 */
	public void addAltParts(pPlaylistFileListDocument i_list, pBasicSet<pFileDocument> p_list)
	{
		// With fewer than two files there is nothing to pair as alternatives.
		final int i_len = p_list.size();
		switch (i_len)
		{
			case 0:
				// Nothing to do
				return;
			case 1:
				// Nothing to do
				return;
			default:
				// Continue
				break;
		}
		// Called only so that the prefix and suffix lengths used by getPart() are computed; its
		// result is ignored.
		getParts();
		pSmallIntMap<pFileDocument> i_docs = null;
		// The first file seen for each part becomes the primary. Every later file with the same
		// part number is added as an alternative of it.
		for (int i=0; i<i_len; i++)
		{
			pFileDocument i_object = p_list.elementAt(i);
			if (i_object instanceof pMediaLibrary.pMediaDocument)
			{
				// A null name makes the part come from the absolute path. The result is -1 when no
				// part pattern exists, and such files are skipped.
				final int p = getPart((pMediaLibrary.pMediaDocument)i_object, (String)null);
				if (p >= 0)
				{
					// Check if there was another track with the same part
					if (i_docs != null && i_docs.get(p) != null)
						 i_list.addAlt(i_docs.get(p), (pMediaLibrary.pMediaDocument)i_object);
					else {
						// Lazy initialization...
						if (i_docs == null)
						{
							i_docs = new pSmallIntMap<pFileDocument>(i_len);
						}
						// Store the part
						i_docs.put(p, (pMediaLibrary.pMediaDocument)i_object);
					}
				}
			}
		}
	}

	@Override
	public pDuration getDuration()
	{
		// The value is computed once under the change-support lock and kept until the next add or
		// remove.
		synchronized (getChangeSupportLock())
		{
			if (m_data_duration == null)
			{
				switch (size())
				{
					case 0:
						return (m_data_duration = pDuration.ZERO);
					case 1:
						return (m_data_duration = getFirstDuration());
				}
				long i_total = 0l;
				// With the all-tracks option off, only the first file of each part is summed, so
				// repeated copies of a part do not add up. With it on, every pMovies_Media value
				// is summed.
				if (!getMediaLibrary().getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_PLAY_MOVIE_ALL_TRACKS_ENABLED))
				{
					// Is it a movie or a music video?
					final pSmallIntMap<pMediaLibrary.pMediaDocument> i_parts = getParts();
					if (i_parts == null || i_parts.size() < 2)
					{
						// Nothing to do here, just one media document
						return (m_data_duration = getFirstDuration());
					}
					final int i_len = i_parts.size();
					for (int i=0; i<i_len; i++)
						 i_total += pMediaUtil.getDurationMS(i_parts.getValue(i));
				} else {
					for (Object i_object : values())
					{
						if (i_object instanceof pMovies_Media) {
							i_total += pMediaUtil.getDurationMS(i_object);
						}
					}
				}
				return (m_data_duration = pDuration.getInstance(i_total));
			}
		}
		return m_data_duration;
	}

	/**
	 * Get backend parts of this movie.
	 */
	public pSmallIntMap<pMediaLibrary.pMediaDocument> getParts()
	{
		// Returns null for fewer than two documents or when the names show no part pattern. A null
		// result is not cached, so it is recomputed on every call.
		synchronized (getChangeSupportLock())
		{
			if (m_parts == null)
			{
				int i_len = size();
				switch (i_len)
				{
					case 0:
						return null;
					case 1:
						return null;
					default:
						// Continue
						break;
				}
				// Get files for all the media from this group
				Object[] i_docs = getObjectList();
				// Non-media objects are skipped here and in both loops below, which keeps j
				// aligned with i_files.
				i_len = 0; // Now the real number of files
				for (Object i_object : i_docs)
					 if (i_object instanceof pMediaLibrary.pMediaDocument)
						 i_len++;
				String[] i_files = new String[i_len];
				for (int i=0, j=0; i<i_docs.length; i++)
				{
					Object i_object = i_docs[i];
					if (i_object instanceof pMediaLibrary.pMediaDocument)
					{
						File i_file = ((pMediaLibrary.pMediaDocument)i_object).getFile();
						i_files[j++] = i_file.getName();
					}
				}
				// Find how the files are split in different parts
				m_parts_prefix_length = pParts.findMatchingPrefixLength(i_files);
				m_parts_suffix_length = pParts.findMatchingSuffixLength(i_files);
				// A suffix offset above 1 means the names share at least one trailing character,
				// such as the extension. Names differing in their last character give no parts.
				if (m_parts_prefix_length >= 0 && m_parts_suffix_length > 1)
				{
					// Use the first available file for each part
					int j = 0;
					// The first document for each part wins; later ones with the same part number
					// are left out.
					for (int i=0; i<i_docs.length; i++)
					{
						Object i_object = i_docs[i];
						if (i_object instanceof pMediaLibrary.pMediaDocument)
						{
							// For "Movie-A.avi" the range is [6, 11 - 5 + 1) = [6, 7), i.e. "A",
							// which gives part 0. "Part09.avi" and "Part10.avi" give [4, 6), i.e.
							// "09" and "10".
							final int i_part = getPart(
								(pMediaLibrary.pMediaDocument)i_object,
								i_files[j]);
							// Lazy initialization...
							if (m_parts == null)
							{
								m_parts = new pSmallIntMap<pMediaLibrary.pMediaDocument>(i_len);
							}
							// Store the part
							if (m_parts.get(i_part) == null)
								m_parts.put(i_part, (pMediaLibrary.pMediaDocument)i_object);
							// Next file
							j++;
						}
					}
					if (m_parts != null)
					{
						// Sort the parts
						m_parts.sort();
					}
				}
			}
		}
		return m_parts;
	}

	@Override
	public abstract pPlaylist toPlaylist(Map<String,Object> p_options);

	/** Description:
	Get part id from a file name part, "E04" or "04" should both yield 4.
	Canonicalize part number as int.
	[A-Z] -> 0 .. 25
	[a-z] -> 0 .. 25
	otherwise as int
	 */
	private static int canonicalizePartAsInt(String p_part)
	{
		// Characters
		final char c = p_part.charAt(0);
		// Only the first character is tested, so "B12" gives 1. Anything else must parse as a
		// whole decimal integer, or NumberFormatException is thrown.
		if (c >= 'A' && c <= 'Z') {
			return c - 'A';
		}
		if (c >= 'a' && c <= 'z') {
			return c - 'a';
		}

		// (default) Numbers
		return Integer.parseInt(p_part);
	}

	/** Description:
	Get part id from a file name part, "E04" or "04" or "E" should both yield 4.
	Canonicalize part as integer.
	If part name is a single character the part id is its position in the alphabet.
	 */
	private static int canonicalizePartAsInt(
		String p_part, int p_start, int p_end)
	{
		// Characters
		if (p_end - p_start == 1)
		{
			// A letter counts only when the range is a single character, so "B" gives 1, while
			// "B2" goes on to number parsing.
			final char c = p_part.charAt(p_start);
			if (c >= 'A' && c <= 'Z') {
				return c - 'A';
			}
			if (c >= 'a' && c <= 'z') {
				return c - 'a';
			}
		}

		// (default) Numbers
		return pIntegerUtil.parseInt(p_part, p_start, p_end, 10, -1);
	}

	/**
	 * Matches the name, without its extension, against a pattern that must define a named group
	 * "part". Integer.MAX_VALUE means there was no match.
	 */
	private static int getPart(File p_file, pPattern i_pattern, pSubString p_sstring)
	{
		final String i_path = p_file.getAbsolutePath();
		final int i_start   = pFilenameUtil.indexOfBasename(i_path);
		int i_ext_start     = pFilenameUtil.indexOfExtension(i_path, i_start, i_path.length());

		// Paranoia...
		if (i_ext_start > 0)
		{
			// This second lookup is limited to the text before the first extension found. If it
			// finds another extension, that one is cut off too; otherwise the first result is
			// kept.
			i_ext_start = pFilenameUtil.indexOfExtension(i_path, i_start, i_ext_start);
			if (i_ext_start < 0) {
				i_ext_start = pFilenameUtil.indexOfExtension(i_path, i_start, i_path.length());
			}
		}

		Matcher i_matcher = (i_ext_start > 0)
			? i_pattern.matcher(p_sstring.init(i_path, i_start, i_ext_start))
			: i_pattern.matcher(p_sstring.init(i_path, i_start, i_path.length()));

		// Get part number from file name
		if (i_matcher != null && i_matcher.matches()) {
			return canonicalizePartAsInt(i_matcher.group("part"));
		}

		// Error, could not decide
		return Integer.MAX_VALUE;
	}

	/**
	 * Returns -1 when getParts() found no pattern. The end index counts back from the end of the
	 * string, so adding the prefix to the basename start makes a full path give the same part as
	 * the bare name.
	 */
	private int getPart(pMediaLibrary.pMediaDocument p_document, String p_filename)
	{
		if (m_parts_prefix_length >= 0 && m_parts_suffix_length > 1)
		{
			if (p_filename != null) {

				return canonicalizePartAsInt(
					p_filename,
					m_parts_prefix_length,
					p_filename.length() - m_parts_suffix_length + 1);
			}

			File i_file		= p_document.getFile();
			String i_path	= i_file.getAbsolutePath();
			int i_basename	= pFilenameUtil.indexOfBasename(i_path);

			return canonicalizePartAsInt(
				i_path,
				i_basename + m_parts_prefix_length,
				i_path.length() - m_parts_suffix_length + 1);
		}
		return -1;
	}

	/**
	 * Returns null for fewer than two entries. When no part pattern exists, it returns a
	 * one-element list holding the first entry. Otherwise it returns the first file of each
	 * distinct part, in ascending part order.
	 */
	public static List<pFileDocument> getParts(pMediaLibrary p_library, pBasicSet<pFileDocument> p_list)
	{
		int i_len = p_list.size();
		switch (i_len)
		{
			case 0:
				// Nothing to do
				return null;
			case 1:
				// Nothing to do
				return null;
			default:
				// Continue
				break;
		}

		// Check for parts
		pSmallIntMap<pFileDocument> i_docs	= null;
		int[]	i_parts = null;
		int		i_parts_len = 0;

		// Get files for all the media from this group
		int i_flen = 0;
		for (int i=0; i<i_len; i++)
		{
			pFileDocument i_object = p_list.elementAt(i);
			if (i_object instanceof pMediaLibrary.pMediaDocument)
				 i_flen++;
		}
		String[] i_files = new String[i_flen];
		for (int i=0, j=0; i<i_len; i++)
		{
			pFileDocument i_object = p_list.elementAt(i);
			if (i_object instanceof pMediaLibrary.pMediaDocument)
			{
				File i_file = ((pMediaLibrary.pMediaDocument)i_object).getFile();
				i_files[j++] = i_file.getName();
			}
		}

		// Find how the files are split in different parts
		int p = pParts.findMatchingPrefixLength(i_files);
		int s = pParts.findMatchingSuffixLength(i_files);
		if (p >= 0 && s > 1)
		{
			// Use the first available file for each part
			for (int i=0, j=0; i<i_len; i++)
			{
				pFileDocument i_object = p_list.elementAt(i);
				if (i_object instanceof pMediaLibrary.pMediaDocument)
				{
					final int i_part = canonicalizePartAsInt(
						i_files[j],
						p,
						i_files[j].length() - s + 1);
					// Lazy initialization...
					if (i_parts == null)
					{
						// Unused slots stay -1. After sorting they come first, and the >= 0 test
						// below drops them.
						i_parts = new int[i_flen];
						Arrays.fill(i_parts, -1);
					}
					// Store the part
					if (!pIntArrayUtil.contains(i_parts, 0, i_parts_len, i_part))
					{
						i_parts[i_parts_len] = i_part;
						i_parts_len++;

						// Lazy initialization...
						if (i_docs == null)
						{
							i_docs = new pSmallIntMap<pFileDocument>(i_flen);
						}

						// Adding the document into the map
						i_docs.put(i_part, (pMediaLibrary.pMediaDocument)i_object);
					}
					// Next file
					j++;
				}
			}
		}

		// Default to just the first one
		if (i_docs == null)
		{
			return Collections.singletonList((pFileDocument)p_list.elementAt(0));
		}

		// Sort parts
		Arrays.sort(i_parts);

		// Store into a list
		List<pFileDocument> i_result = new ArrayList<pFileDocument>(i_parts_len);
		for (int i=0; i<i_parts.length; i++)
			 if (i_parts[i] >= 0)
				 i_result.add((pFileDocument)i_docs.get(i_parts[i]));

		// Done
		return i_result;
	}

	/**
	Description:
	Make a playlist with playable parts of this media, grouping is at a file level.
	 */
	@Override
	public pPlaylist toPartPlaylist(Map<String,Object> p_options)
	{
		// m_playlist_parts is built once and reused until an add or remove clears it.
		if (size() < 2) {
			return null; // No - must have at least 2 parts
		}

		// Check for parts
		pPlaylist i_list = toPlaylist(p_options);
		List<pFileDocument> i_parts =
			pMovies_Movie.getParts(getMediaLibrary(), i_list);

		// Check how the files are split in different parts
		if (i_parts != null && i_parts.size() > 1)
		{
			// Media group - movie parts, under the lock that add and remove clear it with
			synchronized (m_lock_playlist)
			{
				if (m_playlist_parts == null)
				{
					m_playlist_parts = new pPlaylistFileListDocument(i_parts);
					// An empty list is not kept, so the next call tries again.
					if (m_playlist_parts.size() > 0)
					{
						// Files beyond the first of each part are attached as alternatives of that
						// part.
						if (m_playlist_parts.size() < i_list.size())
						{
							addAltParts(m_playlist_parts, i_list);
						}
					} else {
						// No parts :(
						m_playlist_parts = null;
					}
				}

				return m_playlist_parts;
			}
		}

		return null;
	}
}
