package tv.selridor.fwrk.concurrent.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pHasChangeSupportHost;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

/**
 * Priority queue of Runnables that reports every successful add, removal and clear to registered
 * pSimpleListListeners, plus property changes of queued elements that implement
 * pHasChangeSupportHost.
 */
public class pPriorityBlockingQueue extends PriorityBlockingQueue<Runnable> implements pSimpleList {
    private static final long serialVersionUID = -7837204710005230843L;

    private final Object m_lock_listeners = new Object();
    private ArrayList<pSimpleListListener> m_data_listeners;
    private Boolean m_closed = Boolean.FALSE;

    /**
     * Comparable elements keep their order; any other element, such as the executors' DO_NOTHING
     * marker, ties with the rest (natural ordering would refuse it).
     */
    public pPriorityBlockingQueue() {
        super(11, new Comparator<Runnable>() {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            public int compare(Runnable a, Runnable b) {
                return (a instanceof Comparable && b instanceof Comparable) ? ((Comparable)a).compareTo(b) : 0;
            }
        });
    }

    /**
     * Turns a property change on a queued element into an updated event for the container reported
     * by its change support host.
     */
    private final PropertyChangeListener m_listener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            fireUpdatedEvent(((pChangeSupportHost)evt.getSource()).getContainer());
        }
    };

    /**
     * The elements are drained rather than dropped, so the element listener can be detached from
     * each of them.
     */
    public synchronized void clear() {
        ArrayList<Runnable> i_cleared = new ArrayList<Runnable>();
        super.drainTo(i_cleared, Integer.MAX_VALUE);
        for (Runnable i_obj : i_cleared) {
            if (i_obj instanceof pHasChangeSupportHost) {
                ((pHasChangeSupportHost)i_obj).getChangeSupport().removePropertyChangeListener(m_listener);
            }
        }
        fireClearedEvent();
    }

    /**
     * The event fires only after the element is really in the queue, so listeners can already see
     * it there. Adding holds this queue's monitor, which fireObjectRemovedEvent also takes, so an
     * element taken at once is reported removed only after it was reported added.
     */
    public synchronized boolean offer(Runnable o) {
        if (super.offer(o)) {
            fireObjectAddedEvent(o);
            return true;
        }
        return false;
    }

    /**
     * This queue is unbounded, so the library offer never waits and the timeout has no effect.
     * The library timed offer hands the element to offer, which fires the event itself, so the
     * library single-argument offer is called here.
     */
    public synchronized boolean offer(Runnable o, long timeout, TimeUnit unit) {
        if (super.offer(o)) {
            fireObjectAddedEvent(o);
            return true;
        }
        return false;
    }

    public Runnable poll() {
        Runnable i_result = super.poll();

        if (i_result != null) {
            fireObjectRemovedEvent(i_result);
        }

        return i_result;
    }

    public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
        Runnable i_result = super.poll(timeout, unit);

        if (i_result != null) {
            fireObjectRemovedEvent(i_result);
        }

        return i_result;
    }

    /**
     * The library put hands the element to offer, which fires the event itself, so the library
     * offer is called here. It never blocks because the queue is unbounded, so the added event
     * follows at once.
     */
    public synchronized void put(Runnable o) {
        super.offer(o);
        fireObjectAddedEvent(o);
    }

    public boolean remove(Object o) {
        if (super.remove(o)) {
            fireObjectRemovedEvent(o);
            return true;
        }
        return false;
    }

    /**
     * The library drainTo takes the elements out directly, and the one-argument drainTo comes
     * here, so each element drained is reported removed here.
     */
    public int drainTo(Collection<? super Runnable> c, int maxElements) {
        ArrayList<Runnable> i_drained = new ArrayList<Runnable>();
        int i_result = super.drainTo(i_drained, maxElements);
        c.addAll(i_drained);
        for (Runnable i_obj : i_drained) {
            fireObjectRemovedEvent(i_obj);
        }
        return i_result;
    }

    /**
     * take blocks until an element is available, so a removed event fires for every return.
     */
    public Runnable take() throws InterruptedException {
        Runnable i_result = super.take();

        if (i_result != null) {
            fireObjectRemovedEvent(i_result);
        }

        return i_result;
    }

    public void addSimpleListListener(pSimpleListListener p_listener) {
        if (p_listener == null) {
            return;
        }

        // Once closed, new listeners are ignored.
        if (isClosed()) {
            return;
        }

        synchronized(m_lock_listeners) {
            if (m_data_listeners == null) {
                m_data_listeners = new ArrayList<pSimpleListListener>(1);
            }

            // A listener registered twice is still notified only once per event.
            if (!m_data_listeners.contains(p_listener)) {
                m_data_listeners.add(p_listener);
            }
        }
    }

    public void removeSimpleListListener(pSimpleListListener p_listener) {
        if (p_listener == null) {
            return;
        }

        synchronized(m_lock_listeners) {
            if (m_data_listeners == null) {
                return;
            }

            m_data_listeners.remove(p_listener);
        }
    }

    protected void fireObjectAddedEvent(Object p_value) {
        if (isClosed()) {
            return;
        }

        // Attaching here and detaching on removal limits updated events to elements currently in
        // the queue.
        if (p_value instanceof pHasChangeSupportHost) {
            ((pHasChangeSupportHost)p_value).getChangeSupport().addPropertyChangeListener(m_listener);
        }

        // Listeners run while this lock is held, so a listener that adds or removes listeners from
        // inside a callback on this queue will fail the iteration.
        synchronized(m_lock_listeners) {
            if (m_data_listeners != null) {
                for (pSimpleListListener i_listener : m_data_listeners) {
                    i_listener.added(this, p_value);
                }
            }
        }
    }

    /**
     * After close no removed events fire and element listeners are no longer detached. It waits
     * for an add in progress, so the element's added event and listener come first.
     */
    protected synchronized void fireObjectRemovedEvent(Object p_value) {
        if (isClosed()) {
            return;
        }

        if (p_value instanceof pHasChangeSupportHost) {
            ((pHasChangeSupportHost)p_value).getChangeSupport().removePropertyChangeListener(m_listener);
        }

        synchronized(m_lock_listeners) {
            if (m_data_listeners != null) {
                for (pSimpleListListener i_listener : m_data_listeners) {
                    i_listener.removed(this, p_value);
                }
            }
        }
    }

    protected void fireClearedEvent() {
        if (isClosed()) {
            return;
        }

        synchronized(m_lock_listeners) {
            if (m_data_listeners != null) {
                for (pSimpleListListener i_listener : m_data_listeners) {
                    i_listener.cleared(this);
                }
            }
        }
    }

    /**
     * A null container from the change support host yields no event.
     */
    protected void fireUpdatedEvent(Object p_value) {
        if (p_value == null) {
            return;
        }
        if (isClosed()) {
            return;
        }

        synchronized(m_lock_listeners) {
            if (m_data_listeners != null) {
                for (pSimpleListListener i_listener : m_data_listeners) {
                    i_listener.updated(this, p_value);
                }
            }
        }
    }

    /**
     * The library toArray is not in priority order, so the copy is sorted by the queue's own
     * comparator, which also takes elements that are not Comparable (the DO_NOTHING marker).
     */
    public Object[] getObjectList() {
        Runnable[] i_result = super.toArray(new Runnable[0]);
        Arrays.sort(i_result, comparator());
        return i_result;
    }

    public List<Object> getObjectList(Comparator<? super Object> p_comparator) {
        ArrayList<Object> i_result = new ArrayList<Object>(size());
        for (Object i_obj : getObjectList()) {
            i_result.add(i_obj);
        }
        if (p_comparator != null) {
            i_result.sort(p_comparator);
        }
        return i_result;
    }

    public boolean isClosed() {
        return m_closed;
    }

    /**
     * Listeners get closed before the flag is set. From then on every fire method returns early.
     */
    public synchronized void close() {
        synchronized(m_lock_listeners) {
            if (m_data_listeners != null) {
                for (pSimpleListListener i_listener : m_data_listeners) {
                    i_listener.closed(this);
                }
            }
        }

        m_closed = Boolean.TRUE;
    }
}
