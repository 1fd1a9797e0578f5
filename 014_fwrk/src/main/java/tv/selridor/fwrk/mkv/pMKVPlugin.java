/*
 * Reads Matroska files into cached metadata records and registers services that read, edit and
 * extract from them. A static cache parses each file with pMatroskaFile into a pMediaInfoData,
 * which maps tracks, languages, covers, chapters and tags to metadata keys and can sum durations
 * across linked segment files in the same folder. The private constructor of the lazily created
 * singleton adds that cache plus providers for metadata, track ids, artwork lists, font and
 * subtitle extraction, and metadata writing. Writes go through update, which holds a per-file
 * write lock while it puts values and calls save; save drives mkvpropedit, while subtitle
 * extraction runs mkvextract. pMediaInfoData reads its default language and sibling setting from
 * the singleton, so getDefaultInstance is reached whenever files are parsed.
 */
package tv.selridor.fwrk.mkv;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;

import org.ebml.matroska.MatroskaDocType;

import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.document.file.pImageFileDocumentType;
import tv.selridor.fwrk.document.file.pMKVFileDocumentType;
import tv.selridor.fwrk.document.pImageDocument;
import tv.selridor.fwrk.img.pImageSource;
import tv.selridor.fwrk.img.util.pImageSourceUtil;
import tv.selridor.fwrk.matroska.pFileDataSource;
import tv.selridor.fwrk.matroska.pMatroskaFile;
import tv.selridor.fwrk.matroska.pMatroskaFileAttachedFile;
import tv.selridor.fwrk.matroska.pMatroskaFileTrack;
import tv.selridor.fwrk.media.data.pAudioMediaTrack;
import tv.selridor.fwrk.media.data.pMediaChapterList;
import tv.selridor.fwrk.media.data.pMediaTrack;
import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.fwrk.media.data.pSubTitlesMediaTrack;
import tv.selridor.fwrk.media.data.pVideoMediaTrack;
import tv.selridor.fwrk.media.library.data.pHandler_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pMetadataProvider_DataFile;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.plugin.pBasePlugin;
import tv.selridor.fwrk.swing.util.service.pFileExtractFonts;
import tv.selridor.fwrk.swing.util.service.pFileExtractSubtitlesByLang;
import tv.selridor.fwrk.swing.util.service.pFileExtractSubtitlesByTrack;
import tv.selridor.fwrk.swing.util.service.pFileSetMetadata;
import tv.selridor.fwrk.swing.util.service.pFileToMediaFilelist;
import tv.selridor.fwrk.util.pFileUtil;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.activation.pHasMimeType;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.event.pDefaultErrorEvent;
import tv.selridor.ptools.io.pFileReadWriteLock;
import tv.selridor.ptools.lang.pException;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pExternalProcessResult;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * Plugin singleton: the private constructor is reached only through getDefaultInstance, and parsed
 * data lives in the static m_cache_data, so the nested record, the services and update all share
 * one cache.
 */
public class pMKVPlugin extends pBasePlugin {
    /**
     * Metadata record for one Matroska file. setMatroskaFile copies tracks, languages, covers,
     * tags and chapters into keys; save writes pending changes back through mkvpropedit;
     * getDuration can extend the duration across a chain of linked segments.
     */
    private static class pMediaInfoData extends pMKVMetadata {
        /**
         * Keys the metadata provider may ask for: everything the pMKVMetadata default supports
         * plus the Matroska-specific keys below. Built once in the static block and then wrapped
         * unmodifiable, so callers of getSupportedKeys cannot change it.
         */
        private static Set<String> KEYS;
        static {
            KEYS = new HashSet<>();
            for (String i_key: DEFAULT.getSupportedKeys()) KEYS.add(i_key);
            KEYS.add("metadata.id");
            KEYS.add("metadata.bitrate");
            KEYS.add("metadata.channels");
            KEYS.add("metadata.chapters.json");
            KEYS.add("metadata.dimension");
            KEYS.add("metadata.format");
            KEYS.add("metadata.frameRate");
            KEYS.add("metadata.lang");
            KEYS.add("metadata.lang.subtitles");
            KEYS.add("metadata.length");
            KEYS.add("metadata.sampleRate");
            KEYS.add("metadata.type");
            KEYS.add("metadata.title.sort");
            KEYS.add("metadata.tracks");
            KEYS.add("metadata.show.sort");
            KEYS = Collections.unmodifiableSet(KEYS);
        }

        /**
         * Parsed file kept after parsing, so artworks and fonts can later be read from its
         * attachments.
         */
        private pMatroskaFile m_data_file;
        /**
         * Path on disk; save passes it as the last mkvpropedit argument and getDuration lists its
         * folder for sibling segments.
         */
        private File m_file;
        /**
         * Set once getDuration has decided whether this file heads a segment chain, so the folder
         * scan and chain walk run at most once per record.
         */
        private boolean m_flag_total_size = false;
        /**
         * Created lazily by getArtworks; until then fillArtworkList does nothing.
         */
        private pHandler_ObjectImages m_handler_artworks;
        /**
         * Keeps attachments from being added twice when fillArtworkList is reached from both
         * getArtworks and setMatroskaFile.
         */
        private boolean m_handler_arworks_done = false;

        public pMediaInfoData(File p_file) {
            m_file = p_file;
        }

        /**
         * Synchronized so two concurrent first calls cannot create two handlers. The first call
         * creates the handler and fills it from the attachments; later calls return the same
         * handler's list.
         */
        private synchronized pSimpleList getArtworks() {
            if (m_handler_artworks == null) {
                m_handler_artworks = new pHandler_ObjectImages(null);
                fillArtworkList();
            }
            return m_handler_artworks.getImages();
        }

        /**
         * Adds each attachment whose file name the image document type accepts as a
         * pImageArtworkDocument. Returns at once when no handler exists yet, when it already ran,
         * or when no Matroska file is set, so setMatroskaFile can call it unconditionally.
         */
        private void fillArtworkList() {
            if (m_handler_artworks == null || m_handler_arworks_done || (getMatroskaFile() == null)) return;

            List<pMatroskaFileAttachedFile> i_attachments = getMatroskaFile().getAttachments();
            int i_len = i_attachments.size();

            for (int i=0; i < i_len; i++) {
                pMatroskaFileAttachedFile i_artwork = i_attachments.get(i);

                if (pImageFileDocumentType.DEFAULT.accept(new File(i_artwork.getName())))
                    m_handler_artworks.addImage(new pImageArtworkDocument(i_artwork));
            }
            m_handler_arworks_done = true;
        }

