package tv.selridor.ptools.util;

/**
 * Minimal list interface exposing its elements as an object array.
 */
public interface pBaseSimpleList {

	/**
	 * Elements are returned untyped as Object[]; no element type is carried.
	 */
	public Object[] getObjectList();
	
	public int size();

}
