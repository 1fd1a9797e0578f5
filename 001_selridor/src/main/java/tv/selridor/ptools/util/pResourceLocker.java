package tv.selridor.ptools.util;

import java.util.HashMap;

/**
 * Hands out one lock object per resource: callers that lock the same (equal) resource get the same
 * object to synchronize on. The object is kept while it is locked at least once; each lock must be
 * paired with an unlock.
 */
public class pResourceLocker<T> {

	private static class pLock {
		int m_count;
	}

	private final HashMap<T, pLock> m_data_locks = new HashMap<T, pLock>();

	/**
	 * @return The lock object of the resource.
	 */
	public synchronized Object lock(T p_resource) {
		pLock i_lock = m_data_locks.get(p_resource);
		if (i_lock == null) m_data_locks.put(p_resource, i_lock = new pLock());
		i_lock.m_count++;
		return i_lock;
	}

	public synchronized void unlock(T p_resource) {
		pLock i_lock = m_data_locks.get(p_resource);
		if (i_lock != null && --i_lock.m_count <= 0) m_data_locks.remove(p_resource);
	}

}