        public pMatroskaFile getMatroskaFile() {
            return m_data_file;
        }

        /**
         * Copies a freshly parsed file into this record; the parse cache calls it right after
         * readFile. The plugin's default-language setting is read once and used for every track
         * whose language is missing or und.
         */
        public void setMatroskaFile(pMatroskaFile p_file) {
            String i_lang_default = pMKVPlugin.getDefaultInstance().getConfigHandler().getString(PROP_DEFAULT_LANGUAGE);

            m_data_file = p_file;
            // Segment, previous and next UIDs link split files; getDuration and the media-filelist
            // service follow metadata.next.id to find the chain.
            putImpl("metadata.id", p_file.getSegmentUID());
            putImpl("metadata.previous.id", p_file.getPreviousUID());
            putImpl("metadata.next.id", p_file.getNextUID());
            // The Matroska duration is truncated to a long before wrapping, e.g. 5400123.9 becomes
            // 5400123.
            setDuration(pDuration.getInstance((long) p_file.getDuration()));

            // Counters of enabled audio (at) and subtitle (st) tracks, used for indexed language
            // keys such as metadata.lang.0 and metadata.lang.subtitles.1; disabled tracks never
            // advance them.
            int at = 0, st = 0;

            pMediaTrackList i_tracks = getMediaTrackList();

            for (pMatroskaFileTrack i_track: p_file.getTracks()) {
                // Disabled tracks are left out of the track list, the languages and the file-level
                // keys entirely.
                if (!i_track.isEnabled()) continue;

                String i_lang = i_track.Language;

                // A missing or und language falls back to the configured default; the value is
                // normalised by getISOLanguage only when it is still non-empty, so with no default
                // configured the track keeps the empty default as is.
                if (!pString.isValid(i_lang) || pString.equalsIgnoreCase(i_lang,  "und")) i_lang = i_lang_default;
                if (pString.isValid(i_lang)) i_lang = pLocaleUtil.getDefaultInstance().getISOLanguage(i_lang);

                // Video, audio and subtitle tracks become typed media tracks; any other track type
                // is skipped and counted nowhere.
                if (i_track.TrackType == MatroskaDocType.track_video) {
                    pVideoMediaTrack i_mtrack = new pVideoMediaTrack(i_track.Name);

                    // Track ids are zero-based: TrackNo 1 is stored as id "0". save adds 1 back
                    // when editing a track's language, and the extract services pass this id
                    // straight to mkvextract; audio and subtitle tracks use the same scheme.
                    i_mtrack.put("id", Short.toString((short) (i_track.TrackNo-1)));
                    i_mtrack.put("metadata.lang", i_lang);

                    i_tracks.put(pMediaTrack.getID(i_mtrack), i_mtrack);

                    // Any enabled video track marks the file as having video.
                    setHasVideo(true);
                    // Pixel size is preferred; display size is used when either pixel dimension is
                    // zero or negative, e.g. 1920x0 falls back to the display values.
                    if ((i_track.Video_PixelWidth > 0) && (i_track.Video_PixelHeight > 0)) {
                        i_mtrack.setWidth(i_track.Video_PixelWidth);
                        i_mtrack.setHeight(i_track.Video_PixelHeight);
                    } else {
                        i_mtrack.setWidth(i_track.Video_DisplayWidth);
                        i_mtrack.setHeight(i_track.Video_DisplayHeight);
                    }

                    // The file-level dimension comes from the first video track that has one;
                    // later tracks never overwrite it.
                    if (!hasDimension() && i_mtrack.hasDimension()) {
                        setWidth(i_mtrack.getWidth());
                        setHeight(i_mtrack.getHeight());
                    }

                    // DefaultDuration is the frame duration in nanoseconds, so 1e9 divided by it
                    // gives frames per second: 41708333 gives about 23.976. A zero or negative
                    // duration leaves the frame rate unset, so no Infinity or negative rate is
                    // stored.
                    if (i_track.DefaultDuration > 0) {
                        putImpl("metadata.frameRate", (1E9f / ((float) i_track.DefaultDuration)) + "");
                        i_mtrack.put("metadata.frameRate", (1E9f / ((float) i_track.DefaultDuration)) + "");
                    }
                    i_mtrack.put("metadata.format", i_track.CodecID);
                    i_mtrack.put("metadata.track.default", pString.toString(pBooleanUtil.convertToNumber(i_track.isDefault())));
                    i_mtrack.put("metadata.track.forced", pString.toString(pBooleanUtil.convertToNumber(i_track.isForced())));
                } else if (i_track.TrackType == MatroskaDocType.track_audio) {
                    pAudioMediaTrack i_mtrack = new pAudioMediaTrack(i_track.Name);

                    i_mtrack.put("id", Short.toString((short) (i_track.TrackNo-1)));
                    i_mtrack.put("metadata.lang", i_lang);

                    i_tracks.put(pMediaTrack.getID(i_mtrack), i_mtrack);

                    // Each language is added both to the combined key and to the key indexed by
                    // audio position, e.g. the second enabled audio track adds to metadata.lang
                    // and metadata.lang.1.
                    addLanguage("metadata.lang", i_lang);
                    addLanguage("metadata.lang." + at, i_lang);

                    // Only the first enabled audio track fills the file-level audio keys. Every
                    // audio track also carries its own copy below. A Matroska audio track holds no
                    // bitrate (its BitDepth is bits per sample), so none is reported.
                    if (at == 0) {
                        putImpl("metadata.bitrate", null);
                        putImpl("metadata.format", i_track.CodecID);
                        putImpl("metadata.channels", Short.toString(i_track.Audio_Channels));

                        // With an output frequency present both rates are shown, output first:
                        // 48000 and 24000 give "48.0 KHz / 24.0 KHz"; otherwise only the sampling
                        // rate, e.g. 44100 gives "44.1 KHz".
                        if (i_track.Audio_OutputSamplingFrequency > 0) 
                            putImpl("metadata.sampleRate", (i_track.Audio_OutputSamplingFrequency / 1000.00f) + " KHz / " + (i_track.Audio_SamplingFrequency / 1000.00f) + " KHz");
                        else
                            putImpl("metadata.sampleRate", (i_track.Audio_SamplingFrequency / 1000.00f) + " KHz");
                    }

                    // Per-track copy of the same audio keys, filled for every enabled audio track
                    // rather than only the first.
                    i_mtrack.put("metadata.bitrate", null);
                    i_mtrack.put("metadata.format", i_track.CodecID);
                    i_mtrack.put("metadata.channels", Short.toString(i_track.Audio_Channels));

                    if (i_track.Audio_OutputSamplingFrequency > 0)
                        i_mtrack.put("metadata.sampleRate", (i_track.Audio_OutputSamplingFrequency / 1000.00f) + " KHz / " + (i_track.Audio_SamplingFrequency / 1000.00f) + " KHz");
                    else
                        i_mtrack.put("metadata.sampleRate", (i_track.Audio_SamplingFrequency / 1000.00f) + " KHz");

                    i_mtrack.put("metadata.track.default", pString.toString(pBooleanUtil.convertToNumber(i_track.isDefault())));
                    i_mtrack.put("metadata.track.forced", pString.toString(pBooleanUtil.convertToNumber(i_track.isForced())));

                    at++;
                } else if (i_track.TrackType == MatroskaDocType.track_subtitle) {
                    pSubTitlesMediaTrack i_mtrack = new pSubTitlesMediaTrack(i_track.Name);

                    i_mtrack.put("id", Short.toString((short) (i_track.TrackNo-1)));
                    i_mtrack.put("metadata.lang", i_lang);

                    i_tracks.put(pMediaTrack.getID(i_mtrack), i_mtrack);

                    // Subtitle languages feed metadata.lang.subtitles and one indexed key per
                    // enabled subtitle track, e.g. metadata.lang.subtitles.0.
                    addLanguage("metadata.lang.subtitles", i_lang);
                    addLanguage("metadata.lang.subtitles." + st, i_lang);

                    i_mtrack.put("metadata.format", i_track.CodecID);
                    i_mtrack.put("metadata.track.default", pString.toString(pBooleanUtil.convertToNumber(i_track.isDefault())));
                    i_mtrack.put("metadata.track.forced", pString.toString(pBooleanUtil.convertToNumber(i_track.isForced())));

                    st++;
                }
            }

            // cover.jpg wins over cover.png, and small_cover.jpg over small_cover.png; attachments
            // with other names are not taken as covers here.
            pMatroskaFileAttachedFile i_cover = p_file.getAttachment("cover.jpg");
            if (i_cover == null) i_cover = p_file.getAttachment("cover.png");
            if (i_cover != null) setCoverData(i_cover.getImageSource());

            i_cover = p_file.getAttachment("small_cover.jpg");
            if (i_cover == null) i_cover = p_file.getAttachment("small_cover.png");
            if (i_cover != null) setSmallCoverData(i_cover.getImageSource());

            // Has an effect only if getArtworks already created the handler without filling it;
            // otherwise artworks are filled on the first getArtworks call.
            fillArtworkList();

            putImpl("metadata.title", p_file.getSegmentTitle());
            // Tags are kept as XML text; save writes this text to a temporary file for
            // mkvpropedit.
            setXml(p_file.getTagsAsXml());

            // Chapters are copied one by one in file order; a file without chapters gives null and
            // adds none.
            pMediaChapterList i_chapters = p_file.getMediaChapterList();
            if (i_chapters != null) {
                int i_len = i_chapters.size();
                for (int i=0; i < i_len; i++) addChapter(i_chapters.getChapter(i));
            }

            putImpl("report", p_file.getReport());
        }

