package tv.selridor.fwrk.concurrent.util;

import static org.junit.Assert.assertEquals;
import static tv.selridor.fwrk.concurrent.util.pPriorityBlockingQueueTest.record;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

import tv.selridor.fwrk.concurrent.util.pPriorityBlockingQueueTest.HostTask;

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

	/** A cleared element's later changes are no longer reported. */
	@Test
	public void clearedElementIsNoLongerWatched() throws Exception {
		pRunnableQueue i_queue = new pRunnableQueue();
		List<String> i_events = record(i_queue);
		HostTask i_task = new HostTask(null);
		i_queue.put(i_task);
		i_queue.clear();
		i_task.m_support.firePropertyChange("progress", 1, 2);
		assertEquals("[added, cleared]", i_events.toString());
	}

	/** drainTo, as an executor's shutdownNow uses it, reports each element removed. */
	@Test
	public void drainedElementIsReportedRemoved() throws Exception {
		pRunnableQueue i_queue = new pRunnableQueue();
		List<String> i_events = record(i_queue);
		HostTask i_task = new HostTask(null);
		i_queue.put(i_task);
		List<Runnable> i_drained = new ArrayList<Runnable>();
		assertEquals(1, i_queue.drainTo(i_drained));
		i_task.m_support.firePropertyChange("progress", 1, 2);
		assertEquals("[" + i_task + "]", i_drained.toString());
		assertEquals("[added, removed]", i_events.toString());
	}

	/**
	 * A worker takes the element just after it is queued, while the adding thread has not yet
	 * reported it: the add is still reported first and the element is left unwatched.
	 */
	@Test
	public void elementTakenAtOnceIsReportedAddedFirst() throws Exception {
		final pRunnableQueue i_queue = new pRunnableQueue();
		List<String> i_events = record(i_queue);
		final Thread i_worker = new Thread(() -> i_queue.poll());
		HostTask i_task = new HostTask(() -> {
			i_worker.start();
			try {
				i_worker.join(500);
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		});
		i_queue.offer(i_task);
		i_worker.join();
		assertEquals("[added, removed]", i_events.toString());
		assertEquals(0, i_task.m_support.getPropertyChangeListeners().length);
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
