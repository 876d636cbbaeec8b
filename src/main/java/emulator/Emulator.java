/*
 * Plugs the game into the adapter application. getAdaManager hands a new GameStage this
 * application and its context, and initMoudle writes fixed values into Settings. invokeFunction
 * answers script requests by writing into the ScriptValue it is given.
 */
package emulator;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaManager;

import engine.Settings;

import engine.detail.ScriptValue;

import game.GameStage;

public class Emulator extends AdaApplication {

	@Override
	public AdaManager getAdaManager(AdaContext context) {
		return new GameStage(this, context);
	}

	@Override
	public void initMoudle() {
		Settings.setBool("Emulator", true);
		Settings.setInt("Agent", 500);
		Settings.setInt("Channel", 1);
		Settings.setInt("OS", 1);
	}

	/**
	 * Returns true when the request name's hash matches one of the cases and false for any other
	 * name. resultValue must be a ScriptValue, or the cast throws ClassCastException.
	 */
	@Override
	public boolean invokeFunction(String requestId, Object argArray, Object resultValue) {
		final ScriptValue result = (ScriptValue) resultValue;
		// 按请求名的哈希值分派
		switch (requestId.hashCode()) {
		case -1626702538:
			result.setNumber(2);
			break;
		case -1416707117:
			result.setNumber(999);
			break;
		case -542156326:
			result.copyFrom(null);
			break;
		case -65120089:
			// 未实现
			break;
		case 1959477130:
			result.setString("00_00_00_00_00_00");
			break;
		default:
			return false;
		}
		return true;
	}

}
