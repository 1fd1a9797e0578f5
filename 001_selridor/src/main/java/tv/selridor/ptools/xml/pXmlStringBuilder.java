/*
 * Builds an indented XML document as text in a StringBuilder, one element at a time. startTag
 * pushes a name onto a stack and deepens the indentation, endTag pops it and restores the indent,
 * and tagAndValue and tag write complete elements at the current depth. Text and attribute values
 * are escaped as they are appended. Once something has been written and the stack is empty, the
 * document counts as finished: tagAndValue, startTag, tag, endTag and contentLineTag then throw
 * IllegalStateException, while surrounds can wrap the result. toString puts an XML declaration
 * naming the encoding in front when the header flag is set.
 */
package tv.selridor.ptools.xml;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;

import tv.selridor.ptools.script.pScriptedObject;
import tv.selridor.ptools.util.pUseEncoding;
import tv.selridor.ptools.util.pUseEncodingImpl;

public class pXmlStringBuilder extends pUseEncodingImpl {
	private static final long serialVersionUID = -3448093682330738404L;
	
	public static final String XML_LIST_SIZE_ATTRIB_NAME = "count";
	
	public static final String XML_DEFAULT_ENCODING = "UTF-8";
	
	/**
	 * Output buffer; the constructors that take a StringBuilder keep the caller's builder, so
	 * every write lands in it directly.
	 */
	protected StringBuilder m_xml = null;
	protected boolean m_header = true;
	/**
	 * Current indentation, prefixed to each written line; it grows by m_xmlTab for each open tag.
	 */
	public String m_tab;
	/**
	 * Indentation step added per nesting level.
	 */
	public String m_xmlTab;
	
	/**
	 * Set by the first element written; together with an empty m_tagName it marks the document
	 * finished.
	 */
	protected boolean m_init = false;
	/**
	 * Stack of open element names; endTag closes the last one.
	 */
	protected ArrayList<String> m_tagName = new ArrayList<String>();
	
	/**
	 * Created on first use by addValue(Date).
	 */
	private pDateFormat m_data_format_date;
	
	/**
	 * Defaults are no starting indent, a four-space step, UTF-8 and the XML declaration turned on.
	 */
	public pXmlStringBuilder() {
		init(new StringBuilder(), "", "    ", pUseEncoding.CHARSET_UTF_8, true);
	}
	
	public pXmlStringBuilder(StringBuilder p_xml) {
		init(p_xml, "", "    ", pUseEncoding.CHARSET_UTF_8, true);
	}
	
	public pXmlStringBuilder(StringBuilder p_xml, String p_tab, String p_xmlTab) {
		init(p_xml, p_tab, p_xmlTab, pUseEncoding.CHARSET_UTF_8, true);
	}
	
	public pXmlStringBuilder(StringBuilder p_xml, String p_tab, String p_xmlTab, boolean p_header) {
		init(p_xml, p_tab, p_xmlTab, pUseEncoding.CHARSET_UTF_8, p_header);
	}
	
	public pXmlStringBuilder(StringBuilder p_xml, String p_tab, String p_xmlTab, Charset p_encoding, boolean p_header) {
		init(p_xml, p_tab, p_xmlTab, p_encoding, p_header);
	}
	
	public boolean isFinished() {
		// A fresh builder is not finished, so a single tag() or tagAndValue() call at top level
		// both starts and finishes the document.
		if (this.m_init && this.m_tagName.size() < 1) {
			return true;
		}
		return false;
	}
	
	protected void init(StringBuilder p_xml, String p_tab, String p_xmlTab, Charset p_encoding, boolean p_header) {
		this.m_xml = p_xml;
		this.m_tab = p_tab;
		this.m_xmlTab = p_xmlTab;
		this.setEncoding(p_encoding);
		this.m_header = p_header;
	}
	
	public void tagAndValue(String p_tag, String p_value) {
		if (this.isFinished()){throw new IllegalStateException();}
		this.m_xml.append(this.m_tab);
		this.m_xml.append('<');
		this.m_xml.append(p_tag);
		this.m_xml.append('>');
		this.addValue(p_value);
		this.m_xml.append("</");
		this.m_xml.append(p_tag);
		this.m_xml.append(">\n");
		// At top level this one element also finishes the document.
		this.m_init = true;
	}
	
