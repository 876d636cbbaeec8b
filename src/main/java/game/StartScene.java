/*
 * Scene that loads the script named by the sceneScript setting when it is constructed.
 */
package game;

import engine.GameApp;
import engine.Settings;

public class StartScene extends ScriptBridge {
	public StartScene(GameApp app) {
		super(app);
		loadScript(Settings.getString("sceneScript"), 0x20, 0x40, 0x100);
	}
}
