/*
 * Checks binary operators on script values: arithmetic, comparisons, equality between a number and
 * a string, joining a number with a string, a null operand on either side, and one operator on a
 * string that must throw EngineException.
 */
package engine.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.EngineException;
import org.junit.Test;

public class ScriptValueTest {

	/**
	 * applyBinary changes the left value in place, so the helper returns left and each assertion
	 * reads the result from it.
	 */
	private static ScriptValue apply(ScriptValue left, int operator, ScriptValue right) {
		left.applyBinary(right, operator);
		return left;
	}

	@Test
	public void arithmeticAndComparison() {
		assertEquals(12, apply(new ScriptValue(7), 11, new ScriptValue(5)).getNumber());
		assertEquals(2, apply(new ScriptValue(7), 16, new ScriptValue(5)).getNumber());
		assertEquals(-4, apply(new ScriptValue(-8), 20, new ScriptValue(1)).getNumber());
		assertFalse(apply(new ScriptValue(3), 6, new ScriptValue(5)).isTrue());
		assertTrue(apply(new ScriptValue(3), 3, new ScriptValue(5)).isTrue());
		assertTrue(apply(new ScriptValue("a"), 4, new ScriptValue("a")).isTrue());
		assertTrue(apply(new ScriptValue(1), 7, new ScriptValue("1")).isTrue());
	}

	@Test
	public void concatenationAndNull() {
		assertEquals("1a", apply(new ScriptValue(1), 11, new ScriptValue("a")).getString());
		// A null left operand under operator 11 takes on the right value, and a null right operand
		// leaves the left number as it was.
		assertEquals(5, apply(new ScriptValue(), 11, new ScriptValue(5)).getNumber());
		assertFalse(apply(new ScriptValue(), 2, new ScriptValue(5)).isTrue());
		assertEquals(4, apply(new ScriptValue(4), 11, new ScriptValue()).getNumber());
	}

	@Test(expected = EngineException.class)
	public void invalidOperationThrows() {
		apply(new ScriptValue("a"), 12, new ScriptValue(1));
	}
}
