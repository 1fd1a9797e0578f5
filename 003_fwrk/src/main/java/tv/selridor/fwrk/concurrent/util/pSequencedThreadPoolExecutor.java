/*
 * Runs submitted runnables on a thread pool whose queue can be paused, and keeps tasks that share
 * a sequencing ID from running at the same time. execute wraps each runnable in a pRunnable and,
 * when given a task ID, registers it so contains and remove can find it. beforeExecute marks the
 * first task of a sequence as executing. A later task with the same sequencing ID that starts
 * meanwhile is copied onto a pending list, and its own run is disabled. The executing task's
 * afterExecute then runs those copies one by one on the same worker thread before it releases the
 * sequence. pause and resume toggle the queue wrapper, which take and the poll methods consult.
 */
package tv.selridor.fwrk.concurrent.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.data.pHasSequencingID;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pHasEndTime;
import tv.selridor.ptools.util.pHasStartTime;
import tv.selridor.ptools.util.pHasTitle;
import tv.selridor.ptools.util.pHasValues;

/**
 * Sequence-based threadpool executor of runnables.
 */
public class pSequencedThreadPoolExecutor extends pManagedThreadPoolExecutor
{
  /**
   * Trace category passed to every debug and error message written by this executor and its
   * runnable wrapper.
   */
  public static final String TRACE_PREFIX = "Executor";

// Private class(es)
  private static class pBlockingQueue implements BlockingQueue<Runnable>
  // BlockingQueue that could be paused
  {
    /**
     * Underlying queue that holds the tasks; every call except take and the poll variants passes
     * straight through, so the paused flag only affects how workers fetch tasks.
     */
    private BlockingQueue<Runnable> q;
    private boolean m_flag_paused = false;
    /**
     * Guards the paused flag; execute in the outer class also holds it while choosing between
     * queuing and submitting, so a pause cannot change in between.
     */
    private final Object m_data_lock = new Object();

    public pBlockingQueue(BlockingQueue<Runnable> q) {
      this.q = q;
    }

    public BlockingQueue<Runnable> getQueue() {
      return q;
    }

    public boolean paused() {
      synchronized(m_data_lock) {
        return m_flag_paused;
      }
    }

    public void pause() {
      synchronized(m_data_lock) {m_flag_paused = true;}
    }

    public void resume() {
      synchronized(m_data_lock) {m_flag_paused = false;}
    }

    public Runnable remove() { return q.remove(); }
    public Runnable element() { return q.element(); }
    public Runnable peek() { return q.peek(); }
    public int size() { return q.size(); }
    public boolean isEmpty() { return q.isEmpty(); }
    public Iterator<Runnable> iterator() { return q.iterator(); }
    public Object[] toArray() { return q.toArray(); }
    public <T> T[] toArray(T[] a) { return q.toArray(a); }
    public boolean containsAll(Collection<?> c) { return q.containsAll(c); }
    public boolean addAll(Collection<? extends Runnable> c) { return q.addAll(c); }
    public boolean removeAll(Collection<?> c) {return q.removeAll(c); }
    public boolean retainAll(Collection<?> c) { return q.retainAll(c); }
    public void clear() { q.clear(); }
    public boolean add(Runnable e) { return q.add(e); }
    public boolean offer(Runnable e) { return q.offer(e); }
    public void put(Runnable e) throws InterruptedException { q.put(e); }
    public boolean offer(Runnable e, long timeout, TimeUnit unit) throws InterruptedException { return q.offer(e, timeout, unit); }
    // Polls once per millisecond until the queue is not paused and holds a task.
    public Runnable take() throws InterruptedException {
      while (true) {
        // The lock covers only the flag check and one poll, so pause, resume and execute are never
        // held up by the sleep.
        synchronized(m_data_lock) { if (!m_flag_paused) { Runnable i_result = q.poll(); if (i_result != null) return i_result; } }
        Thread.sleep(1);
      }//while
    }
    public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
      // Sub-millisecond timeouts convert to zero, so the loop is skipped and null is returned at
      // once, e.g. 500 microseconds gives ms 0.
      long ms = TimeUnit.MILLISECONDS.convert(timeout, unit);
      while (ms > 0) {
        Runnable i_result = null;
        synchronized(m_data_lock) {i_result = m_flag_paused ? null : q.poll();};
        if (i_result != null) return i_result;
        Thread.sleep(1);
        // Each pass counts as one millisecond whatever the sleep and lock actually took, e.g. 3 ms
        // gives three polls and three sleeps, so the real wait usually runs past the timeout.
        ms --;
      }//while
      return null;
    }
    public Runnable poll() { synchronized(m_data_lock) { return m_flag_paused ? null : q.poll(); } }
    public int remainingCapacity() { return q.remainingCapacity(); }
    public boolean remove(Object o) { return q.remove(o); }
    public boolean contains(Object o) { return q.contains(o); }
    public int drainTo(Collection<? super Runnable> c) { return q.drainTo(c); }
    public int drainTo(Collection<? super Runnable> c, int maxElements) { return q.drainTo(c, maxElements); }
  }//class pBlockingQueue

  /**
   * Wraps each submitted runnable with an ID, an optional task ID and an enabled flag; sequencing
   * ID, title, times and values come from the wrapped runnable when it implements the matching
   * interface, and are null or 0 otherwise.
   */
  private static class pRunnable extends pDefaultHasID implements Runnable, pHasSequencingID, pHasTitle, pHasStartTime, pHasEndTime, pHasValues, Comparable<pRunnable>
  // Runnable wrapper
  {
    private final Runnable m_data_runnable;
    /**
     * Cleared by beforeExecute when the task has been deferred into a sequence; run then only
     * logs, and afterExecute returns at once.
     */
    private boolean m_flag_enabled = true;
    private final String m_data_taskid;

    public pRunnable(String p_id, Runnable p_runnable, String p_taskid) {
      super(p_id); m_data_runnable = p_runnable; m_data_taskid = p_taskid;
      // A null ID takes the next value of the class-wide counter under its lock, so successive
      // wrappers of any executor instance get "0", "1", "2" and so on.
      if (p_id == null) synchronized (m_lock_id) {
        changeID(pString.toString(m_id));
        m_id ++;
      }
    }

    public void run() {
      if (m_flag_enabled) {
        if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX, "Executing ", getID(), "...", pString.valueOf(getSequencingID(), null), "...");
        m_data_runnable.run();
        if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX, "Executing ", getID(), "... ", pString.valueOf(getSequencingID(), null), "... Done.");
      } else
      if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX, "Executing ", getID(), " Do nothing...");
    }

    public String getSequencingID() {return (m_data_runnable instanceof pHasSequencingID) ? ((pHasSequencingID)m_data_runnable).getSequencingID() : null;}
    public String getTitle() {return (m_data_runnable instanceof pHasTitle) ? ((pHasTitle)m_data_runnable).getTitle() : null;}
    public long getStartTime() {return (m_data_runnable instanceof pHasStartTime) ? ((pHasStartTime)m_data_runnable).getStartTime() : 0;}
    /**
     * Times belong to the wrapped runnable, so both setters ignore their argument.
     */
    public void setStartTime(long p_time) {}
    public long getEndTime() {return (m_data_runnable instanceof pHasEndTime) ? ((pHasEndTime)m_data_runnable).getEndTime() : 0;}
    public void setEndTime(long p_time) {}
    public Object getValue(CharSequence p_key) {return (m_data_runnable instanceof pHasValues) ? ((pHasValues)m_data_runnable).getValue(p_key) : null;}
    public void putValue(String p_key, Object p_value) {if (m_data_runnable instanceof pHasValues) ((pHasValues)m_data_runnable).putValue(p_key, p_value);}

    public int compareTo(pRunnable o) {
      // Delegates ordering to the wrapped runnables only when both are Comparable; any other pair
      // counts as equal.
      return (m_data_runnable instanceof Comparable && o.m_data_runnable instanceof Comparable) ? ((Comparable)m_data_runnable).compareTo((Comparable)o.m_data_runnable) : 0;
    }
  }//class pRunnable

