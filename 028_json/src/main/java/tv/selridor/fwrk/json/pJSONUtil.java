/*
 * Reads values out of JSONObject trees from the json-lib library while turning absent keys and
 * failed reads into null or a default. CONVERTER_TO_JSON parses an HTTP reply body into a
 * JSONObject for a pAPIClient. The static helpers check that a key exists before reading it.
 * pObject wraps one parsed object together with its API client and a type label. Its getters check
 * for a missing object first, catch read failures, log them with the client's trace prefix when
 * debug tracing is on, and return a fallback.
 */
package tv.selridor.fwrk.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.fwrk.net.pHttpClient;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;

public class pJSONUtil
{
	public static final pAPIClient.pAPIClient_Converter CONVERTER_TO_JSON = new pAPIClient.pAPIClient_Converter() {
		@Override
		public Object convert(pHttpClient.pRequestAndReply p_file, String p_body, String p_uri) throws Exception {
            // Only a body whose top level is a JSON object gives a result; a top-level array fails
            // the cast with a ClassCastException, which convert is declared to throw and so passes
            // on.
            return	(JSONObject)JSONSerializer.toJSON(p_body);
		};
	};

	public static String getString(JSONObject p_object, String p_name)
	{
		// The has check runs first, so a missing key returns null and the library getter is only
		// called for keys that exist.
		return !p_object.has(p_name) ? null : p_object.getString(p_name);
	}
	public static JSONObject getJSONObject(JSONObject p_object, String p_name)
	{
		return !p_object.has(p_name) ? null : p_object.getJSONObject(p_name);
	}
    public static JSONArray getJSONArray(JSONObject p_object, String p_name)
    {
        return !p_object.has(p_name) ? null : p_object.getJSONArray(p_name);
    }
    /**
     * Searches the array stored under p_name in order and returns the first element whose
     * p_child_name string equals p_child_value. For example, with {"items":[{"k":"a"},{"k":"b"}]}
     * and the arguments "items", "k", "b", it returns the second element. It returns null when the
     * key is absent or nothing matches.
     */
    public static JSONObject getJSONArrayItem(JSONObject p_object, String p_name, String p_child_name, String p_child_value)
    {
        JSONObject i_result = null;

        if (p_object.has(p_name))
        {
            JSONArray i_array = p_object.getJSONArray(p_name);
            if (i_array != null)
            {
                int i_len = i_array.size();
                for (int i=0; i < i_len; i++)
                {
                    JSONObject i_item = i_array.getJSONObject(i);
                    // Null elements are skipped rather than ending the search.
                    if (i_item != null)
                    {
                        if (pString.equals(getString(i_item, p_child_name), p_child_value))
                        {
                            i_result = i_item;
                            // Stopping here means the earliest match wins when several elements
                            // carry the same value.
                            break;
                        }
                    }
                }
            }
        }

        return i_result;
    }

	/**
	 * Wraps a JSONObject that may be null. m_api supplies the trace prefix for error logs, so the
	 * catch branches in the getters need a non-null client. m_type names the source in those logs.
	 */
	public static class pObject<T extends pAPIClient>	implements pHasID, pHasJSONObject
	{
		private T			m_api;
		private JSONObject	m_object;
		private String		m_type;

		public pObject(T p_api, String p_api_type)
		{
			// Creates a wrapper with no JSON object, so each getter returns its default, -1 or
			// null.
			this(p_api, null, p_api_type);
		}
		public pObject(T p_api, JSONObject p_object, String p_api_type)
		{
			m_api = p_api;
			m_object = p_object;
			m_type = p_api_type;
		}

		public T getApi()
		{
			return m_api;
		}
		@Override
		public JSONObject getJSONObject()
		{
			return m_object;
		}
		public String getType()
		{
			return m_type;
		}

		public String getString(String p_name)
		{
			return getString(p_name, null);
		}
		public String getString(String p_name, String p_default)
		{
			try
			{
				if (getJSONObject() == null)
				{
					return p_default;
				}
				String i_result = getJSONObject().getString(p_name);
				// Text equal to "null" in any letter case is mapped to null, not to p_default. So
				// a stored "NULL" reads as null, while a failed read returns p_default.
				return (i_result == null) || i_result.equalsIgnoreCase("null") ? null : i_result;
			}
			catch (Exception ex)
			{
				// The message is built only when debug tracing is enabled; otherwise the failure
				// is silent and the default is returned.
				if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.error(getApi().getTracePrefix(), "Failed to get ", p_name, " from API ", m_type, ": ", getJSONObject().toString(), ex);
			}
			return p_default;
		}
		
		public String getUTF8String(String p_name) {
            // Delegates unchanged, so the same "null"-text mapping and defaults apply.
            return getString(p_name);
        }