        @Override
        public Set<String> getSupportedKeys() {
            return KEYS;
        }

        /**
         * Applies pending changes with up to three external runs: one for tags, title and track
         * languages, then a cover delete and a cover add. Each flag is cleared only after its run
         * returns, and execUpdate throws on a non-zero exit code, so a failed run leaves its flag
         * set for the next save. Returns true whenever nothing throws.
         */
        public boolean save() throws Throwable {
            if (requiresSaving() || (m_data_lang_track_tosave != null)) {
                ArrayList<String> i_options = new ArrayList<>();

                i_options.add("-v");
    
                if (requiresSaving()) {
                    String i_title = getString("metadata.title");
                    // Tags go through a temporary UTF-8 XML file that is referenced as all:<path>
                    // in the --tags option.
                    File i_file_xml = tv.selridor.ptools.util.pFileUtil.createTempFile("mkv/mkv", ".xml");

                    pUnix.writeTextFile(getXml(), i_file_xml, pUseEncoding.CHARSET_UTF_8);
    
                    if (pStaticTraceImpl.isDebugEnabled()) 
                        pStaticTraceImpl.debug("MKVPlugin", "Writing MKV file: ", m_file.getAbsolutePath(), ": XML tags: ", getXml());
    
                    i_options.add("--tags");
                    i_options.add("all:" + i_file_xml.getAbsolutePath());
    
                    i_options.add("--set");
                    // A null title is sent as title= with an empty value instead of being omitted.
                    i_options.add((i_title != null) ? ("title=" + i_title) : "title=");
                }

                // Each pending language change becomes an --edit track:N --set language=... group,
                // with N the stored zero-based id plus one: id "2" edits track:3.
                if (m_data_lang_track_tosave != null) {
                    for (String i_id: m_data_lang_track_tosave.keySet()) {
                        i_options.add("--edit");
                        i_options.add("track:" + (Integer.parseInt(i_id) + 1));
    
                        i_options.add("--set");
                        i_options.add("language=" + m_data_lang_track_tosave.get(i_id));
                    }
                }
    
                // The target file follows all options on the mkvpropedit command line.
                i_options.add(m_file.getAbsolutePath());
    
                pMKVPlugin.getDefaultInstance().execUpdate(i_options);
    
                setRequiresSaving(false);
            }

            // A null cover means removal: old cover attachments are deleted and nothing is added.
            if (coverRequiresSaving()) {
                pImageSource i_img = getCoverData();

                if (i_img == null) {
                    updateFile_removeArtwork();
                    setCoverRequiresSaving(false);
                } else {
                    // The image is turned into a temporary file; if that gives null, the cover
                    // stays marked for saving and the file is not touched.
                    File i_file_cover = tv.selridor.ptools.util.pFileUtil.convert(i_img, null);

                    if (i_file_cover != null) {
                        // Existing cover.jpg and cover.png attachments are deleted before the new
                        // one is added. This happens before the extension check, so an image
                        // converted to another extension removes the old covers without adding a
                        // new one, and the cover stays marked for saving.
                        updateFile_removeArtwork();

                        String i_ext = pFilenameUtil.getExtension(i_file_cover.getName());

                        // The attachment name follows the converted file's extension, compared
                        // with its leading dot and ignoring case: .jpg and .jpeg become cover.jpg,
                        // .png becomes cover.png, the names setMatroskaFile looks for.
                        if (i_ext.equalsIgnoreCase(".jpg") || i_ext.equalsIgnoreCase(".jpeg")) {
                            ArrayList<String> i_options = new ArrayList<>(7);

                            i_options.add("--attachment-name");
                            i_options.add("cover.jpg");
        
                            i_options.add("--add-attachment");
                            i_options.add(i_file_cover.getAbsolutePath());
    
                            i_options.add(m_file.getAbsolutePath());
        
                            pMKVPlugin.getDefaultInstance().execUpdate(i_options);

                            setCoverRequiresSaving(false);
                        }

                        if (i_ext.equalsIgnoreCase(".png")) {
                            ArrayList<String> i_options = new ArrayList<>(7);

                            i_options.add("--attachment-name");
                            i_options.add("cover.png");
        
                            i_options.add("--add-attachment");
                            i_options.add(i_file_cover.getAbsolutePath());
    
                            i_options.add(m_file.getAbsolutePath());
        
                            pMKVPlugin.getDefaultInstance().execUpdate(i_options);

                            setCoverRequiresSaving(false);
                        }
                    }
                }
            }

            return true;
        }

