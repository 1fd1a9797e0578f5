/*
 * Builds the text of one JSON object step by step in a single buffer, which is created on first
 * use and can start with a prefix such as JSON_RESPONSE_PREFIX. Each member goes through addName,
 * whose prepare step adds a comma unless the previous character opens an object or array. A value
 * writer then follows, escaping strings through pJSON.appendJSON or writing numbers and booleans
 * raw. Nested objects and arrays are opened with addObject, addArray or addArrayObject and must be
 * closed in reverse order; in strict mode a BitSet of nesting levels makes misplaced calls throw
 * IllegalStateException. Reading the result through toCharSequence, toString or getBytes appends
 * the final '}' and marks the builder closed, and the next append removes that brace so building
 * can continue.
 */
package tv.selridor.ptools.string;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;

import tv.selridor.ptools.data.util.pDataUtil;
import tv.selridor.ptools.lang.pHasBytes;
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * Implementing pHasJSONString lets a builder be nested as a value, and append(pJSONObjectBuilder)
 * merges its members into another builder.
 */
public class pJSONObjectBuilder implements pString.pHasJSONString, pHasBytes, pDataUtil.pMutable
{
	/**
	 * Implemented by a Thread subclass to supply the date format that the date methods use while
	 * the builder has none cached.
	 */
	public static interface pHasJSONDateFormat
	{
		public pDateUtil.pDateTimeFormat getJSONDateFormat();
	}
    public static final String JSON_RESPONSE_PREFIX="while(1);";
    /**
     * Returned as it is by the empty-result paths, but only when the prefix is this very constant
     * instance.
     */
    public static final String JSON_RESPONSE_PREFIX_EMPTY_OBJECT="while(1);{}";

    /**
     * Builds the complete one-member object eagerly in the constructor; the name is appended as
     * given and only the value goes through pJSON.appendJSON.
     */
    public static class pSingleMemberJSONObjectBuilder
    {
        private pStringBuilder m_data_result;
        public pSingleMemberJSONObjectBuilder(CharSequence p_prefix,CharSequence p_name,CharSequence p_value)
        {
            // Capacity estimate from the unescaped lengths, where 7 counts the fixed characters of
            // {"":""}; e.g. name id and value 42 with no prefix give 2+2+7=11, exactly
            // {"id":"42"}.
            int i_len=(pString.isValid(p_prefix)?p_prefix.length():0)+p_name.length()+p_value.length()+7;
            m_data_result=new pStringBuilder(i_len);
            if(pString.isValid(p_prefix))
                m_data_result.append(p_prefix);
            m_data_result.append('{');
            m_data_result.append('"');
            m_data_result.append(p_name);
            m_data_result.append('"');
            m_data_result.append(':');
            m_data_result.append('"');
            pJSON.appendJSON(m_data_result,p_value,0,p_value.length());
            m_data_result.append('"');
            m_data_result.append('}');

        }
        public String toJSONString()
        {
            return toString();
        }
        @Override
        public String toString()
        {
            return m_data_result.toString();
        }
    }



    /**
     * Output buffer; it stays null until the first append, so null means nothing has been written
     * yet.
     */
    private pStringBuilder m_data_result;
    /**
     * Written before the opening brace, and compared by reference against JSON_RESPONSE_PREFIX in
     * the empty-result paths.
     */
    private String m_data_prefix;
    /**
     * True once a read appended the final '}'; the next prepareAppend removes that brace again.
     */
    private boolean m_flag_closed=false;
    /**
     * Initial buffer capacity; 0 or less leaves the pStringBuilder default.
     */
    private int m_data_capacity=0;
    /**
     * Cached on the first date written while the current thread supplies no format; once set,
     * thread formats are no longer consulted.
     */
    private pDateUtil.pDateTimeFormat m_data_format_date;


    /**
     * When false, both addFilepathMember overloads write nothing at all, not even the name.
     */
    private boolean m_flag_build_filepaths=true;
    public void setBuildFilepaths(boolean p_set){ m_flag_build_filepaths=p_set; }
    public boolean buildFilepaths(){ return m_flag_build_filepaths; }

