package tv.selridor.fwrk.concurrent.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pHasChangeSupportHost;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

/**
 * The library executors' waiting queue: the events its listeners get and the lists it hands out.
 */
public class pPriorityBlockingQueueTest {

	/** A task known by its name. */
	static final class Task implements Runnable {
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

	/**
	 * A task with change support whose container is itself, so its property changes reach the
	 * queue's listeners as updates. The first look at its change support (the queue attaching its
	 * listener) runs the given hook.
	 */
	private static final class HostTask implements Runnable, pHasChangeSupportHost {
		final pChangeSupportHost m_support = new pChangeSupportHost();
		private Runnable m_hook;

		HostTask(Runnable p_hook) {
			m_hook = p_hook;
			m_support.setContainer(this);
		}

		public void run() {
		}

		public pChangeSupportHost getChangeSupport() {
			Runnable i_hook = m_hook;
			m_hook = null;
			if (i_hook != null) {
				i_hook.run();
			}
			return m_support;
		}
	}

	/** The names of the events the queue reports, in order. */
	private static List<String> record(pSimpleList p_queue) {
		final List<String> i_events = Collections.synchronizedList(new ArrayList<String>());
		p_queue.addSimpleListListener(new pSimpleListListener() {
			public void added(pSimpleList p_list, Object p_data) { i_events.add("added"); }
			public void removed(pSimpleList p_list, Object p_data) { i_events.add("removed"); }
			public void cleared(pSimpleList p_list) { i_events.add("cleared"); }
			public void updated(pSimpleList p_list, Object p_data) { i_events.add("updated"); }
			public void closed(pSimpleList p_list) { }
		});
		return i_events;
	}

	@Test
	public void timedOfferReportsTheAddOnce() throws Exception {
		pPriorityBlockingQueue i_queue = new pPriorityBlockingQueue();
		List<String> i_events = record(i_queue);
		HostTask i_task = new HostTask(null);
		i_queue.offer(i_task, 1, TimeUnit.SECONDS);
		i_queue.poll();
		assertEquals("[added, removed]", i_events.toString());
		assertEquals(0, i_task.m_support.getPropertyChangeListeners().length);
	}

	/** A cleared element's later changes are no longer reported. */
	@Test
	public void clearedElementIsNoLongerWatched() {
		clearedElementIsNoLongerWatched(new pPriorityBlockingQueue());
	}

	/** drainTo, as an executor's shutdownNow uses it, reports each element removed. */
	@Test
	public void drainedElementIsReportedRemoved() {
		drainedElementIsReportedRemoved(new pPriorityBlockingQueue());
	}

	/**
	 * A worker takes the element just after it is queued, while the adding thread has not yet
	 * reported it: the add is still reported first and the element is left unwatched.
	 */
	@Test
	public void elementTakenAtOnceIsReportedAddedFirst() throws Exception {
		elementTakenAtOnceIsReportedAddedFirst(new pPriorityBlockingQueue());
	}

	// The three cases above, on either queue (pRunnableQueueTest runs them on its own).

	static <Q extends BlockingQueue<Runnable> & pSimpleList> void clearedElementIsNoLongerWatched(Q p_queue) {
		List<String> i_events = record(p_queue);
		HostTask i_task = new HostTask(null);
		p_queue.offer(i_task);
		p_queue.clear();
		i_task.m_support.firePropertyChange("progress", 1, 2);
		assertEquals("[added, cleared]", i_events.toString());
	}

	static <Q extends BlockingQueue<Runnable> & pSimpleList> void drainedElementIsReportedRemoved(Q p_queue) {
		List<String> i_events = record(p_queue);
		HostTask i_task = new HostTask(null);
		p_queue.offer(i_task);
		List<Runnable> i_drained = new ArrayList<Runnable>();
		assertEquals(1, p_queue.drainTo(i_drained));
		i_task.m_support.firePropertyChange("progress", 1, 2);
		assertEquals("[" + i_task + "]", i_drained.toString());
		assertEquals("[added, removed]", i_events.toString());
	}

	static <Q extends BlockingQueue<Runnable> & pSimpleList> void elementTakenAtOnceIsReportedAddedFirst(final Q p_queue) throws Exception {
		List<String> i_events = record(p_queue);
		final Thread i_worker = new Thread(() -> p_queue.poll());
		HostTask i_task = new HostTask(() -> {
			i_worker.start();
			try {
				i_worker.join(500);
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		});
		p_queue.offer(i_task);
		i_worker.join();
		assertEquals("[added, removed]", i_events.toString());
		assertEquals(0, i_task.m_support.getPropertyChangeListeners().length);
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
