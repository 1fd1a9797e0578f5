/*
 * Drives pXmlParser by hand, the way a feed reader does. nextElement fills a reused int[9] with
 * offsets into the source text, and static helpers compare names, namespaces and attributes
 * against those offsets or extract element values. In this code, slots 3 to 4 span the element
 * name and, after a successful getAttribute, slots 5 to 6 span the attribute value. parseError
 * walks every element and attribute so that each syntax check runs, and returns the exception
 * message.
 */
package tv.selridor.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import tv.selridor.ptools.string.pSubString;

/**
 * The pull parser read the way the feed readers use it: elements by local name and namespace,
 * attributes, element values.
 */
public class pXmlParserTest {

	/**
	 * Bound to the show: and media: prefixes in FEED; the lookups compare these URIs, not the
	 * prefixes.
	 */
	private static final String NS_SHOW = "http://localhost/ns/show";
	private static final String NS_MEDIA = "http://localhost/ns/media";

	/**
	 * Covers an XML declaration, a comment, an entity inside padded text, CDATA, nested content to
	 * skip, and prefixed elements whose attributes use both quote styles.
	 */
	private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!-- feed -->\n"
			+ "<rss xmlns:show=\"" + NS_SHOW + "\" xmlns:media=\"" + NS_MEDIA + "\">\n"
			+ " <channel>\n"
			+ "  <item>\n"
			+ "   <title>\n     Tom &amp; Jerry  </title>\n"
			+ "   <show:episodeNumber>3</show:episodeNumber>\n"
			+ "   <media:thumbnail url='http://localhost/t.jpg' width=\"120\"/>\n"
			+ "   <description><![CDATA[<b>bold</b>]]></description>\n"
			+ "   <extra><a><b/></a></extra>\n"
			+ "   <link>http://localhost/ep3</link>\n"
			+ "  </item>\n"
			+ " </channel>\n"
			+ "</rss>\n";

	private static pXmlParser parser(String p_xml) {
		pXmlParser i_parser = new pXmlParser(new pXmlParser.pXmlParserSource(p_xml));
		i_parser.rewind();
		return i_parser;
	}

	@Test
	public void readsItemValuesByNameNamespaceAndAttribute() throws ParseException {
		pXmlParser i_parser = parser(FEED);
		pSubString i_ss = new pSubString("", 0, 0);
		// One array is reused for every node, so values must be taken before the next call
		// overwrites it.
		int[] i_data = new int[9];
		Map<String, String> i_map = new HashMap<String, String>();
		int i_item_level = -1;
		while (i_parser.nextElement(i_data) != null) {
			// Nodes for which isElement is false are skipped, so only elements are compared.
			if (!pXmlParser.isElement(i_data)) {
				continue;
			}
			if (pXmlParser.elementLocalNameEquals(i_parser, i_data, "item")) {
				// Recorded so that each child can be checked to sit one level deeper; item ends up
				// at 3, counting rss as 1 and channel as 2.
				i_item_level = i_parser.getLevel();
			} else if (pXmlParser.elementLocalNameEquals(i_parser, i_data, "extra")) {
				// Passes over the nested a and b, so the parser's level afterwards is still
				// extra's own level, one below item.
				i_parser.skipElementContent(i_data);
				assertEquals(i_item_level + 1, i_parser.getLevel());
			} else if (pXmlParser.elementNamespaceEquals(i_parser, i_data, NS_SHOW)
					&& pXmlParser.elementLocalNameEquals(i_parser, i_data, "episodeNumber")) {
				// toString copies the value now, because i_ss is passed again for the next value.
				i_map.put("episode", pXmlParser.getElementValue(i_parser, i_data, i_ss).toString());
			} else if (pXmlParser.elementNamespaceEquals(i_parser, i_data, NS_MEDIA)
					&& pXmlParser.elementLocalNameEquals(i_parser, i_data, "thumbnail")) {
				assertEquals(i_item_level + 1, i_parser.getLevel());
				// Attributes are looked up by name in any order: width is found although url comes
				// first in the tag, and the missing height returns false.
				assertTrue(pXmlParser.getAttribute(i_parser, i_data, "width"));
				i_map.put("width", i_parser.getText().substring(i_data[5], i_data[6]));
				assertTrue(pXmlParser.getAttribute(i_parser, i_data, "url"));
				i_map.put("url", i_parser.getText().substring(i_data[5], i_data[6]));
				assertFalse(pXmlParser.getAttribute(i_parser, i_data, "height"));
			} else if (pXmlParser.elementLocalNameEquals(i_parser, i_data, "title")
					|| pXmlParser.elementLocalNameEquals(i_parser, i_data, "description")
					|| pXmlParser.elementLocalNameEquals(i_parser, i_data, "link")) {
				// The element's own name becomes the map key.
				String i_name = i_parser.getText().substring(i_data[3], i_data[4]);
				assertEquals("element " + i_name, i_item_level + 1, i_parser.getLevel());
				i_map.put(i_name, pXmlParser.getElementValue(i_parser, i_data, i_ss).toString());
			}
		}
		assertEquals(3, i_item_level);
		// The raw text "\n     Tom &amp; Jerry  " comes back trimmed and with &amp; decoded.
		assertEquals("Tom & Jerry", i_map.get("title"));
		assertEquals("3", i_map.get("episode"));
		assertEquals("120", i_map.get("width"));
		assertEquals("http://localhost/t.jpg", i_map.get("url"));
		// CDATA content is returned as written, markup included.
		assertEquals("<b>bold</b>", i_map.get("description"));
		assertEquals("http://localhost/ep3", i_map.get("link"));
		// an element in no declared namespace matches none
		pXmlParser i_plain = parser("<a><b>x</b></a>");
		i_plain.nextElement(i_data);
		i_plain.nextElement(i_data);
		// No namespace is declared for b, so it matches no namespace URI.
		assertFalse(pXmlParser.elementNamespaceEquals(i_plain, i_data, NS_SHOW));
	}

