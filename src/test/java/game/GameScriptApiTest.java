/*
 * Each test works on a host that startGame starts with the emulator and stops at once. Scripts are
 * driven by calling functions through host.call with an int and arguments, and platform events
 * arrive through the host's context and activity. Results come back as ScriptValue, or as state in
 * Settings, Music and the resource store. Scripts made with Scripts.Fn and Scripts.build are
 * registered with Host.update and entered with host.scene. Frames run only when a test calls
 * updateFrame or paintFrame.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import adapter.AdaEGL11;
import adapter.AdaMusic;
import adapter.AdaResource;
import adapter.Host;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;

import common.LinkedDeque;
import common.ObjectList;

import engine.CommandDispatcher;
import engine.Music;
import engine.Queued;
import engine.Scripts;
import engine.Scripts.Fn;
import engine.Settings;
import engine.detail.DrawCommand;
import engine.detail.ScriptValue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * What scripts in a started game reach by name through the game stage:
 * input, sound, storage, scenes, screenshots, the platform and data tables.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScriptApiTest {

	/**
	 * Shared by every test and replaced with a fresh host before each one.
	 */
	private Host host;

	@Before
	public void startGame() {
		// Tests move frames forward themselves with updateFrame and paintFrame.
		host = Host.start(emulator.Emulator.class);
		host.stop();
	}


	/**
	 * ScriptValue items go in as they are and Integer items become number values. Anything else is
	 * cast to String, so any other non-null type fails with ClassCastException.
	 */
	private static ScriptValue list(Object... items) {
		ObjectList list = new ObjectList();
		for (Object item : items) {
			list.add(item instanceof ScriptValue ? item : item instanceof Integer ? new ScriptValue((Integer) item)
					: new ScriptValue((String) item));
		}
		return new ScriptValue(list);
	}

	/**
	 * Reads a list value back into an int array; each element has to be a ScriptValue holding a
	 * number.
	 */
	private static int[] numbers(ScriptValue value) {
		ObjectList list = value.getArray();
		int[] numbers = new int[list.size()];
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = ((ScriptValue) list.get(i)).getNumber();
		}
		return numbers;
	}

	/** A scene whose Main_0 yields each frame, with the given functions beside it. */
	private void scene(String name, Fn... functions) {
		Fn main = new Fn("Main_0");
		// jump(16, 0) targets the first instruction, so Main_0 loops over its single no-argument
		// call.
		main.run(Scripts.name(1252859529, 0)).jump(16, 0);
		Fn[] all = new Fn[functions.length + 1];
		all[0] = main;
		System.arraycopy(functions, 0, all, 1, functions.length);
		// The extra functions go into the same file after Main_0, which makes them share one
		// string pool. The bytes are registered under the scene name before host.scene enters it.
		Host.update(name, Scripts.build(all));
		host.scene(name);
	}

	/**
	 * Reads Music's private deque field named by kind, then goes through two nested player fields
	 * of its first entry to reach the MediaPlayer.
	 */
	private static MediaPlayer player(String kind) {
		LinkedDeque deque = (LinkedDeque) Host.field(Music.class, kind);
		return (MediaPlayer) Host.field(Host.field(deque.getFirst(), "player"), "player");
	}

	@Test
	public void keysTouchAndGravityComeThroughTheContext() {
		// A DPAD_UP press must show up under both the key name and the action name, but not under
		// another key.
		host.context.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		assertTrue(host.call(-1819965286, "Key_Up").isTrue());
		assertTrue(host.call(-1819965286, "Act_Up").isTrue());
		assertFalse(host.call(-1819965286, "Key_Down").isTrue());
		assertEquals("Key_Up", host.call(-1819965287).getString());
		// Same pattern as KeyState.isRepeatDue: true on the press, false again in the same frame,
		// and true after two updateFrame calls.
		assertTrue(host.call(-1819965284, "Key_Up", 2, 2).isTrue());
		assertFalse(host.call(-1819965284, "Key_Up", 2, 2).isTrue());
		host.game().updateFrame();
		host.game().updateFrame();
		assertTrue(host.call(-1819965284, "Key_Up", 2, 2).isTrue());
		// After the key-up event and one frame, Key_Up reads as released.
		host.context.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
		host.game().updateFrame();
		assertFalse(host.call(-1819965286, "Key_Up").isTrue());

		// Touch positions are divided by the game scale, so a touch at 40, 40 reports (int)(40 /
		// scaleX) and (int)(40 / scaleY). The move is sent at 200 and 50 times the scale, so it
		// lands at game coordinates 200, 50.
		float scaleX = host.game().getScaleX();
		float scaleY = host.game().getScaleY();
		host.context.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 40, 0));
		// The touch state reads 1 after the down event, 2 after the move, and 0 after the up event
		// plus one frame.
		assertEquals(1, host.call(359159638).getNumber());
		assertEquals((int) (40 / scaleX), host.call(704152902).getNumber());
		assertEquals((int) (40 / scaleY), host.call(704153863).getNumber());
		host.context.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200 * scaleX, 50 * scaleY, 0));
		assertEquals(2, host.call(359159638).getNumber());
		host.context.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200 * scaleX, 50 * scaleY, 0));
		host.game().updateFrame();
		assertEquals(0, host.call(359159638).getNumber());

		SensorManager sensors = (SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE);
		SensorEvent event = SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER),
				new float[] { 1.5f, -9.81f, 0 }).build();
		shadowOf(sensors).sendSensorEventToListeners(event);
		// Accelerometer readings come back multiplied by ten and truncated: 1.5 gives 15 and -9.81
		// gives -98.
		assertEquals(15, host.call(-1233137423).getNumber());
		assertEquals(-98, host.call(-1233136462).getNumber());
		// After the context is destroyed, a new reading of 3, 3, 3 must leave the stored 15
		// unchanged.
		host.context.destroy();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
				ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[] { 3, 3, 3 }).build());
		assertEquals(15, host.call(-1233137423).getNumber());
	}

	@Test
	public void musicAndSoundsPlayAndFollowTheActivity() {
		// Every MediaPlayer source reports a 1000 ms duration and no preparation delay, which lets
		// the shadow players prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Host.update("bgm.ogg", new byte[] { 0, 0, 0, 1, 5, 5, 5, 0, 0 });
		Host.update("hit.wav", new byte[] { 0, 0, 0, 1, 7, 7, 0, 0 });
		host.call(-1905666137, "bgm.ogg", true);
		assertEquals("bgm.ogg", host.call(1948522691).getString());
		MediaPlayer music = player("music");
		assertTrue(music.isPlaying());
		// A volume of 50 appears as a left volume of 0.5. Pausing the activity drops it to 0, and
		// resuming restores 0.5.
		host.call(1562633074, 50);
		assertEquals(0.5f, shadowOf(music).getLeftVolume(), 0.001f);
		host.activity.onPause();
		assertEquals(0f, shadowOf(music).getLeftVolume(), 0.001f);
		host.activity.onResume();
		assertEquals(0.5f, shadowOf(music).getLeftVolume(), 0.001f);
		host.call(1601973143);
		assertFalse(music.isPlaying());

		host.call(1878694585, "hit.wav", false);
		assertTrue(player("sounds").isPlaying());
		// After the second sound call, the sounds deque still holds only one player.
		host.call(1176175184, 2, "hit.wav", false);
		assertEquals(1, ((LinkedDeque) Host.field(Music.class, "sounds")).size());
		// With mute on, a pause followed by a resume brings the sound back at volume 0 rather than
		// at its earlier level.
		Music.setMuted(true);
		Music.pauseAll();
		Music.resumeAll();
		assertEquals(0f, shadowOf(player("sounds")).getLeftVolume(), 0.001f);
		Music.setMuted(false);
		host.call(1714749573);
		assertFalse(player("sounds").isPlaying());
		try {
			// A sound file that was never registered fails with EngineException, and the message
			// names the file.
			host.call(1878694585, "none.wav", false);
			fail();
		} catch (engine.EngineException e) {
			assertEquals("Don't load music none.wav", e.getMessage());
		}
	}

	@Test
	public void storageSetsSavesLoadsAndDeletes() {
		// game.sav does not exist yet, so selecting it reports false; the values set afterwards go
		// into that store.
		assertFalse(host.call(357096402, "game.sav").isTrue());
		host.call(142479327, "level", 7);
		host.call(142479327, "items", list("sword", 3));
		assertTrue(host.call(-863633313).isTrue());
		// level is removed before loading, so the 7 read afterwards has to come from the save.
		host.call(-1320569657, "level");
		assertTrue(host.call(484543176).isTrue());
		assertEquals(7, host.call(153060575, "level").getNumber());
		assertEquals("sword", ((ScriptValue) host.call(153060575, "items").getArray().get(0)).getString());
		// After this call, selecting game.sav reports false again.
		host.call(1442756237);
		assertFalse(host.call(357096402, "game.sav").isTrue());
	}

	@Test
	public void dequesAndBigNumbers() {
		ScriptValue deque = new ScriptValue(host.call(-1393276954));
		// 2 and 3 are added by one call and then 1 by another. The assertions expect a size of 3,
		// then 1 and 3 from two reads, the same pair again, and 2 at index 0. The final call
		// leaves a size of 0.
		host.call(1097650307, deque, 2);
		host.call(1097650307, deque, 3);
		host.call(-1134532119, deque, 1);
		assertEquals(3, host.call(-901910669, deque).getNumber());
		assertEquals(1, host.call(187837996, deque).getNumber());
		assertEquals(3, host.call(586118078, deque).getNumber());
		assertEquals(1, host.call(346469694, deque).getNumber());
		assertEquals(3, host.call(-1071332756, deque).getNumber());
		assertEquals(2, host.call(98246025, deque, 0).getNumber());
		host.call(856777407, deque);
		assertEquals(0, host.call(-901910669, deque).getNumber());

		// 1.25 plus 2.5 is 3.75, and 3.75 times 2 is 7.5. That formats with two places as 7.50 and
		// truncates to 7.
		ScriptValue number = new ScriptValue(host.call(-1715672257, "1.25"));
		host.call(-7622872, number, "2.5");
		host.call(3973515, number, 2);
		assertEquals("7.50", host.call(-857510773, number, 2).getString());
		assertEquals(7, host.call(-243992126, number).getNumber());
	}

	@Test
	public void stringsRandomTimeAndXml() {
		// A start of 2 and length 3 take cde from abcdef. Splitting six comma fields returns 4, so
		// the two trailing empty fields are not returned. Searching abcabc for b from position 2
		// finds index 4.
		assertEquals("cde", host.call(-2061096091, "abcdef", 2, 3).getString());
		assertEquals(4, host.call(-2001811379, "a,b,,c,,", ",").getArray().size());
		assertEquals("a-b", host.call(-455417496, "a b", " ", "-").getString());
		assertEquals(4, host.call(-807672899, "abcabc", "b", 2).getNumber());
		// Seeding with 42 twice makes the following draw below 1000 come out the same both times.
		host.call(-2055247305, 42);
		int first = host.call(-1966667477, 1000).getNumber();
		host.call(-2055247305, 42);
		assertEquals(first, host.call(-1966667477, 1000).getNumber());
		int now = (int) (System.currentTimeMillis() / 1000);
		// The time call is compared with the wall clock in whole seconds, allowing one second of
		// difference.
		assertTrue(Math.abs(host.call(207089077).getNumber() - now) <= 1);
		Calendar date = Calendar.getInstance();
		date.set(2024, Calendar.MARCH, 5, 6, 7, 8);
		// Epoch seconds split into year, month, day, hour, minute and second. Months count from 1
		// here, while Calendar counts from 0, which is why MARCH is checked against 3.
		int[] parts = numbers(host.call(822346293, (int) (date.getTimeInMillis() / 1000)));
		assertArrayEquals(new int[] { 2024, 3, 5, 6, 7, 8 }, parts);

		// Each item becomes a list whose element 1 holds its text. The text a|b comes back as a
		// list of two, and a missing file gives type 0.
		Host.update("items.xml", "<items>\n<item>sword</item>\n<item>a|b</item>\n</items>".getBytes());
		ObjectList items = host.call(1233583026, "items.xml").getArray();
		ObjectList sword = ((ScriptValue) items.get(0)).getArray();
		assertEquals("sword", ((ScriptValue) sword.get(1)).getString());
		assertEquals(2, ((ScriptValue) ((ScriptValue) items.get(1)).getArray().get(1)).getArray().size());
		assertEquals(0, host.call(1233583026, "none.xml").getType());
		// Nested elements become lists in turn. Element 1 of the item holds a list whose first
		// entry is the name element, and element 1 of that entry is axe.
		Host.update("nested.xml", "<items><item><name>axe</name></item></items>".getBytes());
		ObjectList nested = ((ScriptValue) host.call(1233583026, "nested.xml").getArray().get(0)).getArray();
		ObjectList name = ((ScriptValue) ((ScriptValue) nested.get(1)).getArray().get(0)).getArray();
		assertEquals("axe", ((ScriptValue) name.get(1)).getString());
	}

	@Test
	public void scenesPushPopReloadClearRestartAndExit() {
		// Entering a scene replaces the current screen, and the next call brings back the very
		// same start screen object.
		CommandDispatcher start = host.game().getCurrentScreen();
		scene("one.cs");
		CommandDispatcher one = host.game().getCurrentScreen();
		assertNotSame(start, one);
		host.call(553317626);
		assertSame(start, host.game().getCurrentScreen());
		scene("two.cs");
		Fn main = new Fn("Main_0");
		// Main_0 of three.cs sets global Reloaded to 1 and ends. Reloaded reads 1 only after the
		// reload call and one frame.
		main.global("Reloaded").num(1).op(8, -2).end();
		Host.update("three.cs", Scripts.build(main));
		host.call(-693133939, "three.cs");
		host.game().updateFrame();
		assertEquals(1, Settings.getInt("Reloaded"));
		// After these two calls the saved sceneScript is start.cs again; the exit call then
		// finishes the activity.
		host.call(-1921341406);
		host.call(-1163155950);
		assertEquals("start.cs", Settings.getString("sceneScript"));
		host.call(-210896415);
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void screenshotToFileAndToCapture() throws Exception {
		// With the flag true, a painted frame writes screenshot.png. The flag is then turned off
		// before the next paint, and the queued call is rendered through renderAll.
		host.call(1218259636, true);
		host.game().paintFrame(new AdaEGL11(800, 480));
		assertTrue(AdaResource.fileIsExist("screenshot.png"));
		host.call(1218259636, false);
		host.game().paintFrame(new AdaEGL11(800, 480));
		host.call(-44017969, Scripts.name(-275134006, 0), 0, 0, 0, 0, 0, 0, 0, 0);
		engine.RenderQueue.renderAll(new AdaEGL11(800, 480));
		// The captured pixels are read in chunks up to the very last byte.
		PixelStream pixels = new PixelStream(java.nio.ByteBuffer.wrap(new byte[] { 1, 2, 3 }));
		byte[] bytes = new byte[5];
		// Asking for 3 of the 3 bytes returns 3 and the next read returns -1. After reset, a
		// request for 5 returns only the 3 there are.
		assertEquals(3, pixels.read(bytes, 0, 3));
		assertEquals(-1, pixels.read(bytes, 0, 1));
		pixels.reset();
		assertEquals(3, pixels.read(bytes, 0, 5));
	}

	@Test
	public void threeDimensionalHelpers() {
		// greater_2 returns op 19 applied to its two arguments. Passed by name, it must leave the
		// five values in ascending order.
		Fn greater = new Fn("greater_2").op(22, 1).op(22, 0).op(5, 0).op(5, 1).op(19, 2).op(14);
		Fn label = new Fn("label_1").op(22, 0).run(Scripts.name(968341738, 4), "x", 0, 0, 0).end();
		scene("world.cs", greater, label);
		ScriptValue values = list(5, 1, 4, 2, 3);
		host.call(-1180753587, values, "greater_2");
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5 }, numbers(values));

		ScriptValue x = new ScriptValue(100);
		ScriptValue y = new ScriptValue(50);
		// A 60 degree view on a 600 high screen has a focal length of 519.6; seen at 30 degrees
		// from depth 500, (100, 50) projects to (91, 91).
		host.call(1509846180, 60, 500, 30, x, y);
		assertEquals(91, x.getNumber());
		assertEquals(91, y.getNumber());

		// The queue is cleared first, so the recorded opcodes belong only to drawing label_1 for
		// the single point, and they must match that exact sequence.
		engine.RenderQueue.resetQueue();
		host.call(1578018207, "label_1", list(list(10, 20)), 30, 100);
		List<Integer> codes = new ArrayList<Integer>();
		for (DrawCommand command : Queued.commands()) {
			codes.add(command.opcode);
		}
		assertEquals(List.of(21, 23, 24, 25, 60, 22), codes);
	}

	@Test
	public void emulatorAnswersThePlatformsCalls() {
		// The emulator gives fixed answers: 2, a null string, 999 and a string of zero pairs.
		// Starting it also sets the Emulator flag and Agent to 500.
		assertEquals(2, host.call(-1626702538).getNumber());
		assertNull(host.call(-542156326).getString());
		assertEquals(999, host.call(-1416707117).getNumber());
		assertEquals("00_00_00_00_00_00", host.call(1959477130).getString());
		assertTrue(Settings.getBool("Emulator"));
		assertEquals(500, Settings.getInt("Agent"));
	}

	/** Table 7: one column group of a string and an int; rows 10 (sword, 30) and 20 (shield, 12). */
	private static byte[] table() throws java.io.IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		// Layout: an int of 100, the two strings as length plus chars, and one group of two
		// columns marked 0 and 1. Then come four ints pairing row keys 10 and 20 with byte offsets
		// 0 and 8, and 16 bytes of rows. Each row is a short 6 followed by a short string index
		// and an int, 2 + 2 + 4 = 8 bytes.
		out.writeInt(100);
		out.writeInt(2);
		for (String text : new String[] { "sword", "shield" }) {
			out.writeShort(text.length());
			out.writeChars(text);
		}
		out.writeInt(1);
		out.writeShort(2);
		out.writeShort(0);
		out.writeShort(1);
		out.writeInt(4);
		for (int n : new int[] { 10, 0, 20, 8 }) {
			out.writeInt(n);
		}
		out.writeInt(16);
		for (int[] row : new int[][] { { 0, 30 }, { 1, 12 } }) {
			out.writeShort(6);
			out.writeShort(row[0]);
			out.writeInt(row[1]);
		}
		return bytes.toByteArray();
	}

	@Test
	public void dataTablesAndNamedFields() throws Exception {
		// The name 0007.te makes this table 7. It has 2 rows, row 20 comes back as shield and 12,
		// and key 30 is absent and must throw.
		Host.update("0007.te", table());
		assertEquals(2, host.call(-216355528, 7).getNumber());
		ObjectList shield = ((ScriptValue) host.call(517353725, 7, 20, true).getArray().get(0)).getArray();
		assertEquals("shield", ((ScriptValue) shield.get(0)).getString());
		assertEquals(12, ((ScriptValue) shield.get(1)).getNumber());
		try {
			host.call(517353725, 7, 30, true);
			fail();
		} catch (engine.EngineException e) {
			assertEquals("Don't load item 7:30", e.getMessage());
		}

		// Main_0 passes Weapon with its field list and stores table 7 row 10 in global W. It then
		// calls a two-argument function on element 0 of W with Weapon. Finally it reads atk
		// through that element into global Atk, which must hold sword's 30 after one frame.
		Fn main = new Fn("Main_0");
		main.run(Scripts.name(557520195, 2), "Weapon", "name, atk");
		main.global("W").call(Scripts.name(517353725, 3), 7, 10, true).op(8, -2);
		main.str("W").num(0).num(2).op(21, -2).str("Weapon").invoke(Scripts.name(1600144837, 2)).op(9);
		main.global("Atk").str("W").num(0).str("atk").num(3).op(6, -2).op(8, -2);
		// The pc taken here makes the jump land on the final call, so each later frame loops
		// without repeating the setup.
		int loop = main.pc();
		main.run(Scripts.name(1252859529, 0)).jump(16, loop);
		Host.update("table.cs", Scripts.build(main));
		host.scene("table.cs");
		host.game().updateFrame();
		assertEquals(30, Settings.getInt("Atk"));
	}
}
