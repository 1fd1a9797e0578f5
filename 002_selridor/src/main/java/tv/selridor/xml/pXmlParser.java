/*
 * Pull-style XML tokenizer that walks a String by index and reports each node by writing its type
 * and start/end offsets into a caller-supplied int array. A caller calls getNextNode repeatedly;
 * after an opening tag it may read that tag's attributes with nextAttribute or getAttribute, which
 * share a cursor limited to that tag, and the static helpers compare the reported ranges against
 * strings. Nesting is tracked as a level with per-level name ranges and flags, and a closed or
 * self-closing element is popped only on the following getNextNode call. Namespace declarations of
 * the form xmlns:prefix live in a per-level table held by the source object, and element prefixes
 * are resolved by searching that table from the current level outwards. Errors are pParseException
 * values carrying the source basename and a line number.
 */
package tv.selridor.xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.Arrays;
import java.util.BitSet;

import tv.selridor.ptools.data.util.pDataUtil;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.io.util.pInputStreamUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.string.pSubStringReference;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHTMLUtil;

public class pXmlParser {

	public static final String XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";

	/**
	 * Holds the text, the [m_text_start, m_end) window to parse and the per-level namespace table,
	 * which the parser reads and replaces with a larger copy when nesting grows.
	 */
	public static class pXmlParserSource {
		
		private final String m_text;
		private int m_text_start = 0;
		private int m_end = 0;
		/**
		 * Per element level, the xmlns:prefix declarations of the open element at that level, as
		 * groups of four offsets (prefix start, prefix end, uri start, uri end); parsing never
		 * fills slot 0, which acts as an outer scope seeded by copyNamespaces.
		 */
		private int[][] m_namespaces = new int[MIN_SIZE][];
		
		private int m_line_offset = 1;
		private String m_basename = "";

		public pXmlParserSource(String p_text) {
			super();
			m_text = p_text;
			m_end = p_text.length();
		}

		public pXmlParserSource(String p_text, int p_start, int p_end) {
			super();
			m_text = p_text;
			m_text_start = p_start;
			m_end = p_end;
		}

		public pXmlParserSource(pSubStringReference p_text) {
			this(p_text.getString(), p_text.startIndex(), p_text.endIndex());
		}

		/**
		 * Reads the whole stream into memory; the stream is closed in finally even when reading
		 * throws, and the window spans the whole text.
		 */
		public pXmlParserSource(URL p_url) throws IOException {
			super();
			InputStream i_is = null;
			try {
				i_is = p_url.openStream();
				m_text = pInputStreamUtil.readText(i_is);
				m_end = m_text.length();
			} finally {
				pCloseableUtil.close(i_is, p_url.toString());
			}
		}
		
		/**
		 * Inline content takes precedence over the URL; the basename for error messages comes from
		 * the URL whenever one is set, even if the text came from inline content.
		 */
		public pXmlParserSource(pXmlDocumentLocation p_location) throws IOException {
			super();
			if (p_location.getContent() != null) {
				m_text = p_location.getContent();
				m_end = m_text.length();
			} else {
				URL p_url = p_location.getURL();
				InputStream i_is = null;
				try {
					i_is = p_url.openStream();
					m_text = pInputStreamUtil.readText(i_is);
					m_end = m_text.length();
				} finally {
					pCloseableUtil.close(i_is, p_url.toString());
				}
			}
			if (p_location.getURL() != null) {
				setBasename(pFilenameUtil.basename(p_location.getURL().toString()));
			}
		}
		
		/**
		 * Seeds slot 0 from another parser's table for the levels below its current level. Each
		 * non-empty level overwrites slot 0 with a fresh copy, so what remains is the declarations
		 * of the highest such level; rewind keeps this slot.
		 */
		public void copyNamespaces(pXmlParser p_parser) {
			
			for (int l=0; l < p_parser.m_element_level; l++) {
				if (p_parser.m_source.m_namespaces[l] != null && p_parser.m_source.m_namespaces[l].length > 0) {
					m_namespaces[0] = new int[p_parser.m_source.m_namespaces[l].length];
					System.arraycopy(p_parser.m_source.m_namespaces[l], 0, m_namespaces[0], 0, p_parser.m_source.m_namespaces[l].length);
				}
			}
		}
		
		public int getLineOffset() {
			return m_line_offset;
		}

		/**
		 * Negative offsets are ignored and leave the previous value.
		 */
		public void setLineOffset(int p_offset) {
			if (p_offset >= 0) {
				m_line_offset = p_offset;
			}
		}

		public String getBasename() {
			return m_basename;
		}

		public void setBasename(String p_basename) {
			m_basename = p_basename;
		}
	}
	
	/**
	 * The message is built from up to three pieces plus the basename and line captured at
	 * construction; getErrorOffset gives the absolute offset into the source text.
	 */
	public static class pParseException extends ParseException {

		private static final long serialVersionUID = -967798085599378835L;
		
		private String m_data_msg;
		private CharSequence m_data_1;
		private CharSequence m_data_2;
		private CharSequence m_data_3;
		private String m_data_base;
		private int m_data_line;
		
