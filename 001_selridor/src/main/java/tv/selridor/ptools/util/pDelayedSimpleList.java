/*
 * Interface with one method, getDelayedObjectList, that returns an Object array.
 */
package tv.selridor.ptools.util;

public interface pDelayedSimpleList {
	Object[] getDelayedObjectList();
}
