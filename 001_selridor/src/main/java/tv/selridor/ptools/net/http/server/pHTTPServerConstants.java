package tv.selridor.ptools.net.http.server;

import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigProperty;

/**
 * The settings of a {@link pHTTPServer}, read from the config handler it is given; "${ID}" is the
 * ID of that handler's target.
 */
public class pHTTPServerConstants
{
  /**
   * The port of plain HTTP: 0 takes any free port, -1 turns plain HTTP off.
   */
  public static final pConfigIntegerProperty PROP_HTTP_PORT = new pConfigIntegerProperty("server.(${ID}).http.port", 14080, -1, 65535, true, true, true, false);

  /**
   * The address plain HTTP listens on; empty for all addresses of this machine.
   */
  public static final pConfigProperty PROP_HTTP_ADDRESS = new pConfigProperty("server.(${ID}).http.address", "", true, true, true, false);

  /**
   * The port of HTTPS: 0 takes any free port, -1 turns HTTPS off. The key comes from the JVM's
   * default SSL settings (javax.net.ssl.keyStore and keyStorePassword).
   */
  public static final pConfigIntegerProperty PROP_HTTPS_PORT = new pConfigIntegerProperty("server.(${ID}).https.port", -1, -1, 65535, true, true, true, false);

  /**
   * The address HTTPS listens on; empty for all addresses of this machine.
   */
  public static final pConfigProperty PROP_HTTPS_ADDRESS = new pConfigProperty("server.(${ID}).https.address", "", true, true, true, false);

  /**
   * How long an idle connection is kept open for a next request, in milliseconds.
   */
  public static final pConfigIntegerProperty PROP_KEEPALIVE_TIMEOUT_MS = new pConfigIntegerProperty("server.(${ID}).http.keepalive.timeout.ms", 30000, 1, Integer.MAX_VALUE, true, true, true, false);

  private pHTTPServerConstants()
  {
  }
}
