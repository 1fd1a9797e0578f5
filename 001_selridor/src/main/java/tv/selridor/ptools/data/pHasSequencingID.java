package tv.selridor.ptools.data;

/**
 * pHasSequencingID defines a get method for an optional sequencing ID. It is
 * intended for objects that are a part of a sequence and form a chain linked
 * by sequencing ID and sequence previous ID.
 *
 */
public interface pHasSequencingID {

  /**
   * Get an object's optional unique sequencing ID.
   *
   * @return sequencing ID.
   */
  public String getSequencingID();
}
