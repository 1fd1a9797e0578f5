package tv.selridor.ptools.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.concurrent.locks.ReentrantLock;

import tv.selridor.ptools.data.pDefaultHasID;

/**
 * <p>
 * This is a Change Support Host implementation that also has an id. It is an extension 
 * of the {@link pDefaultHasID} class. To minimize memory overhead, the lock and the internal
 * change support are created lazily on first use.
 * </p><p>
 * In addition to offering {@link pHasChangeSupport} compatibility, the class also offers the
 * capability to 'forward' changes to other hosts, so that the listeners of the other host are
 * notified of our changes as if they where its own.
 * The class also implements {@link pObject.pCanDispose}; on dispose it fires an
 * "object.dispose" event so that listeners know they need to disconnect.
 * </p>
 * <p>
 * The class uses a {@link pPropertyChangeSupport} as its internal change management mechanism
 * instead of the default {@link PropertyChangeSupport}. It additionally keeps the forwarding
 * listener and an optional container object.
 * </p>
 * @see pDefaultHasID
 * @see pHasChangeSupportHost
 * @see pChangeSupportUtil
 */
public class pChangeSupportHost extends pDefaultHasID implements pHasChangeSupport, pObject.pCanDispose{
	// @Field Storage
	//-------------------------------------------------------------
	private pPropertyChangeSupport m_data_change_support;
	/**
	 * Created lazily by initChangeSupportLock. Every method that reads or replaces
	 * m_data_change_support calls that first and holds this lock while doing so.
	 */
	private ReentrantLock m_lock_change_support;


	//-------------------------------------------------------------
	// @Class Logic
	//-------------------------------------------------------------
	/**
	 * A private change support class that also stores the forwarding listener and the container
	 */
	private static class pPropertyChangeSupport extends PropertyChangeSupport{
		//-- Constants
		private static final long serialVersionUID = -8020074791677167743L;

		//-- Fields
		/**A property change listener that forwards all changes to us*/
		private transient PropertyChangeListener m_listener_forward;
		/** The Change Supports Host*/
		private Object m_data_container;

		//-- Constructors
		/**
		 * Default Constructor
		 * @param sourceBean the creating object
		 */
		public pPropertyChangeSupport(Object sourceBean) {
			// The bean given here becomes the source of every event this support fires, so
			// listeners always see the host as the event source.
			super(sourceBean);
		}
	}
	//-------------------------------------------------------------
	// @Constructors
	//-------------------------------------------------------------
	/**
	 * Default Constructor
	 */
	public pChangeSupportHost(){
		this(null);
	}

	
	/**
	 * Create a class with the given id
	 * @param p_id the id
	 */
	public pChangeSupportHost(String p_id){
		super(p_id);
	}
	
	/**
	 * The dispose event is fired before the support is dropped; in the other order no listener
	 * would hear it. Dropping the support also releases the listeners, the forwarding listener and
	 * the container. Later fires return silently, and a later add starts a fresh, empty support.
	 */
	@Override public void dispose() {
		initChangeSupportLock();
		m_lock_change_support.lock();
		try {
			firePropertyChange("object.dispose", null, this);
			m_data_change_support = null;
		} finally {
			m_lock_change_support.unlock();
		}
		
	}
	//-------------------------------------------------------------
	// @HasChangeSupport - Interface for change support
	//-------------------------------------------------------------
	/**
	 * The lock will be initialized at the first use
	 */
	private void initChangeSupportLock() {
		if (m_lock_change_support == null){
			synchronized (this) {
				// The second check, inside the block, keeps two threads that both saw null from
				// each creating a lock.
				if (m_lock_change_support == null) {
					m_lock_change_support = new ReentrantLock();
				}
			}
		}
	}
	
	/**
	 * Return a container for the change support
	 * @return the container, or null if none was set
	 */
	public Object getContainer() {
		initChangeSupportLock();
		m_lock_change_support.lock();
		try {
			// There is no support yet, or dispose cleared it, so no container can exist.
			if (m_data_change_support == null){
				return null;
			}
			return m_data_change_support.m_data_container;
		} finally {
			m_lock_change_support.unlock();
		}
		
	}
	
