/*
 * Holds media metadata as a map from keys to values, where most values are strings but some are
 * typed objects: a Boolean for hasvideo, a Dimension, a pDuration, a chapter list and a track
 * list. put cleans incoming text for each key and removes any key whose value ends up empty.
 * Language lists live in a separate map and take precedence over the main map in getString.
 * getString also builds some values on request: a default type, a short form of the track list,
 * and a JSON array of chapters. size and getKey list the keys in a fixed order: stored keys first,
 * then an implicit type key, then language keys.
 */
package tv.selridor.fwrk.media.impl;

import java.awt.Dimension;
import java.io.File;
import java.util.HashMap;
import java.util.Set;

import tv.selridor.fwrk.img.pImageSource;
import tv.selridor.fwrk.media.data.pDefaultMediaChapter;
import tv.selridor.fwrk.media.data.pDefaultMediaChapterList;
import tv.selridor.fwrk.media.data.pMediaChapter;
import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.string.pJSON;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pMapUtil;

public class pMetadataImpl implements pMetadata, pFileUtil.pFileContainer {

	private HashMap<CharSequence, Object> m_data = new HashMap<CharSequence, Object>();

	/**
	 * Created on the first addLanguage call. When a list exists for a key, getString returns that
	 * list's text instead of the value in m_data.
	 */
	private HashMap<String, pStringList.pStringListImpl> m_data_langs; // filled lazily

	private pImageSource m_cover_data;
	private pImageSource m_small_cover_data;
	private boolean m_flag_cover_changed = false;
	/**
	 * A value of -1 means unset, and getDurationMS then falls back to the stored pDuration.
	 */
	private long m_duration_ms = -1;

	/**
	 * Index 0 stays null and the static block fills indices 1 to 99. addChapter can then reuse a
	 * 1-based default name without building a new string.
	 */
	private static final String[] m_chapter_names = new String[100];

	public boolean hasVideo() {
		// An absent entry yields the fallback of false.
		return pBooleanUtil.convert(m_data.get("hasvideo"), false);
	}

	public void setHasVideo(boolean p_set) {
		m_data.put("hasvideo", p_set ? Boolean.TRUE : Boolean.FALSE);
	}

	public void put(String p_key, String p_value) {
		if (!pString.isValid(p_key))
			return;
		// The raw value is the only one stored untrimmed.
		if (p_value != null && !p_key.equals("raw"))
			p_value = p_value.trim();
		if (p_key.equals("metadata.tv.episode")) {
			// An episode of "0" counts as no episode, so the check further down removes the key.
			if (p_value != null && p_value.equals("0")) {
				p_value = null;
			}
		} else if (p_key.equals("metadata.length")) {
			// Stored as a pDuration only: the text must not replace it under the same key.
			setDuration(pString.isValid(p_value) ? pDuration.getInstance(p_value)
					: null);
			return;
		} else if (p_key.equals("metadata.channels")) {
			// Channel names become counts regardless of case, so "stereo" is stored as "2". Other
			// values such as "7.1" pass through unchanged.
			if (pString.equalsIgnoreCase(p_value, "Stereo")) {
				p_value = "2";
			}
			if (pString.equalsIgnoreCase(p_value, "Mono")) {
				p_value = "1";
			}
			if (pString.equalsIgnoreCase(p_value, "5.1")) {
				p_value = "6";
			}
		}
		// A null or empty value deletes the key, so put(key, "") is the way to clear an entry.
		if (!pString.isValid(p_value)) {
			m_data.remove(p_key);
		} else {
			m_data.put(p_key, p_value);
		}
	}

	public void add(String p_key, String p_value) {
		// Merges p_value into the existing pipe-separated list. For example, "Rock|Pop" plus
		// "Jazz" gives "Rock|Pop|Jazz", while adding "Pop" leaves "Rock|Pop" unchanged.
		put(p_key, genAddValue(p_key, p_value).toString());
	}

