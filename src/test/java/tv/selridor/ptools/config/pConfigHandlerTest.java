package tv.selridor.ptools.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import tv.selridor.ptools.concurrent.util.pThreadPoolExecutor;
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

	@Test
	public void integerWrittenWithExpressionReadsBack() {
		final pConfigHandler i_handler = new pConfigHandler(new pDefaultHasID("lib1"));
		final pProperties i_user = new pProperties();
		i_handler.setUserProperties(i_user);
		final pConfigIntegerProperty i_size = new pConfigIntegerProperty("library.list.(${1}).size", 10, 1, 100);
		final String[] i_expr = new String[] { "movies" };

		i_handler.setInteger(i_size, i_expr, 25);
		assertEquals("25", i_user.getProperty("library.list.(movies).size"));
		assertEquals(25, i_handler.getInteger(i_size, i_expr));
	}

	@Test
	public void threadPoolTakesConfiguredSizesAboveItsOwn() {
		final pConfigHandler i_handler = new pConfigHandler(new pDefaultHasID("lib1"));
		final pProperties i_user = new pProperties();
		i_handler.setUserProperties(i_user);
		i_user.setProperty("thread.pool.(conv).core.size", "8");
		i_user.setProperty("thread.pool.(conv).max.size", "8");
		final pThreadPoolExecutor i_pool = pThreadPoolExecutor.configure(
			new pThreadPoolExecutor("conv", 4, 4, 10000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()), i_handler);
		try {
			assertEquals(8, i_pool.getCorePoolSize());
			assertEquals(8, i_pool.getMaximumPoolSize());
		} finally {
			i_pool.shutdown();
		}
	}
}
