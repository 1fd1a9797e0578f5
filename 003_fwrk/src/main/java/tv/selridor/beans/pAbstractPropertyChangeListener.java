package tv.selridor.beans;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pObject;

/**
 * A property change listener that remembers where it is registered, so that {@link #dispose()}
 * removes it from every host and property name it was registered with.
 */
public abstract class pAbstractPropertyChangeListener implements PropertyChangeListener, Serializable, pObject.pCanDispose
{
   private static final long serialVersionUID = 4417342916482153370L;

   private transient ArrayList<pChangeSupportHost> m_hosts = new ArrayList<pChangeSupportHost>(2);
   private transient ArrayList<String> m_names = new ArrayList<String>(2);

   private void readObject(ObjectInputStream p_in) throws IOException, ClassNotFoundException
   {
      p_in.defaultReadObject();
      m_hosts = new ArrayList<pChangeSupportHost>(2);
      m_names = new ArrayList<String>(2);
   }

   /**
    * Registers this listener with the host for the named property. Registering again with the
    * same host and name does nothing.
    */
   public synchronized void register(pChangeSupportHost p_host, String p_name)
   {
      for (int i = 0; i < m_hosts.size(); i++)
      {
         if ((m_hosts.get(i) == p_host) && m_names.get(i).equals(p_name))
            return;
      }
      p_host.addPropertyChangeListener(p_name, this);
      m_hosts.add(p_host);
      m_names.add(p_name);
   }

   /**
    * Removes this listener from every host and name it was registered with.
    */
   @Override
   public synchronized void dispose()
   {
      for (int i = 0; i < m_hosts.size(); i++)
      {
         m_hosts.get(i).removePropertyChangeListener(m_names.get(i), this);
      }
      m_hosts.clear();
      m_names.clear();
   }
}
