package tv.selridor.xml;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The NCName rule of pXmlCharacter, its own code (its other checks forward to Xml10Rules).
 */
public class pXmlCharacterTest {

	@Test
	public void ncNames() {
		assertTrue(pXmlCharacter.isNCName("thumbnail"));
		assertFalse(pXmlCharacter.isNCName("media:thumbnail"));
		assertFalse(pXmlCharacter.isNCName(""));
	}
}
