/*
 * Holds a string ID that subclasses can replace through changeID, with two shared instances whose
 * IDs are fixed because their changeID does nothing.
 */
package tv.selridor.ptools.data;

/**
 * pHasID implementation
 *
 */
public class pDefaultHasID extends pDefaultHasFlags implements pHasID
    {
    public static final String ID_DEFAULT = "default";
    public static final String ID_STAR = "*";
    /**
     * Shared instances whose no-op changeID keeps their IDs at "default" and "*" respectively.
     */
    public static final pDefaultHasID DEFAULT = new pDefaultHasID(ID_DEFAULT)
        {
        protected void changeID(String p_id)
            {
            // Override to prevent change
            }
        };

    public static final pDefaultHasID DEFAULT_STAR = new pDefaultHasID(ID_STAR)
        {
        protected void changeID(String p_id)
            {
            // Override to prevent change
            }
        };

    private String m_id;

    /**
     * Constructor
     *
     * @param p_id id
     */
    public pDefaultHasID(String p_id)
        {
        m_id = p_id;
        }


    /**
     * @see tv.selridor.ptools.data.pHasID#getID()
     */
    public String getID()
        {
        return m_id;
        }

    /**
     * The only method that replaces the ID; the shared DEFAULT instances override it.
     */
    protected void changeID(String p_id)
        {
        m_id = p_id;
        }
    }
