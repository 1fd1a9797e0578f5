package tv.selridor.ptools.net.http.server.util;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The tokens of an Accept-like header with their weights ("text/html,image/*;q=0.8,*&#47;*;q=0.1").
 * A header that is absent or empty accepts anything with weight 1.
 */
public class pAcceptSet
{
  private final ArrayList<String> m_data_tokens = new ArrayList<String>();
  private final ArrayList<Float> m_data_weights = new ArrayList<Float>();

  public pAcceptSet(String p_header)
  {
    super();
    if (p_header == null) return;
    for (String i_part : p_header.split(","))
    {
      String[] i_params = i_part.split(";");
      String i_token = i_params[0].trim().toLowerCase(Locale.ROOT);
      if (i_token.isEmpty()) continue;
      float i_weight = 1f;
      for (int i = 1; i < i_params.length; i++)
      {
        String i_param = i_params[i].trim();
        if (i_param.startsWith("q=") || i_param.startsWith("Q="))
        {
          try
          {
            i_weight = Float.parseFloat(i_param.substring(2).trim());
          }
          catch (NumberFormatException ex)
          {
            i_weight = 0f;
          }
        }
      }
      m_data_tokens.add(i_token);
      m_data_weights.add(Float.valueOf(i_weight));
    }
  }

  /**
   * @return the weight of the token: of its own entry, else of the most specific wildcard entry
   * ("type/*", then "*&#47;*" or "*"); 0 if none matches.
   */
  public float weight(String p_token)
  {
    if (m_data_tokens.isEmpty()) return 1f;
    if (p_token == null) return 0f;
    String i_token = p_token.toLowerCase(Locale.ROOT);
    int i_semi = i_token.indexOf(';');
    if (i_semi >= 0) i_token = i_token.substring(0, i_semi).trim();
    int i = m_data_tokens.indexOf(i_token);
    if (i >= 0) return m_data_weights.get(i).floatValue();
    int i_slash = i_token.indexOf('/');
    if (i_slash > 0)
    {
      i = m_data_tokens.indexOf(i_token.substring(0, i_slash + 1) + "*");
      if (i >= 0) return m_data_weights.get(i).floatValue();
      i = m_data_tokens.indexOf("*/*");
      if (i >= 0) return m_data_weights.get(i).floatValue();
    }
    else
    {
      // language tags: "en-us" falls back to "en"
      int i_dash = i_token.indexOf('-');
      if (i_dash > 0)
      {
        i = m_data_tokens.indexOf(i_token.substring(0, i_dash));
        if (i >= 0) return m_data_weights.get(i).floatValue();
      }
    }
    i = m_data_tokens.indexOf("*");
    if (i >= 0) return m_data_weights.get(i).floatValue();
    return 0f;
  }
}
