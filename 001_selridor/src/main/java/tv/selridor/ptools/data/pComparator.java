package tv.selridor.ptools.data;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Easy way to obtain a chain of comparators.
 * The comparison is made by iterating over the comparators of the chain until one of them returns a value different than 0.
 */

public class pComparator implements Comparator<Object> {
	private Comparator<?>[] m_data_comparators;
	private int m_data_size = 0;

	/**
	 * Creates an instance.
	 */
	@SuppressWarnings("unchecked")
	public pComparator() {
		// Default room for 10 comparators before the array grows.
		m_data_comparators = new Comparator[10];
	}

	/**
	 * Creates an instance.
	 */
	@SuppressWarnings("unchecked")
	public pComparator(int capacity) {
		// A capacity of 0 is allowed; the first add grows the array.
		m_data_comparators = new Comparator[capacity];
	}
	
	/**
	 * Adds a comparator to the comparators chain.
	 * @param comparator Instance of comparator to be added.
	 */
	public void add(Comparator<Object> comparator) {
		// The array grows to size plus 2. For example, with a capacity of 10, the 11th add grows
		// it to 12 and the 13th to 14.
		if (m_data_size + 1 > m_data_comparators.length)
			m_data_comparators = Arrays.copyOf(m_data_comparators, m_data_size + 2);

		m_data_comparators[m_data_size] = comparator;
		++m_data_size;
	}

	/**{@inheritDoc}*/
	@SuppressWarnings("unchecked")
	@Override
	public int compare(Object o1, Object o2) {
		try {
			for (int i = 0; i < m_data_size; ++i) {
				int result = ((Comparator<Object>) m_data_comparators[i]).compare(o1, o2);
				if (result != 0)
					return result;
			}
		}
		catch(Throwable x) {
			// Any failure, including ClassCastException, is printed and the pair is reported as
			// equal (0). An empty chain also returns 0.
			x.printStackTrace();
		}

		return 0;
	}
	
	/**
	 * Returns the size of the comparator chain.
	 * @return size of the comparator chain.
	 */
	public int size() {
		return m_data_size;
	}
}
