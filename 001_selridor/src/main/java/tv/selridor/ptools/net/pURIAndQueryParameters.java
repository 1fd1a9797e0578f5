package tv.selridor.ptools.net;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A URI split into the part before the query and the query parameters, which can be changed;
 * {@link #toString()} puts them together again.
 */
public class pURIAndQueryParameters extends pQueryParameters
{
	private static final Pattern PATTERN_SCHEME = Pattern.compile("[a-zA-Z][a-zA-Z0-9+.-]+:");

	private final String m_data_uri;
	private final String m_data_base;

	public pURIAndQueryParameters(String p_uri)
	{
		super(p_uri, queryStart(p_uri), queryEnd(p_uri));
		m_data_uri = p_uri;
		int i = p_uri.indexOf('?');
		m_data_base = (i < 0) ? stripFragment(p_uri) : p_uri.substring(0, i);
	}

	private static String stripFragment(String p_uri)
	{
		int i = p_uri.indexOf('#');
		return (i < 0) ? p_uri : p_uri.substring(0, i);
	}

	private static int queryStart(String p_uri)
	{
		int i = p_uri.indexOf('?');
		return (i < 0) ? p_uri.length() : i + 1;
	}

	private static int queryEnd(String p_uri)
	{
		int i = p_uri.indexOf('#', queryStart(p_uri));
		return (i < 0) ? p_uri.length() : i;
	}

	/**
	 * @return the URI as given.
	 */
	public String getURI()
	{
		return m_data_uri;
	}

	/**
	 * @return the path, percent-decoded, without scheme and host: for "http://h/a%20b?x=1" it is
	 * "/a b", for "file:/c/d.mkv" "/c/d.mkv", for "/a?x" "/a".
	 */
	public String getPath()
	{
		String i_path = m_data_base;
		Matcher i_scheme = PATTERN_SCHEME.matcher(i_path);
		if (i_scheme.lookingAt())
		{
			i_path = i_path.substring(i_scheme.end());
			if (i_path.startsWith("//"))
			{
				int j = i_path.indexOf('/', 2);
				i_path = (j < 0) ? "/" : i_path.substring(j);
			}
		}
		return decodePath(i_path);
	}

	/**
	 * Decodes %XX (UTF-8) in a path; '+' stays.
	 */
	private static String decodePath(String p_path)
	{
		if (p_path.indexOf('%') < 0) return p_path;
		return decode(p_path.replace("+", "%2B"));
	}

	/**
	 * @return the part before the query, followed by the parameters sorted by name, so that URIs
	 * that differ only in the order of their parameters give the same text.
	 */
	public String canonicalize()
	{
		StringBuilder i_result = new StringBuilder(m_data_base);
		if (getQueryParameterCount() > 0)
		{
			i_result.append('?');
			appendQuery(i_result, true);
		}
		return i_result.toString();
	}

	@Override
	public String toString()
	{
		if (getQueryParameterCount() == 0) return m_data_base;
		StringBuilder i_result = new StringBuilder(m_data_base);
		i_result.append('?');
		appendQuery(i_result, false);
		return i_result.toString();
	}
}
