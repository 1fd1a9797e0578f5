package tv.selridor.ptools.data;

/**
 * Simple implementation of pCanRegister interface.
 */

public abstract class pAbstractCanRegister implements pCanRegister {
	/* Flag according to which the registration state is stored. */
	private boolean m_flag_registered = false;
	
	/**{@inheritDoc}*/
    public void register() {
		// The flag is set only after registerImpl returns. If registerImpl throws, the object
		// stays unregistered and a later call retries.
		if (!m_flag_registered) {
			registerImpl();
			m_flag_registered = true;
		}
	}
    
	/**{@inheritDoc}*/
	public void unregister() {
		// Symmetric with register(): if unregisterImpl throws, the object still counts as
		// registered.
		if (m_flag_registered) {
			unregisterImpl();
			m_flag_registered = false;
		}
	}
	
	/**
	 * This method must be implemented by subclasses in order to perform the registration action.
	 * It is invoked by register() only when the object is <b>not</b> registered.
	 */
	public abstract void registerImpl();
	
	/**
	 * This method must be implemented by subclasses in order to perform unregistration action.
	 * It is invoked by unregister() only when the object is registered.
	 */
	public abstract void unregisterImpl();
}
