/*
 * Loads a WebVTT file into memory and writes it back with save: header lines are kept as
 * name/value pairs and the body as raw lines, with no cue parsing. The constructor sets
 * metadata.type to "Subtitles" and then parses. A "Language" header fills metadata.lang, and
 * onMetadataPut maps a metadata.lang value back onto that header, so the two stay in step. Body
 * lines are saved exactly as read, after the headers and one blank line.
 */
package tv.selridor.fwrk.document;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import tv.selridor.fwrk.media.impl.pHasMetadataImpl;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.io.pOutputStreamWriter;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.lang.util.pStringUtil_NoCheck;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.text.pParseException;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pUseEncoding;

public class pVTTDocument extends pHasMetadataImpl {

    
    public static final String TRACE_PREFIX = "WebVTT";
    
    /**
     * Maps metadata keys to header names or fixed values. "metadata.lang" pairs with the Language
     * header, and "metadata.type" holds the fixed value "Subtitles"; the key set is what
     * getMetadataSupportedKeys reports.
     */
    private static HashMap<String, String> m_keys = new HashMap<String, String>();
    static {
        m_keys.put("metadata.lang", "Language");
        m_keys.put("metadata.type", "Subtitles");
    }
    
    /**
     * Shared document built with no file, so it has no headers and no body.
     */
    public static pVTTDocument NULL = new pVTTDocument();
    
    private File m_data_file;
    
    
    /**
     * Set to 0xFEFF only when the file began with a byte order mark; save writes it back first in
     * that case.
     */
    private char m_data_bom = 0;
    /**
     * Header names are stored lowercased, in first-insertion order; null until the first valid
     * header.
     */
    private LinkedHashMap<String, String> m_data_headers;
    /**
     * Raw lines after the blank line that ends the headers; this is an empty list when the file
     * ends inside the headers.
     */
    private ArrayList<String> m_data_body;
    
 
    public pVTTDocument() {
        
    }
    
    public pVTTDocument(File p_file) throws IOException, ParseException {
        m_data_file = p_file;
        
        getMetadata().put("metadata.type", m_keys.get("metadata.type"));
        
        parse(p_file);
    }
    
    
    private void parse(File p_file) throws IOException, ParseException {
        BufferedReader i_reader = null;
        try {
            
            i_reader = new BufferedReader(new InputStreamReader(new FileInputStream(p_file), pUseEncoding.CHARSET_UTF_8));
            
            
            
            String i_line = null;
            
            //check first line              
            i_line = i_reader.readLine();
            // An empty or missing first line fails with IOException, while any other wrong first
            // line fails with pParseException below.
            if(!pString.isValid(i_line)) {
                throw new IOException("Invalid first line, should be WEBVTT");
            }
            if(i_line.length() > 0 && i_line.charAt(0) == 0xFEFF) {
                i_line = i_line.substring(1);
                m_data_bom = 0xFEFF;
            }
            
            
            
            // Only an exact "WEBVTT" first line is accepted; a line such as "WEBVTT Title" goes to
            // the default branch.
            switch(i_line) {
                
            case "WEBVTT":
                //parse headers, if any
                long i_line_number = 2;
                while((i_line = i_reader.readLine()) != null) {
                    
                    //check for empty line marking end of headers
                    if(!pString.isValid(i_line)) {
                        break;
                    } else {
                        
                        //parse header
                        int i_separator = i_line.indexOf(':');
                        
                        // A colon at index 0 means an empty name, so that line falls through and
                        // is traced as invalid, as is a line with no colon.
                        if(i_separator > 0) {
                            String i_name = pStringUtil_NoCheck.trim(i_line, 0, i_separator);
                            if(pString.isValid(i_name)) {                       
                                String i_value = pStringUtil_NoCheck.trim(i_line, i_separator + 1, i_line.length());
                                
                                // The name is compared ignoring case, so "language: en" also sets
                                // metadata.lang to "en".
                                if(i_name.equalsIgnoreCase(m_keys.get("metadata.lang"))) {
                                    getMetadata().put("metadata.lang", i_value);
                                }
                                
                                // The header is stored as well, under its lowercased name; an
                                // empty value removes it rather than storing it.
                                setHeader(i_name, i_value); 
                            
                                //~next line
                                i_line_number++;
                                continue;
                            }
                        }
                        
                        //invalid header line                       
                        
                        if(pStaticTraceImpl.isWarningEnabled()) {
                            pStaticTraceImpl.warn(TRACE_PREFIX, "Invalid header: ", i_line, ", file: ", p_file.getAbsolutePath(), ", line: ", pString.toString(i_line_number));
                        }
                        
                    } //if(pString.isValid(line)) {
                    i_line_number++;
                } //while
                
                //read in body
                m_data_body = new ArrayList<String>();
                while((i_line = i_reader.readLine()) != null) {
                    m_data_body.add(i_line);
                }
                
                break;
                
            default:
                // The offending line is included in the exception, with offset 0.
                throw new pParseException("Invalid first line, should be WEBVTT: ", i_line, 0);
            }
            
        } finally {
            // Runs on success and on both exceptions, so the reader is never left open.
            pCloseableUtil.close(i_reader, TRACE_PREFIX, p_file);
        }
    }
    
