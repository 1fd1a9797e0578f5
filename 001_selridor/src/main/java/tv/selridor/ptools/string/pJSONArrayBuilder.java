package tv.selridor.ptools.string;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pPropertiesUtil;

/**
 * utility class which helps to build a JSON array efficiently.
 */
public class pJSONArrayBuilder implements pString.pHasJSONString {

    /**
     * Holds "[" followed by comma-separated values; only toCharSequence adds the closing ]. It
     * stays null until the first value, so toCharSequence and clear must cope with null.
     */
    private StringBuilder                         m_data_result;
    /**
     * Zero until the first value; a comma precedes a value only when this is above zero.
     */
    private int                                   m_data_members = 0;
    private pDateUtil.pDateTimeFormat m_data_format_date;
    private boolean                               m_flag_closed  = false;
    
    
    /**
     * creates new JSON Array builder.
     */
    public pJSONArrayBuilder() {
    }
    
    /**
     * creates new JSON Array builder from map. Every key-value combination will add two elements to this array (even indexes for keys, odd elements for values).
     * 
     * @param p_map to be used as data for array entries. 
     */
    public pJSONArrayBuilder(final Map<?, ?> p_map) {
        // Map values go through addValue(Object), so numbers and booleans become quoted strings.
        // Pair order follows the map's key iteration order.
        for(Object i_key : p_map.keySet()) {
            addValue(i_key);
            addValue(p_map.get(i_key));
        }
    }
    
    /**
     * creates new JSON Array builder from properties. Every key-value combination will add two elements to this array (even indexes for keys, odd elements for values).
     * 
     * @param p_map to be used as data for array entries. 
     */
    public pJSONArrayBuilder(final Properties p_map) {
        for(Object i_key : pPropertiesUtil.getPropertyNames(p_map)) {
            addValue(i_key);
            addValue(p_map.get(i_key));
        }
    }

    // creates the buffer on first use, or reopens it by removing the closing bracket
    private void prepareAppend() {
        if(m_data_result == null) 
            m_data_result = new StringBuilder("[");
        else if(m_flag_closed) {
            m_data_result.setLength(m_data_result.length()-1);
            m_flag_closed = false;
        }
    }

    private void append(CharSequence p_str) {
        prepareAppend();
        m_data_result.append(p_str);
    }

    private void append(char c) {
        prepareAppend();
        m_data_result.append(c);
    }
    
    /**
     * adds a value. Values can be Objects, lists, objects of type JSONObjectBuilder or JSONArrayBuilder (which are written as JSON Object or Array values) or other values convertable to strings.
     * 
     * @param p_obj object for value.
     */
    public void addValue(final Object p_obj) {
        addValue(p_obj,true);
    }
    
    private void addValue(final Object p_obj,final boolean p_comma) {
        // Items of a nested ArrayList pass false because the list loop writes their commas itself.
        if(p_comma && m_data_members>0 ) append(',');
        
        if(p_obj == null) {
            append("null");
        }
        else if(p_obj instanceof pJSONObjectBuilder) {
            append(((pJSONObjectBuilder)p_obj).toCharSequence());
        }
        else if(p_obj instanceof pJSONArrayBuilder) {
            append(((pJSONArrayBuilder)p_obj).toCharSequence());
        }
        else if(p_obj instanceof pString.pHasJSONString) {
            append(((pString.pHasJSONString)p_obj).toJSONString());
        }
        else if(p_obj instanceof ArrayList<?>) {
            append('[');
            final ArrayList<?> i_list = (ArrayList<?>)p_obj; 
            final int i_len = i_list.size();
            final int i_members = m_data_members;
            for(int i=0;i<i_len;i++) {
                if( i > 0) append(',');
                addValue(i_list.get(i),false);
            }
            m_data_members = i_members;
            append(']');
        }
        else if(p_obj instanceof CharSequence) {
            // The quote must come first because append creates m_data_result on first use, while
            // appendJSON writes to the field directly.
            append('"');
            pJSON.appendJSON(m_data_result,(CharSequence)p_obj, 0, ((CharSequence)p_obj).length());
            append('"');
        }
        else {
            append('"');
            pJSON.appendJSON(m_data_result,p_obj.toString());
            append('"');
        }
        m_data_members++;
    }
    
    
    
