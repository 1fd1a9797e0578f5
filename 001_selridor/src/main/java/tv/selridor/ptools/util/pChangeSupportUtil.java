package tv.selridor.ptools.util;

import java.awt.Component;
import java.beans.PropertyChangeListener;

/**
 * <p>
 * A utility that is used to streamline the manipulation of change support objects
 * </p>
 * <p>
 * The utility exposes through static functions the listener add/remove operations for
 * any target that is a {@link Component}, a {@link pHasChangeSupport} or a
 * {@link pHasChangeSupportHost}.
 * </p>
 * @see pHasChangeSupport
 * @see PropertyChangeListener
 */
public class pChangeSupportUtil {
	//-------------------------------------------------------------
	// @Constructors
	//-------------------------------------------------------------
	/**
	 * Private constructor-only to allow function only access.
	 */
	private pChangeSupportUtil (){
	}
	
	//-------------------------------------------------------------
	// @Utility
	//-------------------------------------------------------------
	/**
	 * Add this listener to the listeners of the target
	 * @param p_target
	 * @param p_listener
	 */
	public static void addPropertyChangeListener(Object p_target, PropertyChangeListener p_listener) {
		//-- Add to target if component
		if (p_target instanceof Component){
			((Component)p_target).addPropertyChangeListener(p_listener);
		}
		// These checks are independent, not else-if. A target matching several types gets the
		// listener once per match. A null target, or one matching none of the types, is ignored
		// without error.
		if (p_target instanceof pHasChangeSupport){
			((pHasChangeSupport)p_target).addPropertyChangeListener(p_listener);
		}
		// For a host the listener goes on the support returned by getChangeSupport, not on the
		// host object itself.
		if(p_target instanceof pHasChangeSupportHost){
			((pHasChangeSupportHost)p_target).getChangeSupport().addPropertyChangeListener(p_listener);
		}
	}
	
	/**
	 * Add this listener to the listeners of the target for the given property
	 * @param p_target
	 * @param p_name
	 * @param p_listener
	 */
	public static void addPropertyChangeListener(Object p_target, String p_name, PropertyChangeListener p_listener) {
		//-- Add to target if component
		if (p_target instanceof Component){
			((Component)p_target).addPropertyChangeListener(p_name, p_listener);
		}
		// The same independent checks as the unnamed add, applied to listeners of a single
		// property.
		if (p_target instanceof pHasChangeSupport){
			((pHasChangeSupport)p_target).addPropertyChangeListener(p_name, p_listener);
		}
		if(p_target instanceof pHasChangeSupportHost){
			((pHasChangeSupportHost)p_target).getChangeSupport().addPropertyChangeListener(p_name, p_listener);
		}
	}
	
	/**
	 * Remove this listener from the listeners of the target
	 * @param p_target
	 * @param p_listener
	 */
	public static void removePropertyChangeListener(Object p_target, PropertyChangeListener p_listener) {
		//-- Remove from target if component
		if (p_target instanceof Component){
			((Component)p_target).removePropertyChangeListener(p_listener);
		}
		// The removal checks mirror the adds, so a listener added here is taken off every place it
		// was added to.
		if (p_target instanceof pHasChangeSupport){
			((pHasChangeSupport)p_target).removePropertyChangeListener(p_listener);
		}
		if(p_target instanceof pHasChangeSupportHost){
			((pHasChangeSupportHost)p_target).getChangeSupport().removePropertyChangeListener(p_listener);
		}
	}
	
	/**
	 * Remove this listener from the listeners of the target for the given property
	 * @param p_target
	 * @param p_name
	 * @param p_listener
	 */
	public static void removePropertyChangeListener(Object p_target, String p_name, PropertyChangeListener p_listener) {
		//-- Remove from target if component
		if (p_target instanceof Component){
			((Component)p_target).removePropertyChangeListener(p_name, p_listener);
		}
		if (p_target instanceof pHasChangeSupport){
			((pHasChangeSupport)p_target).removePropertyChangeListener(p_name, p_listener);
		}
		// The host branch removes from the support returned by getChangeSupport, the same place
		// the add used.
		if(p_target instanceof pHasChangeSupportHost){
			((pHasChangeSupportHost)p_target).getChangeSupport().removePropertyChangeListener(p_name, p_listener);
		}
	}
}
