/*
 * Starts the emulator game through Host before each test and reaches engine functions by name
 * hash, either directly with host.call or from bytecode built with Scripts.Fn and loaded as a
 * scene. Scripts, sprite sheets and animations are built in memory and installed with Host.update.
 * Checks read returned values, Settings globals, the opcodes queued in RenderQueue, and what a GL
 * sees when the queue is rendered.
 */
package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import adapter.AdaEGL11;
import adapter.Host;

import engine.Scripts.Fn;
import engine.detail.DrawCommand;
import engine.detail.ScriptValue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What scripts in a started game reach by name in the engine:
 * threads, drawing, text, bit fields, sprite sheets, animations and buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptApiTest {

	private Host host;

	@Before
	public void startGame() {
		host = Host.start(emulator.Emulator.class);
		host.stop();
	}


	private void frames(int count) {
		for (int i = 0; i < count; i++) {
			host.game().updateFrame();
		}
	}

	/** A GL that notes where each quad is drawn: x, y and its vertex offset. */
	private static final class Recorder extends AdaEGL11 {
		final List<float[]> quads = new ArrayList<float[]>();

		Recorder() {
			super(800, 480);
		}

		@Override
		public void drawQuadrangle(int texture, int vbo, int tbo, int ibo, int offset) {
			// Entries 12 and 13 of a column-major 4x4 matrix are the x and y translation.
			float[] world = getWorldMatrix();
			quads.add(new float[] { world[12], world[13], offset });
			super.drawQuadrangle(texture, vbo, tbo, ibo, offset);
		}
	}

	/** Runs the work on its own thread and fails if it has not ended within five seconds. */
	@SuppressWarnings("deprecation")
	private static void ends(Runnable work) throws Exception {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
		thread.join(5000);
		boolean ended = !thread.isAlive();
		if (!ended) {
			// A spinning thread would keep the interpreter's lock, and a call left suspended the
			// shared call context, from the tests that follow.
			thread.stop();
			java.lang.reflect.Field count = ScriptInterpreter.class.getDeclaredField("suspendCount");
			count.setAccessible(true);
			count.setInt(Host.field(ScriptInterpreter.class, "sentinel"), 0);
		}
		// Asserted only after the cleanup, so a hung call still leaves the next test a usable
		// interpreter.
		assertTrue(ended);
	}

	private static List<Integer> opcodes() {
		List<Integer> codes = new ArrayList<Integer>();
		for (DrawCommand command : Queued.commands()) {
			codes.add(command.opcode);
		}
		return codes;
	}

	/** Reads a global into the stack: name, key count, op 6 -2. */
	private static Fn read(Fn f, String global) {
		return f.str(global).num(1).op(6, -2);
	}

	@Test
	public void threadsAndLibraries() {
		Fn worker = new Fn("Worker_0");
		worker.global("Count");
		// Count = Count + 1: op 19 with operand 11 is the addition add_2 relies on to return 5
		// from 2 and 3, and op 8 -2 stores into the global.
		read(worker, "Count").num(1).op(19, 11).op(8, -2);
		// The worker calls a zero-argument engine function, then jumps back to its start, so it
		// counts once per pass of that loop.
		worker.run(Scripts.name(1252859529, 0)).jump(16, 0);
		Fn main = new Fn("Main_0");
		// T holds what the one-argument function returns for the name Worker; pauseName,
		// resumeName and killName are later invoked on it.
		main.global("T").call(Scripts.name(-1161610551, 1), "Worker").op(8, -2);
		// Each snapshot of Count into A, B and C follows a call with argument 3, and each pause,
		// resume or kill follows a snapshot.
		main.run(Scripts.name(1252859530, 1), 3);
		main.global("A");
		read(main, "Count").op(8, -2);
		read(main, "T").invoke(pauseName()).op(9);
		main.run(Scripts.name(1252859530, 1), 3);
		main.global("B");
		read(main, "Count").op(8, -2);
		read(main, "T").invoke(resumeName()).op(9);
		main.run(Scripts.name(1252859530, 1), 3);
		main.global("C");
		read(main, "Count").op(8, -2);
		read(main, "T").invoke(killName()).op(9);
		// lib.cs is loaded before add_2 is called by name and tested for, and unloaded before the
		// second test, so H is true and U false.
		main.run(Scripts.name(205528677, 1), "lib.cs");
		// The call-by-name function takes the name plus the two arguments, which is why its name
		// ends in 3.
		main.global("R").call(Scripts.name(-1442983378, 3), "add_2", 2, 3).op(8, -2);
		main.global("H").call(Scripts.name(1264181185, 1), "add_2").op(8, -2);
		main.run(Scripts.name(2004637079, 1), "lib.cs");
		main.global("U").call(Scripts.name(1264181185, 1), "add_2").op(8, -2);
		int loop = main.pc();
		main.run(Scripts.name(1252859529, 0)).jump(16, loop);
		Fn add = new Fn("add_2").op(22, 1).op(22, 0).op(5, 0).op(5, 1).op(19, 11).op(14);
		Host.update("threads.cs", Scripts.build(main, worker));
		Host.update("lib.cs", Scripts.build(add));
		host.scene("threads.cs");
		frames(20);
		int a = Settings.getInt("A");
		assertTrue(a > 0);
		// B equal to A shows no counting while T was paused, C above A that it counted again after
		// resume, and Count equal to C that it stopped after the kill.
		assertEquals(a, Settings.getInt("B"));
		int c = Settings.getInt("C");
		assertTrue(c > a);
		assertEquals(c, Settings.getInt("Count"));
		assertEquals(5, Settings.getInt("R"));
		assertTrue(Settings.getBool("H"));
		assertTrue(!Settings.getBool("U"));
	}

	private static String pauseName() {
		return Scripts.name(-615940232, 1);
	}

	private static String resumeName() {
		return Scripts.name(-771474775, 1);
	}

	private static String killName() {
		return Scripts.name(464674174, 1);
	}

	@Test
	public void drawingReachesTheQueueAndGl() {
		RenderQueue.resetQueue();
		host.call(-1149837685, 2);
		host.call(-371755115, 255, 0, 0);
		host.call(412644619, 50);
		host.call(-381918848, 0, 0, 10, 10);
		host.call(-1759097887, 0, 0, 10, 10);
		host.call(212506438, 0, 0, 5, 5);
		host.call(1969938920, 5, 5, 3);
		host.call(1761278759, 5, 5, 3);
		host.call(-128116137, true);
		host.call(451705918, 4, 4);
		host.call(-40305072, 90, 0, 0, 1);
		host.call(1910893182, 200, 200, 100);
		host.call(451705916);
		host.call(123695623, 0, 0, 20, 20);
		host.call(-1042738811);
		host.call(570608372, "missing");
		assertEquals(List.of(27, 28, 15, 10, 12, 11, 16, 6, 21, 23, 24, 25, 22, 5, 5, 95), opcodes());
		AdaEGL11 gl = new AdaEGL11(800, 480);
		// Rendering the queue on a fresh GL must leave the red 255,0,0 as 1,0,0 on the GL's 0-to-1
		// scale, with alpha 0.5.
		RenderQueue.renderAll(gl);
		assertArrayEquals(new float[] { 1, 0, 0, 0.5f }, gl.getColor(), 0.0001f);
	}

	@Test
	public void textIsDrawnAndMeasured() {
		host.call(1158881376, 16, 256, 256, 1);
		// The font texture and queue are cleared so the first rendered quad is the a of abc drawn
		// at x 10.
		FontRenderer.clearTexture(new AdaEGL11(800, 480));
		RenderQueue.resetQueue();
		host.call(968341738, "abc", 10, 20, 0);
		assertTrue(host.call(1433735848, 16, "abc").getNumber() > 0);
		// Drawing the layout returned here adds opcodes 60 and 62 as the last two commands.
		ScriptValue layout = new ScriptValue(host.call(-1135134035, "one two three", 16, new ScriptValue(60), 20, 0, 0));
		host.call(-73412601, layout, 0, 0, 60, 40);
		assertEquals(List.of(60, 62), opcodes().subList(opcodes().size() - 2, opcodes().size()));
		host.call(968341738, "x".repeat(300), 0, 60, 0);
		ScriptValue stops = new ScriptValue(new common.ObjectList());
		stops.getArray().add(new ScriptValue(0));
		stops.getArray().add(new ScriptValue(60));
		layout = new ScriptValue(host.call(-1135134035, "$t00$a02ab", 16, stops, 20, 0, 0));
		int width = host.call(1433735848, 16, "ab").getNumber();
		host.call(-73412601, layout, 0, -1, 100, 40);
		Recorder gl = new Recorder();
		// The second-to-last quad is the a of the closing ab, so its x is the run's end less the
		// measured width of ab, within 1.5 for rounding.
		RenderQueue.renderAll(gl);
		// ASCII glyphs use the narrow quads after the font's slots, from the first draw on.
		int slots = (Integer) Host.field(Host.field(FontRenderer.getInstance(), "font"), "count");
		// For example, with 100 font slots the a sits at vertex offset (100 + 97) * 8 = 1576.
		assertEquals((slots + 'a') * 8, gl.quads.get(0)[2], 0);
		assertEquals(10, gl.quads.get(0)[0], 0);
		// A right-aligned tab-stop run ends at its stop.
		assertEquals(100 + 60 - width, gl.quads.get(gl.quads.size() - 2)[0], 1.5f);
	}

	@Test
	public void bitFieldsAreInsertedAndExtracted() {
		// With a 4-bit field at shift 4: 0xFF with bits 4 to 7 set to 5 is 0x5F, and reading those
		// bits of 0x5F gives back 5.
		assertEquals(0x5F, host.call(1388460608, 0xFF, 4, 0xF, 5).getNumber());
		assertEquals(5, host.call(1949573067, 0xF, 4, 0x5F).getNumber());
	}

	/** A 2x2 solid red sheet of nine quads, frames and sprites, enough for digits and nine-slices. */
	private static byte[] sheet() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Header 110, three counts of nine, then nine rectangles of 0,0,2,2, nine frame records
		// whose first value steps by 7, and nine sprite records of seven floats.
		out.writeInt(110);
		out.writeShort(9);
		out.writeShort(9);
		out.writeShort(9);
		for (int i = 0; i < 9; i++) {
			for (int n : new int[] { 0, 0, 2, 2 }) {
				out.writeShort(n);
			}
		}
		for (int i = 0; i < 9; i++) {
			for (int n : new int[] { i * 7, 0, 0, 2, 2, 1 }) {
				out.writeShort(n);
			}
		}
		for (int i = 0; i < 9; i++) {
			for (float f : new float[] { i, 0, 0, 1, 1, 0, 1 }) {
				out.writeFloat(f);
			}
		}
		out.writeInt(2);
		out.writeInt(2);
		out.writeInt(0);
		// The gzip stream writes through out, so the pixels follow the header; closing it also
		// closes bytes, which a ByteArrayOutputStream still allows reading after.
		GZIPOutputStream zip = new GZIPOutputStream(out);
		for (int i = 0; i < 4; i++) {
			zip.write(new byte[] { (byte) 255, 0, 0, (byte) 255 });
		}
		zip.close();
		return bytes.toByteArray();
	}

	@Test
	public void spriteSheetsDrawFramesAndReportSizes() throws IOException {
		Host.update("red.sheet", sheet());
		ScriptValue sprite = new ScriptValue(host.call(-136516173, "red.sheet", 0, 0));
		assertEquals(2, host.call(1218276406, sprite, 0).getNumber());
		assertEquals(2, host.call(1218290821, sprite, 0).getNumber());
		host.call(1053982826, sprite, 0);
		host.call(1053982829, sprite, 0, 5, 5, 4, 4);
		host.call(1581860387, sprite, 42, 5, 5, 0);
		host.call(-44017969, Scripts.name(-1128444550, 0), sprite, 1, 2, 8, 8, 0, 0, 0);
		host.call(-44017969, Scripts.name(-987316338, 0), sprite, 30, 40, 20, 20, 0, 0, 0);
		assertEquals(List.of(30, 30, 31, 90, 90), opcodes().subList(opcodes().size() - 5, opcodes().size()));
		Recorder gl = new Recorder();
		RenderQueue.renderAll(gl);
		// The nine-slice draws corners 0, 2, 6, 8, then edges 1, 7, 3, 5 and the centre 4.
		List<float[]> slice = gl.quads.subList(gl.quads.size() - 9, gl.quads.size());
		// Draw order 0,2,6,8,1,7,3,5,4 pairs quad 0 with 4 (pieces 0 and 1, same row), 2 with 5
		// (pieces 6 and 7), 0 with 6 (pieces 0 and 3, same column) and 1 with 7 (pieces 2 and 5).
		assertEquals(slice.get(0)[1], slice.get(4)[1], 0);
		assertEquals(slice.get(2)[1], slice.get(5)[1], 0);
		assertEquals(slice.get(0)[0], slice.get(6)[0], 0);
		assertEquals(slice.get(1)[0], slice.get(7)[0], 0);
		try {
			host.call(1675413508, "none.sheet");
			fail();
		} catch (EngineException e) {
			assertEquals("Don't load image none.sheet", e.getMessage());
		}
		try {
			host.call(1234567, 1);
			fail();
		} catch (EngineException e) {
			assertTrue(e.getMessage().startsWith("Invalid function"));
		}
	}

	/** An animation of one part with no tracks, of the given size, priority and events. */
	private static byte[] animation(int width, int height, int priority, int[] frameEvents, int[] timedEvents)
			throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Header 140 and counts 0, 0, 1, then one part record: five shorts ending in width and
		// height, a false flag, the priority and two event lists.
		out.writeInt(140);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(1);
		for (int n : new int[] { 0, 0, 0, width, height }) {
			out.writeShort(n);
		}
		out.writeBoolean(false);
		out.writeShort(priority);
		for (int[] events : new int[][] { frameEvents, timedEvents }) {
			out.writeShort(events.length);
			for (int n : events) {
				out.writeShort(n);
			}
		}
		out.writeBoolean(false);
		return bytes.toByteArray();
	}

	@Test
	public void animationPlayerStepsToItsEnd() throws IOException {
		// One part, three frames long, that draws nothing.
		Host.update("walk.anim", animation(10, 10, 3, new int[0], new int[0]));
		ScriptValue player = new ScriptValue(host.call(-2055969699, "walk.anim", 0, 0));
		// The first two steps return false and the third true; each step queues one opcode 70.
		assertTrue(!host.call(1052606393, player, 5, 5).isTrue());
		assertTrue(!host.call(1052606393, player, 5, 5).isTrue());
		assertTrue(host.call(1052606393, player, 5, 5).isTrue());
		assertEquals(List.of(70, 70, 70), opcodes().subList(opcodes().size() - 3, opcodes().size()));
		RenderQueue.renderAll(new AdaEGL11(800, 480));
		try {
			host.call(-2055969699, "none.anim", 0, 0);
			fail();
		} catch (EngineException e) {
			assertEquals("Don't load animation none.anim", e.getMessage());
		}
	}

	@Test
	public void buttonTakesATouchAndClicksWithItsSound() throws Exception {
		// Gives every media source a 1000 ms duration so the button's click sound can be prepared
		// and played in the shadow.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ScriptValue button = new ScriptValue(host.call(-185436285, 100, 50, 0, 0));
		// A touch down at 10,10 inside the 100 by 50 button gives state 1 and focus; lifting it
		// and one frame give 3 and start the click sound.
		host.call(275521198, 10, 10, true);
		assertEquals(1, host.call(-1934672952, button).getNumber());
		assertTrue(extend.Button2.hasFocus());
		host.call(275521198, 10, 10, false);
		host.game().updateFrame();
		assertEquals(3, host.call(-1934672952, button).getNumber());
		common.LinkedDeque sounds = (common.LinkedDeque) Host.field(Music.class, "sounds");
		assertTrue(((adapter.AdaMusic) Host.field(sounds.getFirst(), "player")).isPlaying());
		host.call(275521198, 200, 200, true);
		assertEquals(0, host.call(-1934672952, button).getNumber());

		// A state whose sound event carries id 0; the timed event gives the button its bounds.
		Host.update("silent.anim", animation(20, 10, 1, new int[] { 1, 0 }, new int[] { 1, 0, 0, 0, 20, 10 }));
		ends(() -> host.call(-185436286, "silent.anim", 1, 0));
	}

	@Test
	public void callByNameChecksTheArgumentCount() throws Exception {
		// The call-by-name function is given add_2 and only 1 argument, while add_2 takes 2, so
		// the first frame throws.
		Fn main = new Fn("Main_0").run(Scripts.name(-1442983379, 2), "add_2", 1).end();
		Fn add = new Fn("add_2").op(22, 1).op(22, 0).op(5, 0).op(14);
		Host.update("count.cs", Scripts.build(main, add));
		host.scene("count.cs");
		try {
			frames(1);
			fail();
		} catch (EngineException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Don't call function add_2"));
		}

		// wait_0 calls the same zero-argument function as the worker loop, then sets Waited to 1
		// and returns null.
		Fn wait = new Fn("wait_0").run(Scripts.name(1252859529, 0)).global("Waited").num(1).op(8, -2).end();
		Host.update("wait.cs", Scripts.build(new Fn("Main_0").end(), wait));
		host.scene("wait.cs");
		CommandDispatcher scene = host.game().getCurrentScreen();
		// callFunction runs on its own thread under ends and must finish within five seconds,
		// after which Waited is 1.
		ends(() -> scene.callFunction("wait_0", null));
		assertEquals(1, Settings.getInt("Waited"));
	}
}
