package tv.selridor.ptools.data;

/**
 * Class that holds basic flag information. Flags can be used
 * to store internal flags. Flag data is stored as an integer,
 * so up to 32 flags are supported.
 */
public class pDefaultHasFlags
    {
    private int m_data_flags = 0;

    private static int m_flags_index = 0;

    protected void setInternalFlag(int p_index, boolean p_set)
        {
        if (p_set)
            {
            // Indices 0 to 31 map to distinct bits. Java uses only the low five bits of a shift
            // count, so index 32 would reuse bit 0.
            m_data_flags = (m_data_flags | (1 << p_index));
            }
        else
            {
            m_data_flags = (m_data_flags &~ (1 << p_index));
            }
        }

    protected boolean getInternalFlag(int p_index)
        {
        if ((m_data_flags & (1 << p_index)) != 0)
            {
            return (true);
            }
        return (false);
        }

    /**
     * The counter is static and shared by every subclass, so each reservation takes a bit in every
     * instance of the hierarchy.
     */
    protected static int reserveInternalFlagIndex()
        {
        int i_index = m_flags_index;
        m_flags_index++;

        return (i_index);
        }
    }
