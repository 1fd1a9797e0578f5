package tv.selridor.ptools.data;

/**
 * pHasLanguage defines a get method for an optional display language.
 * @see java.util.Locale;
 *
 */
public interface pHasLanguage {

  /**
   * Get the object's optional display language as an IETF BCP 47 language tag.
   * @see java.util.Locale#forLanguageTag
   *
   * @return display language.
   */
  public String getLanguage();
}
