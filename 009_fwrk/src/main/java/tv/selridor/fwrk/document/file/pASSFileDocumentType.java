/*
 * Reads Advanced SubStation Alpha subtitle files one dialogue at a time through the nested parser,
 * which the singleton type returns from parse after checking the file. Each getNextDialog call
 * reads lines until the next Dialogue line. Along the way it records the WrapStyle from the Script
 * Info section, the first Format field list, and each Style line keyed by its name field. Styles
 * become visible through getStyleNames and getStyle only after getNextDialog has read past the
 * Style lines. The caller must close the parser to release its open reader.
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

/**
 * Class to handle ASS files
 *
 */
@SuppressWarnings("nls")
public class pASSFileDocumentType extends pFileDocumentTypeImpl {
    private static pASSFileDocumentType DEFAULT;

    private static class pParser implements pSubtitleParser {

        /**
         * WrapStyle 0 is the only value with its own handling: only "\N" becomes a newline. Any other
         * value converts "\n" as well.
         */
        public static final int WRAP_STYLE_SMART = 0;
        // Normal Dialogue
        private static Pattern PATTERN_LINE_DIALOG = Pattern
                .compile("Dialogue: [0-9],([^,]*),([^,]*),([^,]*),([^,]*),[^,]*,[^,]*,[^,]*,[^,.]*,(.*)");
        // Overwrites
        private static final Object[] PATTERN_STYLE_OVERWRITES = { Pattern.compile("\\{\\\\i1\\}"), "<i>",
                Pattern.compile("\\{\\\\i0\\}"), "</i>", Pattern.compile("\\{\\\\b1\\}"),
                "<b>", Pattern.compile("\\{\\\\b0\\}"), "</b>", Pattern.compile("\\{\\\\u1\\}"), "<u>",
                Pattern.compile("\\{\\\\u0\\}"), "</u>" };
        // Newline
        private static Pattern PATTERN_NEWLINE_n = Pattern.compile("\\\\n");
        /**
         * Both patterns match a literal backslash followed by the letter, so the text "One\NTwo"
         * becomes "One", a newline, then "Two".
         */
        private static Pattern PATTERN_NEWLINE_N = Pattern.compile("\\\\N");
        // El formato de fecha es: HH:MM:SS.DD, donde HH es la hora, MM los minutos, SS los segundos y DD las centesimas de
        // segundo
        private pDateUtil.pDateFormat m_format_date = new pDateUtil.pDateFormat("HH:mm:ss.SSS");
        private File m_data_file;
        private BufferedReader m_data_reader;
        private int m_wrap_style;
        /**
         * Holds "[Script Info]" while that section is being read and null otherwise.
         */
        private String m_section;
        private HashMap<String, pSubtitleStyle> m_styles;
        /**
         * Field names from the first Format line in the file, in order; Style tokens take their
         * names by position, and later Format lines, such as the one under Events, are not
         * recorded.
         */
        private ArrayList<String> m_style_format;
        /**
         * Counts getNextDialog calls from -1, so the first call makes it 0; it is only reported in
         * the hex warning.
         */
        private long m_line;

