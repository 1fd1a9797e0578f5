package tv.selridor.ptools.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.util.pProperties;

/**
 * The config property layers: document, user, custom, component (first value found wins), the
 * ${ID} name with its '*' fallback, and writes going to the user layer only.
 */
public class pConfigHandlerTest {

	@Test
	public void layersAndWrites() {
		final pConfigHandler i_handler = new pConfigHandler(new pDefaultHasID("lib1"));
		final pProperties i_comp = new pProperties(), i_custom = new pProperties(), i_user = new pProperties();
		i_handler.setComponentProperties(i_comp);
		i_handler.setCustomProperties(i_custom);
		i_handler.setUserProperties(i_user);
		final pConfigProperty i_name = new pConfigProperty("lib.${ID}.name", "dflt", true, true, true, true);

		assertEquals("dflt", i_handler.getString(i_name));
		i_comp.setProperty("lib.*.name", "star");
		assertEquals("star", i_handler.getString(i_name));
		// a change in a layer clears the cached value
		i_custom.setProperty("lib.lib1.name", "custom");
		assertEquals("custom", i_handler.getString(i_name));
		i_user.setProperty("lib.lib1.name", "user");
		assertEquals("user", i_handler.getString(i_name));

		// a property kept out of the user layer reads past it, and is never written there
		final pConfigProperty i_nouser = new pConfigProperty("lib.${ID}.name", "dflt", true, true, false, false);
		assertEquals("custom", i_handler.getString(i_nouser));
		assertNull(i_handler.setString(i_nouser, "x"));
		assertEquals("user", i_user.getProperty("lib.lib1.name"));

		// writes go to the user layer under the resolved name, and return the old value
		assertEquals("user", i_handler.setString(i_name, "new"));
		assertEquals("new", i_user.getProperty("lib.lib1.name"));
		assertEquals("new", i_handler.getString(i_name));
	}

	@Test
	public void numberOutOfRangeFallsToNextLayer() {
		final pConfigHandler i_handler = new pConfigHandler(new pDefaultHasID("lib1"));
		final pProperties i_comp = new pProperties(), i_user = new pProperties();
		i_handler.setComponentProperties(i_comp);
		i_handler.setUserProperties(i_user);
		final pConfigIntegerProperty i_port = new pConfigIntegerProperty("lib.${ID}.port", 80, 1, 65535);

		i_comp.setProperty("lib.*.port", "8081");
		i_user.setProperty("lib.lib1.port", "70000");
		assertEquals(8081, i_handler.getInteger(i_port));
		i_user.setProperty("lib.lib1.port", "abc");
		assertEquals(8081, i_handler.getInteger(i_port));
		// an empty value, as a settings line "lib.lib1.port=" gives, reads past too
		i_user.setProperty("lib.lib1.port", "");
		assertEquals(8081, i_handler.getInteger(i_port));
		i_comp.remove("lib.*.port");
		assertEquals(80, i_handler.getInteger(i_port));
	}
}
