/*
 * Tracks up to 40 key slots in three parallel arrays: a pressed flag, a latched flag and a hold
 * count. setKeyState records hardware presses and releases. isKeyDown, firstPressedKey and
 * isRepeatDue read the state, while advanceHoldCounts is meant to be called once per tick to age
 * held keys. keyCodeToIndex and softKeyToAction translate platform codes into slot indices, and
 * both need setKeyMaps to have been called first.
 */
package engine;

/**
 * 按键状态管理类，它用于统一管理引擎使用的按键，并将之和不同的索引号进行映射和绑定。
@desc<br>
这些按键分为以下几种：
<br>1.物理按键（Key_*）：和手机的按键编码绑定。
<br>2.操控按键（Act_*）：引擎统一提供的抽象按键，包括了上/下/左/右/确认/关闭/开火等功能。
 */
public final class KeyState {

	private static int[] keyCodeMap;

	private static int[] softKeyMap;

	/**
	 * Indexed by key slot; slots 0, 9, 22 to 29 and 37 to 39 stay null.
	 */
	public static final String[] keyNames = new String[40];

	private static boolean[] keyPressed;

	/**
	 * Set on press, and on release kept set until the press has been read, so a tap between two
	 * polls still shows in isKeyDown until clearLatched or resetKeys.
	 */
	private static boolean[] keyLatched;

	/**
	 * 0 means released and 1 means pressed but not yet read by isRepeatDue; from 2 upward it
	 * counts ticks through advanceHoldCounts.
	 */
	private static short[] holdCounts;

	static {
		keyNames[1] = "Key_Up";
		keyNames[2] = "Key_Down";
		keyNames[3] = "Key_Left";
		keyNames[4] = "Key_Right";
		keyNames[5] = "Key_Center";
		keyNames[6] = "Key_SoftLeft";
		keyNames[7] = "Key_SoftRight";
		keyNames[8] = "Key_Delete";
		keyNames[10] = "Key_Num0";
		keyNames[11] = "Key_Num1";
		keyNames[12] = "Key_Num2";
		keyNames[13] = "Key_Num3";
		keyNames[14] = "Key_Num4";
		keyNames[15] = "Key_Num5";
		keyNames[16] = "Key_Num6";
		keyNames[17] = "Key_Num7";
		keyNames[18] = "Key_Num8";
		keyNames[19] = "Key_Num9";
		keyNames[20] = "Key_Star";
		keyNames[21] = "Key_Shap";
		keyNames[30] = "Act_Up";
		keyNames[31] = "Act_Down";
		keyNames[32] = "Act_Left";
		keyNames[33] = "Act_Right";
		keyNames[34] = "Act_Confirm";
		keyNames[35] = "Act_Cancel";
		keyNames[36] = "Act_Fire";
		keyPressed = new boolean[40];
		keyLatched = new boolean[40];
		holdCounts = new short[40];
	}

	/**
	 * Scans from slot 0 and returns the lowest slot that is pressed or latched, or 0 when none is.
	 */
	public static int firstPressedKey() {
		int result = 0;
		for (byte key = 0; key < keyPressed.length; key += 1) {
			if (keyPressed[key] || keyLatched[key]) {
				result = key;
				break;
			}
		}
		return result;
	}

	/**
	 * Only hash codes are compared, so of two names with equal hashes the lower slot wins; an
	 * unknown name gives 0.
	 */
	public static int keyIndexByName(String name) {
		int result = 0;
		final int hash = name.hashCode();
		for (int i = 1; i < keyNames.length; ++i) {
			String key = keyNames[i];
			if (key != null && key.hashCode() == hash) {
				result = i;
				break;
			}
		}
		return result;
	}

	public static void setKeyState(int keyCode, boolean pressed) {
		KeyState.keyPressed[keyCode] = pressed;
		if (pressed) {
			keyLatched[keyCode] = true;
			holdCounts[keyCode] = 1;
		} else {
			// The latch is dropped only if isRepeatDue already consumed the press (count 2 or
			// more); a press released while still at 1 stays latched.
			if (holdCounts[keyCode] > 1) {
				keyLatched[keyCode] = false;
			}
			holdCounts[keyCode] = 0;
		}
	}

	public static void setKeyMaps(int[] keyCodes, int[] softKeys) {
		keyCodeMap = keyCodes;
		softKeyMap = softKeys;
	}

	public static boolean isKeyDown(int keyCode) {
		return KeyState.keyPressed[keyCode] || keyLatched[keyCode];
	}

	/**
	 * The first read of a press returns true and moves the count to 2, which lets
	 * advanceHoldCounts start counting. After that it fires on each interval step past the delay:
	 * delay 10 and interval 3 fire at counts 13, 16, 19. repeatInterval must be non-zero.
	 */
	public static boolean isRepeatDue(int keyCode, int initialDelay, int repeatInterval) {
		if (KeyState.keyPressed[keyCode] || KeyState.keyLatched[keyCode]) {
			short duration = KeyState.holdCounts[keyCode];
			if (duration > initialDelay && (duration - initialDelay) % repeatInterval == 0) {
				return true;
			}
			if (duration == 1) {
				KeyState.holdCounts[keyCode] = 2;
				return true;
			}
		}
		return false;
	}

	/**
	 * Linear search that returns position plus one, so keyCodeMap[0] maps to 1 (Key_Up); an
	 * unmapped code gives 0.
	 */
	public static int keyCodeToIndex(int keyCode) {
		int result = 0;
		for (int i = 0; i < keyCodeMap.length; ++i) {
			if (keyCode == keyCodeMap[i]) {
				result = i + 1;
				break;
			}
		}
		return result;
	}

	public static void resetKeys() {
		for (int i = 0; i < KeyState.keyPressed.length; ++i) {
			KeyState.keyPressed[i] = false;
			keyLatched[i] = false;
			holdCounts[i] = 0;
		}
	}

	/**
	 * softKeyMap holds codes in pairs, and either code of pair p maps to action 30 + p. For
	 * example, entries 4 or 5 give 32 (Act_Left); no match gives 0.
	 */
	public static int softKeyToAction(int softKey) {
		int result = 0;
		for (int i = 0; i < softKeyMap.length; i += 2) {
			if (softKey != softKeyMap[i] && softKey != softKeyMap[i + 1]) {
				continue;
			}
			result = i / 2 + 30;
			break;
		}
		return result;
	}

	/**
	 * Only counts above 1 grow, so a key starts aging only after its first isRepeatDue read.
	 */
	public static void advanceHoldCounts() {
		for (int i = 0; i < holdCounts.length; ++i) {
			if (holdCounts[i] > 1) {
				holdCounts[i] += 1;
			}
		}
	}

	public static void clearLatched() {
		for (int i = 0; i < keyLatched.length; ++i) {
			keyLatched[i] = false;
		}
	}
}
