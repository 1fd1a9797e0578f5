/*
 * Keeps a lazily created list of simple-list listeners behind a read-write lock and sends add,
 * remove, clear, update and close notifications to them. The list itself is empty here, with size
 * 0, empty arrays and one shared empty collection, so subclasses supply data and call the
 * protected fire methods. Closing sets an internal flag and notifies listeners once; after that,
 * fires and new registrations are ignored.
 */
package tv.selridor.ptools.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class pSimpleListListenerHost extends pChangeSupportHost implements pSimpleList {

	/**
	 * Static, so every instance returns this same collection from getCollection.
	 */
	private static final Collection<Object> m_default = new ArrayList<Object>();

	private ReentrantReadWriteLock m_lock_listeners;
	private ArrayList<pSimpleListListener> m_data_listeners;

	/**
	 * The flag index is reserved once when the class loads and is shared by all instances.
	 */
	private final static int FLAGS_CLOSED_INDEX = pChangeSupportHost.reserveInternalFlagIndex();

	public pSimpleListListenerHost() {
	}

	public pSimpleListListenerHost(String p_id) {
		super(p_id);
	}

	/**
	 * The synchronized recheck ensures that two threads racing on first use install only one lock.
	 */
	private void initListenerLock() {
		if(m_lock_listeners == null)
			synchronized(this) {
				if(m_lock_listeners == null)
					m_lock_listeners = new ReentrantReadWriteLock();
			}
	}

	public int listenerCount() {
		initListenerLock();
		m_lock_listeners.readLock().lock();
		try {
			return m_data_listeners != null ? m_data_listeners.size() : 0;
		}
		finally {
			m_lock_listeners.readLock().unlock();
		}
	}

	@Override
	public void addSimpleListListener(pSimpleListListener p_listener) {
		if(p_listener == null)
			return;
		// isClosed has created the lock, so the write lock below is never null.
		if(isClosed())
			return;
		m_lock_listeners.writeLock().lock();
		try {
			if(m_data_listeners == null)
				m_data_listeners = new ArrayList<pSimpleListListener>(1);
			// Registering a listener that is already present has no effect.
			if(!m_data_listeners.contains(p_listener))
				m_data_listeners.add(p_listener);
		}
		finally {
			m_lock_listeners.writeLock().unlock();
		}
	}

	@Override
	public void removeSimpleListListener(pSimpleListListener p_listener) {
		if(p_listener == null)
			return;
		// Removal still works after close, unlike add.
		initListenerLock();
		m_lock_listeners.writeLock().lock();
		try {
			if(m_data_listeners == null)
				return;
			m_data_listeners.remove(p_listener);
		}
		finally {
			m_lock_listeners.writeLock().unlock();
		}
	}

	protected void fireObjectAddedEvent(Object p_value) {
		if(isClosed())
			return;
		// Callbacks run while the read lock is held, and ReentrantReadWriteLock cannot upgrade a
		// read lock to a write lock, so a callback must not add or remove listeners on this host.
		m_lock_listeners.readLock().lock();
		try {
			if(m_data_listeners != null) {
				final int len = m_data_listeners.size();
				for(int i = 0; i < len; i++) {
					m_data_listeners.get(i).added(this, p_value);
				}
			}
		}
		finally {
			m_lock_listeners.readLock().unlock();
		}
	}

	protected void fireObjectRemovedEvent(Object p_value) {
		if(isClosed())
			return;
		m_lock_listeners.readLock().lock();
		try {
			if(m_data_listeners != null) {
				final int len = m_data_listeners.size();
				for(int i = 0; i < len; i++) {
					m_data_listeners.get(i).removed(this, p_value);
				}
			}
		}
		finally {
			m_lock_listeners.readLock().unlock();
		}
	}

	protected void fireClearedEvent() {
		if(isClosed())
			return;
		m_lock_listeners.readLock().lock();
		try {
			if(m_data_listeners != null) {
				final int len = m_data_listeners.size();
				for(int i = 0; i < len; i++) {
					m_data_listeners.get(i).cleared(this);
				}
			}
		}
		finally {
			m_lock_listeners.readLock().unlock();
		}
	}

	protected void fireUpdatedEvent(Object p_value) {
		// Only update events skip null values; the other fire methods pass null through.
		if(p_value == null) return;
		if(isClosed())
			return;
		m_lock_listeners.readLock().lock();
		try {
			if(m_data_listeners != null) {
				final int len = m_data_listeners.size();
				for(int i = 0; i < len; i++) {
					m_data_listeners.get(i).updated(this, p_value);
				}
			}
		}
		finally {
			m_lock_listeners.readLock().unlock();
		}
	}

	public Collection<Object> getCollection() {
		return m_default;
	}

	@Override
	public Object[] getObjectList() {
		return pObject.OBJECTS_EMPTY_ARRAY;
	}

	@Override
	public List<Object> getObjectList(Comparator<? super Object> p_comparator) {
		return pObject.OBJECT_EMPTY_LIST;
	}

	@Override
	public int size() {
		return 0;
	}

	public boolean isClosed() {
		initListenerLock();
		m_lock_listeners.readLock().lock();
		try {
			// The read lock keeps a caller from observing the flag while close is in progress.
			return getInternalFlag(FLAGS_CLOSED_INDEX);
		}
		finally {
			m_lock_listeners.readLock().unlock();
		}
	}

	@Override
	public void close() {
		// A fast check without the write lock, followed by the recheck below, ensures that only
		// one thread sets the flag and sends closed.
		if(isClosed())
			return;
		m_lock_listeners.writeLock().lock();
		try {
			if(getInternalFlag(FLAGS_CLOSED_INDEX))
				return;
			setInternalFlag(FLAGS_CLOSED_INDEX, true);
			if(m_data_listeners != null) {
				final int len = m_data_listeners.size();
				for(int i = 0; i < len; i++) {
					// These callbacks run under the write lock, so concurrent fire calls wait and
					// then see the closed flag.
					m_data_listeners.get(i).closed(this);
				}
			}
		}
		finally {
			m_lock_listeners.writeLock().unlock();
		}
	}
}