		/**
		 * If a piece is mutable according to pDataUtil.isMutable, the message is built at once,
		 * before the content can change; otherwise the pieces are kept and the string is built on
		 * the first getMessage call.
		 */
		public pParseException(CharSequence p_d1, pXmlParser p_parser, int p_errorOffset) {
			super("", p_errorOffset);
			m_data_base = p_parser.m_source.getBasename();
			m_data_line = p_parser.line();
			if (pDataUtil.isMutable(p_d1)) {
				initMessage(p_d1, null, null);
			} else {
				m_data_1 = p_d1;
			}
		}
		
		public pParseException(CharSequence p_d1, CharSequence p_d2, pXmlParser p_parser, int p_errorOffset) {
			super("", p_errorOffset);
			m_data_base = p_parser.m_source.getBasename();
			m_data_line = p_parser.line();
			if (pDataUtil.isMutable(p_d1) || pDataUtil.isMutable(p_d2)) {
				initMessage(p_d1, p_d2, null);
			} else {
				m_data_1 = p_d1;
				m_data_2 = p_d2;
			}
		}
		
		public pParseException(CharSequence p_d1, CharSequence p_d2, CharSequence p_d3, pXmlParser p_parser, int p_errorOffset) {
			super("", p_errorOffset);
			m_data_base = p_parser.m_source.getBasename();
			m_data_line = p_parser.line();
			if (pDataUtil.isMutable(p_d1) || pDataUtil.isMutable(p_d2) || pDataUtil.isMutable(p_d3)) {
				initMessage(p_d1, p_d2, p_d3);
			} else {
				m_data_1 = p_d1;
				m_data_2 = p_d2;
				m_data_3 = p_d3;
			}
		}
		
		@Override
		public String getMessage() {
			initMessage(m_data_1, m_data_2, m_data_3);
			return m_data_msg;
		}
		
		private void initMessage(CharSequence p_d1, CharSequence p_d2, CharSequence p_d3) {
			if (m_data_msg == null) {
				String i_base = m_data_base;
				pBaseStringBuilder i_result = new pBaseStringBuilder( 
						p_d1.length() + (p_d2 != null? p_d2.length() : 0) + (p_d3 != null? p_d3.length() : 0) + i_base.length() + 10);
				i_result.append(p_d1);
				if (p_d2 != null) {
					i_result.append(p_d2);
				}
				if (p_d3 != null) {
					i_result.append(p_d3);
				}
				i_result.append(' ');
				i_result.append('(');
				if (pString.isValid(i_base)) {
					i_result.append(i_base);
					i_result.append(',');
					i_result.append(' ');
				}
				i_result.append("line ");
				i_result.append(m_data_line);
				i_result.append(')');
				m_data_msg = i_result.toString();
			}
		}
		
		@Override
		public String getLocalizedMessage() {
			return getMessage();
		}
		
	}

	/**
	 * Shared with the source object: the parser writes the grown namespace array back into it.
	 */
	private pXmlParserSource m_source;

	/**
	 * Read cursor into the text; it starts at 0, not at the source's start.
	 */
	private int m_start = 0;
	/**
	 * Attribute cursor of the last opening tag: m_attr_start is where rewindAttributes restarts,
	 * m_attrs the moving position and m_attre the exclusive end, which stops before a trailing
	 * '/'. Text and closing nodes leave these unchanged.
	 */
	private int m_attr_start = 0;
	/**
	 * Depth of the open element, 0 outside the root; the first element is level 1, so index 0 of
	 * the per-level arrays is never written by parsing.
	 */
	private int m_element_level = 0;
	/**
	 * Set by the first <?...?>, which is the only one skipped.
	 */
	private boolean m_prolog = false;
	/**
	 * Once set, a DOCTYPE is no longer skipped and is rejected.
	 */
	private boolean m_first_element = false;
	
	private static final int MIN_SIZE = 16;

	/**
	 * Per level: m_haschildren is true for an element with separate content and closing tag;
	 * m_autoclose marks a level to pop at the start of the next getNextNode, set for a
	 * self-closing tag or once its closing tag has been returned.
	 */
	private BitSet m_haschildren = new BitSet();
	private BitSet m_autoclose = new BitSet();
	/**
	 * Offsets of each open element's full tag name, prefix included, used to check the closing
	 * tag.
	 */
	private int[] m_elements_start = new int[MIN_SIZE];
	private int[] m_elements_end = new int[MIN_SIZE];

	private int m_attrs;
	private int m_attre;
	/**
	 * Start of the scan for the last node, returned by getNodePosition.
	 */
	private int m_elms;

	/**
	 * m_line is the newline count for the node being reported and for error messages; m_line_next
	 * holds newlines already scanned, and the next node starts counting from it.
	 */
	private int m_line = 0;
	private int m_line_next = 0;
	
	// node type, stored in p_data[0]
	private static final int TYPE_ELEMENT = 0;
	private static final int TYPE_COMMENT = 1;
	private static final int TYPE_ATTRIBUTE = 2;
	private static final int TYPE_TEXT = 3;
	private static final int TYPE_ELEMENT_CLOSE = 4;
	private static final int TYPE_TEXT_ESCAPED = 5;
	private static final int TYPE_ATTRIBUTE_ESCAPED = 6;