	public void tagAndValue(String p_tag, Date p_value) {
		if (this.isFinished()) {throw new IllegalStateException();}
		this.m_xml.append(this.m_tab);
		this.m_xml.append('<');
		this.m_xml.append(p_tag);
		this.m_xml.append('>');
		this.addValue(p_value);
		this.m_xml.append("</");
		this.m_xml.append(p_tag);
		this.m_xml.append(">\n");
		this.m_init = true;
	}

	public void tagAndValue(String p_tag, boolean p_value) {
		if (this.isFinished()) {throw new IllegalStateException();}
		this.m_xml.append(this.m_tab);
		this.m_xml.append('<');
		this.m_xml.append(p_tag);
		this.m_xml.append('>');
		this.addValue(p_value);
		this.m_xml.append("</");
		this.m_xml.append(p_tag);
		this.m_xml.append(">\n");
		this.m_init = true;
	}
	
	public void startTag(String p_tag) {
		startTag(p_tag, null);
	}
	
	public void startTag(String p_tag, String[] p_att) {
		if (this.isFinished()) {throw new IllegalStateException();}
		this.m_xml.append(this.m_tab);
		this.m_xml.append('<');
		this.m_xml.append(p_tag);
		this.addAttributes(p_att);
		this.m_xml.append(">\n");
		// Children are written one step deeper; endTag later removes exactly m_xmlTab.length()
		// characters again.
		this.m_tab = this.m_tab + this.m_xmlTab;
		this.m_tagName.add(p_tag);
		this.m_init = true;
	}
	
	/**
	 * Pack the finished contents within a tag
	 */
	public void surrounds(String p_tag, String[] p_att) {
		// Works only on a finished document. It builds the opening tag by inserting at index 0, so
		// the pieces are added back to front, and each attribute pair lands before the previous
		// one; {"a","1","b","2"} gives <t b="2" a="1">. The opening tag gets no indentation, and
		// any header from toString still comes before it.
		if (this.isFinished()==false) {throw new IllegalStateException();}
		this.m_xml.insert(0, ">\n");
		if (p_att!=null) {
			for (int i = 0; i < p_att.length; i+=2) {
				this.m_xml.insert(0, "\"");
				this.m_xml.insert(0,p_att[i+1]);
				this.m_xml.insert(0, "=\"");
				this.m_xml.insert(0, p_att[i]);
				this.m_xml.insert(0, " ");
			}
		}
		this.m_xml.insert(0, p_tag);
		this.m_xml.insert(0, "<");
		this.m_xml.append("</");
		this.m_xml.append(p_tag);
		this.m_xml.append(">\n");
	}
	
	public void tag(String p_tag) {
		tag(p_tag, null);
	}
	
	public void tag(String p_tag, String[] p_att) {
		if (this.isFinished()) {throw new IllegalStateException();}
		this.m_xml.append(this.m_tab);
		this.m_xml.append('<');
		this.m_xml.append(p_tag);
		this.addAttributes(p_att);
		this.m_xml.append("/>\n");
		this.m_init = true;
	}
	
	protected void addAttributes(String[] p_att) {
		if (p_att == null) {return;}
		// p_att holds names and values in alternating slots, so its length must be even; values
		// are escaped and names are written as given.
		for (int i = 0; i < p_att.length; i+=2) {
			this.m_xml.append(' ');
			this.m_xml.append(p_att[i]);
			this.m_xml.append("=");
			this.m_xml.append("\"");
			this.addAttributeValue(p_att[i+1]);
			this.m_xml.append('"');
		}
	}
	
	/**
	 * The closing name comes from the stack; p_tag is not read.
	 */
	public void endTag(String p_tag) {
		if (this.isFinished()) {throw new IllegalStateException();}
		// Catches an endTag at top level before anything was written, when isFinished is still
		// false.
		if (this.m_tagName.size() < 1) {throw new IllegalStateException();}
		// Back to the parent's indentation, which the children's tags also need afterwards.
		this.m_tab = this.m_tab.substring(0, this.m_tab.length()-this.m_xmlTab.length());
		this.m_xml.append(this.m_tab);
		this.m_xml.append("</");
		this.m_xml.append(this.m_tagName.get(this.m_tagName.size()-1));
		this.m_xml.append(">\n");
		this.m_tagName.remove(this.m_tagName.size()-1);
	}
	
