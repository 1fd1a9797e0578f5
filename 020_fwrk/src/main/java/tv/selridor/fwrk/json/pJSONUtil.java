/*
 * Reads typed values out of json-lib JSONObject trees returned by API clients. pBaseObject wraps
 * one object, possibly null, and its getters return a default, null, -1 or an empty list instead
 * of throwing, logging the failure with the trace prefix and object type when debug tracing is on.
 * pObject adds a reference to the pAPIClient it belongs to and takes its trace prefix from that
 * client. CONVERTER_TO_JSON lets an API client parse a reply body into a JSONObject, and the
 * static helpers read keys from a raw JSONObject, returning null for absent keys and decoding
 * decimal character entities from 32 to 255.
 */
package tv.selridor.fwrk.json;

import java.util.ArrayList;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.fwrk.net.pHttpClient;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;

public class pJSONUtil {
	
	public static final String TRACE_PREFIX = "JSON";
	
	/**
	 * Holds the wrapped object and the type name; m_object may be null, in which case each value
	 * getter returns its fallback, and rebase lets a subclass swap in another object after
	 * construction.
	 */
	public static class pBaseObject implements pHasJSONObject {
		
		private JSONObject m_object;
		/**
		 * Used in trace messages to tell which kind of API object failed, and returned by getType.
		 */
		private final String m_type;
		
		public pBaseObject(final String p_type) {
			this(null, p_type);
		}
		
		public pBaseObject(final JSONObject p_object, final String p_type) {
			m_object = p_object;
			m_type = p_type;
		}
		
		protected void rebase(final  JSONObject p_object) {
			m_object = p_object;
		}
		
		@Override
		public JSONObject getJSONObject() {
			return m_object;
		}
		
		public String getType() {
			return m_type;
		}
		
		public String getString(final String p_name) {
			return getString(p_name,  null);
		}
		
		/**
		 * Overridden by pObject to use its client's prefix; every failure log in this class goes
		 * through it.
		 */
		public String getTracePrefix() {
			return TRACE_PREFIX;
		}
		
