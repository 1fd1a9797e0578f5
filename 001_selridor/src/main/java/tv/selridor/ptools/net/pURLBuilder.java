/*
 * Builds a URL string in one buffer laid out as a path followed by a query of name=value pairs,
 * where values given as character sequences pass through pURLEncoder with UTF-8. m_path_length
 * marks how many leading chars are the path, so setPath can replace the path, or insert it in
 * front of parameters already added. prepareParam picks the separator ('?', '&' or none) from that
 * length and the buffer size. Parameters may be added before or after the path, and query-only
 * mode writes a query with no leading '?' until a path is set.
 */
package tv.selridor.ptools.net;

import tv.selridor.ptools.data.util.pDataUtil;
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pUseEncoding;

public class pURLBuilder implements pDataUtil.pMutable {

	/**
	 * Created lazily on first use unless a capacity or path constructor makes it; null means
	 * nothing has been built yet.
	 */
	private pStringBuilder m_builder;
	/**
	 * Count of leading chars in m_builder that form the path; 0 means no path has been set.
	 */
	private int m_path_length = 0;
	/**
	 * When true and no path is set, the first parameter is written without a leading '?'; any
	 * setPath or clear turns it off.
	 */
	private boolean m_query_only = false;

	public pURLBuilder() { }

	public pURLBuilder(final int p_capacity) {
		m_builder = new pStringBuilder(p_capacity);
	}

	public pURLBuilder(final String p_path) {
		setPath(p_path);
	}

	public pURLBuilder(final String p_path, final CharSequence p_name, final CharSequence p_value) {
		setPath(p_path, p_name, p_value);
	}

	public pURLBuilder(final String p_path, final CharSequence p_n1, final CharSequence p_v1, final CharSequence p_n2, final CharSequence p_v2) {
		setPath(p_path, p_n1, p_v1, p_n2, p_v2);
	}

	public pURLBuilder(final boolean p_query_only) {
		m_query_only = p_query_only;
	}

	public void setPath(final String p_path) {
		if (m_builder == null) {
			m_builder = new pStringBuilder(p_path.length());
		}
		// With no path yet but parameters already present, the path is inserted at the front. In
		// query-only mode those parameters lack a '?', so one is inserted first: a query-only
		// builder holding a=1 becomes ?a=1 and then /x?a=1 after setPath(/x).
		if (m_path_length == 0) {
			if (m_builder.length() > 0) {
				if (m_query_only) {
					m_builder.insert(0, '?');
				}
				m_builder.insert(0, p_path);
			} else {
				m_builder.append(p_path);
			}
		} else {
			// An existing path is swapped in place and the query is kept, so /x?a=1 becomes
			// /yz?a=1 after setPath(/yz).
			m_builder.replace(0, m_path_length, p_path);
		}
		m_path_length = p_path.length();
		m_query_only = false;
	}

	public void setPath(final String p_path, final int p_start, final int p_end) {
		pString.checkRange(p_path, p_start, p_end);
		if (m_builder == null) {
			m_builder = new pStringBuilder(p_end - p_start);
		}
		if (m_path_length == 0) {
			if (m_builder.length() > 0) {
				if (m_query_only) {
					m_builder.insert(0, '?');
				}
				m_builder.insert(0, p_path, p_start, p_end);
			} else {
				m_builder.append(p_path, p_start, p_end);
			}
		} else {
			m_builder.replace(0, m_path_length, p_path, p_start, p_end);
		}
		// The stored path length is the length of the slice, not of the whole of p_path.
		m_path_length = p_end - p_start;
		m_query_only = false;
	}

	public void setPath(final String p_p1, final String p_p2) {
		if (m_builder == null) {
			m_builder = new pStringBuilder(p_p1.length() + p_p2.length());
		}
		if (m_path_length == 0) {
			if (m_builder.length() > 0) {
				if (m_query_only) {
					m_builder.insert(0, '?');
				}
				m_builder.insert(0, p_p1);
				// p_p2 is placed right after p_p1, so the path is their concatenation and its
				// length is their sum.
				m_builder.insert(p_p1.length(), p_p2);
			} else {
				m_builder.append(p_p1, p_p2);
			}
		} else {
			m_builder.replace(0, m_path_length, p_p1);
			m_builder.insert(p_p1.length(), p_p2);
		}
		m_path_length = p_p1.length() + p_p2.length();
		m_query_only = false;
	}

	public void setPath(final String p_path, final CharSequence p_param, final CharSequence p_value) {
		if (m_builder == null) {
			// Presizes for the path, name and value plus two separator chars, '?' and '=';
			// encoding can still make the value longer.
			m_builder = new pStringBuilder(p_path.length() + p_param.length() + p_value.length() + 2);
		}
		setPath(p_path);
		param(p_param, p_value);
	}

