package tv.selridor.ptools.util;

/**
 * <p>
 * This is an interface that can be used by objects to identify cloned instances. The onus
 * for reporting this correctly resides with the cloning process and it is not something that the
 * class does independently. This is useful for cases where the {@link Object#equals(Object)} does 
 * not function as intended or cannot be used, and we need to know that an instance is a clone
 * and not the original instance.
 * </p>
 */
public interface pCloned{
	/**
	 * Returns the instance that we where cloned from. If we where not cloned, this returns null.
	 * @return the clone parent
	 */
	public Object getCloneParent();
	
	/**
	 * If we where cloned from an entity, this returns the parent entity's clone root. If not then the 
	 * instance is not even a clone.
	 * @return the clone root
	 */
	public Object getCloneRoot();
}