		public JSONArray getJSONArray(String p_name)
		{
			try
			{
				if (getJSONObject() == null)
				{
					return null;
				}
				return getJSONObject().getJSONArray(p_name);
			}
			catch (Exception ex)
			{
				if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.error(getApi().getTracePrefix(), "Failed to get ", p_name, " from API ", m_type, ": ", getJSONObject().toString(), ex);
			}
			return null;
		}
		
		public String getStringList(String p_name, String p_default)
		{
			return getStringList(p_name, ",", "", p_default);
		}
		/**
		 * Writes p_prefix once and then the elements with p_sep between them. For example,
		 * ["a","b"] with separator "," and prefix "x:" gives "x:a,b". A missing object, an empty
		 * array or a failed read returns p_default, not the bare prefix.
		 */
		public String getStringList(String p_name, String p_sep, String p_prefix, String p_default)
		{
			try
			{
				if (getJSONObject() == null)
				{
					return p_default;
				}
				JSONArray i_array = getJSONObject().getJSONArray(p_name);
				if (i_array != null)
				{
					int i_len = i_array.size();
					if (i_len > 0)
					{
						StringBuilder i_result = new StringBuilder(p_prefix);
						for (int i=0; i < i_array.size(); i++)
						{
							if (i > 0)
							{
								i_result.append(p_sep);
							}
							i_result.append(i_array.getString(i));
						}
						return i_result.toString();
					}
				}
			}
			catch (Exception ex)
			{
				if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.error(getApi().getTracePrefix(), "Failed to get ", p_name, " from API ", m_type, ": ", getJSONObject().toString(), ex);
			}
			return p_default;
		}
		
		public int getInt(String p_name)
		{
			try
			{
				if (getJSONObject() == null)
				{
					// -1 stands for both "no object" and "read failed", so a stored value of -1
					// can't be told apart from either case.
					return -1;
				}
				return getJSONObject().getInt(p_name);
			}
			catch (Exception ex)
			{
				if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.error(getApi().getTracePrefix(), "Failed to get ", p_name, " from API ", m_type, ": ", getJSONObject().toString(), ex);
			}
			return -1;
		}
		
		public boolean getBoolean(String p_name, boolean p_default)
		{
			try
			{
				// Unlike the other getters, a missing key is checked up front, so it returns
				// p_default without reaching the catch or logging.
				if (getJSONObject() == null || !getJSONObject().has(p_name))
				{
					return p_default;
				}
				return getJSONObject().getBoolean(p_name);
			}
			catch (Exception ex)
			{
				if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.error(getApi().getTracePrefix(), "Failed to get boolean element ", p_name, " from API ", m_type, ": ", getJSONObject().toString(), ex);
			}
			return p_default;
		}

		public JSONObject getJSONObject(String p_name, JSONObject p_default)
		{
			try
			{
				if (getJSONObject() == null)
				{
					return p_default;
				}
				return getJSONObject().getJSONObject(p_name);
			}
			catch (Exception ex)
			{
				if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.error(getApi().getTracePrefix(), "Failed to get ", p_name, " from API ", m_type, ": ", getJSONObject().toString(), ex);
			}
			return p_default;
		}

		/**
		 * Simple Parse of JSON
		 * 
		 * @param p_array - Array of Objects in JSON
		 * @param p_name - Name of the Object in the Array
		 * @param p_value - Requested Value to check (ignore case)
		 * @return true if an Object holds the Value
		 */
		public boolean hasStringIgnoreCase(String p_array, String p_name, String p_value)
		{
			JSONArray i_array = getJSONArray(p_array);
			if (i_array != null)
			{
				for (int i=0; i < i_array.size(); i++)
				{
					// Every element is cast to JSONObject. A null element ends the scan with
					// false, even if a later element would match.
					JSONObject i_obj = (JSONObject)i_array.get(i);
					if (i_obj == null)
					{
						return false;
					}
					// This read and the cast above sit outside any try block, so any exception
					// they raise reaches the caller.
					String i_name = i_obj.getString(p_name);
					if (pString.equalsIgnoreCase(i_name, p_value))
					{
						return true;
					}
				}
				return false;
			}
			return false;
		}

		/**
		 * Simple Parse of JSON
		 * 
		 * @param p_array - Array of Objects in JSON
		 * @param p_name - Name of the Object in the Array
		 * @param p_value - Requested Value to check
		 * @return true if an Object holds the Value
		 */
		public boolean hasString(String p_array, String p_name, String p_value)
		{
			JSONArray i_array = getJSONArray(p_array);
			if (i_array != null)
			{
				for (int i=0; i < i_array.size(); i++)
				{
					JSONObject i_obj = (JSONObject)i_array.get(i);
					if (i_obj == null)
					{
						return false;
					}
					String i_name = i_obj.getString(p_name);
					// Case-sensitive counterpart of the loop in hasStringIgnoreCase; a null
					// element ends it the same way.
					if (pString.equals(i_name, p_value))
					{
						return true;
					}
				}
				return false;
			}
			return false;
		}