	@Test
	public void escapedValueIsOnlyTheElementText() throws ParseException {
		// a value holding a reference that is not decoded ("&apos;") is still its own text alone
		pXmlParser i_parser = parser("<rss><title>Rock &apos;n&apos; Roll</title><link>x</link></rss>");
		int[] i_data = new int[9];
		i_parser.nextElement(i_data);
		i_parser.nextElement(i_data);
		String i_value = pXmlParser.getElementValue(i_parser, i_data, new pSubString("", 0, 0)).toString();
		// Checking both ends shows that the value stops at its own closing tag and does not run on
		// into link.
		assertTrue(i_value, i_value.startsWith("Rock ") && i_value.endsWith(" Roll"));
	}

	/**
	 * Returns the message of the first ParseException. The test fails if the whole walk finishes
	 * without one.
	 */
	private static String parseError(String p_xml) {
		pXmlParser i_parser = parser(p_xml);
		int[] i_data = new int[9];
		try {
			while (i_parser.nextElement(i_data) != null) {
				if (pXmlParser.isElement(i_data)) {
					// The loop body is empty because nextAttribute is called only so it parses,
					// and checks, each attribute.
					while (i_parser.nextAttribute(i_data) != null) {
					}
				}
			}
		} catch (ParseException e) {
			return e.getMessage();
		}
		fail("no error for " + p_xml);
		// fail always throws, but the compiler still needs a return here.
		return null;
	}

	@Test
	public void malformedDocumentsAreRejected() {
		// closing tags must repeat the open name exactly, whatever its length
		assertTrue(parseError("<a><bb></bx></a>").startsWith("Invalid closing xml element name: </bx, expected: bb"));
		// The closing name is a prefix in one case and an extension in the other; both are
		// mismatches with "bb".
		assertTrue(parseError("<a><bb></b></a>").startsWith("Invalid closing xml element name: </b, expected: bb"));
		assertTrue(parseError("<a><bb></bbb></a>").startsWith("Invalid closing xml element name: </bbb, expected: bb"));
		// The root is already closed, so this closing tag has nothing to close.
		assertTrue(parseError("<a/></a>").startsWith("Invalid xml element: </a"));
		// An element name that starts with a digit is rejected.
		assertTrue(parseError("<a>\n<1b/></a>").startsWith("Invalid xml element name: <1b/"));
		// The unclosed quote takes in the rest of the input, so the tag never ends.
		assertTrue(parseError("<a x=\"1></a>").startsWith("Missing end of tag: "));
		// There is no whitespace between the two attributes.
		assertTrue(parseError("<a x=\"1\"y=\"2\"></a>").startsWith("Invalid attribute: "));
		// The attribute x has no '=' after it.
		assertTrue(parseError("<a x ></a>").startsWith("Missing = character for attribute: "));
	}

	@Test
	public void unfinishedTagsAreRejected() {
		// The input ends right after '<'.
		assertTrue(parseError("<a>x<").startsWith("Missing end of tag: "));
		// An unterminated comment is reported as an invalid element.
		assertTrue(parseError("<a><!-- x").startsWith("Invalid xml element: "));
	}

	/**
	 * The timeout turns a skip that never reaches the end of the input into a failure instead of a
	 * hang.
	 */
	@Test(timeout = 10000)
	public void skippingATruncatedElementStopsAtTheEnd() throws ParseException {
		pXmlParser i_parser = parser("<rss><item><title>x</title>");
		int[] i_data = new int[9];
		i_parser.nextElement(i_data);
		i_parser.nextElement(i_data);
		// The skip starts at title's level; with </item> and </rss> missing it runs to the end of
		// the input, after which nextElement returns null.
		i_parser.skipElementContent(i_data, i_parser.getLevel());
		assertNull(i_parser.nextElement(i_data));
	}

	@Test
	public void selfClosingElementHasNoValue() throws ParseException {
		pXmlParser i_parser = parser("<item><image url='x'/><title>Alpha</title></item>");
		pSubString i_ss = new pSubString("", 0, 0);
		int[] i_data = new int[9];
		i_parser.nextElement(i_data);
		i_parser.nextElement(i_data);
		assertTrue(pXmlParser.elementLocalNameEquals(i_parser, i_data, "image"));
		// A self-closing element gives null rather than an empty value, and the next element is
		// still read normally.
		assertNull(pXmlParser.getElementValue(i_parser, i_data, i_ss));
		i_parser.nextElement(i_data);
		assertTrue(pXmlParser.elementLocalNameEquals(i_parser, i_data, "title"));
		assertEquals("Alpha", pXmlParser.getElementValue(i_parser, i_data, i_ss).toString());
	}

	@Test
	public void errorsNameTheirLine() {
		assertTrue(parseError("<a>\n<1b/></a>").endsWith("(line 2)"));
		// newlines after a '>' inside a comment count too
		assertTrue(parseError("<a><!-- x > y\n\n --><1b/></a>").endsWith("(line 3)"));
	}
}
