/*
 * Exercises NumericValue's decimal arithmetic and formatting. Also checks KeyState's mapping from
 * key codes to indices and from soft keys to actions, along with its hold-count repeat timing.
 */
package extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.KeyState;
import engine.detail.ScriptValue;

import org.junit.Test;

public class ValuesTest {

	@Test
	public void numericValueArithmetic() {
		NumericValue n = new NumericValue("2.5");
		NumericValue.add(n, new ScriptValue("0.25"));
		NumericValue.multiply(n, new ScriptValue(4));
		// 2.5 plus 0.25 is 2.75, and 2.75 times 4 is 11.0.
		assertEquals("11.0", n.toString());
		NumericValue.setQuotient(n, new ScriptValue(7), new ScriptValue(2));
		// 7 divided by 2 sets 3.5, which toInt truncates to 3 and format with two places shows as
		// 3.50.
		assertEquals(3, NumericValue.toInt(n));
		assertEquals("3.50", NumericValue.format(n, 2));
		ScriptValue other = new ScriptValue();
		other.setObject(new NumericValue(10));
		NumericValue.setDifference(n, other, new ScriptValue(12));
		assertEquals(-2, NumericValue.toInt(n));
		assertEquals("12345678.00", NumericValue.format(new NumericValue(12345678), 2));
		n.value = 0.00012;
		assertEquals("0.0001", NumericValue.format(n, 4));
		NumericValue.divide(n, new ScriptValue(0));
		assertTrue(Double.isInfinite(n.value));
	}

	@Test
	public void keysMapToIndicesAndActions() {
		KeyState.setKeyMaps(new int[] { 19, 20, 21, 22, 23, 82, 4, 67 }, new int[] { 1, 12, 2, 18, 3, 14 });
		// Code 21 is the third entry of the map and gives index 3, so indices count from 1. An
		// unmapped code such as 99 gives 0.
		assertEquals(3, KeyState.keyCodeToIndex(21));
		assertEquals(0, KeyState.keyCodeToIndex(99));
		assertEquals(31, KeyState.softKeyToAction(18));
		assertEquals(0, KeyState.softKeyToAction(5));
		KeyState.setKeyState(3, true);
		// isRepeatDue is true for a fresh press and false when asked again with no frame advanced.
		// Two advanceHoldCounts calls make it due again.
		assertTrue(KeyState.isRepeatDue(3, 2, 2));
		assertFalse(KeyState.isRepeatDue(3, 2, 2));
		KeyState.advanceHoldCounts();
		KeyState.advanceHoldCounts();
		assertTrue(KeyState.isRepeatDue(3, 2, 2));
		KeyState.resetKeys();
		assertFalse(KeyState.isKeyDown(3));
	}
}