	public CharSequence genAddValue(String p_key, String p_value) {
		// An invalid key or value returns the current value untouched, which may be null.
		if (!pString.isValid(p_key)) {
			return getString(p_key);
		}
		if (!pString.isValid(p_value)) {
			return getString(p_key);
		}
		pArrayListUtil.pArrayList<String> i_result = (pArrayListUtil.pArrayList<String>) new pArrayListUtil.pOptimizedArrayList();
		String i_ovalue = getString(p_key);
		if (i_ovalue != null) {
			String i_genre = null;
			int[] i_data = new int[1];
			while ((i_genre = pStringTrimTokenizer.nextToken(i_ovalue, '|',
					i_data)) != null) {
				// "(Unknown)" tokens are dropped and repeated tokens collapse to one. For example,
				// "(Unknown)|Rock|Rock" plus "Pop" gives "Rock|Pop".
				if (i_genre.equals("(Unknown)")) {
					continue;
				}
				if (!i_result.contains(i_genre)) {
					i_result.add(i_genre);
				}
			}
		}
		if (!i_result.contains(p_value)) {
			i_result.add(p_value);
		}
		return pString.format(i_result, '|');
	}

	public String getString(CharSequence p_key) {
		Object i_value = m_data.get(p_key);
		// A missing type defaults to "Video" or "Music" according to hasVideo. This default is
		// returned before the language lists are checked.
		if (p_key.equals("metadata.type")) {
			if (i_value == null) {
				return hasVideo() ? "Video" : "Music";
			}
		}
		// A language list for this key overrides anything stored in m_data.
		if (m_data_langs != null) {
			pStringList.pStringListImpl i_list = m_data_langs.get(p_key);
			if (i_list != null) {
				return i_list.toString();
			}
		}
		// An empty track list, or a value that is not a track list, falls through to the plain
		// string conversion at the end.
		if (p_key.equals("metadata.tracks")) {
			i_value = m_data.get("metadata.tracks");
			if (i_value == null) {
				return null;
			}
			pMediaTrackList i_list = (i_value instanceof pMediaTrackList) ? (pMediaTrackList) i_value
					: null;
			if (i_list != null && i_list.size() > 0) {
				return i_list.toShortString();
			}
		}
		// getChapterList stores an empty list when none exists, so reading this key adds an entry
		// to m_data and raises size by one. With no chapters the result is "[]".
		if (p_key.equals("metadata.chapters.json")) {
			pDefaultMediaChapterList i_chapters = getChapterList();
			if (i_chapters != null) {
				StringBuilder i_result = new StringBuilder();
				i_result.append('[');
				int i_len = i_chapters.size();
				for (int i = 0; i < i_len; i++) {
					pMediaChapter i_chapter = i_chapters.getChapter(i);
					if (i > 0) {
						i_result.append(',');
					}
					i_result.append("{\"name\":\"");
					pJSON.appendJSON(i_result, i_chapter.getName(null));
					i_result.append("\",\"startms\":");
					i_result.append(i_chapter.getStartPosition());
					i_result.append(",\"start\":\"");
					// Dividing by 1000 drops the milliseconds. A start of 90500 ms is formatted
					// from 90 seconds, while startms keeps the exact 90500.
					i_result.append(pDuration.toClockString(i_chapter
							.getStartPosition() / 1000));
					i_result.append("\",\"enabled\":");
					i_result.append(i_chapter.enabled());
					i_result.append(",\"hidden\":");
					i_result.append(i_chapter.hidden());
					i_result.append('}');
				}
				i_result.append(']');
				return i_result.toString();
			}
		}
		// Any other key gives the string form of the stored object, or null when the key is
		// absent.
		return pString.valueOf(i_value, null);
	}

	public Dimension getDimension() {
		Object i_result = m_data.get("metadata.dimension");
		return (i_result instanceof Dimension) ? (Dimension) i_result : null;
	}

	public void setDimension(Dimension p_dimension) {
		// A negative width or height clears the dimension, but zero values are kept.
		if (p_dimension != null && p_dimension.getWidth() >= 0
				&& p_dimension.getHeight() >= 0) {
			m_data.put("metadata.dimension", p_dimension);
		} else {
			m_data.remove("metadata.dimension");
		}
	}

	/**
	 * Sets the width of the dimension, keeping its height (0 when there is no dimension yet).
	 */
	public void setWidth(int p_width) {
		Dimension i_dim = getDimension();
		// A negative width ends up removing the whole dimension through setDimension, including
		// the height it already held.
		setDimension(new Dimension(p_width, i_dim != null ? (int) i_dim.getHeight() : 0));
	}

	/**
	 * Sets the height of the dimension, keeping its width (0 when there is no dimension yet).
	 */
	public void setHeight(int p_height) {
		Dimension i_dim = getDimension();
		setDimension(new Dimension(i_dim != null ? (int) i_dim.getWidth() : 0, p_height));
	}

