package tv.selridor.ptools.net.util;

import java.util.Objects;

import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.util.pHasLastModified;

/**
 * A cache key for what a request showed of an object: two keys are equal when the request's
 * canonical URI and the object are. Its date (the latest of the dates added to it) tells a cache
 * whether an entry stored under an equal key is out of date.
 */
public class pHTTPCachedObject implements pHasLastModified
{
	private final String m_data_uri;
	private final Object m_data_object;
	private long m_data_last_modified;

	public pHTTPCachedObject(pHTTPMessage_Request p_request, Object p_object)
	{
		super();
		m_data_uri = (p_request != null) ? p_request.getCanonicalURI() : null;
		m_data_object = p_object;
		if (p_object instanceof pHasLastModified) m_data_last_modified = ((pHasLastModified)p_object).lastModified();
	}

	public Object getObject()
	{
		return m_data_object;
	}

	@Override
	public long lastModified()
	{
		return m_data_last_modified;
	}

	public void setLasModified(long p_date)
	{
		m_data_last_modified = p_date;
	}

	/**
	 * Takes the date of another object if it is later.
	 */
	public void addLastModified(pHasLastModified p_object)
	{
		if ((p_object != null) && (p_object.lastModified() > m_data_last_modified)) m_data_last_modified = p_object.lastModified();
	}

	@Override
	public void updated()
	{
		m_data_last_modified = System.currentTimeMillis();
	}

	@Override
	public boolean equals(Object p_object)
	{
		if (this == p_object) return true;
		if (!(p_object instanceof pHTTPCachedObject)) return false;
		pHTTPCachedObject i_other = (pHTTPCachedObject)p_object;
		return Objects.equals(m_data_uri, i_other.m_data_uri) && Objects.equals(m_data_object, i_other.m_data_object);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_data_uri, m_data_object);
	}

	@Override
	public String toString()
	{
		return m_data_uri + " " + m_data_object;
	}
}
