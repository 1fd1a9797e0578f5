package tv.selridor.ptools.data;

import java.util.HexFormat;

/**
 * Hex conversions of byte arrays, as javax.xml.bind.DatatypeConverter did before it left the JDK.
 */
public class pDatatypeConverter {

	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	/**
	 * @return The bytes as upper-case hex digits, two per byte.
	 */
	public static String printHexBinary(byte[] p_data) {
		return HEX.formatHex(p_data);
	}

	/**
	 * @return The bytes of the hex text (upper or lower case).
	 * @throws IllegalArgumentException If the text has an odd length or a non-hex character.
	 */
	public static byte[] parseHexBinary(String p_hex) {
		return HEX.parseHex(p_hex);
	}

}
