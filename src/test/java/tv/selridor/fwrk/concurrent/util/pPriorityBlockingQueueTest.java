package tv.selridor.fwrk.concurrent.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

/**
 * The library executors' waiting queue: the events its listeners get and the lists it hands out.
 */
public class pPriorityBlockingQueueTest {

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
	public void putReportsTheAddOnce() {
		final List<Object> i_added = new ArrayList<Object>();
		pPriorityBlockingQueue i_queue = new pPriorityBlockingQueue();
		i_queue.addSimpleListListener(new pSimpleListListener() {
			public void added(pSimpleList p_list, Object p_data) { i_added.add(p_data); }
			public void removed(pSimpleList p_list, Object p_data) { }
			public void cleared(pSimpleList p_list) { }
			public void updated(pSimpleList p_list, Object p_data) { }
			public void closed(pSimpleList p_list) { }
		});
		Task i_task = new Task("scan");
		i_queue.put(i_task);
		assertEquals(1, i_added.size());
	}

	@Test
	public void listIsSortedByTheGivenComparator() {
		pPriorityBlockingQueue i_queue = new pPriorityBlockingQueue();
		i_queue.put(new Task("b"));
		i_queue.put(new Task("c"));
		i_queue.put(new Task("a"));
		assertEquals("[a, b, c]", i_queue.getObjectList(Comparator.comparing(Object::toString)).toString());
	}
}
