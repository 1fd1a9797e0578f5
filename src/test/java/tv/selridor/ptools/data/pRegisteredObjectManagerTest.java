package tv.selridor.ptools.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import tv.selridor.ptools.util.pProperties;

/**
 * Registered objects kept by a manager (the library's scheduled tasks are kept so), rebuilt from
 * the stored settings by a new manager.
 */
public class pRegisteredObjectManagerTest {

	@Test
	public void unnamedObjectIsStillThereWhenRebuilt() {
		final pProperties i_user = new pProperties();
		final pRegisteredObjectManager i_manager = new pRegisteredObjectManager("tasks", "Tasks");
		i_manager.setUserProperties(i_user);
		i_manager.addRegisteredObject(i_manager.newRegisteredObject("tasks.0"));

		final pRegisteredObjectManager i_rebuilt = new pRegisteredObjectManager("tasks", "Tasks");
		i_rebuilt.setUserProperties(i_user);
		assertNotNull(i_rebuilt.getRegisteredObjectByID("tasks.0"));
		assertEquals(1, i_rebuilt.size());
	}
}
