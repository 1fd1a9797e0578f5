/*
 * Loads a WebVTT file into three parts and writes them back with save: an optional byte order
 * mark, header lines of the form "name: value" up to the first blank line, and every later line
 * kept verbatim as the body. Header names are stored lower-cased, in first-seen order. The
 * Language header and the "metadata.lang" key are kept in step: parse copies the header into
 * metadata, and onMetadataPut copies metadata back into the header. The no-argument constructor,
 * used for NULL, leaves headers and body unset.
 */
package tv.selridor.fwrk.document;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import tv.selridor.fwrk.media.impl.pHasMetadataImpl;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.text.pParseException;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * Document to hold a WebVTT file
 *
 */
@SuppressWarnings("nls")
public class pVTTDocument extends pHasMetadataImpl {
    public static final String TRACE_PREFIX = "WebVTT";

    /**
     * Its keys are the supported metadata keys; only the "metadata.type" value is read, as the
     * type the file constructor stores.
     */
    private static HashMap<String, String> m_keys = new HashMap<String, String>();
    static {
        m_keys.put("metadata.lang", "Language");
        m_keys.put("metadata.type", "Subtitles");
    }

    /**
     * Null object for WebVTT document
     */
    public static pVTTDocument NULL = new pVTTDocument();
    private File m_data_file;
    /**
     * Zero unless the file began with U+FEFF; save writes it back only when it is non-zero.
     */
    private char m_data_bom;
    private LinkedHashMap<String, String> m_data_headers;
    private ArrayList<String> m_data_body;

    public pVTTDocument() {
        m_data_bom = 0;
    }

    public pVTTDocument(final File p_file) throws IOException, ParseException {
        m_data_bom = 0;
        m_data_file = p_file;
        getMetadata().put("metadata.type", m_keys.get("metadata.type"));
        parse(p_file);
    }

    private void parse(final File p_file) throws IOException, ParseException {
        BufferedReader i_reader = null;
        try {
            i_reader = new BufferedReader(new InputStreamReader(new FileInputStream(p_file), pUseEncoding.CHARSET_UTF_8));
            String i_line = null;
            // First line
            i_line = i_reader.readLine();
            if (!pString.isValid(i_line)) {
                throw new IOException("Invalid first line, should be WEBVTT");
            }
            if (i_line.length() > 0 && i_line.charAt(0) == '\uFEFF') {
                i_line = i_line.substring(1);
                m_data_bom = '\uFEFF';
            }
            if (!i_line.equals("WEBVTT")) {
                throw new pParseException("Invalid first line, should be WEBVTT: ", i_line, 0);
            }
            // Reading headers
            long l = 2;
            // Headers run until the first line pString.isValid rejects, normally the blank
            // separator; that line is consumed here, so it never enters the body. l is the file
            // line number for warnings, starting at 2 after the WEBVTT line.
            while ((i_line = i_reader.readLine()) != null && pString.isValid(i_line)) {
                final int i = i_line.indexOf(':');
                // A missing colon, a colon at index 0, or a blank name falls through to the
                // warning; "Kind: captions" stores "kind" with the value "captions".
                if (i > 0) {
                    final String i_name = pString.trim(i_line.substring(0, i));
                    if (pString.isValid(i_name)) {
                        final String i_value = pString.trim(i_line.substring(i + 1));
                        if (i_name.equalsIgnoreCase("Language")) {
                            // A Language header, in any letter case, is also copied into the
                            // metadata.
                            getMetadata().put("metadata.lang", i_value);
                        }
                        setHeader(i_name, i_value);
                        l++;
                        continue;
                    }
                }
                if (pStaticTraceImpl.isWarningEnabled()) {
                    pStaticTraceImpl.warn(TRACE_PREFIX, "Invalid header: ", i_line, ", file: ", p_file.getAbsolutePath(),
                            ", line: ", pString.toString(l));
                }
                // Every header line advances l; valid headers advance it before continue.
                l++;
            }
            // Reading data body
            m_data_body = new ArrayList<String>();
            while ((i_line = i_reader.readLine()) != null) {
                m_data_body.add(i_line);
            }
        } finally {
            pCloseableUtil.close(i_reader, TRACE_PREFIX, p_file);
        }
    }

    /**
     * Names are lower-cased, so "Language" and "language" share one entry, and a value
     * pString.isValid rejects removes the header instead. Setting an existing name again keeps its
     * original place in the written order.
     */
    public void setHeader(final String p_name, final String p_value) {
        if (!pString.isValid(p_name)) {
            return;
        }
        if (pString.isValid(p_value)) {
            if (m_data_headers == null) {
                m_data_headers = new LinkedHashMap<String, String>();
            }
            m_data_headers.put(p_name.toLowerCase(), p_value);
        } else {
            if (m_data_headers != null) {
                m_data_headers.remove(p_name.toLowerCase());
            }
        }
    }

    /**
     * Writes the optional BOM, then "WEBVTT", then one "name: value" line per header using the
     * lower-cased name, then a blank line and the body lines, each ending in "\n". With no body,
     * as for NULL, the blank separator is left out too.
     */
    public void save(final File p_file) throws pIOException, pFileNotFoundException, IOException {
        // Make sure the parent folder exists
        pUnix.createFileFolder(p_file);
        // Write
        FileOutputStream i_fos = null;
        OutputStreamWriter i_stream = null;
        BufferedWriter i_writer = null;
        try {
            i_fos = new FileOutputStream(p_file);
            i_stream = new OutputStreamWriter(i_fos, pUseEncoding.CHARSET_UTF_8);
            i_writer = new BufferedWriter(i_stream);
            // Write first line
            if (m_data_bom > 0) {
                i_writer.write(m_data_bom);
            }
            i_writer.write("WEBVTT\n");
            // Write headers
            if (m_data_headers != null) {
                final Set<String> i_names = m_data_headers.keySet();
                for (final String i_name : i_names) {
                    i_writer.write(i_name);
                    i_writer.write(": ");
                    i_writer.write(m_data_headers.get(i_name));
                    i_writer.write("\n");
                }
            }
            // Write subtitle
            if (m_data_body != null) {
                i_writer.write("\n");
                final int i_len = m_data_body.size();
                for (int i = 0; i < i_len; i++) {
                    i_writer.write(m_data_body.get(i));
                    i_writer.write("\n");
                }
            }
            // Flush
            i_writer.flush();
            i_stream.flush();
            i_fos.flush();
        } finally {
            if (i_writer != null) {
                i_writer.close();
            }
            if (i_stream != null) {
                i_stream.close();
            }
            if (i_fos != null) {
                i_fos.close();
            }
        }
    }

    @Override
    protected void onMetadataPut(final String p_key, final String p_value) {
        // Keeps the Language header in step with "metadata.lang"; a value that setHeader rejects
        // removes the header.
        if (p_key.equals("metadata.lang")) {
            setHeader("Language", p_value);
        }
    }

    public File getFile() {
        return m_data_file;
    }

    @Override
    public Set<String> getMetadataSupportedKeys() {
        // The key set of the shared static map, that is "metadata.lang" and "metadata.type".
        return m_keys.keySet();
    }
}