		/**
		 * A missing key makes json-lib's getString throw, so it ends in the catch and yields
		 * p_default.
		 */
		public String getString(final String p_name, final String p_default)
		{
			try
			{
				if (getJSONObject() == null) return p_default;
				
				final String i_result = getJSONObject().getString(p_name);
				// A value whose text equals null in any letter case gives null rather than
				// p_default.
				return (i_result != null && !i_result.equalsIgnoreCase("null")) ? i_result : null;
			}
			catch (final Exception ex)
			{
				// The arguments, including toString of the whole object, are built only when debug
				// is on; the object is non-null here because the null case returned before
				// anything could throw.
				if (pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.error(getTracePrefix(), "Failed to get ", p_name, " from API ", m_type, ": ", getJSONObject().toString(), ex);

				return p_default;
			}
		}
		
		/**
		 * Does no conversion of its own and returns exactly what getString(p_name) returns.
		 */
		public String getUTF8String(final String p_name) {
			return getString(p_name);
		}
		
		/**
		 * Returns null both for a null object and when json-lib fails, for example on a missing
		 * key, so callers cannot tell these apart.
		 */
		public net.sf.json.JSONArray getJSONArray(final String p_name) {
			try {
				
				if (getJSONObject() == null) return null;
				
				return getJSONObject().getJSONArray(p_name);
			}
			catch (final Exception ex)
			{
				if (pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.error(getTracePrefix(), "Failed to get ", p_name, " from API ", m_type, ": ", getJSONObject().toString(), ex);

				return null;
			}
		}

		/**
		 * Joins with a comma and no prefix, so ["a","b","c"] gives "a,b,c".
		 */
		public String getStringList(final String p_name, final String p_default) {
			
			return getStringList(p_name, ",", "", p_default);
			
		}
		
		/**
		 * Returns p_default when the object is null, the array is empty or json-lib fails, and
		 * joins the elements with p_sep otherwise.
		 */
		public String getStringList(final String p_name, final String p_sep, final String p_prefix, final String p_default)
		{
			try
			{
				if (getJSONObject() == null) return p_default;
				final net.sf.json.JSONArray i_array = getJSONObject().getJSONArray(p_name);
				if (i_array == null) return p_default;
				
				final int i_len = i_array.size();
				if (i_len <= 0) return p_default;
				
				switch (i_len) {
					case 1: return i_array.getString(0);
					case 2: return pStringUtil.concat(i_array.getString(0), p_sep, i_array.getString(1));
					default: 
						// With three or more elements p_prefix starts the result: ["a","b","c"]
						// with ", " and "x: " gives "x: a, b, c".
						final pBaseStringBuilder i_result = new pBaseStringBuilder(p_prefix);
						for(int i = 0; i < i_array.size(); i++)
						{
							if (i > 0)
								i_result.append(p_sep);
							i_result.append(i_array.getString(i));
						}
						return i_result.toString();
				}
			}
			catch (final Exception ex)
			{
				if (pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.error(getTracePrefix(), "Failed to get ", p_name, " from API ", m_type, ": ", getJSONObject().toString(), ex);

				return p_default;
			}
		}

		/**
		 * Joins the same way, but p_prefix is always added and the builder itself is returned so
		 * the caller can keep appending; null stands for a null object, a missing or empty array,
		 * or a failure.
		 */
		public pBaseStringBuilder getCharSequenceList(final String p_name, final String p_sep, final String p_prefix)
		{
			try
			{
				if (getJSONObject() == null) return null;
				final net.sf.json.JSONArray i_array = getJSONObject().getJSONArray(p_name);
				if (i_array != null)
				{
					final int i_len = i_array.size();
					if (i_len > 0) {
						final pBaseStringBuilder i_result = new pBaseStringBuilder(p_prefix);
						for(int i = 0; i < i_array.size(); i++)
						{
							if (i > 0)
								i_result.append(p_sep);
							i_result.append(i_array.getString(i));
						}
						return i_result;
					}
				}
				return null;
			}
			catch (final Exception ex)
			{
				if (pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.error(getTracePrefix(), "Failed to get ", p_name, " from API ", m_type, ": ", getJSONObject().toString(), ex);

				return null;
			}
		}
		
		
		/**
		 * Returns -1 for a null object or a missing or non-numeric value, so a stored -1 looks the
		 * same as a failure.
		 */
		public int getInt(final String p_name) 
		{
			try
			{
				if (getJSONObject() == null) return -1;
				
				return getJSONObject().getInt(p_name);
			}
			catch (final Exception ex)
			{
				if (pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.error(getTracePrefix(), "Failed to get ", p_name, " from API ", m_type, ": ", getJSONObject().toString(), ex);

				return -1;
			}
		}

		
		public boolean getBoolean(final String p_name, final boolean p_default)
		{
			try
			{
				if (getJSONObject() == null) return p_default;
				// Checking has first means a missing key returns p_default without logging; only a
				// present value that json-lib cannot read as a boolean reaches the catch.
				if (!getJSONObject().has(p_name))
					return p_default;
				
				return getJSONObject().getBoolean(p_name);
			}
			catch (final Exception ex)
			{
				if (pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.error(getTracePrefix(), "Failed to get boolean element ", p_name, " from API ", m_type, ": ", getJSONObject().toString(), ex);

				return p_default;
			}
		}
		
		/**
		 * Returns p_default when the object is null or json-lib cannot give an object under
		 * p_name.
		 */
		public net.sf.json.JSONObject getJSONObject(final String p_name, final net.sf.json.JSONObject p_default)
		{
			try
			{
				if (getJSONObject() == null) return p_default;
				
				return getJSONObject().getJSONObject(p_name);
			}
			catch (final Exception ex)
			{
				if (pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.error(getTracePrefix(), "Failed to get ", p_name, " from API ", m_type, ": ", getJSONObject().toString(), ex);

				return p_default;
			}
		}

		/**
		 * Returns true at the first object in the named array whose p_name field equals p_value
		 * ignoring case; a missing array gives false, and a null element stops the scan with false
		 * even if later elements match.
		 */
		public boolean hasStringIgnoreCase(final String p_array, final String p_name, final String p_value)
		{
			final net.sf.json.JSONArray i_array = getJSONArray(p_array);
			if (i_array != null) {
				for (int i = 0; i < i_array.size(); i++)
				{
					final JSONObject i_obj = (JSONObject) i_array.get(i);
					if (i_obj == null) return false;
					
					final String i_name = i_obj.getString(p_name);
					if (pString.equalsIgnoreCase(i_name, p_value)) return true;
				}
				return false;
			}
			else
				return false;
		}

		
		/**
		 * Same scan as hasStringIgnoreCase, but with an exact comparison through
		 * pString.fastEquals.
		 */
		public boolean hasString(final String p_array, final String p_name, final String p_value)
		{
			final net.sf.json.JSONArray i_array = getJSONArray(p_array);
			if (i_array != null) {
				for (int i = 0; i < i_array.size(); i++)
				{
					final JSONObject i_obj = (JSONObject) i_array.get(i);
					if (i_obj == null) return false;
					
					final String i_name = i_obj.getString(p_name);
					if (pString.fastEquals(i_name, p_value)) return true;
				}
				return false;
			}
			else
				return false;
		}
		
		/**
		 * Collects field p_name from each object of the named array in order; the list is created
		 * only for the first element, so a missing or empty array returns the shared
		 * STRINGS_EMPTY_LIST, and a null element discards what was collected.
		 */
		public java.util.List<String> getStrings(final String p_array, final String p_name)
		{
			java.util.ArrayList<String> i_result = null;
			
			final net.sf.json.JSONArray i_array = getJSONArray(p_array);
			if (i_array != null) {
				for (int i = 0; i < i_array.size(); i++)
				{
					final JSONObject i_obj = (JSONObject) i_array.get(i);
					if (i_obj == null) return pString.STRINGS_EMPTY_LIST;
					
					final String i_name = i_obj.getString(p_name);
					if (i_result == null) i_result = new java.util.ArrayList<String>();
					i_result.add(i_name);
				}
			}
			
			return (i_result == null) ? pString.STRINGS_EMPTY_LIST : i_result;
		}

		
		/**
		 * Looks up array p_array2 inside the object under p_array, so {"a":{"b":[{"n":"x"}]}} with
		 * ("a","b","n") gives ["x"].
		 */
		public java.util.List<String> getStrings(final String p_array, final String p_array2, final String p_name)
		{
			java.util.ArrayList<String> i_result = null;
			
			final net.sf.json.JSONObject i_array = getJSONObject(p_array, null);
			if (i_array != null) {
				final net.sf.json.JSONArray i_array2 = i_array.getJSONArray(p_array2);
				if (i_array2 != null) {
					for (int i = 0; i < i_array2.size(); i++)
					{
						final JSONObject i_obj = (JSONObject) i_array2.get(i);
						if (i_obj == null) return pString.STRINGS_EMPTY_LIST;
						
						final String i_name = i_obj.getString(p_name);
						if (i_result == null) i_result = new java.util.ArrayList<String>();
						i_result.add(i_name);
					}
				}
			}
			
			return (i_result == null) ? pString.STRINGS_EMPTY_LIST : i_result;
		}

		
		/**
		 * Accepts a key holding either one string or an array of strings: {"t":"x"} gives ["x"],
		 * {"t":["a","b"]} gives ["a","b"], and an absent key or null object gives
		 * STRINGS_EMPTY_LIST.
		 */
		@SuppressWarnings("unchecked")
		public java.util.List<String> getStrings(final String p_array)
		{
			if (getJSONObject() != null && getJSONObject().has(p_array)) {
				try {
					// json-lib's getString gives an array's JSON text instead of failing, so an array
					// is sent to the array branch here.
					if (getJSONObject().get(p_array) instanceof net.sf.json.JSONArray) throw new JSONException(p_array);
					final String i_value = getJSONObject().getString(p_array);
					// Collections.singletonList is immutable, so adding to this result throws
					// UnsupportedOperationException.
					return java.util.Collections.singletonList(i_value);
				}
				catch (final JSONException ex) { // failed to get the string, maybe it is an array?
					java.util.ArrayList<String> i_result = null;

					final net.sf.json.JSONArray i_array = getJSONObject().getJSONArray(p_array);
					if (i_array != null) {
						for (int i = 0; i < i_array.size(); i++)
						{
							final String i_name = i_array.getString(i);
							if (i_result == null) i_result = new java.util.ArrayList<String>();
							i_result.add(i_name);
						}
					}
					
					return (i_result == null) ? pString.STRINGS_EMPTY_LIST : i_result;
				}
			}
			else
				return pString.STRINGS_EMPTY_LIST;
		}


		/**
		 * @return the string id for an API object, usually stored in the "id" key. If it is numeric, the caller may cast it into a number.
		 */
		public String getID()
		{
			return getString("id");
		}

	}

	/**
	 * Binds a wrapped object to its API client; m_api must be non-null whenever a getter logs,
	 * because getTracePrefix reads the prefix from it.
	 */
	public static class pObject<T extends pAPIClient> extends pBaseObject implements pHasID
	{
		private final T m_api;
		
		public pObject(final T p_api, final String p_type) {
			this(p_api, null, p_type);
		}
		
		public pObject(final T p_api, final JSONObject p_object, final String p_type) {
			super(p_object, p_type);
			m_api = p_api;
		}
		
		public T getApi() {
			return m_api;
		}
		
		@Override
		public String getTracePrefix() {
			return getApi().getTracePrefix();
		}

		
		/**
		 * @return the identifier for an API object, usually stored in the "id" key. If it is numeric, the caller may cast it into a number.
		 */
		@Override
		public String getID()
		{
			return getString("id");
		}

		
	}
	
	
	
	/**
	 * Parses the reply body with JSONSerializer.toJSON and ignores the request and URI; a body
	 * whose top level is a JSON array parses to a JSONArray, so the cast throws and the exception
	 * reaches the caller of convert.
	 */
	public static final tv.selridor.fwrk.net.pAPIClient.pAPIClient_Converter CONVERTER_TO_JSON = new  tv.selridor.fwrk.net.pAPIClient.pAPIClient_Converter() {
		@Override
		public Object convert(final pHttpClient.pRequestAndReply p_file, final String p_body, final String p_uri) throws Exception {
			return (JSONObject)  JSONSerializer.toJSON(p_body);
		}
	};
	

	/**
	 * Returns null for an absent key instead of letting json-lib throw; p_object must not be null.
	 */
	public static String getString(final JSONObject p_object, final String p_name) {
		return (p_object.has(p_name)) ? p_object.getString(p_name) : null;
	}
	
	
	/**
	 * Compares the string under p_name, null when absent, with p_value through pString.equals.
	 */
	public static boolean equals(final JSONObject p_object, final String p_name, final String p_value) {
		return pString.equals(getString(p_object, p_name), p_value);
	}
	
	/**
	 * Flat list of pairs: each even index holds an entity and the next index the character it
	 * stands for, giving 448 entries for codes 32 to 255.
	 */
	private static final ArrayList<String> ESCAPE_REPLACEMENTS = new ArrayList<String>();
	
	static
	{
		// For example, i = 65 adds "&#65;" followed by "A". Hex forms such as "&#x41;" have no
		// entry and stay unchanged.
		for (int i = 32; i < 256; i++) {
			ESCAPE_REPLACEMENTS.add("&#" + i + ";");
			ESCAPE_REPLACEMENTS.add("" + ((char) i));
		}
	}
	
	public static String getEscapedString(final JSONObject p_object, final String p_name) {
		// Trims, then decodes the listed entities in ascending code order, the ampersand last. Returns null when
		// pString.isValid rejects the value.
		String i_result = getString(p_object, p_name);
		
		if (pString.isValid(i_result)) {
			i_result = i_result.trim();
			
			for (int i = 0; i < ESCAPE_REPLACEMENTS.size(); i+=2) {
				// The ampersand is decoded only after all others, so "&#38;#65;" becomes the text
				// "&#65;" instead of being decoded twice into "A".
				if (ESCAPE_REPLACEMENTS.get(i).equals("&#38;")) continue;
				i_result = pString.replaceAll(i_result, ESCAPE_REPLACEMENTS.get(i), ESCAPE_REPLACEMENTS.get(i+1)).toString();
			}
			i_result = pString.replaceAll(i_result, "&#38;", "&").toString();
			return i_result;
		}
		else
			return null;
	}
	
	/**
	 * Like getString, this and getJSONArray guard only against an absent key, returning null for
	 * it, and pass a present key to json-lib unchanged.
	 */
	public static JSONObject getJSONObject(final JSONObject p_object, final String p_name) {
		return (p_object.has(p_name)) ? p_object.getJSONObject(p_name) : null;
	}
	
	public static net.sf.json.JSONArray getJSONArray(final JSONObject p_object, final String p_name) {
		return (p_object.has(p_name)) ? p_object.getJSONArray(p_name) : null;
	}

	/**
	 * Returns the first object in array p_name whose p_childname string equals p_childvalue, or
	 * null when the key is absent or nothing matches: {"l":[{"k":"a"},{"k":"b"}]} with
	 * ("l","k","b") returns {"k":"b"}.
	 */
	public static JSONObject getJSONArrayItem(final JSONObject p_object, final String p_name, final String p_childname, final String p_childvalue) {
		if (p_object.has(p_name)) {
			final net.sf.json.JSONArray i_array = p_object.getJSONArray(p_name);
			if (i_array != null) {
				final int i_len = i_array.size();
				for (int i = 0; i < i_len; i++) {
					final JSONObject i_item = i_array.getJSONObject(i);
					if (i_item != null && pString.equals(getString(i_item,  p_childname),  p_childvalue))
						return i_item;
				}
				return null;
			}
		}

		return null;
	}

	
	
}
