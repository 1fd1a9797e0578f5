/*
 * Runs as a FIFO LinkedBlockingQueue of Runnables that reports its changes to pSimpleListListener
 * objects. A successful offer, put, poll, take, remove or drain fires an added or removed event
 * after the library call returns, while clear fires a single cleared event. Elements that
 * implement pHasChangeSupportHost carry the shared m_listener while they are queued, which turns
 * their property changes into updated events. Listener lists are guarded by m_lock_listeners, and
 * close tells the listeners and then silences every later event.
 */
package tv.selridor.fwrk.concurrent.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pHasChangeSupportHost;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

public class pRunnableQueue extends LinkedBlockingQueue<Runnable> implements pSimpleList {
    private static final long serialVersionUID = -1979710157470624876L;

    /**
     * Guards the creation and the iteration of m_data_listeners; the queue's own monitor
     * separately orders adds against removed events.
     */
    private final Object m_lock_listeners = new Object();
    /**
     * Created on the first listener; null means nobody is listening.
     */
    private ArrayList<pSimpleListListener> m_data_listeners;
    /**
     * Set once by close and never reset.
     */
    private Boolean m_closed = Boolean.FALSE;

    /**
     * One shared instance, so the same object can later be removed from each element's change
     * support; the updated event carries the source's container, which can differ from the queued
     * element.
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
        // Integer.MAX_VALUE takes every element present, and super.drainTo bypasses this class's
        // drainTo, so no removed events fire, only the cleared event below.
        super.drainTo(i_cleared, Integer.MAX_VALUE);
        for (Runnable i_obj : i_cleared) {
            if (i_obj instanceof pHasChangeSupportHost) {
                ((pHasChangeSupportHost)i_obj).getChangeSupport().removePropertyChangeListener(m_listener);
            }
        }
        fireClearedEvent();
    }

    /**
     * The added event fires only when the element was really enqueued. A full bounded queue
     * returns false and fires nothing. Adding holds this queue's monitor, which
     * fireObjectRemovedEvent also takes, so an element taken at once is reported removed only
     * after it was reported added.
     */
    public synchronized boolean offer(Runnable o) {
        if (super.offer(o)) {
            fireObjectAddedEvent(o);
            return true;
        }
        return false;
    }

    /**
     * Returns false and fires nothing when no space frees up within the timeout.
     */
    public synchronized boolean offer(Runnable o, long timeout, TimeUnit unit) throws InterruptedException {
        if (super.offer(o, timeout, unit)) {
            fireObjectAddedEvent(o);
            return true;
        }
        return false;
    }

    /**
     * The library call runs outside the monitor; an empty queue gives null and no event.
     */
    public Runnable poll() {
        Runnable i_result = super.poll();

        if (i_result != null) {
            fireObjectRemovedEvent(i_result);
        }

        return i_result;
    }

    /**
     * A timeout gives null and no event.
     */
    public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
        Runnable i_result = super.poll(timeout, unit);

        if (i_result != null) {
            fireObjectRemovedEvent(i_result);
        }

        return i_result;
    }

    /**
     * If super.put is interrupted it throws before the event, so nothing is reported for an
     * element that never entered the queue.
     */
    public synchronized void put(Runnable o) throws InterruptedException {
        super.put(o);
        fireObjectAddedEvent(o);
    }

    /**
     * The event carries the argument o, not the stored element that equalled it.
     */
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
        // The elements are collected locally so c receives all of them before the first removed
        // event fires.
        ArrayList<Runnable> i_drained = new ArrayList<Runnable>();
        int i_result = super.drainTo(i_drained, maxElements);
        c.addAll(i_drained);
        for (Runnable i_obj : i_drained) {
            fireObjectRemovedEvent(i_obj);
        }
        return i_result;
    }

    /**
     * Blocks outside the monitor, so a waiting taker does not hold up adds.
     */
    public Runnable take() throws InterruptedException {
        Runnable i_result = super.take();

        if (i_result != null) {
            fireObjectRemovedEvent(i_result);
        }

        return i_result;
    }

    /**
     * Null and duplicate listeners are ignored, and after close no listener is accepted.
     */
    public void addSimpleListListener(pSimpleListListener p_listener) {
        if (p_listener == null) {
            return;
        }

        if (isClosed()) {
            return;
        }

        synchronized(m_lock_listeners) {
            if (m_data_listeners == null) {
                m_data_listeners = new ArrayList<pSimpleListListener>(1);
            }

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

    /**
     * m_listener is attached before the listeners hear of the add; callers that add hold the
     * queue's monitor while this runs.
     */
    protected void fireObjectAddedEvent(Object p_value) {
        if (isClosed()) {
            return;
        }

        if (p_value instanceof pHasChangeSupportHost) {
            ((pHasChangeSupportHost)p_value).getChangeSupport().addPropertyChangeListener(m_listener);
        }

        // Callbacks run while m_lock_listeners is held and iterate the live list, so a callback
        // must not add or remove list listeners on this queue.
        synchronized(m_lock_listeners) {
            if (m_data_listeners != null) {
                for (pSimpleListListener i_listener : m_data_listeners) {
                    i_listener.added(this, p_value);
                }
            }
        }
    }

    /**
     * After close, elements removed from the queue keep m_listener attached. It waits for an add
     * in progress, so the element's added event and listener come first.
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

    /**
     * Carries no elements; no removed events precede it for the cleared elements.
     */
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
     * A change whose source has no container is dropped.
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
     * A snapshot in queue order, head first.
     */
    public Object[] getObjectList() {
        return super.toArray();
    }

    /**
     * Without a comparator the copy stays in queue order; a comparator sorts only the copy.
     */
    public List<Object> getObjectList(Comparator<? super Object> p_comparator) {
        ArrayList<Object> i_result = new ArrayList<Object>(size());
        for (Object i_obj : super.toArray()) {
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
     * Listeners hear closed before m_closed is set, so events they cause from that callback still
     * go out; afterwards every fire method returns at once.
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
