package tv.selridor.fwrk.media.library;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import tv.selridor.fwrk.pFramework;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.net.http.client.pHTTPProxy;
import tv.selridor.ptools.util.pProperties;

/**
 * What the viewer tests share: the program started as the README starts it, on a scratch folder
 * and a free localhost port, and requests to it as a browser sends them.
 */
final class pViewerTestStart {

	/**
	 * The requests go through an HttpClient: it has no cookie handler (the program sets a
	 * process-wide one, pInetPlugin, that HttpURLConnection would use) and follows no redirects.
	 */
	private static final HttpClient s_client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	private pViewerTestStart() {
	}

	/** A localhost port free now (nothing listens on it afterwards). */
	static int freePort() throws IOException {
		try (ServerSocket i_socket = new ServerSocket(0)) {
			return i_socket.getLocalPort();
		}
	}

	/**
	 * The viewer's settings file in the config folder: a free localhost port, JmDNS off. Returns
	 * the port.
	 */
	static int writeSettings(File p_conf) throws IOException {
		p_conf.mkdirs();
		final int i_port = freePort();
		Files.write(new File(p_conf, pMediaLibraryHTTPViewer.class.getName() + ".cfg").toPath(),
			("server.(*).http.port=" + i_port + "\nserver.(*).http.address=localhost\nserver.(*).jmdns.autostart.enabled=false\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		return i_port;
	}

	/**
	 * Starts the program in this JVM on a library folder: its config, temp and local folders under
	 * the scratch folder, its outside hosts (the proxy setting) at a closed localhost port unless
	 * the settings name one, and the given settings, as the command line's -prop would set them.
	 * Returns the server's port.
	 */
	static int start(File p_scratch, File p_library, pProperties p_settings) throws Exception {
		final File i_conf = new File(p_scratch, "config");
		System.setProperty("framework.(*).folder.config", i_conf.getPath());
		System.setProperty("framework.(*).folder.temp", new File(p_scratch, "temp").getPath());
		System.setProperty("framework.(*).folder.local", new File(p_scratch, "local").getPath());
		System.setProperty("java.awt.headless", "true");
		final int i_port = writeSettings(i_conf);
		p_settings.setProperty(pHTTPProxy.PROP_PROXY_ENABLED.getName(), "true");
		p_settings.setProperty(pHTTPProxy.PROP_PROXY_HOST.getName(), "localhost");
		if (p_settings.getProperty(pHTTPProxy.PROP_PROXY_PORT.getName()) == null)
			p_settings.setProperty(pHTTPProxy.PROP_PROXY_PORT.getName(), String.valueOf(freePort()));
		pConfigHandler.addStaticProperties(p_settings);
		pFramework.main(new String[] { "-class", pMediaLibraryHTTPViewer.class.getName(), p_library.getPath() });
		return i_port;
	}

	/** A request as a browser sends it, with only the given cookie and its CSRF token (the page scripts send the cookie's value). */
	static HttpResponse<String> request(int p_port, String p_method, String p_path, String p_body, String p_cookie) throws Exception {
		final HttpRequest.Builder i_request = HttpRequest.newBuilder(URI.create("http://localhost:" + p_port + p_path))
			.method(p_method, (p_body != null) ? HttpRequest.BodyPublishers.ofString(p_body) : HttpRequest.BodyPublishers.noBody());
		if (p_cookie != null)
			i_request.header("Cookie", p_cookie).header("x-csrf-token", p_cookie.substring(p_cookie.indexOf('=') + 1));
		if (p_body != null)
			i_request.header("Content-Type", "application/x-www-form-urlencoded");
		return s_client.send(i_request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	/** Signs in through /login; the session cookie ("SID=...") or null when refused. */
	static String login(int p_port, String p_name, String p_pwd) throws Exception {
		final HttpResponse<String> i_login = request(p_port, "POST", "/login?url=%2F",
			"login=" + p_name + "&pwd=" + URLEncoder.encode(p_pwd, "UTF-8"), null);
		assertEquals(303, i_login.statusCode());
		final String i_set_cookie = i_login.headers().firstValue("set-cookie").orElse(null);
		return (i_set_cookie == null) ? null : i_set_cookie.substring(0, i_set_cookie.indexOf(';'));
	}

	/** First run: the server lets the first account be created without signing in; it is then signed in. */
	static String signInFirstAccount(int p_port) throws Exception {
		request(p_port, "GET", "/server?action=create-user&name=tester", null, null);
		return login(p_port, "tester", "");
	}
}