	public void setContainer(Object p_container) {
		initChangeSupportLock();
		m_lock_change_support.lock();
		try {
			// Setting a container forces the support into existence, even when p_container is
			// null.
			if (m_data_change_support == null) {
				m_data_change_support = new pPropertyChangeSupport(this);
			}
			m_data_change_support.m_data_container = p_container;
		} finally {
			m_lock_change_support.unlock();
		}
	}
	
	
	/**
	 * @see pHasChangeSupport#addPropertyChangeListener(PropertyChangeListener)
	 */
	@Override public void addPropertyChangeListener(PropertyChangeListener listener) {
		// Null listeners are ignored instead of registered, and no support is created for them.
		if (listener == null) {
			return;
		}
		initChangeSupportLock();
		
		m_lock_change_support.lock();
		try {
			if (m_data_change_support == null){
				m_data_change_support = new pPropertyChangeSupport(this);
			}
			
			m_data_change_support.addPropertyChangeListener(listener);
		} finally {
			m_lock_change_support.unlock();
		}
	}

	/**
	 * @see pHasChangeSupport#removePropertyChangeListener(PropertyChangeListener)
	 */
	@Override public void removePropertyChangeListener(PropertyChangeListener listener) {
		if (listener == null) {
			return;
		}
		initChangeSupportLock();
		
		m_lock_change_support.lock();
		try {
			// Removing before anything was added, or after dispose, does nothing and does not
			// create the support.
			if (m_data_change_support == null){
				return;
			}
			
			m_data_change_support.removePropertyChangeListener(listener);
		} finally {
			m_lock_change_support.unlock();
		}
	}

	/**
	 * Return the Property Change Listeners
	 * @return the registered listeners
	 */
	@Override public PropertyChangeListener[] getPropertyChangeListeners() {
		initChangeSupportLock();
		
		m_lock_change_support.lock();
		try {
			// Answers with the shared empty constant rather than creating the support just to ask
			// it.
			if (m_data_change_support == null){
				return pPropertiesUtil.OBJECT_EMPTY_ARRAY;
			}
			
			return m_data_change_support.getPropertyChangeListeners();
		} finally {
			m_lock_change_support.unlock();
		}
		
	}
	
	/**
	 * @see pHasChangeSupport#addPropertyChangeListener(String, PropertyChangeListener)
	 */
	@Override public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		if (listener == null) {
			return;
		}
		initChangeSupportLock();
		
