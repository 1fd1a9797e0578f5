/*
 * Wraps a String, turning a null source into the empty string, and forwards equality, hashing and
 * comparisons to it. Two instances are equal when their texts are equal, and toString returns the
 * wrapped text.
 */
package tv.selridor.ptools.string;

import tv.selridor.ptools.data.util.pDataUtil;

public class pStringAndMore implements pDataUtil.pImmutable {

    private String m_str = "";

    public pStringAndMore(String p_original) {
        m_str = (p_original != null ? p_original : "");
    }

    public pStringAndMore(StringBuilder p_original) {
        m_str = (p_original != null ? p_original.toString() : "");
    }

    @Override
    public String toString() {
        return m_str;
    }

    @Override
    public int hashCode() {
        return m_str.hashCode();
    }

    @Override
    public boolean equals(Object p_other) {
        if (this == p_other) {
            return true;
        }
        if (!(p_other instanceof pStringAndMore)) {
            return false;
        }
        // Equality compares text content only, which keeps it consistent with hashCode.
        return m_str.equals(((pStringAndMore) p_other).m_str);
    }

    // String

    public boolean contentEquals(StringBuilder p_sb) {
        return m_str.contentEquals(p_sb);
    }

    public boolean equalsIgnoreCase(String anotherString) {
        return m_str.equalsIgnoreCase(anotherString);
    }

    public int compareTo(String anotherString) {
        return m_str.compareTo(anotherString);
    }

    /**
     * @param p_other
     *        must be a {@link String}
     */
    public int compareTo(Object p_other) {
        // Any argument that is not a String, including another pStringAndMore, fails with
        // ClassCastException.
        return m_str.compareTo((String) p_other);
    }

    public int compareToIgnoreCase(String p_str) {
        return m_str.compareToIgnoreCase(p_str);
    }

}