    /**
     * An invalid name is ignored. An invalid value deletes the header, and a valid one adds it or
     * replaces it under the lowercased name, so "Language" and "language" are one entry.
     */
    public void setHeader(String p_name, String p_value) {
        if(!pString.isValid(p_name)) {
            return;
        }
        
        if(pString.isValid(p_value)) {
            if(m_data_headers == null) {
                m_data_headers = new LinkedHashMap<String, String>();
            }
            m_data_headers.put(p_name.toLowerCase(), p_value);
        } else if(m_data_headers != null) {
            m_data_headers.remove(p_name.toLowerCase());
        }
    }
    
    /**
     * Creates the parent folders first, then writes the optional BOM, the "WEBVTT" line, one
     * "name: value" line per header, and, if a body exists, a blank line followed by each body
     * line. Every line ends with "\n".
     */
    public void save(File p_file) throws pIOException, pFileNotFoundException, IOException {        
                
        pUnix.createFileFolder(p_file);
        
        FileOutputStream i_fos = null;
        pOutputStreamWriter i_stream = null;
        BufferedWriter i_writer = null;
        
        try {            
            
            i_fos = new FileOutputStream(p_file);
            i_stream = new pOutputStreamWriter(i_fos, pUseEncoding.CHARSET_UTF_8);
            i_writer = new BufferedWriter(i_stream);
                        
            //write header
            if(m_data_bom > 0) {
                // write(int) writes the single char 0xFEFF, which the UTF-8 writer turns into the
                // byte order mark.
                i_writer.write(m_data_bom);
            }
            i_writer.write("WEBVTT\n");
            if(m_data_headers != null) {
                Set<String> i_names = m_data_headers.keySet();
                for(String i_name : i_names) {
                    // Names come out lowercased because setHeader stores them that way, so a
                    // "Language" header is saved as "language".
                    i_writer.write(i_name);
                    i_writer.write(": ");
                    i_writer.write(m_data_headers.get(i_name));
                    i_writer.write('\n');
                }
            }
            
            //write body
            if(m_data_body != null) {
                i_writer.write('\n');
                
                int i_len = m_data_body.size();
                for(int i=0; i<i_len; i++) {
                    i_writer.write(m_data_body.get(i));
                    i_writer.write('\n');
                }
            }
            
            //flush
            i_writer.flush();
            i_stream.flush();
            i_fos.flush();
            
        } finally {
            if(i_writer != null) {
                i_writer.close();
            }
            if(i_stream != null) {
                i_stream.close();
            }
            if(i_fos != null) {
                i_fos.close();
            }
        }
    }
    
    
    @Override
    protected void onMetadataPut(String p_key, String p_value) {
        // Only metadata.lang is mirrored into the headers; other keys leave them unchanged.
        if(p_key.equals("metadata.lang")) {
            setHeader(m_keys.get("metadata.lang"), p_value);
        } 
    }

    public File getFile() {
        return m_data_file;
    }

    @Override
    public Set<String> getMetadataSupportedKeys() {
        // Returns the live key set of the shared static map, so it is the same set for every
        // instance.
        return m_keys.keySet();
    }
}
