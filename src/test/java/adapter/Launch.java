package adapter;

import engine.GameApp;
import engine.Queued;
import engine.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game under Robolectric: mvn -q test -Dtest=Launch -Dactivity=emulator.Emulator.
 * Prints the frames run, the screen settings and what the scripts queued for drawing.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		String name = System.getProperty("activity", "com.zenravio.sankuo.qihoo.Application");
		Host host = Host.start(Class.forName(name).asSubclass(AdaApplication.class));
		int first = GameApp.getFrameCount();
		host.frames(90);
		System.out.println(name + " ran " + (GameApp.getFrameCount() - first) + " frames");
		System.out.println("screen " + Settings.getInt("ScreenW") + "x" + Settings.getInt("ScreenH") + " at "
				+ Settings.getInt("FramesPerSecond") + " frames a second");
		System.out.println("queued for drawing: " + Queued.describe());
		host.stop();
	}
}