		m_lock_change_support.lock();
		try {
			if (m_data_change_support == null){
				m_data_change_support = new pPropertyChangeSupport(this);
			}
			m_data_change_support.addPropertyChangeListener(propertyName, listener);
		} finally {
			m_lock_change_support.unlock();
		}
		
	}

	/**
	 * @see pHasChangeSupport#removePropertyChangeListener(String, PropertyChangeListener)
	 */
	@Override public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		if (listener == null) {
			return;
		}
		initChangeSupportLock();
		
		m_lock_change_support.lock();
		try {
			if (m_data_change_support == null){
				return;
			}
			
			m_data_change_support.removePropertyChangeListener(propertyName, listener);
		} finally {
			m_lock_change_support.unlock();
		}
	}

	/**
	 * Return the Property Change Listeners
	 * @return the listeners registered for the given property
	 */
	@Override public PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
		initChangeSupportLock();
		
		m_lock_change_support.lock();
		try {
			if (m_data_change_support == null){
				return pPropertiesUtil.OBJECT_EMPTY_ARRAY;
			}
			
			return m_data_change_support.getPropertyChangeListeners(propertyName);
		} finally {
			m_lock_change_support.unlock();
		}
	}
	
	/**
	 * Report a bound property update to any registered listeners.
	 * No event is fired if old and new are equal and non-null.
	 *
	 *@param propertyName  The programmatic name of the property that was changed.
	 *@param oldValue  The old value of the property.
	 *@param newValue  The new value of the property.
	 */
	public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		initChangeSupportLock();
		
		// Listeners run while the lock is held. A listener that calls back into this host on the
		// same thread re-enters, since the lock is reentrant. Other threads wait until every
		// listener has returned.
		m_lock_change_support.lock();
		try {
			PropertyChangeSupport changeSupport = m_data_change_support;
			if (changeSupport == null) {
				return;
			}
			changeSupport.firePropertyChange(propertyName, oldValue, newValue);
		} finally {
			m_lock_change_support.unlock();
		}
		
	}

	/**
	 * Report a bound property update to any registered listeners.
	 * <p>
	 * This is merely a convenience wrapper around the more general firePropertyChange method that takes Object values. 
	 * No event is fired if old and new are equal.
	 *
	 *@param propertyName  The programmatic name of the property that was changed.
	 *@param oldValue  The old value of the property.
	 *@param newValue  The new value of the property.
	 */
	protected void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
		initChangeSupportLock();
		
		m_lock_change_support.lock();
		try {
			PropertyChangeSupport changeSupport = m_data_change_support;
			if (changeSupport == null) {
				return;
			}
			changeSupport.firePropertyChange(propertyName, oldValue, newValue);
		} finally {
			m_lock_change_support.unlock();
		}
	}

	/**
	 * Report a bound property update to any registered listeners.
	 * <p>
	 * This is merely a convenience wrapper around the more general firePropertyChange method that takes Object values. 
	 * No event is fired if old and new are equal.
	 *
	 *@param propertyName  The programmatic name of the property that was changed.
	 *@param oldValue  The old value of the property.
	 *@param newValue  The new value of the property.
	 */
	protected void firePropertyChange(String propertyName, int oldValue, int newValue) {
		initChangeSupportLock();
		
		m_lock_change_support.lock();
		try {
			PropertyChangeSupport changeSupport = m_data_change_support;
			if (changeSupport == null) {
				return;
			}
			changeSupport.firePropertyChange(propertyName, oldValue, newValue);
		} finally {
			m_lock_change_support.unlock();
		}
	}
	
	//-------------------------------------------------------------
	// @Forwarding
	//-------------------------------------------------------------
	/**
	 * Forward a property change to our listeners
	 * @param p_event the event to forward
	 */
	public void forward(PropertyChangeEvent p_event) {
		// Only the name and values are copied. The refired event has this host as its source, not
		// the original one. Forwarding hosts into a cycle refires the same change around the cycle
		// without end.
		firePropertyChange(p_event.getPropertyName(), p_event.getOldValue(), p_event.getNewValue());
	}
	
	/**
	 * Returns a listener that forwards any changes to us
	 * @return the forwarding listener
	 */
	public PropertyChangeListener getListenerForward() {
		initChangeSupportLock();
		
		m_lock_change_support.lock();
		try {
			if (m_data_change_support == null){
				m_data_change_support = new pPropertyChangeSupport(this);
			}
			// Each host has one forwarding listener, created once and then reused.
			// stopForwardChanges relies on getting the same instance that forwardChanges
			// registered. Calling this on p_host creates p_host's support.
			if (m_data_change_support.m_listener_forward == null) {
				m_data_change_support.m_listener_forward = new PropertyChangeListener(){
					@Override public void propertyChange(PropertyChangeEvent p_event) {
						forward(p_event);
					}};
			}
			return m_data_change_support.m_listener_forward;
		} finally {
			m_lock_change_support.unlock();
		}
	}
	
	/**
	 * Forward changes of one property to the other host
	 * @param p_propertyName the properties name
	 * @param p_host the other change support
	 */
	public void forwardChanges(String p_propertyName, pChangeSupportHost p_host) {
		// The listener belongs to p_host but is registered here. Changes of this host are refired
		// by p_host to its own listeners. p_host must not be null.
		addPropertyChangeListener(p_propertyName, p_host.getListenerForward());
	}
	
	/**
	 * Forward any changes in our properties to the other host
	 * @param p_host the other host
	 */
	public void forwardChanges(pChangeSupportHost p_host) {
		addPropertyChangeListener(p_host.getListenerForward());
	}
	
	/**
	 * Stop to forward changes of one property
	 * @param p_propertyName the property
	 * @param p_host the host to disconnect from
	 */
	public void stopForwardChanges(String p_propertyName, pChangeSupportHost p_host) {
		removePropertyChangeListener(p_propertyName, p_host.getListenerForward());
	}
	
	/**
	 * Stop forwarding any changes in our properties to the other host.
	 * @param p_host the other host
	 */
	public void stopForwardChanges(pChangeSupportHost p_host) {
		removePropertyChangeListener(p_host.getListenerForward());
	}
}