	private static final String DOCTYPE = "<!DOCTYPE ";
	
	public pXmlParser(pXmlParserSource p_text) {
		super();
		m_source = p_text;
	}
	
	public pXmlParserSource getSource() {
		return m_source;
	}
	
	/**
	 * Call this before the first getNextNode, because the constructor leaves the position at 0
	 * instead of the source's start. Slot 0 of the namespace table is
	 * kept, so seeded declarations survive.
	 */
	public void rewind() {
		
		for (int i=1; i < m_source.m_namespaces.length; i++) {
			m_source.m_namespaces[i] = null;
		}
		
		m_start = m_source.m_text_start;
		m_element_level = 0;
		m_prolog = false;
		m_first_element = false;
		m_haschildren.clear();
		m_autoclose.clear();
		m_line_next = 0;
		m_line = 0;
	}
	
	public String getText() {
		return m_source.m_text;
	}
	
	public int getElementLevel() {
		return m_element_level;
	}

	/**
	 * Advances m_start itself to the first c and returns it, counting newlines into m_line when
	 * p_lines is set; on failure m_start is left at the end and -1 is returned.
	 */
	private int indexOf( final char c, final boolean p_lines ) {
		
		final int i_end = m_source.m_end;
		for (; m_start < i_end;) {
			
			char cc = m_source.m_text.charAt(m_start);
			if (cc == c) {
				return m_start;
			} else if (p_lines && cc == '\n') {
				m_line++;
			}
			
			m_start++;
		}
		return -1;
	}

	/**
	 * Unlike the other overload, this leaves the parser cursor untouched and searches only
	 * [p_start, i_end).
	 */
	private int indexOf( int p_start, final int i_end, final char c ) {
		
		for (; p_start < i_end; p_start++) {
			if (m_source.m_text.charAt(p_start) == c) {
				return p_start;
			}
		}
		return -1;
	}

	// finds the closing '>' of the current tag, ignoring any inside quoted attribute values
	private int indexOfGT() throws ParseException {
		
		// Markup starting "<!" (comments, CDATA, DOCTYPE) ends at the first '>' with no quote
		// handling; getNextNode then finds the real terminator itself.
		if (m_start + 1 < m_source.m_end && m_source.m_text.charAt(m_start + 1) == '!') {
			return indexOf('>', true);
		}

		final int s = m_start;
		// Inside quotes only the same quote character closes them, so a ' within a double-quoted
		// value is ignored, and a '>' inside either kind of value does not end the tag.
		boolean quotes = false;
		boolean sq = false;
		
		final int i_end = m_source.m_end;
		for (; m_start < i_end;) {
		
			switch (m_source.m_text.charAt(m_start)) {
			case '>':
				if (!quotes) {
					return m_start;
				}
				break;
			case '\'':
				if (!quotes) {
					quotes = true;
					sq = true;
				} else if (sq) {
					quotes = false;
				}
				break;
			case '"':
				if (!quotes) {
					quotes = true;
					sq = false;
				} else if (!sq) {
					quotes = false;
				}
				break;
			case '\n':
				m_line++;
				break;
			}
			
			m_start++;
		}
		
		// The window ended with no '>' outside quotes; the message quotes everything from the '<'
		// to the end.
		throw new pParseException(pCharSequenceUtil.concat( "Missing end of tag: ", m_source.m_text, s, m_source.m_end ), this, m_start);
	}

	/**
	 * Used where the cursor jumps over text with String.indexOf, so those newlines still reach
	 * m_line_next.
	 */
	private void countLines(int p_start, final int p_end) {
		for (; p_start < p_end; p_start++) {
			if (m_source.m_text.charAt(p_start) == '\n') {
				m_line_next++;
			}
		}
	}

	/**
	 * Returns the first whitespace in range, or -1; this is where a tag name ends and its
	 * attributes start.
	 */
	private int indexOfSpace(int p_start, final int i_end) {
	
		for (; p_start < i_end; p_start++) {
			
			switch (m_source.m_text.charAt(p_start)) {
			case ' ':
			case '\t':
			case '\r':
			case '\n':
				return p_start;
			}
		}

		return -1;
	}

	// stores prefix and uri ranges of the xmlns:* attributes of the current element, 4 ints per namespace
	private void parseNamespaces() throws ParseException {
		
		// Cleared first so a level reused by a later sibling does not keep the previous element's
		// declarations.
		m_source.m_namespaces[m_element_level] = null;
		
		// Counting pass: only attributes whose prefix is exactly "xmlns" count, so an unprefixed
		// xmlns= declaration is not recorded. The cursor is saved and restored around each pass so
		// the caller still sees every attribute.
		final int i_attrs = m_attrs;
		// A separate array, so attribute reads here do not overwrite the node fields the caller
		// received.
		final int[] i_data = new int[9];
		int n = 0;
		while (nextAttribute(i_data) != null) {
			if (i_data[7] >= 0 && i_data[8] >= 0 && i_data[8] - i_data[7] == 5 && m_source.m_text.regionMatches(i_data[7], "xmlns", 0, i_data[8] - i_data[7])) {
				n++;
			}
		}
		m_attrs = i_attrs;

		if (n > 0) {
			// Second pass stores, per declaration, the local part after "xmlns:" as the prefix and
			// the value range as the uri; xmlns:a="u" stores the range of a and the range of u.
			m_source.m_namespaces[m_element_level] = new int[n * 4];
			n = 0;
			while (nextAttribute(i_data) != null) {
				if (i_data[5] >= 0 && i_data[6] >= 0 && i_data[8] - i_data[7] == 5 && m_source.m_text.regionMatches(i_data[7], "xmlns", 0, i_data[8] - i_data[7])) {
					m_source.m_namespaces[m_element_level][(n *4)] = i_data[3];
					m_source.m_namespaces[m_element_level][(n *4) + 1] = i_data[4];
					m_source.m_namespaces[m_element_level][(n *4) + 2] = i_data[5];
					m_source.m_namespaces[m_element_level][(n *4) + 3] = i_data[6];
					n++;
				}
			}
			m_attrs = i_attrs;
		}
	}
	
