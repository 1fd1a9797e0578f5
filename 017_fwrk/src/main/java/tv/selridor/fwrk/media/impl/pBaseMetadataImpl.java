/*
 * Keeps media metadata in a small hash map keyed by character sequences. The values are trimmed
 * strings or typed objects: a Boolean video flag, a Dimension, a pDuration, a chapter list and a
 * track list. put normalises a few keys before storing and removes the key when the value is not
 * valid. A second, lazily created map holds per-key language lists; getString prefers those lists
 * and also builds some values itself: a default type, a short track text and chapter JSON. size
 * and getKey expose stored keys, then an implicit type key, then language keys, as one indexed
 * sequence.
 */
package tv.selridor.fwrk.media.impl;

import java.awt.Dimension;
import java.io.File;
import java.util.Set;

import tv.selridor.fwrk.img.pImageSource;
import tv.selridor.fwrk.media.data.pDefaultMediaChapter;
import tv.selridor.fwrk.media.data.pDefaultMediaChapterList;
import tv.selridor.fwrk.media.data.pMediaChapter;
import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pJSON;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pSmallHashMap_WithHashIndex;

public class pBaseMetadataImpl implements pMetadata, pFileUtil.pFileContainer {
    /**
     * Holds every stored value, so getters that expect a Dimension, pDuration or list check the
     * type with instanceof before casting.
     */
    private final pSmallHashMap_WithHashIndex<CharSequence, Object> m_data = new pSmallHashMap_WithHashIndex<CharSequence, Object>();
    /**
     * Stays null until the first addLanguage call; each list it holds joins its entries with '|'.
     */
    private pSmallHashMap_WithHashIndex<CharSequence, pStringList.pStringListImpl> m_data_langs;

    /**
     * Index 0 stays null; indices 1 to 99 are filled with "Chapter 1" to "Chapter 99" so
     * addChapter can reuse the names instead of building them.
     */
    private static final String[] m_chapter_names = new String[100];

    static {
        for (int i = 1; i < m_chapter_names.length; i++) {
            m_chapter_names[i] = "Chapter ".concat(pString.toString(i));
        }
    }

    @Override
    public boolean hasVideo() {
        // Reads the flag stored by setHasVideo, with false as the fallback when nothing is stored.
        return pBooleanUtil.convert(m_data.get("hasvideo"), false);
    }

    @Override
    public void setHasVideo(final boolean p_set) {
        // The flag lives in the same map as the other entries, so it counts in size and is listed
        // by getKey.
        m_data.put("hasvideo", p_set ? Boolean.TRUE: Boolean.FALSE);
    }

    @Override
    public void put(String p_key, String p_value) {
        // Puts with an invalid key are ignored.
        if (!pString.isValid(p_key)) return;

        // Only the "raw" key keeps its value untouched; every other value is trimmed before the
        // checks below.
        if (p_value != null && !p_key.equals("raw")) {
            p_value = p_value.trim();
        }

        if (p_key.equals("metadata.tv.episode")) {
            // An episode of "0" counts as no value, so it is handled like a clear request.
            if (p_value != null && p_value.equals("0")) {
                p_value = null;
            }
        } else if (p_key.equals("metadata.length")) {
            // The length is stored as a parsed pDuration through setDuration, which drops
            // non-positive durations; the return skips storing the text.
            setDuration(pString.isValid(p_value) ? pDuration.getInstance(p_value): (pDuration) null);
            return;
        } else if (p_key.equals("metadata.channels")) {
            // Channel words become counts, ignoring case: "Stereo" gives "2", "Mono" gives "1",
            // "5.1" gives "6".
            if (pString.equalsIgnoreCase(p_value, "Stereo")) p_value = "2";
            if (pString.equalsIgnoreCase(p_value, "Mono")) p_value = "1";
            if (pString.equalsIgnoreCase(p_value, "5.1")) p_value = "6";
        }

        // An invalid value removes the key, so put also serves to clear entries.
        if (!pString.isValid(p_value)) {
            m_data.remove(p_key);
        } else {
            m_data.put(p_key, p_value);
        }
    }


    /**
     * Merges the value into the key's '|' separated list and stores the joined result through put.
     */
    public void add(final String p_key, final String p_value) {
        put(p_key, genAddValue(p_key, p_value).toString());
    }