	public long getDurationMS() {
		// An explicit value from setDurationMS takes precedence. The result is 0 when neither that
		// value nor a pDuration is set.
		if (m_duration_ms >= 0) {
			return m_duration_ms;
		}
		pDuration i_duration = getDuration();
		if (i_duration != null) {
			return i_duration.getMilliseconds();
		}
		return 0;
	}

	public void setDurationMS(long p_duration) {
		m_duration_ms = p_duration;
	}

	public pDuration getDuration() {
		Object i_result = m_data.get("metadata.length");
		return (i_result instanceof pDuration) ? (pDuration) i_result : null;
	}

	public void setDuration(pDuration p_duration) {
		// Durations of zero or less are removed, so getDuration then returns null.
		if (p_duration != null && p_duration.getMilliseconds() > 0) {
			m_data.put("metadata.length", p_duration);
		} else {
			m_data.remove("metadata.length");
		}
	}

	public pImageSource getCoverData() {
		return m_cover_data;
	}

	public void setCoverData(pImageSource p_source) {
		m_cover_data = p_source;
	}

	public pImageSource getSmallCoverData() {
		return m_small_cover_data;
	}

	public void setSmallCoverData(pImageSource p_source) {
		m_small_cover_data = p_source;
	}

	public boolean coverRequiresSaving() {
		// This flag changes only through setCoverRequiresSaving; setCoverData and
		// setSmallCoverData leave it as it is.
		return m_flag_cover_changed;
	}

	public void setCoverRequiresSaving(boolean p_set) {
		m_flag_cover_changed = p_set;
	}

	public Set<String> getSupportedKeys() {
		return null;
	}

	public boolean isEmpty() {
		// The small cover, the language lists and m_duration_ms are not considered here.
		if (m_cover_data == null && m_data.size() < 1) {
			return true;
		}
		return false;
	}

	public void clearLanguage(String p_key) {
		if (m_data_langs == null) {
			return;
		}
		pStringList.pStringListImpl i_list = m_data_langs.get(p_key);
		if (i_list != null) {
			// The entry is replaced by a new empty list rather than removed. The key therefore
			// stays in m_data_langs, and getString keeps returning that empty list's text instead
			// of falling back to m_data.
			m_data_langs.put(p_key, i_list = new pStringList.pStringListImpl(p_key, '|'));
		}
	}

	public String addLanguage(String p_key, String i_new) {
		if (!pString.isValid(i_new)) {
			return null;
		}
		// Input that canonicalize turns into an empty or null value is rejected by the check that
		// follows.
		i_new = pLocaleUtil.getDefaultInstance().canonicalize(i_new);
		if (!pString.isValid(i_new)) {
			return null;
		}
		if (m_data_langs == null) {
			m_data_langs = new HashMap<String, pStringList.pStringListImpl>();
		}
		pStringList.pStringListImpl i_list = m_data_langs.get(p_key);
		if (i_list == null) {
			m_data_langs.put(p_key, i_list = new pStringList.pStringListImpl(p_key, '|'));
		}
		if (!i_list.contains(i_new)) {
			i_list.add(i_new);
		}
		// Removes the plain value under the key, leaving the language list as the only source for
		// getString.
		put(p_key, "");
		return i_new;
	}

	public String addLanguage(String p_key, CharSequence i_new, int p_start,
			int p_end) {
		// Same as the single-string overload, but it reads only the characters from p_start to
		// p_end of i_new.
		if (!pString.isValid(i_new, p_start, p_end)) {
			return null;
		}
		String i_lang = pLocaleUtil.getDefaultInstance().canonicalize(
				i_new.toString(), p_start, p_end);
		if (!pString.isValid(i_lang)) {
			return null;
		}
		if (m_data_langs == null) {
			m_data_langs = new HashMap<String, pStringList.pStringListImpl>();
		}
		pStringList.pStringListImpl i_list = m_data_langs.get(p_key);
		if (i_list == null) {
			m_data_langs.put(p_key, i_list = new pStringList.pStringListImpl(p_key, '|'));
		}
		if (!i_list.contains(i_lang)) {
			i_list.add(i_lang);
		}
		put(p_key, "");
		return i_lang;
	}

