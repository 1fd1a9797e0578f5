/*
 * Parses a small library document from a string and reads its elements through pXmlElementUtil by
 * namespace and local name. It then checks the default document cache: after construction the
 * document is found under its URL with one lock, and close removes it and detaches the cache.
 */
package tv.selridor.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.URL;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * A document parsed from text into its DOM, read through the element helpers, and held in the
 * document cache until closed.
 */
public class pXmlDocumentTest {

	/**
	 * Bound to the l: prefix, so the unprefixed folder element has no namespace.
	 */
	private static final String NS = "http://localhost/ns/library";

	@Test
	public void parsesLooksUpAndReleasesFromCache() throws Exception {
		URL i_url = new URL("http://localhost/test/library.xml");
		pXmlDocument i_doc = new pXmlDocument("<library xmlns:l=\"" + NS + "\">"
				+ "<folder name=\"plain\"/><l:folder name=\"movies\"><l:path>/media/movies</l:path></l:folder>"
				+ "</library>", i_url);

		Element i_root = i_doc.getRootElement();
		assertEquals("library", i_root.getLocalName());
		// With NS, only l:folder matches; the earlier plain folder is skipped.
		Element i_folder = pXmlElementUtil.getChildElement(i_root, NS, "folder");
		assertEquals("movies", pXmlElementUtil.getAttributeValue(i_folder, "name"));
		// A null namespace selects the unprefixed folder.
		assertEquals("plain", pXmlElementUtil.getAttributeValue(pXmlElementUtil.getChildElement(i_root, (String) null, "folder"), "name"));
		assertEquals("/media/movies", pXmlElementUtil.getChildElement(i_folder, NS, "path").getTextContent());
		// There is no show child, so the lookup returns null.
		assertNull(pXmlElementUtil.getChildElement(i_root, NS, "show"));

		pXmlDocumentCache i_cache = pXmlDocumentCache.getDefaultInstance();
		assertSame(i_cache, i_doc.getXmlDocumentCache());
		assertSame(i_doc, i_cache.get(i_url));
		// One lock is held right after construction, and close releases it.
		assertEquals(1, i_cache.getLockCount(i_doc));
		i_doc.close();
		assertNull(i_cache.get(i_url));
		assertNull(i_doc.getXmlDocumentCache());
	}
}