	/**
	 * Searches from the current level down to slot 0 and takes the first declaration whose prefix
	 * text equals [p_prefixs, p_prefixe), so inner declarations shadow outer ones. Without a
	 * prefix the caller passes p_prefixe = -1, the length is negative and never matches, so
	 * [1]-[2] stay -1.
	 */
	private void resolveNamespace( final int[] p_data, int p_prefixs, final int p_prefixe ) throws ParseException {
		
		p_data[1] = -1;
		p_data[2] = -1;
		
		nxt: 
		for (int i=m_element_level; i >= 0; i--) {
			
			if (m_source.m_namespaces[i] != null) {
			
				for (int j=0; j < m_source.m_namespaces[i].length; j+=4) {
					if (m_source.m_namespaces[i][j + 1] - m_source.m_namespaces[i][j] == p_prefixe - p_prefixs) {
						if (m_source.m_text.regionMatches(p_prefixs, 
								m_source.m_text, m_source.m_namespaces[i][j], p_prefixe - p_prefixs)) {
							p_data[1] = m_source.m_namespaces[i][j + 2];
							p_data[2] = m_source.m_namespaces[i][j + 3];
							break nxt;
						}
					}
				}
			}
		}
	}
	
	/**
	 * The position just after the previous node, so any text scanned before a tag is included.
	 */
	public int getNodePosition() {
		return m_elms;
	}
	
