/*
 * Two Robolectric tests of game startup. One runs the emulator activity for ten frames, then
 * checks the frame counter, the queued draw commands and the clear color of a repaint. The other
 * writes a startup script that sets every setting except image memory, and expects activity setup
 * to fail with a message naming it.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import adapter.AdaEGL11;
import adapter.AdaResource;
import adapter.Host;

import android.os.Environment;

import emulator.Emulator;

import engine.EngineException;
import engine.GameApp;
import engine.Queued;
import engine.ScriptInterpreter;
import engine.Scripts;
import engine.detail.DrawCommand;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startSceneRunsFrameAfterFrame() {
		Host host = Host.start(Emulator.class);
		// The frame count is static and may already be advanced by earlier starts, so the check is
		// relative to this reading and uses at least ten, since extra frames may run.
		int first = GameApp.getFrameCount();
		host.frames(10);
		host.stop();
		assertTrue(GameApp.getFrameCount() >= first + 10);
		List<DrawCommand> queued = Queued.commands();
		assertEquals(2, queued.size());
		assertEquals(27, queued.get(0).opcode);
		assertEquals(15, queued.get(1).opcode);
		AdaEGL11 gl = new AdaEGL11(800, 480);
		host.game().paintFrame(gl);
		// The expected color is 40, 160, 40 scaled to 0–1 with full alpha (160/255 ≈ 0.627),
		// compared within 0.0001.
		assertArrayEquals(new float[] { 40 / 255f, 160 / 255f, 40 / 255f, 1 }, gl.getColor(), 0.0001f);
	}

	@Test
	public void missingSettingIsNamed() throws Exception {
		// The state is set to mounted before the external storage directory is used to build the
		// update path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File update = new File(Environment.getExternalStorageDirectory(), "sankuo/" + AdaResource.UpdateDirectory);
		update.mkdirs();
		Scripts.Fn main = new Scripts.Fn("Main_0");
		// Every setting is pushed with the same global, number and op(8, -2) sequence; image
		// memory is the one left out, and it is the setting the error must name.
		main.global("ScreenW").num(800).op(8, -2).global("ScreenH").num(480).op(8, -2);
		main.global("FramesPerSecond").num(30).op(8, -2).global("TotalMemory").num(32768).op(8, -2);
		main.global("KeepMemory").num(4096).op(8, -2).end();
		Files.write(new File(update, "edition.cs").toPath(), Scripts.build(main));
		try {
			Robolectric.buildActivity(Emulator.class).setup();
			// This is reached only if setup does not throw.
			fail();
		} catch (EngineException e) {
			assertEquals("Image Memory must be define", e.getMessage());
		}
		// Removing the script and clearing the interpreter's cache keeps later tests from loading
		// this edition.
		new File(update, "edition.cs").delete();
		ScriptInterpreter.clearCache();
	}
}
