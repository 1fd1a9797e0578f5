/*
 * Checks raw bytes for an XML declaration and reads the encoding it declares, without decoding the
 * text first. Both public methods compare the start of the array with fixed byte patterns of
 * "<?xml" as laid out in four- and two-byte encodings, with or without a byte order mark, using
 * the two private equals helpers. For a single-byte prolog, getEncoding then walks the attributes
 * one by one until it reaches encoding="...".
 */
package tv.selridor.ptools.xml;

public class pXmlUtil {
	private pXmlUtil() {
		// Prevent Construction
	}
	
	/**
	 * Compares the first p_length bytes and returns false when either array is shorter than that.
	 */
	private static boolean equals(byte[] p_a, byte[] p_b, int p_length) {
		if (p_a.length >= p_length && p_b.length >= p_length) {
			for (int i = 0; i < p_length; i++) {
				if (p_a[i]!=p_b[i]) {return false;}
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * True when all of p_b appears in p_a starting at p_offset; false when p_a has fewer than
	 * p_b.length bytes left.
	 */
	private static boolean equals(byte[] p_a, int p_offset, byte[] p_b) {
		final int p_length = p_b.length;
		if (p_a.length - p_offset >= p_length && p_b.length >= p_length) {
			for (int i = 0; i < p_length; i++) {
				if (p_a[i + p_offset]!=p_b[i]) {return false;}
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Longer patterns are tried first, and each one is checked only when the array is at least
	 * that long.
	 */
	public static boolean isXml(byte[] p_bytes) {
		if (p_bytes.length >= 20) {
			if (equals(p_bytes, new byte[]{0,0,0,'<',0,0,0,'?',0,0,0,'x',0,0,0,'m',0,0,0,'l'}, 20)) {return true;}
			if (equals(p_bytes, new byte[]{'<',0,0,0,'?',0,0,0,'x',0,0,0,'m',0,0,0,'l',0,0,0}, 20)) {return true;}
		}
		if (p_bytes.length >= 6) {
			if (equals(p_bytes, new byte[]{(byte)0xFE, (byte)0xFF, 0,'<',0,'?'}, 6)) {return true;}
			if (equals(p_bytes, new byte[]{(byte)0xFF, (byte)0xFE, '<',0,'?',0}, 6)) {return true;}
		}
		// With four or more bytes, one of the two four-byte patterns must match, so "<a/>" gives
		// false; an array of one to three bytes passes when it starts with '<', so "<a>" gives
		// true.
		if (p_bytes.length >= 4) {
			if (equals(p_bytes, new byte[]{'<','?','x','m'}, 4)) {return true;}
			if (equals(p_bytes, new byte[]{'L','o',(byte)0xA7,(byte)0x94}, 4)) {return true;}
			return false;
		} else if (p_bytes.length >= 1) {
			if (p_bytes[0]=='<') {return true;} else {return false;}
		} else {
			return false;
		}
	}
	
	/**
	 * The multi-byte patterns fix the encoding name directly; otherwise the name is cut from the
	 * encoding attribute, and null means none was found or the prolog did not match the expected
	 * layout.
	 */
	public static String getEncoding(byte[] p_bytes) {
		if (p_bytes.length >= 20) {
			if (equals(p_bytes, new byte[]{0,0,0,'<',0,0,0,'?',0,0,0,'x',0,0,0,'m',0,0,0,'l'}, 20)) {return "UTF-32BE";}
			if (equals(p_bytes, new byte[]{'<',0,0,0,'?',0,0,0,'x',0,0,0,'m',0,0,0,'l',0,0,0}, 20)) {return "UTF-32LE";}
		}
		if (p_bytes.length >= 6) {
			if (equals(p_bytes, new byte[]{(byte)0xFE, (byte)0xFF, 0,'<',0,'?'}, 6)) {return "UTF-16BE";}
			if (equals(p_bytes, new byte[]{(byte)0xFF, (byte)0xFE, '<',0,'?',0}, 6)) {return "UTF-16";}
		}
		if (p_bytes.length >= 1) {
			// Five bytes are compared, so arrays of one to four bytes fall through to null.
			if (equals(p_bytes, new byte[]{'<','?','x','m','l'}, 5)) {
				int i_offset = 5;
				// Each pass handles one attribute, which must follow at least one space; reaching
				// '?' ends the prolog without an encoding.
				while (i_offset < p_bytes.length) {
					if (p_bytes[i_offset]=='?') {return null;}
					if (p_bytes[i_offset]!=' ') {return null;}
					while (i_offset < p_bytes.length && p_bytes[i_offset] == ' '){
						i_offset++;
						if (i_offset >= p_bytes.length) {return null;}
					}
					// For <?xml version="1.0" encoding="UTF-8"?>, the first pass skips
					// version="1.0" and the second returns UTF-8.
					if (equals(p_bytes, i_offset, new byte[]{'e','n','c','o','d','i','n','g'})==true) {
						i_offset+=8;
						if (i_offset >= p_bytes.length) {return null;}
						while (i_offset < p_bytes.length && p_bytes[i_offset] == ' '){
							i_offset++;
							if (i_offset >= p_bytes.length) {return null;}
						}
						if (p_bytes[i_offset]!='=') {return null;}
						i_offset++;
						if (i_offset >= p_bytes.length) {return null;}
						while (i_offset < p_bytes.length && p_bytes[i_offset] == ' '){
							i_offset++;
							if (i_offset >= p_bytes.length) {return null;}
						}
						// Only double quotes are accepted, so a single-quoted value gives null.
						if (p_bytes[i_offset]!='"') {return null;}
						final int i_start = i_offset+1; 
						i_offset++;
						if (i_offset >= p_bytes.length) {return null;}
						while (i_offset < p_bytes.length && p_bytes[i_offset] != '"'){
							i_offset++;
							if (i_offset >= p_bytes.length) {return null;}
						}
						// The bytes between the quotes are turned into a String with the platform
						// default charset.
						return new String(p_bytes, i_start, i_offset-i_start);
					} else {
						// Other attributes: skip the name up to a space or '=', allow spaces
						// around '=', then skip the quoted value.
						while (i_offset < p_bytes.length && !(p_bytes[i_offset] == ' ' || p_bytes[i_offset] == '=')){
							i_offset++;
							if (i_offset >= p_bytes.length) {return null;}
						}
						if (p_bytes[i_offset]!='=') {
							i_offset++;
							if (i_offset >= p_bytes.length) {return null;}
							while (i_offset < p_bytes.length && p_bytes[i_offset] == ' '){
								i_offset++;
								if (i_offset >= p_bytes.length) {return null;}
							}
							if (p_bytes[i_offset]!='=') {return null;}
						}
						i_offset++;
						if (i_offset >= p_bytes.length) {return null;}
						while (i_offset < p_bytes.length && p_bytes[i_offset] == ' '){
							i_offset++;
							if (i_offset >= p_bytes.length) {return null;}
						}
						if (p_bytes[i_offset]!='"') {return null;}
						i_offset++;
						if (i_offset >= p_bytes.length) {return null;}
						while (i_offset < p_bytes.length && p_bytes[i_offset] != '"'){
							i_offset++;
							if (i_offset >= p_bytes.length) {return null;}
						}
						// step past the closing quote of the skipped attribute
						i_offset++;
					}
				}
				return null;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
}
