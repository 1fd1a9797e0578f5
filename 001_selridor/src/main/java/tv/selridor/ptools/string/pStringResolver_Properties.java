/*
 * Resolves a key, taken from a start-to-end range of a character sequence, by looking it up in the
 * stored pProperties, either returning the value or appending it to an appendable.
 */
package tv.selridor.ptools.string;

import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.util.pProperties;

public class pStringResolver_Properties extends pAbstractStringResolver {
  private pProperties m_data_properties;

  public pStringResolver_Properties(pProperties p_properties) {
    this.m_data_properties = p_properties;
  }

  @Override
  protected Object resolveImpl(CharSequence p_str, int p_start, int p_end) {
    // The key is the p_start to p_end range of p_str, passed to the lookup without being copied
    // out first.
    return this.m_data_properties.getProperty(p_str, p_start, p_end, null);
  }

  @Override
  protected boolean appendImpl(pAppendable p_appendable, CharSequence p_str, int p_start, int p_end) {
    String i_value = this.m_data_properties.getProperty(p_str, p_start, p_end, null);
    // When the lookup gives null, nothing is appended and false is returned.
    if (i_value != null) {
      p_appendable.append(i_value);
      return true;
    }
    return false;
  }
}