    // in strict mode, bit n tells whether nesting level n is an array
    private BitSet m_data_levels;
    /**
     * Current nesting depth in strict mode; 0 is the root object, whose bit stays false.
     */
    private int m_data_level=0;
    /**
     * Allowed only before the buffer exists; clear keeps the buffer, so the mode stays fixed after
     * the first write.
     */
    public void setStrict(boolean p_set)
    {
    	if(m_data_result!=null)
    		throw new IllegalStateException("You cannot change the strict mode if the builder already contains member(s)");
    	if(p_set)
    		m_data_levels=new BitSet();
    	else
    		m_data_levels=null;//lets GC it
    }
	
    public boolean isStrict(){ return m_data_levels!=null?true:false; }
    
    /**
     * Throws in strict mode when the innermost open level is an array; a non-strict builder skips
     * every nesting check.
     */
    private void checkInObject()
    {
    	if(isStrict())
    	{
    		if(m_data_levels.get(m_data_level))
    			throw new IllegalStateException("The builder is currently building a JSON array");
    	}
    }

    private void checkInArray()
    {
    	if(isStrict())
    	{
    		if(!m_data_levels.get(m_data_level))
    			throw new IllegalStateException("The builder is currently building a JSON object, not an array");
    	}
    }
    
    /**
     * Depth is tracked only in strict mode; a pop at depth 0 throws, so the root object cannot be
     * closed explicitly.
     */
    private void pushObject(){if(isStrict()){ m_data_level++; m_data_levels.set(m_data_level,false); }}
    private void popObject(){ if(isStrict()){ if(m_data_level==0) throw new IllegalStateException("You cannot close the root object"); m_data_level--; }}
    private void pushArray(){ if(isStrict()){ m_data_level++; m_data_levels.set(m_data_level,true); }}
    private void popArray(){ if(isStrict()){ if(m_data_level==0) throw new IllegalStateException("You cannot close the root object"); m_data_level--; }}

    public pJSONObjectBuilder() {
    }
    
    public pJSONObjectBuilder(int p_capacity) {
        m_data_capacity=p_capacity;
    }
    public pJSONObjectBuilder(int p_capacity, String p_prefix) {
        m_data_capacity=p_capacity;
        m_data_prefix=p_prefix;
    }
    public pJSONObjectBuilder(String p_prefix) {
        m_data_prefix=p_prefix;
    }

    // creates the buffer on first use, or reopens it when it was closed by toCharSequence/getBytes
    private void prepareAppend()
    {
        if(m_data_result==null)
        {
            m_data_result=m_data_capacity>0?new pStringBuilder(m_data_capacity):new pStringBuilder();
            if(pString.isValid(m_data_prefix))
                m_data_result.append(m_data_prefix);
            m_data_result.append('{');
        }
        else if(m_flag_closed)
        {
            // Drops the '}' added by the last read so that new content lands inside the object.
            m_data_result.setLength(m_data_result.length()-1);
            m_flag_closed=false;
        }
    }

    private void append(CharSequence p_str)
    {
        prepareAppend();
        m_data_result.append(p_str);
    }

    private void append(char c)
    {
        prepareAppend();
        m_data_result.append(c);
    }

    /**
     * Writes the escaped slice of p_v1 from p_start up to p_upper as a quoted string value.
     */
    public void addMember(CharSequence p_name,CharSequence p_v1,int p_start,int p_upper)
    {
        checkInObject();
        addName(p_name);
        append('"');
        pJSON.appendJSON(m_data_result,p_v1,p_start,p_upper);
        append('"');
    }

    /**
     * These overloads join their escaped parts into one quoted string; e.g. name url with parts
     * /a/ and b gives "url":"/a/b".
     */
    public void addMember(String p_name,CharSequence p_v1,CharSequence p_v2)
    {
        checkInObject();
        addName(p_name);
        append('"');
        pJSON.appendJSON(m_data_result,p_v1,0,p_v1.length());
        pJSON.appendJSON(m_data_result,p_v2,0,p_v2.length());
        append('"');
    }

    /**
     * Like the two-part overload, except that the last part goes through pURLEncoder.append with
     * UTF-8 instead of pJSON.appendJSON.
     */
    public void addMemberURLEncoded(String p_name,CharSequence p_v1,CharSequence p_v2)
    {
        checkInObject();
        addName(p_name);
        append('"');
        pJSON.appendJSON(m_data_result,p_v1,0,p_v1.length());
        pURLEncoder.append(m_data_result,p_v2,pUseEncoding.CHARSET_UTF_8);
        append('"');
    }