	// p_data: [0] node type, [1]-[2] text or namespace uri range, [3]-[4] local name range
	public boolean getNextNode( final int[] p_data ) throws ParseException {
		
		// Performs the pop deferred from the previous call, so after a closing node
		// getElementLevel still reports that element's level until the next call.
		if (m_element_level > 0 && m_autoclose.get(m_element_level)) {
			m_element_level--;
		}
		
		p_data[1] = m_elms = m_start;
		m_line = m_line_next;
		
		int xs = -1;
		
		final int i_end = m_source.m_end;
		boolean escaped = false;
		// Scans to the next '<', noting any '&' so the text can be reported as needing unescaping.
		for (; m_start < i_end;) {
			
			char c = m_source.m_text.charAt(m_start);
			if (c == '&') {
				escaped = true;
			} else if (c == '<') {
				xs = m_start;
				break;
			} else if (c == '\n') {
				m_line_next++;
			}
			
			m_start++;
		}

		// No further '<': trailing text is not reported and parsing ends.
		if (xs < 0) {
			return false;
		}
		
		// Text is reported only inside an element; text outside the root is dropped. m_start stays
		// on the '<' so the next call parses the tag.
		if (m_element_level > 0 && (xs - p_data[1] > 0)) {
			
			p_data[0] = escaped? TYPE_TEXT_ESCAPED : TYPE_TEXT;
			p_data[2] = xs;

			return true;
		}
			
		// indexOfGT counts the newlines inside the tag into m_line; copying it back to m_line_next
		// carries them on to the next node.
		m_line = m_line_next;
		int xe = indexOfGT();
		m_line_next = m_line;

		m_start++;

        // An empty "<>" fails this test and the call returns false, as at end of input.
        if (xe > xs + 1) {
        	
        	char f = m_source.m_text.charAt(xs + 1);
        	// The first <?...?> is skipped by recursing; a later one reaches the name check below
        	// and is rejected.
        	if (!m_prolog && f == '?') {

        		m_prolog = true;
    			return getNextNode( p_data );

        	} else if (f == '!') {

        		if (xe > xs + 3 
        				&& m_source.m_text.charAt(xs + 2) == '-'
    					&& m_source.m_text.charAt(xs + 3) == '-') {
        			// indexOfGT stopped at the first '>', which may lie inside the comment; the
        			// real end is found here and only newlines after that first '>' are counted,
        			// since those before it already were. Without a "-->" the throw below is
        			// reached.
        			int ce = m_source.m_text.indexOf("-->", xs + 4);
        			if (ce > 0) {
        				countLines(xe + 1, ce);
        				m_start = ce + 3;

        				p_data[0] = TYPE_COMMENT;
        				p_data[1] = xs + 4;
        				p_data[2] = ce;
        				
        				return true;
        			}
        			
        		} else if (xe > xs + 8 
        				&& m_source.m_text.regionMatches(xs + 2, "[CDATA[", 0, 7)) {
        			// Content starts after the 9-character "<![CDATA[" and is reported as plain
        			// text, so '&' inside is not flagged; this applies at any level, including
        			// outside the root.
        			int ce = m_source.m_text.indexOf("]]>", xs + 4);
        			if (ce > 0) {
        				countLines(xe + 1, ce);
        				m_start = ce + 3;
        				
        				p_data[0] = TYPE_TEXT;
        				p_data[1] = xs + 9;
        				p_data[2] = ce;
        				
        				return true;
        			}
        			
        		} else if (!m_first_element && xe > xs + DOCTYPE.length() && 
        				m_source.m_text.regionMatches(xs, DOCTYPE, 0, DOCTYPE.length())) {
        			// A DOCTYPE before the first element is skipped by recursing; only up to its
        			// first '>' is consumed.
        			return getNextNode(p_data);
        		}

				throw new pParseException(pCharSequenceUtil.concat( "Invalid xml element: ", m_source.m_text, xs, xe ), this, xs);

        	} else if (f == '/') {
        		
        		// A closing tag is rejected at level 0 and when the open element at this level was
        		// self-closing.
        		if (m_element_level == 0) {
					throw new pParseException(pCharSequenceUtil.concat( "Invalid xml element: ", m_source.m_text, xs, xe ), this, xs);
        		}
        		
        		if (!m_haschildren.get(m_element_level)) {
					throw new pParseException(pCharSequenceUtil.concat( "Invalid xml element: ", m_source.m_text, xs, xe ), this, xs);
        		}
        		
        		if (xe == xs + 2) {
					throw new pParseException(pCharSequenceUtil.concat( "Invalid empty xml element name: ", m_source.m_text, xs, xe ), this, xs);
        		}
        		
        		// The name ends at the first whitespace and the rest up to '>' must be whitespace,
        		// so "</a  >" passes and "</a b>" throws.
        		int ne = indexOfSpace(xs, xe);
        		
        		if (ne >= 0) {
    
        			for (int i = ne; i < xe; ++i) {
        				switch (m_source.m_text.charAt(i)) {
        				case ' ':
        				case '\t':
        				case '\n':
        				case '\r':
        					break;
        				default:
        					throw new pParseException(pCharSequenceUtil.concat( "Invalid closing tag content: ", m_source.m_text, xs, xe ), this, i);
        				}
        			}
        		} else {
        			ne = xe;
        		}
        		
    			p_data[0] = TYPE_ELEMENT_CLOSE;
				p_data[2] = -1;
				p_data[1] = -1;
				p_data[3] = xs + 2;
    			p_data[4] = ne;
    			
				// The closing name is compared with the full opening name including any prefix, so
				// <x:a> must be closed by </x:a>.
				final int len = m_elements_end[m_element_level] - m_elements_start[m_element_level];
				
				if (p_data[4] - p_data[3] != len || !m_source.m_text.regionMatches(xs + 2, m_source.m_text, m_elements_start[m_element_level], len)) {
					throw new pParseException( pCharSequenceUtil.concat( 
							"Invalid closing xml element name: ", m_source.m_text, xs, ne, ", expected: ", m_source.m_text, 
							m_elements_start[m_element_level], m_elements_end[m_element_level] )
        			, this, xs);
				}
				
    			// The level is popped on the next call, not now.
    			m_autoclose.set(m_element_level, true);
    			
    			return true;
        	}
        	
        	// Opening tag: l is the character before '>', and a '/' there marks a self-closing
        	// element whose name and attribute ranges end before it.
        	if ('a'<=f && f<='z' || 'A'<=f && f<='Z') {

        		char l = m_source.m_text.charAt(xe - 1);
        		final int ne = indexOfSpace(xs, xe);
        		int pe;
        		
        		if (ne >= 0) {
        			// pe is the first ':' in the name; the local name in [3]-[4] starts after it,
        			// while [xs+1, pe) is the prefix resolveNamespace looks up.
        			pe = indexOf(xs, ne, ':');
        			m_attr_start = m_attrs = ne;
        			m_attre = l == '/'? xe - 1 : xe;
        		} else {
        			pe = indexOf(xs, l == '/'? xe - 1 : xe, ':');
        			m_attr_start = m_attrs = l == '/'? xe - 1 : xe;
        			m_attre = l == '/'? xe - 1 : xe;
        		}
        		
    			if (ne < 0) {
    				
    				p_data[0] = TYPE_ELEMENT;
    				p_data[3] = (pe < 0? xs + 1 : pe + 1);
    				p_data[4] = l == '/' ? xe - 1: xe;
					m_element_level++;
					
					// The arrays grow once the new level reaches their length, to 1 + 1.5 times
					// it, so 16 becomes 25; the source's namespace table grows to the same size so
					// parseNamespaces can index it by level.
					if (m_element_level >= m_elements_start.length) {
						int n = 1 + (int)(m_elements_start.length * 1.5);
						m_elements_start = Arrays.copyOf(m_elements_start, n);
						m_elements_end = Arrays.copyOf(m_elements_end, n);
						
						int[][] nn = new int[n][];
						for (int i=0; i < nn.length; i++) {
							if (i < m_source.m_namespaces.length) {
								nn[i] = m_source.m_namespaces[i];
							} else {
								nn[i] = null;
							}
						}
						m_source.m_namespaces = nn;
					}

					// A self-closing element gets no children and is marked to be popped on the
					// next call.
					m_haschildren.set(m_element_level, l != '/');
					m_autoclose.set(m_element_level, l == '/');

	    			m_elements_start[m_element_level] = xs + 1;
	    			m_elements_end[m_element_level] = l == '/'? xe - 1 : xe; 
	        		// Declarations are read before resolving, so an element can use a prefix it
	        		// declares itself.
	        		parseNamespaces();
	        		resolveNamespace(p_data, xs + 1, pe);

					if (!m_first_element) {
						m_first_element = true;
					}
					
    			} else {
	        		
    				// Same as the branch above, except that the name ends at the first whitespace
    				// and attributes follow it.
    				p_data[0] = TYPE_ELEMENT;
					p_data[3] = (pe < 0? xs + 1 : pe + 1);
    				p_data[4] = ne;

					m_element_level++;
					
					if (m_element_level >= m_elements_start.length) {
						int n = 1 + (int)(m_elements_start.length * 1.5);
						m_elements_start = Arrays.copyOf(m_elements_start, n);
						m_elements_end = Arrays.copyOf(m_elements_end, n);
						
						int[][] nn = new int[n][];
						for (int i=0; i < nn.length; i++) {
							if (i < m_source.m_namespaces.length) {
								nn[i] = m_source.m_namespaces[i];
							} else {
								nn[i] = null;
							}
						}
						m_source.m_namespaces = nn;
					}
					
					m_haschildren.set(m_element_level, l != '/');
					m_autoclose.set(m_element_level, l == '/');

	    			m_elements_start[m_element_level] = xs + 1;
	    			m_elements_end[m_element_level] = ne; 
	    			parseNamespaces();
	    			resolveNamespace(p_data, xs + 1, pe);
					
					if (!m_first_element) {
						m_first_element = true;
					}
    			}
    			
        		return true;
        	}
			
        	// Tag names must start with an ASCII letter.
        	throw new pParseException(pCharSequenceUtil.concat( "Invalid xml element name: ", m_source.m_text, xs, xe ), this, xs);
        }

		return false;
	}

