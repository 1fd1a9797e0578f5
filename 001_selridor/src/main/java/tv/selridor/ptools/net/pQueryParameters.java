package tv.selridor.ptools.net;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The parameters of a URL query ("a=1&b=x%20y"), decoded from UTF-8, in their order. A name may
 * come more than once; {@link #getQueryParameter(String)} gives the first value.
 */
public class pQueryParameters
{
	private final ArrayList<String> m_data_names = new ArrayList<String>();
	private final ArrayList<String> m_data_values = new ArrayList<String>();

	/**
	 * @param p_query the query, without the leading '?'; null or "" gives no parameters.
	 */
	public pQueryParameters(String p_query)
	{
		this(p_query, 0, (p_query != null) ? p_query.length() : 0);
	}

	public pQueryParameters(String p_query, int p_start, int p_end)
	{
		super();
		if (p_query != null) parse(p_query, p_start, p_end);
	}

	private void parse(String p_query, int p_start, int p_end)
	{
		int i = p_start;
		while (i < p_end)
		{
			int i_next = p_query.indexOf('&', i);
			if ((i_next < 0) || (i_next > p_end)) i_next = p_end;
			if (i_next > i)
			{
				int i_eq = p_query.indexOf('=', i);
				if ((i_eq < 0) || (i_eq > i_next))
				{
					add(decode(p_query.substring(i, i_next)), "");
				}
				else
				{
					add(decode(p_query.substring(i, i_eq)), decode(p_query.substring(i_eq + 1, i_next)));
				}
			}
			i = i_next + 1;
		}
	}

	/**
	 * Decodes a query part: '+' is a space and %XX an UTF-8 byte. A part that does not decode is
	 * kept as it is.
	 */
	public static String decode(String p_text)
	{
		if ((p_text.indexOf('%') < 0) && (p_text.indexOf('+') < 0)) return p_text;
		try
		{
			return URLDecoder.decode(p_text, "UTF-8");
		}
		catch (IllegalArgumentException | UnsupportedEncodingException ex)
		{
			return p_text;
		}
	}

	public static String encode(String p_text)
	{
		try
		{
			return URLEncoder.encode(p_text, "UTF-8").replace("+", "%20");
		}
		catch (UnsupportedEncodingException ex)
		{
			return p_text;
		}
	}

	protected void add(String p_name, String p_value)
	{
		m_data_names.add(p_name);
		m_data_values.add(p_value);
	}

	public String getQueryParameter(String p_name)
	{
		int i = m_data_names.indexOf(p_name);
		return (i < 0) ? null : m_data_values.get(i);
	}

	public String getQueryParameter(String p_name, String p_default)
	{
		int i = m_data_names.indexOf(p_name);
		return (i < 0) ? p_default : m_data_values.get(i);
	}

	public int getQueryParameterCount()
	{
		return m_data_names.size();
	}

	public String getQueryParameterName(int i)
	{
		return m_data_names.get(i);
	}

	public String getQueryParameterValue(int i)
	{
		return m_data_values.get(i);
	}

	/**
	 * Sets the (first) value of a parameter, adding it at the end if absent; a null value removes
	 * every value of the name.
	 */
	public void putValue(String p_name, Object p_value)
	{
		int i = m_data_names.indexOf(p_name);
		if (p_value == null)
		{
			while (i >= 0)
			{
				m_data_names.remove(i);
				m_data_values.remove(i);
				i = m_data_names.indexOf(p_name);
			}
		}
		else if (i >= 0)
		{
			m_data_values.set(i, p_value.toString());
		}
		else
		{
			add(p_name, p_value.toString());
		}
	}

	/**
	 * Appends the parameters in query form ("a=1&b=x%20y"), sorted by name if asked.
	 */
	protected void appendQuery(StringBuilder p_out, boolean p_sorted)
	{
		int n = m_data_names.size();
		Integer[] i_order = new Integer[n];
		for (int i = 0; i < n; i++) i_order[i] = Integer.valueOf(i);
		if (p_sorted)
		{
			java.util.Arrays.sort(i_order, (a, b) ->
			{
				int c = m_data_names.get(a).compareTo(m_data_names.get(b));
				return (c != 0) ? c : m_data_values.get(a).compareTo(m_data_values.get(b));
			});
		}
		for (int i = 0; i < n; i++)
		{
			if (i > 0) p_out.append('&');
			p_out.append(encode(m_data_names.get(i_order[i])));
			p_out.append('=');
			p_out.append(encode(m_data_values.get(i_order[i])));
		}
	}

	@Override
	public String toString()
	{
		StringBuilder i_result = new StringBuilder();
		appendQuery(i_result, false);
		return i_result.toString();
	}
}
