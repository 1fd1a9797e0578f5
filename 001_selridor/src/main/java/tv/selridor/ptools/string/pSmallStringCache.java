/*
 * Maps at most MAX_SIZE string keys to values using two parallel arrays searched linearly,
 * optionally comparing keys without regard to case. Entries keep the order of the put calls and
 * are never removed.
 */
package tv.selridor.ptools.string;

public class pSmallStringCache {

    public static int MAX_SIZE = 8;

    /**
     * Both arrays are sized from MAX_SIZE when each instance is created.
     */
    private String[] m_data_keys = new String[MAX_SIZE];

    private String[] m_data_values = new String[MAX_SIZE];

    private int m_data_size = 0;

    private boolean m_flag_ignore_case = false;

    public pSmallStringCache(boolean p_ignore_case) {
        m_flag_ignore_case = p_ignore_case;
    }

    /**
     * Once the cache is full, further entries are silently dropped. Existing keys are not checked,
     * so for a duplicate key get keeps finding the earlier value.
     */
    public void put(String p_key, String p_value) {
        if (m_data_size < MAX_SIZE) {
            m_data_keys[m_data_size] = p_key;
            m_data_values[m_data_size] = p_value;
            m_data_size++;
        }
    }

    public String get(String p_key) {
        for (int i = 0; i < m_data_size; i++) {
            if (m_flag_ignore_case) {
                if (m_data_keys[i].equalsIgnoreCase(p_key)) {
                    return m_data_values[i];
                }
            } else {
                if (m_data_keys[i].equals(p_key)) {
                    return m_data_values[i];
                }
            }
        }
        return null;
    }

    /**
     * Compares p_key's characters from p_start up to p_end with the first p_end - p_start
     * characters of each stored key and returns the value of the first match. Example: start 1 and
     * end 4 in "xabcx" give the region "abc", which hits a stored key "abc".
     */
    public String get(String p_key, int p_start, int p_end) {
        for (int i = 0; i < m_data_size; i++) {
            if (p_key.regionMatches(m_flag_ignore_case, p_start, m_data_keys[i], 0, p_end - p_start)) {
                return m_data_values[i];
            }
        }
        return null;
    }

}
