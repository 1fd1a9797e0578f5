/*
 * Answers per-file media queries (bit rate, channels, length, tags, artwork, duration, dimensions)
 * for MP4 files, mostly as display strings, and reports any failure as null. Every query goes
 * through loadTag, which sends MP4 audio to jaudiotagger via parseMp4Tag, caching one result per
 * File in m_cache_mp4tag, and other MP4 files to pISOMapperClient. Both paths yield a pMP4Data
 * holding the tag, the audio header, an optional dimension, named extra values and a lazily built
 * artwork list. The constructor is private, so the one shared instance comes from
 * getDefaultInstance.
 */
package tv.selridor.fwrk.mp4;

import java.awt.Dimension;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp4.Mp4AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.id3.ID3v24Frames;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.mp4.Mp4FieldKey;
import org.jaudiotagger.tag.mp4.Mp4Tag;
import org.jaudiotagger.tag.mp4.atom.Mp4ContentTypeValue;

import tv.selridor.fwrk.document.file.pMP4AudioFileDocumentType;
import tv.selridor.fwrk.document.file.pMP4FileDocumentType;
import tv.selridor.fwrk.media.library.data.pHandler_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.io.pFileReadWriteLock;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pReflect;
import tv.selridor.ptools.util.pSimpleList;

public class pJAudioTaggerClient {

    public static final String TRACE_PREFIX = "MP4Plugin";

    /**
     * Per-file result holder: the constructor sets the tag and header, while dimension, extra
     * values and m_artwork_file are filled in afterwards through setDimension, setData and direct
     * field access.
     */
    public static class pMP4Data {

        /**
         * Sentinel that parseMp4Tag stores in the cache as a placeholder and turns back into null,
         * so callers never receive it.
         */
        public static final pMP4Data NULL = new pMP4Data(null, null) {
            public String toString() {
                return "<no information>";
            }
        };

        private Mp4Tag m_tag;
        /**
         * Created on the first non-null setData, so it stays null for a file that never received
         * extra values.
         */
        private Hashtable<String, Object> m_data;
        private Mp4AudioHeader m_audio_header;
        /**
         * Returned by getArtwork when the tag has no embedded artwork.
         */
        public File m_artwork_file;
        private Dimension m_dimension;
        private pHandler_ObjectImages m_handler_artworks;
        /**
         * Set once fillArtworkList has run, so the handler is filled only once even if the fill is
         * reached again.
         */
        private boolean m_handler_arworks_done = false;

        public pMP4Data(Mp4Tag p_tag, Mp4AudioHeader p_audio_header) {
            m_tag = p_tag;
            m_audio_header = p_audio_header;
        }

        public Mp4Tag getMp4Tag() {
            return m_tag;
        }

        /**
         * Gives null both when no value was ever stored and when the name is absent.
         */
        public Object getData(String p_name) {
            if (m_data != null) {
                return m_data.get(p_name);
            }
            return null;
        }

        public void setData(String p_name, Object p_value) {
            // Hashtable rejects null values with a NullPointerException, so null values are
            // dropped instead; a null name would still throw.
            if (p_value == null) {
                return;
            }
            if (m_data == null) {
                m_data = new Hashtable<String, Object>();
            }
            m_data.put(p_name, p_value);
        }

        public Mp4AudioHeader getAudioHeader() {
            return (m_audio_header);
        }

        public void setDimension(Dimension p_dim) {
            m_dimension = p_dim;
        }

        /**
         * Synchronized so concurrent first calls create and fill a single handler; the handler
         * must exist before fillArtworkList, which returns at once when it is null.
         */
        private synchronized pSimpleList getArtworks() {
            if (m_handler_artworks == null) {
                m_handler_artworks = new pHandler_ObjectImages(null);
                fillArtworkList();
            }
            return m_handler_artworks.getImages();
        }

        /**
         * Wraps each embedded artwork in tag order under the names "artwork-0", "artwork-1" and so
         * on; needs a non-null m_tag.
         */
        private void fillArtworkList() {
            int i;
            if (m_handler_artworks == null || m_handler_arworks_done) {
                return;
            }
            i = 0;
            for (Artwork i_artwork : m_tag.getArtworkList()) {
                m_handler_artworks.addImage(
                        new pMP4Plugin.pImageArtworkDocument("artwork-" + i, i_artwork));
                i++;
            }
            m_handler_arworks_done = true;
        }