	public void setPath(final String p_path, final CharSequence p_n1, final CharSequence p_v1, final CharSequence p_n2, final CharSequence p_v2) {
		if (m_builder == null) {
			// The four extra chars cover '?', '&' and the two '=' signs.
			m_builder = new pStringBuilder(p_path.length() + p_n1.length() + p_n2.length() + p_v1.length() + p_v2.length() + 4);
		}
		setPath(p_path);
		param(p_n1, p_v1);
		param(p_n2, p_v2);
	}

	private void prepareParam(final CharSequence p_name) {
		if (m_builder == null) {
			m_builder = new pStringBuilder();
		}
		// With no path, an existing query gets '&' and an empty buffer gets '?' unless in
		// query-only mode. With a path, a buffer holding just the path gets '?' and anything
		// longer gets '&'. The name is appended as given, without encoding.
		if (m_path_length == 0) {
			if (m_builder.length() > 0) {
				m_builder.append('&');
			} else if (!m_query_only) {
				m_builder.append('?');
			}
		} else if (m_builder.length() == m_path_length) {
			if (!m_query_only) {
				m_builder.append('?');
			}
		} else {
			m_builder.append('&');
		}
		m_builder.append(p_name);
		m_builder.append('=');
	}

	public void addQueryParameter(final CharSequence p_name, final CharSequence p_value) {
		prepareParam(p_name);
		pURLEncoder.append(m_builder, p_value, pUseEncoding.CHARSET_UTF_8);
	}

	public void addQueryParameter(final CharSequence p_name, final CharSequence p_value1, final CharSequence p_value2) {
		addQueryParameter(p_name, p_value1);
		// The second value is encoded and appended right after the first, so both form one value
		// under p_name: values x and y give a=xy.
		pURLEncoder.append(m_builder, p_value2, pUseEncoding.CHARSET_UTF_8);
	}

	public pURLBuilder path(final String p_path) {
		setPath(p_path);
		return this;
	}

	public pURLBuilder param(final CharSequence p_name, final boolean p_value) {
		prepareParam(p_name);
		// Booleans and numbers are appended directly, without passing through the encoder.
		m_builder.append(p_value);
		return this;
	}

	public pURLBuilder param(final CharSequence p_name, final int p_value) {
		prepareParam(p_name);
		m_builder.append(p_value);
		return this;
	}

	public pURLBuilder param(final CharSequence p_name, final long p_value) {
		prepareParam(p_name);
		m_builder.append(p_value);
		return this;
	}

	public pURLBuilder param(final CharSequence p_name, final CharSequence p_value) {
		addQueryParameter(p_name, p_value);
		return this;
	}

	public pURLBuilder param(final CharSequence p_name, final CharSequence p_value1, final CharSequence p_value2) {
		addQueryParameter(p_name, p_value1, p_value2);
		return this;
	}

	/**
	 * Whether the query holds a parameter of that name.
	 */
	public boolean hasParam(final CharSequence p_name) {
		if (m_builder == null) {
			return false;
		}
		final String i_url = m_builder.toString();
		final String i_name = p_name.toString();
		// In query-only mode the query starts at index 0. Otherwise the search for '?' begins at
		// the end of the path, so a '?' inside the path is not taken.
		int i_pos = m_query_only ? 0 : i_url.indexOf('?', m_path_length);
		if (i_pos < 0) {
			return false;
		}
		if (!m_query_only) {
			i_pos++;
		}
		// Walks one &-separated segment at a time, and a segment matches when it is exactly the
		// name or the name followed by '='. For ?ab=1&a=2 and name a, ab=1 fails because 'b'
		// follows, then a=2 matches. After the last segment, i_pos passes the length and the loop
		// ends.
		while (i_pos <= i_url.length()) {
			int i_end = i_url.indexOf('&', i_pos);
			if (i_end < 0) {
				i_end = i_url.length();
			}
			if (i_url.startsWith(i_name, i_pos) && (i_pos + i_name.length() == i_end || i_url.charAt(i_pos + i_name.length()) == '=')) {
				return true;
			}
			i_pos = i_end + 1;
		}
		return false;
	}

	@Override
	public String toString() {
		// Gives an empty string when nothing was ever built.
		return m_builder == null ? "" : m_builder.toString();
	}

	public void clear() {
		if (m_builder != null) {
			// Keeps the buffer and its capacity for reuse. Query-only mode is also reset, so a
			// builder made with true writes a leading '?' after clear.
			m_builder.setLength(0);
		}
		m_path_length = 0;
		m_query_only = false;
	}

}
