package tv.selridor.xml;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The XML 1.0 name rules as pXmlCharacter gives them.
 */
public class pXmlCharacterTest {

	@Test
	public void nameAndNmtoken() {
		assertTrue(pXmlCharacter.isName("_media-item.v2"));
		assertTrue(pXmlCharacter.isName("\u00e9t\u00e9"));
		// a digit may go inside an NMTOKEN but not at the start of a Name
		assertFalse(pXmlCharacter.isName("2item"));
		assertTrue(pXmlCharacter.isNMTOKEN("2item"));
		assertFalse(pXmlCharacter.isNMTOKEN("a b"));
		assertFalse(pXmlCharacter.isNMTOKEN(""));
	}

	@Test
	public void namesAndNmtokensLists() {
		assertTrue(pXmlCharacter.isNames("movie show\tepisode"));
		assertFalse(pXmlCharacter.isNames("movie 2show"));
		assertTrue(pXmlCharacter.isNMTOKENS("1 2 3"));
		assertFalse(pXmlCharacter.isNMTOKENS("1 2 "));
	}

	@Test
	public void qualifiedNames() {
		assertTrue(pXmlCharacter.isQName("media:thumbnail"));
		assertFalse(pXmlCharacter.isQName("a:b:c"));
		assertFalse(pXmlCharacter.isQName(":b"));
		assertFalse(pXmlCharacter.isQName("a:1b"));
		assertTrue(pXmlCharacter.isNCName("thumbnail"));
		assertFalse(pXmlCharacter.isNCName("media:thumbnail"));
		assertFalse(pXmlCharacter.isNCName(""));
	}
}