        /**
         * Debug dump: reflective views of the tag and header under the prefixes "tag." and
         * "audio.", the per-field listing, the dimension, then each extra value as "key: value".
         */
        public String toString() {
            StringBuilder i_result = new StringBuilder();

            i_result.append(pReflect.toString(this.m_tag, "tag."));
            i_result.append(toString(this.m_tag));

            i_result.append(pReflect.toString(this.m_audio_header, "audio."));

            i_result.append("\ndimension: ");
            i_result.append(m_dimension);

            if (m_data != null) {
                for (String i_key : m_data.keySet()) {
                    i_result.append('\n');
                    i_result.append(i_key);
                    i_result.append(": ");
                    i_result.append(m_data.get(i_key));
                }
            }

            return i_result.toString() + "\n";
        }

        /**
         * Writes one line per tag field in the form "\t<id> (FieldKey: K) (Frame: ID3v24Frames.N):
         * <value> (<class>)", where each bracketed part appears only if a match was found.
         */
        public static String toString(Mp4Tag p_tag) {
            if (p_tag == null) {
                return "";
            }

            StringBuilder i_result = new StringBuilder();

            Iterator<TagField> i_iterator = p_tag.getFields();

            while (i_iterator.hasNext()) {
                TagField i_field = i_iterator.next();
                Field i_tmember;
                FieldKey i_key = null;

                try {
                    // Matches only when the field id equals a FieldKey constant name; otherwise
                    // valueOf throws and the key stays null.
                    i_key = FieldKey.valueOf(i_field.getId());
                } catch (Exception e) {
                }

                i_tmember = null;
                // The catch wraps the whole scan, so the first member whose reflective read or
                // toString throws ends the search for this field with no frame name.
                try {
                    for (Field i_member : ID3v24Frames.class.getDeclaredFields()) {
                        Object i_value = i_member.get(null);
                        if (i_value.toString().equals(i_field.getId())) {
                            i_tmember = i_member;
                            break;
                        }
                    }
                } catch (Exception e) {
                }
                i_result.append("\t" + i_field.getId());
                i_result.append(i_key != null ? " (FieldKey: " + i_key + ")" : "");
                i_result.append(i_tmember != null ? " (Frame: ID3v24Frames." + i_tmember.getName() + ")" : "");
                i_result.append(": " + i_field.toString() + " (" + i_field.getClass().getName() + ")\n");
            }

            return "\n" + i_result.toString() + "\n";
        }

    }

    /**
     * Maps File to a pMP4Data or to the NULL placeholder; entries are only ever added or replaced
     * here.
     */
    private pObjectCache m_cache_mp4tag = new pObjectCache("0", "MP4 Tags");

    /**
     * Private, so the only instance comes from getDefaultInstance.
     */
    private pJAudioTaggerClient() {
    }

    /**
     * Returns null for a missing or unreadable file and for any file the MP4 document type does
     * not accept. MP4 audio is read by jaudiotagger, other MP4 files (video) from their iso boxes.
     */
    private pMP4Data loadTag(File p_file) {
        // Checked before the cache is consulted, so a file that is cached but since deleted or
        // made unreadable gives null.
        if (!p_file.exists()) {
            return (null);
        }
        if (!p_file.canRead()) {
            return (null);
        }
        // The audio type is tested first, so a file both types accept goes to jaudiotagger.
        if (pMP4AudioFileDocumentType.getDefaultInstance().accept(p_file)) {
            return (parseMp4Tag(p_file));
        }
        if (pMP4FileDocumentType.getDefaultInstance().accept(p_file)) {
            return (pISOMapperClient.getDefaultInstance().loadIsoBoxes(p_file));
        }
        return (null);
    }

