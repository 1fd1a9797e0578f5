/*
 * Thread that carries a string ID, a lazily created change-support host, and pause and abort flags
 * that the running code must check itself. The ID is the given one or the next value from a
 * generator shared by all instances. A pSwingObject runnable receives a back-reference under
 * "metadata.thread", so isAborted can reach the thread through the runnable. pauseThread and
 * abortThread take effect only after setCanPause or setCanAbort has enabled them.
 */
package tv.selridor.fwrk.concurrent.util;

import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pHasChangeSupportHost;
import tv.selridor.swing.util.pSwingObject;

/**
 * Thread with ID and "change-support-host".
 */
public class pThread extends Thread implements pHasChangeSupportHost, pHasID, Comparable<pThread>
{
// Data
  private String m_title;
  private final Object m_lock = new Object();
  private pChangeSupportHost m_host_changeSupport;
  private String m_id;
  private static final pLongUtil.pID m_id_next = new pLongUtil.pID();
  /**
   * Volatile because running() is read from other threads, e.g. by compareTo.
   */
  private volatile boolean m_flag_running = false;
  private boolean m_flag_canpause = false;
  private boolean m_flag_paused = false;
  private boolean m_flag_canabort = false;
  private boolean m_flag_aborted = false;

// Ctor.
  public pThread(ThreadGroup p_group, Runnable p_runnable) {this(null, p_group, p_runnable);}
  
  public pThread(String p_id, ThreadGroup p_group, Runnable p_runnable) {
    super(p_group, p_runnable);
    m_id = (p_id != null) ? p_id : m_id_next.next();
    if (p_runnable instanceof pSwingObject) ((pSwingObject)p_runnable).putValue("metadata.thread", this);
  }

// General
  public String getTitle() {return m_title;}
  public void setTitle(String p_title) {m_title = p_title;}
  public boolean canPause() {return m_flag_canpause;} public void setCanPause(boolean p_set) {m_flag_canpause = p_set;}
  public boolean canAbort() {return m_flag_canabort;} public void setCanAbort(boolean p_set) {m_flag_canabort = p_set;}

  public String getID() {return m_id;}

  public pChangeSupportHost getChangeSupport() {
    // Created once, under m_lock, with this thread as its container.
    synchronized(m_lock) {if (m_host_changeSupport == null) {m_host_changeSupport = new pChangeSupportHost(); m_host_changeSupport.setContainer(this);}}
    return m_host_changeSupport;
  }

  /**
   * Running threads sort first. Otherwise, IDs that both parse as non-negative numbers compare by
   * value, so "9" precedes "10", and any other pair falls back to string order.
   */
  public int compareTo(pThread o) {
    try {
      if (!o.running() && running()) return -1; else
      if (o.running() && !running()) return 1;
      else {
        long i_a = pLongUtil.parseLong(getID(), 10, -1);
        long i_b = pLongUtil.parseLong(o.getID(), 10, -1);
        if (i_a >= 0 && i_b >= 0) return (i_a < i_b) ? -1 : (i_a > i_b) ? 1 : 0;
      }
    } catch (Exception ex) {}//try
    return getID().compareTo(o.getID());
  }
  
  public void run()
  {
    m_flag_running = true;
    // The flag is cleared in finally, so running() turns false even if the runnable throws.
    try {super.run();} finally {m_flag_running = false;}
  }

  public boolean running() {return m_flag_running;}

  public void isThreadPaused() throws InterruptedException
  // Blocks while the thread is paused.
  {
    // Waits on this thread object's monitor, the same one that pauseThread and resumeThread lock;
    // the loop rechecks the flag after each wake-up.
    synchronized(this){
      while (m_flag_paused) wait();
    }//synchronized
  }

  public synchronized void pauseThread() {
    if (!canPause()) return;
    m_flag_paused = true;
  }

  public synchronized void resumeThread() {
    if (!canPause()) return;
    m_flag_paused = false;
    // notify wakes only one of the threads waiting in isThreadPaused.
    this.notify();
  }

  public synchronized boolean isThreadAborted() {
    return m_flag_aborted;
  }

  public synchronized void abortThread() {
    if (!canAbort()) return;
    m_flag_aborted = true;
  }

  /**
   * Checks the current thread first, then the thread stored on a pSwingObject runnable; returns
   * false when neither is a pThread.
   */
  public static boolean isAborted(Object p_runnable) {
    Thread i_thread = Thread.currentThread();
    if (i_thread instanceof pThread) return ((pThread)i_thread).isThreadAborted(); else
    if (p_runnable instanceof pSwingObject) {
      Object i_th = ((pSwingObject)p_runnable).getValue("metadata.thread");
      if (i_th instanceof pThread) return ((pThread)i_th).isThreadAborted();
    }//if
    return false;
  }
}//pThread