	// p_data[5]-[6] receive the value range
	private String nextAttributeValue( final int[] p_data ) throws ParseException {
		// Called with m_attrs on '='. Characters before the opening quote are stepped over; the
		// value range excludes the quotes, and any '&' inside makes the type ATTRIBUTE_ESCAPED.
		// The whole text is returned as a non-null marker.
		boolean escaped = false;
		
		m_attrs++;

		for (;;) {
			
			if (m_attrs >= m_attre) {
				break;
			}
			
			switch (m_source.m_text.charAt(m_attrs)) {
			case '"':
				p_data[5] = m_attrs + 1;
				m_attrs++;
				
				for (;;) {
					
					if (m_attrs >= m_attre) 
						break;
															
					switch (m_source.m_text.charAt(m_attrs)) {
					case '"':
						p_data[6] = m_attrs;
						p_data[0] = escaped? TYPE_ATTRIBUTE_ESCAPED : TYPE_ATTRIBUTE;
						m_attrs++;
						// After the closing quote only whitespace or the end of the range may
						// follow, so a="1"b="2" is rejected.
						if (m_attrs < m_attre) {
							switch (m_source.m_text.charAt(m_attrs)) {
							case ' ':
							case '\t':
							case '\r':
							case '\n':
								break;
							default:
								throw new pParseException(pCharSequenceUtil.concat( "Invalid attribute: ", m_source.m_text, p_data[3], m_attrs + 1), this, m_attrs);
							}
						}
						return m_source.m_text;
					case '&':
						escaped = true;
						break;
				    }
						    
				    m_attrs++;
				}
				// The double quote was not closed before the end of the tag's attribute range.
				throw new pParseException(pCharSequenceUtil.concat( "Missing closing double-quote for attribute: ", m_source.m_text, p_data[3], p_data[4]), this, p_data[3] );	

			case '\'':

				p_data[5] = m_attrs + 1;
				m_attrs++;
				
				for (;;) {
					
					if (m_attrs >= m_attre) 
						break;

					switch (m_source.m_text.charAt(m_attrs)) {
					case '\'':
						p_data[6] = m_attrs;
						p_data[0] = escaped? TYPE_ATTRIBUTE_ESCAPED : TYPE_ATTRIBUTE;
						m_attrs++;
						if (m_attrs < m_attre) {
							switch (m_source.m_text.charAt(m_attrs)) {
							case ' ':
							case '\t':
							case '\r':
							case '\n':
								break;
							default:
								throw new pParseException(pCharSequenceUtil.concat( "Invalid attribute: ", m_source.m_text, p_data[3], m_attrs + 1), this, m_attrs);
							}
						}
						return m_source.m_text;
					case '&':
						escaped = true;
						break;
				    }
						    
				    m_attrs++;
				}
				throw new pParseException(pCharSequenceUtil.concat( "Missing closing single-quote for attribute: ", m_source.m_text, p_data[3], p_data[4]), this, p_data[3] );	
			}
			
			m_attrs++;
		}
		// No quote was found before the end of the attribute range.
		throw new pParseException(pCharSequenceUtil.concat( "Missing value for attribute: ", m_source.m_text, p_data[3], p_data[4]), this, p_data[3] );
	}