	/**
	 * Writes one escaped line of text inside the open element, so at least one tag must be open.
	 */
	public void contentLineTag(String p_str) {
		if (this.isFinished()) {throw new IllegalStateException();}
		if (this.m_tagName.size() < 1) {throw new IllegalStateException();}
		this.m_xml.append(this.m_tab);
		this.addAttributeValue(p_str);
		this.m_xml.append('\n');
	}
	
	/**
	 * Allowed at any time, even after the document is finished, and it does not set m_init.
	 */
	public void comment(String p_str) {
		this.m_xml.append(this.m_tab);
		this.m_xml.append("<!-- ");
		int i_pos = 0;
		int i_start = 0;
		while (i_pos >=0) {
			// Each "-->" would end the comment early, so it becomes "--&gt;". For example, "a-->b"
			// gives "<!-- a--&gt;b -->".
			i_pos = p_str.indexOf("-->", i_start);
			if (i_pos<0) {
				this.m_xml.append(p_str,i_start, p_str.length());
			} else {
				this.m_xml.append(p_str,i_start, i_pos);
				this.m_xml.append("--&gt;");
				// Stops when "-->" ends the string, since nothing remains to copy.
				if ((i_pos+3) >= p_str.length()) {break;}
				i_start = i_pos + 3;
			}
		}
		this.m_xml.append(" -->\n");
	}
	
	/**
	 * Escapes the four characters that could break a double-quoted attribute; apostrophes pass
	 * through.
	 */
	public void addAttributeValue(String p_str) {
		char c;
		for (int i = 0; i < p_str.length(); i++) {
			switch (c=p_str.charAt(i)) {
			case '<':
				this.m_xml.append("&lt;");
				break;
			case '>':
				this.m_xml.append("&gt;");
				break;
			case '&':
				this.m_xml.append("&amp;");
				break;
			case '"':
				this.m_xml.append("&quot;");
				break;
			default:
				this.m_xml.append(c);
			}
		}
	}
	
	/**
	 * Like addAttributeValue, but '"' is kept as is because element text is not quoted.
	 */
	public void addValue(String p_str) {
		char c;
		for (int i = 0; i < p_str.length(); i++) {
			switch (c=p_str.charAt(i)) {
			case '<':
				this.m_xml.append("&lt;");
				break;
			case '>':
				this.m_xml.append("&gt;");
				break;
			case '&':
				this.m_xml.append("&amp;");
				break;
			default:
				this.m_xml.append(c);
			}
		}
	}
	
	/**
	 * synchronized covers the lazy creation of the formatter.
	 */
	public synchronized void addValue(Date p_value) {
		if (this.m_data_format_date == null) {this.m_data_format_date = new pDateFormat();}
		this.m_xml.append(this.m_data_format_date.format(p_value));
	}
	
	public void addValue(boolean p_value) {
		m_xml.append(p_value==true?"true":"false");
	}
	
	@Override
	public String toString() {
		if (this.m_header) {
			return new StringBuilder().append("<?xml version=\"1.0\" encoding=\"").append(this.getEncoding()).append("\"?>\n")
							.append(this.m_xml.toString()).toString();
		} else {
			return this.m_xml.toString();
		}
	}
	
	/**
	 * Produces the declaration, then <test>, one indented <chinese> element with the non-ASCII
	 * text unescaped, and </test>.
	 */
	public static String unitTest() throws UnsupportedEncodingException{
		pXmlStringBuilder i_test = new pXmlStringBuilder();
		i_test.startTag("test");
		String ChineseTIB = "\u8cc7\u8a0a\u5df4\u58eb" ;
		i_test.tagAndValue("chinese", ChineseTIB);
		i_test.endTag("test");
		return i_test.toString();
	}
	
	public static void main(String[] args) {
		try {
			// Any failure prints the stack trace and ends the JVM with status -1.
			pScriptedObject.execFromMain(new pXmlStringBuilder(), args);
		} catch (Throwable ex) {	
			ex.printStackTrace();
			System.exit(-1);
		}
	}
}
