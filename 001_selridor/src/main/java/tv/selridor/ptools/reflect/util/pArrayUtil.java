package tv.selridor.ptools.reflect.util;

public class pArrayUtil
{
    private pArrayUtil()
    {
    }

    /**
     * Linear scan comparing with each element's equals, so p_str may be null and then matches
     * nothing.
     */
    public static boolean contains(final String[] p_strs, final String p_str)
    {
        for (final String i_str : p_strs)
        {
            if (i_str.equals(p_str))
            {
                return true;
            }
        }
        return false;        
    }
}
