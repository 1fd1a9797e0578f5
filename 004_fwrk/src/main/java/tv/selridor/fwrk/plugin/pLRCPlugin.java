/*
 * Plugs LRC lyric files into the framework's media layer. A cache parses each file into a metadata
 * map of bracketed header tags, and a media data provider registered in the constructor answers
 * key, metadata and type queries from that cache. Parsing happens in pMediaInfoData's constructor,
 * which the cache's parseData calls, and update writes changed tag values back into the file as
 * text lines. An inclusion resource links the LRC and lyric document types, and stop clears the
 * LRC type's cache after the base shutdown.
 */
package tv.selridor.fwrk.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.selridor.fwrk.document.file.pFileDocumentTypeImpl;
import tv.selridor.fwrk.document.file.pLRCFileDocumentType;
import tv.selridor.fwrk.document.file.pLyricFileDocumentType;
import tv.selridor.fwrk.media.impl.pMetadataAndFile;
import tv.selridor.fwrk.media.pDefaultMediaDataProvider;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.util.pFileUtil;
import tv.selridor.ptools.io.pSingleThreadBufferedReader;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * LRC lyrics file plugin.
 */
public class pLRCPlugin
extends pBasePlugin {
    
    public static final String
        TRACE_PREFIX = "LRCPLugin";

    /**
     * Holds the tags of one LRC file as metadata. A null file yields an empty instance, which NULL
     * uses only to expose the key set.
     */
    private static class pMediaInfoData
    extends pMetadataAndFile {
        
        private static final pMediaInfoData
            NULL = new pMediaInfoData(null);

        // LRC tag prefixes mapped to metadata keys
        private static Set<String> KEYS = new HashSet<String>();
        /**
         * Maps each header prefix, with its bracket and colon, to a metadata key. Both spellings
         * of the encoding prefix share one key, so reads and updates of "encoding" cover both.
         */
        private static HashMap<String, String> MAPPINGS = new HashMap<String, String>();
        static {
            MAPPINGS.put("[au:", "metadata.author");
            MAPPINGS.put("[ar:", "metadata.artist");
            MAPPINGS.put("[ti:", "metadata.title");
            MAPPINGS.put("[al:", "metadata.album");
            MAPPINGS.put("[length:", "metadata.length");
            MAPPINGS.put("[Encoding:", "encoding");
            MAPPINGS.put("[encoding:", "encoding");
            MAPPINGS.put("[la:", "metadata.lang");
            MAPPINGS.put("[offset:", "metadata.time.offset");
            // KEYS is built from the mapped values, so a key shared by two prefixes is held once.
            for (String i_key : MAPPINGS.values()) {
                KEYS.add(i_key);
            }
            // answered by the provider's getStringValue, not read from the file
            KEYS.add("metadata.type");
            // Made read-only because getSupportedKeys hands this same set to every caller.
            KEYS = Collections.unmodifiableSet(KEYS);
        }
        
        public pMediaInfoData(final File p_file) {
            super(p_file);
            if (p_file == null) {
                return;
            }
            pSingleThreadBufferedReader i_reader = null;
            try {
                i_reader = new pSingleThreadBufferedReader(
                    new InputStreamReader(new FileInputStream(p_file), pUseEncoding.CHARSET_UTF_8));
                String i_line;
                while (( i_line = i_reader.readLine() ) != null) {
                    // Each line is tested against every prefix. For "[ar: Foo ]" the first ']' is
                    // at index 9, so substring(4, 9) gives " Foo ", and "metadata.artist" is
                    // stored as "Foo" after trimming.
                    for (String i_key : MAPPINGS.keySet()) {
                        if (i_line.startsWith(i_key)) {
                            int i_pos = i_line.indexOf(']', 0);
                            // A line with no closing ']' is skipped, as is one whose text between
                            // prefix and bracket fails pString.isValid.
                            if (i_pos > 0 && pString.isValid(i_line, i_key.length(), i_pos)) {
                                add(
                                    MAPPINGS.get(i_key),
                                    i_line
                                        .substring(i_key.length(), i_pos)
                                        .trim());
                            }
                        }
                    }
                }
                // The MIME type comes from the LRC document type's configuration, not from the
                // file, and is added only when reading ends without an IOException.
                add(
                    "metadata.mime.type",
                    pLRCFileDocumentType.getDefaultInstance().getConfigHandler()
                        .getString(pLRCFileDocumentType.PROP_MIME_TYPE));
            }
            catch (IOException ex) {
                // A read failure is only logged; tags added before it are kept, and the instance
                // still goes back to the cache.
                if (pStaticTraceImpl.isWarningEnabled())
                    pStaticTraceImpl.warn(
                        TRACE_PREFIX,
                        "Failed to parse Lyrics file: ",
                        p_file.getAbsolutePath(), ": ", ex.getMessage());
            }
            finally {
                // Runs on every path, so the reader is closed whether parsing succeeded or failed.
                pCloseableUtil.close(i_reader, p_file);
            }
        }
        
        public Set<String> getSupportedKeys() {
            return KEYS;
        }

        /**
         * Rewrites the file's header lines to match p_values, touching only keys present in the
         * map, and returns true only when the file was written. It needs an encoding tag read from
         * the file, because that encoding is used both to read and to write the lines.
         */
        public boolean update(final Map<String, String> p_values)
        throws Throwable {
            final String
                i_encoding = getString("encoding");
            if (!pString.isValid(i_encoding)) {
                return false;
            }
            List<String>
                i_lines = null;
            boolean
                i_save = false;
            for (String i_mapping : MAPPINGS.keySet()) {
                final String
                    i_key = MAPPINGS.get(i_mapping);
                if (!p_values.containsKey(i_key)) {
                    continue;
                }
                if (i_lines == null) {
                    // The file is split into lines at most once, and only when a requested key is
                    // mapped, so a map with no known keys reads nothing.
                    i_lines = pUnix.splitTextFile(TRACE_PREFIX, getFile(), i_encoding);
                }
                final String
                    i_value = p_values.get(i_key);
                // The new value is compared with the one parsed when the file was read, and an
                // unchanged value is skipped.
                if (pString.equals(i_value, pString.valueOf(get(i_key), null))) {
                    continue;
                }
                if (pString.isValid(i_value)) {
                    boolean
                        i_changed = false;
                    // Example: a new title "X" over lines "[ti:A]" and "[ti:B]" turns the first
                    // into "[ti:X]" and removes the second. After a removal, i steps back and len
                    // is refreshed, so the line that shifted into slot i is still checked.
                    for (int i = 0, len = i_lines.size(); i < len; i++) {
                        if (i_lines.get(i).startsWith(i_mapping)) {
                            if (i_changed) {
                                i_lines.remove(i);
                                i--;
                                len = i_lines.size();
                            }
                            else {
                                i_lines.set(i, pStringUtil.concat(i_mapping, i_value, "]"));
                                i_save = true;
                                i_changed = true;
                            }
                        }
                    }
                    // No existing line had the prefix, so the tag is inserted as the first line.
                    if (!i_changed) {
                        i_lines.add(0, pStringUtil.concat(i_mapping, i_value, "]"));
                        i_save = true;
                    }
                }
                else {
                    // An empty or invalid value deletes every line with this prefix and marks the
                    // file to be saved.
                    for (int i = 0, len = i_lines.size(); i < len; i++) {
                        if (i_lines.get(i).startsWith(i_mapping)) {
                            i_lines.remove(i);
                            i--;
                            len = i_lines.size();
                            i_save = true;
                        }
                    }
                }
            }
            // i_lines is non-null here, because i_save is set only after the lines were split. The
            // file is backed up before it is overwritten.
            if (i_save) {
                pMediaPlugin.backup(getFile());
                pUnix.writeTextFile(TRACE_PREFIX, i_lines, getFile(), i_encoding);
            }
            return i_save;
        }
        
    }

    
    /**
     * Caches parsed pMediaInfoData per file for the LRC document type; parseData builds an entry
     * when the cache has none.
     */
    private static final pFileUtil.pExtendedCache_File<pMediaInfoData>
        m_cache_data = new pFileUtil.pExtendedCache_File<pMediaInfoData>(
            TRACE_PREFIX,
            "0",
            "LRC Data",
            pLRCFileDocumentType.getDefaultInstance()
        ) {

        // Returns null only when building the data throws. The stack trace is always printed, but
        // the trace error is logged only at debug level.
        @Override
        public pMediaInfoData parseData(final File p_file, final boolean p_parse_siblings) {
            try {
                if (pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info(TRACE_PREFIX,
                                          "Reading media file: ", p_file.getAbsolutePath(),
                                          ": parsing data...");
                }
                final pMediaInfoData i_result = new pMediaInfoData(p_file);
                if (pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info(TRACE_PREFIX,
                                          "Reading media file: ", p_file.getAbsolutePath(),
                                          ": parsing data... Done.");
                }
                return i_result;
            }
            catch (Throwable ex) {
                ex.printStackTrace();
                if (pStaticTraceImpl.isDebugEnabled()) {
                    pStaticTraceImpl.error(TRACE_PREFIX,
                                           "Failed to read data from media file: ", p_file.getAbsolutePath(),
                                           ex);
                }
            }
            return null;
        }
        
    };
    
    /**
     * Private, so the plugin is created only through getDefaultInstance. It registers three
     * resources: the cache, a media data provider backed by it, and an inclusion linking the LRC
     * and lyric document types.
     */
    private pLRCPlugin() {
        addResource(m_cache_data.getCache());
        addResource(new pDefaultMediaDataProvider(TRACE_PREFIX, pLRCFileDocumentType.getDefaultInstance()) {
            
            public Set<String> getKeys() {
                // The keys do not depend on the file, so the empty NULL instance answers for every
                // file without parsing one.
                return pMediaInfoData.NULL.getSupportedKeys();
            }
            
            public pMetadata getMetadata(final File p_file) {
                return m_cache_data.getData(p_file);
            }
            
            @Override
            public String getStringValue(final File p_file, final String p_key) {
                // The parser never stores "metadata.type"; it is answered here as "Music Lyrics"
                // for files the cache accepts, and every other key goes to the base provider.
                if (p_key.equals("metadata.type") && m_cache_data.accept(p_file)) {
                    return "Music Lyrics";
                }
                return super.getStringValue(p_file, p_key);
            }
            
        });
        addResource(new pFileDocumentTypeImpl.pFileDocumentTypeInclusion(pLRCFileDocumentType.getDefaultInstance(), pLyricFileDocumentType.getDefaultInstance()));
    }
    
    @Override
    public void stop() {
        // The base plugin stops first, then the LRC document type's cache is cleared.
        super.stop();
        pLRCFileDocumentType.getDefaultInstance().clearCache();
    }
    
    private static pLRCPlugin DEFAULT;

    /**
     * Lazily creates the single plugin; synchronized so concurrent first calls cannot construct
     * two and register resources twice.
     */
    public static synchronized pLRCPlugin getDefaultInstance() {
        if (DEFAULT == null) 
            DEFAULT = new pLRCPlugin();
        return DEFAULT;
    }
    
}
