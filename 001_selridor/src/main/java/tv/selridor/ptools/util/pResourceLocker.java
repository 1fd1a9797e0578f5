package tv.selridor.ptools.util;

import java.net.URL;
import java.util.HashMap;

/**
 * Hands out one lock object per resource: callers that lock the same (equal) resource get the same
 * object to synchronize on. The object is kept while it is locked at least once; each lock must be
 * paired with an unlock. A URL is keyed by its text: URL's own equals resolves the host and takes two
 * hosts of one address for the same resource.
 */
public class pResourceLocker<T> {

	private static class pLock {
		int m_count;
	}

	private final HashMap<Object, pLock> m_data_locks = new HashMap<Object, pLock>();

	private static Object key(Object p_resource) {
		return (p_resource instanceof URL) ? ((URL) p_resource).toExternalForm() : p_resource;
	}

	/**
	 * @return The lock object of the resource.
	 */
	public synchronized Object lock(T p_resource) {
		pLock i_lock = m_data_locks.get(key(p_resource));
		if (i_lock == null) m_data_locks.put(key(p_resource), i_lock = new pLock());
		i_lock.m_count++;
		return i_lock;
	}

	public synchronized void unlock(T p_resource) {
		pLock i_lock = m_data_locks.get(key(p_resource));
		if (i_lock != null && --i_lock.m_count <= 0) m_data_locks.remove(key(p_resource));
	}

}