        /**
         * Removes the cover attachments by name in a single run of the update executable, before a
         * new cover is attached or a null cover is saved.
         */
        private void updateFile_removeArtwork() throws Throwable {
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("MKVPlugin", "Writing MKV file: ", m_file.getAbsolutePath(), ": removing cover.jpg and cover.png...");
            }

            pMKVPlugin.getDefaultInstance().execDeleteCover(new String[] {"--delete-attachment", "name:cover.jpg", "--delete-attachment", "name:name:cover.jpg", "--delete-attachment", "name:cover.png", m_file.getAbsolutePath()});

            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("MKVPlugin", "Writing MKV file: ", m_file.getAbsolutePath(), ": removing cover.jpg and cover.png... Done.");
            }
        }

        // When this file starts a segment chain, sums the durations of the linked sibling segments.
        @Override
        public pDuration getDuration() {
            // Returns the stored value once the chain question is settled; after a walk that value
            // is the summed total.
            if (m_flag_total_size) return super.getDuration();

            pDuration i_result = super.getDuration();

            // Without sibling parsing, without a segment id, or when the folder cannot be listed,
            // the file's own duration is returned and the flag stays unset, so these checks rerun
            // on each call.
            if (pMKVPlugin.getDefaultInstance().getConfigHandler().getBoolean(PROP_PARSE_SIBLING_FILES)) {
                String i_id = getString("metadata.id");

                if (i_id != null) {
                    // Candidates are all Matroska files in the same folder, this one included,
                    // read from the cache without sibling parsing.
                    File[] i_sfiles = m_file.getAbsoluteFile().getParentFile().listFiles((java.io.FileFilter) pMKVFileDocumentType.getDefaultInstance());
    
                    if (i_sfiles != null) {
                        for (File i_sfile: i_sfiles) {
                            // If any file in the folder names this segment as its next one, this
                            // file is a continuation, not a chain head, so only its own duration
                            // is reported. This also keeps the walk below from double counting,
                            // since each later segment's own getDuration stops here.
                            pMediaInfoData i_data = m_cache_data.getData(i_sfile, false);
                            if (i_data != null) {
                                String i_nid = i_data.getString("metadata.next.id");
                                if ((i_nid != null) && i_nid.equals(i_id)) {
                                    m_flag_total_size = true;
                                    return i_result;
                                }
                            }
                        }
    
                        // A head with no next segment is a single file; its own duration is final.
                        String i_nid = getString("metadata.next.id");
    
                        if (i_nid == null) {
                            m_flag_total_size = true;
                            return i_result;
                        }
    
                        // Walks next.id links: for head A (10 min, next B), B (20 min, next C) and
                        // C (5 min, no next) the total is 35 min. The walk stops at the first next
                        // id that matches no file in the folder, keeping the sum so far.
                        long i_total = super.getDuration().getMilliseconds();
    
                        while (i_nid != null) {
                            boolean i_done = false;
    
                            for (File i_sfile: i_sfiles) {
                                pMediaInfoData i_data = m_cache_data.getData(i_sfile, false);
                                if (i_data == null) continue;
    
                                String i_sid = i_data.getString("metadata.id");
                                if ((i_sid != null) && i_sid.equals(i_nid)) {
                                    i_total += i_data.getDuration().getMilliseconds();
                                    i_nid = i_data.getString("metadata.next.id");
    
                                    i_done = true;
                                    break;
                                }
                            }
                            
                            if (!i_done) break;
                        }
        
                        m_flag_total_size = true;
        
                        // Storing the total makes later calls, with the flag set, return it
                        // directly.
                        setDuration(pDuration.getInstance(i_total));
        
                        return super.getDuration();
                    }
                }
            }

            return i_result;
        }
    }

    /**
     * Image document over one Matroska attachment: the image, bytes, size and MIME type are all
     * read from the attachment on demand, not stored.
     */
    public static class pImageArtworkDocument extends pImageDocument implements pDimensionUtil.pHasDimension, pHasMimeType {
        public pImageArtworkDocument(pMatroskaFileAttachedFile p_object) {
            super(p_object);

            // The attachment's file name is exposed as the document's name value.
            putValue("name", p_object.getName());
        }

        public String getFileExtension() { 
            return pFilenameUtil.getExtension(((pMatroskaFileAttachedFile) getObject()).getName());
        }

        /**
         * Decodes through the attachment's image source on every call.
         */
        public Image getImage() throws Exception {
            return ((pMatroskaFileAttachedFile) getObject()).getImageSource().getImage();
        }

        /**
         * Raw attachment bytes, or null after logging when reading fails.
         */
        public byte[] getContent() {
            try {
                return ((pMatroskaFileAttachedFile) getObject()).getDataSource().getBinaryData();
            } catch (IOException ex) {
                if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("ImageDocument", "Failed to get image content: ", ex);
                return null;
            }
        }

        /**
         * Decodes the image to measure it; returns null when decoding throws or yields no image.
         * Each call decodes again, and hasDimension, getWidth and getHeight each call it, so
         * getWidth can decode twice.
         */
        public Dimension getDimension() {
            Image i_img = null;

            try {
                i_img = getImage();
            } catch (Exception ex) {
                if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("ImageDocument", "Failed to get image: ", ex);
            }

            return (i_img != null) ? new Dimension(i_img.getWidth(null), i_img.getHeight(null)) : null;
        }

        public boolean hasDimension() {
            if (getDimension() != null) return true;
            return false;
        }

        /**
         * 0 when the image cannot be decoded; the same holds for getHeight.
         */
        public int getWidth() {
            return hasDimension() ? (int) getDimension().getWidth() : 0;
        }

        public int getHeight() {
            return hasDimension() ? (int) getDimension().getHeight() : 0;
        }

        /**
         * Parses the MIME string stored with the attachment; a malformed string gives null after
         * logging.
         */
        public MimeType getMimeType() {
            try {
                return new MimeType(((pMatroskaFileAttachedFile) getObject()).getMimeType());
            } catch (MimeTypeParseException ex) {
                if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("ImageDocument", "Failed to get image mime type: ", ex);
                return null;
            }
        }
    }

    /**
     * Tag used for all trace output and as the cache's trace name.
     */
    public static final String TRACE_PREFIX = "MKVPlugin";
    /**
     * Language assumed for tracks with no language or und; defaults to the JVM's user.language
     * system property.
     */
    public static final pConfigProperty PROP_DEFAULT_LANGUAGE = new pConfigProperty("mkv.lang.default", System.getProperty("user.language"), true, true, true, true);
    /**
     * When true, getDuration sums linked segments and the media-filelist service reports
     * continuation files; off by default.
     */
    public static final pConfigBooleanProperty PROP_PARSE_SIBLING_FILES = new pConfigBooleanProperty("mkv.parse.sibling.files", false, true, true, true, true);
    /**
     * Timeout for mkvpropedit runs in seconds, from 0 to Integer.MAX_VALUE; converted to capped
     * milliseconds in execUpdate and execDeleteCover.
     */
    public static final pConfigIntegerProperty PROP_MKVPROPEDIT_TIMEOUT_SECONDS = new pConfigIntegerProperty("mkv.propedit.timeout.seconds", 30, 0, Integer.MAX_VALUE, true, true, true, true);
    /**
     * When true the bundled plugin executable is used instead of the configured path; passed to
     * pDesktop.exec for updates and checked directly in execDeleteCover.
     */
    public static final pConfigBooleanProperty PROP_MKVUPDATE_EXE_PLUGIN = new pConfigBooleanProperty("mkv.update.exe.plugin", true, true, true, true, true);
    /**
     * On Windows the bundled tool sits under an mkv subfolder with an .exe suffix; elsewhere the
     * bare command name is used.
     */
    private static final String MKVUPDATE_EXE_DEFAULT_NAME = (pConfigUtil.isWindows() ? "mkv\\mkvpropedit.exe" : "mkvpropedit");
    /**
     * Looked up once at class load; may be null when no plugin executable is found, which the
     * Windows default below allows for.
     */
    private static File MKVUPDATE_EXE_DEFAULT_FILE = pDesktop.findPluginExecutable(MKVUPDATE_EXE_DEFAULT_NAME);
    /**
     * Default configured path: on Windows the found plugin executable's absolute path, or the
     * relative default name if none was found; on other systems always the bare name.
     */
    public static final pConfigProperty PROP_MKVUPDATE_EXE_FILE = new pConfigProperty("mkv.update.exe.file", pConfigUtil.isWindows() ? (MKVUPDATE_EXE_DEFAULT_FILE != null ? MKVUPDATE_EXE_DEFAULT_FILE.getAbsolutePath() : MKVUPDATE_EXE_DEFAULT_NAME) : MKVUPDATE_EXE_DEFAULT_NAME, true, true, true, true);
    /**
     * Same scheme as for mkvpropedit, applied to the extraction tool used by the subtitle
     * services.
     */
    public static final pConfigBooleanProperty PROP_MKVEXTRACT_EXE_PLUGIN = new pConfigBooleanProperty("mkv.extract.exe.plugin", true, true, true, true, true);
    private static final String MKVEXTRACT_EXE_DEFAULT_NAME = (pConfigUtil.isWindows() ? "mkv\\mkvextract.exe" : "mkvextract");
    private static File MKVEXTRACT_EXE_DEFAULT_FILE = pDesktop.findPluginExecutable(MKVEXTRACT_EXE_DEFAULT_NAME);
    public static final pConfigProperty PROP_MKVEXTRACT_EXE_FILE = new pConfigProperty("mkv.extract.exe.file", pConfigUtil.isWindows() ? (MKVEXTRACT_EXE_DEFAULT_FILE != null ? MKVEXTRACT_EXE_DEFAULT_FILE.getAbsolutePath() : MKVEXTRACT_EXE_DEFAULT_NAME) : MKVEXTRACT_EXE_DEFAULT_NAME, true, true, true, true);

    /**
     * Shared cache of parsed records per file, filtered by the Matroska document type; getData
     * returns null when parsing failed.
     */
    private static final pFileUtil.pExtendedCache_File<pMediaInfoData> m_cache_data = new pFileUtil.pExtendedCache_File<pMediaInfoData>(TRACE_PREFIX, "0", "Matroska Tags", pMKVFileDocumentType.getDefaultInstance()) {
        @Override
        public pMediaInfoData parseData(File p_file, boolean p_parse_siblings) {
            pFileDataSource i_source = null;
    
            try {
                if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info(TRACE_PREFIX, "Reading media file: ", p_file.getAbsolutePath(), ": parsing data...");
    
                pMediaInfoData i_result = new pMediaInfoData(p_file);
                // The source is assigned inside the expression so finally can close it even when
                // the pMatroskaFile constructor or readFile throws.
                pMatroskaFile i_file = new pMatroskaFile(i_source = new pFileDataSource(p_file));
    
                i_file.readFile();
                if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX, "Reading media file: ", p_file.getAbsolutePath(), ": parsing data... Setting MKV...");
    
                i_result.setMatroskaFile(i_file);
    
                if (p_parse_siblings) i_result.getDuration();

                if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX, "Reading media file: ", p_file.getAbsolutePath(), ": parsing data... Setting MKV. Done.");
                if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info(TRACE_PREFIX, "Reading media file: ", p_file.getAbsolutePath(), ": parsing data... Done.");
    
                return i_result;
            } catch (Throwable ex) {
                if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read data from media file: ", p_file.getAbsolutePath(), ex);
                pFramework.getDefaultInstance().getErrorEventHandler().addError(new pDefaultErrorEvent(ex, "Failed to read data from media file", new Object[] {p_file}));
                return null;
            } finally {
                if (i_source != null) i_source.close();
            }
        }
    };

    /**
     * Registers every service of the plugin; all of them read through the shared m_cache_data.
     */
    private pMKVPlugin() {
        addResource(m_cache_data.getCache());
        // Metadata provider limited to pMediaInfoData.KEYS and reading from the same cache.
        addResource(new pMetadataProvider_DataFile(TRACE_PREFIX, pMKVFileDocumentType.getDefaultInstance(), m_cache_data, pMediaInfoData.KEYS));

        // Chapters JSON for a file, fetched with sibling parsing on; null when the file cannot be
        // read.
        addResource(new pStringProviders.pDefaultStringProvider<File>("metadata.chapters.json", File.class) {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_file) {
                pMediaInfoData i_data = m_cache_data.getData(p_file, true);
                if (i_data != null) return i_data.getString("metadata.chapters.json");
                return null;
            }
        });

        // Metadata-writing service that hands each request to update.
        addResource(new pFileSetMetadata.pAbstractServiceProvider() {
            public boolean provide(File p_source, Map<String, Object> p_values) throws Throwable {
                return pMKVPlugin.this.update(p_source, p_values);
            }
            
            @Override
            public final Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pFileSetMetadata p_service) {
                Object i_result = super.toObject(p_parent, p_service);

                // When the write succeeded, metadata.artwork is marked done on the service, since
                // update has already handled the cover.
                if (pBooleanUtil.convert(i_result)) p_service.markAsDone("metadata.artwork");

                return i_result;
            }
        });

        // Writes every attachment whose name does not end in .jpg or .png into the output folder
        // under its own name. A failure for one attachment is printed and the loop goes on; the
        // result is true whenever the file could be read, even if nothing was written.
        addResource(new pFileExtractFonts.pAbstractFileExtractFonts_ServiceProvider() {
            public boolean invoke(pFileExtractFonts.pFileExtractFonts_Request p_request) {
                pMediaInfoData i_data = m_cache_data.getData(p_request.getSource(), false);
                if (i_data == null) return false;

                pMatroskaFile i_file = i_data.getMatroskaFile();

                for (pMatroskaFileAttachedFile i_attachment: i_file.getAttachments()) {
                    if (pFilenameUtil.extensionMatches(i_attachment.getName(), ".jpg") || 
                        pFilenameUtil.extensionMatches(i_attachment.getName(), ".png")) continue;

                    File i_output = new File (p_request.getOutputFolder(), i_attachment.getName());

                    if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info(TRACE_PREFIX, "Extracting font to: ", i_output.getAbsolutePath(), "...");

                    try {
                        // Attachment names come from the file, so the target is checked against
                        // the output folder first; a name resolving outside it, such as one
                        // starting with ../, is skipped.
                        if (!isInsideFolder(p_request.getOutputFolder(), i_output)) continue;

                        pUnix.writeFile(i_attachment.getDataSource().getBinaryData(), i_output);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return true;
            }
        });

        // Extracts the subtitle track chosen by language into the requested output file. Returns
        // false when the file cannot be read or no valid id is found for that language; once an id
        // is found it returns true even if mkvextract fails, which is only printed.
        addResource(new pFileExtractSubtitlesByLang.pAbstractFileExtractSubtitlesByLang_ServiceProvider() {
            public boolean invoke(pFileExtractSubtitlesByLang.pFileExtractSubtitlesByLang_Request p_request) {
                File p_source = p_request.getSource();

                pMediaInfoData i_data = m_cache_data.getData(p_source, false);
                if (i_data == null) return false;

                File p_output = p_request.getOutput();
                String i_id = pMediaTrack.getID(i_data.getMediaTrackList().getSubTitlesTrackByLang(p_request.getLang()));

                if (pString.isValid(i_id)) {
                    try {
                        // mkvextract runs in the output's parent folder with only the output's
                        // name, e.g. id "2" and /tmp/a.srt give tracks <source> -q 2:a.srt run in
                        // /tmp.
                        pMKVPlugin.this.execExtract(new String[] {"tracks", p_source.getAbsolutePath(), "-q", i_id + ":" + p_output.getName()}, p_output.getParentFile());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    return true;
                }

                return false;
            }
        });

        // Same as the language variant, but the caller supplies the zero-based track id directly;
        // an empty or null id returns false without running mkvextract.
        addResource(new pFileExtractSubtitlesByTrack.pAbstractFileExtractSubtitlesByTrack_ServiceProvider() {
            public boolean invoke(pFileExtractSubtitlesByTrack.pFileExtractSubtitlesByTrack_Request p_request) {
                File p_source = p_request.getSource();

                pMediaInfoData i_data = m_cache_data.getData(p_source, false);
                if (i_data == null) return false;

                File p_output = p_request.getOutput();
                String p_id = p_request.getTrackID();

                if (pString.isValid(p_id)) {
                    try {
                        pMKVPlugin.this.execExtract(new String[] {"tracks", p_source.getAbsolutePath(), "-q", p_id + ":" + p_output.getName()}, p_output.getParentFile());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    return true;
                }

                return false;
            }
        });

        // Artwork list for a file: its image attachments, built on first request and reused for
        // that record.
        addResource(new pObjectProviders.pDefaultObjectProvider<File>("metadata.artworks", File.class) {
            @Override
            public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, File p_file) {
                if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX, "Reading media file: ", p_file.getAbsolutePath(), ": parsing data... (to find all images)");

                pMediaInfoData i_result = m_cache_data.getData(p_file, false);
                return (i_result != null) ? i_result.getArtworks() : null;
            }
        });

        // Decides whether a file continues another segment. The result list is always cleared and
        // never filled here; the answer is Boolean.TRUE when, with sibling parsing on, some
        // Matroska file in the same folder names this file's segment id as its next one, and null
        // in every other case, including unreadable files and files without an id.
        addResource(new pFileToMediaFilelist.pServiceProvider() {
            public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pFileToMediaFilelist p_object) {
                List<File> i_result = p_object.getResult();

                i_result.clear();

                File i_file = p_object.getSource();

                pMediaInfoData i_data = m_cache_data.getData(i_file, true);
                if (i_data == null) return null;

                String i_id = i_data.getString("metadata.id");
                if (i_id == null) return null;

                if (pMKVPlugin.getDefaultInstance().getConfigHandler().getBoolean(PROP_PARSE_SIBLING_FILES)) {
                    File[] i_files = i_file.getParentFile().listFiles((java.io.FileFilter) pMKVFileDocumentType.getDefaultInstance());

                    if (i_files != null) {
                        for (File i_ifile: i_files) {
                            i_data = m_cache_data.getData(i_ifile, false);
                            if (i_data == null) continue;

                            String i_nid = i_data.getString("metadata.next.id");

                            if ((i_nid != null) && i_id.equals(i_nid)) {
                                if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info(TRACE_PREFIX, "File ", i_file.getAbsolutePath(), " is next file of ", i_ifile.getAbsolutePath());
                                return Boolean.TRUE;
                            }
                        }
                    }
                }

                return null;
            }
        });

        // Id of the first video track, or null when the file is unreadable or has no such track;
        // the audio and subtitle providers below work the same way.
        addResource(new pStringProviders.pDefaultStringProvider<File>("track.video.*", File.class) {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_file) {
                pMediaInfoData i_result = m_cache_data.getData(p_file, false);
                if (i_result == null) return null;
                String i_id = pMediaTrack.getID(i_result.getMediaTrackList().getFirstVideoTrack());

                return pString.isValid(i_id) ? i_id : null;
            }
        });

        addResource(new pStringProviders.pDefaultStringProvider<File>("track.audio.*", File.class) {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_file) {
                pMediaInfoData i_result = m_cache_data.getData(p_file, false);
                if (i_result == null) return null;
                String i_id = pMediaTrack.getID(i_result.getMediaTrackList().getFirstAudioTrack());

                return pString.isValid(i_id) ? i_id : null;
            }
        });

        addResource(new pStringProviders.pDefaultStringProvider<File>("track.subtitles.*", File.class) {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_file) {
                pMediaInfoData i_result = m_cache_data.getData(p_file, false);
                if (i_result == null) return null;
                String i_id = pMediaTrack.getID(i_result.getMediaTrackList().getFirstSubTitlesTrack());

                return pString.isValid(i_id) ? i_id : null;
            }
        });

        // Full track list of the record, keyed by track id.
        addResource(new pObjectProviders.pDefaultObjectProvider<File>("track.list", File.class) {
            @Override
            public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, File p_file) {
                pMediaInfoData i_result = m_cache_data.getData(p_file, false);
                return (i_result != null) ? i_result.getMediaTrackList() : null;
            }
        });
    }

    /**
     * True only when the file lies strictly below the folder, comparing canonical paths so .. and
     * symbolic links are resolved first. A null folder means the current directory.
     * Path.startsWith compares whole name elements, so /out2/a is not inside /out, and the folder
     * itself is rejected.
     */
    private static boolean isInsideFolder(File p_folder, File p_file) throws IOException {
        File i_base = ((p_folder != null) ? p_folder : new File("")).getCanonicalFile();
        File i_target = p_file.getCanonicalFile();

        return !i_target.equals(i_base) && i_target.toPath().startsWith(i_base.toPath());
    }

    @Override
    public void stop() {
        // After the base plugin stops, the Matroska document type's cache is cleared as well.
        super.stop();

        pMKVFileDocumentType.getDefaultInstance().clearCache();
    }

    /**
     * Writes metadata values into an MKV file. Returns false without touching anything for files
     * the cache does not accept; otherwise holds the file's write lock for the whole update and
     * releases it in finally.
     */
    public boolean update(File p_file, Map<String, Object> p_values) throws Throwable {
        if (!m_cache_data.accept(p_file)) return false;

        if (pStaticTraceImpl.isInfoEnabled()) 
            pStaticTraceImpl.info(TRACE_PREFIX, "Writing MKV file: ", p_file.getAbsolutePath(), ": changing MKV data:\n", pMapUtil.toString(p_values).toString());

        pFileReadWriteLock.pWriteLock i_lock_write = pFileReadWriteLock.getWriteLock(p_file);

        try {
            pMediaInfoData i_data = m_cache_data.getData(p_file, false);
            pMediaUtil.METADATA_TYPE i_type;
            String i_value;

            // Values are put in two passes: first every recognised key not ending in .sort, then
            // every .sort key, so sort values are always put last whatever order the map iterates
            // in. Names with no metadata type are ignored, and each value is stored as its string
            // form or null.
            for (String i_pname: p_values.keySet()) {
                i_type = pMediaUtil.METADATA_TYPE.getType(i_pname);
                if ((i_type == null) || i_type.getID().endsWith(".sort")) continue;

                i_value = Objects.toString(p_values.get(i_pname), null);

                if (pStaticTraceImpl.isDebugEnabled()) 
                    pStaticTraceImpl.debug(TRACE_PREFIX, "Writing MKV file: ", p_file.getAbsolutePath(), ": changing MKV data... Setting: ", i_type.getID(), ": ", i_value);

                i_data.put(i_type.getID(), i_value);
            }

            for (String i_pname: p_values.keySet()) {
                i_type = pMediaUtil.METADATA_TYPE.getType(i_pname);
                if ((i_type == null) || !i_type.getID().endsWith(".sort")) continue;

                i_value = Objects.toString(p_values.get(i_pname), null);

                if (pStaticTraceImpl.isDebugEnabled()) 
                    pStaticTraceImpl.debug(TRACE_PREFIX, "Writing MKV file: ", p_file.getAbsolutePath(), ": changing MKV data... Setting: ", i_type.getID(), ": ", i_value);

                i_data.put(i_type.getID(), i_value);
            }

            // pObject.NULL marks removal of the cover; any other value is converted to an image
            // source, and when that conversion gives null the cover is left unchanged.
            if (p_values.get("metadata.artwork") == pObject.NULL) {
                i_data.setCoverData(null);
                i_data.setCoverRequiresSaving(true);
            } else {
                pImageSource i_cover = pImageSourceUtil.getDefaultInstance().convert(p_values.get("metadata.artwork"), null);

                if (i_cover != null) {
                    i_data.setCoverData(i_cover);
                    i_data.setCoverRequiresSaving(true);
                }
            }

            // save runs external tools only for pending changes, so with nothing changed no tool
            // is started.
            boolean i_result = i_data.save();

            if (pStaticTraceImpl.isDebugEnabled()) 
                pStaticTraceImpl.debug(TRACE_PREFIX, "Writing MKV file: ", p_file.getAbsolutePath(), ": changing MKV data... Done.");

            return i_result;
        } catch (Throwable ex) {
            // Failures are logged and reported with the values attached, then the original
            // throwable is rethrown to the caller.
            if (pStaticTraceImpl.isErrorEnabled()) 
                pStaticTraceImpl.error(TRACE_PREFIX, "Writing MKV file: ", p_file.getAbsolutePath(), ": changing MKV data... Failed", ex);

            pException i_ex = new pException(ex);
            i_ex.addAttachment("Values", p_values);
            getErrorEventHandler().addError(i_ex, "Writing MKV file: " + p_file.getAbsolutePath() + ": changing MKV data...", new Object[] {p_file, p_values});

            throw ex;
        } finally {
            i_lock_write.unlock();
        }
    }

    /**
     * Runs mkvpropedit without a command shell, with the configured timeout and a check that the
     * exit code is zero; pDesktop.exec picks the bundled or configured executable from the plugin
     * flag.
     */
    private pExternalProcessResult execUpdate(List<String> p_args) throws Throwable {
        HashMap<String, Object> i_options = new HashMap<>();

        i_options.put(pDesktop.EXEC_OPTION_CMD_C.getName(), false);
        // Seconds are multiplied as a long and capped at Integer.MAX_VALUE milliseconds: the
        // default 30 gives 30000, while 3000000 seconds would give 3000000000 and is capped to
        // 2147483647.
        i_options.put(pDesktop.EXEC_OPTION_TIMEOUT_MS.getName(), (int) Math.min(Integer.MAX_VALUE, getConfigHandler().getInteger(PROP_MKVPROPEDIT_TIMEOUT_SECONDS) * 1000L));
        i_options.put(pDesktop.EXEC_OPTION_CHECK_ZERO_RETURN_CODE.getName(), true);

        return pDesktop.exec(getConfigHandler().getBoolean(PROP_MKVUPDATE_EXE_PLUGIN), MKVUPDATE_EXE_DEFAULT_NAME, MKVUPDATE_EXE_DEFAULT_FILE, getConfigHandler().getString(PROP_MKVUPDATE_EXE_FILE), p_args, i_options);
    }

    /**
     * Runs the update tool for cover removal. It resolves the executable itself, bundled plugin or
     * configured path, and unlike execUpdate sets no zero-exit-code option.
     */
    private pExternalProcessResult execDeleteCover(String[] p_args) throws Throwable {
        File i_exec = null;
        
        if (getConfigHandler().getBoolean(PROP_MKVUPDATE_EXE_PLUGIN)) i_exec = pDesktop.findPluginExecutable(MKVUPDATE_EXE_DEFAULT_NAME);
        else i_exec = new File(getConfigHandler().getString(PROP_MKVUPDATE_EXE_FILE));

        HashMap<String, Object> i_options = new HashMap<>();

        i_options.put(pDesktop.EXEC_OPTION_CMD_C.getName(), false);
        i_options.put(pDesktop.EXEC_OPTION_TIMEOUT_MS.getName(), (int) Math.min(Integer.MAX_VALUE, getConfigHandler().getInteger(PROP_MKVPROPEDIT_TIMEOUT_SECONDS) * 1000L));

        return pDesktop.getDefaultInstance().exec(i_exec, p_args, i_options);
    }

    /**
     * Runs mkvextract in p_folder without a shell and with a zero exit code check; no timeout
     * option is set.
     */
    private pExternalProcessResult execExtract(String[] p_args, File p_folder) throws Throwable {
        HashMap<String, Object> i_options = new HashMap<>();

        i_options.put(pDesktop.EXEC_OPTION_CMD_C.getName(), false);
        i_options.put(pDesktop.EXEC_OPTION_CHECK_ZERO_RETURN_CODE.getName(), true);
        i_options.put(pDesktop.EXEC_OPTION_DIRECTORY.getName(), p_folder);

        return pDesktop.exec(getConfigHandler().getBoolean(PROP_MKVEXTRACT_EXE_PLUGIN), MKVEXTRACT_EXE_DEFAULT_NAME, MKVEXTRACT_EXE_DEFAULT_FILE, getConfigHandler().getString(PROP_MKVEXTRACT_EXE_FILE), p_args, i_options);
    }

    /**
     * Command-line entry point. Leading options -verbose, -nosave and -info are read until the
     * first argument not starting with -, which names the file; the arguments after it are taken
     * as key/value pairs.
     */
    public static void main(String[] p_args) {
        try {
            boolean i_verbose = false;
            boolean i_nosave = false;
            boolean i_analyze = false;
            File i_file = null;
            int i_first = 0;

            for (int i=0; i < p_args.length; i++) {
                String i_arg = p_args[i];

                // Empty arguments are skipped and unknown options ignored.
                if (pString.isValid(i_arg)) {
                    if (i_arg.charAt(0) != '-') {
                        i_file = new File(i_arg);
                        i_first = i;
                        break;
                    } else {
                        if (i_arg.equals("-verbose")) i_verbose = true;
                        if (i_arg.equals("-nosave")) i_nosave = true;
                        if (i_arg.equals("-info")) i_analyze = true;
                    }
                }
            }

            // -info only analyzes the file's structure through a data source that reports itself
            // as not seekable, then returns without reading metadata or saving.
            if (i_analyze) {
                pFileDataSource i_source = null;
                pMatroskaFile i_mfile = null;

                try {
                    i_mfile = new pMatroskaFile(i_source = new pFileDataSource(i_file) {
                        @Override
                        public boolean isSeekable() {
                            return false;
                        }
                    });
                    i_mfile.analyze();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                } finally {
                    if (i_source != null) i_source.close();
                }

                return;
            }

            // Debug tracing is switched on for the edit path, so the debug logs of parsing and
            // save are printed.
            pStaticTraceImpl.getTracer().setLevel("DEBUG", true);

            pMediaInfoData i_data = m_cache_data.getData(i_file, false);

            // Pairs follow the file name: for -verbose movie.mkv metadata.title Foo, i_first is 1
            // and the loop puts metadata.title = Foo.
            for (int i=i_first+1; i < p_args.length; i+=2)
                i_data.put(p_args[i], p_args[i+1]);

            if (i_verbose) System.out.println(i_data);
            if (!i_nosave) i_data.save();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private static pMKVPlugin DEFAULT;

    /**
     * Created on the first call; synchronized so concurrent callers get the same instance.
     * pMediaInfoData reaches the configuration through it, so the first parse can be what creates
     * the plugin.
     */
    public static synchronized pMKVPlugin getDefaultInstance() {
        if (DEFAULT == null) DEFAULT = new pMKVPlugin();
        return DEFAULT;
    }
}
