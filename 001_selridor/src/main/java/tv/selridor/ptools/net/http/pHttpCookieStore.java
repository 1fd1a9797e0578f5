package tv.selridor.ptools.net.http;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * Cookies kept in memory, which can be put on a connection before it connects
 * ({@link #get(URI, URLConnection)}) and taken from its response ({@link #add(URI, URLConnection)}).
 */
public class pHttpCookieStore implements CookieStore
{
  private static pHttpCookieStore DEFAULT;

  private final CookieStore m_data_store = new CookieManager().getCookieStore();

  public pHttpCookieStore()
  {
    super();
  }

  /**
   * @return the store shared by the whole program.
   */
  public static synchronized pHttpCookieStore getDefaultInstance()
  {
    if (DEFAULT == null) DEFAULT = new pHttpCookieStore();
    return DEFAULT;
  }

  /**
   * Sets the Cookie header of a connection not yet connected to the cookies stored for the URI.
   */
  public void get(URI p_uri, URLConnection p_connection)
  {
    List<HttpCookie> i_cookies = get(p_uri);
    if (i_cookies.isEmpty()) return;
    StringBuilder i_value = new StringBuilder();
    for (HttpCookie i_cookie : i_cookies)
    {
      if (i_value.length() > 0) i_value.append("; ");
      i_value.append(i_cookie.getName()).append('=').append(i_cookie.getValue());
    }
    p_connection.setRequestProperty("Cookie", i_value.toString());
  }

  /**
   * Stores the cookies the response of a connection set (Set-Cookie, Set-Cookie2).
   */
  public void add(URI p_uri, URLConnection p_connection)
  {
    for (Map.Entry<String, List<String>> i_entry : p_connection.getHeaderFields().entrySet())
    {
      if ((i_entry.getKey() == null) || !(i_entry.getKey().equalsIgnoreCase("Set-Cookie") || i_entry.getKey().equalsIgnoreCase("Set-Cookie2"))) continue;
      for (String i_header : i_entry.getValue())
      {
        try
        {
          for (HttpCookie i_cookie : HttpCookie.parse(i_header)) add(p_uri, i_cookie);
        }
        catch (IllegalArgumentException ex)
        {
          // not a cookie header that can be read: left out
        }
      }
    }
  }

  @Override
  public void add(URI p_uri, HttpCookie p_cookie)
  {
    m_data_store.add(p_uri, p_cookie);
  }

  @Override
  public List<HttpCookie> get(URI p_uri)
  {
    return m_data_store.get(p_uri);
  }

  @Override
  public List<HttpCookie> getCookies()
  {
    return m_data_store.getCookies();
  }

  @Override
  public List<URI> getURIs()
  {
    return m_data_store.getURIs();
  }

  @Override
  public boolean remove(URI p_uri, HttpCookie p_cookie)
  {
    return m_data_store.remove(p_uri, p_cookie);
  }

  @Override
  public boolean removeAll()
  {
    return m_data_store.removeAll();
  }
}
