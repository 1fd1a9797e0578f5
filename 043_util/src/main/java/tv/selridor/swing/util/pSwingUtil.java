/*
 * Gathers Swing-side helpers: fixed text colors plus nested thread, task, job-context and list
 * types that cooperate through pSwingObject properties. A pThread built around a pSwingObject
 * runnable stores itself under METADATA_THREAD, so a pRunnable can later call
 * pThread.isAborted(this) and find its thread through that property when it is not running on a
 * pThread; pausing and aborting are cooperative flags the task must poll. pDefaultSimpleList keeps
 * elements in a lazily created Vector with a cached object array, and pDefaultHashtableSimpleList
 * keys them in a Hashtable with an optional sorted vector kept in step on each change. Both lists
 * fire added, removed, updated and cleared events through their listener host, record a
 * last-modified time, and keep properties in a lazily created pDefaultSwingObject.
 */
package tv.selridor.swing.util;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.event.pDefaultErrorEventHandler;
import tv.selridor.ptools.event.pErrorEventHandler;
import tv.selridor.ptools.event.pHasErrorEventHandler;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pHasChangeSupportHost;
import tv.selridor.ptools.util.pHasEndTime;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasStartTime;
import tv.selridor.ptools.util.pHasTitle;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pSimpleListListenerHost;

/**
 * <p>
 * Extensions for Swing UI components.
 * </p>
 */
public class pSwingUtil {
    
    // Disallowed
    private pSwingUtil () {
        super ();
    }
    
    /**
     * Fixed colors, independent of look and feel: BLACK for enabled text and GRAY for disabled
     * text.
     */
    public static Color getTextColor () {
        return Color.BLACK;
    }
    
    public static Color getDisabledTextColor () {
        return Color.GRAY;
    }
    
    /**
     * Thread that carries an ID, a title and cooperative pause and abort flags; the flags only
     * take effect when the running code polls them through isThreadPaused and isAborted, since
     * nothing here interrupts or suspends it.
     */
    public static class pThread
        extends Thread

