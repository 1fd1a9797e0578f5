package tv.selridor.ptools.data;

/**
 * pHasSimpleAccessControl defines get methods for an access control string.
 *
 */
public interface pHasSimpleAccessControl {

  /**
   * Gets the private flag.
   *
   * @return true if object is private.
   */
  public boolean isPrivate();

  /**
   * Gets a string representing the object's owners. The string has a simple
   * format of comma separated user IDs.
   *
   * @return string of comma separated user IDs.
   */
  public String getOwners();
}
