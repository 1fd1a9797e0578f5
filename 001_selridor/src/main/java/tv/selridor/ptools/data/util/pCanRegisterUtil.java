package tv.selridor.ptools.data.util;

import java.util.ArrayList;

import tv.selridor.ptools.data.pCanRegister;
import tv.selridor.ptools.runtime.pCanStart;
import tv.selridor.ptools.util.pObject;

/**
 * pCanRegister tools.
 * 
 */

public class pCanRegisterUtil
{
  /**
   * pCanRegister resource list.
   * 
   * Allows to have a resource list and register/unregister everything in it at once.
   * 
   * [ list          ]
   *   [ resource1   ]  
   *   [ resource2   ]
   *   [ ...         ]
   *   
   */

  public static class pResourceList implements pCanRegister
  {  
    /**
     * Holds both pCanRegister and pCanStart objects. It is created lazily, so an unused list
     * allocates nothing.
     */
    private ArrayList<Object> m_resources;
    private boolean m_flag_registered;
    
    /**
     * Create an empty pResourceList.
     */
    public pResourceList()
    {
      m_resources=null;
      m_flag_registered=false;
    }
    
    /**
     * Add a registered resource.
     * 
     * @param p_resource The resource to add.
     */
    public void addResource(pCanRegister p_resource)
    {
      if (p_resource==null) return;

      synchronized (this)
      {
        if (m_resources==null)
          m_resources=new ArrayList<Object>();
        m_resources.add(p_resource);
      }
    }

    /**
     * Add a started resource.
     * 
     * @param p_resource The resource to add.
     */
    public void addResource(pCanStart p_resource)
    {
      if (p_resource==null) return;

      synchronized (this)
      {
        if (m_resources==null)
          m_resources=new ArrayList<Object>();
        m_resources.add(p_resource);
      }
    }
    
    /**
     * Returns the array of resources added.
     * 
     * @return The array of resources added.
     */
    public synchronized Object[] getResources()
    {
      // Returns a snapshot copy, so callers can iterate it while other threads add resources.
      return (m_resources!=null ? m_resources.toArray(pObject.OBJECTS_EMPTY_ARRAY) : pObject.OBJECTS_EMPTY_ARRAY);
    }
    
    /**
     * @see tv.selridor.ptools.data.pCanRegister#register()
     */
    public synchronized void register()
    {
      // Calling this twice has no effect. Resources added after registration are only handled by
      // the next unregister/register cycle.
      if (isRegistered()) return;
      
      if (m_resources!=null)
      {
        for (int i=0; i<m_resources.size(); i++)
        {
          Object i_resource=m_resources.get(i);
          // pCanRegister is checked first, so an object implementing both interfaces is
          // registered, not started.
          if (i_resource instanceof pCanRegister)
            ((pCanRegister)i_resource).register();
          else if (i_resource instanceof pCanStart)
            ((pCanStart)i_resource).start();
        }
      }
      
      m_flag_registered=true;
    }
    
    /**
     * @see tv.selridor.ptools.data.pCanRegister#unregister()
     */
    public synchronized void unregister()
    {
      if (!isRegistered()) return;
      
      if (m_resources!=null)
      {
        // Resources are released in the same order they were added, not in reverse.
        for (int i=0; i<m_resources.size(); i++)
        {
          Object i_resource=m_resources.get(i);
          if (i_resource instanceof pCanRegister)
            ((pCanRegister)i_resource).unregister();
          else if (i_resource instanceof pCanStart)
            ((pCanStart)i_resource).stop();
        }
      }
      
      m_flag_registered=false;
    }
    
    /**
     * Returns whether the resources are registered.
     */
    public synchronized boolean isRegistered() {return m_flag_registered;}
  }

  /**
   * Create a pCanRegisterUtil instance.
   */
  private pCanRegisterUtil()
  {}

}
