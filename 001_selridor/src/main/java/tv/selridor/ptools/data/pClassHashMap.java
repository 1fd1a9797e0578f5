package tv.selridor.ptools.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

/**
 * Special hash map that uses a Class reference as a key.
 * 
 * An instance of this class allows getting a value even if one of a particular element's ancestors was used to add the value.
 * For example, let's take a hierarchy composed of {@link Object}, {@link Thread} and {@link tv.selridor.ptools.thread.pRunnableThread pRunnableThread}. If we add value 1 for Thread only,
 * pClassHashMap.get(pRunnableThread.class) returns 1 because Thread is the nearest ancestor of pRunnableThread having a value.
 * 
 * This is equivalent to {@link pClassHashtable} with different implementation of maps.
 * 
 * @see pClassHashtable
 * @param <T> Type of element to be managed.
 */
public class pClassHashMap<T> implements Cloneable, Serializable {
	/**
	 * Keep this value fixed so that serialized forms stay compatible.
	 */
	public static final long serialVersionUID = 5715895351419806619L;

	/**
	 * Table is an inner class, so it holds a reference to this instance; serializing one includes
	 * the other.
	 */
	private Table m_table = new Table();

	/**
	 * Hash map whose clone is exposed through createClone().
	 */
	private class Table extends HashMap<Class<?>, T> implements Cloneable {
		private static final long serialVersionUID = 7619310353257916136L;
		public HashMap<Class<?>, ?> createClone() throws CloneNotSupportedException {
			// Shallow clone: keys and values are shared with this map.
			return (HashMap<Class<?>, ?>) clone();
		}
	}
	
	/**
	 * Returns the value for a class or its nearest ancestor.
	 * @param key Class whose value or ancestor whose value must be returned.
	 * @return value for the class or its nearest ancestor.
	 */
	public T get(Class<?> key) {
		return get(key, true);
	}

	/**
	 * Returns the value for a class, or for its nearest ancestor if requested.
	 * @param key Class whose value or ancestor whose value must be returned.
	 * @param alsoUseSuperClass if false, no superclass of a concrete class is considered. Otherwise, return the value of the first found ancestor.
	 * @return value for the class or its nearest ancestor.
	 */
	public T get(Class<?> key, boolean alsoUseSuperClass) {
		// A key mapped to null is treated as absent, and the search continues with the ancestors.
		// Only the superclass chain is walked; interfaces are found only when asked for directly.
		T result = m_table.get(key);
		if (result == null && alsoUseSuperClass)
			for (; result == null; result = m_table.get(key))
				if ((key = key.getSuperclass()) == null)
					return null;
		
		return result;
	}

	/**
	 * Adds an element with the specified key and value into the table.
	 * @param key Key of element to be added.
	 * @param value Value to be associated with key.
	 */
	public void put(Class<?> key, T value) {
		// HashMap accepts null keys and values, but a null value makes get() search the ancestors.
		// This class does no synchronisation.
		m_table.put(key, value);
	}

	/**
	 * Returns set of currently used keys by this instance.
	 * @return set of currently used keys by this instance.
	 */
	public Set<Class<?>> keySet() {
		// Live view: removing a key through it changes the table.
		return m_table.keySet();
	}
	
	/**
	 * Returns a clone of the underlying map.
	 * @return clone of the underlying map.
	 */
	public HashMap<Class<?>, ?> createClone() throws CloneNotSupportedException {
		return m_table.createClone();
	}
}