        implements pHasChangeSupportHost,
                   pHasID,
                   Comparable<pThread> {

        /**
         * Metadata key under which the constructor stores this thread in a pSwingObject runnable,
         * and under which isAborted looks it up again.
         */
        public final static String METADATA_THREAD = "metadata.thread";
        
        private String m_title;
        
        private final Object m_lock = new Object();
        
        private pChangeSupportHost m_host_changeSupport;
        
        private final String m_id;
        
        /**
         * Shared by all pThread instances to hand out IDs whenever the constructor receives a null
         * ID.
         */
        private static pLongUtil.pID m_id_next = new pLongUtil.pID();
        
        /**
         * Volatile because run sets it on the running thread while other threads read it through
         * running and compareTo.
         */
        private volatile boolean m_flag_running = false;
        /**
         * The capability flags gate pauseThread, resumeThread and abortThread; while a flag is
         * false the matching call is a no-op, so setCanPause or setCanAbort must be called first.
         */
        private boolean m_flag_canpause    = false;
        private boolean m_flag_paused      = false;
        private boolean m_flag_canabort    = false;
        private boolean m_flag_aborted     = false;
        
        public pThread (ThreadGroup p_group, Runnable p_runnable) {
            this (null, p_group, p_runnable);
        }
        
        /**
         * Registers this thread in the runnable's metadata when it is a {@link pSwingObject}.
         */
        public pThread (String p_id, ThreadGroup p_group, Runnable p_runnable) {
            super (p_group, p_runnable);
            // An explicit ID wins; otherwise the shared generator supplies the next one.
            m_id = (p_id != null) ? p_id : m_id_next.next();
            
            // This registration is what lets isAborted find the thread from the runnable when the
            // caller is not itself running on a pThread.
            if (p_runnable instanceof pSwingObject) {
                ((pSwingObject)p_runnable).putValue (METADATA_THREAD, this);
            }
        }
        
        public String getTitle () {
            return m_title;
        }
        
        public void setTitle (String p_title) {
            m_title = p_title;
        }
        
        public boolean canPause () {
            return m_flag_canpause;
        }
        
        public void setCanPause (boolean p_set) {
            m_flag_canpause = p_set;
        }
        
        public boolean canAbort () {
            return m_flag_canabort;
        }
        
        public void setCanAbort (boolean p_set) {
            m_flag_canabort = p_set;
        }
        
        /* (non-Javadoc)
         * @see tv.selridor.ptools.data.pHasID#getID()
         */
        @Override
        public String getID() {
            return m_id;
        }
        
        /* (non-Javadoc)
         * @see tv.selridor.ptools.util.pHasChangeSupportHost#getChangeSupport()
         */
        @Override
        public pChangeSupportHost getChangeSupport() {
            // Created lazily under m_lock so that concurrent first calls share one host, whose
            // container is set to this thread.
            synchronized (m_lock) {
                if (m_host_changeSupport == null) {
                    m_host_changeSupport = new pChangeSupportHost ();
                    m_host_changeSupport.setContainer (pThread.this);
                }
            }
            return m_host_changeSupport;
        }
        
        /**
         * Sort by...
         * 
         * 1. running state.
         * 2. id in numeric order.
         */
        @Override
        public int compareTo (final pThread o) {
            
            // Simple test
            try {
                // Running threads sort before stopped ones, regardless of their IDs.
                if (o.running() == false && running() == true) { return -1; }
                if (o.running() == true && running() == false) { return 1; }
                
                // Split comparison
                final long i_a = pLongUtil.parseLong (this.getID(), 10, -1L);
                final long i_b = pLongUtil.parseLong (o.getID(), 10, -1L);
                if (i_a < 0 || i_b < 0) {
                }
                else {
                    return (i_a < i_b) ? -1 : (i_a > i_b) ? 1 : 0;
                }
            }
            catch (Exception i_x) {
            }
            
            return this.getID().compareTo (o.getID());
        }
        
        @Override
        public void run () {
            // The flag is true only while the superclass run executes the runnable; the finally
            // block clears it even when the runnable throws.
            m_flag_running = true;
            try {
                super.run();
            }
            finally {
                m_flag_running = false;
            }
        }
        
        public boolean running () {
            return m_flag_running;
        }
        
        /**
         * Blocks the calling thread while this thread is paused.
         */
        public void isThreadPaused() throws InterruptedException {
            // Called by the task itself at points where it may stop; it waits on this thread
            // object's monitor until resumeThread clears the flag and notifies, and an interrupt
            // while waiting surfaces as InterruptedException.
            synchronized (this) {
                while (m_flag_paused) {
                    wait();
                }
            }
        }
        
        public void pauseThread () {
            if (canPause() == false) {
                return;
            }
            // Only sets the flag; the task stops at its next isThreadPaused call, not immediately.
            synchronized (this) {
                m_flag_paused = true;
            }
        }
        
        public void resumeThread () {
            if (canPause() == false) {
                return;
            }
            synchronized (this) {
                // Clearing the flag and notifying under the same monitor that isThreadPaused waits
                // on wakes a waiting caller, which then rechecks the flag in its loop.
                m_flag_paused = false;
                notify();
            }
        }
        
        public synchronized boolean isThreadAborted () {
            return m_flag_aborted;
        }
        
        public synchronized void abortThread () {
            if (canAbort() == false) {
                return;
            }
            // Aborting is one-way: nothing here resets the flag, so once set, isThreadAborted
            // stays true.
            m_flag_aborted = true;
        }
        
        /**
         * Checks the current thread, or else the thread registered in the runnable's metadata.
         */
        public static boolean isAborted (Object p_runnable) {
            // The current thread takes precedence: when the code runs on a pThread, that thread's
            // flag is returned even if the runnable registered a different one. Otherwise the
            // pThread stored under METADATA_THREAD is consulted, and any other case gives false.
            final Thread i_thread = Thread.currentThread();
            if (i_thread instanceof pThread) {
                return ((pThread)i_thread).isThreadAborted();
            }
            else if (p_runnable instanceof pSwingObject) {
                final Object i_th = ((pSwingObject)p_runnable).getValue (METADATA_THREAD);
                if (i_th instanceof pThread) {
                    return ((pThread)i_th).isThreadAborted();
                }
            }
            return false;
        }
        
    }// pThread
    
    /**
     * Vector of classes whose {@link #contains(Class)} also matches any superclass of the given class.
     */
    public static class pClassVector extends Vector<Class<?>> {
        
        private static final long serialVersionUID = -1583796223954255974L;
        
        public pClassVector () {
            // Initial capacity 1 and growth increment 1, so the backing array grows one slot at a
            // time.
            super (1, 1);
        }
        
        /**
         * Walks up the superclass chain. Example: with Number.class stored,
         * contains(Integer.class) misses Integer, then finds Number and returns true;
         * contains(String.class) checks String, then Object, reaches null and returns false.
         * Interfaces are not consulted.
         */
        public boolean contains (Class<?> p_class) {
            boolean i_result = super.contains (p_class);
            while (!i_result) {
                p_class = p_class.getSuperclass();
                if (p_class == null) {
                    return false;
                }
                i_result = super.contains (p_class);
            }
            return i_result;
        }
    }
    
