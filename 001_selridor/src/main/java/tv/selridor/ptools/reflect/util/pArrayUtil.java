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

    /**
     * Removes the element at p_index in place: the elements after it move one slot down and the
     * last slot keeps its old value. Example: ({1,2,3}, 0) leaves {2,3,3}.
     */
    public static void remove(final long[] p_array, final int p_index)
    {
        System.arraycopy(p_array, p_index + 1, p_array, p_index, p_array.length - p_index - 1);
    }
}
