package tv.selridor.ptools.data;

/**
 * pHasID defines a get method for a unique identifier that in general is not
 * intended to be displayed to users.
 *
 */
public interface pHasID {

  /**
   * Get an object's uniquely identifying ID.
   *
   * @return unique identifying ID.
   */
  public String getID();
}