    public interface pObjectFactory<K, V> {
        
        /**
         * @param p_key A key object used to reference or initialize the object.
         * @return An object to be used, or null.
         * <b>Check consistency between key type and type of the returned object yourself!.</b>
         */
        public V createInstance (K p_key);
    }
    
    /**
     * Abstract task whose subclasses implement run and read their inputs through getData; it also
     * carries output values, a title, start and end times, the Future it was submitted as, an
     * error handler and a Hashtable of string-keyed properties. When it is wrapped in a pThread,
     * the pThread constructor stores itself in these properties so the task can check
     * pThread.isAborted(this).
     */
    public static abstract class pRunnable extends pDefaultHasID implements Runnable, pHasChangeSupportHost, pSwingObject, pHasTitle, pHasStartTime, pHasEndTime, pHasErrorEventHandler {
        
        public static class pExecutionFailure
            extends Exception {

            private static final long serialVersionUID = 2299463068948355429L;

            public pExecutionFailure () {
                super ();
            }

        } // pRunnable.pExecutionFailure

        /**
         * Input array fixed at construction; the single-object constructors wrap their argument in
         * a one-element array.
         */
        private final Object[] m_data;
        
        /**
         * At most one of these two is non-null at a time, since each setOutputData overload clears
         * the other.
         */
        private Object m_data_output;
        private Object[] m_data_outputs;
        
        private String m_title;
        
        private final Object m_lock = new Object();
        
        private pChangeSupportHost m_host_changeSupport;
        
        private Hashtable<String, Object> m_data_values;
        
        /**
         * Both stay -1 until setStartTime or setEndTime is called; nothing in this class calls
         * those setters itself.
         */
        private long m_start_time = -1;
        private long m_end_time   = -1;
        
        private Future<?> m_data_future;
        
        /**
         * Starts as a default handler; setErrorEventHandler replaces it with whatever it is given,
         * including null.
         */
        private pErrorEventHandler m_data_error_handler = new pDefaultErrorEventHandler();
        
        public pRunnable (Object[] p_data) {
            // Constructors without an ID use the literal ID default, so all such tasks share that
            // ID.
            this ("default", p_data);
        }
        
        public pRunnable (final Object p_data) {
            this ("default", new Object[] { p_data });
        }
        
        public pRunnable (String p_id, Object[] p_data) {
            super (p_id);
            m_data = p_data;
        }
        
        public pRunnable (String p_id, final Object p_data) {
            super (p_id);
            m_data = new Object[] { p_data };
        }
        
        @Override
        public String getTitle () {
            return m_title;
        }
        
        @Override
        public void setTitle (String p_title) {
            m_title = p_title;
        }

        public Future<?> getFuture () {
            return m_data_future;
        }

        public void setFuture (Future<?> p_future) {
            m_data_future = p_future;
        }
        
        public void setOutputData (Object p_data) {
            m_data_output = p_data;
            m_data_outputs = null;
        }
        
        public void setOutputData (Object[] p_data) {
            m_data_output = null;
            m_data_outputs = p_data;
        }
        
        /**
         * <p>
         * Output data.
         * </p>
         */
        public Object getOutputData (final int p_index) {
            // A single output answers only index 0. Example: after setOutputData("x"), index 0
            // gives x and index 1 gives null; after setOutputData(new Object[]{a, b}), index 1
            // gives b and index 2 or -1 gives null.
            if (m_data_output != null) {
                if (p_index == 0) {
                    return m_data_output;
                }
            }
            if (m_data_outputs != null) {
                return (p_index >= 0 && p_index < m_data_outputs.length) ? m_data_outputs [p_index] : null;
            }
            return null;
        }
        
        @Override
        public pErrorEventHandler getErrorEventHandler () {
            return m_data_error_handler;
        }
        
        @Override
        public void setErrorEventHandler (pErrorEventHandler p_handler) {
            m_data_error_handler = p_handler;
        }
        
        /* (non-Javadoc)
         * @see tv.selridor.ptools.util.pHasChangeSupportHost#getChangeSupport()
         */
        @Override
        public pChangeSupportHost getChangeSupport() {
            synchronized (m_lock) {
                if (m_host_changeSupport == null) {
                    // The anonymous host turns on its fire-without-listeners setting whenever a
                    // listener is added while that setting is off, then registers the listener as
                    // usual.
                    m_host_changeSupport = new pChangeSupportHost() {
                        @Override
                        public void addPropertyChangeListener (PropertyChangeListener p_listener) {
                            if (this.isFireEnabledForChangeEventsWithoutListeners() == false) {
                                this.setFireEnabledForChangeEventsWithoutListeners (true);
                            }
                            super.addPropertyChangeListener (p_listener);
                        }
                    };
                    m_host_changeSupport.setContainer (pRunnable.this);
                }
            }
            return m_host_changeSupport;
        }