    public void addMember(String p_name,CharSequence p_v1,CharSequence p_v2,CharSequence p_v3)
    {
        checkInObject();
        addName(p_name);
        append('"');
        pJSON.appendJSON(m_data_result,p_v1,0,p_v1.length());
        pJSON.appendJSON(m_data_result,p_v2,0,p_v2.length());
        pJSON.appendJSON(m_data_result,p_v3,0,p_v3.length());
        append('"');
    }

    public void addMemberURLEncoded(String p_name,CharSequence p_v1,CharSequence p_v2,CharSequence p_v3)
    {
        checkInObject();
        addName(p_name);
        append('"');
        pJSON.appendJSON(m_data_result,p_v1,0,p_v1.length());
        pJSON.appendJSON(m_data_result,p_v2,0,p_v2.length());
        pURLEncoder.append(m_data_result,p_v3,pUseEncoding.CHARSET_UTF_8);
        append('"');
    }

    public void addMember(String p_name,CharSequence p_v1,CharSequence p_v2,CharSequence p_v3,CharSequence p_v4)
    {
        checkInObject();
        addName(p_name);
        append('"');
        pJSON.appendJSON(m_data_result,p_v1,0,p_v1.length());
        pJSON.appendJSON(m_data_result,p_v2,0,p_v2.length());
        pJSON.appendJSON(m_data_result,p_v3,0,p_v3.length());
        pJSON.appendJSON(m_data_result,p_v4,0,p_v4.length());
        append('"');
    }

    public void addMember(String p_name,CharSequence p_v1,CharSequence p_v2,CharSequence p_v3,CharSequence p_v4,CharSequence p_v5)
    {
        checkInObject();
        addName(p_name);
        append('"');
        pJSON.appendJSON(m_data_result,p_v1,0,p_v1.length());
        pJSON.appendJSON(m_data_result,p_v2,0,p_v2.length());
        pJSON.appendJSON(m_data_result,p_v3,0,p_v3.length());
        pJSON.appendJSON(m_data_result,p_v4,0,p_v4.length());
        pJSON.appendJSON(m_data_result,p_v5,0,p_v5.length());
        append('"');
    }

    public void addMember(String p_name,CharSequence p_v1,CharSequence p_v2,CharSequence p_v3,CharSequence p_v4,CharSequence p_v5,CharSequence p_v6)
    {
        checkInObject();
        addName(p_name);
        append('"');
        pJSON.appendJSON(m_data_result,p_v1,0,p_v1.length());
        pJSON.appendJSON(m_data_result,p_v2,0,p_v2.length());
        pJSON.appendJSON(m_data_result,p_v3,0,p_v3.length());
        pJSON.appendJSON(m_data_result,p_v4,0,p_v4.length());
        pJSON.appendJSON(m_data_result,p_v5,0,p_v5.length());
        pJSON.appendJSON(m_data_result,p_v6,0,p_v6.length());
        append('"');
    }
    /**
     * Values that write their own JSON members (other than builders) are added as a nested object.
     */
    public void addMember(String p_name,Object p_value)
    {
        checkInObject();
        // Builders take the else branch, so addValue embeds their full text and closes them,
        // instead of asking them to write members.
        if(!(p_value instanceof pJSONObjectBuilder) &&
           !(p_value instanceof pJSONArrayBuilder) 
           &&p_value instanceof pString.pHasJSONString 
           )
        {
            addObject(p_name);
            ((pString.pHasJSONString)p_value).append(this);
            closeObject();
        }
        else
        {
            addName(p_name);
            addValue(p_value);
        }
    }

    public void addMember(CharSequence p_name,boolean p_value)
    {
        checkInObject();
        addName(p_name);
        addValue(p_value);
    }
    public void addMember(CharSequence p_name,long p_value)
    {
        checkInObject();
        addName(p_name);
        addValue(p_value);
    }
    public void addMember(CharSequence p_name,int p_value)
    {
        checkInObject();
        addName(p_name);
        addValue(p_value);
    }
    
