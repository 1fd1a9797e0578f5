/*
 * Registers runtime lists under string IDs, keeping each list both in a pDefaultSimpleList and in
 * a HashMap from ID to list. createDefaultLists builds both stores lazily, so calls after dispose
 * start again with empty ones. The static helpers do nothing for a null manager and otherwise
 * forward to it.
 */
package tv.selridor.ptools.util;

import java.util.HashMap;

import tv.selridor.ptools.data.pHasID;

public class pDefaultManagerView implements pManagerView, pObject.pCanDispose
{
	private pDefaultSimpleList m_data_lists;
	private HashMap<String, Object> m_data_list_index = new HashMap<>();
	
	@Override
    public void dispose()
	{
	    if (m_data_lists != null)
	    {
	        m_data_lists.clear();    
	    }
	    m_data_lists = null;
	    if (m_data_list_index != null)
	    {
	        m_data_list_index.clear();    
	    }
	    m_data_list_index = null;
	}
	
	private void createDefaultLists()
	{
		if (m_data_lists == null)
		{
			m_data_lists = new pDefaultSimpleList();
		}
		
		if (m_data_list_index == null)
		{
	        m_data_list_index = new HashMap<>();
		}
	}

	@Override
	public Object getRuntimeList(String p_id) 
	{
		// A null ID returns the container of all registered lists instead of a single list.
		createDefaultLists();
		if (p_id != null)
		{
		    return m_data_list_index.get(p_id);
		}
		else
		{
		    return m_data_lists;
		}
	}

	@Override
	public boolean addRuntimeList(String p_id, Object p_list)
	{
		if (p_list == null)
		{
			return false;
		}
		
		createDefaultLists();

		m_data_lists.addElement(p_list);
        // A repeated ID replaces the earlier index entry.
        m_data_list_index.put(p_id, p_list);

		return true;
	}
	
	@Override
	public boolean removeRuntimeList(String p_id, Object p_list)
	{
		if (p_list == null)
		{
			return false;	
		}
		else if (m_data_lists == null)
		{
			// With no lists created yet there is nothing to remove, and this counts as success.
			return true;
		}
		else if (m_data_lists.contains(p_list))
		{
			m_data_lists.removeElement(p_list);
	        // The index entry is removed by p_id alone, so p_id must be the ID the list was added
	        // under.
	        m_data_list_index.remove(p_id);

			return true;
		}
		else
		{
			return false;
		}
	}
	
    @Override
    public boolean canManage()
    {
        return true;
    }
    
    public static void addRuntimeList(pManagerView p_manager, pHasID p_list)
    {
        if (p_manager != null)
        {
            // Uses the list's own ID as the key, so adding and removing through these helpers stay
            // matched.
            p_manager.addRuntimeList(p_list.getID(), p_list);
        }
    }

    public static void removeRuntimeList(pManagerView p_manager, pHasID p_list)
    {
        if (p_manager != null)
        {
            p_manager.removeRuntimeList(p_list.getID(), p_list);
        }
    }

    public static void addRuntimeList(pManagerView p_manager, String p_id, Object p_list)
    {
        if (p_manager != null)
        {
            p_manager.addRuntimeList(p_id, p_list);
        }
    }

    public static void removeRuntimeList(pManagerView p_manager, String p_id, Object p_list)
    {
        if (p_manager != null)
        {
            p_manager.removeRuntimeList(p_id, p_list);
        }
    }
}
