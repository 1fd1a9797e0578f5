/*
 * Holds one HTTP user session, identified by a fresh random UUID string. It carries an optional
 * registered user, an expiration time and a concurrent map of session values. Lookups check the
 * session values first and then fall back to the registered user. Equality and hashing use only
 * the ID.
 */
package tv.selridor.fwrk.net.http;

import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pConcurrentDefaultHasValues;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pHasFullName;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pUUIDUtil;

@SuppressWarnings("serial")
public class pHTTPUserSession
	extends
		pDefaultHasID
	implements
		pHasValues,
		pHasFullName
{
	public static final pHTTPUserSession[] OBJECT_EMPTY_ARRAY = new pHTTPUserSession[0];
	
	private String m_data_fullname;
	private long m_data_expiration_date;
	private pConcurrentDefaultHasValues m_data_user_values = new pConcurrentDefaultHasValues();
	private pRegisteredUser m_data_user;
		public pRegisteredUser getRegisteredUser()	{ return m_data_user; }
	private ReentrantReadWriteLock m_data_lock = new ReentrantReadWriteLock();

	public pHTTPUserSession(pRegisteredUser p_user, long p_expiration_date)
	{
		// A new ID is made for each session, so two sessions for the same user never compare
		// equal.
		super(pUUIDUtil.toStringNoSpace( UUID.randomUUID() ));
		m_data_user = p_user;
		m_data_expiration_date = p_expiration_date;
	}

	public String getUsername()	{ return m_data_user != null ? m_data_user.getName() : null; }
	
	/**
	 * The registered user's full name wins even when it is null. Without a user, the name set
	 * through setFullname is used, then the username, which is itself null. So a session with no
	 * user and no name set gives null.
	 */
	public String getFullName()
	{
		return
			m_data_user != null
				? m_data_user.getFullName()
				: m_data_fullname == null
					? getUsername()
					: m_data_fullname
		;
	}
	
	public void setFullname(String p_name)					{ m_data_fullname = p_name; }
	public long getExpirationDate()							{ return m_data_expiration_date; }
	/**
	 * No method here takes this lock; the value map is concurrent by its own type, so callers
	 * decide what the lock guards.
	 */
	public ReentrantReadWriteLock getUserLock()				{ return m_data_lock; }

	@Override
	public int hashCode() {
		return getID().hashCode();
	}
	
	/**
	 * Two sessions are equal when their IDs match, whatever their users or values; other objects
	 * use the superclass rule.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof pHTTPUserSession)
		{
			return ((pHTTPUserSession) obj).getID().equals(getID());
		}
		else
		{
			return super.equals(obj);
		}
	}
	
	@Override
	public String toString()
	{
		StringBuilder i_result = new StringBuilder("HTTP User Session: ");
		i_result.append( getUsername() );
		i_result.append(", ");
		i_result.append( getFullName() );
		i_result.append("\n");
		// An expiration of zero or less is printed as no expiry line at all.
		if ( getExpirationDate() > 0 )
		{
			i_result.append("    Expires: ");
			i_result.append( pDateUtil.getThreadLocal( getExpirationDate() ) );
			i_result.append("\n");
		}
		
		pRegisteredUser i_user = getRegisteredUser();
		if ( i_user != null )
		{
			i_result.append("\n");
			pString.addPrefix(i_result, i_user.toString(), "    ");
		}

		return i_result.toString();
	}

	/**
	 * Lookup order: "name" and "display.name" come from the user or name fields, then the
	 * session's own values, then the registered user's values. A key missing from the session map
	 * or mapped to null falls through to the user.
	 */
	@Override
	public Object getValue(CharSequence p_key)
	{
		if ( p_key.equals("name") )
		{
			return getUsername();
		}
		else if ( p_key.equals("display.name") )
		{
			return getFullName();
		}
		else
		{
			Object i_result = m_data_user_values.getValue(p_key);
			if ( i_result != null )
			{
				return i_result;
			}
			else
			{
				return
					m_data_user != null
						? m_data_user.getValue(p_key)
						: null
				;
			}
		}
	}

	/**
	 * "display.name" only sets the fallback full name and always returns null, not the previous
	 * value; every other key goes into the session map.
	 */
	@Override
	public Object putValue(String p_key, Object p_value)
	{
		switch (p_key)
		{
			case "display.name":
				setFullname(
					p_value == null
						? null
						: p_value.toString()
				);
				return null;
				
			default:
				return m_data_user_values.putValue(p_key, p_value);
		}
	}
}
