package tv.selridor.fwrk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.plugin.pPlugin;
import tv.selridor.fwrk.plugin.pPluginManager;
import tv.selridor.fwrk.safety.pParentalControls;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.runtime.pRuntime;

/**
 * The framework's own jobs, through pFramework.main as the program starts it: running a class
 * inside the framework (-class), a jar's Main-Class (-jar), -prop settings, the plug-ins named in
 * pFramework.properties, started and stopped through the plug-in manager, and a plug-in jar in the
 * working folder's plugins/. pFramework is a singleton that initialises once, so main runs once for
 * all tests.
 */
public class pFrameworkTest {

	/** The -class target: records its arguments and a setting read through the framework. */
	public static class Target {
		static String[] s_args;
		static String s_prop;

		public static void main(String[] p_args) {
			s_args = p_args;
			s_prop = pFramework.getDefaultInstance().getConfigHandler().getString(new pConfigProperty("test.(${ID}).value", null));
		}
	}

	/** A plug-in with no shared instance: each registration by class name makes a new one. */
	public static class CountedPlugin extends tv.selridor.fwrk.plugin.pBasePlugin {
		static int s_starts;

		@Override
		public void start() {
			super.start();
			s_starts++;
		}
	}

	/** The -class target of a program of its own: asks for a fast exit with the failure code, then stays busy. */
	public static class ExitTarget {
		public static void main(String[] p_args) throws Exception {
			pFramework.getDefaultInstance().exit(pRuntime.EXIT_CODE_FAILURE, true);
			Thread.sleep(60000);
		}
	}

	private static final String[] ARGS = { "-class", Target.class.getName(), "-prop", "test.(*).value=a=b", "library" };

	private static File s_home;

	/**
	 * A jar with the given manifest and one class compiled here, so that only the jar holds it: a
	 * plug-in whose main records its arguments.
	 */
	private static File jar(File p_jar, String p_class, Manifest p_manifest) throws Exception {
		File i_src = new File(s_home, p_class + ".java");
		Files.writeString(i_src.toPath(), "package jartest; public class " + p_class + " extends tv.selridor.fwrk.plugin.pBasePlugin {"
				+ " public static void main(String[] a) { System.setProperty(\"jartest.args\", String.join(\" \", a)); } }");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", s_home.getPath(), i_src.getPath()));
		p_manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		try (JarOutputStream i_out = new JarOutputStream(new FileOutputStream(p_jar), p_manifest)) {
			i_out.putNextEntry(new JarEntry("jartest/" + p_class + ".class"));
			i_out.write(Files.readAllBytes(new File(s_home, "jartest/" + p_class + ".class").toPath()));
		}
		return p_jar;
	}

	@BeforeClass
	public static void start() throws Exception {
		// Settings, caches and the working folder (config/, plugins/) all go to a scratch folder.
		File i_home = s_home = Files.createTempDirectory("pfwrk-test").toFile();
		for (String i_name : new String[] { "config", "temp", "local" }) {
			System.setProperty("framework.(*).folder." + i_name, new File(i_home, i_name).getAbsolutePath());
		}
		System.setProperty("pfwrk.user.dir", i_home.getAbsolutePath());
		Manifest i_manifest = new Manifest();
		i_manifest.getEntries().put("pFramework", new Attributes());
		i_manifest.getAttributes("pFramework").putValue("plugins", "jartest.JarPlugin");
		new File(i_home, "plugins").mkdir();
		jar(new File(i_home, "plugins/plugin.jar"), "JarPlugin", i_manifest);
		pFramework.main(ARGS);
	}