		/**
		 * Simple Parse of JSON
		 * 
		 * @param p_array - Array of Objects in JSON
		 * @param p_name - Name of the Object in the Array
		 * @return Array of Values
		 */
		public List<String> getStrings(String p_array, String p_name)
		{
			// Reads the p_name field of each object in the array. For example,
			// [{"n":"a"},{"n":"b"}] with name "n" gives ["a","b"]. The list is created lazily, so
			// a missing or empty array returns the shared STRINGS_EMPTY_LIST.
			ArrayList<String> i_result = null;
			JSONArray i_array = getJSONArray(p_array);
			if (i_array != null)
			{
				for (int i=0; i < i_array.size(); i++)
				{
					JSONObject i_obj = (JSONObject)i_array.get(i);
					if (i_obj == null)
					{
						// A null element drops the values collected so far and returns the shared
						// empty list.
						return pString.STRINGS_EMPTY_LIST;
					}
					String i_name = i_obj.getString(p_name);
					if (i_result == null)
					{
						i_result = new ArrayList<String>();
					}
					i_result.add(i_name);
				}
			}
			return (i_result == null ? pString.STRINGS_EMPTY_LIST : i_result);
		}

		/**
		 * Simple Parse of JSON
		 * 
		 * @param p_array - Object in JSON
		 * @param p_array2 - Array of Objects in that Object
		 * @param p_name - Name of the Object in the Array
		 * @return Array of Values
		 */
		public List<String> getStrings(String p_array, String p_array2, String p_name)
		{
			ArrayList<String> i_result = null;
			// p_array names an object and p_array2 an array inside it. For example,
			// {"o":{"l":[{"n":"x"}]}} with the arguments "o", "l", "n" gives ["x"].
			JSONObject i_array = getJSONObject(p_array, null);
			if (i_array != null)
			{
				// This read goes straight to the library rather than through the wrapper's guarded
				// getter, so its exceptions are not caught here.
				JSONArray i_array2 = i_array.getJSONArray(p_array2);
				if (i_array2 != null)
				{
					for (int i=0; i < i_array2.size(); i++)
					{
						JSONObject i_obj = (JSONObject)i_array2.get(i);
						if (i_obj == null)
						{
							return pString.STRINGS_EMPTY_LIST;
						}
						String i_name = i_obj.getString(p_name);
						if (i_result == null)
						{
							i_result = new ArrayList<String>();
						}
						i_result.add(i_name);
					}
				}
			}
			return (i_result == null ? pString.STRINGS_EMPTY_LIST : i_result);
		}

		/**
		 * Simple Parse of JSON
		 * 
		 * @param p_array - Array of Strings [ n1, n2, n3 ] or String
		 * @return Array of Values
		 */
		public List<String> getStrings(String p_array)
		{
		    if (getJSONObject() != null && getJSONObject().has(p_array))
		    {
		        try
		        {
		            // An array value is routed into the catch branch by throwing JSONException on
		            // purpose. A scalar comes back as an immutable one-element list, so "a":"x"
		            // gives ["x"], while "a":["x","y"] gives ["x","y"].
		            if (getJSONObject().get(p_array) instanceof JSONArray)
		            {
		                throw new JSONException(p_array);
		            }
		            String i_value = getJSONObject().getString(p_array);
		            return (Collections.singletonList(i_value));
		        }
		        catch (JSONException e)
		        {
		            ArrayList<String> i_result = null;
                    // A JSONException raised by getString above also lands here. The array read in
                    // this branch is not guarded, so its own failure reaches the caller.
                    JSONArray i_array = getJSONObject().getJSONArray(p_array);
                    if (i_array != null)
                    {
                        for (int i=0; i < i_array.size(); i++)
                        {
                            String i_name = i_array.getString(i);
                            if (i_result == null)
                            {
                                i_result = new ArrayList<String>();
                            }
                            i_result.add(i_name);
                        }
                    }
                    return (i_result == null ? pString.STRINGS_EMPTY_LIST : i_result);
		        }
		    }
		    else
		    {
                return pString.STRINGS_EMPTY_LIST;
		    }
		}

		/**
		 * @see pHasID
		 */
		@Override // pHasID
		public String getID()
		{
			// Reads through getString, so a missing "id" field, a "null" text or a failed read all
			// give null.
			return getString("id");
		}
	}
}
