/*
 * Reads ASS subtitle files one dialogue at a time. parse checks the file and returns a pParser,
 * which keeps one UTF-8 reader open; each getNextDialog call continues where the last one stopped.
 * On the way it picks up the wrap style, the style format and the style definitions, then returns
 * the next Dialogue line as a pDefaultSubtitleDialog, or null at end of file. Styles are known
 * only for the lines read so far, so getStyleNames and getStyle fill in as dialogs are pulled. The
 * caller owns the parser and closes it.
 */
package tv.selridor.fwrk.document.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.fwrk.media.subtitle.pDefaultSubtitleDialog;
import tv.selridor.fwrk.media.subtitle.pDefaultSubtitleStyle;
import tv.selridor.fwrk.media.subtitle.pSubtitleDialog;
import tv.selridor.fwrk.media.subtitle.pSubtitleParser;
import tv.selridor.fwrk.media.subtitle.pSubtitleStyle;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pUseEncoding;

public class pASSFileDocumentType extends pFileDocumentTypeImpl {
	
    /**
     * Stateful line reader: every field below carries state between getNextDialog calls, so one
     * instance makes a single forward pass over one file and is never rewound.
     */
    private static class pParser implements pSubtitleParser {
        
        public static final int WRAP_STYLE_SMART = 0;
        
        /**
         * Captures start time, end time, style and name, in that order. The layer must be a single
         * digit, and the next four fields are skipped, so group 5 takes the rest of the line,
         * commas included. For example, "Dialogue: 0,0:00:01.50,0:00:03.00,Default,,0,0,0,,Hi,
         * there" gives "0:00:01.50", "0:00:03.00", "Default", "" and "Hi, there".
         */
        private static Pattern PATTERN_LINE_DIALOG = Pattern.compile("Dialogue: [0-9],([^,]*),([^,]*),([^,]*),([^,]*),[^,]*,[^,]*,[^,]*,[^,.]*,(.*)");
        
        /**
         * Pattern and replacement pairs, read two at a time by getNextDialog. Override tags {\i1}
         * and {\i0} become <i> and </i>, and bold and underline work the same way; any other brace
         * block stays in the text unchanged.
         */
        private static final Object[] PATTERN_STYLE_OVERWRITES = new Object[] {
            Pattern.compile("\\{\\\\i1\\}"), "<i>",
            Pattern.compile("\\{\\\\i0\\}"), "</i>",
                    
            Pattern.compile("\\{\\\\b1\\}"), "<b>",
            Pattern.compile("\\{\\\\b0\\}"), "</b>",
                    
            Pattern.compile("\\{\\\\u1\\}"), "<u>",
            Pattern.compile("\\{\\\\u0\\}"), "</u>",  
        };
        
        /**
         * Literal backslash-n and backslash-N sequences in dialogue text, which become real line
         * breaks depending on m_wrap_style.
         */
        private static Pattern PATTERN_NEWLINE_n = Pattern.compile("\\\\n");
        private static Pattern PATTERN_NEWLINE_N = Pattern.compile("\\\\N");
       
        /**
         * The pattern needs three fraction digits, which is why a 0 is appended to each time
         * before parsing.
         */
        private pDateUtil.pDateFormat m_format_date = new pDateUtil.pDateFormat("HH:mm:ss.SSS");
        
        private File m_data_file;
        private BufferedReader m_data_reader;
        
        /**
         * Stays 0 unless a WrapStyle: line holding a valid number is read inside the [Script Info]
         * section.
         */
        private int m_wrap_style = WRAP_STYLE_SMART;
        /**
         * Set only to "[Script Info]" while inside that section, and null otherwise; no other
         * section is tracked.
         */
        private String m_section;
        
        private HashMap<String, pSubtitleStyle> m_styles;
        /**
         * Field names of the first Format: line, trimmed and in order. Null until such a line is
         * seen, and Style: lines read before it are skipped.
         */
        private ArrayList<String> m_style_format;
        
        /**
         * Starts at -1 so the first call makes it 0. It advances once per getNextDialog call, not
         * once per line read, and only appears in the hex-value warning.
         */
        private long m_line = -1;
        
        public pParser(File p_input) throws IOException{
            
            m_data_file = p_input;
            // The file is opened here, so an unreadable file fails in the constructor; the reader
            // then stays open until close.
            m_data_reader = new BufferedReader(new InputStreamReader(new FileInputStream(m_data_file), pUseEncoding.CHARSET_UTF_8));
            
        }

        public File getFile() {
            return m_data_file;
        }

        @Override
        public void close() {
            pCloseableUtil.close(m_data_reader, m_data_file);
        }