    public void addDateMember(CharSequence p_name,long p_value)
    {
        checkInObject();
        addName(p_name);
        addDateValue(p_value);
    }
    public void addDateMember(CharSequence p_name,Date p_value)
    {
        checkInObject();
        addName(p_name);
        addDateValue(p_value);
    }
    /**
     * Writes the absolute path as a string member.
     */
    public void addFilepathMember(CharSequence p_name,File p_file)
    {
    	if(!m_flag_build_filepaths)
    		return;
    	checkInObject();
        addName(p_name);
        addValue(p_file.getAbsolutePath());
    }
    public void addFilepathMember(CharSequence p_name,String p_path)
    {
    	if(!m_flag_build_filepaths)
    		return;
    	checkInObject();
        addName(p_name);
        addValue(p_path);
    }

	// adds a separator unless this is the first entry of an object or array
	private void prepare()
	{
        prepareAppend();
		// Index length-1 is valid here because prepareAppend guarantees at least the opening
		// brace; after a reopen it sees the character before the removed brace.
		char c=m_data_result.charAt(m_data_result.length()-1);
		if(c!='{'&& c!='[')
			m_data_result.append(',');
	}
	
	/**
	 * The separator is written before the name, and the name goes inside the quotes without
	 * escaping.
	 */
	public void addName(CharSequence p_name)
	{
		prepare();
        append('"');
        append(p_name);
        append("\":");
	}
	
	/**
	 * Types are checked in this order: null, builders (embedded through toCharSequence, which
	 * closes them), other pHasJSONString values, ArrayList (recursive, so 1, "a" and null become
	 * [1,"a",null]), File as its absolute path, CharSequence quoted, Integer, Long and Boolean
	 * raw, and everything else quoted from toString, so a Double 1.5 becomes "1.5".
	 */
	@SuppressWarnings("unchecked")
	public void addValue(Object p_obj)
	{
        if(p_obj==null)
            append("null");
        else if(p_obj instanceof pJSONObjectBuilder)
            append(((pJSONObjectBuilder)p_obj).toCharSequence());
        else if(p_obj instanceof pJSONArrayBuilder)
            append(((pJSONArrayBuilder)p_obj).toCharSequence());
        else if(p_obj instanceof pString.pHasJSONString)
            append(((pString.pHasJSONString)p_obj).toJSONString());
        else if(p_obj instanceof ArrayList)
        {
            append('[');
            ArrayList<?> i_list=(ArrayList<?>)p_obj;
            int i_len=i_list.size();
            for(int i=0;i<i_len;i++)
            {
                // Commas are written here because addValue, unlike the addArray methods, never
                // calls prepare.
                if(i>0)
                    append(',');
                addValue(i_list.get(i));
            }
            append(']');
        }
        else if(p_obj instanceof File)
        {
        	addValue(((File) p_obj).getAbsolutePath());
        }
        else if(p_obj instanceof CharSequence)
            addValue((CharSequence)p_obj);
        else if(p_obj instanceof Integer||p_obj instanceof Long||p_obj instanceof Boolean)
            append(p_obj.toString());
        else
            addValue(p_obj.toString());
	}

    // the current thread's date format is used when it provides one, otherwise the short JSON format
    public void addDateValue(long p_time)
    {
    	// The thread is asked only while nothing is cached; the first call on an ordinary thread
    	// caches the short JSON format, and every later call uses it, whatever the thread.
    	if(m_data_format_date==null)
	   {
		   if(Thread.currentThread() instanceof pHasJSONDateFormat)
		   {
		    addValue(((pHasJSONDateFormat)Thread.currentThread()).getJSONDateFormat().format(p_time));
		    return;
		   }
		   m_data_format_date=new pDateUtil.pDateTimeFormat_JSON_Short();
	   }
	   addValue(m_data_format_date.format(p_time));
    }
    /**
     * Chooses the format the same way as the long overload.
     */
    public void addDateValue(Date p_time)
    {
    	if(m_data_format_date==null)
	   {
		   if(Thread.currentThread() instanceof pHasJSONDateFormat)
		   {
		    addValue(((pHasJSONDateFormat)Thread.currentThread()).getJSONDateFormat().format(p_time));
		    return;
		   }
		   m_data_format_date=new pDateUtil.pDateTimeFormat_JSON_Short();
	   }
	   addValue(m_data_format_date.format(p_time));
    }
	
