/*
 * Starts the emulator host and stops it, then runs two checks. The first checks that values
 * written to a named data store come back after a save and a reload. The second drives the memory
 * budget down and asks for memory back, then checks that a loaded script is still loaded.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adapter.Host;

import engine.detail.ScriptValue;

import extend.DataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreAndReclaimTest {

	@Test
	public void storeIsSavedAndLoaded() {
		Host.start(emulator.Emulator.class).stop();
		// selectStore reports false before the first save and true after it, so the second call
		// also shows that save wrote the store.
		assertFalse(DataStore.selectStore("save.dat"));
		DataStore.setValue("gold", new ScriptValue(120));
		DataStore.setValue("name", new ScriptValue("hero"));
		assertTrue(DataStore.save());
		assertTrue(DataStore.selectStore("save.dat"));
		// gold is removed before load, so the 120 read afterwards has to come from the saved store
		// and not from memory.
		DataStore.removeValue("gold");
		assertTrue(DataStore.load());
		assertEquals(120, DataStore.getValue("gold").getNumber());
		assertEquals("hero", DataStore.getValue("name").getString());
	}

	@Test
	public void reclaimKeepsLoadedScripts() {
		Host.start(emulator.Emulator.class).stop();
		assertTrue(ScriptInterpreter.isLoaded("start.cs"));
		assertFalse(ScriptInterpreter.isLoaded("edition.cs"));
		// The budget is lowered by its own full size before the reclaim request, and start.cs must
		// still be loaded afterwards.
		MemoryBudget.returnMemory(-MemoryBudget.getMemoryBudget());
		MemoryBudget.tryReclaimMemory(1024);
		assertTrue(ScriptInterpreter.isLoaded("start.cs"));
	}
}
