package tv.selridor.fwrk.concurrent.util;

import static org.junit.Assert.assertEquals;

import java.util.Comparator;

import org.junit.Test;

import tv.selridor.fwrk.concurrent.util.pPriorityBlockingQueueTest.Task;

/**
 * The managed executors' waiting queue and the lists it hands out.
 */
public class pRunnableQueueTest {

	/** A cleared element's later changes are no longer reported. */
	@Test
	public void clearedElementIsNoLongerWatched() {
		pPriorityBlockingQueueTest.clearedElementIsNoLongerWatched(new pRunnableQueue());
	}

	/** drainTo, as an executor's shutdownNow uses it, reports each element removed. */
	@Test
	public void drainedElementIsReportedRemoved() {
		pPriorityBlockingQueueTest.drainedElementIsReportedRemoved(new pRunnableQueue());
	}

	/**
	 * A worker takes the element just after it is queued, while the adding thread has not yet
	 * reported it: the add is still reported first and the element is left unwatched.
	 */
	@Test
	public void elementTakenAtOnceIsReportedAddedFirst() throws Exception {
		pPriorityBlockingQueueTest.elementTakenAtOnceIsReportedAddedFirst(new pRunnableQueue());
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