	// splits an optional prefix into p_data[7]-[8], leaving the local name in p_data[3]-[4]
	private void nextAttributeName( final int[] p_data ) throws ParseException {		
		
		// m_attrs sits on the '=' or whitespace that ends the name.
		p_data[4] = m_attrs;
		
		int cl = indexOf( p_data[3], p_data[4], ':' );
		// Without a colon the prefix and [1]-[2] are set to -1; a colon at the first or last
		// position, as in ":a" or "a:", is rejected.
		switch (cl) {
		case -1:
			p_data[2] = -1;
			p_data[1] = -1;
			p_data[8] = -1;
			p_data[7] = -1;
			break;
		default:
			if (cl == p_data[3]) {
				throw new pParseException(pCharSequenceUtil.concat( "Invalid attribute name: ", m_source.m_text, p_data[3], p_data[4]), this, p_data[3]);
			}
			
			if (cl == p_data[4] - 1) {
				throw new pParseException(pCharSequenceUtil.concat( "Invalid attribute name: ", m_source.m_text, p_data[3], p_data[4]), this, p_data[3]);
			}
			
			p_data[7] = p_data[3];
			p_data[8] = cl;
			p_data[3] = cl + 1;
			break;
		}
	}
	
	/**
	 * Returns the text when an attribute was read and null when the tag has no more; p_data must
	 * hold at least 9 ints. A name must start with an ASCII letter and run to '=' or whitespace;
	 * reaching the end of the range first throws, so a bare name with no value is an error.
	 */
	public String nextAttribute( final int[] p_data ) throws ParseException {
		
		if (m_attre - m_attrs <= 0) {
			return null;
		}

		for (;;) {
			
			if (m_attrs >= m_attre) {
				return null;
			}
			
			char c = m_source.m_text.charAt( m_attrs );
			switch (c) {
			case ' ':
			case '\t':
			case '\r':
			case '\n':
				m_attrs++;
				break;
			default:
				if ('a'<=c && c<='z' || 'A'<=c && c<='Z') {
					p_data[3] = m_attrs;
					
					for (;;) {
						
						if (m_attrs >= m_attre) {
							throw new pParseException(pCharSequenceUtil.concat( "Invalid attribute name: invalid char: ", m_source.m_text, m_attrs, m_attre), this, m_attrs);
						}
								
						switch (m_source.m_text.charAt( m_attrs )) {
						case '=':
							nextAttributeName(p_data);
							return nextAttributeValue(p_data);
						case ' ':
						case '\t':
						case '\r':
						case '\n':
							nextAttributeName(p_data);
							// After whitespace, everything up to the next '=' is skipped.
							for (;;) {
								if (m_attrs >= m_attre) {
									throw new pParseException(pCharSequenceUtil.concat( "Missing = character for attribute: ", m_source.m_text, p_data[3], p_data[4] ), this, m_attrs );
								}
								switch (m_source.m_text.charAt( m_attrs ) ) {
								case '=':
									return nextAttributeValue(p_data);
								}
								m_attrs++;
							}
						}
						m_attrs++;
					}
				}
				
				throw new pParseException(pCharSequenceUtil.concat( "Invalid attribute name: invalid char: ", m_source.m_text, m_attrs, m_attre), this, m_attrs);
			}
		}
	}
	
	/**
	 * Restarts from the first attribute of the last opening tag.
	 */
	public void rewindAttributes() {
		m_attrs = m_attr_start;
	}
	
