/*
 * Tracks a container object's lifecycle state under a read/write lock and records each transition
 * with its wall-clock time. setState stores the new value, appends to the history, calls the
 * property-change hook and then notifies ChangeListeners with the container as event source, all
 * while holding the state write lock. Listeners live in a list plus an array snapshot under a
 * separate lock, so firing iterates the snapshot without holding that lock.
 */
package tv.selridor.ptools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import tv.selridor.ptools.trace.pStaticTraceImpl;

public class pStateHandler
{

   /**
    * setState accepts these values in any order; no transition table is enforced here.
    */
   public static enum STATE implements Serializable
   {
      CREATED,
      STARTING,
      RUNNING,
      STOPPING,
      STOPPED,
      COMPLETED,
      DISPOSED,
      FAILED
   }

   public static final String TRACE_PREFIX = "StateHandler";

   public static final String PNAME_NOTIFY_STATE = "pStateHandler.state";

   private static final ChangeListener[] CHANGE_LISTENER_EMPTY_ARRAY = new ChangeListener[0];

   private Object m_data_container;

   private String m_data_name;
   private pStateHandler.STATE m_data_state = pStateHandler.STATE.CREATED;
   private ReentrantReadWriteLock m_lock_state = new ReentrantReadWriteLock();
   private ArrayList<ChangeListener> m_listeners_state;
   /**
    * Rebuilt on every add or remove, so fireStateChange copies one reference under the read lock
    * and iterates it unlocked.
    */
   private Object[] m_listeners_state_array = CHANGE_LISTENER_EMPTY_ARRAY;
   /** STATE listener lock */
   private ReentrantReadWriteLock m_lock_listener_state = new ReentrantReadWriteLock();
   /**
    * Parallel to m_data_history_dates: index i of each holds one transition and its time, both
    * created lazily on the first change.
    */
   private ArrayList<STATE> m_data_history_states;
   private ArrayList<Long> m_data_history_dates;

   public pStateHandler(Object p_container, String p_name)
   {
      m_data_container = p_container;
      m_data_name = p_name;
   }

   public String getName()
   {
      return m_data_name;
   }

   public void setName(String p_name)
   {
      m_data_name = p_name;
   }

   public Object getContainer()
   {
      return m_data_container;
   }

   public pStateHandler.STATE getState()
   {
      m_lock_state.readLock().lock();
      try
      {
         return m_data_state;
      } finally
      {
         m_lock_state.readLock().unlock();
      }
   }

   public void setState(pStateHandler.STATE p_state)
   {
      m_lock_state.writeLock().lock();
      try
      {
         STATE i_old = m_data_state;
         // Setting the current state again records nothing and notifies nobody.
         if (p_state != i_old)
         {
            m_data_state = p_state;
            if (m_data_history_states == null)
               m_data_history_states = new ArrayList<pStateHandler.STATE>();

            m_data_history_states.add(m_data_state);
            if (m_data_history_dates == null)
               m_data_history_dates = new ArrayList<Long>();

            m_data_history_dates.add(System.currentTimeMillis());

            // Both notifications run under the write lock, so listeners on other threads calling
            // getState block until this returns.
            firePropertyChange(m_data_container, PNAME_NOTIFY_STATE, i_old, m_data_state);
            fireStateChange();
            // Cleared only after notifying, so DISPOSED listeners still receive the container as
            // event source.
            if (m_data_state == STATE.DISPOSED)
               m_data_container = null; // allows GC
         }
      } finally
      {
         m_lock_state.writeLock().unlock();
      }
   }

   /**
    * The reentrant write lock lets the nested getState and setState reacquire it, so no thread can
    * change the state between check and update. Returns true also when p_from equals p_state,
    * though nothing is recorded.
    */
   public boolean setState(pStateHandler.STATE p_from, pStateHandler.STATE p_state)
   {
      m_lock_state.writeLock().lock();
      try
      {
         if (getState() != p_from)
            return false;
         setState(p_state);
      } finally
      {
         m_lock_state.writeLock().unlock();
      }
      return true;
   }

   /**
    * Does nothing in this class; setState calls it on each change with the container,
    * PNAME_NOTIFY_STATE and the old and new state.
    */
   public void firePropertyChange(Object p_target, String p_name, Object p_old, Object p_new)
   {
   }

   public void assertState(pStateHandler.STATE p_state)
   {
      STATE i_now = getState();
      if (i_now != p_state)
         throwIllegalStateException();
   }

   public void throwIllegalStateException()
   {
      throw new IllegalStateException("State: Invalid state: " + getName() + " current state is: " + m_data_state);
   }

   public long getLastStartDate()
   {
      m_lock_state.readLock().lock();
      try
      {
         if (m_data_history_states == null)
            return 0;
         // History STARTING, RUNNING, STOPPED, RUNNING gives index 3, the time of the latest
         // start; 0 if never running.
         int i_pos = m_data_history_states.lastIndexOf(STATE.RUNNING);
         if (i_pos < 0)
            return 0;

         return m_data_history_dates.get(i_pos);
      } finally
      {
         m_lock_state.readLock().unlock();
      }
   }

   public void addChangeListener(ChangeListener p_listener)
   {
      if (p_listener == null)
         return;
      m_lock_listener_state.writeLock().lock();
      try
      {
         if (m_listeners_state == null)
            m_listeners_state = new ArrayList<ChangeListener>(1);
         // Duplicates are ignored; listeners are notified in the order added.
         if (!m_listeners_state.contains(p_listener))
         {
            m_listeners_state.add(p_listener);
            m_listeners_state_array = m_listeners_state.toArray();
         }
      } finally
      {
         m_lock_listener_state.writeLock().unlock();
      }
   }

   public void removeChangeListener(ChangeListener p_listener)
   {
      if (p_listener == null)
         return;

      m_lock_listener_state.writeLock().lock();
      try
      {
         if (m_listeners_state == null)
            return;
         if (m_listeners_state.remove(p_listener))
            m_listeners_state_array = m_listeners_state.toArray();
      } finally
      {
         m_lock_listener_state.writeLock().unlock();
      }

   }

   public void fireStateChange()
   {
      Object[] i_listeners = null;
      m_lock_listener_state.readLock().lock();
      try
      {
         i_listeners = m_listeners_state_array;
      } finally
      {
         m_lock_listener_state.readLock().unlock();
      }

      if ((i_listeners == null) || (i_listeners.length <= 0))
         return;

      ChangeEvent i_event = new ChangeEvent(m_data_container);
      for (Object i_listener : i_listeners)
      {
         // A Throwable from one listener is logged when error tracing is enabled, and the
         // remaining listeners are still notified.
         try
         {
            ((ChangeListener) i_listener).stateChanged(i_event);
         } catch (Throwable ex)
         {
            if (pStaticTraceImpl.isErrorEnabled())
               pStaticTraceImpl.error(TRACE_PREFIX, "Failed to notify listener: ", Objects.toString(i_listener), ex);
         }
      }
   }

}