    /**
     * The whole parse runs under the cache lock, so parses of different files are serialized too,
     * and a second caller for the same file waits and then finds the cached result.
     */
    private pMP4Data parseMp4Tag(File p_file) {
        Object i_result = null;

        synchronized (m_cache_mp4tag) {

            i_result = m_cache_mp4tag.get(p_file);
            if (i_result == null) {
                // placeholder so that a file that fails to parse is not parsed again
                m_cache_mp4tag.put(p_file, pMP4Data.NULL);

                try {

                    if (pStaticTraceImpl.isDebugEnabled()) {
                        pStaticTraceImpl.debug(TRACE_PREFIX, "Reading MP4 media file: ",
                                p_file.getAbsolutePath(), ": parsing data (jaudiotagger)...");
                    }

                    // The file's read lock is held across the read and released in the finally
                    // block even when jaudiotagger throws.
                    pFileReadWriteLock.pReadLock i_file_lock = pFileReadWriteLock.getReadLock(p_file);

                    try {
                        synchronized (i_file_lock) {

                            AudioFile f;

                            f = AudioFileIO.read(p_file);

                            // Both casts expect jaudiotagger's MP4 types; a ClassCastException
                            // lands in the catch below and leaves the placeholder.
                            Mp4Tag tag = (Mp4Tag) f.getTag();

                            Mp4AudioHeader audioHeader = (Mp4AudioHeader) f.getAudioHeader();

                            i_result = new pMP4Data(tag, audioHeader);
                            // Replaces the placeholder only after a successful read.
                            m_cache_mp4tag.put(p_file, i_result);

                        }
                    } finally {
                        i_file_lock.unlock();
                    }

                    if (pStaticTraceImpl.isDebugEnabled()) {
                        pStaticTraceImpl.debug(TRACE_PREFIX, "Reading MP4 media file: ",
                                p_file.getAbsolutePath(), ": parsing data (jaudiotagger)... Done.");
                    }

                } catch (Throwable ex) {
                    // A failed read leaves the NULL placeholder cached, so the file is not parsed
                    // again; the error is logged only while debug tracing is on.
                    if (pStaticTraceImpl.isDebugEnabled()) {
                        pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read tag from MP4 media file: ",
                                p_file.getAbsolutePath(), ex);
                    }
                }
            } else {
                if (pStaticTraceImpl.isDebugEnabled()) {
                    pStaticTraceImpl.debug(TRACE_PREFIX, "Reading MP4 media file: ",
                            p_file.getAbsolutePath(), ": retrieved from cache");
                }
            }
        }
        // A missing entry and the placeholder both become null for the caller.
        if (i_result == null || i_result == pMP4Data.NULL) {
            return (null);
        } else {
            return ((pMP4Data) i_result);
        }
    }

    public String getBitRateAsString(File p_file) {
        pMP4Data i_data = this.loadTag(p_file);
        if (i_data == null) {
            return null;
        }
        Mp4AudioHeader i_result_ainfo = i_data.getAudioHeader();

        // Appends " kbps" to the header's bit rate text, e.g. "128" gives "128 kbps".
        return ((i_result_ainfo == null) ? null : (i_result_ainfo.getBitRate() + " kbps"));
    }

    public String getChannels(File p_file) {
        int i_result;

        pMP4Data i_data = this.loadTag(p_file);
        if (i_data == null) {
            return (null);
        }
        Mp4AudioHeader i_result_ainfo = i_data.getAudioHeader();

        i_result = 0;
        if (i_result_ainfo != null) {
            i_result = i_result_ainfo.getChannelNumber();
        }
        // A channel count of 0 or a missing header gives null; 2 gives "2".
        return ((i_result > 0) ? pString.toString(i_result) : null);
    }

    public String getEncodingType(File p_file) {
        pMP4Data i_data = this.loadTag(p_file);
        if (i_data == null) {
            return (null);
        }
        Mp4AudioHeader i_result_ainfo = i_data.getAudioHeader();

        return ((i_result_ainfo == null) ? null : i_result_ainfo.getEncodingType());
    }

    public String getFormat(File p_file) {
        pMP4Data i_data = this.loadTag(p_file);
        if (i_data == null) {
            return (null);
        }
        Mp4AudioHeader i_result_ainfo = i_data.getAudioHeader();

        return ((i_result_ainfo == null) ? null : i_result_ainfo.getFormat());
    }

    public String getSampleRate(File p_file) {
        pMP4Data i_data = this.loadTag(p_file);
        if (i_data == null) {
            return null;
        }
        Mp4AudioHeader i_result_ainfo = i_data.getAudioHeader();

        // Appends " Hz" to the header's sample rate, e.g. "44100 Hz".
        return ((i_result_ainfo == null) ? null : (i_result_ainfo.getSampleRate() + " Hz"));
    }

    public String getTrackLengthAsString(File p_file) {
        pMP4Data i_data = this.loadTag(p_file);
        if (i_data == null) {
            return null;
        }
        Mp4AudioHeader i_result_ainfo = i_data.getAudioHeader();

        if (i_result_ainfo != null) {
            int h, m, s;
            // Splits the length in seconds into parts: 3725 gives h=1, m=2, s=5 and "1:02:05"; 125
            // gives h=0 and "2:05".
            int i = i_result_ainfo.getTrackLength();

            h = i / 3600;
            m = (i % 3600) / 60;
            s = (i % 60);
            return (h > 0) ? String.format("%d:%02d:%02d", h, m, s)
                    : String.format("%d:%02d", m, s);
        } else {
            return null;
        }
    }

    /**
     * Accepts either an Mp4FieldKey or a String id and returns the first value for it, translating
     * content types and ratings; any exception gives null.
     */
    public String getTag(File p_file, Object p_id) {
        pMP4Data i_result = this.loadTag(p_file);
        if (i_result == null) {
            return null;
        }

        try {
            // Identity test; for CONTENT_TYPE the stored code is looked up among
            // Mp4ContentTypeValue ids and its description returned, and an unknown code falls
            // through to the raw value below.
            if (p_id == Mp4FieldKey.CONTENT_TYPE) {
                String i_value = i_result.getMp4Tag().getFirst((Mp4FieldKey) p_id);
                for (Mp4ContentTypeValue i_type : Mp4ContentTypeValue.values()) {
                    if (i_type.getIdAsString().equals(i_value)) {
                        return (i_type.getDescription());
                    }
                }
            }

            if (p_id instanceof Mp4FieldKey) {
                return ((i_result.getMp4Tag().getFirst((Mp4FieldKey) p_id)));
            }

            // Takes the part of the DAY value before the first '-'. A value with no '-' is
            // returned whole; one starting with '-' gives null.
            if (p_id.toString().equals("year")) {
                // For example, a DAY value of "2009-05-01" gives "2009".
                String i_value = i_result.getMp4Tag().getFirst(Mp4FieldKey.DAY);
                if (pString.isValid(i_value)) {
                    int i_pos = i_value.indexOf('-');
                    if (i_pos < 0) {
                        return (i_value);
                    }
                    if (i_pos > 0) {
                        return (i_value.substring(0, i_pos));
                    }
                }
                return (null);
            }
            // Any other key type, such as FieldKey, gives null.
            if (!(p_id instanceof String)) {
                return (null);
            }
            String i_value = i_result.getMp4Tag().getFirst((String) p_id);
            if (p_id.equals("rati")) {
                // Ratings are returned in the canonical form defined by pMediaUtil's RATING
                // metadata type.
                return (pMediaUtil.METADATA_TYPE.RATING.canonicalize(i_value));
            }
            // Only "stik" goes on to the content-type description lookup; every other string id
            // returns the raw first value.
            if (!p_id.equals("stik") && p_id != Mp4FieldKey.CONTENT_TYPE) {
                return (i_value);
            }
            for (Mp4ContentTypeValue i_type : Mp4ContentTypeValue.values()) {
                if (i_type.getIdAsString().equals(i_value)) {
                    return (i_type.getDescription());
                }
            }
            return i_value;
        } catch (Throwable ex) {
            // Covers lookup failures as well as a result with no tag; the caller sees only null.
            if (pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read tag from MP4 audio file: ",
                        p_file.getAbsolutePath(), ex);
            }
            return (null);
        }
    }

    public String getDescriptionLong(File p_file) {
        pMP4Data i_data = this.loadTag(p_file);

        // Returns the value stored under "metadata.description.long" through setData; parseMp4Tag
        // never stores it.
        Object i_value = (i_data == null) ? null : i_data.getData("metadata.description.long");
        return (i_value != null) ? i_value.toString() : (null);
    }

    /**
     * Decodes the first embedded artwork's bytes; ImageIO.read gives null when no reader
     * recognizes the format, and an IOException is passed to the caller.
     */
    public Image getArtworkAsImage(File p_file) throws IOException {
        pMP4Data i_result = this.loadTag(p_file);
        if (i_result == null) {
            return null;
        }
        Artwork i_artwork = i_result.getMp4Tag().getFirstArtwork();

        if (i_artwork != null) {
            return ImageIO.read(new ByteArrayInputStream(i_artwork.getBinaryData()));
        } else {
            return null;
        }
    }

    /**
     * Returns the first embedded artwork as its raw byte array, else the pMP4Data's
     * m_artwork_file, which may be null; getDefaultInstance is the same object as this because no
     * other instance can exist.
     */
    public Object getArtwork(File p_file) {
        pMP4Data i_result = getDefaultInstance().loadTag(p_file);
        if (i_result == null) {
            return (null);
        }
        Artwork i_artwork = i_result.getMp4Tag().getFirstArtwork();
        if (i_artwork != null) {
            return (i_artwork.getBinaryData());
        } else {
            return (i_result.m_artwork_file);
        }
    }

    /**
     * The wrapped list is built once per pMP4Data, and since the cached pMP4Data is reused, later
     * calls for the same file return the same list.
     */
    public pSimpleList getArtworks(File p_file) {
        if (pStaticTraceImpl.isDebugEnabled()) {
            pStaticTraceImpl.debug(TRACE_PREFIX, "Reading media file: ",
                    p_file.getAbsolutePath(), ": parsing data... (to find all images)");
        }

        pMP4Data i_result = this.loadTag(p_file);
        if (i_result == null) {
            return (null);
        } else {
            return (i_result.getArtworks());
        }
    }

    /**
     * Returns jaudiotagger's own Artwork list with no wrapping and no caching beyond the cached
     * tag.
     */
    public List<Artwork> getArworkList(File p_file) {
        if (pStaticTraceImpl.isDebugEnabled()) {
            pStaticTraceImpl.debug(TRACE_PREFIX, "Reading media file: ",
                    p_file.getAbsolutePath(), ": parsing data... (to find all images)");
        }

        pMP4Data i_result = this.loadTag(p_file);
        if (i_result == null) {
            return (null);
        } else {
            return (i_result.getMp4Tag().getArtworkList());
        }
    }

    public pDuration getDuration(File p_file) {
        pMP4Data i_data = getDefaultInstance().loadTag(p_file);
        if (i_data == null) {
            return null;
        }
        Mp4AudioHeader i_result_ainfo = i_data.getAudioHeader();

        if (i_result_ainfo != null) {
            // The track length in seconds is multiplied by 1000, e.g. 125 seconds gives 125000.
            return (pDuration.getInstance(i_result_ainfo.getTrackLength() * 1000));
        } else {
            return null;
        }
    }

    public Dimension getDimensions(File p_file) {
        pMP4Data i_data = getDefaultInstance().loadTag(p_file);
        // Null unless setDimension was called on this file's pMP4Data; parseMp4Tag never sets it.
        return ((i_data == null) ? null : i_data.m_dimension);
    }

    public Object getObjectData(File p_file, String p_key) {
        pMP4Data i_data = getDefaultInstance().loadTag(p_file);
        return ((i_data == null) ? null : i_data.getData(p_key));
    }

    /**
     * Created on the first getDefaultInstance call.
     */
    private static pJAudioTaggerClient DEFAULT;

    /**
     * Synchronized so concurrent first calls share a single instance and therefore a single cache.
     */
    public static synchronized pJAudioTaggerClient getDefaultInstance() {
        if (DEFAULT == null) {
            DEFAULT = new pJAudioTaggerClient();
        }
        return DEFAULT;
    }
}
