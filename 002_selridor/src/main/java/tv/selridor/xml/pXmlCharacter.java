/*
 * Static XML 1.0 name checks that delegate to one shared Xml10Rules instance. The NCName tests are
 * built here from its letter, digit, combining-character and extender tests.
 */
package tv.selridor.xml;

import com.simonstl.gorille.Xml10Rules;

public class pXmlCharacter {

	private static final Xml10Rules XML10RULES_DEFAULT = new Xml10Rules();

	public static boolean isName(String p_value) {
		return XML10RULES_DEFAULT.isName(p_value);
	}

	public static boolean isNames(String p_value) {
		return XML10RULES_DEFAULT.isNames(p_value);
	}

	public static boolean isNMTOKEN(String p_value) {
		return XML10RULES_DEFAULT.isNMTOKEN(p_value);
	}

	public static boolean isNMTOKENS(String p_value) {
		return XML10RULES_DEFAULT.isNMTOKENS(p_value);
	}

	/**
	 * Accepts letters, digits, '.', '-', '_', combining characters and extenders; the colon is
	 * excluded.
	 */
	public static boolean isNCNameChar(char c) {
		if (XML10RULES_DEFAULT.isLetter(c) || XML10RULES_DEFAULT.isDigit(c) || c == '.' || c == '-' || c == '_'
				|| XML10RULES_DEFAULT.isCombiningChar(c)
				|| XML10RULES_DEFAULT.isExtender(c)) {
			return true;
		}
		return false;
	}

	/**
	 * The first character must be a letter or '_', and every later one an NCName character. "a-1"
	 * passes, while "1a", "a:b" and the empty string fail. A null value throws.
	 */
	public static boolean isNCName(String p_value) {
		if (p_value.length() > 0) {
			char c = p_value.charAt(0);
			if (XML10RULES_DEFAULT.isLetter(c) || c == '_') {
				for (int i = 1; i < p_value.length(); i++) {
					c = p_value.charAt(i);
					if (isNCNameChar(c) == false) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	public static boolean isQName(String p_value) {
		return XML10RULES_DEFAULT.isQName(p_value);
	}

}