    /**
     * adds a date value. Values are written as JSON date strings.
     * 
     * @param p_time timstamp of date
     */
    public void addDateValue(final long p_time) {
        // A cached format wins. Otherwise a thread implementing pHasJSONDateFormat supplies the
        // format on every call and nothing is cached; only without such a thread is the default
        // format created and kept for this builder.
        if(m_data_format_date == null) {
            if(Thread.currentThread() instanceof pJSONObjectBuilder.pHasJSONDateFormat)  { 
               addValue(((pJSONObjectBuilder.pHasJSONDateFormat)Thread.currentThread()).getJSONDateFormat().format(p_time));
               return;
            }
            m_data_format_date = new pDateUtil.pDateTimeFormat_JSON_Short();
        }
        addValue(m_data_format_date.format(p_time));
    }
    
    
    /**
     * adds a date value. Values are written as JSON date strings.
     * 
     * @param p_time timstamp of date
     */
    public void addDateValue(final Date p_time) {
        // Picks the format the same way as the long overload.
        if(m_data_format_date == null) {
            if(Thread.currentThread() instanceof pJSONObjectBuilder.pHasJSONDateFormat)  {
               addValue(((pJSONObjectBuilder.pHasJSONDateFormat)Thread.currentThread()).getJSONDateFormat().format(p_time));
               return;
            }
            m_data_format_date = new pDateUtil.pDateTimeFormat_JSON_Short();
        }
        addValue(m_data_format_date.format(p_time));
    }
    
    /**
     * adds a value. Values are written JSON string values.
     * 
     * @param p_string JSON string
     */
    public void addValue(final CharSequence p_string) {
        // p_string must not be null. It is not written as null, because appendJSON reads its
        // length.
        if(m_data_members>0 ) append(',');
        append('"');
        pJSON.appendJSON(m_data_result,p_string);
        append('"');
        m_data_members++;
    }
    

    /**
     * adds a value. Values are written without any escaping.
     * 
     * @param p_string JSON string
     */
    public void addJSONValue(final CharSequence p_string) {
        if(m_data_members>0 ) append(',');
        // The caller must pass valid JSON; nothing is quoted or escaped.
        append(p_string);
        m_data_members++;
    }
    

    /**
     * adds a boolean value. Values are written as JSON boolean values.
     * 
     * @param p_boolean JSON boolean value
     */
    public void addValue(final boolean p_boolean) {
        if(m_data_members>0 ) append(',');
        // Needed because the value goes straight to m_data_result, which is still null if this is
        // the first value.
        prepareAppend();
        m_data_result.append(p_boolean);
        m_data_members++;
    }
    

    /**
     * adds a numeric value. Values are written as JSON numeric values.
     * 
     * @param p_boolean JSON numeric value
     */
    public void addValue(final long p_boolean) {
        if(m_data_members>0 ) append(',');
        prepareAppend();
        m_data_result.append(p_boolean);
        m_data_members++;
    }
    

    /**
     * adds a numeric value. Values are written as JSON numeric values.
     * 
     * @param p_boolean JSON numeric value
     */
    public void addValue(final int p_boolean) {
        if(m_data_members>0 ) append(',');
        prepareAppend();
        m_data_result.append(p_boolean);
        m_data_members++;
    }
    
    /**
     * returns JSON value of this array. 
     * The value '[]' will be returned if the array is still empty.
     * 
     * @return JSON array in string representation.
     */  
    public CharSequence toCharSequence() {
        // An empty array returns a literal and leaves the buffer untouched.
        if( m_data_members < 1 || m_data_result == null) return "[]";
        if(!m_flag_closed) {
            m_flag_closed = true;
            // The flag prevents a second ] on repeated calls.
            m_data_result.append(']');
        }
        // Returns the live buffer, not a copy, so later adds change what the caller holds.
        return m_data_result;
    }
    
    
    /**
     * returns JSON value of this array. 
     * The value '[]' will be returned if the array is still empty.
     * 
     * @return JSON array in string representation.
     */  
    @Override
    public String toString() {
        return toCharSequence().toString();
    }

    /**
     * clears this array.
     */
    public void clear() {
        if( m_data_result != null ) {
            // The buffer is kept and reset to "[", so clear does not reallocate.
            m_data_result.setLength(0);
            m_data_result.append('[');
        }
        m_flag_closed = false;
        m_data_members = 0;
    }
    
    
    /**
     * Required by pHasJSONString; it does nothing here.
     */
    @Override
    public void append(final pJSONObjectBuilder p_builder) { /* do nothing */ }
       
    @Override
    public String toJSONString() {
       return toString();
    }

	/**
	 * returns number of added values
	 * @return values count
	 */
    public int count() {
		return m_data_members;
	}
 
}
