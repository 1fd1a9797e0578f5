package tv.selridor.ptools.data;

/**
 * pHasLanguages defines a get method for a language data object.
 * @see java.util.Locale;
 * @see java.util.Map;
 * @see tv.selridor.ptools.data.pHasLanguage;
 *
 */
public interface pHasLanguages {

  /**
   * Get the language tags of the language objects held. Language tags can be
   * used against the getData() methods.
   * @see tv.selridor.ptools.data.pHasLanguages.getData
   * @see tv.selridor.ptools.data.pHasLanguage.getLanguage
   * @see java.util.Locale#forLanguageTag
   *
   * @return language tag list.
   */
  public String[] getLanguages();

  /**
   * Get a generic object representing a single language object.
   *
   * @param p_language IETF BCP 47 language tag.
   *        @see java.util.Locale#forLanguageTag
   * @return generic object.
   * @throws Exception if a non-null language tag can not be found.
   */
  public Object getData(String p_language) throws Exception;
}
