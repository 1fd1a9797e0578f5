/*
 * Represents a user's HTTP session with an ID derived from a fresh random UUID, an optional
 * registered user, an expiration time and a concurrent map of extra values. getValue answers
 * "name" and "display.name" first, then looks in the session's own values, then in the registered
 * user's values, so session values shadow user values. The read-write lock is handed out to
 * callers; none of this class's methods take it.
 */
package tv.selridor.fwrk.net.http;

import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pConcurrentDefaultHasValues;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pHasFullName;
import tv.selridor.ptools.util.pHasValues;

public class pHTTPUserSession extends pDefaultHasID implements pHasValues,
		pHasFullName {

	public static final pHTTPUserSession[] OBJECT_EMPTY_ARRAY = new pHTTPUserSession[0];

	/**
	 * Consulted only when no registered user is set.
	 */
	private String m_data_fullname;
	private long m_data_expiration_date;

	private pConcurrentDefaultHasValues m_data_user_values = new pConcurrentDefaultHasValues();

	private pRegisteredUser m_data_user;

	private ReentrantReadWriteLock m_data_lock = new ReentrantReadWriteLock();

	public pHTTPUserSession(pRegisteredUser p_user, long p_expiration_date) {
		super(pPattern.replaceMinus(UUID.randomUUID().toString(), ""));
		this.m_data_user = p_user;
		this.m_data_expiration_date = p_expiration_date;
	}

	public pRegisteredUser getRegisteredUser() {
		return this.m_data_user;
	}

	public String getUsername() {
		return (this.m_data_user != null) ? this.m_data_user.getName() : null;
	}

	/**
	 * Order is the user's full name, then the name set here, then the username; with no user and
	 * no name set this returns null.
	 */
	public String getFullName() {
		return ((this.m_data_user != null) ? this.m_data_user.getFullName()
				: ((this.m_data_fullname == null) ? this.getUsername()
						: this.m_data_fullname));
	}

	public void setFullname(String p_name) {
		this.m_data_fullname = p_name;
	}

	public long getExpirationDate() {
		return this.m_data_expiration_date;
	}

	/**
	 * Callers synchronise on this themselves; nothing in this class acquires it.
	 */
	public ReentrantReadWriteLock getUserLock() {
		return this.m_data_lock;
	}

	/**
	 * Equality and hash use only the ID, so two sessions for the same user are never equal unless
	 * they share an ID.
	 */
	@Override
	public int hashCode() {
		return this.getID().hashCode();
	}

	@Override
	public boolean equals(Object obj) {

		if (obj instanceof pHTTPUserSession) {
			return ((pHTTPUserSession) obj).getID().equals(this.getID());
		}
		return super.equals(obj);
	}

	@Override
	public String toString() {

		StringBuilder i_result = new StringBuilder();
		i_result.append("HTTP User Session: ");
		i_result.append(this.getUsername());
		i_result.append(", ");
		i_result.append(this.getFullName());
		i_result.append("\n");
		// An expiration of 0 or less omits the Expires line.
		if (this.getExpirationDate() > 0) {
			i_result.append("    Expires: ");
			i_result.append(pDateUtil.getThreadLocalDate(this
					.getExpirationDate()));
			i_result.append("\n");
		}
		pRegisteredUser i_user = this.getRegisteredUser();
		if (i_user != null) {
			i_result.append("\n");
			pString.addPrefix(i_result, i_user.toString(), "    ");
		}
		return i_result.toString();
	}

	@Override
	public Object getValue(CharSequence p_key) {
		// String.equals is true only for a String argument, so a non-String CharSequence spelling
		// "name" skips these branches and goes to the value lookups.
		if (p_key.equals("name")) {
			return this.getUsername();
		} else if (p_key.equals("display.name")) {
			return this.getFullName();
		}
		Object i_result = this.m_data_user_values.getValue(p_key);
		if (i_result != null) {
			return i_result;
		}
		return ((this.m_data_user != null) ? this.m_data_user.getValue(p_key)
				: null);
	}

	@Override
	public void putValue(String p_key, Object p_value) {
		// A "display.name" written here shows in getValue only when no registered user is set,
		// because the user's full name takes precedence.
		if (p_key.equals("display.name")) {
			this.setFullname((p_value == null) ? null : p_value.toString());
		} else {
			this.m_data_user_values.putValue(p_key, p_value);
		}
	}
}