	public boolean hasChildren() {
		// Level 0 never gets its flag set by parsing, so this is false outside the root.
		if (!m_haschildren.get(m_element_level)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Call right after an opening element: reads nodes until the closing node at the same level,
	 * which works because the pop is deferred. A self-closing element returns at once, and end of
	 * input also stops the loop.
	 */
	public void skipElementContent( final int[] p_data ) throws ParseException {
		
		if (!hasChildren()) {
			return;
		}

		final int i_level = m_element_level;
		
		do {			
			if (!getNextNode(p_data)) {
				return;
			}
			
		} while (!isClosingElement(p_data) || m_element_level != i_level); 
	}
	
	/**
	 * Skips forward to the closing node of the element at p_level, returning at once if that
	 * element is self-closing or already closed.
	 */
	public void skipElementContent( final int[] p_data, final int p_level ) throws ParseException {
		
		if (m_element_level == p_level && m_autoclose.get(m_element_level)) {
			return;
		}
		
		nxt:
		for (;;) {
			
			// Already outside the element.
			if (m_element_level < p_level) {
				return;
			}
			
			do {			
				if (!getNextNode(p_data)) {
					// nothing more to read at the end of the text
					if (m_start >= m_source.m_end) {
						return;
					}
					// getNextNode returned false before the end of the text (an empty "<>"), so
					// the loop restarts instead of stopping.
					continue nxt;
				}
				
			} while (!isClosingElement(p_data) || m_element_level != p_level);
			
			return;
		}
	}
	
	public int getParserPosition() {
		
		return m_start;
	}

	public static boolean isElement( final int[] p_data ) {
		return (p_data[0] == TYPE_ELEMENT);
	}
	
	public static boolean isClosingElement( final int[] p_data ) {
		return (p_data[0] == TYPE_ELEMENT_CLOSE);
	}
	
	public static boolean isComment( final int[] p_data ) {
		return (p_data[0] == TYPE_COMMENT);
	}
	
	public static boolean isAttribute( final int[] p_data ) {
		return (p_data[0] == TYPE_ATTRIBUTE || p_data[0] == TYPE_ATTRIBUTE_ESCAPED );
	}
	
	public static boolean isText( final int[] p_data ) {
		return (p_data[0] == TYPE_TEXT || p_data[0] == TYPE_TEXT_ESCAPED );
	}
	
	/**
	 * The escaped types mean an '&' was seen in the reported range.
	 */
	public static boolean isEscaped( final int[] p_data ) {
		return (p_data[0] == TYPE_TEXT_ESCAPED || TYPE_ATTRIBUTE_ESCAPED == p_data[0] );
	}

	/**
	 * Compares only the local name, so a:item and item both match "item".
	 */
	public static boolean elementLocalNameEquals( final pXmlParser p_parser, final int[] p_data, final String p_name ) {
		final int i_len = p_name.length();
		if (i_len == p_data[4] - p_data[3]) {
			return p_parser.getText().regionMatches(p_data[3], p_name, 0, i_len);
		} 
		return false;
	}
	
	public static boolean elementNamespaceEquals( final pXmlParser p_parser, final int[] p_data, final String p_uri ) {
		// A node with no resolved namespace has -1 in [1] or [2] and never matches.
		if (p_data[1] >= 0 && p_data[2] >= 0) {
			final int i_len = p_uri.length();
			if (i_len == p_data[2] - p_data[1]) {
				return p_parser.getText().regionMatches(p_data[1], p_uri, 0, i_len);
			} 
			return false;
		}
		return false;
	}
	
	/**
	 * Rescans the last opening tag's attributes from the start and stops at the first whose local
	 * name matches, leaving its value range in p_data[5]-[6]. The prefix is ignored, and p_data's
	 * node fields are overwritten, so read the element name first; on false the cursor is at the
	 * end.
	 */
	public static boolean getAttribute( final pXmlParser p_parser, final int[] p_data, final String p_name ) throws ParseException {

		final int i_len = p_name.length();
		p_parser.rewindAttributes();
		
		while (p_parser.nextAttribute(p_data) != null) {
			if (i_len == p_data[4] - p_data[3]) {
				if (p_parser.getText().regionMatches(p_data[3], p_name, 0, i_len)) {
					return true;
				} 
			} 
		}
		return false;
	}
	
	/**
	 * Moves the cursor only; the level, namespace table and line counters are kept. Clearing the
	 * pending pop keeps the current level open for the nodes read again.
	 */
	public void rewindTo( final int i_start) {
		
		if (m_element_level > 0 && m_autoclose.get(m_element_level)) {
			m_autoclose.set(m_element_level, false);
		}
		
		m_start = i_start;
	}
	
	/**
	 * Returns the trimmed text of the first text node that pString.isValid accepts, decoded when
	 * escaped, or null for a self-closing element, a closing tag reached first, or end of input.
	 * Text in a child counts: <a><b>x</b></a> gives x. After a text result the cursor stays before
	 * the closing tag; after null that tag has been read.
	 */
	public static CharSequence getElementValue( final pXmlParser p_parser, final int[] i_data, final pSubString i_substring ) throws ParseException {

		String i_result = null;
		
		final int i_level = p_parser.getElementLevel();
		if (i_level > 0 && !p_parser.hasChildren()) {
			return i_result;
		}
		do {
			
			if (!p_parser.getNextNode(i_data)) {
				break;
			}
			
			if (pXmlParser.isClosingElement(i_data)) {
				if (p_parser.getElementLevel() == i_level) {
					break;
				}
			} else if (pXmlParser.isText(i_data)) {
				if (pString.isValid(p_parser.getText(), i_data[1], i_data[2])) {
				
					int i_start = pCharSequenceUtil_NoRangeCheck.trimStart(p_parser.getText(), i_data[1], i_data[2]);
					int i_end = pCharSequenceUtil_NoRangeCheck.trimEnd(p_parser.getText(), i_data[1], i_data[2]);
					
					if (pXmlParser.isEscaped(i_data)) {
						return pHTMLUtil.unescapeHtml3(p_parser.getText(), i_start, i_end, i_substring);
					}
					
					// The caller's pSubString is reused to carry the trimmed range.
					i_substring.init(p_parser.getText(), i_start, i_end);
					return i_substring;
				}
			}
			
		} while (true);
		
		return i_result;
	}

	/**
	 * Newlines counted up to the node just scanned, plus the source's offset; pParseException
	 * captures this when it is built.
	 */
	public int line() {
		return m_source.getLineOffset() + m_line;
	}
}