    /**
     * Builds the merged list without storing it; if the key or value is invalid, it returns the
     * current value. For example, with "Rock|Pop" stored, adding "Jazz" gives "Rock|Pop|Jazz" and
     * adding "Pop" gives "Rock|Pop".
     */
    public CharSequence genAddValue(final String p_key, final String p_value) {
        if (!pString.isValid(p_key)) return getString(p_key);
        if (!pString.isValid(p_value)) return getString(p_key);

        final pArrayListUtil.pArrayList<String> i_result = new pArrayListUtil.pOptimizedArrayList<String>();

        final String i_ovalue = getString(p_key);
        if (i_ovalue != null) {
            String i_genre = null;
            final int[] i_data = new int[1];  // holds the tokenizer position

            while ((i_genre = pStringTrimTokenizer.nextToken(i_ovalue, '|', i_data)) != null) {
                // Existing tokens equal to pMediaUtil.UNKNOWN are dropped, and repeated tokens
                // collapse to their first occurrence.
                if (i_genre.equals(pMediaUtil.UNKNOWN) || i_result.contains(i_genre)) continue;
                i_result.add(i_genre);
            }
        }
        if (!i_result.contains(p_value)) {
            i_result.add(p_value);
        }

        return pString.format(i_result, '|');
    }


    @Override
    public String getString(final CharSequence p_key) {
        // The checks below run in order: default type, language list, track list, chapter JSON,
        // and finally the plain stored value.
        Object i_value = m_data.get(p_key);

        // An unset type is derived from the video flag: "Video" when hasVideo is true, otherwise
        // "Music".
        if (p_key.equals("metadata.type") && i_value == null) {
            return hasVideo() ? "Video": "Music";
        }

        // A language list for the key wins over any value stored in m_data under the same key.
        if (m_data_langs != null) {
            final pStringList.pStringListImpl i_list = m_data_langs.get(p_key);
            if (i_list != null) {
                return i_list.toString();
            }
        }

        if (p_key.equals("metadata.tracks")) {
            i_value = m_data.get("metadata.tracks");
            if (i_value == null) return null;
            // If the stored value is not a track list, or the list is empty, control falls through
            // and returns the stored value's string form.
            final pMediaTrackList i_list = i_value instanceof pMediaTrackList ? (pMediaTrackList) i_value: (pMediaTrackList) null;
            if (i_list != null && i_list.size() > 0) return i_list.toShortString();
        }

        // getChapterList stores an empty list when none exists, so asking for this key creates one
        // and yields "[]". Each chapter becomes an object with an escaped name, startms, a clock
        // string built from whole seconds (90500 ms gives 90 seconds), and the enabled and hidden
        // flags.
        if (p_key.equals("metadata.chapters.json")) {
            final pDefaultMediaChapterList i_chapters = getChapterList();
            if (i_chapters != null) {
                final pBaseStringBuilder i_result = new pBaseStringBuilder();
                i_result.append('[');
                final int i_len = i_chapters.size();
                for (int i = 0; i < i_len; i++) {
                    final pMediaChapter i_chapter = i_chapters.getChapter(i);
                    if (i > 0) i_result.append(',');
                    i_result.append("{\"name\":\"");
                    final String i_name = i_chapter.getName(null);
                    pJSON.appendJSON(i_result, i_name, 0, i_name.length());
                    i_result.append("\",\"startms\":");
                    i_result.append(i_chapter.getStartPosition());
                    i_result.append(",\"start\":\"");
                    i_result.append(pDuration.toClockString(i_chapter.getStartPosition() / 1000L));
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

        // Keys with no entry give null.
        return pString.valueOf(i_value, null);
    }

    @Override
    public Dimension getDimension() {
        final Object i_result = m_data.get("metadata.dimension");
        // Any stored object that is not a Dimension reads as no dimension.
        return i_result instanceof Dimension ? (Dimension)i_result: (Dimension)null;
    }

    @Override
    public boolean hasDimension() {
        if (getDimension() == null) return false;
        return true;
    }

    @Override
    public int getWidth() {
        final Dimension i_dim = getDimension();
        // Width and height fall back to 0 when no dimension is stored.
        return i_dim != null ? (int) i_dim.getWidth(): 0;
    }

    @Override
    public int getHeight() {
        final Dimension i_dim = getDimension();
        return i_dim != null ? (int) i_dim.getHeight(): 0;
    }

    @Override
    public void setDimension(final Dimension p_dimension) {
        // A null dimension, or one with a negative width or height, clears the entry; zero sizes
        // are still stored.
        if ((p_dimension == null) || (p_dimension.getWidth() < 0) || (p_dimension.getHeight() < 0)) {
            m_data.remove("metadata.dimension");
        } else {
            try {
                m_data.put("metadata.dimension", p_dimension);
            } catch (ArrayIndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public pDuration getDuration() {
        final Object i_result = m_data.get("metadata.length");
        return i_result instanceof pDuration ? (pDuration)i_result: (pDuration)null;
    }

    @Override
    public void setDuration(final pDuration p_duration) {
        // A null or non-positive duration clears the length, so getDuration never returns a
        // duration of zero or less.
        if (p_duration == null || p_duration.getMilliseconds() <= 0) {
            m_data.remove("metadata.length");
        } else {
            m_data.put("metadata.length", p_duration);
        }
    }

    @Override
    public Set<String> getSupportedKeys() {
        return null;
    }

    public boolean isEmpty() {
        // Counts only m_data entries; language lists alone do not make this non-empty.
        if (m_data.size() < 1) return true;
        return false;
    }

    /**
     * Swaps an existing list for a new empty one; keys without a list are left alone and no map is
     * created.
     */
    public void clearLanguage(final String p_key) {
        if (m_data_langs == null) return;

        pStringList.pStringListImpl i_list = m_data_langs.get(p_key);
        if (i_list != null) {
            m_data_langs.put(p_key, i_list = new pStringList.pStringListImpl(p_key, '|'));
        }
    }

    /**
     * Canonicalises the code with the default locale util and returns null if the input or the
     * result is invalid. Otherwise it creates the map and list as needed, adds the code once, and
     * returns the canonical code.
     */
    public String addLanguage(final String p_key, String i_new) {
        if (!pString.isValid(i_new)) return null;
        i_new = pLocaleUtil.getDefaultInstance().canonicalize(i_new);
        if (!pString.isValid(i_new)) return null;

        if (m_data_langs == null) {
            m_data_langs = new pSmallHashMap_WithHashIndex<CharSequence, pStringList.pStringListImpl>();
        }

        pStringList.pStringListImpl i_list = m_data_langs.get(p_key);
        if (i_list == null) {
            m_data_langs.put(p_key, i_list = new pStringList.pStringListImpl(p_key, '|'));
        }

        if (!i_list.contains(i_new)) i_list.add(i_new);

        // Hands the key to put with an empty value; getString reads the language list before any
        // stored value in any case.
        put(p_key, "");
        return i_new;
    }

    /**
     * Same steps as the String overload, but only the characters from p_start to p_end of the
     * sequence are canonicalised.
     */
    public String addLanguage(final String p_key, CharSequence i_new, final int p_start, final int p_end) {
        if (!pString.isValid(i_new, p_start, p_end)) return null;

        final String i_lang = pLocaleUtil.getDefaultInstance().canonicalize(i_new.toString(), p_start, p_end);
        if (!pString.isValid(i_lang)) return null;

        if (m_data_langs == null) {
            m_data_langs = new pSmallHashMap_WithHashIndex<CharSequence, pStringList.pStringListImpl>();
        }

        pStringList.pStringListImpl i_list = m_data_langs.get(p_key);
        if (i_list == null) {
            m_data_langs.put(p_key, i_list = new pStringList.pStringListImpl(p_key, '|'));
        }

        if (!i_list.contains(i_lang)) i_list.add(i_lang);

        put(p_key, "");
        return i_lang;
    }

    @Override
    public String toString() {
        final pBaseStringBuilder i_result = new pBaseStringBuilder();
        i_result.append("has video: ");
        i_result.append(hasVideo());
        i_result.append("\ndimension: ");
        i_result.append(getDimension());
        i_result.append("\nduration: ");
        i_result.append(getDuration());
        i_result.append(m_data.toString());
        if (m_data_langs != null) i_result.append(m_data_langs.toString());
        i_result.append("\nsupported keys: [ ");
        pString.append(i_result, getSupportedKeys(), ", ");
        i_result.append(" ]");
        // Checks m_data directly so that building this text does not create an empty chapter list
        // through getChapterList.
        if (m_data.get("metadata.chapters.json") != null) {
            i_result.append('\n');
            i_result.append("metadata.chapters.json");
            i_result.append(": ");
            i_result.append(getString("metadata.chapters.json"));
        }
        i_result.append('\n');

        return i_result.toString();
    }

    /**
     * Stores an empty list on first use. It returns null when some other kind of value, such as a
     * string set through put, occupies the key, and callers then do nothing.
     */
    private pDefaultMediaChapterList getChapterList() {
        Object i_list = m_data.get("metadata.chapters.json");

        if (i_list == null) {
            m_data.put("metadata.chapters.json", i_list = new pDefaultMediaChapterList());
        }

        if (!(i_list instanceof pDefaultMediaChapterList)) return null;
        return (pDefaultMediaChapterList) i_list;
    }

    public void addChapter(final String p_name, final long p_start) {
        final pDefaultMediaChapterList i_list = getChapterList();
        if (i_list == null) return;

        // Unnamed chapters are numbered from the current count: with 2 chapters the name is
        // "Chapter 3". From 99 chapters on, the index passes the table, so the name is built with
        // concat.
        final String i_name = !pString.isValid(p_name) ? (i_list.size() + 1 < m_chapter_names.length ? m_chapter_names[i_list.size() + 1]: pStringUtil.concat("Chapter ", i_list.size() + 1)): p_name;
        addChapter(new pDefaultMediaChapter(i_name, p_start));
    }

    public void addChapter(final pMediaChapter p_chapter) {
        if (p_chapter == null) return;

        final pDefaultMediaChapterList i_list = getChapterList();
        if (i_list == null) return;

        i_list.addChapter(p_chapter);
    }


    /**
     * Any value under the key that is not a track list, including none, is replaced by a new empty
     * list, so the result is never null.
     */
    public pMediaTrackList getMediaTrackList() {
        Object i_result = m_data.get("metadata.tracks");
        if (!(i_result instanceof pMediaTrackList)) {
            m_data.put("metadata.tracks", i_result = new pMediaTrackList());
        }

        return (pMediaTrackList) i_result;
    }


    @Override
    public File getFile() {
        return null;
    }

    @Override
    public Object get(final CharSequence p_key) {
        // Values built or converted by getString come first; the raw stored object is returned
        // only when getString yields null.
        final Object i_result = getString(p_key);
        if (i_result == null) {
            return m_data.get(p_key);
        }
        return i_result;
    }

    @Override
    public int size() {
        int n = m_data.size();
        // Adds one for the implicit type entry when no type is stored, plus one per language key,
        // to match getKey.
        if (m_data.get("metadata.type") == null) n++;
        if (m_data_langs != null) n += m_data_langs.size();
        return n;
    }

    @Override
    public CharSequence getKey(final int i) {
        final int n = m_data.size();
        // With 3 stored keys, no type and 2 language keys: indices 0 to 2 give stored keys, 3
        // gives "metadata.type", 4 and 5 give language keys, and higher indices give null.
        if (i < m_data.size()) return m_data.getKey(i);
        // an implicit "metadata.type" entry follows the stored keys when it is not set explicitly
        final int i_type = m_data.get("metadata.type") == null ? 1 : 0;
        if (i_type == 1 && (i == n)) return "metadata.type";
        if ((m_data_langs != null) && ((i >= n + i_type) && (i < n + i_type + m_data_langs.size()))) {
            return m_data_langs.getKey(i - n - i_type);
        }

        return null;
    }

    @Override
    public pImageSource getCoverData() {
        return null;
    }

    /**
     * No cover data is kept, so the source passed here is ignored.
     */
    @Override
    public void setCoverData(final pImageSource p_source) {
    }

    @Override
    public pImageSource getSmallCoverData() {
        return null;
    }

    @Override
    public void setSmallCoverData(final pImageSource p_source) {
    }

}