	/**
	 * A fast exit ends a program still busy after 10 s with the code asked for. The program runs in
	 * a JVM of its own, on this test's scratch folders.
	 */
	@Test
	public void fastExitEndsWithTheCodeAskedFor() throws Exception {
		File i_home = Files.createTempDirectory("pfwrk-exit").toFile();
		ProcessBuilder i_builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"--add-exports", "java.base/sun.nio.cs=ALL-UNNAMED",
			"--add-exports", "java.xml/com.sun.org.apache.xerces.internal.impl.dv.util=ALL-UNNAMED",
			"-Djava.awt.headless=true", "-Dpfwrk.user.dir=" + i_home,
			"-Dframework.(*).folder.config=" + new File(i_home, "config"), "-Dframework.(*).folder.temp=" + new File(i_home, "temp"),
			"-Dframework.(*).folder.local=" + new File(i_home, "local"),
			"-cp", System.getProperty("java.class.path"), pFramework.class.getName(), "-class", ExitTarget.class.getName());
		Process i_process = i_builder.redirectErrorStream(true).redirectOutput(new File(i_home, "out.txt")).start();
		try {
			assertTrue(i_process.waitFor(60, TimeUnit.SECONDS));
			assertEquals(pRuntime.EXIT_CODE_FAILURE & 0xFF, i_process.exitValue());
		} finally {
			i_process.destroyForcibly();
		}
	}

	@Test
	public void classTargetGetsAllArguments() {
		assertArrayEquals(ARGS, Target.s_args);
	}

	@Test
	public void propValueSplitsAtFirstEquals() {
		assertEquals("a=b", Target.s_prop);
	}

	/** -jar: the jar's Main-Class is found in the jar and gets all the arguments. */
	@Test
	public void jarMainClassRuns() throws Exception {
		Manifest i_manifest = new Manifest();
		i_manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "jartest.JarMain");
		File i_jar = jar(new File(s_home, "main.jar"), "JarMain", i_manifest);
		pFramework.getDefaultInstance().executeJar(i_jar, "main", new String[] { "-jar", i_jar.getPath(), "x" });
		assertEquals("-jar " + i_jar.getPath() + " x", System.getProperty("jartest.args"));
	}

	@Test
	public void pluginJarInPluginsFolderIsStarted() {
		pPlugin i_plugin = pFramework.getDefaultInstance().getPluginManager().getPluginByID(pluginID("jartest.JarPlugin"));
		assertNotNull(i_plugin);
		assertTrue(i_plugin.isStarted());
	}

	/** The id the viewer's start-plugin/stop-plugin actions get, from the framework's JSON status. */
	private static String pluginID(String p_class) {
		JSONArray i_plugins = JSONObject.fromObject(pFramework.getDefaultInstance().toJSONString()).getJSONObject("plugins").getJSONArray("plugins");
		for (int i = 0; i < i_plugins.size(); i++) {
			if (p_class.equals(i_plugins.getJSONObject(i).getJSONObject("plugin").getString("product"))) {
				return i_plugins.getJSONObject(i).getString("id");
			}
		}
		return null;
	}

	@Test
	public void listedPluginIsStartedAndStoppedByID() {
		pPluginManager i_manager = pFramework.getDefaultInstance().getPluginManager();
		pPlugin i_desktop = i_manager.getPluginByID(pluginID(pDesktop.class.getName()));
		assertNotNull(i_desktop);
		assertTrue(i_desktop.isStarted());

		assertTrue(i_manager.stopPlugin(i_desktop));
		assertFalse(i_desktop.isStarted());
		assertTrue(i_manager.startPlugin(i_desktop));
		assertTrue(i_desktop.isStarted());
	}

	/** A plug-in named twice (in the settings and by -plugin, say) runs once: the registered one. */
	@Test
	public void pluginNamedTwiceIsStartedOnce() {
		pPluginManager i_manager = pFramework.getDefaultInstance().getPluginManager();
		assertTrue(i_manager.registerPlugin(CountedPlugin.class.getName(), true));
		assertTrue(i_manager.registerPlugin(CountedPlugin.class.getName(), true));
		assertEquals(1, CountedPlugin.s_starts);
		assertTrue(i_manager.getPlugin(CountedPlugin.class).isStarted());
	}

	@Test
	public void pluginThatCannotStopStaysStarted() {
		pPluginManager i_manager = pFramework.getDefaultInstance().getPluginManager();
		pPlugin i_pc = i_manager.getPluginByID(pluginID(pParentalControls.class.getName()));
		assertNotNull(i_pc);
		assertFalse(i_manager.stopPlugin(i_pc));
		assertTrue(i_pc.isStarted());
	}
}