// Data
  private static final Object m_lock_id = new Object();
  /**
   * Next automatic wrapper ID, shared by every executor instance and read and incremented only
   * under m_lock_id.
   */
  private static int m_id = 0;
  /**
   * Write-locked around each check-and-update of the sequence maps, so testing and changing an
   * entry happen as one step across worker threads.
   */
  private final ReentrantReadWriteLock m_lock_seq_executed = new ReentrantReadWriteLock();
  /**
   * Sequencing IDs that have a task currently running; an entry stays until its pending list, if
   * any, has been drained.
   */
  private final HashMap<String, pRunnable> m_list_seq_executed = new HashMap<String, pRunnable>();// key= seq.id; value= runnable
  /**
   * Copies of tasks deferred behind the running one, in the order their beforeExecute ran; each
   * list is also locked on its own monitor.
   */
  private final HashMap<String, ArrayList<pRunnable>> m_list_sequenced = new HashMap<String, ArrayList<pRunnable>>();// key= seq.id; value= sequenced
  /**
   * Task IDs still known to contains and remove; an entry keeps pointing at the original wrapper
   * after it has been deferred, so removal looks for its copy by ID plus ".copy".
   */
  private final HashMap<String, pRunnable> m_data_taskids = new HashMap<String, pRunnable>();// key= taskid; value= runnable

