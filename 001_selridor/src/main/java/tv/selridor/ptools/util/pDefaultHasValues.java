package tv.selridor.ptools.util;

import java.util.Hashtable;
import java.util.Objects;

import tv.selridor.ptools.string.pString;

/**
 * Stores named values in a lazily created Hashtable and renders them as an indented name: value
 * listing.
 */
public class pDefaultHasValues implements pHasValues {
    private Hashtable<CharSequence, Object> m_data_values;
    
    public pDefaultHasValues()
    {
        
    }
    public pDefaultHasValues(String p_name, Object p_value)
    {
        putValue(p_name, p_value);
    }

    @Override
    public String toString()
    {
        if (m_data_values != null)
        {
            StringBuilder i_result = new StringBuilder();
            // Hashtable iteration order is unspecified, so lines come out in no fixed order; keys
            // starting with '!' are left out of the listing.
            for (CharSequence i_key : m_data_values.keySet())
            {
                if (i_key.charAt(0) != '!')
                {
                    i_result.append("    ");
                    i_result.append(i_key);
                    i_result.append(':');
                    i_result.append(' ');
                    String i_value = Objects.toString(m_data_values.get(i_key)); 
                    // A multi-line value starts on its own line and is passed to pString.addPrefix
                    // with a four-space prefix.
                    if (i_value.contains("\n"))
                    {
                        i_result.append("\n");
                        pString.addPrefix(i_result, i_value, "    ");
                    }
                    else
                    {
                        i_result.append(i_value);
                    }
                    i_result.append("\n");
                }
            }
            return i_result.toString();
        }
        return "";
    }


    @Override
    public Object getValue(CharSequence p_key) {
        // Lookup uses equals and hashCode, so a String key is needed to find entries stored by
        // putValue.
        return m_data_values != null ? m_data_values.get(p_key) : null;
    }

	@Override
	public void putValue(String p_key, Object p_value) {
		// A null value removes the key, since Hashtable cannot hold nulls; this keeps null entries
		// out of the table.
		if (p_value == null) {
			if (m_data_values != null) {
				m_data_values.remove(p_key);
			}
		} else {
			if (m_data_values == null)
	        {
				m_data_values = new Hashtable<>();
	        }
			
	        m_data_values.put(p_key, p_value);
		}
	}
}
