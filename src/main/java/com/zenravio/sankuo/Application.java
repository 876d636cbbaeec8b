package com.zenravio.sankuo;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaManager;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import common.ObjectList;

import engine.Settings;

import engine.detail.ScriptValue;

import game.GameStage;

import platform.Actionable;
import platform.Platform;

/** The launcher base of every store: the game, its store platform and its WeChat share. */
public class Application extends AdaApplication implements Actionable {

	/** 0 while a share is sent, 1 shared, 2 failed, 3 refused by sendReq. */
	public static int shareResult;

	protected Platform platform;

	private GameStage stage;

	private volatile boolean restartGame;

	@Override
	public AdaManager getAdaManager(AdaContext context) {
		stage = new GameStage(this, context);
		return stage;
	}

	@Override
	public void initMoudle() {
		platform = new Platform(this, this);
	}

	/** Stores that share through WeChat override it; elsewhere a share fails. */
	protected void shareToWeChat(int way, String text, boolean withImage, String image) {
		shareResult = 2;
	}

	/** Config triples become Settings; a restart is left to the game thread. */
	public void putAction(Object[] action) {
		if ("InitializeConfig".equals(action[0])) {
			for (int i = 1; i + 2 < action.length; i += 3) {
				if ("Number".equals(action[i + 1])) {
					Settings.setInt((String) action[i], Integer.parseInt((String) action[i + 2]));
				} else {
					Settings.setBool((String) action[i], Boolean.parseBoolean((String) action[i + 2]));
				}
			}
		} else if ("RestartGame".equals(action[0])) {
			restartGame = true;
		}
	}

	@Override
	public void beforeFrameProcess() {
		if (restartGame) {
			restartGame = false;
			stage.initGame();
		}
	}

	/**
	 * Dispatches on the hash code of the request id, whose last character is its argument count.
	 * The platform's state, result and action, the number and the MAC address are the ids that
	 * Emulator answers.
	 */
	@Override
	public boolean invokeFunction(String requestId, Object argArray, Object resultValue) {
		final ScriptValue[] args = (ScriptValue[]) argArray;
		final ScriptValue result = (ScriptValue) resultValue;
		final int count = requestId.charAt(requestId.length() - 1) - '0';
		switch (requestId.hashCode()) {
		case -1626702538:
			result.setNumber(platform.getState());
			break;
		case -542156326:
			Object[] values = platform.getResult();
			if (values == null) {
				result.setNull();
			} else {
				ObjectList list = new ObjectList(values.length);
				for (Object value : values) {
					list.add(new ScriptValue(value == null ? null : value.toString()));
				}
				result.setArray(list);
			}
			break;
		case -65120089:
			String[] strings = new String[count - 1];
			for (int i = 1; i < count; i++) {
				strings[i - 1] = args[i].getString();
			}
			platform.doAction(args[0].getString(), strings);
			break;
		case -1416707117:
			result.setNumber(999);
			break;
		case 1959477130:
			WifiInfo wifi = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo();
			String mac = wifi == null ? null : wifi.getMacAddress();
			result.setString(mac == null ? "00_00_00_00_00_00" : mac.replace(':', '_').toUpperCase());
			break;
		case -1056753067: // shareToWeChat_4
			shareToWeChat(args[0].getNumber(), args[1].getString(), args[2].isTrue(), args[3].getString());
			break;
		case -415652467: // shareResult_0
			result.setNumber(shareResult);
			break;
		default:
			return false;
		}
		return true;
	}
}
