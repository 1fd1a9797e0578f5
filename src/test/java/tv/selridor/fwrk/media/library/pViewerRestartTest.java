package tv.selridor.fwrk.media.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.selridor.fwrk.media.library.pViewerTestStart.freePort;
import static tv.selridor.fwrk.media.library.pViewerTestStart.request;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import tv.selridor.fwrk.pFramework;
import tv.selridor.ptools.net.http.client.pHTTPProxy;

/**
 * The server jobs that end the program (reboot, shutdown, the "shutdown" marker file) and a server
 * setting kept over a restart. Each run is the program as the README starts it, in a JVM of its
 * own on a scratch folder and a free localhost port; the licence check stays in force, so effects
 * are read, not the purchase view that answers over HTTP.
 */
public class pViewerRestartTest {

	/**
	 * Starts pFramework -blocking-thread -class pMediaLibraryHTTPViewer in a child JVM, its config
	 * (settings written by pViewerTestStart.writeSettings), temp, local and home folders under the
	 * scratch folder, its outside hosts sent to a closed localhost port.
	 */
	private static Process start(File p_scratch, String... p_args) throws Exception {
		final File i_conf = new File(p_scratch, "config");
		final List<String> i_cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"--add-exports", "java.base/sun.nio.cs=ALL-UNNAMED",
			"--add-exports", "java.xml/com.sun.org.apache.xerces.internal.impl.dv.util=ALL-UNNAMED",
			"-Djava.locale.providers=COMPAT,CLDR", "-Djava.awt.headless=true",
			"-Duser.home=" + p_scratch, "-Dpfwrk.user.dir=" + p_scratch,
			"-cp", System.getProperty("java.class.path"), pFramework.class.getName(), "-blocking-thread",
			"-prop", pHTTPProxy.PROP_PROXY_ENABLED.getName() + "=true",
			"-prop", pHTTPProxy.PROP_PROXY_HOST.getName() + "=localhost",
			"-prop", pHTTPProxy.PROP_PROXY_PORT.getName() + "=" + freePort()));
		i_cmd.addAll(Arrays.asList(p_args));
		final ProcessBuilder i_builder = new ProcessBuilder(i_cmd).redirectErrorStream(true)
			.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(p_scratch, "out.txt")));
		i_builder.environment().put("PFWRK_CONFIG_HOME", i_conf.getPath());
		i_builder.environment().put("PFWRK_TEMP_HOME", new File(p_scratch, "temp").getPath());
		i_builder.environment().put("PFWRK_LOCAL_HOME", new File(p_scratch, "local").getPath());
		return i_builder.start();
	}

	/**
	 * Waits for the server page, creates the first account (open on a first run) and signs it in:
	 * the session cookie.
	 */
	private static String signIn(int p_port) throws Exception {
		for (int i = 0; i < 600; i++) {
			try {
				if (request(p_port, "GET", "/server?action=create-user&name=tester", null, null).statusCode() == 200)
					break;
			} catch (IOException ex) {
				// not serving yet
			}
			Thread.sleep(100);
		}
		return pViewerTestStart.login(p_port, "tester", "");
	}

	/**
	 * Reboot from the server page ends the program with the reboot code, for which the framework
	 * runs the program named by -runtime-exe (here a script leaving a file) as the JVM ends.
	 */
	@Test
	public void rebootEndsTheProgramAndRunsItsRestartProgram() throws Exception {
		final File i_scratch = Files.createTempDirectory("pViewerRestartTest").toFile();
		final File i_exe = new File(i_scratch, "restart.sh");
		Files.write(i_exe.toPath(), "#!/bin/sh\ntouch restarted\n".getBytes(StandardCharsets.ISO_8859_1));
		i_exe.setExecutable(true);
		final File i_library = new File(i_scratch, "library");
		i_library.mkdirs();
		final int i_port = pViewerTestStart.writeSettings(new File(i_scratch, "config"));
		final Process i_process = start(i_scratch, "-runtime-exe", i_exe.getPath(),
			"-class", pMediaLibraryHTTPViewer.class.getName(), i_library.getPath());
		try {
			request(i_port, "GET", "/server?action=reboot", null, signIn(i_port));

			assertTrue(i_process.waitFor(60, TimeUnit.SECONDS));
			final File i_restarted = new File(i_scratch, "restarted");
			for (int i = 0; i < 50 && !i_restarted.exists(); i++)
				Thread.sleep(100);
			assertTrue(i_restarted.exists());
		} finally {
			i_process.destroyForcibly();
		}
	}

	/**
	 * A port set on the settings page and a library opened from the server page are written to
	 * the server's settings; the program, ended by the shutdown action, is started again with no
	 * library argument and listens on the new port with the library open (a server with no
	 * library open does not listen). A "shutdown" file older than half a second in the temp
	 * folder's shutdown/&lt;viewer class&gt; folder then ends it.
	 */
	@Test
	public void settingAndOpenedLibraryKeptOverRestart() throws Exception {
		final File i_scratch = Files.createTempDirectory("pViewerRestartTest").toFile();
		final File i_library = new File(i_scratch, "library");
		final File i_other = new File(i_scratch, "other");
		i_library.mkdirs();
		i_other.mkdirs();
		final int i_port = pViewerTestStart.writeSettings(new File(i_scratch, "config"));
		final int i_port_new = freePort();
		Process i_process = start(i_scratch, "-class", pMediaLibraryHTTPViewer.class.getName(), i_library.getPath());
		try {
			final String i_cookie = signIn(i_port);
			request(i_port, "POST", "/server?action=set-properties", "http_port=" + i_port_new, i_cookie);
			request(i_port, "GET", "/server?action=open-library&path=" + URLEncoder.encode(i_other.getPath(), "UTF-8"), null, i_cookie);
			request(i_port, "GET", "/server?action=shutdown", null, i_cookie);
			assertTrue(i_process.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, i_process.exitValue());
		} finally {
			i_process.destroyForcibly();
		}
		final Properties i_settings = new Properties();
		try (InputStream i_in = new FileInputStream(new File(i_scratch, "config/" + pMediaLibraryHTTPViewer.class.getName() + ".cfg"))) {
			i_settings.load(i_in);
		}
		assertTrue(i_settings.toString(), i_settings.getProperty("server.(*).libraries.open", "").contains(i_other.getPath()));
		assertEquals(String.valueOf(i_port_new), i_settings.getProperty("server.(*).http.port"));

		i_process = start(i_scratch, "-class", pMediaLibraryHTTPViewer.class.getName());
		try {
			boolean i_serving = false;
			for (int i = 0; i < 600 && !i_serving && i_process.isAlive(); i++) {
				try (Socket i_socket = new Socket("localhost", i_port_new)) {
					i_serving = true;
				} catch (IOException ex) {
					Thread.sleep(100);
				}
			}
			assertTrue(i_serving);

			final File i_marker = new File(i_scratch, "temp/shutdown/" + pMediaLibraryHTTPViewer.class.getName() + "/shutdown");
			i_marker.getParentFile().mkdirs();
			i_marker.createNewFile();
			i_marker.setLastModified(System.currentTimeMillis() - 1000);
			assertTrue(i_process.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, i_process.exitValue());
			assertFalse(i_marker.exists());
		} finally {
			i_process.destroyForcibly();
		}
	}
}
