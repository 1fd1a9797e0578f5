package tv.selridor.ptools.util;

/**
 * <p>
 * An object that supports cloning and has a default way of being cloned
 * </p>
 * @see pCloned
 */
public interface pCloneable extends Cloneable{
	//-------------------------------------------------------------
	// @Data
	//-------------------------------------------------------------
	/**
	 * Create a clone of the object. Each object decides for the child data based on its own implementation
	 * and needs. In case the object does not support cloning a {@link CloneNotSupportedException} is thrown.
	 * @return the clone
	 */
	public Object createClone() throws CloneNotSupportedException;
}
