package tv.selridor.ptools.data;

/**
 * pHasDescription defines a get method for an optional description.
 *
 */
public interface pHasDescription {

  /**
   * Get an optional description. Used in similar contexts as display name,
   * but potentially longer descriptive.
   *
   * @return description.
   */
  public String getDescription();
}
