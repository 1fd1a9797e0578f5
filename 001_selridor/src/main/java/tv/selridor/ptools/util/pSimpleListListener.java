package tv.selridor.ptools.util;

public interface pSimpleListListener {

	/**
	 * Shared zero-length array, usable wherever an empty listener array is needed without
	 * allocating one.
	 */
	public static pSimpleListListener[] OBJECT_EMPTY_ARRAY = new pSimpleListListener[0];

	// An object has been added to the list.
	public void added(pSimpleList p_simple_list, Object p_data);

	// An object has been removed from the list.
	public void removed(pSimpleList p_simple_list, Object p_data);

	// All objects have been removed from the list.
	public void cleared(pSimpleList p_simple_list);

	// An object in the list has changed.
	public void updated(pSimpleList p_simple_list, Object p_data);

	// The list has been closed.
	public void closed(pSimpleList p_simple_list);
}
