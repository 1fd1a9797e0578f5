/*
 * Checks that a three-step XPath with prefixed names and an attribute filter, parsed against a
 * namespace table that binds prefix l, formats back to exactly the same text.
 */
package tv.selridor.xml.xpath;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import tv.selridor.xml.pNamespaceTable;

/**
 * Paths of prefixed steps with filters, parsed into nodes and formatted back.
 */
public class pXPathFormatTest {

	@Test
	public void pathOfSeveralStepsFormatsBackWhole() throws Exception {
		pNamespaceTable i_table = new pNamespaceTable();
		i_table.setNamespacePrefix("l", "http://localhost/ns/library");
		pXPathFormat i_format = new pXPathFormat();
		i_format.copy(i_table);
		pXPathNode i_node = i_format.parse("l:library/l:folder[@name='movies']/l:path", i_table);
		// The match is exact, so the prefixes, the single quotes and the slashes must all come
		// back unchanged.
		assertEquals("l:library/l:folder[@name='movies']/l:path", i_format.format(i_node));
	}
}
