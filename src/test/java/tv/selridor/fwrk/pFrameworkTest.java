package tv.selridor.fwrk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.plugin.pPlugin;
import tv.selridor.fwrk.plugin.pPluginManager;
import tv.selridor.fwrk.safety.pParentalControls;
import tv.selridor.ptools.config.pConfigProperty;

/**
 * The framework's own jobs, through pFramework.main as the program starts it: running a class
 * inside the framework (-class), -prop settings, and the plug-ins named in pFramework.properties,
 * started and stopped through the plug-in manager. pFramework is a singleton that initialises
 * once, so main runs once for all tests.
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

	private static final String[] ARGS = { "-class", Target.class.getName(), "-prop", "test.(*).value=a=b", "library" };

	@BeforeClass
	public static void start() throws Exception {
		// Settings, caches and the working folder (config/, plugins/) all go to a scratch folder.
		File i_home = Files.createTempDirectory("pfwrk-test").toFile();
		for (String i_name : new String[] { "config", "temp", "local" }) {
			System.setProperty("framework.(*).folder." + i_name, new File(i_home, i_name).getAbsolutePath());
		}
		System.setProperty("pfwrk.user.dir", i_home.getAbsolutePath());
		pFramework.main(ARGS);
	}

	@Test
	public void classTargetGetsAllArguments() {
		assertArrayEquals(ARGS, Target.s_args);
	}

	@Test
	public void propValueSplitsAtFirstEquals() {
		assertEquals("a=b", Target.s_prop);
	}

	/** The id the viewer's start-plugin/stop-plugin actions get, from the framework's JSON status. */
	private static String pluginID(Class<?> p_class) {
		JSONArray i_plugins = JSONObject.fromObject(pFramework.getDefaultInstance().toJSONString()).getJSONObject("plugins").getJSONArray("plugins");
		for (int i = 0; i < i_plugins.size(); i++) {
			if (p_class.getName().equals(i_plugins.getJSONObject(i).getJSONObject("plugin").getString("product"))) {
				return i_plugins.getJSONObject(i).getString("id");
			}
		}
		return null;
	}

	@Test
	public void listedPluginIsStartedAndStoppedByID() {
		pPluginManager i_manager = pFramework.getDefaultInstance().getPluginManager();
		pPlugin i_desktop = i_manager.getPluginByID(pluginID(pDesktop.class));
		assertNotNull(i_desktop);
		assertTrue(i_desktop.isStarted());

		assertTrue(i_manager.stopPlugin(i_desktop));
		assertFalse(i_desktop.isStarted());
		assertTrue(i_manager.startPlugin(i_desktop));
		assertTrue(i_desktop.isStarted());
	}

	@Test
	public void pluginThatCannotStopStaysStarted() {
		pPluginManager i_manager = pFramework.getDefaultInstance().getPluginManager();
		pPlugin i_pc = i_manager.getPluginByID(pluginID(pParentalControls.class));
		assertNotNull(i_pc);
		assertFalse(i_manager.stopPlugin(i_pc));
		assertTrue(i_pc.isStarted());
	}
}
