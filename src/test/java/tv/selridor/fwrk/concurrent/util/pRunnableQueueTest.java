package tv.selridor.fwrk.concurrent.util;

import static org.junit.Assert.assertEquals;

import java.util.Comparator;

import org.junit.Test;

/**
 * The managed executors' waiting queue and the lists it hands out.
 */
public class pRunnableQueueTest {

	/** A task known by its name. */
	private static final class Task implements Runnable {
		private final String m_name;

		Task(String p_name) {
			m_name = p_name;
		}

		public void run() {
		}

		public String toString() {
			return m_name;
		}
	}

	@Test
	public void listIsSortedByTheGivenComparator() throws Exception {
		pRunnableQueue i_queue = new pRunnableQueue();
		i_queue.put(new Task("b"));
		i_queue.put(new Task("c"));
		i_queue.put(new Task("a"));
		assertEquals("[a, b, c]", i_queue.getObjectList(Comparator.comparing(Object::toString)).toString());
	}
}
