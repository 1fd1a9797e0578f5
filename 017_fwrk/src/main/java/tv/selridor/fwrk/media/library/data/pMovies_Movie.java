/*
 * Represents one movie as a group of media documents that share a normalized title and year, and
 * registers how the shared providers read its metadata. The static block hooks this class into the
 * string and object providers: most text fields are read from the group's children, while
 * backdrops, images and posters come from image handlers that the group creates on first request
 * and releases in dispose. pMovieGroupKey decides which documents belong together, and
 * getMovieGroupKey builds that key from one document. toPlaylist builds an ordered playlist once
 * and then keeps returning the cached m_playlist.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Map;

import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pComparator;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pHumanText;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;

public class pMovies_Movie extends pMediaDocumentGroup_Movie {

	/**
	 * Orders entries for local or default playlists; the static block adds comparators for
	 * FHDVIDEO, HDVIDEO, BLURAY and DVD in that order, each built with getComparator(false).
	 */
	public static final pComparator COMPARATOR_ASCENDING = new pComparator();
	/**
	 * Orders entries for web playlists; it leaves out FHDVIDEO and builds each comparator with
	 * getComparator(true).
	 */
	public static final pComparator COMPARATOR_ASCENDING_WEB = new pComparator();

	static {
		pObjectProviders.getDefaultInstance("thumbnail.file")
				.addObjectProvider(pMovies_Movie.class, DEFAULT_PROVIDER_THUMBNAIL_FILE_WITH_CHILDREN);

		COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.FHDVIDEO.getComparator(false));
		COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.HDVIDEO.getComparator(false));
		COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.BLURAY.getComparator(false));
		COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.DVD.getComparator(false));

		COMPARATOR_ASCENDING_WEB.add(pMediaUtil.METADATA_TYPE.HDVIDEO.getComparator(true));
		COMPARATOR_ASCENDING_WEB.add(pMediaUtil.METADATA_TYPE.BLURAY.getComparator(true));
		COMPARATOR_ASCENDING_WEB.add(pMediaUtil.METADATA_TYPE.DVD.getComparator(true));

		pStringProviders.getDefaultInstance("metadata.adult", false)
				.addStringProvider(pMovies_Movie.class, DEFAULT_PROVIDER_BOOLEAN_FIRST_CHILDREN);
		// Backdrops, images and posters are returned as lists from handlers that are created on
		// first access, so registering these providers allocates no handlers.
		pObjectProviders.getDefaultInstance("metadata.backdrops")
				.addObjectProvider(pMovies_Movie.class, new pObjectProviders.pObjectProvider<pMovies_Movie>() {
					@Override
					public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMovies_Movie p_object) {
						return p_object.getBackdrops();
					}
				});
		pStringProviders.getDefaultInstance("metadata.description", false)
				.addStringProvider(pMovies_Movie.class, DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
		pStringProviders.getDefaultInstance("metadata.description.long", false)
				.addStringProvider(pMovies_Movie.class, DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
		pObjectProviders.getDefaultInstance("metadata.images")
				.addObjectProvider(pMovies_Movie.class, new pObjectProviders.pObjectProvider<pMovies_Movie>() {
					@Override
					public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMovies_Movie p_object) {
						return p_object.getImages();
					}
				});
		pStringProviders.getDefaultInstance("metadata.imdb.id", false)
				.addStringProvider(pMovies_Movie.class, DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
		pObjectProviders.getDefaultInstance("metadata.posters")
				.addObjectProvider(pMovies_Movie.class, new pObjectProviders.pObjectProvider<pMovies_Movie>() {
					@Override
					public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMovies_Movie p_object) {
						return p_object.getPosters();
					}
				});
		pStringProviders.getDefaultInstance("metadata.title", false)
				.addStringProvider(pMovies_Movie.class, DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
		pStringProviders.getDefaultInstance("metadata.title.alt", false)
				.addStringProvider(pMovies_Movie.class, DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
		pStringProviders.getDefaultInstance("metadata.title.group", false)
				.addStringProvider(pMovies_Movie.class, DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
		pStringProviders.getDefaultInstance("metadata.title.sort", false)
				.addStringProvider(pMovies_Movie.class, DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
		pStringProviders.getDefaultInstance("metadata.year", false)
				.addStringProvider(pMovies_Movie.class, DEFAULT_PROVIDER_STRING_WITH_CHILDREN);
		// Work on a movie is labelled with the type, a space and the group name, so the result
		// always starts with "Movie ".
		new pStringProviders.pDefaultStringProvider<pMovies_Movie>("thread.name", pMovies_Movie.class) {
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMovies_Movie p_object) {
				return pStringUtil.concat(p_object.getType(), " ", p_object.getName());
			}
		}.register();
	}

	/**
	 * Group key whose equality tolerates case, ampersand spelling, separators, a "The Movie" part
	 * and a leading "The " on one side, and then compares the additional names through
	 * pMusic_Album.albumEquals.
	 */
	public static class pMovieGroupKey extends pMediaLibrary.pGroupKey_Default.pGroupKey_Mutable {
		/**
		 * Normalized form of getName(), filled by initImpl when the name changes or lazily by
		 * equals.
		 */
		private String m_comparable_title;

		public pMovieGroupKey(pMediaLibrary p_library, String p_name, String p_additional) {
			super(p_library, p_name, p_additional);
		}

		@Override
		protected void initImpl(pMediaLibrary p_library, String p_name, String p_additional) {
			// The old name is read before super.initImpl replaces it, so the normalized title is
			// recomputed only when the name actually changes.
			String i_old = getName();
			super.initImpl(p_library, p_name, p_additional);
			if (!pString.equals(i_old, p_name)) {
				m_comparable_title = comparableTitle(getName());
			}
		}

		@Override
		public boolean equals(Object p_obj) {
			// When the superclass comparison fails, a normalized title match is tried, and only
			// matching titles go on to the additional-name check; an argument that is not a
			// pGroupKey is never equal.
			if (super.equals(p_obj))
				return true;
			if (p_obj instanceof pMediaLibrary.pGroupKey) {
				if (m_comparable_title == null) {
					m_comparable_title = comparableTitle(getName());
				}
				if (titleEqualsImpl(m_comparable_title, ((pMediaLibrary.pGroupKey) p_obj).getName())) {
					return pMusic_Album.albumEquals(getMediaLibrary(), getAdditionalName(),
							((pMediaLibrary.pGroupKey) p_obj).getAdditionalName());
				}
			} else
				return false;
			return false;
		}

		/**
		 * Both arguments are normalized and must be non-null, because comparableTitle reads their
		 * length.
		 */
		public static boolean titleEquals(String p_a, String p_b) {
			return titleEqualsImpl(comparableTitle(p_a), p_b);
		}

		private static boolean titleEqualsImpl(String p_a, String p_b) {
			// p_a is already a comparable title
			String i_a = p_a;
			String i_b = comparableTitle(p_b);
			// Full normalized titles are compared first; then a leading "The " is allowed on
			// exactly one side by comparing from offset 4 on that side, e.g. "The Matrix" and
			// "Matrix" become "the matrix" and "matrix", and the second check compares "matrix"
			// with "matrix".
			if (pHumanText.pTextMatching.equals(i_a, 0, i_a.length(), i_b, 0, i_b.length()))
				return true;

			boolean i_thea = pString.startsWithIgnoreCase(i_a, "The ");
			boolean i_theb = pString.startsWithIgnoreCase(i_b, "The ");
			if (i_thea && !i_theb && pHumanText.pTextMatching.equals(i_a, "The ".length(), i_a.length(), i_b, 0, i_b.length()))
				return true;

			if (!i_thea && i_theb && pHumanText.pTextMatching.equals(i_a, 0, i_a.length(), i_b, "the ".length(), i_b.length()))
				return true;

			return false;
		}

		// Lower-cases the title, turns '&' into "and", drops "The Movie" and collapses separators into single spaces.
		public static String comparableTitle(String p_a) {
			// The builder is created only at the first character that changes the output; until
			// then the prefix of p_a holds only lowercase letters, digits and single inner spaces,
			// so copying it verbatim is correct.
			pBaseStringBuilder i_result = null;
			int i_len = p_a.length();
			char c = 0;
			char prev = 0;
			for (int i = 0; i < i_len; ++i) {
				prev = c;
				c = p_a.charAt(i);
				// An ampersand becomes "and " with a space before it when needed; in "Fast &
				// Furious" the space after the ampersand is swallowed because the builder already
				// ends in a space, giving "fast and furious".
				if (c == '&') {
					if (i_result == null) {
						i_result = new pBaseStringBuilder(i_len);
						i_result.append(p_a, 0, i);
					}
					if (i_result.length() > 0 && i_result.charAt(i_result.length() - 1) != ' ') {
						i_result.append(' ');
					}
					i_result.append("and ");
					continue;
				}
				// All nine characters of "The Movie" are skipped and one space is left in their
				// place, so "Barbie: The Movie" ends as "barbie" after trimming.
				if (pCharSequenceUtil.startsWith(p_a, i, i_len, "The Movie")) {
					if (i_result == null) {
						i_result = new pBaseStringBuilder(i_len);
						i_result.append(p_a, 0, i);
					}
					if (i_result.length() > 0 && i_result.charAt(i_result.length() - 1) != ' ') {
						i_result.append(' ');
					}
					i += "The Movie".length() - 1;
					continue;
				}
				if (Character.isLowerCase(c)) {
					if (i_result != null) {
						i_result.append(c);
					}
					continue;
				}
				if (Character.isLetter(c)) {
					if (i_result == null) {
						i_result = new pBaseStringBuilder(i_len);
						i_result.append(p_a, 0, i);
					}
					i_result.append((char) Character.toLowerCase(c));
					continue;
				}
				// Digits are kept; every other character, punctuation included, becomes at most
				// one space.
				if ('0' <= c && c <= '9') {
					if (i_result != null) {
						i_result.append(c);
					}
				} else {
					// A single space after a non-space character can stay in p_a while no builder
					// exists; a leading space or a second space in a row forces the builder so
					// that it can be dropped.
					if (c == ' ' && i_result == null && i > 0 && prev != ' ')
						continue;
					if (i_result == null) {
						i_result = new pBaseStringBuilder(i_len);
						i_result.append(p_a, 0, i);
					}
					if (i_result.length() > 0 && i_result.charAt(i_result.length() - 1) != ' ') {
						i_result.append(' ');
					}
				}
			}
			// Trims spaces that the loop left at either end; when no builder was made, p_a.trim()
			// removes a trailing space that the loop skipped.
			if (i_result != null) {
				while (i_result.length() > 0 && i_result.charAt(0) == ' ') {
					i_result.delete(0, 1);
				}
				while (i_result.length() > 0 && i_result.charAt(i_result.length() - 1) == ' ') {
					i_result.delete(i_result.length() - 1, i_result.length());
				}
			}
			return (i_result != null) ? i_result.toString() : p_a.trim();
		}
	}

	/**
	 * Seeds metadata.title and metadata.year from the key's name and additional name, so the group
	 * carries the key's title and year as its own values.
	 */
	public pMovies_Movie(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs,
			pMediaLibrary.pGroupKey p_key, String p_id) {
		super(p_list, p_docs, p_key, p_id);
		putValue("metadata.title", p_key.getName());
		putValue("metadata.year", p_key.getAdditionalName());
	}

	@Override
	public boolean isMainContainer() {
		return true;
	}

	@Override
	public String getType() {
		return "Movie";
	}

	/**
	 * Each image handler is disposed and cleared before the superclass cleanup; a later getter
	 * call would create a fresh handler.
	 */
	@Override
	public void dispose() {
		if (m_handler_backdrops != null) {
			m_handler_backdrops.dispose();
		}
		m_handler_backdrops = null;
		if (m_handler_images != null) {
			m_handler_images.dispose();
		}
		m_handler_images = null;
		if (m_handler_posters != null) {
			m_handler_posters.dispose();
		}
		m_handler_posters = null;
		super.dispose();
	}

	private pHandler_ObjectImages m_handler_backdrops;

	/**
	 * The three image getters share this lazy pattern, each bound to its own metadata URI key.
	 */
	private pSimpleList getBackdrops() {
		if (m_handler_backdrops == null) {
			m_handler_backdrops = new pHandler_ObjectImages(this, "metadata.backdrop.uris");
		}
		return m_handler_backdrops.getImages();
	}

	private pHandler_ObjectImages m_handler_images;

	private pSimpleList getImages() {
		if (m_handler_images == null) {
			m_handler_images = new pHandler_ObjectImages(this, "metadata.image.uris");
		}
		return m_handler_images.getImages();
	}

	private pHandler_ObjectImages m_handler_posters;

	private pSimpleList getPosters() {
		if (m_handler_posters == null) {
			m_handler_posters = new pHandler_ObjectImages(this, "metadata.poster.uris");
		}
		return m_handler_posters.getImages();
	}

	@Override
	public pPlaylist toPlaylist(Map<String, Object> p_options) {
		// The build runs under m_lock_playlist so concurrent callers share one cached playlist;
		// null options with nothing cached return null and cache nothing.
		synchronized (m_lock_playlist) {
			if (m_playlist == null) {
				if (p_options == null)
					return null;

				// A group with exactly one document gets a single-document playlist instead of a
				// file list.
				if (size() == 1) {
					return m_playlist = new pSingleDocumentPlaylist((pMediaLibrary.pMediaDocument) elementAt(0));
				}
				// The local option is checked first, so when both options are set the local order
				// wins; when neither is set, the local order is used as well.
				if (PLAYLIST_OPTION_LOCAL.getBoolean(p_options)) {
					m_playlist = new pPlaylistFileListDocument(getObjectList(COMPARATOR_ASCENDING));
				} else
				if (PLAYLIST_OPTION_WEB.getBoolean(p_options)) {
					m_playlist = new pPlaylistFileListDocument(getObjectList(COMPARATOR_ASCENDING_WEB));
				} else {
					m_playlist = new pPlaylistFileListDocument(getObjectList(COMPARATOR_ASCENDING));
				}
				// Looping a track and shuffling are switched off when the playlist has more than
				// one entry.
				if (m_playlist.size() > 1) {
					((pPlaylistFileListDocument) m_playlist).putValue(pMediaUtil.PNAME_USER_LOOP_TRACK.getName(), false);
					((pPlaylistFileListDocument) m_playlist).putValue(pMediaUtil.PNAME_USER_SHUFFLE.getName(), false);
				}
			}
			return m_playlist;
		}
	}

	/**
	 * The year comes from metadata.year, or from a findMetadata lookup for YEAR when that value is
	 * absent; the name passes metadata.title.group first to pString.selectValid, with
	 * metadata.title as the alternative.
	 */
	public static pMediaLibrary.pGroupKey getMovieGroupKey(pMovies_Media p_media) {
		Object i_year = p_media.getValue("metadata.year");
		if (i_year == null) {
			i_year = p_media.getMediaLibrary().findMetadata(p_media, pMediaUtil.METADATA_TYPE.YEAR.getAsyncID());
		}
		return new pMovieGroupKey(p_media.getMediaLibrary(),
				pString.selectValid(pString.valueOf(p_media.getValue("metadata.title.group"), null),
						pString.valueOf(p_media.getValue("metadata.title"), null)),
				pString.valueOf(i_year, null));
	}

}
