/*
 * Keeps the ChangeListeners of one object behind a read-write lock and delivers events to them.
 * Adding and removing take the write lock, change the list and swap in a fresh array; reading and
 * firing take the read lock only long enough to grab the current array.
 */
package tv.selridor.swing;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Holds the ChangeListeners of an object and fires ChangeEvents to them. Null and duplicate
 * listeners are ignored; a listener that throws is logged and does not stop the others.
 */
public class pChangeListenerHost
{
   /**
    * Also the type argument of toArray, which then returns a new array sized to the list.
    */
   private static final ChangeListener[] LISTENERS_EMPTY_ARRAY = new ChangeListener[0];

   private ArrayList<ChangeListener> m_listeners;
   /**
    * Rebuilt on every add or remove, so firing iterates over it without holding the lock.
    */
   private ChangeListener[] m_listeners_array = LISTENERS_EMPTY_ARRAY;
   private ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock();

   public void addChangeListener(ChangeListener p_listener)
   {
      if (p_listener == null)
         return;
      m_lock.writeLock().lock();
      try
      {
         // The list is made on first add; until then the array stays empty, so firing delivers to
         // no one.
         if (m_listeners == null)
            m_listeners = new ArrayList<ChangeListener>(1);
         if (!m_listeners.contains(p_listener))
         {
            m_listeners.add(p_listener);
            // The array is replaced rather than changed, so a fire already looping over the old
            // one is unaffected.
            m_listeners_array = m_listeners.toArray(LISTENERS_EMPTY_ARRAY);
         }
      } finally
      {
         m_lock.writeLock().unlock();
      }
   }

   public void removeChangeListener(ChangeListener p_listener)
   {
      if (p_listener == null)
         return;
      m_lock.writeLock().lock();
      try
      {
         // The array is rebuilt only when the listener was actually found.
         if ((m_listeners != null) && m_listeners.remove(p_listener))
            m_listeners_array = m_listeners.toArray(LISTENERS_EMPTY_ARRAY);
      } finally
      {
         m_lock.writeLock().unlock();
      }
   }

   public ChangeListener[] getChangeListeners()
   {
      m_lock.readLock().lock();
      try
      {
         // Cloned so a caller cannot change the array that firing walks.
         return m_listeners_array.clone();
      } finally
      {
         m_lock.readLock().unlock();
      }
   }

   public void fireChangeEvent(String p_trace_prefix, ChangeEvent p_event)
   {
      ChangeListener[] i_listeners;
      m_lock.readLock().lock();
      try
      {
         // Listeners run after the read lock is released, so one that adds or removes listeners
         // does not wait on the write lock; the change applies from the next fire.
         i_listeners = m_listeners_array;
      } finally
      {
         m_lock.readLock().unlock();
      }
      for (ChangeListener i_listener : i_listeners)
      {
         try
         {
            // Errors are caught too, not only exceptions.
            i_listener.stateChanged(p_event);
         } catch (Throwable ex)
         {
            if (pStaticTraceImpl.isErrorEnabled())
               pStaticTraceImpl.error(p_trace_prefix, "Failed to notify listener: ", Objects.toString(i_listener), ex);
         }
      }
   }
}