        @Override
        public pSubtitleDialog getNextDialog() throws IOException {
            
            m_line++;
            String i_line;
            while((i_line = m_data_reader.readLine()) != null) {                
                i_line = i_line.trim();
                
                //get section
                if(m_section == null && pString.fastEquals(i_line, "[Script Info]")) {
                    m_section = i_line;
                }
                
                if(pString.fastEquals(m_section, "[Script Info]")) {                
                    //an empty line ends the "[Script Info]" section
                    if(!pString.isValid(i_line)) {
                        m_section = null;
                        continue;
                    }
                    
                    //trying to get wrap style
                    if(i_line.startsWith("WrapStyle:")) {
                        try {
                            // Parses the digits after the "WrapStyle:" prefix, trimmed, in base
                            // 10. A bad number leaves the earlier value in place.
                            m_wrap_style = pIntegerUtil.parseIntTrim(i_line, "WrapStyle:".length(), i_line.length(), 10);
                        } catch (NumberFormatException e) {
                            //ignore
                        }
                    }
                    
                }
                
                //trying to get format
                if(i_line.startsWith("Format:")) {
                    
                    // Only the first Format: line is taken. Later ones, such as the one heading
                    // the events, still reach the continue and are dropped, so style fields are
                    // always named by the first.
                    if(m_style_format == null){
                        String i_token = null;
                        int[] i_data = new int[1];
                        while((i_token = pStringTrimTokenizer.nextToken(i_line.substring("Format:".length()), ',', i_data)) != null) {
                            if(m_style_format == null) {
                                m_style_format = new ArrayList<String>();
                            }
                            m_style_format.add(i_token);
                        }
                    }
                    
                    //ok next line
                    continue;
                }
                
                //dirty read of the styles, we cannot guess what's there, it depends on the format
                if(i_line.startsWith("Style:")) {
                    
                    if(m_style_format != null) {
                        pDefaultSubtitleStyle i_style = new pDefaultSubtitleStyle();
                        
                        int i_field = 0;
                        String i_token = null;
                        int[] i_data = new int[1];
                        while((i_token = pStringTrimTokenizer.nextToken(i_line.substring("Style:".length()), ',', i_data)) != null) {
                                                            
                            // The n-th token gets the name of the n-th Format field; matching is
                            // by position only.
                            String i_name = m_style_format.get(i_field);
                            
                            if(i_name.equalsIgnoreCase("name")) {
                                if(m_styles == null) {
                                    m_styles = new HashMap<String, pSubtitleStyle>();
                                }
                                // The style is registered under its name as soon as the name field
                                // is seen, and later puts go to that same object. A repeated name
                                // replaces the earlier style.
                                m_styles.put(i_token, i_style);
                                
                            } else if(i_token.length() > 2 && i_token.charAt(0) == '&' && i_token.charAt(1) == 'H') {
                                
                                try {
                                    i_style.put(i_name, pString.toString(Integer.parseInt(i_token.substring(2), 16)));
                                } catch (NumberFormatException ex) {
                                    //ignore but trace
                                    if(pStaticTraceImpl.isWarningEnabled()) {
                                        pStaticTraceImpl.warn("Object", "Incorrect style hexadecimal value: ", i_token, ", file: ", getFile().getAbsolutePath(), ", line: ", pString.toString(m_line));
                                    }
                                }
                            
                            } else {
                                
                                //none special
                                i_style.put(i_name, i_token);                               
                            }
                            
                            //next field
                            i_field++;
                        }
                    }
                    
                    //ok next line
                    continue;
                }
               
                Matcher i_matcher = PATTERN_LINE_DIALOG.matcher(i_line);
                // Lines that are not Format, Style or Dialogue lines fail this match and the loop
                // skips them.
                if(i_matcher.matches()) {                    
                    
                    String i_text = i_matcher.group(5);
                                        
                    //overwrite styles
                    for(int i=0; i < PATTERN_STYLE_OVERWRITES.length; i+=2) {
                        i_text = ((Pattern)PATTERN_STYLE_OVERWRITES[i]).matcher(i_text).replaceAll((String)PATTERN_STYLE_OVERWRITES[i+1]);
                    }
                    
                    //multiline
                    switch(m_wrap_style) {
                    case WRAP_STYLE_SMART:
                        i_text = PATTERN_NEWLINE_N.matcher(i_text).replaceAll("\n");
                        break;
                        
                    default:
                        i_text = PATTERN_NEWLINE_N.matcher(i_text).replaceAll("\n");
                        i_text = PATTERN_NEWLINE_n.matcher(i_text).replaceAll("\n");
                    }
                    
                    // Returns at the first matching dialog, leaving the reader positioned for the
                    // next call. The times end in hundredths ("0:00:01.50"): a 0 makes them milliseconds.
                    return new pDefaultSubtitleDialog(
                            m_format_date.parse(i_matcher.group(1) + "0").getTime(),
                            m_format_date.parse(i_matcher.group(2) + "0").getTime(),
                            i_matcher.group(3),
                            i_matcher.group(4),
                            i_text                              
                            );                      
                    
                }
            }
            
            //eof
            return null;
            
        }

        @Override
        public Set<String> getStyleNames() {
            // Returns the live key set of the style map, or null if no Style: line has been read
            // yet.
            return m_styles != null ? m_styles.keySet() : null;
        }

        
        @Override
        public pSubtitleStyle getStyle(String p_name) {
            return m_styles != null ? m_styles.get(p_name) : null;
        }
    
    }
    
    private static pASSFileDocumentType DEFAULT;
    
    
    private pASSFileDocumentType() {}

    public pSubtitleParser parse(File p_input) throws IOException {
        
        // All three checks throw the same message, so the cause (a type refused by accept, a
        // missing file or an unreadable file) only shows in which check failed.
        if(!accept(p_input)) {
            throw new IOException("unsupported input file: " + p_input.getAbsolutePath());
        }
        if(!p_input.exists()) {
            throw new IOException("unsupported input file: " + p_input.getAbsolutePath());
        }
        if(!p_input.canRead()) {
            throw new IOException("unsupported input file: " + p_input.getAbsolutePath());
        }
        
        // The returned parser holds the file open until its close is called.
        return new pParser(p_input);
    }

    /**
     * Built lazily and shared; synchronized so that concurrent first calls create only one
     * instance.
     */
    public static synchronized pASSFileDocumentType getDefaultInstance() {
		if(DEFAULT == null) {
			DEFAULT = new pASSFileDocumentType();
		}
		return DEFAULT;
	}
}
