package tv.selridor.ptools.data.util;

/**
 * int array tools.
 * 
 */

public class pIntArrayUtil
{
  /**
   * Initialize (fill with) the given array.
   * 
   * @param p_array The array to set
   * @param p_value The value to set.
   */
  public static void init(int[] p_array, int p_value)
  {
    final int i_len=p_array.length;
    
    for (int i=0; i<i_len; i++)
      p_array[i]=p_value;
  }
  
  /**
   * Return {@code true} if the given array has the given value in range.
   * 
   * @param p_array The array to check.
   * @param p_start The start index in array (inclusive).
   * @param p_end The stop index in array (exclusive).
   * @param p_value The value to check. 
   * 
   * @return {@code true} if has.
   */
  public static boolean contains(int[] p_array, int p_start, int p_end, int p_value)
  {
    // There is no bounds check: p_start >= p_end returns false, and indexes outside the array
    // throw ArrayIndexOutOfBoundsException.
    for (int i=p_start; i<p_end; i++)
    {
      if (p_array[i]==p_value)
        return true;
    }
      
    return false;
  }
}
