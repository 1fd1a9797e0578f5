/*
 * Extends the base simple list with listener registration, a comparator-ordered object list, and
 * close.
 */
package tv.selridor.ptools.util;

import java.util.Comparator;
import java.util.List;

public interface pSimpleList extends pBaseSimpleList {

	public void addSimpleListListener(pSimpleListListener p_listener);

	public void removeSimpleListListener(pSimpleListListener p_listener);

	public List<Object> getObjectList(Comparator<? super Object> p_comparator);

	public void close();
}