// Ctor
  public pSequencedThreadPoolExecutor(String p_id, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit)
  // Ctor. @see ThreadPoolExecutor
  {super(p_id, corePoolSize, maximumPoolSize, keepAliveTime, unit, new pBlockingQueue(new pRunnableQueue()));}

  /**
   * The given queue is wrapped so it can be paused; getQueue later returns it unwrapped.
   */
  public pSequencedThreadPoolExecutor(String p_id, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> p_queue)
  // Ctor. @see ThreadPoolExecutor
  {super(p_id, corePoolSize, maximumPoolSize, keepAliveTime, unit, new pBlockingQueue(p_queue));}

  public pSequencedThreadPoolExecutor(String p_id, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> p_queue, ThreadFactory p_factory)
  // Ctor. @see ThreadPoolExecutor
  {super(p_id, corePoolSize, maximumPoolSize, keepAliveTime, unit, new pBlockingQueue(p_queue), p_factory);}

// General
  /* (non-Javadoc)
   * @see tv.selridor.fwrk.concurrent.util.pManagedThreadPoolExecutor#beforeExecute(java.lang.Thread, java.lang.Runnable)
   */
  protected void beforeExecute(Thread t, Runnable r) {
    // Only wrappers made by execute take part in sequencing; anything else, such as DO_NOTHING,
    // goes straight to the superclass hook.
    if (r instanceof pRunnable) {
      if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX, ((pRunnable)r).getID(), " Before executing...");
      String i_sid = ((pRunnable)r).getSequencingID();
      if (pString.isValid(i_sid)) {
        m_lock_seq_executed.writeLock().lock();
        try {
          // Another task of this sequence is still running, so a copy is queued for the running
          // task's afterExecute, and this wrapper is disabled so the pool thread does nothing with
          // it. Example: A and B share ID "s"; A starts, then B starts on another worker, so
          // B.copy lands in the list and B itself only logs.
          if (m_list_seq_executed.containsKey(i_sid)) {
            ArrayList<pRunnable> i_tasks = m_list_sequenced.get(i_sid);
            if (i_tasks == null) m_list_sequenced.put(i_sid, i_tasks = new ArrayList<pRunnable>());
            if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX, ((pRunnable)r).getID(), " Blocking sequenced task ", i_sid, "...");
            // The copy reuses the runnable and task ID under the wrapper ID plus ".copy", which
            // remove(String) relies on to find it.
            synchronized(i_tasks) {i_tasks.add(new pRunnable(((pRunnable)r).getID().concat(".copy"), ((pRunnable)r).m_data_runnable, ((pRunnable)r).m_data_taskid));}
            ((pRunnable)r).m_flag_enabled = false;
          } else
            m_list_seq_executed.put(i_sid, (pRunnable)r);
        } finally {m_lock_seq_executed.writeLock().unlock();}
      }//if
    }//if
    super.beforeExecute(t, r);
  }

  /* (non-Javadoc)
   * @see tv.selridor.fwrk.concurrent.util.pManagedThreadPoolExecutor#afterExecute(java.lang.Runnable, java.lang.Throwable)
   */
  protected void afterExecute(Runnable r, Throwable t) {
    // The superclass hook runs first, for disabled wrappers too, before the sequencing work below.
    super.afterExecute(r, t);
    if (r instanceof pRunnable) {
      // A disabled wrapper leaves its task ID registered; the entry is removed after its copy runs
      // in the drain loop.
      if (!((pRunnable)r).m_flag_enabled) return;
      if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX, ((pRunnable)r).getID(), " After executing...");

      if (((pRunnable)r).m_data_taskid != null) synchronized(m_data_taskids) {m_data_taskids.remove(((pRunnable)r).m_data_taskid);}

      String i_sid = ((pHasSequencingID)r).getSequencingID();
      if (pString.isValid(i_sid)) {
        ArrayList<pRunnable> i_tasks = null;
        m_lock_seq_executed.writeLock().lock();
        try {
          // With no pending list the sequence is released here; otherwise it stays marked as
          // running, so tasks arriving during the drain still join the list.
          if ((i_tasks = m_list_sequenced.get(i_sid)) == null)
            m_list_seq_executed.remove(i_sid);
        } finally {m_lock_seq_executed.writeLock().unlock();}

        if (i_tasks == null) return;
        {
          if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX, ((pRunnable)r).getID(), " Executing sequenced tasks ", i_sid, "...");
          // Each task is taken under the write lock but run outside it, so beforeExecute on other
          // threads can keep appending. Both entries are removed in the same locked step that
          // finds the list empty, so a later task of the sequence either lands in this list and
          // runs here, or finds no entry and runs by itself.
          while (true) {
            pRunnable i_task = null;
            m_lock_seq_executed.writeLock().lock();
            try {
              synchronized(i_tasks) {
                if (i_tasks.size() > 0)
                  i_task = i_tasks.remove(0);
                else {
                  m_list_sequenced.remove(i_sid);
                  m_list_seq_executed.remove(i_sid);
                  break;
                }//if
              }//synchronized
            } finally {m_lock_seq_executed.writeLock().unlock();}
            if (i_task != null) {
              try {
                // Copies run directly on this thread, bypassing beforeExecute and afterExecute; a
                // failure is logged and the remaining copies still run.
                i_task.run();
              } catch (Throwable ex) {
                if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX, ((pRunnable)r).getID(), " Executing sequenced tasks ", i_sid, "... Failed: ", ex);
              }//try
              if (i_task.m_data_taskid != null) synchronized(m_data_taskids) {m_data_taskids.remove(i_task.m_data_taskid);}
            }//if
          }//while (true)
          if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX, ((pRunnable)r).getID(), " Executing sequenced tasks ", i_sid, "... Done.");
        }
      }//if
    }//if
  }

  public void execute(Runnable p_runnable)
  // Submit a task for execution.
  {execute(p_runnable, null);}

  public void execute(Runnable p_runnable, String p_taskid)
  // Submit a task for execution.
  {
    // The no-op marker is submitted only when not paused; while paused it is dropped rather than
    // queued.
    if (p_runnable == DO_NOTHING) {
      pBlockingQueue q = (pBlockingQueue)super.getQueue();
      synchronized(q.m_data_lock) {
        if (q.m_flag_paused)
          return;
        else
          super.execute(p_runnable);
      }//synchronized
    } else {
      // The wrapper is registered under its task ID before submission, so contains reports it from
      // here until it finishes or is removed.
      pRunnable i_task = new pRunnable(null, p_runnable, p_taskid); 
      if (p_taskid != null) synchronized(m_data_taskids) {m_data_taskids.put(p_taskid, i_task);}
      if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX, i_task.getID(), " Submitting...");
      pBlockingQueue q = (pBlockingQueue)super.getQueue();
      // While paused the task is added to the queue directly instead of going through
      // super.execute; resume follows up with a DO_NOTHING submission through super.execute.
      synchronized(q.m_data_lock) {
        if (q.m_flag_paused)
          q.add(i_task);
        else
          super.execute(i_task);
      }//synchronized
    }//if
  }

  /**
   * Null task IDs are never registered, so they are reported absent.
   */
  public boolean contains(String p_taskid) {
    if (p_taskid == null) return false;
    else synchronized(m_data_taskids) {return m_data_taskids.containsKey(p_taskid);}
  }

  public boolean remove(Runnable p_runnable) {
    // Succeeds only while the pool still holds the task in its queue; only then is the task-ID
    // entry dropped.
    if (!super.remove(p_runnable)) return false;
    if (p_runnable instanceof pRunnable && ((pRunnable)p_runnable).m_data_taskid != null) synchronized(m_data_taskids) {m_data_taskids.remove(((pRunnable)p_runnable).m_data_taskid);}
    return true;
  }

  /**
   * Removes a task by ID from the pool queue or, if its wrapper was already taken and deferred,
   * from its sequence's pending list; a task that is running or has finished is not removed, and
   * false is returned.
   */
  public boolean remove(String p_taskid) {
    if (p_taskid == null) return false;
    else synchronized(m_data_taskids) {
      pRunnable i_runnable = m_data_taskids.get(p_taskid);
      if (i_runnable != null) {
        // The instance remove already drops the task-ID entry; removeImpl repeats that and logs.
        if (remove(i_runnable))
          return removeImpl(p_taskid);
        else {
          String i_sid = i_runnable.getSequencingID();
          if (pString.isValid(i_sid)) {
            m_lock_seq_executed.writeLock().lock();
            try {
              if (m_list_seq_executed.containsKey(i_sid)) {
                ArrayList<pRunnable> i_tasks = m_list_sequenced.get(i_sid);
                // Returning here still unlocks through the finally block.
                if (i_tasks == null) return false;
                String i_copy_id = i_runnable.getID().concat(".copy");
                synchronized(i_tasks) {
                int i_len = i_tasks.size();
                // Looks for the copy made in beforeExecute, e.g. wrapper "7" is searched for as
                // "7.copy".
                for (int i=0; i<i_len; i++)
                  if (i_tasks.get(i).getID().equals(i_copy_id)) {
                    i_tasks.remove(i);
                    return removeImpl(p_taskid);
                  }//if
                }//synchronized
              }//if
            } finally {m_lock_seq_executed.writeLock().unlock();}
          }//if
        }//if
      }//if
      return false;
    }//synchronized
  }

  /**
   * Called while remove(String) holds the m_data_taskids monitor.
   */
  private boolean removeImpl(String p_taskid) {
    m_data_taskids.remove(p_taskid);
    if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX, "Remove task from sequence queue... ", p_taskid);
    return true;
  }

  /**
   * Returns the queue inside the wrapper, whose calls skip the paused check; super.getQueue gives
   * the wrapper itself.
   */
  public BlockingQueue<Runnable> getQueue() {return ((pBlockingQueue)super.getQueue()).getQueue();}
  public void pause() {((pBlockingQueue)super.getQueue()).pause();}
  /**
   * The flag is cleared before DO_NOTHING is submitted, because execute drops that marker while
   * paused.
   */
  public void resume() {((pBlockingQueue)super.getQueue()).resume(); execute(DO_NOTHING);}

  public void append(pJSONObjectBuilder p_builder) {
  // Collect data into the specified JSON builder.
    super.append(p_builder);
    p_builder.addMember("paused", paused());
  }

  public boolean paused() {return ((pBlockingQueue)super.getQueue()).paused();}
}//pSequencedThreadPoolExecutor
