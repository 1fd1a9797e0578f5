package tv.selridor.ptools.util;

/**
 * Base64 text of byte arrays (standard alphabet, with padding), backed by java.util.Base64.
 */
public class Base64 {

	public static String encodeBytes(byte[] p_data) {
		return java.util.Base64.getEncoder().encodeToString(p_data);
	}

	/**
	 * Decodes the text; line breaks in it are ignored.
	 */
	public static byte[] decode(String p_text) {
		return java.util.Base64.getMimeDecoder().decode(p_text);
	}

}
