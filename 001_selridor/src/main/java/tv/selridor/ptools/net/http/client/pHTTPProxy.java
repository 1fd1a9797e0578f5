package tv.selridor.ptools.net.http.client;

import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigProperty;

/**
 * The proxy the program's HTTP(S) connections go through, from the settings below; {@link #apply()}
 * puts them into the JVM's proxy properties (http.proxyHost, https.proxyHost, ...).
 */
public class pHTTPProxy
{
  public static final pConfigBooleanProperty PROP_PROXY_ENABLED = new pConfigBooleanProperty("proxy.http.enabled", false, true, true, true, false);
  public static final pConfigProperty PROP_PROXY_HOST = new pConfigProperty("proxy.http.host", "", true, true, true, false);
  public static final pConfigIntegerProperty PROP_PROXY_PORT = new pConfigIntegerProperty("proxy.http.port", 8080, 1, 65535, true, true, true, false);
  public static final pConfigProperty PROP_PROXY_NON_PROXY_HOSTS = new pConfigProperty("proxy.http.nonproxyhosts", "localhost|127.*|[::1]", true, true, true, false);

  private static pHTTPProxy DEFAULT;

  private final pConfigHandler m_config_handler = new pConfigHandler(pHTTPProxy.class);

  private boolean m_flag_applied;

  private pHTTPProxy()
  {
    super();
  }

  public static synchronized pHTTPProxy getDefaultInstance()
  {
    if (DEFAULT == null) DEFAULT = new pHTTPProxy();
    return DEFAULT;
  }

  public pConfigHandler getConfigHandler()
  {
    return m_config_handler;
  }

  /**
   * Sets the JVM's proxy properties from the settings when the proxy is on (and has a host).
   * When it is off, the properties this object set before are cleared; those given to the JVM
   * otherwise (e.g. -Dhttp.proxyHost) are left as they are.
   */
  public synchronized void apply()
  {
    String i_host = m_config_handler.getString(PROP_PROXY_HOST);
    boolean i_on = m_config_handler.getBoolean(PROP_PROXY_ENABLED) && (i_host != null) && !i_host.trim().isEmpty();
    if (!i_on && !m_flag_applied) return;
    for (String i_scheme : new String[] { "http", "https" })
    {
      if (i_on)
      {
        System.setProperty(i_scheme + ".proxyHost", i_host.trim());
        System.setProperty(i_scheme + ".proxyPort", Integer.toString(m_config_handler.getInteger(PROP_PROXY_PORT)));
      }
      else
      {
        System.clearProperty(i_scheme + ".proxyHost");
        System.clearProperty(i_scheme + ".proxyPort");
      }
    }
    String i_non_proxy = m_config_handler.getString(PROP_PROXY_NON_PROXY_HOSTS);
    if (i_on && (i_non_proxy != null))
    {
      System.setProperty("http.nonProxyHosts", i_non_proxy);
    }
    else
    {
      System.clearProperty("http.nonProxyHosts");
    }
    m_flag_applied = i_on;
  }
}
