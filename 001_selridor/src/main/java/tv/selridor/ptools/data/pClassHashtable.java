package tv.selridor.ptools.data;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Set;

/**
 * A key in hash table (HT) is a class reference.
 *
 * This hash table allows getting a value even if one of a particular object's ancestors was used to add the value.
 * For example, let's take a hierarchy composed of {@link Object}, {@link Thread} and {@link tv.selridor.ptools.thread.pRunnableThread pRunnableThread}. If we add value 1 for Thread only,
 * pClassHashtable.get(pRunnableThread.class) returns 1 because Thread is the nearest ancestor of pRunnableThread having a value.
 * 
 * This is equivalent to {@link pClassHashMap} with different implementation of maps.
 * 
 * If the key is not found, Class#getSuperclass() is called until a key is found.
 * If no key is found in the entire hierarchy of the class, null is returned.
 * 
 * @see pClassHashMap
 * @param <T> Type of element to be managed.
 */
public class pClassHashtable<T> implements Cloneable, Serializable {
	private static final long serialVersionUID = -4986572620168685540L;

    /**
     * Table is an inner class, so it holds a reference to this instance; serializing one includes
     * the other.
     */
    private Table m_table = new Table();

    /**
     * Hash table whose clone is exposed through createClone().
     */
    private class Table extends Hashtable<Class<?>, T> implements Cloneable {
		private static final long serialVersionUID = 5359160953963243176L;
		public Hashtable<Class<?>, ?> createClone() throws CloneNotSupportedException {
            // Shallow clone: keys and values are shared with this table.
            return (Hashtable<Class<?>, ?>) clone();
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
        // Hashtable rejects null keys, so a null key throws NullPointerException. Each get is
        // synchronized, but the ancestor walk spans several calls, so it is not atomic against
        // concurrent puts.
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
        // Hashtable throws NullPointerException for null keys or values, so unlike pClassHashMap,
        // null can never be stored.
        m_table.put(key, value);
    }
    
    /**
     * Returns set of currently used keys by this instance.
     * @return set of currently used keys by this instance.
     */
    public Set<Class<?>> keySet() {
        // Live view backed by the table: removing a key through it changes the table.
        return m_table.keySet();
    }
    
    /**
     * Returns a clone of the underlying table.
     * @return clone of the underlying table.
     */
    public Hashtable<Class<?>, ?> createClone() throws CloneNotSupportedException {
        return m_table.createClone();
    }
}