        public Object[] getData () {
            return m_data;
        }
        
        /**
         * Bounds-checked: a null input array or an index outside it returns null instead of
         * throwing.
         */
        public Object getData (final int p_index) {
            final Object[] i_in = getData();
            return (i_in != null && p_index >= 0 && p_index < i_in.length) ? i_in [p_index] : null;
        }
        
        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public abstract void run ();
        
        /* (non-Javadoc)
         * @see tv.selridor.swing.util.pSwingObject#getValue(java.lang.CharSequence)
         */
        @Override
        public Object getValue (CharSequence p_key) {
            return (m_data_values != null) ? m_data_values.get (p_key) : null;
        }
        
        /* (non-Javadoc)
         * @see tv.selridor.swing.util.pSwingObject#putValue(java.lang.String, java.lang.Object)
         */
        @Override
        public Object putValue (String p_key, Object p_value) {
            // The Hashtable is created on first put and rejects null keys and values with a
            // NullPointerException, so a null value cannot be used to remove a property here.
            if (m_data_values == null) {
                m_data_values = new Hashtable<String, Object>();
            }
            return m_data_values.put (p_key, p_value);
        }
        
        /**
         * Optional method. Not used by default implementation.
         */
        @Override
        public void addPropertyChangeListener(PropertyChangeListener p_listener) {
        }
        
        /* (non-Javadoc)
         * @see javax.swing.Action#removePropertyChangeListener(java.beans.PropertyChangeListener)
         * 
         * Optional method. Not used by default implementation.
         */
        @Override
        public void removePropertyChangeListener(PropertyChangeListener p_listener) {
        }
        
        /**
         * Poor way to identify properties represented with string keys.
         */
        public Set<String> getKeys () {
            // Returns the Hashtable's live key view, so later puts show up in it; with no
            // properties yet, a shared empty set is returned.
            return m_data_values != null ? m_data_values.keySet() : pString.STRINGS_EMPTY_SET;
        }

        /* (non-Javadoc)
         * @see tv.selridor.ptools.util.pHasStartTime#getStartTime()
         */
        @Override
        public long getStartTime() {
            return m_start_time;
        }

        /* (non-Javadoc)
         * @see tv.selridor.ptools.util.pHasStartTime#setStartTime(long)
         */
        @Override
        public void setStartTime(final long p_time) {
            m_start_time = p_time;
        }

        /* (non-Javadoc)
         * @see tv.selridor.ptools.util.pHasEndTime#getEndTime()
         */
        @Override
        public long getEndTime() {
            return m_end_time;
        }

        /* (non-Javadoc)
         * @see tv.selridor.ptools.util.pHasEndTime#setEndTime(long)
         */
        @Override
        public void setEndTime(final long p_time) {
            m_end_time = p_time;
        }

    }// pSwingUtil.pRunnable

    /**
     * <p>
     * Default, trivial implementation of {@link pJobContext}.
     * </p>
     */
    public static class pJobContext_Default implements pJobContext {
        
        /**
         * True means continue; stop sets it false and start resets it, so one context can be
         * restarted. The atomic flag lets a worker poll stopped while another thread calls stop.
         */
        private final AtomicBoolean i_continue = new AtomicBoolean (true);
        
        private String m_data_status;
        
        /* (non-Javadoc)
         * @see tv.selridor.swing.util.pSwingUtil.pJobContext#stopped()
         */
        @Override
        public boolean stopped() {
            return !i_continue.get();
        }
        
        /* (non-Javadoc)
         * @see tv.selridor.swing.util.pSwingUtil.pJobContext#start()
         */
        @Override
        public void start() {
            i_continue.set (true);
            setStatus ("Starting...");
        }
        
        /* (non-Javadoc)
         * @see tv.selridor.swing.util.pSwingUtil.pJobContext#stop()
         */
        @Override
        public void stop() {
            i_continue.set (false);
            setStatus ("Stopped by user...");
        }
        
        /**
         * Status reads and writes share this object's monitor, so a status set by one thread is
         * visible to another.
         */
        @Override
        public synchronized void setStatus (String p_status) {
            m_data_status = p_status;
        }

