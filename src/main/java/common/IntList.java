/*
 * A growable array of primitive ints with an explicit size. The backing array grows by half plus
 * one when needed and never shrinks.
 */
package common;

public final class IntList {
	private int size;
	private int[] elements;

	public IntList() {
		this(16);
	}

	public IntList(int capacity) {
		if (capacity < 0) {
			throw new IllegalArgumentException();
		}
		elements = new int[capacity];
	}

	public int size() {
		return size;
	}

	public void ensureCapacity(int minCapacity) {
		int capacity = elements.length;
		if (minCapacity > capacity) {
			int[] old = elements;
			// For example, capacity 16 grows to 25. A larger request is used directly.
			int newCapacity = capacity * 3 / 2 + 1;
			elements = new int[newCapacity >= minCapacity ? newCapacity : minCapacity];
			System.arraycopy(old, 0, elements, 0, size);
		}
	}

	public int get(int i) {
		return elements[i];
	}

	public void clear() {
		size = 0;
	}

	public void add(int element) {
		ensureCapacity(size + 1);
		elements[(size++)] = element;
	}

	/**
	 * Shifts later elements left and zeroes the freed last slot.
	 */
	public int removeAt(int i) {
		int element = elements[i];
		int numMoved = size - i - 1;
		if (numMoved > 0) {
			System.arraycopy(elements, i + 1, elements, i, numMoved);
		}
		elements[(--size)] = 0;
		return element;
	}

}
