/*
 * Static helpers shared by the engine: a fixed ring of 256 reusable ScriptValue slots, five
 * seedable random generators, digit and integer helpers, and stream reading. nextPooled, both
 * addToPool overloads and the append helpers all advance the same poolIndex, so any slot handed
 * out is reused after 256 further takes.
 */
package common;

import engine.detail.ScriptValue;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class CommonUtil {
	private static ScriptValue[] pool = new ScriptValue[256];
	private static int poolIndex = 0;

	private static Random[] randoms = new Random[5];

	private static long startTime = System.currentTimeMillis();

	private static int[] digitsBuffer = new int[13];
	private static int[] powersOf10 = { 9, 99, 999, 9999, 99999, 999999, 9999999, 99999999, 999999999, 2147483647 };
	static {
		for (int i = 0; i < pool.length; i++) {
			pool[i] = new ScriptValue();
		}

		for (int i = 0; i < randoms.length; i++)
			randoms[i] = new Random(System.currentTimeMillis());
	}

	/**
	 * Repeats src cyclically over dst in place. With a 5-byte dst and a 2-byte src, src indices
	 * 0,1,0,1,0 are used.
	 */
	public static void xorBytes(byte[] dst, byte[] src) {
		int len = dst.length;
		int keyLen = src.length;
		int j = 0;
		for (int i = 0; i < len; ++i) {
			dst[i] = (byte) (dst[i] ^ src[j]);
			if (++j == keyLen)
				j = 0;
		}
	}

	public static void setRandomSeed(int randomIndex, int value) {
		randoms[randomIndex].setSeed(value);
	}

	/**
	 * A bound of 0 returns 0 instead of calling nextInt, which would throw for 0.
	 */
	public static int nextRandom(int randomIndex, int bound) {
		int value = 0;
		if (bound != 0) {
			value = randoms[randomIndex].nextInt(bound);
		}
		return value;
	}

	/**
	 * setSeed2 and nextRandomInt both use generator 0, the same one reached with index 0 above.
	 */
	public static void setSeed2(int value) {
		randoms[0].setSeed(value);
	}

	public static int nextRandomInt(int bound) {
		int value = 0;
		if (bound != 0) {
			value = randoms[0].nextInt(bound);
		}
		return value;
	}

	/**
	 * Fills a shared buffer as [digit count, 1 if non-negative else 0, digits most significant
	 * first]. For example, -305 gives 3,0,3,0,5. Digits are written from slot 12 backwards and
	 * then shifted to start at slot 2. The returned array is reused by the next call.
	 */
	public static int[] toDigitArray(int value) {
		digitsBuffer[1] = (value >= 0 ? 1 : 0);
		value = Math.abs(value);
		int index = 0;
		do {
			int before = value;
			value /= 10;
			digitsBuffer[(12 - index)] = (before - value * 10);
			index++;
		} while (value != 0);

		System.arraycopy(digitsBuffer, 13 - index, digitsBuffer, 2, index);
		digitsBuffer[0] = index;
		return digitsBuffer;
	}

	public static ScriptValue nextPooled() {
		int index = poolIndex++;
		if (poolIndex == pool.length)
			poolIndex = 0;
		return pool[index];
	}

	public static ScriptValue poolAt(int index) {
		return pool[index];
	}

	/**
	 * When getType() is 2, the value's number is returned as the index and nothing is copied.
	 * Otherwise the value is copied into the next ring slot.
	 */
	public static int addToPool(ScriptValue sv) {
		int index = 0;
		if (sv.getType() == 2) {
			index = sv.getNumber();
		} else {
			index = poolIndex++;
			if (poolIndex == pool.length) {
				poolIndex = 0;
			}

			pool[index].copyFrom(sv);
		}

		return index;
	}

	public static int addToPool(Object object) {
		int index = poolIndex++;
		if (poolIndex == pool.length) {
			poolIndex = 0;
		}
		pool[index].setObject(object);
		return index;
	}

	public static int elapsedMillis() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	public static int currentTimeSeconds() {
		return (int) (System.currentTimeMillis() / 1000L);
	}

	/**
	 * Reads the characters from offset up to end (exclusive) right to left, adding each digit
	 * times a growing power of ten. For example, "-42" with offset 0 and end 3 sets the sign, then
	 * adds 2 and 40, giving -42.
	 */
	public static int parseInt(String value, int offset, int end) {
		int sign = 1;
		if (value.charAt(offset) == '-') {
			sign = -1;
			offset++;
		}
		int factor = 1;
		int retValue = 0;
		while (end > offset) {
			char c = value.charAt(--end);
			int vi = c - '0';
			retValue += factor * vi;
			factor *= 10;
		}

		return retValue * sign;
	}

	/**
	 * Returns the smallest power of two at or above value. For example, 100 gives 128, and values
	 * of 1 or less give 1.
	 */
	public static int ceilPowerOfTwo(int value) {
		int retValue = 1;
		while (retValue < value) {
			retValue <<= 1;
		}
		return retValue;
	}

	/**
	 * powersOf10[n] is the largest number with n+1 digits, so the loop stops at the first entry
	 * the value does not exceed. For example, 12345 passes 9, 99, 999 and 9999, stops at 99999
	 * with len 4, and returns 5.
	 */
	public static int digitCount(int value) {
		if (value < 0) {
			value = -value;
		}
		int len = 0;
		while (value > powersOf10[len]) {
			len++;
		}
		len++;
		return len;
	}

	/**
	 * Expects a short length followed by that many UTF-16 chars, in the layout
	 * DataOutputStream.writeShort and writeChar produce.
	 */
	public static String readString(DataInputStream stream) throws IOException {
		char[] charArray = new char[stream.readShort()];
		for (int i = 0; i < charArray.length; i++) {
			charArray[i] = stream.readChar();
		}
		return String.valueOf(charArray);
	}

	/**
	 * Each number goes into a pooled slot, so the added list entries keep their values only until
	 * the ring wraps around to them.
	 */
	public static void appendIntArray(int[] ints, ObjectList objList) {
		for (int i = 0; i < ints.length; i++) {
			int value = ints[i];
			ScriptValue sv = nextPooled();
			sv.setNumber(value);
			objList.add(sv);
		}
	}

	public static void appendIntList(IntList intList, ObjectList objList) {
		for (int i = 0; i < intList.size(); i++) {
			int value = intList.get(i);
			ScriptValue sv = nextPooled();
			sv.setNumber(value);
			objList.add(sv);
		}
	}
}
