package tv.selridor.fwrk.plugin;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import tv.selridor.ptools.data.pAbstractCanRegister;
import tv.selridor.ptools.net.http.pHttpCookieStore;

/**
 * Process-wide singleton. While registered, it installs a shared CookieManager as the JVM's
 * default cookie handler.
 */
public class pInetPlugin extends pBasePlugin {

	private CookieHandler m_handler_cookies_old;

	private CookieHandler m_handler_cookies_new;

	static private pInetPlugin DEFAULT;

	// This class cannot be instantiated from outside the class!
	private pInetPlugin() {
		super();

		this.addResource(new pAbstractCanRegister() {
			@Override
			public void registerImpl() {

				// Keeps the previous default so that unregistering restores it.
				m_handler_cookies_old = CookieHandler.getDefault();

				// The manager is built once and reused when the plugin registers again. It accepts
				// cookies only from the original server.
				if (m_handler_cookies_new == null) {
					m_handler_cookies_new = new CookieManager(
							pHttpCookieStore.getDefaultInstance(),
							CookiePolicy.ACCEPT_ORIGINAL_SERVER);
				}
				CookieHandler.setDefault(m_handler_cookies_new);
			}

			@Override
			public void unregisterImpl() {

				CookieHandler.setDefault(m_handler_cookies_old);
			}

		});
	}

	synchronized public static pInetPlugin getDefaultInstance() {
		// We can call this private constructor because
		// we're being called from inside the class.
		if (DEFAULT == null) {
			DEFAULT = new pInetPlugin();
		}
		return DEFAULT;
	}
}
