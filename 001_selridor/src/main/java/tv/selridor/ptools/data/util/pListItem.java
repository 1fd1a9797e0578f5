package tv.selridor.ptools.data.util;

import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pHasObjectValue;

/**
 * List item logic.
 * 
 */

public interface pListItem extends pHasName, pHasObjectValue
{
  /**
   * Shared zero-length array for returning "no items" without allocating.
   */
  pListItem[] LISTITEMS_EMPTY_ARRAY=new pListItem[0];
  
  public String getName();
  public void setName(String p_name);

  /**
   * When the name was never set, getName falls back to the string form of this value.
   */
  public Object getValue();
  public void setValue(Object p_value);

  /**
   * Returns the details information.
   * 
   * If the information could not be found the method returns the item {@code value}.
   * 
   * @return The details information.
   */
  public Object getDetails();

  /**
   * Sets the details information.
   * 
   * @param p_details The details information to set.
   */
  public void setDetails(Object p_details);

  /**
   * Returns whether item can be written to.
   * 
   * @return {@code true} if can be written to.
   */
  public boolean canWrite();
 
  public Object getGroup();
  public void setGroup(Object p_group);
}