        /**
         * The UTF-8 reader opens at once, so a missing or unreadable file fails here with an
         * IOException rather than on the first read.
         */
        public pParser(final File p_input) throws IOException {
            m_wrap_style = WRAP_STYLE_SMART;
            m_line = -1;
            m_data_file = p_input;
            m_data_reader = new BufferedReader(new InputStreamReader(new FileInputStream(m_data_file),
                    pUseEncoding.CHARSET_UTF_8));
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
            while ((i_line = m_data_reader.readLine()) != null) {
                i_line = i_line.trim();
                if (m_section == null && pString.equals(i_line, "[Script Info]"))     {
                    m_section = i_line;
                }
                if (pString.equals(m_section, "[Script Info]")) {
                    // A blank line closes the section, so WrapStyle is honoured only before the
                    // first blank line after the section header.
                    if (!pString.isValid(i_line)) {
                        m_section = null;
                        continue;
                    }
                    // Wrapping mode of the dialog text
                    if (i_line.startsWith("WrapStyle:")) {
                        try {
                            // Parses the text after "WrapStyle:" in base 10, so "WrapStyle: 2"
                            // gives 2 and selects the default branch below; a non-number keeps the
                            // previous value.
                            m_wrap_style = pIntegerUtil.parseIntTrim(i_line, "WrapStyle:".length(), i_line.length(), 10);
                        } catch (final NumberFormatException ex) {
                            // Not valid, just ignore
                        }
                    }
                }
                // Format data
                if (i_line.startsWith("Format:")) {
                    // Later Format lines still reach continue, so they are consumed without being
                    // parsed and are never tested as dialogue.
                    if (m_style_format == null) {
                        String i_token = null;
                        final int[] i_data = new int[1];
                        while ((i_token = pStringTrimTokenizer.nextToken(i_line.substring("Format:".length()), ',', i_data)) !=
                                null) {
                            if (m_style_format == null) {
                                m_style_format = new ArrayList<String>();
                            }
                            m_style_format.add(i_token);
                        }
                    }
                    continue;
                }
                // Process styles
                if (i_line.startsWith("Style:")) {
                    // A Style line that comes before any Format line is dropped, because its
                    // tokens cannot be named.
                    if (m_style_format != null) {
                        final pDefaultSubtitleStyle i_style = new pDefaultSubtitleStyle();
                        int n = 0;

                        // Process data
                        String i_token = null;
                        final int[] i_data = new int[1];
                        while ((i_token = pStringTrimTokenizer.nextToken(i_line.substring("Style:".length()), ',', i_data)) !=
                                null) {
                            // The n-th token takes the n-th Format name; a Style line with more
                            // fields than the Format line makes get throw
                            // IndexOutOfBoundsException out of getNextDialog.
                            final String i_name = m_style_format.get(n);
                            if (i_name.equalsIgnoreCase("name")) {
                                if (m_styles == null) {
                                    m_styles = new HashMap<String, pSubtitleStyle>();
                                }
                                // The style is stored under its name before its later fields are
                                // filled in, and those puts still show through the stored object;
                                // a repeated name replaces the earlier style.
                                m_styles.put(i_token, i_style);
                            } else {
                                // Colours such as "&H00FFFFFF" are stored as decimal strings, here
                                // "16777215". A value above 7FFFFFFF, such as "&HFF000000", does
                                // not fit in an int, so it only logs a warning and that field
                                // stays unset.
                                if (i_token.length() > 2 && i_token.charAt(0) == '&' && i_token.charAt(1) == 'H') {
                                    try {
                                        i_style.put(i_name, pString.toString(Integer.parseInt(i_token.substring(2), 16)));
                                    } catch (final NumberFormatException ex) {
                                        if (pStaticTraceImpl.isWarningEnabled()) {
                                            pStaticTraceImpl.warn("Object", "Incorrect style hexadecimal value: ",
                                                    i_token, ", file: ", getFile().getAbsolutePath(), ", line: ", pString.toString(m_line));
                                        }
                                    }
                                } else {
                                    i_style.put(i_name, i_token);
                                }
                            }
                            n++;
                        }
                    }
                    continue;
                }
                // Read dialog
                final Matcher i_matcher = PATTERN_LINE_DIALOG.matcher(i_line);
                if (i_matcher.matches()) {
                    String i_text = i_matcher.group(5);
                    // Make overwrites
                    for (int i = 0; i < PATTERN_STYLE_OVERWRITES.length; i = i + 2) {
                        i_text = ((Pattern) PATTERN_STYLE_OVERWRITES[i]).matcher(i_text).replaceAll(
                                (String) PATTERN_STYLE_OVERWRITES[i + 1]);
                    }
                    switch (m_wrap_style) {
                    // Wrap text
                    case pASSFileDocumentType.pParser.WRAP_STYLE_SMART:
                        i_text = PATTERN_NEWLINE_N.matcher(i_text).replaceAll("\n");
                        break;
                    default:
                        i_text = PATTERN_NEWLINE_N.matcher(i_text).replaceAll("\n");
                        i_text = PATTERN_NEWLINE_n.matcher(i_text).replaceAll("\n");
                        break;
                    }
                    // Returns at the first matching Dialogue line. Lines that match nothing above
                    // are skipped without a warning.
                    // The times end in hundredths ("0:00:01.50"): a 0 makes them milliseconds.
                    return new pDefaultSubtitleDialog(m_format_date.parse(i_matcher.group(1) + "0").getTime(), m_format_date.parse(
                            i_matcher.group(2) + "0").getTime(), i_matcher.group(3), i_matcher.group(4), i_text);
                }
            }
            return null;
        }

        @Override
        public Set<String> getStyleNames() {
            // The map's own key set, or null while no Style line with a name field has been read.
            return m_styles != null ? m_styles.keySet() : null;
        }

        @Override
        public pSubtitleStyle getStyle(final String p_name) {
            return m_styles != null ? m_styles.get(p_name) : null;
        }
    }

    /**
     * Private constructor; only one instance is created to represent this object, since there is no state
     */
    private pASSFileDocumentType() {
    }

    public pSubtitleParser parse(final File p_input) throws IOException {
        if (!accept(p_input) || !p_input.exists() || !p_input.canRead()) {
            throw new IOException("unsupported input file: " + p_input.getAbsolutePath());
        }
        return new pParser(p_input);
    }

    /**
     * Get the default instance of this type; only one instance is created to represent this object, since there is no state
     * @return the default instance of this type
     */
    public synchronized static pASSFileDocumentType getDefaultInstance() {
        if (DEFAULT == null) {
            DEFAULT = new pASSFileDocumentType();
        }
        return DEFAULT;
    }
}