	@Override
	public String toString() {
		StringBuilder i_result = new StringBuilder();
		i_result.append("has video: ");
		i_result.append(hasVideo());
		i_result.append("\ndimension: ");
		i_result.append(getDimension());
		i_result.append("\nduration: ");
		i_result.append(getDuration());
		i_result.append(pMapUtil.toString(m_data));
		i_result.append(pMapUtil.toString(m_data_langs));
		if (m_cover_data != null) {
			i_result.append("\ncover: [BLOB]");
		}
		if (m_small_cover_data != null) {
			i_result.append("\nsmall cover: [BLOB]");
		}
		i_result.append("\ncover requires saving: ");
		i_result.append(coverRequiresSaving());
		i_result.append("\nsupported keys: [ ");
		i_result.append(pString.format(getSupportedKeys(), ", "));
		i_result.append(" ]");
		// Reads m_data directly so that printing does not create an empty chapter list the way
		// getString would.
		if (m_data.get("metadata.chapters.json") != null) {
			i_result.append('\n');
			i_result.append("metadata.chapters.json");
			i_result.append(": ");
			i_result.append(getString("metadata.chapters.json"));
		}
		return i_result.toString() + "\n";
	}

	static {
		for (int i = 1; i < m_chapter_names.length; i++) {
			m_chapter_names[i] = "Chapter " + i;
		}
	}

	/**
	 * Returns null when the key already holds another type, such as a string set through put. In
	 * that case both addChapter methods do nothing.
	 */
	private pDefaultMediaChapterList getChapterList() {
		Object i_list = m_data.get("metadata.chapters.json");
		if (i_list == null) {
			m_data.put("metadata.chapters.json",
					i_list = new pDefaultMediaChapterList());
		}
		if (!(i_list instanceof pDefaultMediaChapterList)) {
			return null;
		}
		return (pDefaultMediaChapterList) i_list;
	}

	public void addChapter(String p_name, long p_start) {
		pDefaultMediaChapterList i_list = getChapterList();
		if (i_list == null) {
			return;
		}
		if (!pString.isValid(p_name)) {
			// The default name follows the 1-based position: a list of 2 chapters names the next
			// one "Chapter 3". From 99 chapters on the name is built on the spot, for example
			// "Chapter 100".
			p_name = i_list.size() + 1 < m_chapter_names.length ? m_chapter_names[i_list
					.size() + 1] : "Chapter " + (i_list.size() + 1);
		}
		addChapter(new pDefaultMediaChapter(p_name, p_start));
	}

	public void addChapter(pMediaChapter p_chapter) {
		if (p_chapter == null) {
			return;
		}
		pDefaultMediaChapterList i_list = getChapterList();
		if (i_list == null) {
			return;
		}
		i_list.addChapter(p_chapter);
	}

	public pMediaTrackList getMediaTrackList() {
		Object i_result = m_data.get("metadata.tracks");
		// Any value under this key that is not a track list is replaced by a new empty list, and
		// the new list is stored.
		if (!(i_result instanceof pMediaTrackList)) {
			m_data.put("metadata.tracks", i_result = new pMediaTrackList());
		}
		return (pMediaTrackList) i_result;
	}

	public File getFile() {
		return null;
	}

	public Object get(CharSequence p_key) {
		// The string form from getString comes first; the raw map value is returned only when
		// getString yields null.
		Object i_result = getString(p_key);
		if (i_result == null) {
			return m_data.get(p_key);
		} else {
			return i_result;
		}
	}

	public int size() {
		int n = m_data.size();
		// Counts the implicit type key that getString supplies when no type is stored.
		if (m_data.get("metadata.type") == null) {
			n++;
		}
		if (m_data_langs != null) {
			n += m_data_langs.size();
		}
		return n;
	}

	public CharSequence getKey(int i) {
		int n = m_data.size();
		// Stored keys come in HashMap iteration order, so indices stay stable only while the map
		// is unchanged. toArray is rebuilt on every call.
		if (i < m_data.size()) {
			return (CharSequence) m_data.keySet().toArray()[i];
		}
		if (m_data.get("metadata.type") == null) {
			// the implicit type key follows the stored keys
			if (i == n) {
				return "metadata.type";
			}
			n++;
		}
		// Language keys follow the stored keys and the implicit type key. For example, with 3
		// stored keys and no type, index 4 is the first language key.
		if (m_data_langs != null && i >= n && i < n + m_data_langs.size()) {
			return (CharSequence) m_data_langs.keySet().toArray()[i - n];
		} else {
			return null;
		}
	}
}