        @Override
        public synchronized String getStatus () {
            return m_data_status;
        }
    }
    
    public static interface pJobContext {
        
        public void start ();
        
        public void stop ();
        
        public boolean stopped ();
        
        public String getStatus ();
        
        public void setStatus (String p_status);
        
    }
    
    public static interface pObserver<T> {
        
        public void finished (final T p_result, Object p_data);
        
    }// pSwingUtil.pObserver
    
    /**
     * <p>
     * Iterable contract not specified by default. You can override the {@link #values()} method to specify for instance a <em>weak values()</em> implementation (remember to add {@link Iterable} to inherited type variable, transparent to users...)
     * </p>
     * 
     * @param <T> Your type of the objects in the list.
     * @see #addElement(Object, boolean)
     */
    public static class pDefaultSimpleList <T>
        extends pSimpleListListenerHost
        implements pSwingObject {
        
        /**
         * Created lazily by ensureCapacity on the first add or insert; every read method treats
         * null as an empty list.
         */
        private Vector<T> m_data;
        
        /**
         * Cache for getObjectList: after each change cacheArray makes it a one-element array when
         * size is 1 and null otherwise, and getObjectList fills it lazily for larger lists.
         */
        private Object[] m_data_array;
        
        /**
         * @see #lastModified()
         */
        private long m_lastModified = System.currentTimeMillis();
        
        /**
         * OPTIONAL
         */
        protected pSwingObject m_data_metadata;
        
        public pDefaultSimpleList() {
            this (null);
        }
        
        public pDefaultSimpleList (final String p_id) {
            super (p_id);
        }
        
        /**
         * The capacity is not used.
         */
        public pDefaultSimpleList(int initCapacity) {
        }
        
        /**
         * Create and/or return object for storing presentation properties, annotations, metadata identification...
         */
        public pSwingObject getMetaData() {
            // Created on first call; getValue and putValue avoid calling this when nothing is
            // stored, so a list that is never given properties has no metadata object.
            if (m_data_metadata == null) {
                m_data_metadata = new pDefaultSwingObject();
            }
            return m_data_metadata;
        }

        public void ensureCapacity (int c) {
            // Values below 1 are ignored, so the backing vector is never created with zero
            // capacity here.
            if (c < 1) { return; }
            if (m_data == null) {
                m_data = new Vector<T>(c);
            }
            else {
                m_data.ensureCapacity(c);
            }
        }
        
        /**
         * Return the time (Epoch Time) when this list was last modified (ie elements added, removed or cleared).
         */
        public long lastModified() {
            return m_lastModified;
        }

        public void addElement (final T p_value) {
            addElement (p_value, false);
        }
        
        private void cacheArray () {
            if (m_data == null) {
                m_data_array = null;
            }
            else {
                // For size 1 the existing one-slot array is reused and refreshed; any other size
                // drops the cache. Example: adding a second element sets it to null, and removing
                // back down to one element builds it again.
                if (m_data.size() == 1) {
                    if (m_data_array != null && m_data_array.length == 1) {
                        m_data_array[0] = m_data.firstElement();
                    }
                    else {
                        m_data_array = new Object[] { m_data.firstElement() };
                    }
                }
                else {
                    m_data_array = null;
                }
            }
        }
        
        /**
         * @see #addElement(Object)
         */
        public void addElement (final T p_value, final boolean p_loading) {
            ensureCapacity (1);
            m_data.addElement (p_value);
            cacheArray();
            // With p_loading true the element is stored silently, with no added event and no
            // change to lastModified, so bulk loads can skip per-element notifications.
            if (p_loading == false) {
                fireObjectAddedEvent (p_value);
                updated();
            }
        }
        
        public void insertElementAt (T p_value, int p_pos) {
            ensureCapacity (1);
            // Vector throws ArrayIndexOutOfBoundsException when p_pos is negative or greater than
            // the size, before the cache or any event is touched.
            m_data.insertElementAt (p_value, p_pos);
            cacheArray();
            fireObjectAddedEvent (p_value);
            updated();
        }
        
        public int indexOf (T p_value) {
            return (m_data == null) ? -1 : m_data.indexOf (p_value);
        }
        
        public T elementAt (int p_index) {
            return (m_data == null) ? null : m_data.elementAt (p_index);
        }
        
        /**
         * A vector that exists but is empty makes firstElement and lastElement throw
         * NoSuchElementException, so null comes back only before the first add.
         */
        public T firstElement() {
            return (m_data == null) ? null : m_data.firstElement();
        }
        
        public T lastElement() {
            return (m_data == null) ? null : m_data.lastElement();
        }
        
        public void updateElement (final T p_value) {
            // Fires an update event only for elements already in the list and leaves lastModified
            // unchanged.
            if (contains (p_value)) {
                fireUpdatedEvent (p_value);
            }
        }
        
        public boolean removeElement (T p_value) {
            if (m_data == null) { return false; }
            final boolean i_result = m_data.removeElement (p_value);
            if (i_result == true) {
                cacheArray();
                fireObjectRemovedEvent (p_value);
                updated();
            }
            return i_result;
        }
        
        public void removeElementAt (int p_index) {
            if (m_data == null) { return; }
            // The element is read before removal so the removed event can carry it; an invalid
            // index throws before anything changes.
            final T i_value = m_data.elementAt (p_index);
            m_data.removeElementAt (p_index);
            cacheArray();
            fireObjectRemovedEvent (i_value);
            updated();
        }
        
        public void clear() {
            if (m_data == null) { return; }
            m_data.clear();
            cacheArray();
            fireClearedEvent();
            updated();
        }
        
        public boolean contains (T p_value) {
            return (m_data == null) ? false : m_data.contains (p_value);
        }
        
        public Collection<T> values() {
            // The backing vector itself is returned when it exists, so changes made through it
            // skip events and the array cache; before the first add a fresh empty vector is
            // returned that is not connected to the list.
            return (m_data == null) ? new Vector<T>() : m_data;
        }
        
        /**
         * <p>
         * Uses the cached Object array.
         * </p>
         * 
         * @see #m_data
         */
        @SuppressWarnings("unchecked")
        public Object[] getObjectList() {
            // Sizes 0 and 1 return without copying: the shared empty array, or the one-element
            // cache kept by cacheArray. Larger lists build the array once and reuse it until the
            // next change nulls it, so callers share the returned array and writing into it alters
            // the cache.
            if (m_data == null) { return pObject.OBJECTS_EMPTY_ARRAY; }
            switch (m_data.size()) {
                case 0: {
                    return pObject.OBJECTS_EMPTY_ARRAY;
                }
                case 1: {
                    return m_data_array;
                }
                default: {
                    return (m_data_array != null) ? m_data_array : (m_data_array = m_data.toArray (pObject.OBJECTS_EMPTY_ARRAY));
                }
            }
        }
        
        /**
         * Actually overloading {@link Collection#toArray()}.
         */
        public Object[] toArray() {
            if (m_data == null) {
                // The runtime type is Object[], whatever T is, so it is declared as such.
                return pObject.OBJECT_EMPTY_LIST.toArray();
            }
            return m_data.toArray();
        }
        
        /**
         * <p>
         * NOTE: consider removing method based on mechanism for caching lists to support deprecation.
         * </p>
         */
        public List<Object> getObjectList (Comparator p_comparator) {
            // Unlike the array form, this builds a new list on each call for sizes above 1; the
            // comparator is applied only then, and size 1 returns an immutable singleton.
            if (m_data == null) { return pObject.OBJECT_EMPTY_LIST; }
            switch (m_data.size()) {
                case 0:
                    return pObject.OBJECT_EMPTY_LIST;

                case 1:
                    return Collections.singletonList ((Object)m_data.get(0));
                
                default:
                    if (p_comparator != null) {
                        final ArrayList<Object> i_sorted = new ArrayList<Object>(m_data);
                        Collections.sort (i_sorted, p_comparator);
                        return i_sorted;
                    }
                    return new ArrayList<Object>(m_data);
            }
        }

        public int size() {
            return (m_data == null) ? 0 : m_data.size();
        }
        
        /**
         * Reordering refreshes the array cache but does not call updated, so lastModified tracks
         * only adds, inserts, removals and clears.
         */
        public void shuffle() {
            if (m_data != null) {
                Collections.shuffle (m_data);
                cacheArray();
            }
        }

        public void sort (Comparator<? super T> c) {
            if (m_data != null) {
                Collections.sort (m_data, c);
                cacheArray();
            }
        }
        
        public void setElementAt (T value, int p_pos) {
            if (m_data != null) {
                m_data.setElementAt (value, p_pos);
                cacheArray();
            }
        }
        
        /* (non-Javadoc)
         * @see tv.selridor.swing.util.pSwingObject#getValue(java.lang.CharSequence)
         */
        public Object getValue (CharSequence p_key) {
            // Reads do not create the metadata object; with none yet, every key gives null.
            return (m_data_metadata == null) ? null : getMetaData().getValue (p_key);
        }
        
        /* (non-Javadoc)
         * @see tv.selridor.swing.util.pSwingObject#putValue(java.lang.String, java.lang.Object)
         */
        public Object putValue (String p_key, Object p_value) {
            // Removing from absent metadata returns null without creating anything; any other put
            // creates the metadata object first.
            if (p_value == null && m_data_metadata == null) { return null; }
            return getMetaData().putValue (p_key, p_value);
        }
        
        protected void updated() {
            m_lastModified = System.currentTimeMillis();
        }
        
    }// pSwingUtil.pDefaultSimpleList
    
