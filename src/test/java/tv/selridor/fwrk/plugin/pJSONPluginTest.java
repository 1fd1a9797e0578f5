package tv.selridor.fwrk.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tv.selridor.ptools.string.pStringProviders;

/**
 * JSON objects as the program shows them: once the plug-in is registered and started by class
 * name, the default string provider renders a JSONObject indented.
 */
public class pJSONPluginTest
{
	private static final pPluginManager s_manager = new pPluginManager("json-test");

	@BeforeClass
	public static void start()
	{
		assertTrue(s_manager.registerPlugin(pJSONPlugin.class.getName(), true));
	}

	@AfterClass
	public static void stop()
	{
		s_manager.unregisterPlugin(pJSONPlugin.getDefaultInstance(), true);
	}

	@Test
	public void jsonObjectIsRenderedIndented()
	{
		JSONObject i_json = JSONObject.fromObject("{\"name\":\"value\",\"count\":2}");
		assertEquals("{\n  \"name\": \"value\",\n  \"count\": 2\n}", pStringProviders.getDefaultInstance().toString(i_json));
	}
}
