package tv.selridor.ptools.string;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * Encodes chars to bytes and decodes bytes to chars for a charset. Malformed and unmappable
 * input is replaced by the charset's replacement.
 */
public class pStringCoding {

    private pStringCoding() {
    }

    /**
     * Buffer size for len units that may each expand to expansionFactor units. Computed in
     * double so that large lengths keep their low bits.
     */
    public static int scale(int len, float expansionFactor) {
        return (int)(len * (double)expansionFactor);
    }

    public static byte[] encode(Charset cs, char[] ca, int off, int len) {
        ByteBuffer bb = cs.encode(CharBuffer.wrap(ca, off, len));
        byte[] result = new byte[bb.remaining()];
        bb.get(result);
        return result;
    }

    public static char[] decode(Charset cs, byte[] ba, int off, int len) {
        CharBuffer cb = cs.decode(ByteBuffer.wrap(ba, off, len));
        char[] result = new char[cb.remaining()];
        cb.get(result);
        return result;
    }
}