    /**
     * <p>
     * List backed by a Hashtable, with an optional sorted view of the values.
     * </p>
     */
    public static class pDefaultHashtableSimpleList <K, V>
        extends pSimpleListListenerHost
        implements pSwingObject, pHasLastModified {
        
        /**
         * Never null after construction, since each constructor creates it.
         */
        private Hashtable<K, V> m_data;
        
        private long m_data_last_modified = System.currentTimeMillis();

        /**
         * Checked by put, remove, clear and putValue, which return early when it is true; putFast
         * and the protected Impl methods do not check it.
         */
        private boolean m_data_readonly = false;
        
        private pDefaultSwingObject m_data_metadata;
        
        private boolean m_contains_duplicates = false;
        
        /**
         * Optional
         */
        private Comparator m_sorter;
        
        /**
         * Optional. Set when any sorter defined.
         */
        private Vector<V> m_values_sorted;
        
        /**
         * Creates a modifiable list.
         * 
         * @see #isReadOnly()
         */
        public pDefaultHashtableSimpleList () {
            this (false);
        }
        
        /**
         * This constructor leaves the list modifiable.
         */
        public pDefaultHashtableSimpleList (int initialCapacity) {
            m_data = new Hashtable<K, V>(initialCapacity);
        }
        
        public pDefaultHashtableSimpleList (boolean p_readonly) {
            m_data_readonly = p_readonly;
            m_data = new Hashtable<K, V>();
        }
        
        /**
         * Passing null clears the comparator and drops the sorted vector built earlier.
         */
        public void setComparator (Comparator p_sorter) {
            m_sorter = p_sorter;
            
            // Note: unmodifiable views & immutable lists
            //
            if (m_sorter != null) {
                
                // An existing sorted vector is kept and simply re-sorted with the new comparator;
                // only when there is none yet is it built from the current values.
                if (m_values_sorted == null) {
                    if (m_data != null) {
                        m_values_sorted = new Vector<V> (m_data.values());
                    }
                    else {
                        m_values_sorted = new Vector<V>();
                    }
                }
                Collections.sort (m_values_sorted, m_sorter);
                
            }
            else {
                m_values_sorted = null;
            }
        }
        
        /**
         * <p>
         * Read only reference method.
         * NOTE: Not used internally. Not updated internally.
         * </p>
         * 
         * @see #m_contains_duplicates
         */
        public boolean containsDuplicates () {
            return m_contains_duplicates;
        }
        
        public void containsDuplicates (boolean p_set) {
            m_contains_duplicates = p_set;
        }
        
        
        /**
         * Current properties.
         */
        public pDefaultSwingObject getMetaData() {
            if (m_data_metadata == null) {
                m_data_metadata = new pDefaultSwingObject();
            }
            return m_data_metadata;
        }
        
        /**
         * <p>
         * Read-only method.
         * </p>
         */
        public boolean isReadOnly () {
            return m_data_readonly;
        }
        
        /**
         * Return the time (Epoch Time) when this list was last modified (ie elements added, deleted)
         */
        @Override
        public long lastModified() {
            return m_data_last_modified;
        }
        
        public V get (final K p_key) {
            return m_data.get (p_key);
        }
        
        /**
         * <p>
         * NOTE: Does not fire events.
         * </p>
         */
        public void putFast (final K p_key, final V p_value) {
            // Example with a sorted view: replacing key k's value 5 with 3 removes 5 from the
            // vector, adds 3 and re-sorts, so the view stays in step with the table. Vector.remove
            // deletes only the first equal value, so when several keys hold equal values just one
            // copy is removed.
            final boolean i_contains = m_data.containsKey (p_key);
            final V i_old = m_data.put (p_key, p_value);
            if (m_values_sorted != null) {
                if (i_contains) {
                    m_values_sorted.remove (i_old);
                }
                m_values_sorted.add (p_value);
                Collections.sort (m_values_sorted, m_sorter);
            }
        }
        
        /**
         * Fires event to listeners.
         */
        public void put (final K p_key, final V p_value) {
            if (isReadOnly()) { return; }
            putImpl (p_key, p_value);
        }
        
        /**
         * <p>
         * Causes {@link #fireObjectAddedEvent(Object)} into various variations.
         * </p>
         */
        protected void putImpl (final K p_key, final V p_value) {
            // Storage first, then the added event, then the timestamp; replacing a key's value
            // also fires an added event, not an update.
            putFast (p_key, p_value);
            fireObjectAddedEvent (p_value);
            updated();
        }
        
        /**
         * Fires event to listeners.
         */
        public V remove (final K p_key) {
            if (isReadOnly()) { return null; }
            return removeImpl (p_key);
        }
        
        protected V removeImpl (final K p_key) {
            // A missing key gives null, which fires no event and leaves lastModified unchanged.
            final V i_value = m_data.remove (p_key);
            if (m_values_sorted != null) {
                m_values_sorted.remove (i_value);
            }
            if (i_value != null) {
                fireObjectRemovedEvent (i_value);
                updated();
            }
            return i_value;
        }
    
        /**
         * Fires event to listeners.
         */
        public void clear() {
            if (isReadOnly()) { return; }
            clearImpl();
        }
        
        /**
         * <p>
         * Causes {@link #fireClearedEvent()} and {@link #updated()}
         * </p>
         */
        protected void clearImpl() {
            // Unlike removeImpl, the cleared event and timestamp update happen even when the table
            // was already empty.
            m_data.clear();
            if (m_values_sorted != null) {
                m_values_sorted.clear();
            }
            fireClearedEvent();
            updated();
        }

        /**
         * Return read only access to keys.
         */
        public Set<K> keySet() {
            return m_data.keySet();
        }
        
        /**
         * Ordering among values is not required just because key mappings are implemented internally via a Hashtable. For instance, an internal Vector with values can activate see {@link #getObjectList()}.
         */
        public Collection<V> values() {
            return m_data.values();
        }
        
        /**
         * <p>
         * NOTE: Override this method in subclasses with very large lists (or just adapt internal solutions).
         * </p>
         */
        @Override
        public Object[] getObjectList() {
            // With a comparator set, the sorted vector gives a fresh array in comparator order;
            // otherwise the order is whatever the Hashtable's value view yields.
            return (m_values_sorted != null) ? m_values_sorted.toArray (pObject.OBJECTS_EMPTY_ARRAY) : m_data.values().toArray (pObject.OBJECTS_EMPTY_ARRAY);
        }
        
        /**
         * <p>
         * Caching is not performed...
         * </p>
         */
        @Override
        public List<Object> getObjectList (Comparator p_comparator) {
            // Sorts a fresh copy on each call and leaves the stored sorted view untouched.
            if (p_comparator != null) {
                final ArrayList<Object> i_sorted = new ArrayList<Object>(m_data.values());
                Collections.sort (i_sorted, p_comparator);
                return i_sorted;
            }
            return new ArrayList<Object>(m_data.values());
        }
        
        public int size() {
            return m_data.size();
        }

        public boolean containsKey (K key) {
            return m_data.containsKey (key);
        }

        public boolean containsValue(V value) {
            return m_data.containsValue (value);
        }
        
        /* (non-Javadoc)
         * @see tv.selridor.swing.util.pSwingObject#getValue(java.lang.CharSequence)
         */
        @Override
        public Object getValue (final CharSequence p_key) {
            // Unlike the Vector-backed list, reads here create the metadata object on first use.
            return getMetaData().getValue (p_key);
        }
        
        /* (non-Javadoc)
         * @see tv.selridor.swing.util.pSwingObject#putValue(java.lang.String, java.lang.Object)
         */
        @Override
        public Object putValue (final String p_key, final Object p_value) {
            // Read-only lists ignore property writes and return null, while getValue still works.
            if (isReadOnly()) { return null; }
            return getMetaData().putValue (p_key, p_value);
        }
        
        public void updated (V p_value) {
            if (p_value == null) { return; }
            // containsValue scans all values, so this costs time linear in the list size; values
            // not in the list fire nothing.
            if (!containsValue (p_value)) { return; }
            fireUpdatedEvent (p_value);
        }
        
        /**
         * @see #lastModified()
         */
        public void updated() {
            // Called by putImpl, removeImpl and clearImpl; putFast and updated(V) leave the
            // timestamp alone.
            m_data_last_modified = System.currentTimeMillis();
        }
        
    }// pSwingUtil.pDefaultHashtableSimpleList
    
}
