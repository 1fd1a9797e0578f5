package tv.selridor.ptools.lang;

/**
 * A read-only indexed collection: its size and the element at an index.
 */
public interface pBasicSet<T> {

	int size();

	T elementAt(int i);
}