	/**
	 * No separator is written here; callers run addName or prepare first.
	 */
	public void addValue(CharSequence p_string)
	{
		append('"');
        pJSON.appendJSON(m_data_result,p_string,0,p_string.length());
		append('"');
	}

	/**
	 * Booleans and numbers are written unquoted and with no separator.
	 */
	public void addValue(boolean p_boolean)
	{
        prepareAppend();
        m_data_result.append(p_boolean);
	}

	public void addValue(long p_value)
	{
        prepareAppend();
        m_data_result.append(p_value);
	}
	
	public void addValue(int p_value)
	{
        prepareAppend();
        m_data_result.append(p_value);
	}
    
    /**
     * p_json is appended verbatim, with no escaping and no strict-mode check.
     */
    public void addJSONMember(String p_name,CharSequence p_json)
    {
        addName(p_name);
        append(p_json);
    }

    /**
     * A builder with nothing written returns a fresh string and stays open; otherwise the buffer
     * itself is returned after closing, so a held reference changes with later appends.
     */
    public CharSequence toCharSequence()
	{
        // Length 1 means only '{' with no prefix; with a prefix an empty buffer is longer, takes
        // the closing path below and still gives the prefix followed by {}.
        if(m_data_result==null||m_data_result.length()==1)
        {
            return pString.isValid(m_data_prefix)?m_data_prefix==JSON_RESPONSE_PREFIX?
            		JSON_RESPONSE_PREFIX_EMPTY_OBJECT:new StringBuilder(m_data_prefix).append("{}").toString()
                                        :"{}";
        }
        if(!m_flag_closed)
		{
			m_flag_closed=true;
            m_data_result.append('}');
		}
		return m_data_result;
	}

    @Override
	public String toString() {
        return toCharSequence().toString();
	}
    
    /**
     * Keeps the buffer and writes the prefix and '{' again, so strict mode stays locked.
     */
    public void clear()
    {
    	if(m_data_result!=null)
     {
         m_data_result.setLength(0);
         if(pString.isValid(m_data_prefix))
             m_data_result.append(m_data_prefix);
         m_data_result.append('{');
     }
     m_flag_closed=false;
    }
	
	@Override
	public String toJSONString() {
		return toString();
	}
	
	/**
	 * Copies this builder's members, without the prefix or braces, after a separator in p_builder.
	 */
	@Override
	public void append(pJSONObjectBuilder p_builder)
	{
        if(m_data_result==null||m_data_result.length()==1)
            return;
        // E.g. prefix while(1); and the closed buffer while(1);{"a":1} give i_start 10 and i_end
        // 15, which copies "a":1.
        int i_start=(pString.isValid(m_data_prefix)?m_data_prefix.length():0)+1;
        int i_end=m_flag_closed?m_data_result.length()-1:m_data_result.length();
        // With a prefix but no members the bounds are equal, so nothing is copied and no comma is
        // added.
        if(i_end>i_start)
        {
            p_builder.prepare();
            p_builder.append(m_data_result.subSequence(i_start,i_end));
        }
	}

	/**
	 * The bracket is written directly because addName has already created or reopened the buffer;
	 * each addArray needs a matching closeArray.
	 */
	public void addArray(String p_name)
	{
		addName(p_name);
		m_data_result.append('[');
		pushArray();
	}
	/**
	 * In strict mode the innermost level must be an array; append reopens a closed buffer before
	 * the bracket is written.
	 */
	public void closeArray()
	{
		checkInArray();
		append(']');
		popArray();
	}

	public void addObject(String p_name)
	{
		checkInObject();
		addName(p_name);
		m_data_result.append('{');
		pushObject();
	}
	/**
	 * In strict mode the innermost level must be an object other than the root.
	 */
	public void closeObject()
	{
		checkInObject();
		append('}');
		popObject();
	}

    /**
     * p_object writes its members into this builder between the braces.
     */
    public void addObjectMember(String p_name,pString.pHasJSONString p_object)
    {
        addObject(p_name);
        p_object.append(this);
        closeObject();
    }
	
	/**
	 * Opens an unnamed object as the next array element; close it with closeObject.
	 */
	public void addArrayObject()
	{
		checkInArray();
		prepare();
		m_data_result.append('{');
		pushObject();
	}
	
