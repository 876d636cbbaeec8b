/*
 * Checks the common package's hash map, linked deque and list by the values and sizes their
 * operations return.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class CollectionsTest {

	/**
	 * Drains an Enumeration into a set, so order doesn't matter.
	 */
	private static Set<Object> all(Enumeration e) {
		Set<Object> items = new HashSet<Object>();
		while (e.hasMoreElements()) {
			items.add(e.nextElement());
		}
		return items;
	}

	@Test
	public void hashMapGrowsReplacesAndRemoves() {
		// Capacity 2 makes the map grow repeatedly while 100 keys go in.
		ObjectHashMap map = new ObjectHashMap(2);
		for (int i = 0; i < 100; i++) {
			map.put("k" + i, i);
		}
		// Replacing k1 returns its old value 1 and keeps the size at 100.
		assertEquals(1, map.put("k1", -1));
		assertEquals(100, map.size());
		assertEquals(-1, map.get("k1"));
		assertEquals(50, map.remove("k50"));
		assertNull(map.get("k50"));
		assertEquals(99, all(map.keys()).size());
		assertEquals(true, all(map.values()).contains(99));
		map.clear();
		assertEquals(0, map.size());
	}

	@Test
	public void dequeTouchMovesToFront() {
		LinkedDeque deque = new LinkedDeque();
		deque.addLast("a");
		deque.addLast("b");
		deque.addFirst("c");
		// Order c,a,b becomes b,c,a once b is touched; a missing item gives null.
		assertEquals("b", deque.touch("b"));
		assertNull(deque.touch("x"));
		assertEquals("b", deque.getFirst());
		assertEquals("a", deque.getLast());
		assertEquals("c", deque.remove("c"));
		assertEquals("a", deque.removeLast());
		assertEquals(1, deque.size());
	}

	@Test
	public void listInsertsRemovesAndStacks() {
		ObjectList list = new ObjectList(1);
		list.add("a");
		list.add("c");
		list.insert(1, "b");
		assertEquals(1, list.indexOf("b"));
		assertEquals("a", list.removeAt(0));
		// After removeAt(0) the list is b,c; push and pop work at its end, so peek gives c.
		list.push("d");
		assertEquals("d", list.pop());
		assertEquals("c", list.peek());
		assertEquals(2, list.size());
	}
}