    /**
     * A thread format goes through addArrayValue, which repeats the array check and adds the
     * separator; the cached path calls prepare itself before addValue.
     */
    public void addArrayDateValue(long p_time)
    {
    	checkInArray();
	   if(m_data_format_date==null)
      {
          if(Thread.currentThread() instanceof pHasJSONDateFormat)
          {
        	addArrayValue(((pHasJSONDateFormat)Thread.currentThread()).getJSONDateFormat().format(p_time));
              return;
          }
          m_data_format_date=new pDateUtil.pDateTimeFormat_JSON_Short();
      }
	   prepare();
      addValue(m_data_format_date.format(p_time));
    }
    public void addArrayDateValue(Date p_time)
    {
    	checkInArray();
	   if(m_data_format_date==null)
      {
          if(Thread.currentThread() instanceof pHasJSONDateFormat)
          {
        	addArrayValue(((pHasJSONDateFormat)Thread.currentThread()).getJSONDateFormat().format(p_time));
              return;
          }
          m_data_format_date=new pDateUtil.pDateTimeFormat_JSON_Short();
      }
	   prepare();
      addValue(m_data_format_date.format(p_time));
    }
	
	/**
	 * prepare supplies the comma between elements, which addValue alone would not write.
	 */
	public void addArrayValue(CharSequence p_string)
	{
		checkInArray();
		prepare();
		append('"');
        pJSON.appendJSON(m_data_result,p_string,0,p_string.length());
		append('"');
	}
	public void addArrayValue(boolean p_boolean)
	{
		checkInArray();
		prepare();
		m_data_result.append(p_boolean);
	}

	public void addArrayValue(long p_value)
	{
		checkInArray();
		prepare();
		m_data_result.append(p_value);
	}
	public void addArrayValue(int p_value)
	{
		checkInArray();
		prepare();
		m_data_result.append(p_value);
	}
    
    /**
     * Raw JSON, appended without escaping.
     */
    public void addArrayJSONValue(CharSequence p_json)
    {
        checkInArray();
        prepare();
        m_data_result.append(p_json);
    }

	public void addArrayObject(pString.pHasJSONString p_object)
	{
		checkInArray();
		addArrayObject();
		p_object.append(this);
		closeObject();
	}

	/**
	 * Follows the same empty and closing rules as toCharSequence; the empty case encodes with the
	 * platform default charset.
	 */
	@Override
	public byte[] getBytes() {
        if(m_data_result==null||m_data_result.length()==1)
            return (pString.isValid(m_data_prefix)?(m_data_prefix==JSON_RESPONSE_PREFIX?
            		JSON_RESPONSE_PREFIX_EMPTY_OBJECT:new StringBuilder(m_data_prefix).append("{}").toString())
            		:"{}")
            		.getBytes();

        if(!m_flag_closed)
		{
			m_flag_closed=true;
            m_data_result.append('}');
		}
		return m_data_result.getBytes();
	}
	/**
	 * An unknown charset name throws UnsupportedEncodingException.
	 */
	@Override
	public byte[] getBytes(String p_charsetName)
			throws UnsupportedEncodingException {
        if(m_data_result==null||m_data_result.length()==1)
            return (pString.isValid(m_data_prefix)?(m_data_prefix==JSON_RESPONSE_PREFIX?
            		JSON_RESPONSE_PREFIX_EMPTY_OBJECT:new StringBuilder(m_data_prefix).append("{}").toString())
            		:"{}")
            		.getBytes(p_charsetName);

        if(!m_flag_closed)
		{
			m_flag_closed=true;
            m_data_result.append('}');
		}
		return m_data_result.getBytes(p_charsetName);
			
	}
	@Override
	public byte[] getBytes(Charset p_charsetName)
	{
        if(m_data_result==null||m_data_result.length()==1)
            return (pString.isValid(m_data_prefix)?(m_data_prefix==JSON_RESPONSE_PREFIX?
            		JSON_RESPONSE_PREFIX_EMPTY_OBJECT:new StringBuilder(m_data_prefix).append("{}").toString())
            		:"{}")
            		.getBytes(p_charsetName);

        if(!m_flag_closed)
		{
			m_flag_closed=true;
            m_data_result.append('}');
		}
		return m_data_result.getBytes(p_charsetName);
	}

}
